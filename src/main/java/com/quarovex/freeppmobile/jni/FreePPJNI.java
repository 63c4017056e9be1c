package com.quarovex.freeppmobile.jni;

import android.content.Context;

import com.quarovex.freeppsdk.util.Print;

public class FreePPJNI {
	/**
	 * Starts true so the first native callback sets the priority; cleared afterwards so later
	 * calls return 0 without touching the thread.
	 */
	private static boolean _doNativeThreadInited = true;

	static {
		// Loaded in this order before any native method can run; the second library is loaded
		// after the first, so it may rely on symbols the first provides.
		System.loadLibrary("VideoEngine");
		System.loadLibrary("MediaEngineJni");
	}

	/**
	 * Only the first call does any work, and its outcome is reported once: 0 on success, -1 if
	 * setting the priority threw. Every later call returns 0. The flag is neither synchronized nor
	 * volatile, so two threads calling at the same moment may both run it.
	 */
	private static int setNativeThreadPriority() {
		if (_doNativeThreadInited) {
			int result;
			try {
				// Applies to the calling thread, so the priority lands on whichever thread first
				// enters this method.
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
				result = 0;
			} catch (Exception e) {
				Print.i("freeppVE", "Set native thread priority failed: " + e.getMessage());
				result = -1;
			}
			// Cleared on failure as well, so a failed attempt is never repeated.
			_doNativeThreadInited = false;
			return result;
		}
		return 0;
	}

	/**
	 * initialize the video engine
	 *
	 * @param cap : notify interface
	 * @param appContext : the root context of the app
	 */
	public native boolean initialize(StatusListener cap, Context appContext, int prefixId, int sipTransProtocol, String localSipAddr, String localSipPort);

	/**
	 * create camera
	 * @param appContext : the root context of the app
	 */
	public native boolean cameraInitialize(Context appContext);

	public native void setNickName(String name);

	public native int RegisterRS(String serverIp, String ServerPort);

	public native int UnregisterRS();

	public native int SetPemPath(String path);

	public native String QueryFreePPIDByAccount(String bojectJSONString);

	public native String QueryAccountByFreeppID(String bojectJSONString);

	public native String MakeForwardCall(String m_oPersonalID, String m_oForwardNumber,
			String m_oIBPSnumber, int audioOrVideo);

	public native void DisableModule(int ModuleType);

	public native void setDeviceInfo(String ClientType, String ApiVersion, String AppVersion,
			String DeviceInfo, int Platform);

	public native void setUserProfile(String arg0, String arg1);

	/**
	 * Callbacks into the app. Nearly every event arrives as a JSON string, so fields are read from
	 * the text rather than typed arguments.
	 */
	public interface StatusListener {

		/**
		 * The object type codes run 0 to 3, but the status codes start at 1, so 0 is not a valid
		 * status.
		 */
		public static final int MESSAGE_BOJECT_TYPE_MMS = 0;
		public static final int MESSAGE_BOJECT_TYPE_JOIN = 1;
		public static final int MESSAGE_BOJECT_TYPE_LEAVE = 2;
		public static final int MESSAGE_BOJECT_TYPE_STATUS = 3;

		/* 2 Items */
		public static final int MESSAGE_STATUS_RECEIVED = 1;
		/**
		 * Passed as the status argument of reportMessageStatus.
		 */
		public static final int MESSAGE_STATUS_READED = 2;

		public void onSDKLogEvent(String jsonStrEvent);

		public void onSystemEvent(String jsonStrEvent);

		public void onSendSignal(String sendData);

		/**
		 * call state event
		 */
		public void onCallStateEvent(String jsonStrEvent);

		/**
		 * video state event
		 */
		public void onRemoteVideoStateEvent(String jsonStrEvent);

		/**
		 * Receive call event
		 */
		public void onReceiveCallEvent(String jsonStrEvent);

		/**
		 * conference state event
		 */
		public void onConferenceStateEvent(String jsonStrEvent);

		/**
		 * PTT state event
		 */
		public void onPTTStateEvent(String jsonStrEvent);

		/**
		 * send message event
		 */
		public void onSendMessageEvent(String jsonStrEvent);

		/**
		 * receive message event
		 */
		public void onReceiveMessageEvent(String jsonStrEvent);

		/**
		 * download thumbnail image
		 */
		public void onDownloadThumbnailImageEvent(String jsonStrEvent);

		/**
		 * report thumbnail image download progress
		 */
		public void onDownloadThumbnailImageProgressEvent(String jsonStrEvent);

		/**
		 * download file
		 */
		public void onDownloadMessageAttachmentEvent(String jsonStrEvent);

		/**
		 * report file download progress
		 */
		public void onDownloadMessageAttachmentProgressEvent(String jsonStrEvent);

		/**
		 * report file upload progress
		 */
		public void onUploadMessageAttachmentProgressEvent(String jsonStrEvent);

    /**
     * check gsm phone call
     */
    boolean IsGSMCalling();
	}

	/**
	 * bind application account
	 *
	 * @param userID
	 * @param accountType
	 * @param token
	 */
	public native String bindAppAccount(String userID, int accountType, String token, String userPhoneNum);

	/**
	 * get accout user profiles
	 *
	 * @param jsonStrEvent
	 * @return : byte array
	 */
	public native byte[] getUserProfiles(String jsonStrEvent);

	/**
	 * logout application account
	 */
	public native int logoutAppAccount();

	public native int ctrlConference(String conferenceID, int eventType, String jsonStrEvent);

	/**
	 * network change callback
	 */
	public native void changeNetStatus();

	/**
	 * join conference
	 *
	 * @param freeppId
	 * @param nickname
	 * @param isAudience
	 */
	public native String joinConference(String freeppId, String nickname, String localCallId, int isAudience, String simCardId,
                                      String iccid, String destId);

	public native String getAllCallIDList();

	public native String getCallInfo(int arg0);

	/**
	 * Overloaded with the int form; the String form returns nothing, so any result reaches the
	 * caller through the second argument.
	 */
	public native void getCallInfo(String arg0, Object arg1);

	public native int pushTalk(String callId);

	public native int releaseTalk(String callId);

	public native String getServerCallID(String callID);

	/**
	 * make call out
	 *
	 * @param freeppId
	 * @param to
	 * @param callType
	 */
	public native String makeCall(String freeppId, String to, int callType);

	/**
	 * make outbound call
	 */
	public native String makeOutboundCall(String freeppId, String simCardId, String uuid);


	/**
	 * get group chat info
	 *
	 * @param eventJsonString
	 */
	public native String getGroupChatInfo(String eventJsonString, Object object);

	/**
	 * get group chat info list
	 */
	public native String getGroupChatInfoList();

	/**
	 * set camera
	 */
	public native int setCamera(int cameraId);
	/**
	 * receive call
	 *
	 * @param jsonStrEvent
	 */
	public native int receiveCallNotification(String jsonStrEvent);

	public native int sendDTMF(String callid, String jsonStrEvent, int time, int detectionTime);

	/**
	 * local video display
	 */
	public native int setVideoDisplay(Object arg0, Object arg1);

	/**
	 * response to answer
	 */
	public native int answerCall(String callId);

	/**
	 * hand up call
	 */
	public native int hangupCall(String callId);

	public native int hangupCallAll();

	public native int hangupConference(String callId);

	/**
	 * mute audio
	 *
	 * @param mute
	 */
	public native int muteCall(String callId, int mute);

	/**
	 * hold current call
	 *
	 * @param hold
	 */
	public native int holdCall(String callId, int hold);

	public native void holdCurCall(int hold);

	public native int subConferenceVideo(String callId, String jsonStrEvent);


	/**
	 * get setting parameter
	 *
	 * @param jsonStrEvent
	 */
	public native String getParameter(String jsonStrEvent);


	/**
	 * set setting parameter
	 */
	public native int setParameter(String arg0, String arg1);

	/**
	 * start sending video
	 */
	public native int startVideoSend(String callid);

	/**
	 * stop send video
	 */
	public native int stopVideoSend(String callid, int first);

	public native String createGroupChat(String name, String reserved);

	/**
	 * join group chat
	 *
	 * @param focusUri
	 * @param nickname
	 */
	public native int joinGroupChat(String focusUri, String nickname);

	/**
	 * leave group chat
	 *
	 * @param focusUri
	 */
	public native int leaveGroupChat(String focusUri);

	/**
	 * query conference
	 *
	 * @param timeStamp
	 */
	public native int listConference(String timeStamp);
	/**
	 * ptt channel enter
	 *
	 * @param channel
	 */
	public native int enterPTTChannel(String channel);
	/**
	 * ptt channel leave
	 *
	 * @param channel
	 */
	public native int leavePTTChannel(String channel);
	/**
	 * send group chat message
	 *
	 * @param strJSON
	 */
	public native String sendGroupMessage(String strJSON, String allBody, String messageFrom,
										  String mobileNum, String imsi);

	/**
	 * send message
	 * @param strJSON :
	 */
	public native String sendMessage(String strJSON, String allBody, String messageFrom, String mobileNum,
			String imsi);

	/**
	 * report status
	 */
	public native int reportMessageStatus(String messageId, String reserved, int status);

	/**
	 * set RingBack Tone
	 */
	public native int setRingbackTone(int type, String setting);
	/**
	 * get call quality level
	 */
	public native int getCallQualityLevel(String callId);

  	/**
  	 *  check new message
  	 */
	public native void checkNewMessage();

  	/**
  	 * Clear messages
  	 * @param jsonStrEvent
  	 */
	public native void clearMessage(String jsonStrEvent);

  	/**
  	 * download message attachment
  	 * @param messageId
  	 * @param Reserved
  	 */
	public native int downloadMessageAttachment(String messageId, int Reserved, String saveFilePath);

	/**
	 * Call after a method that returns a failure code to learn the native error behind it.
	 */
	public native int getLastErrorCode();

}
