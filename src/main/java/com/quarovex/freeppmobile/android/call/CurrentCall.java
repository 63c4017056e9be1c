/*
 * Holds the state of the one active call as static fields shared across the process. It stores
 * caller and callee numbers, ids and RS hosts, reverse-call and caller roles, timing, mute and
 * hold flags, network tips and video capabilities. CallUtil reads these fields to choose the
 * remote party's number. clear() ends a call by computing its duration and then resetting most
 * fields to their defaults.
 */
package com.quarovex.freeppmobile.android.call;

import android.text.TextUtils;

import com.quarovex.freeppmobile.android.call.analyze.model.AnalyzeAppModel;
import com.quarovex.freeppmobile.android.utility.DeviceUtil;

public class CurrentCall {

	private static AnalyzeAppModel analyzeAppModel = null;

	/**
	 * Created on first request and kept afterwards. clear() does not reset it.
	 */
	public static AnalyzeAppModel getAnalyzeAppModel() {
		if (null == analyzeAppModel) {
			analyzeAppModel = new AnalyzeAppModel();
		}
		return analyzeAppModel;
	}

	/**
	 * Until this runs, localVideoCapa is null and getLocalVideoCapability returns null. Devices
	 * without a camera are limited to decoding.
	 */
	public static void resetLocalVideoCamera() {
		if (DeviceUtil.checkCameraHardware()) {
			localVideoCapa = VideoCapability.ENCOD_DECOD;
		} else {
			localVideoCapa = VideoCapability.DECOD;
		}
	}

	private volatile static VideoCapability localVideoCapa;

	public static VideoCapability getLocalVideoCapability() {
		return localVideoCapa;
	}

	public static VideoCapability getRemoteVideoCapability() {
		return remoteVideoCapa;
	}

	public static void changeRemoteVideoCapbility(
			VideoCapability newRemoteVideoCapbility) {
		// Combines the current value with the new one through computerAbility rather than
		// replacing it. clear() restores ENCOD_DECOD.
		remoteVideoCapa = remoteVideoCapa.computerAbility(newRemoteVideoCapbility);
	}

	/* ---------------------------- caller reverse call ----------------------- */

	private static String callerRawNumber = null;

	private static String callerE164Number = null;
	private static String callerFreePPId = null;
	private static String callerRs = null;

	public static String getCallerRawNumber() {
		return callerRawNumber;
	}
	private static boolean isRemoteVideoStart = false;
	public static boolean isRemoteVideoStart(){
		return isRemoteVideoStart;
	}
	/**
	 * Protected, so only code in this package or a subclass can change the remote video state.
	 */
	protected static void setRemoteVideoState(boolean b){
		isRemoteVideoStart = b;
	}

	public static void setCallerRawNumber(String callerRawNumber) {
		CurrentCall.callerRawNumber = callerRawNumber;
	}

	public static String getCallerE164Number() {
		return callerE164Number;
	}

	public static void setCallerE164Number(String callerE164Number) {
		CurrentCall.callerE164Number = callerE164Number;
	}

	public static String getCallerFreePPId() {
		return callerFreePPId;
	}

	public static void setCallerFreePPId(String callerFreePPId) {
		CurrentCall.callerFreePPId = callerFreePPId;
	}

	public static String getCallerRs() {
		// Falls back to CallManager's RS host when no caller RS is set or it is empty. getCalleeRs
		// has no such fallback.
		return TextUtils.isEmpty(callerRs) ? CallManager.getInstance()
				.getRsHost() : callerRs;
	}

	public static void setCallerRs(String callerRs) {
		CurrentCall.callerRs = callerRs;
	}

	/* --------------------- callee reverse call ----------------------- */

	private static String calleeRawNumber = null;

	private static String calleeE164Number = null;
	private static String calleeFreePPId = null;
	private static String calleeRs = null;

	public static String getCalleeRawNumber() {
		return calleeRawNumber;
	}

	public static void setCalleeRawNumber(String calleeRawNumber) {
		CurrentCall.calleeRawNumber = calleeRawNumber;
	}

	private volatile static boolean isVoiceNetTip = false;
	private volatile static boolean isVideoNetTip = false;

	public static void setVoiceNetTip(boolean isVoiceNetTip) {
		CurrentCall.isVoiceNetTip = isVoiceNetTip;
	}

	public static boolean isVoiceNetTip() {
		return isVoiceNetTip;
	}

	public static boolean isVideoNetTip() {
		return isVideoNetTip;
	}

	public static void setVideoNetTip(boolean isVideoNetTip) {
		CurrentCall.isVideoNetTip = isVideoNetTip;
	}

	private volatile static VideoCapability remoteVideoCapa = VideoCapability.ENCOD_DECOD;

	public static String getCalleeE164Number() {
		return calleeE164Number;
	}

	public static void setCalleeE164Number(String calleeE164Number) {
		CurrentCall.calleeE164Number = calleeE164Number;
	}

	public static String getCalleeFreePPId() {
		return calleeFreePPId;
	}

	public static void setCalleeFreePPId(String calleeFreePPId) {
		CurrentCall.calleeFreePPId = calleeFreePPId;
	}

	public static String getCalleeRs() {
		return calleeRs;
	}

	public static void setCalleeRs(String calleeRs) {
		CurrentCall.calleeRs = calleeRs;
	}

	public static boolean isReverseCall() {
		return isReverseCall;
	}

	public static void setReverseCall(boolean isReverseCall) {
		CurrentCall.isReverseCall = isReverseCall;
	}

	public static boolean isCaller() {
		return isCaller;
	}

	public static void setCaller(boolean isCaller) {
		CurrentCall.isCaller = isCaller;
	}

	/**
	 * Both default to true and are set back to true by clear(), so a fresh call starts as a
	 * reverse call on the caller side.
	 */
	private static boolean isReverseCall = true;
	private static boolean isCaller = true;

	private static String callId = null;
	private static long callTime = 0;
	private static long startCallTime = 0;
	private static long displayTimeBase = 0;
	private static boolean isMute = false;

	private static boolean isUserHold = false;
	private static boolean isAutoHold = false;
	private static boolean showHoldWindow = false;

	private static long duration = 0;
	private static RejectReason rejectReason = null;

	public static String getCallId() {
		return callId;
	}

	public static void setCallId(String callId) {
		CurrentCall.callId = callId;
	}

	public static long getCallTime() {
		return callTime;
	}

	public static void setCallTime(long callTime) {
		CurrentCall.callTime = callTime;
	}

	public static long getStartCallTime() {
		return startCallTime;
	}

	public static void setStartCallTime(long startCallTime) {
		CurrentCall.startCallTime = startCallTime;
	}

	public static long getDisplayTimeBase() {
		return displayTimeBase;
	}

	public static void setDisplayTimeBase(long displayTimeBase) {
		CurrentCall.displayTimeBase = displayTimeBase;
	}

	public static boolean isMute() {
		return isMute;
	}

	public static void setMute(boolean isMute) {
		CurrentCall.isMute = isMute;
	}

	public static boolean isUserHold() {
		return isUserHold;
	}

	public static void setUserHold(boolean isUserHold) {
		CurrentCall.isUserHold = isUserHold;
	}

	public static boolean isAutoHold() {
		return isAutoHold;
	}

	public static void setAutoHold(boolean isAutoHold) {
		CurrentCall.isAutoHold = isAutoHold;
	}

	public static boolean isShowHoldWindow() {
		return showHoldWindow;
	}

	public static void setShowHoldWindow(boolean showHoldWindow) {
		CurrentCall.showHoldWindow = showHoldWindow;
	}

	private static String via = null;

	public static String getVia() {
		return via;
	}

	public static void setVia(String via) {
		CurrentCall.via = via;
	}

	public static long getDuration() {
		return duration;
	}

	public static void setDuration(long duration) {
		CurrentCall.duration = duration;
	}

	public static RejectReason getRejectReason() {
		return rejectReason;
	}

	public static void setRejectReason(RejectReason rejectReason) {
		CurrentCall.rejectReason = rejectReason;
	}

	public static void clear() {

		// Must run before displayTimeBase is zeroed below, or duration would always be 0. If
		// displayTimeBase is set, duration is now in milliseconds minus callTime, for example
		// 30000 when callTime was 30 s earlier. Otherwise it is 0.
		duration = displayTimeBase > 0 ? System.currentTimeMillis() - callTime
				: 0;

		isReverseCall = true;
		isCaller = true;
		isRemoteVideoStart = false;

		callerRawNumber = null;
		callerE164Number = null;
		callerFreePPId = null;
		callerRs = null;

		calleeRawNumber = null;
		calleeE164Number = null;
		calleeFreePPId = null;
		calleeRs = null;

		// callTime, startCallTime, rejectReason, localVideoCapa, isVideoActivityShow and
		// ControlSoundStreamType are left as they are, so they keep their values into the next
		// call.
		callId = null;
		displayTimeBase = 0;
		isMute = false;

		isUserHold = false;
		isAutoHold = false;
		showHoldWindow = false;

		via = null;

		isVoiceNetTip = false;
		isVideoNetTip = false;
		remoteVideoCapa = VideoCapability.ENCOD_DECOD;
		isFirstStartVideo = false;
	}

	private static volatile boolean isVideoActivityShow = false;

	public static void setVideoActivityShow(boolean isShow) {
		isVideoActivityShow = isShow;
	}

	public static boolean isVideoActivityShow() {
		return isVideoActivityShow;
	}
	
	/**
	 * These two are public fields that callers read and write directly, with no accessors.
	 */
	public volatile static int ControlSoundStreamType = 0;
	
	public volatile static boolean isFirstStartVideo = false;
}
