/*
 * Declares the Java side of a native calling and video engine that is loaded from the
 * VideoEngineJni library. Its methods cover registration, call control, codec and media settings,
 * video capture and rendering, and network statistics. Most calls are keyed by an int call id. The
 * caller supplies a StatusListener to initialize, and its two callbacks each take a call id and an
 * event string. A private helper adjusts thread priority once, using a static flag.
 */
package com.elvefen.faces.jni;

import android.content.Context;

import com.elvefen.faces.android.utility.Print;

public class FreePPJNI  {

	static {
		// The static block runs when the class loads, so a missing library fails there, before any
		// native method can be reached.
		System.loadLibrary("VideoEngineJni");
	}

	/**
	 * The caller implements this and passes it to initialize. Its nested enums name call types,
	 * call states, registration results and event kinds.
	 */
	public interface StatusListener {
		public static enum callType {
			OUTGOING_CALL, INCOMING_CALL, MISSED_CALL, REJECTED_CALL
		}

		public static enum callStatus {
			CALL_FREE, CALL_OUTGOING, CALL_RINGIN, CALL_RINGBACK, CALL_ANSWERED
		}

		public static enum registrationResult {
			REGISTRATION_ACCEPT, REGISTRATION_REJECT, REGISTRATION_TIMEOUT
		}

		public static enum eventStatus {
			EVENT_REGISTRATION, EVENT_STATE, EVENT_MESSAGE, EVENT_LOG, EVENT_CONTROL
		}
	
		public void onEvent(int call_id, String event);
	
		public void onNetQInfoEvent(int call_id, String event);
		

	}

	/**
	 * Starts true and is cleared after the first priority attempt, whether that attempt succeeded
	 * or failed, so it holds for the life of the class.
	 */
	private static boolean _doNativeThreadInited = true;
	
	// Only the first call tries to set the priority; later calls return 0.
	private static int setNativeThreadPriority() {
		int result = 0;
		if (_doNativeThreadInited) {
			try {
				android.os.Process
						.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);

			} catch (Exception ex) {
				Print.i("freeppVE", "Set native thread priority failed: " + ex.getMessage());
				// -1 reports only a failed first attempt; the flag is still cleared below, so no
				// retry happens.
				result = -1;
			}
			_doNativeThreadInited = false;
		}
		return result;
	}

    /**
     * Unlike most calls here, it returns a boolean rather than an int code. useVideo is passed as
     * an int, not a boolean.
     */
    public native boolean initialize(StatusListener listener ,Context context, int audioCodec, int videoCodec, int useVideo);

    public native void shutdown();
    
    public native void answer(int callid);
    
    public native String getRelayToken(int call_id);
    
    public native String getCallInfo(int call_id);
    
    public native void unregister(int callid);

    public native int register(String address, String username, String password, String displayname);
    
    public native void setcallerid(String address, String username, String password);
    
    public native int dail(String context, String exten, String address, String username, String password);

    public native void hangup(int callid);

    public native void mute(int callId, int muteVoice);
    
    public native void hold(int callId, int holdFlag);
    
    public native void sendDtmf(int callId, String key, int camera);
    
    public native String getCodec(int callId);
    
    public native int setCodecFormat(int callId, int format);
    
    public native String getVersion();
    
    public native int GetJniVersion();
    
    public native int VideoInit(Object context);
    
    /**
     * Only ConfigVideo takes a maximum package size. ReConfigVideo below accepts just bitrate,
     * frame rate and dimensions.
     */
    public native int ConfigVideo(int h264_bitrate, int fps, int width, int height, int max_package_size);
    
    public native int ReConfigVideo(int h264_bitrate, int fps, int width, int height);
    
    public native int StartVideo(int call_id, int video);
    
    public native int StopVideo(int call_id, int video);
    
    public native int PreviewVideo(boolean isFront, int enable, int mimic);
    
    public native int AddLocalSurface(int x, Object surface);
    
    public native int AddRemoteRenderer(int x, Object surface);
    
    public native int SetRotation(int rot);
    
	public native int removeRemoteRenderer();
	
	public native int SetCamera(int legacy, int camId);
	
	public native void DisableModule(int moduleType);
	
	public native int TestVideo();
	
	public native int getNetLevel(int call_id);
	
	public native int getVideoNetLevel(int call_id);
	
	public native int TXRTCPStatistics(int call_id);
	
	public native int RXRTCPStatistics(int call_id);
	
	public native String getNetStat(int call_id);
	
	public native int GetNetQualityInfo(int call_id);
	
	public native void refreshNetwork();
	
	public native void SetIaxDebug(int enable);
	
	public native void setIaxRegInterval(int interval);
	
	public native void SetEcMode(int level);
	
	public native void ChangeNetStatus(int type);
	
	public native int PlayFileToMic(int call_id, String file, int stopLocal, int startRemote, int times);
	
	/**
	 * Takes only the call id, matching the id given to PlayFileToMic above.
	 */
	public native int StopFileToMic(int call_id);
	
	public native void SetVolumeScale(int call_id, float enable);

	/**
	 * Sets noise suppression, voice activity detection, echo control and acoustic echo
	 * cancellation for one call in a single native call. The arguments are positional, so their
	 * order and types must match the native declaration exactly.
	 */
	public native void PPCallSetVEProcessProperty(int call_id, int module,
			int ns_enable, float ns_level, int echo, int vad_enable,
			int vad_firstThreshold, int vad_finalThreshold, float vad_gain,
			int ec_NLM_ER_threshold, int ec_full_length_delay, int aec_enable, int aec_channels,
			float aec_scaling, float ec_stationary_noise_cap_ammount, int ec_tail_delay, float ec_echo_floor,
			int aec_suppress_level, int ec_dtd_hold_delay);
  
}
