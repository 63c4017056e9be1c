/*
 * Defines static helpers that open app screens through explicit intents. Contact-detail and
 * message requests go to MainActivity with an action and an id extra from NavigatorBroadcast,
 * while moments and group management open their own activities directly. A separate one-shot
 * string slot lets one caller leave a value for the next reader, which takes it and empties it.
 */
package com.elvefen.faces.android.ui;

import android.content.Context;
import android.content.Intent;

import com.elvefen.faces.android.ui.mms.conv.GroupManagerActivity;
import com.elvefen.faces.android.ui.moments.UserMomentActivity;

public class Navigator {
	
	/**
	 * Shared by all callers and not synchronized; it stays null until set, and again after each
	 * read.
	 */
	private static String mStringValue = null;
	
	// returns the stored value once and clears it
	public static String getStringValue() {
		String res = mStringValue;
		mStringValue = null;
		return res;
	}

	public static void setStringValue(String stringValue) {
		Navigator.mStringValue = stringValue;
	}

	/**
	 * Routes through MainActivity, which gets the action and a long contact id. NEW_TASK lets a
	 * non-Activity context start it, and CLEAR_TOP reuses an existing MainActivity by removing the
	 * screens above it.
	 */
	public static void navigateToContactDetail(final Context context, long phoneId) {
		Intent intent = new Intent(context, MainActivity.class);
		intent.setAction(NavigatorBroadcast.ACTION_NAVI_TO_CONTACT_DETAIL);
		intent.putExtra(NavigatorBroadcast.KEY_NAVI_CONTACT_ID, phoneId);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}
	
	/**
	 * Same route as the contact case, but the extra is the conversation id string under
	 * KEY_NAVI_CONVERSATION_ID.
	 */
	public static void navigateToMessage(Context context, String conversationId) {
		Intent intent = new Intent(context, MainActivity.class);
		intent.setAction(NavigatorBroadcast.ACTION_NAVI_TO_MESSAGE);
		intent.putExtra(NavigatorBroadcast.KEY_NAVI_CONVERSATION_ID, conversationId);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}

	/**
	 * Opens the conversation from anywhere, as {@link #navigateToMessage(Context, String)}. The
	 * message screen in this build reads only the conversation id, so the flags the newer callers
	 * pass (from a call screen, a robot peer) change nothing.
	 */
	public static void navigateToMessage(Context context, String conversationId, boolean flag) {
		navigateToMessage(context, conversationId);
	}

	/**
	 * Both booleans are dropped as well; the call is the same as the two-argument form.
	 */
	public static void navigateToMessage(Context context, String conversationId, boolean flag, boolean isRobot) {
		navigateToMessage(context, conversationId);
	}

	/** Opens a user's moments; momentFlag as UserMomentActivity reads it. */
	public static void navigateToMoment(Context context, String profileId, int momentFlag) {
		// Unlike the MainActivity routes, no NEW_TASK flag is added, so the context should be an
		// Activity. Android rejects starting an activity from other contexts without that flag.
		Intent intent = new Intent(context, UserMomentActivity.class);
		intent.putExtra("freepp_id", profileId);
		intent.putExtra("momentFlag", momentFlag);
		context.startActivity(intent);
	}

	/** Opens the management screen of a group conversation. */
	public static void navigateToGroupManager(Context context, String groupId) {
		Intent intent = new Intent(context, GroupManagerActivity.class);
		intent.putExtra("conv_id", groupId);
		context.startActivity(intent);
	}
}
