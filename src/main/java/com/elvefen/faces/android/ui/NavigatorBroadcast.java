/*
 * Holds the string constants shared by senders and receivers of navigation intents. Each
 * ACTION_NAVI_TO_* value becomes an intent action addressed to MainActivity, and each KEY_NAVI_*
 * value names the extra that carries that action's argument.
 */
package com.elvefen.faces.android.ui;

public class NavigatorBroadcast {

	/**
	 * Both call actions are deprecated. Any remaining senders still need the same literal strings
	 * to be recognised.
	 */
	@Deprecated
	public static final String ACTION_NAVI_TO_CALL = "action.navi.to.call";
	@Deprecated
	public static final String ACTION_NAVI_TO_INCOMING_CALL = "action.navi.to.incoming.call";
	public static final String ACTION_NAVI_TO_DIALPAD = "action.navi.to.dialpad";
	public static final String ACTION_NAVI_TO_CONV = "action.navi.to.conv";
	public static final String ACTION_NAVI_TO_CALLLOG = "action.navi.to.calllog";
	public static final String ACTION_NAVI_TO_SHARE = "action.navi.to.share";
	/**
	 * Paired with KEY_NAVI_CONTACT_ID, whose extra Navigator writes as a long.
	 */
	public static final String ACTION_NAVI_TO_CONTACT_DETAIL = "action.navi.to.contact.detail";

	public static final String ACTION_NAVI_TO_CONTACT = "action.navi.to.contact";
	public static final String ACTION_NAVI_TO_SET = "action.navi.to.set";
	public static final String ACTION_NAVI_TO_DIALER_CALL = "action.navi.to.dialer.call";
	/**
	 * Paired with KEY_NAVI_CONVERSATION_ID, whose extra holds a String.
	 */
	public static final String ACTION_NAVI_TO_MESSAGE = "action.navi.to.message";
	public static final String ACTION_NAVI_TO_MOMENT = "action.navi.to.moment";
	public static final String ACTION_NAVI_TO_BIND_DEVICE = "action.navi.to.bind.device";
	public static final String ACTION_NAVI_TO_DEVICE_DETAIL = "action.navi.to.device.detail";
	public static final String ACTION_NAVI_TO_INVITATION = "action.navi.to.invitation";
	
	/**
	 * Values are extra keys, not actions. Changing one breaks every sender and reader that uses
	 * the literal.
	 */
	public static final String KEY_NAVI_CONTACT_ID = "key.navi.contact.id";
	public static final String KEY_NAVI_CONVERSATION_ID = "key.navi.conversation.id";
	
	/**
	 * No code here writes this key.
	 */
	public static final String KEY_NAVI_DIAL_NUMBER = "key.navi.dial.number";
}
