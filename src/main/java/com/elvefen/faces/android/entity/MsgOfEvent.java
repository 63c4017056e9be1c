/*
 * Builds conversation event messages that record members being added or members leaving. Both
 * builders need a signed-in account with an id and a number. The local user is stored as the
 * sender, and the id seeds the serial number. The displayed text is produced at build time from
 * ConvMMSUtil helpers and a string resource, and the mime value names the event kind. Failed
 * checks are logged and yield null.
 */
package com.elvefen.faces.android.entity;

import android.content.Context;
import android.text.TextUtils;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.db.AccountManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.ConvMMSUtil;
import com.elvefen.faces.android.utility.Print;

/**
 * The class model is responsible for event message.
 *
 */
public class MsgOfEvent extends BaseMsg {

	private static final String TAG = MsgOfEvent.class.getSimpleName();

	/**
	 * Builds the join event. Only context, convid, inviter and attendeeNumbers are required;
	 * invalidNumbers may be empty. invalidNumbers is passed with the local number to
	 * ConvMMSUtil.getJoinMsg to form the content.
	 */
	public static MsgOfEvent buildJoinEventMsg(Context context, String convid,
			String inviter, String attendeeNumbers, String invalidNumbers,
			long msgTime, String server) {
		MsgOfEvent msg = null;
		if (context == null || TextUtils.isEmpty(convid)
				|| TextUtils.isEmpty(inviter)
				|| TextUtils.isEmpty(attendeeNumbers)) {
			Print.w(
					TAG,
					String
							.format(
									"buildJoinEventMsg: Some parameters are empty. " +
											"convid=%s, inviter=%s, attendeeNumbers=%s, " +
											"invalidNumbers=%s, msgTime=%d, server=%s",
									convid, inviter, attendeeNumbers,
									invalidNumbers, msgTime, server));
			return msg;
		}

		Account regInfo = AccountManager.getInstance()
				.getCurrentAccount();
		if (regInfo == null || TextUtils.isEmpty(regInfo.freeppId)
				|| TextUtils.isEmpty(regInfo.number)) {
			Print
					.w(TAG,
							"buildSendAudioMsg: Current account is null, or freeppid or number is empty. ");
			return msg;
		}
		String freeppid = regInfo.freeppId;
		String number = regInfo.number;
		
		msg = new MsgOfEvent();
		msg.convId = convid;
		msg.msgSerialNum = ConvMMSUtil.createMsgSerialNum(freeppid);
		msg.senderNumber = number;
		msg.senderFreePPID = freeppid;
		// The mime string names the event kind: event/join here and event/leave in
		// buildLeaveEventMsg.
		msg.mime = "event/join";
		msg.content = ConvMMSUtil.getJoinMsg(context, number, inviter,
				attendeeNumbers, invalidNumbers, true);
		msg.direction = 1;
		// Both event builders use direction 1 and status 4; type 13 is a join and 14 is a leave.
		msg.status = 4;
		msg.type = 13;
		msg.msgCreateTime = System.currentTimeMillis();
		// Unlike sent media, an event keeps a supplied positive msgTime and falls back to the
		// local clock in seconds only when msgTime is zero or less.
		msg.msgTime = (msgTime <= 0 ? (msg.msgCreateTime / 1000) : msgTime);
		msg.server = server;
		return msg;
	}

	/**
	 * Builds the leave event. It takes no context, so the format string comes from the
	 * application-wide Freepp.context, which has to be set before this runs. convid and
	 * leaveNumbers must be non-empty.
	 */
	public static MsgOfEvent buildLeaveEventMsg(String convid,
			String leaveNumbers, long msgTime, String server) {
		MsgOfEvent msg = null;
		if (TextUtils.isEmpty(convid) || TextUtils.isEmpty(leaveNumbers)) {
			Print
					.w(
							TAG,
							String
									.format(
											"buildLeaveEventMsg: Some parameters are empty. " +
													"convid=%s, leaveNumbers=%s, msgTime=%d, server=%s",
											convid, leaveNumbers, msgTime,
											server));
			return msg;
		}

		Account regInfo = AccountManager.getInstance()
				.getCurrentAccount();
		if (regInfo == null || TextUtils.isEmpty(regInfo.freeppId)
				|| TextUtils.isEmpty(regInfo.number)) {
			Print
					.w(TAG,
							"buildSendAudioMsg: Current account is null, or freeppid or number is empty. ");
			return msg;
		}
		String freeppid = regInfo.freeppId;
		String number = regInfo.number;

		msg = new MsgOfEvent();
		msg.convId = convid;
		msg.msgSerialNum = ConvMMSUtil.createMsgSerialNum(freeppid);
		msg.senderNumber = number;
		msg.senderFreePPID = freeppid;
		msg.mime = "event/leave";
		// leaveNumbers is turned into display names by ConvMMSUtil.getNameByNumbers, and the
		// result fills the STR_MMS_EXIT_CONV_FORMAT resource string.
		msg.content = String.format(Freepp.context.getString(R.string.STR_MMS_EXIT_CONV_FORMAT), 
				ConvMMSUtil.getNameByNumbers(leaveNumbers));
		msg.direction = 1;
		msg.status = 4;
		msg.type = 14;
		msg.msgCreateTime = System.currentTimeMillis();
		msg.msgTime = (msgTime <= 0 ? (msg.msgCreateTime / 1000) : msgTime);
		msg.server = server;
		return msg;
	}
}
