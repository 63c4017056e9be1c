/*
 * Holds the state of one call in static fields shared across the process: the caller and callee
 * identities, timing, audio and hold flags, and video state. Other code writes the fields through
 * setters as the call goes on, and reads them back, as CallUtil does when it picks the remote
 * number or name. clear() puts the per-call fields back to their starting values. A few fields are
 * volatile, so writes to them from one thread are seen by reads on others; the rest have no such
 * guarantee.
 */
package com.elvefen.faces.android.call;

import android.os.SystemClock;

import com.elvefen.faces.android.utility.DateUtil;
import com.elvefen.faces.android.utility.Print;

/**
 * @Description Recording the current call information information
 */
public class CurrentCall {

    private static final String TAG = CurrentCall.class.getSimpleName();

    /**
     * startCallTime, callTime and startDateTime are not reset by clear(), so they keep the
     * previous call's values until set again.
     */
    private static long startCallTime;
    private static long callTime;
    private static long duration;
    /**
     * Defaults (reverse call and caller both true) are the same values that clear() restores;
     * getRemoteRawNumber and getRemoteE164Number branch on both.
     */
    private static boolean isReverseCall = true;// reverse call 
    private static boolean isCaller = true;// whether the local user is the caller
    private static int hangupReason;
    public static volatile boolean isFirstStartVideo;

    private static String callerRawNumber;
    private static String callerE164Number;
    private static String callerFreePPId;
    private static String callerName;
    private static String calleeRawNumber;
    private static String calleeE164Number;
    private static String calleeFreePPId;
    private static String calleeName;
    private static String callId;
    private static String serverCallId;
    private static long displayTimeBase;
    /**
     * Starts at 1 and clear() sets it back to 1; CallUtil.getRemoteName treats type 3 specially on
     * the callee side.
     */
    private static  int callType = 1;
    private static String startDateTime;
    private static long elapsedRealtime;

    private static boolean isSpeakerOn;
    private static boolean isMute;
    private static boolean isInVideo;// video or not
    private static boolean isUserHold;// Whether the local user put the call on hold
    private static boolean isRemoteUserHold;// Whether the remote user put the call on hold
    private static boolean isAutoHold;
    private static boolean showHoldWindow;
    private static String via;
    private static volatile boolean isVoiceNetTip;
    private static volatile boolean isVideoNetTip;
    private static boolean isVideoSender;
    /**
     * -1 is the starting value, and clear() sets it back to -1.
     */
    private static int remoteVideoBGState = -1;
    private static boolean isRemoteVideoStart;
    /**
     * Public and volatile, and not reset by clear(), so its value carries over between calls.
     */
    public static volatile int ControlSoundStreamType ;
    private static boolean isLocalVideoStart;

    //whether display call videoActivity page.
    private static volatile boolean isVideoActivityShow;
    public static String getCallerRawNumber() {
        return callerRawNumber;
    }
    
    public static boolean isRemoteVideoStart() {
    	return CurrentCall.isRemoteVideoStart;
    }
    
    public static void setRemoteVideoState(boolean isStart) {
    	CurrentCall.isRemoteVideoStart = isStart;
    }
    public static int getRemoteBGVideoState() {
        return remoteVideoBGState;
    }

    public static void setRemoteBGVideoState(int on) {
        remoteVideoBGState = on;
    }

    public static boolean isLocalVideoStart() {
        return CurrentCall.isLocalVideoStart;
    }

    public static void setLocalVideoState(boolean isStart) {
        CurrentCall.isLocalVideoStart = isStart;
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

    public static String getCallerName() {
        return callerName;
    }

    public static void setCallerName(String callerName) {
        CurrentCall.callerName = callerName;
    }

    public static String getCalleeRawNumber() {
        return calleeRawNumber;
    }

    public static void setCalleeRawNumber(String calleeRawNumber) {
        CurrentCall.calleeRawNumber = calleeRawNumber;
    }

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

    public static String getCalleeName() {
        return calleeName;
    }

    public static void setCalleeName(String calleeName) {
        CurrentCall.calleeName = calleeName;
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

    public static String getCallId() {
        return callId;
    }

    public static void setCallId(String callId) {
        CurrentCall.callId = callId;
    }

    public static String getServerCallId() {
        return serverCallId;
    }


    public static void setServerCallId(String serverCallId) {
        CurrentCall.serverCallId = serverCallId;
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

    public static boolean isInVideo() {
        return isInVideo;
    }

    public static void setInVideo(boolean isInVideo) {
        CurrentCall.isInVideo = isInVideo;
    }


    public static boolean isUserHold() {
        return isUserHold;
    }

    public static void setUserHold(boolean isUserHold) {
        CurrentCall.isUserHold = isUserHold;
    }

    public static boolean isRemoteUserHold() {
        return isRemoteUserHold;
    }

    public static void setRemoteUserHold(boolean isRemoteUserHold) {
        CurrentCall.isRemoteUserHold = isRemoteUserHold;
    }

    public static boolean isSpeakerOn() {
        return isSpeakerOn;
    }

    public static void setIsSpeakerOn(boolean isOn) {
        CurrentCall.isSpeakerOn = isOn;
    }

    public static boolean isAutoHold() {
        return isAutoHold;
    }

    public static void setAutoHold(boolean isAuto) {
        CurrentCall.isAutoHold = isAuto;
    }

    public static boolean isShowHoldWindow() {
        return showHoldWindow;
    }

    public static void setShowHoldWindow(boolean showHoldWindow) {
        CurrentCall.showHoldWindow = showHoldWindow;
    }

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

    /**
     * Calculation of call duration
     */
    public static void setDuration() {

        setElapsedRealtime();
        setDuration(DateUtil.convertElapsedRealtimeToSeconds(CurrentCall.getElapsedRealtime()));
    }

    public static boolean isVideoSender() {
        return isVideoSender;
    }

    public static void setIsVideoSender(boolean isVideoSender) {
        CurrentCall.isVideoSender = isVideoSender;
    }

    public static int getCallType() {
        return callType;
    }

    public static void setCallType(int callType) {
        CurrentCall.callType = callType;
    }

    /**
     * Resets the per-call fields to their starting defaults. The start times, startDateTime,
     * isVideoActivityShow and ControlSoundStreamType are left unchanged.
     */
    public static void clear () {
        duration = 0L;
        isReverseCall = true;
        isCaller = true;
        isRemoteVideoStart = false;
        remoteVideoBGState = -1;
        isLocalVideoStart = false;
        callerRawNumber = null;
        callerE164Number = null;
        callerFreePPId = null;
        callerName = null;
        calleeRawNumber = null;
        calleeE164Number = null;
        calleeFreePPId = null;
        calleeName = null;
        callId = null;
        serverCallId = null;
        displayTimeBase = 0;
        elapsedRealtime = 0;
        isInVideo = false;
        isMute = false;
        isUserHold = false;
        isRemoteUserHold = false;
        isSpeakerOn = false;
        isAutoHold = false;
        showHoldWindow = false;
        via = null;
        isVoiceNetTip = false;
        isVideoNetTip = false;
        isFirstStartVideo = false;
        isVideoSender = false;
        hangupReason = 0;
        callType = 1;
    }

    public static void setVideoActivityShow(boolean videoActivityShow) {
        isVideoActivityShow = videoActivityShow;
    }

    public static boolean isVideoActivityShow() {
        return isVideoActivityShow;
    }

    public static String getStartDateTime() {
        return startDateTime;
    }

    /**
     * Takes the current time as a DateUtil string; unlike the other setters it takes no argument.
     */
    public static void setStartDateTime() {
        startDateTime = DateUtil.getCurrentTime();
    }

    public static int getHangupReason() {
        return hangupReason;
    }

    public static void setHangupReason(int hangupReason) {
        CurrentCall.hangupReason = hangupReason;
    }

    public static long getElapsedRealtime() {
        return elapsedRealtime;
    }

    /**
     * Measures time since displayTimeBase on the SystemClock.elapsedRealtime clock, so the base
     * must come from the same clock. With a base of 10000 and a clock reading of 70000, the result
     * is 60000 ms.
     */
    public static void setElapsedRealtime() {
        long currentElapsedRealtime = SystemClock.elapsedRealtime();
        // A base of 0 means no base has been set, as after clear(), so the result is 0 rather than
        // the whole clock value.
        if (CurrentCall.getDisplayTimeBase() == 0) {
            CurrentCall.elapsedRealtime = 0;
        } else {
            CurrentCall.elapsedRealtime = currentElapsedRealtime - CurrentCall.getDisplayTimeBase();
        }
        Print.d(TAG, "currentElapsedRealtime : " + currentElapsedRealtime + " elapsedRealtime :  " + CurrentCall.elapsedRealtime);
    }
}
