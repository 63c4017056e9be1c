/*
 * Defines the intent action strings that pick which reminder ReminderActivity shows, and the extra
 * keys that carry each reminder's data.
 */
package com.quarovex.freeppmobile.android.ui.reminder;

public class ReminderBroadcast {

	public final static String ACTION_REMIND_NEW_INSTALLATION = "action.remind.new.installation";

	public final static String ACTION_REMIND_BANNED_USER = "action.remind.banned.user";

	public final static String ACTION_REMIND_KICKED_USER = "action.remind.kicked.user";

	public final static String ACTION_REMIND_PUBLIC_NOTICE = "action.remind.public.notice";

	public final static String ACTION_REMIND_UPGRADE = "action.remind.upgrade";

	public final static String ACTION_REMIND_FORCE_UPGRADE = "action.remind.force.upgrade";

	public final static String ACTION_REMIND_SYSTEM_CALL = "action.remind.system.call";

	public final static String ACTION_REMIND_SYSTEM_SMS = "action.remind.system.sms";

	public final static String ACTION_REMIND_WIFI_SLEEP_POLICY = "action.remind.wifi.sleep.policy";

	public final static String ACTION_REMIND_FORWARD_MSG = "action.remind.forward.msg";

	public final static String ACTION_REMIND_AUDIO_MODE_SETTING = "action.remind.audio.mode.setting";
	
	public final static String ACTION_REMIND_RECIVER_OCN = "action.remind.reciver.ocn";
	
	// DCN 广播
	public final static String ACTION_REMIND_RECIVER_DCN = "action.remind.reciver.dcn";
	
	public static final String KEY_DCN_CMD = "key.dcn.cmd";

	/**
	 * Read as an int with a default of 0 and shown in brackets in the operator-code dialog.
	 */
	public final static String KEY_OCN_ROUTERID = "key.ocn.routerid";
	
	/**
	 * Used by the new-installation, system call and system SMS reminders.
	 */
	public final static String KEY_MOBILE_NUMBER = "key.mobile.number";

	public final static String KEY_NOTICE_TEXT = "key.notice.text";

	/**
	 * Read by both upgrade reminders; the forced one replaces only a null description, while the
	 * optional one also replaces an empty one.
	 */
	public final static String KEY_UPGRADE_DESC = "key.upgrade.desc";

	public final static String KEY_UPGRADE_URL = "key.upgrade.url";

	public final static String KEY_UPGRADE_FILESIZE = "key.upgrade.filesize";

	public final static String KEY_SMS_CONTENT = "key.sms.content";

	public final static String KEY_FORWARD_MSG_RESULT = "key.forward.msg.result";

	/**
	 * Carries the text of the toast shown for the forwarded-message action.
	 */
	public final static String KEY_TOAST_CONTENT = "key.toast.content";

}
