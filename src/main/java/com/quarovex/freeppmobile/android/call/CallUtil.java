/*
 * Static helpers around the current call. They build call ids, drive ring, ringback, hold and
 * hang-up audio through CallAudioHelper, and check whether the system telephony is busy. They also
 * send reject push messages and broadcast show or hide intents for the status-bar notifications.
 * Remote-number lookups read the shared CurrentCall state, so they depend on its reverse-call,
 * caller and via fields being set for the current call. Account data comes from a static account
 * that setAccount must supply before getCallId or either push method runs.
 */
package com.quarovex.freeppmobile.android.call;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.quarovex.freeppmobile.android.config.DaemonConfig;
import com.quarovex.freeppmobile.android.entity.Account;
import com.quarovex.freeppmobile.android.push.message.RCK;
import com.quarovex.freeppmobile.android.push.message.RCL;
import com.quarovex.freeppmobile.android.system.Freepp;
import com.quarovex.freeppmobile.android.utility.RandomUtil;

public class CallUtil {

	/**
	 * Shared by every caller in the process. While it is null, getFreeppId and getNumber throw,
	 * and so do getCallId and both push methods that use them.
	 */
	private static Account ACCOUNT;

	public static void setAccount(Account account) {
		ACCOUNT = account;
	}

	public static Account getAccount() {
		return ACCOUNT;
	}

	private static String getFreeppId() {
		return getAccount().freeppId;
	}

	private static String getNumber() {
		return getAccount().number;
	}

	/**
	 * Built as freeppId, a dash, whole seconds since the epoch, a dash, then two characters from
	 * RandomUtil. For example, id "abc" at 5000 ms gives "abc-5-" followed by the two characters.
	 */
	public static String getCallId() {
		return new StringBuilder(String.valueOf(getFreeppId())).append("-")
				.append(System.currentTimeMillis() / 1000).append("-")
				.append(RandomUtil.generatePassword(2)).toString();
	}

	public static void startRing() {
		CallAudioHelper.getInstance().startRingTone();
	}

	/**
	 * Calls the same stopAudioPlayer as playHoldingMusic(false).
	 */
	public static void stopRing() {
		CallAudioHelper.getInstance().stopAudioPlayer();
	}

	public static void startRingback() {
		CallAudioHelper.getInstance().startRingback();
	}

	public static void stopRingback() {
		CallAudioHelper.getInstance().stopRingBack();
	}

	public static void playDtmfTone() {
		CallAudioHelper.getInstance().playDtmfTone();

	}

	/**
	 * Ringing and off-hook both count as in a call. A missing telephony service is treated the
	 * same as idle.
	 */
	public static boolean isInSystemCall() {
		TelephonyManager telManager = (TelephonyManager) Freepp.context
				.getSystemService(Context.TELEPHONY_SERVICE);
		if (telManager != null
				&& telManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Push msg for caller
	 * 
	 * @param dstNumber
	 */
	public static void pushCallerRejectMessage(String dstNumber, String callId) {
		RCL msg = new RCL();
		// Copying with new String throws if callId is null, so a call id is required here.
		msg.callid = new String(callId);
		// Push timestamps are in whole seconds, not milliseconds.
		msg.time = String.valueOf(System.currentTimeMillis() / 1000);
		msg.srcm = getNumber();
		msg.src = getFreeppId();

		CallManager.getInstance().getCallStateMachine().callHttpKit
				.sendMessage(dstNumber, msg);
	}

	/**
	 * Push for callee
	 * 
	 * @param dstNumber
	 * @param callId
	 * @param rejectReason
	 */
	public static void pushCalleeRejectMessage(String dstNumber, String callId,
			RejectReason rejectReason) {
		RCK msg = new RCK();
		msg.callid = new String(callId);
		msg.time = String.valueOf(System.currentTimeMillis() / 1000);
		msg.srcm = getNumber();
		msg.src = getFreeppId();
		// REJECT maps to "1", IN_SYS_CALL to "2" and IN_FREEPP_CALL to "3". Any other reason
		// returns before sending, so no message goes out. A null reason throws at the switch.
		switch (rejectReason) {
		case REJECT:
			msg.cause = "1";
			break;
		case IN_SYS_CALL:
			msg.cause = "2";
			break;
		case IN_FREEPP_CALL:
			msg.cause = "3";
			break;
		default:
			return;
		}

		CallManager.getInstance().getCallStateMachine().callHttpKit
				.sendMessage(dstNumber, msg);
	}

	/**
	 * Picks the other party's raw number. On a reverse call the caller side reads the callee's
	 * number and the callee side reads the caller's. On a normal call it always reads the
	 * callee's. When the raw number is null, it falls back to getRemoteE164Number.
	 */
	public static String getRemoteRawNumber() {

		String number = null;
		if (CurrentCall.isReverseCall()) {
			if (CurrentCall.isCaller()) {
				if (CurrentCall.getCalleeRawNumber() != null) {
				 	 number = CurrentCall.getCalleeRawNumber();
				}else{
					number = getRemoteE164Number();
				}
			} else {
				if (CurrentCall.getCallerRawNumber() != null) {
					 number = CurrentCall.getCallerRawNumber();
				}else{
					number = getRemoteE164Number();
				}
			}
		} else {
			if (CurrentCall.getCalleeRawNumber() != null) {
				 number = CurrentCall.getCalleeRawNumber();
			}else{
				number = getRemoteE164Number();
			}
		}
		return number;
	}

	/**
	 * On a reverse call, an E.164 number starting with "+889", or a null one, is replaced by "*"
	 * plus the FreePP id. For example, callee "+8891234" with id "42" gives "*42". On a normal
	 * call, a non-empty via returns the callee's E.164 number as is, even if it is null. Without a
	 * via it returns "*" plus the callee id.
	 */
	public static String getRemoteE164Number() {

		String remoteNumber = null;
		if (CurrentCall.isReverseCall()) {
			if (CurrentCall.isCaller()) {
				if (CurrentCall.getCalleeE164Number() != null
						&& !CurrentCall.getCalleeE164Number().startsWith("+889")) {
					remoteNumber = CurrentCall.getCalleeE164Number();
				} else {
					remoteNumber = "*" + CurrentCall.getCalleeFreePPId();
				}
			} else {
				if (CurrentCall.getCallerE164Number() != null
						&& !CurrentCall.getCallerE164Number().startsWith("+889")) {
					remoteNumber = CurrentCall.getCallerE164Number();
				} else {
					remoteNumber = "*" + CurrentCall.getCallerFreePPId();
				}
			}
		} else {
			if (!TextUtils.isEmpty(CurrentCall.getVia())) {
				remoteNumber = CurrentCall.getCalleeE164Number();
			} else {
				remoteNumber = "*" + CurrentCall.getCalleeFreePPId();
			}
		}
		return remoteNumber;
	}

	/**
	 * show/hide incoming-call notification in status bar
	 * 
	 * @param show
	 */
	public static void showIncomingCallNotification(Context context,
			boolean show) {
		Intent intent;
		// Show intents carry the remote number and the call start time, while hide intents carry
		// no extras. The other notification methods below follow the same pattern.
		if (show) {
			intent = new Intent("action.show.new.call.notification");
			intent.putExtra("key.call.number", getRemoteE164Number());
			intent.putExtra("key.start.call.time",
					CurrentCall.getStartCallTime());
		} else {
			intent = new Intent("action.hide.new.call.notification");
		}
		context.sendBroadcast(intent);
	}

	/**
	 * show/hide in-call notification in status bar
	 * 
	 * @param show
	 */
	public static void showTalkingNotification(Context context, boolean show) {
		Intent intent;
		if (show) {
			intent = new Intent("action.show.call.notification");
			intent.putExtra("key.call.number", getRemoteE164Number());
			intent.putExtra("key.start.call.time",
					CurrentCall.getStartCallTime());
		} else {
			intent = new Intent("action.hide.call.notification");
		}
		context.sendBroadcast(intent);
	}

	/**
	 * show/hide video-call notification in status bar
	 * 
	 * @param show
	 */
	public static void showVideoNotification(Context context, boolean show) {
		Intent intent;
		if (show) {
			intent = new Intent("action.show.video.notification");
			intent.putExtra("key.call.number", getRemoteE164Number());
			intent.putExtra("key.start.call.time",
					CurrentCall.getStartCallTime());
		} else {
			intent = new Intent("action.hide.video.notification");
		}
		context.sendBroadcast(intent);
	}

	/**
	 * show/hide missed-call notification in status bar
	 * 
	 * @param show
	 * @param number
	 */
	public static void showMissedCallNotification(Context context,
			boolean show, String number) {
		Intent intent;
		if (show) {
			// Uses the number passed in rather than CurrentCall, so it still works after
			// CurrentCall.clear().
			intent = new Intent("action.show.missed.notification");
			intent.putExtra("key.call.number", number);
		} else {
			intent = new Intent("action.hide.missed.notification");
		}
		context.sendBroadcast(intent);
	}

	/**
	 * start/end user hold,play alone music
	 * 
	 * @param play
	 */
	public static void playHoldingMusic(boolean play) {
		if (play) {
			CallAudioHelper.getInstance().playHolding();
		} else {
			CallAudioHelper.getInstance().stopAudioPlayer();
		}
	}

	/**
	 * play handup music
	 */
	public static void playHangUpMusic() {
		CallAudioHelper.getInstance().playHandup();
	}
	
	public static boolean isEnablePreparCall() {
		int fatures = DaemonConfig.getInstance().getInt(
				"key.client.features", 0);
		// bit 2 of the client features enables pre-dial
		return (fatures & 2) == 2;
	}

}
