/*
 * Runs one call at a time as a state machine on top of the call SDK. SDK callbacks arrive through
 * the inner listener registered in the constructor, and UI actions arrive as dial requests; both
 * become CallEvent objects passed to processEvent. processEvent holds a fair lock and a CPU wake
 * lock, then hands the event to the handler for the current CallState. Handlers fill the shared
 * static CurrentCall, write call-log entries, open call screens by intent and post Message codes
 * to one weakly held UI Handler. switchState stores the new state and runs its side effects;
 * entering IDLE also starts a delayed thread that saves the finished call. initSDK configures the
 * SDK at startup, and a dial that fails for want of a service token requests a new token and
 * redials from the HTTP callback.
 */
package com.elvefen.faces.android.manager;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.quarovex.freeppsdk.FreeppSDK;
import com.quarovex.freeppstreamsdk.impl.FreeppStreamSDKImpl;
import com.elvefen.faces.android.R;
import com.elvefen.faces.android.call.CallEvent;
import com.elvefen.faces.android.call.CallUtil;
import com.elvefen.faces.android.call.CurrentCall;
import com.elvefen.faces.android.call.SensorOrientationChangeNotifier;
import com.elvefen.faces.android.call.device.DeviceAdaptation;
import com.elvefen.faces.android.call.device.LocalAudioCapabilityFactory;
import com.elvefen.faces.android.entity.Calllog;
import com.elvefen.faces.android.entity.nim.BaseProfile;
import com.elvefen.faces.android.entity.nim.FriendSetting;
import com.elvefen.faces.android.entity.nim.MyProfile;
import com.elvefen.faces.android.http.NIMHttpCallbackListener;
import com.elvefen.faces.android.http.NIMHttpCallbackManager;
import com.elvefen.faces.android.http.NIMReqResponse;
import com.elvefen.faces.android.http.command.RequestServiceToken;
import com.elvefen.faces.android.manager.impl.TokenManager;
import com.elvefen.faces.android.manager.message.CallUiMessage;
import com.elvefen.faces.android.manager.nim.CommandManager;
import com.elvefen.faces.android.manager.nim.GroupManager;
import com.elvefen.faces.android.manager.nim.MessageManager;
import com.elvefen.faces.android.manager.nim.NIMAccountManager;
import com.elvefen.faces.android.manager.nim.NIMFriendManager;
import com.elvefen.faces.android.manager.nim.NIMProfileManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.system.SimpleEventListener;
import com.elvefen.faces.android.ui.call.TalkingConferenceActivity;
import com.elvefen.faces.android.ui.dialog.DialogFactory;
import com.elvefen.faces.android.ui.mms.MmsSelectActivity;
import com.elvefen.faces.android.ui.mms.MmsSelectSocendActivity;
import com.elvefen.faces.android.ui.mms.MsgListActivity;
import com.elvefen.faces.android.ui.mms.makefriend.VideoRandomCallActivity;
import com.elvefen.faces.android.ui.mms.makefriend.VideoRandomCallTwoActivity;
import com.elvefen.faces.android.ui.outbound.CallListener;
import com.elvefen.faces.android.ui.outbound.CallLogManager;
import com.elvefen.faces.android.ui.outbound.OutBoundSettingActivity;
import com.elvefen.faces.android.ui.outbound.OutboundManager;
import com.elvefen.faces.android.utility.DeviceUtil;
import com.elvefen.faces.android.utility.ExecutorUtil;
import com.elvefen.faces.android.utility.FileLog;
import com.elvefen.faces.android.utility.NetworkDetector;
import com.elvefen.faces.android.utility.PermissionUtil;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.SharedPreferencesUtils;
import com.elvefen.faces.android.utility.Util;
import com.elvefen.faces.android.utility.WakeLockPhone;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Process-wide singleton. As the HTTP callback listener it receives service-token responses; as
 * the outbound CallListener it takes hold and DTMF requests.
 */
public class CallManager implements NIMHttpCallbackListener, CallListener {

	private static final String TAG = "CallManager";

	/**
	 * Implicit actions passed to startActivity to open the call screens. Each must match an
	 * activity's intent filter, or startActivity cannot resolve it.
	 */
	public static final String INTENT_OUTGOING_CALL = "com.quarovex.freeppmobile.android.open.talk.call.ui";
	public static final String INTENT_INCOMING_CALL = "com.quarovex.freeppmobile.android.open.incoming.call.ui";
	public static final String INTENT_ANSWER_CALL = "com.quarovex.freeppmobile.android.open.answer.call.ui";
	public static final String INTENT_INCOMING_CALL_CONF = "com.quarovex.freeppmobile.android.open.incomingconf.call.ui";
	public static final String INTENT_ANSWER_VIDEO_CALL = "com.quarovex.freeppmobile.android.open.answer.video.call.ui";
	public static final String INTENT_RANDOM_VIDEO_ACTIVITY = "com.quarovex.freeppmobile.androidopen.random.video.call.ui";
	public static final String INTENT_MAIN_ACTIVITY = "com.quarovex.freeppmobile.android.open.main.activity";
	public static final String INTENT_SCORE_ACTIVITY = "com.quarovex.freeppmobile.android.open.score.ui";
	public static final String INTENT_ANSWER_MANYPEOPLE_ACTIVITY = "com.quarovex.freeppmobile.android.open.manypeople.call.ui";
	/**
	 * Bit flags OR'd into the SDK's audio_process_capability value: AGC=1, RX_AGC=2, AECM=4, NS=8,
	 * ADAPTIVE=16, and ISAC_MIDRATE=64, because it shifts by two and leaves 32 unset.
	 */
	private static final int AUD_USE_AGC = 0x00000001;
	private static final int AUD_USE_RX_AGC = AUD_USE_AGC << 1;
	private static final int AUD_USE_AECM = AUD_USE_RX_AGC << 1;
	private static final int AUD_USE_NS = AUD_USE_AECM << 1;
	private static final int AUD_CODEC_ADAPTIVE = AUD_USE_NS << 1;
	private static final int AUD_CODEC_ISAC_MIDRATE = AUD_CODEC_ADAPTIVE << 2;
	/**
	 * Compared with the state passed to onRemoteVideoStateEvent: VIDEO_START=1,
	 * CHANGE_AUDIO=0x10000 (65536), VIDEO_STOP=0x20000 (131072). DEDAULT (-1) is stored when no
	 * background switch to audio is pending.
	 */
	protected static final int REMOTE_VIDEO_START = 0x01;
	protected static final int REMOTE_VIDEO_STOP = 0x02 << 16;
	protected static final int REMOTE_CHANGE_AUDIO = 0x01 << 16;
	protected static final int REMOTE_VIDEO_DEDAULT = -1;
	/**
	 * Sent to the UI as arg1 of message 5, and stored as the hangup reason, when a service-token
	 * refresh fails.
	 */
	public static final int HANUP_REASON_UPDATE_FAIL = 20;

	/**
	 * Conference details written by setMeetingValse (and, for groupId and context,
	 * MakeForwardCall). They are copied into the extras of the many-people and
	 * TalkingConferenceActivity screens.
	 */
	private int mediaAudioConferenceMeeting;
	private String audioConferenceIdMeeting;
	private String[] arrsMeetingID;
	private String[] arrsMeetingUsers;
	private String groupId;
	/**
	 * Activity used to start the many-people screen when a conference dial or answer arrives in
	 * IDLE. The dial-event branch also finishes it.
	 */
	private Activity context;

	/**
	 * The last dial target, kept so requestServiceTokenResult can redial after a token refresh. A
	 * null outboundTo means the retry uses profile; otherwise it redials outboundTo with
	 * outboundKey.
	 */
	private BaseProfile profile;
	private String outboundTo;
	private String outboundKey;
	private boolean isHold = false;

	private CallEventListener mCallEventListener = new CallEventListener();
	/**
	 * Volatile because getCurrentCallState and callBackListener read it without the lock, and
	 * requestServiceTokenResult writes it outside processEvent.
	 */
	private volatile int mCurrentCallState = CallState.IDLE;

	private static CallManager callManager;
	/**
	 * Fair, so threads calling processEvent take turns in arrival order. Reentrant, so a handler
	 * on the locking thread can enter processEvent again without deadlocking.
	 */
	private ReentrantLock lock = new ReentrantLock(true);

	/**
	 * Woken at the start of each processEvent and released in its finally block, so the CPU stays
	 * up while an event is handled.
	 */
	private WakeLockPhone mLockCpu = new WakeLockPhone();

	/**
	 * Weak so a registered screen's Handler can still be collected. When it is null or collected,
	 * updateUiState drops messages.
	 */
	private WeakReference<Handler> mUiHandlerRef;

	/**
	 * Tag of the most recent RequestServiceToken command. callBackListener ignores responses whose
	 * tag differs.
	 */
	private int currentRequestId;

	/**
	 * States that processEvent dispatches on. Each has its own handler method.
	 */
	public class CallState {
		public static final int IDLE = 0x1000;
		public static final int INCOMING = 0x1001;
		public static final int OUTGOING = 0x1002;
		public static final int ANSWERED = 0x1003;
		public static final int INCOMING_GROUP = 0x1004;
		public static final int ANSWERED_GROUP = 0x1005;
		public static final int RANDOM_VIDEO = 0x1006;
	}

	/**
	 * Registering here means SDK call events reach this object from the first getInstance call
	 * onward.
	 */
	private CallManager() {
		Print.d(TAG, "Call Manager Init.");
		FreeppSDKEventManager.getInstance().registerEventListener(mCallEventListener);
	}

	/**
	 * A new handler replaces the previous one; the old reference is cleared first.
	 */
	public synchronized void setUiHandler(Handler uiHandler) {
		if (mUiHandlerRef != null) {
			mUiHandlerRef.clear();
		}
		mUiHandlerRef = new WeakReference<Handler>(uiHandler);
	}

	/**
	 * Clears only when the given handler is the one registered. A screen closing after a newer
	 * screen has registered therefore leaves the newer handler in place.
	 */
	public synchronized void removeUiHandler(Handler uiHandler) {
		if (mUiHandlerRef != null && uiHandler == mUiHandlerRef.get()) {
			mUiHandlerRef.clear();
			mUiHandlerRef = null;
		}
	}

	/**
	 * Created lazily on first use; every later call returns the same object.
	 */
	public static CallManager getInstance() {
		if (callManager == null) {
			callManager = new CallManager();
		}
		return callManager;
	}

	public int getCurrentCallState() {
		return mCurrentCallState;
	}

	public boolean isHold() {
		return isHold;
	}

	public void setHold(boolean isHold) {
		this.isHold = isHold;
	}

	/**
	 * Does nothing unless the state is already IDLE. switchState assigns the state before calling
	 * this, so the IDLE transition does clear the notifications.
	 */
	public void cancelAllNotification() {
		if (getCurrentCallState() != CallState.IDLE) {
			return;
		}
		CallUtil.showIncomingCallNotification(Freepp.context, false);
		CallUtil.showTalkingNotification(Freepp.context, false);
		CallUtil.showVideoNotification(Freepp.context, false);
		CallUtil.showOutgoingCallNotification(Freepp.context, false);
	}

	/**
	 * Maps SDK error codes to user messages; several codes share one message (3 and 16, for
	 * example). Any unlisted code gives an empty string.
	 */
	public String getErrorString(int error) {
		switch (error) {
			case 1:
				return Freepp.context.getString(R.string.STRID_083_021);
			case 2:
				return Freepp.context.getString(R.string.STRID_083_022);
			case 3:
			case 16:
				return Freepp.context.getString(R.string.STRID_083_024);
			case 7:
			case 18:
				return Freepp.context.getString(R.string.STRID_083_038);
			case 4:
			case 5:
			case 8:
			case 19:
				return Freepp.context.getString(R.string.STRID_083_043);
		}
		return "";
	}

	/**
	 * Codes 0, 6, 9 and 10 are not errors; every other code is. For example, 7 returns true and 9
	 * returns false.
	 */
	public boolean isError(int error) {
		if (error != 0 && error != 9 && error != 10 && error != 6) {
			return true;
		}
		return false;
	}

	/**
	 * If the profile is a party to the current call, reopens the screen for the state (INCOMING,
	 * ANSWERED or OUTGOING) and returns true. If another call is active, shows a busy toast and
	 * returns true. A false result lets the caller place a new call. A matching profile in any
	 * other non-idle state falls through to false.
	 */
	public boolean isCallingTo(BaseProfile profile, String callType) {
		if (profile.getPid().equals(CurrentCall.getCallerRawNumber()) || profile.getPid().equals(CurrentCall.getCalleeRawNumber())) {
			if (mCurrentCallState == CallState.INCOMING) {
				Intent intent = new Intent(INTENT_INCOMING_CALL);
				intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				Freepp.context.startActivity(intent);
				return true;
			} else if (mCurrentCallState == CallState.ANSWERED) {
				Intent intent;
				if (CurrentCall.isInVideo()) {
					intent = new Intent(INTENT_ANSWER_VIDEO_CALL);
				} else {
					intent = new Intent(INTENT_ANSWER_CALL);
				}
				intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				Freepp.context.startActivity(intent);
				return true;
			} else if (mCurrentCallState == CallState.OUTGOING) {
				Intent intent = new Intent(INTENT_OUTGOING_CALL);
				intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				intent.putExtra("callType", callType);
				Freepp.context.startActivity(intent);
				return true;
			}
		} else if (mCurrentCallState != CallState.IDLE) {
			Print.toast(Freepp.context.getResources().getString(R.string.STRID_050_125));
			return true;
		}
		return false;
	}

	/**
	 * Checks the pid against every local profile. An exception while scanning is printed and the
	 * method returns false.
	 */
	public boolean isCallItself(BaseProfile profile) {
		List<MyProfile> list = NIMProfileManager.getInstance().getAllLocalProfiles();

		try {
			for (int i = 0; i < list.size(); ++i) {
				MyProfile currentProfile = list.get(i);

				if (profile.getPid().equals(currentProfile.getPid())) {
					Print.i(TAG, "isCallItself call self pid, return;");
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	// Accounts are "<pid>+<clientId>"; keep only the pid part
	private String exteactPid(String rawAccount) {
		int index = rawAccount.indexOf("+");

		// For example, "p1+c9" has '+' at index 2 and gives "p1"; an account with no '+' comes
		// back as it is.
		if (index == -1)
			return rawAccount;
		String pid = rawAccount.substring(0, index);
		Print.d(TAG, "Extract:" + pid);
		return pid;
	}

	/**
	 * db_path and rootcs are set before initialize and the remaining parameters after it. The CA
	 * bundle is then copied into the files directory so SetPemPath can name it. Video view,
	 * speaker setup and a token refresh follow.
	 */
	public void initSDK() {
		String rootHost = SharedPreferencesUtils.getRootHost(Freepp.context);
		String appKey = SharedPreferencesUtils.getAppKey(Freepp.context);
		String dbPath = Freepp.context.getFilesDir().toString();
		FreeppSDK.getInstance().setParameter("db_path", dbPath);
		FreeppSDK.getInstance().setParameter("rootcs", rootHost);
		Print.e(TAG, "appkey = " + appKey);
		// FreeppSDKEventManager is passed as the SDK's event sink; the constructor registered this
		// class's listener with the same manager.
		FreeppSDK.getInstance().initialize(Freepp.context, appKey, FreeppSDKEventManager.getInstance());
		FreeppSDK.getInstance().setParameter("video_camera_mode", String.valueOf(1));
		FreeppSDK.getInstance().setParameter("handle_gsm_state", String.valueOf(1));
		FreeppSDK.getInstance().setParameter("auto_send_video", "0");
		FreeppSDK.getInstance().setParameter("audio_output_volume_level", "1");
		FreeppSDK.getInstance().setParameter("enable_https", "1");
		copyDbFile(Freepp.context, "tls-ca-bundle.pem");
		FreeppSDK.getInstance().SetPemPath(dbPath + "/tls-ca-bundle.pem");
		initVideoView();
		initSpeaker();

		// The refresh time is recorded first, then a service-token update is requested.
		TokenManager.getInstance().setUpdateServiceTokenTime();
		TokenManager.getInstance().updateServiceToken();
	}

	/**
	 * Copies the tls-ca-bundle.pem asset into <package>/files/<fileName>; fileName names only the
	 * destination. Any exception is printed and swallowed, and both streams are closed in finally.
	 */
	public static void copyDbFile(Context mContext, String fileName) {

		String cacheDir = "/data/data/" + mContext.getPackageName() + "/files";
		File mCacheFile = new File(cacheDir + "/" + fileName);
		InputStream inputStream = null;
		FileOutputStream fileOutputStream = null;

		try {
			File dir = new File(cacheDir);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			if (mCacheFile.exists()) {
				// deleteOnExit marks the file for removal only when the VM exits. The check below
				// still finds it, and FileOutputStream truncates and rewrites it.
				mCacheFile.deleteOnExit();
			}
			if (!mCacheFile.exists()) {
				mCacheFile.createNewFile();
			}
			inputStream = mContext.getAssets().open("tls-ca-bundle.pem");
			fileOutputStream = new FileOutputStream(mCacheFile);
			byte[] buffer = new byte[1024];
			int len = 0;

			// Copies in 1024-byte chunks until read returns -1 at the end of the asset.
			while ((len = inputStream.read(buffer)) != -1) {
				fileOutputStream.write(buffer, 0, len);
			}
			fileOutputStream.flush();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
				if (fileOutputStream != null) {
					fileOutputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Copies the event's ids and names into CurrentCall and stores the raw numbers with the
	 * "+clientId" suffix removed. The remote party's name is then replaced by Util.getNameOrAlias:
	 * the callee's when this side is the caller, otherwise the caller's.
	 */
	private void setCurrentCallParams(CallEvent event, boolean isCaller) {
		String callId = event.getCallId();
		String callerFreePPId = event.getCallerId();
		String callerName = event.getCallerName();
		String calleeFreePPId = event.getCalleeId();
		String calleeName = event.getCalleeName();
		int callType = event.getCallType();

		CurrentCall.setCallId(callId);
		CurrentCall.setCallerFreePPId(callerFreePPId);
		CurrentCall.setCallerRawNumber(exteactPid(callerFreePPId));
		CurrentCall.setCallerName(callerName);
		CurrentCall.setCalleeFreePPId(calleeFreePPId);
		CurrentCall.setCalleeRawNumber(exteactPid(calleeFreePPId));
		CurrentCall.setCalleeName(calleeName);

		if (isCaller) {
			CurrentCall.setCalleeName(Util.getNameOrAlias(CurrentCall.getCalleeRawNumber(), CurrentCall.getCallerRawNumber()));
		} else {
			CurrentCall.setCallerName(Util.getNameOrAlias(CurrentCall.getCallerRawNumber(), CurrentCall.getCalleeRawNumber()));
		}

		CurrentCall.setCallType(callType);
		CurrentCall.setCaller(isCaller);

	}

	public void setUserProfile(String key, String value) {
		FreeppSDK.getInstance().setUserProfile(key, value);
	}

	public void receiveCallNotification(String payload) {
		FreeppSDK.getInstance().receiveCallNotification(payload);
	}

	/**
	 * Phone (GSM) call state from GSMPhoneListener (IaxBroadcast enter/leave GSM). The engine
	 * follows the phone's call state itself (handle_gsm_state is 1), so this only records it.
	 */
	public void onIntentResponse(Intent intent) {
		FileLog.log(TAG, "phone call state: " + intent.getAction());
	}

	public void setAudioMode(int audioMode) {
		FreeppSDK.getInstance().setParameter("key.audio.mode", String.valueOf(audioMode));
	}

	/**
	 * A user-set mode overrides the computed one; -1 means the user set none. Example: computed 3
	 * and user -1 gives 3; computed 3 and user 0 gives 0.
	 */
	public void setAudioModeByConfig() {

		int computeAudioMode = Freepp.getConfig().getInt("key.compute.audio.mode", 0);
		int userSetAudioMode = Freepp.getConfig().getInt("key.user.set.audio.mode", -1);

		Print.d(TAG, "computeAudioMode : " + computeAudioMode + " userSetAudioMode : " + userSetAudioMode);
		if (userSetAudioMode == -1) {
			setAudioMode(computeAudioMode);
		} else {
			setAudioMode(userSetAudioMode);
		}
	}

	/**
	 * Returns the mode as the SDK's string. makeCall parses it with Integer.parseInt before
	 * passing it to AudioManager.
	 */
	public String getAudioMode() {

		return FreeppSDK.getInstance().getParameter("key.audio.mode");
	}

	/**
	 * Reads the device audio profile when one exists. Volumes of -1 leave the SDK default alone.
	 * The mode string chooses the Android audio mode, and the ISAC flag chooses the processing
	 * mask.
	 */
	private void initSpeaker() {
		DeviceAdaptation deviceAdaptation = LocalAudioCapabilityFactory.create().get();
		if (deviceAdaptation != null) {
			deviceAdaptation.getCapability();

			Print.i(TAG, " MANUFACTURER = " + Util.getManufacturer() + ", model = " + Util.getDeviceModel());

			int audioInput = deviceAdaptation.getInputVolume();
			int audioOutput = deviceAdaptation.getOutputVolume();
			String audioMode = deviceAdaptation.getAudioMode();
			String isacSupport = deviceAdaptation.getIsacSupport();

			Print.i(TAG, "inputVolume : " + audioInput + " outputVolume : " + audioOutput + " audioMode : " + audioMode + " sacSupport : " + isacSupport);

			if (audioInput != -1) {
				FreeppSDK.getInstance().setParameter("audio_input_volume_level", String.valueOf(audioInput));
			}
			if (audioOutput != -1) {
				FreeppSDK.getInstance().setParameter("audio_output_volume_level", String.valueOf(audioOutput));
			}

			// In-call and in-communication are applied to the saved channel, the SDK and the
			// AudioManager. Any other value only saves MODE_NORMAL and leaves the SDK's
			// key.audio.mode unchanged.
			if (audioMode.equals("mode_in_call")) {
				DeviceUtil.setAudioChannel(AudioManager.MODE_IN_CALL);
				DeviceUtil.saveAudioMode(AudioManager.MODE_IN_CALL);
				FreeppSDK.getInstance().setParameter("key.audio.mode", String.valueOf(AudioManager.MODE_IN_CALL));
				AudioManager audioManager = (AudioManager) Freepp.context.getSystemService(Context.AUDIO_SERVICE);
				audioManager.setMode(AudioManager.MODE_IN_CALL);
			} else if (audioMode.equals("mode_in_communication")) {
				DeviceUtil.setAudioChannel(AudioManager.MODE_IN_COMMUNICATION);
				DeviceUtil.saveAudioMode(AudioManager.MODE_IN_COMMUNICATION);
				FreeppSDK.getInstance().setParameter("key.audio.mode", String.valueOf(AudioManager.MODE_IN_COMMUNICATION));
				AudioManager audioManager = (AudioManager) Freepp.context.getSystemService(Context.AUDIO_SERVICE);
				audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
			} else {
				DeviceUtil.saveAudioMode(AudioManager.MODE_NORMAL);
				DeviceUtil.setAudioChannel(AudioManager.MODE_NORMAL);
			}

			// With ISAC: 16|64|1|4|8 = 93. Without it: 16|4|8 = 28, so AGC and the mid-rate codec
			// are off.
			int audio_process_capability = 0;
			if (isacSupport.equals("true")) {
				audio_process_capability = AUD_CODEC_ADAPTIVE | AUD_CODEC_ISAC_MIDRATE | AUD_USE_AGC | AUD_USE_AECM | AUD_USE_NS;
			} else {
				audio_process_capability = AUD_CODEC_ADAPTIVE | AUD_USE_AECM | AUD_USE_NS;
			}
			FreeppSDK.getInstance().setParameter("audio_process_capability", String.valueOf(audio_process_capability));

		}
	}

	public void setAudioOutput(int pathway) {
		FreeppSDK.getInstance().setAudioOutput(pathway);
	}

	/**
	 * Applies the saved channel to the AudioManager unless it is MODE_NORMAL; switchState calls
	 * this on entering ANSWERED and ANSWERED_GROUP.
	 */
	public void setAudioChannelByConfig() {

		int audioChannel = DeviceUtil.getAudioChannel();
		Print.d(TAG, "setAudioChannelByConfig() audioChannel : " + audioChannel);
		if (audioChannel != AudioManager.MODE_NORMAL) {
			AudioManager audioManager = (AudioManager) Freepp.context.getSystemService(Context.AUDIO_SERVICE);
			audioManager.setMode(audioChannel);
		}
	}

	public int getCallQualityLevel(String callId) {
		Print.d(TAG, "call getCallQualityLevel");
		return FreeppSDK.getInstance().getCallQualityLevel(callId);
	}

	public String getAutoSendingVideoMode() {
		return FreeppSDK.getInstance().getParameter("auto_send_video");
	}

	private void setVideoFrameWidthAndHeight() {

		WindowManager wm = (WindowManager) Freepp.context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;
		int height = size.y;
		Print.d(TAG, "width : " + width + " height : " + height);
	}

	/**
	 * The stream SDK's UI handler is created before its video view.
	 */
	public void initVideoView() {
		FreeppStreamSDKImpl.getInstanceInternalUse().createUiHandler(Freepp.context);
		FreeppStreamSDKImpl.getInstanceInternalUse().createVideoView();
		setVideoFrameWidthAndHeight();
	}

	/**
	 * Portrait sends 1 as video_orientation; landscape sends 0.
	 */
	public void setVideoOrientation() {

		Print.d(TAG, "is portrait ? " + SensorOrientationChangeNotifier.getInstance().isPortrait());
		if (SensorOrientationChangeNotifier.getInstance().isPortrait()) {
			setVideoOrientation(1);
		} else {
			setVideoOrientation(0);
		}
	}

	public void setVideoOrientation(int mode) {
		FreeppSDK.getInstance().setParameter("video_orientation", String.valueOf(mode));
	}

	public int setCamera(int id) {
		return FreeppSDK.getInstance().setCamera(id);
	}

	public View getVideoRemoteDisplay() {
		return FreeppSDK.getInstance().getVideoRemoteDisplay();
	}

	public View getVideoLocalDisplay() {
		return FreeppSDK.getInstance().getVideoLocalDisplay();
	}

	public int startLocalVideo(String callid) {
		return FreeppSDK.getInstance().startVideoSend(callid);
	}

	public int stopLocalVideo(String callid, int mode) {
		return FreeppSDK.getInstance().stopVideoSend(callid, mode);
	}

	/**
	 * Returns without dialing for one of the user's own profiles. While a token request holds the
	 * lock flag, it shows a toast, refreshes the token on a background executor and returns.
	 * Otherwise it restores the audio mode, remembers the target, dials, and feeds a UI dial event
	 * to processEvent with callType "1".
	 */
	public void makeCall(String accountName, String accountNumber, BaseProfile profile, int callType) {
		if (isCallItself(profile)) {
			return;
		}

		// "lock" means a token request is outstanding; a successful token response in
		// callBackListener writes "unlock" back.
		String flag = Freepp.getConfig().getString("key.req.token.lock", "unlock");
		FileLog.log(TAG, "拨打电话：" + flag);
		if (flag.equals("lock")) {

			Toast.makeText(Freepp.context, R.string.STRID_083_045, Toast.LENGTH_SHORT).show();

			ExecutorUtil.getLocalExecutor().execute(new Runnable() {

				@Override
				public void run() {

					FileLog.log(TAG, "拨打电话重新请求serviceToken");
					updateServiceToken();
				}
			});

			return;
		}

		FileLog.log(TAG, "拨打电话跳过请求serviceToken");

		// The stored mode is sent to both the SDK and the AudioManager before dialing; it must be
		// a numeric string for parseInt.
		String audioModeOld = CallManager.getInstance().getAudioMode();

		Print.d(TAG, " audio mode = " + CallManager.getInstance().getAudioMode());
		if (audioModeOld != null) {
			FileLog.log(TAG, "makeCall() set audio mode before making a new call  ");
			FreeppSDK.getInstance().setParameter("key.audio.mode", audioModeOld);
			AudioManager audioManager = (AudioManager) Freepp.context.getSystemService(Context.AUDIO_SERVICE);
			audioManager.setMode(Integer.parseInt(audioModeOld));
		}

		this.profile = profile;
		// Clearing outboundTo makes a token retry redial through profile instead of the outbound
		// number.
		this.outboundTo = null;
		// makeCall(profile, callType) runs first as an argument. If the SDK returns null, the dial
		// event still carries a null id and a token refresh has already been requested.
		CallEvent event = CallEvent.createUiDialEvent(makeCall(profile, callType), profile.getPid(), profile.getName(), accountName, accountNumber, callType);
		processEvent(event, "1");
	}

	/**
	 * Dials a number through the outbound route as the current own profile. The number and key are
	 * stored for a token retry, the number is used as both id and name of the remote party, and
	 * the event is processed with callType "0".
	 */
	public void makeOutboundCall(String to, String outboundKey, int callType) {

		BaseProfile profile = NIMProfileManager.getInstance().getProfileDao().getBaseProfile(Util.getCurrentProfileId());
		String audioModeOld = CallManager.getInstance().getAudioMode();

		Print.d(TAG, " audio mode = " + CallManager.getInstance().getAudioMode());
		if (audioModeOld != null) {
			FileLog.log(TAG, "makeCall() set audio mode before making a new call  ");
			FreeppSDK.getInstance().setParameter("key.audio.mode", audioModeOld);
			AudioManager audioManager = (AudioManager) Freepp.context.getSystemService(Context.AUDIO_SERVICE);
			audioManager.setMode(Integer.parseInt(audioModeOld));
		}
		this.profile = profile;
		this.outboundTo = to;
		this.outboundKey = outboundKey;
		CallEvent event = CallEvent.createUiDialEvent(makeOutBountCall(to, outboundKey), to, to, profile.getName(), profile.getPid(), callType);
		processEvent(event, "0");
	}

	/**
	 * Calls the SDK with the account "<currentProfileId>+<clientId>" and returns its call id. A
	 * null id triggers a token refresh and leaves CurrentCall untouched; otherwise the id becomes
	 * the current call's.
	 */
	public String makeCall(BaseProfile profile, int type) {
		String clientId = Util.getClientID(Freepp.context);
		String from = Util.getCurrentProfileId() + "+" + clientId;
		String callId = FreeppSDK.getInstance().makeCall(profile.getPid(), from, type);
		FileLog.log(TAG, "callId : " + callId);
		if (callId == null) {
			updateServiceToken();
			return callId;
		}
		CurrentCall.setCallId(callId);

		return callId;
	}

	/**
	 * The parameter named from is the SDK's first argument, and the own account
	 * "<profileId>+<clientId>" the second. A null id is handled as in makeCall.
	 */
	public String makeOutBountCall(String from, String outboundKey) {
		String clientId = Util.getClientID(Freepp.context);
		String to = Util.getCurrentProfileId() + "+" + clientId;
		String callId = FreeppSDK.getInstance().makeOutboundCall(from, to, outboundKey);
		FileLog.log(TAG, "callId : " + callId);
		if (callId == null) {
			updateServiceToken();
			return callId;
		}
		CurrentCall.setCallId(callId);
		return callId;
	}

	public int answerCall(String callId) {
		return FreeppSDK.getInstance().answerCall(callId);
	}

	public void holdCall(String callId, int holdFlag) {
		FreeppSDK.getInstance().holdCall(callId, holdFlag);
	}

	public void muteCall(String callId, int mute) {
		FreeppSDK.getInstance().muteCall(callId, mute);
	}

	/**
	 * Returns false only when the SDK returns -11; any other result counts as success.
	 */
	public boolean hangupCall(String callId) {
		return FreeppSDK.getInstance().hangupCall(callId) == -11 ? false : true;
	}

	private void updateUiState(int state) {
		Message message = Message.obtain();
		message.what = state;
		updateUiState(message);
	}

	/**
	 * Messages are dropped silently when no handler is registered or it has been collected.
	 */
	private void updateUiState(Message message) {
		if (mUiHandlerRef == null) {
			return;
		}
		Handler handler = mUiHandlerRef.get();

		if (handler == null) {
			return;
		}

		handler.sendMessage(message);
	}

	/**
	 * When no handler reference exists (no call screen registered), does the answer work here: it
	 * vibrates unless the per-number setting is false (the default is true), starts the talk timer
	 * base and shows the talking notification. A registered but collected handler gets nothing.
	 */
	private void updateUiStateAnswer(Message message) {
		Print.e(TAG, "updateUiStateAnswer: UI变化");
		if (mUiHandlerRef == null) {
			String number = CurrentCall.isCaller() ? CurrentCall.getCallerRawNumber() : CurrentCall.getCalleeRawNumber();

			if (Freepp.getConfig().getBoolean("key.answered.vibration_" + number, true)) {
				CallUtil.startInCallVibrate();
			}

			CurrentCall.setDisplayTimeBase(SystemClock.elapsedRealtime());
			CallUtil.showTalkingNotification(Freepp.context, true);
			return;
		}

		Handler handler = mUiHandlerRef.get();

		if (handler == null) {
			return;
		}

		handler.sendMessage(message);
	}

	/**
	 * The state is assigned before the side effects run, so cancelAllNotification in the IDLE case
	 * passes its IDLE check.
	 */
	private void switchState(final int state) {
		FileLog.log(TAG, "Switch State: " + state);
		mCurrentCallState = state;
		switch (state) {

			case CallState.IDLE: {
				FileLog.log(TAG, "Switch State:    IDLE    闲置");
				CallUtil.stopRingback();
				CallUtil.stopRing();

				cancelAllNotification();

				fromTalkStateToIdle();
				// Call-log saving runs on a separate thread after a 500 ms pause, so processEvent
				// returns without waiting on it. It logs the call that ends now, taken from
				// CurrentCall at the switch: by then the next call may be in CurrentCall.
				CurrentCall.setDuration();
				final String callId = CurrentCall.getCallId();
				final String serverCallId = TextUtils.isEmpty(CurrentCall.getServerCallId()) ? callId : CurrentCall.getServerCallId();
				final String callerId = CurrentCall.getCallerFreePPId();
				final String callee = CurrentCall.getCalleeFreePPId();
				final boolean isCaller = CurrentCall.isCaller();
				final String startDateTime = CurrentCall.getStartDateTime();
				final long duration = CurrentCall.getDuration();
				final int hangupReason = CurrentCall.getHangupReason();
				final int callType = CurrentCall.getCallType();
				new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							Thread.sleep(500);
						} catch (Exception e) {
							e.printStackTrace();
						}

						FileLog.log(TAG, "call id : " + callId + " Server Call Id : " + serverCallId);

						// Without a server call id, nothing is saved. A callee id shorter than 25
						// characters with no hyphen gets a local log entry. Otherwise, call type 3
						// sends a conference hangup notice and closes the conference screen, and
						// any other type is saved through MessageManager. An empty callee closes
						// the conference screen unless the call id is 36 characters long.
						if (!TextUtils.isEmpty(serverCallId)) {
							Print.d(TAG, "calleeFreePPId  : " + callee);
							if (!TextUtils.isEmpty(callee)) {

								if (callee.length() < 25 && !callee.contains("-") ) {
									addCallLog(3, callee, System.currentTimeMillis(), 0, callId);
								} else {
									if (callType != 3){
										Print.e(TAG, "保存通话记录" );
										MessageManager.getInstance().saveCallLog(isCaller, callerId,
												callee, startDateTime, String.valueOf(duration),
												serverCallId, hangupReason, false);
									}else{

										Print.e(TAG, "不保存通话记录" );
										// Group id written by onConferenceStateEvent under this
										// config key.
										String groupId  = Freepp.getConfig().getString("onConferenceStateEvent_groupId", null);
										MessageManager.getInstance().NotificationHangUp(groupId);
										TalkingConferenceActivity.handup();
									}
								}
							} else {
								Print.e(TAG, "挂断callId: " + callId );
								if (callId.length() == 36) {
									Print.e(TAG, "视频交友"  );
								}else{
									TalkingConferenceActivity.handup();
								}
							}
						} else {
							Print.e(TAG, "getCallId: " + callId);
						}
					}
				}).start();


				break;
			}

			// The ring starts, and the display time base is set to 0 so the talk timer is not
			// running yet.
			case CallState.INCOMING:
			case CallState.INCOMING_GROUP:

				Print.e(TAG, "switchState:通知栏 文字变化" );
				CallUtil.showIncomingCallNotification(Freepp.context, true);
				CurrentCall.setStartDateTime();

				CallUtil.startRing();
				CurrentCall.setDisplayTimeBase(0);

				break;

			// Both tones are stopped, because this state is reached from both the ringing and the
			// dialing side.
			case CallState.ANSWERED: {

				Print.e(TAG, "switchState: 通知栏 文字变化22" );
				CallUtil.stopRing();
				CallUtil.stopRingback();
				setAudioChannelByConfig();

				updateUiState(CallUiMessage.TYPE_START_TALK);
				break;
			}
			case CallState.OUTGOING:
				CallUtil.startRingback();
				CurrentCall.setStartDateTime();
				CurrentCall.setDisplayTimeBase(0);
				CallUtil.showOutgoingCallNotification(Freepp.context, true);
				break;
			// Unlike ANSWERED, this also resets the start time and shows the outgoing notification
			// before telling the UI to start talking.
			case CallState.ANSWERED_GROUP: {

				CurrentCall.setStartDateTime();
				CallUtil.stopRing();
				CallUtil.stopRingback();
				CallUtil.showOutgoingCallNotification(Freepp.context, true);
				setAudioChannelByConfig();
				updateUiState(CallUiMessage.TYPE_START_TALK);
				break;

			}
			case CallState.RANDOM_VIDEO: {

				Print.e(TAG, "CallState.RANDOM_VIDEO   switchState:    4102" );

				break;
			}

		}
	}

	/**
	 * Builds a Calllog with type 4, source "freepp", the given number and start time, and duration
	 * in whole seconds (2500 ms gives 2; every caller here passes 0). It is then handed to
	 * CallLogManager.
	 */
	private void addCallLog(int logType, String callee, long startCall, long duration, String serverCallId) {

		Calllog call = new Calllog();
		call.type = 4;
		Print.w(TAG, "Insert Calllog type = " + 4);
		call.number = callee;
		call.startTime = startCall;
		call.duration = duration / 1000L;
		call.from = "freepp";
		call.callid = serverCallId;
		CallLogManager.getInstance().addFreeppCallLog(call);
	}

	/**
	 * Every event goes through here, whether from SDK callback threads or UI calls, so handlers
	 * run one at a time. callType is passed only to the IDLE and RANDOM_VIDEO handlers. The
	 * finally block releases the wake lock and the lock even if a handler throws.
	 */
	public void processEvent(CallEvent event, String callType) {
		lock.lock();
		mLockCpu.wake();

		Print.d(TAG, "[Current State]" + mCurrentCallState);

		try {
			switch (mCurrentCallState) {
				case CallState.IDLE:
					processOnIdleState(event, callType);
					break;

				case CallState.INCOMING:
					processOnIncomingState(event);
					break;

				case CallState.OUTGOING:
					processOnOutgoingState(event);
					break;

				case CallState.ANSWERED:
					processOnAnsweredState(event);
					break;
				case CallState.INCOMING_GROUP:
					processOnIncomingStateConference(event);
					break;
				case CallState.ANSWERED_GROUP:
					processOnAnsweredStateConference(event);
					break;
				case CallState.RANDOM_VIDEO:
					processOnRandomState(event, callType);

					break;

			}
		} finally {
			mLockCpu.release();
			lock.unlock();
		}

	}

	/**
	 * Type 2 posts UI message 1 with the reason. Type 4 returns to IDLE, which starts the call-log
	 * thread, and then posts UI message 2.
	 */
	private void processOnRandomState(CallEvent event, String callType) {

		switch (event.getType()) {

			case 2:{

				Print.e(TAG, "processOnRandomState111:              2" );
				Message message = new Message();
				message.what = 1;
				message.arg1 = event.getReason();
				updateUiState(message);
				break;
			}
			case 4: {
				switchState(CallState.IDLE);
				Message message = new Message();
				message.what = 2;
				updateUiState(message);

				break;
			}
			default:
				break;

		}
	}

	/**
	 * CurrentCall is cleared first, so every branch starts from an empty call record and fills in
	 * only what it needs.
	 */
	private void processOnIdleState(final CallEvent event, String callType) {
		Print.d(TAG, "[processOnIdleState]type=" + event.getType() + ", reason=" + event.getReason());

		CurrentCall.clear();

		switch (event.getType()) {

			// The id is set after the clear above. The side is marked as video sender, and the
			// first live random-video screen is told to move on.
			case 5: {
				CurrentCall.setCallId(event.getCallId());
				Print.e(TAG, "processOnIdleState:         5" );
				CurrentCall.setIsVideoSender(true);
				switchState(CallState.RANDOM_VIDEO);

				Message message = new Message();
				message.what = 4;
				message.arg1 = event.getReason();
				updateUiState(message);

				if (VideoRandomCallActivity.instance != null){

					Print.e(TAG, "makeForword--  processOnIdleState  5:    VideoRandomCallActivity第一个 " );
					VideoRandomCallActivity.instance.makeForword();
				}else if (VideoRandomCallTwoActivity.instance != null) {
					Print.e(TAG, "makeForword--  processOnIdleState  5:    VideoRandomCallTwoActivity第二个 " );
					VideoRandomCallTwoActivity.instance.makeForword();

				}

				break;
			}
			case 2: {
				// Reason 2 is handled as a random-video answer that arrived before its start
				// event, so the state moves straight to RANDOM_VIDEO.
				if (event.getReason() == 2) {
					Print.e(TAG, "processOnIdleState: 顺序颠倒的  2 " );
					switchState(CallState.RANDOM_VIDEO);


					Message message1 = new Message();
					message1.what = 1;
					message1.arg1 = event.getReason();
					updateUiState(message1);

				}else{
					// Otherwise it is a conference answer. The many-people screen gets the details
					// stored by setMeetingValse and starts only if context is set; the selection
					// screens are then closed.
					switchState(CallState.ANSWERED_GROUP);

					CurrentCall.setCallId(event.getCallId());
					Intent forward = new Intent(INTENT_ANSWER_MANYPEOPLE_ACTIVITY);
					forward.putExtra("audio_conference_id", audioConferenceIdMeeting);
					forward.putExtra("accounts", arrsMeetingUsers);
					forward.putExtra("accountsId", arrsMeetingID);
					forward.putExtra("group_id", groupId);
					forward.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					if (context != null){
						context.startActivity(forward);
					}

					if (MmsSelectActivity.instance != null){
						MmsSelectActivity.instance.finish();
					}
					if (MmsSelectSocendActivity.instance != null){
						MmsSelectSocendActivity.instance.finish();
					}
					if (MsgListActivity.instance != null) {
						MsgListActivity.instance.inHide();
					}
				}

				break;
			}
			// A conference start or invite that failed: the toast is shown and the selection
			// screens' progress is hidden. The state stays IDLE.
			case 3: {
				Print.e(TAG, "processOnIdleState: 发起多方通话或者二次邀请异常，隐藏加载进度圈，状态返回3");
				Print.toast("Timeout Error");
				if (MmsSelectActivity.instance != null) {
					Print.e(TAG, "processOnIdleState:   MmsSelectActivity.instance");
					MmsSelectActivity.instance.inHide();
					MmsSelectActivity.instance.finsh();
				}
				if (MmsSelectSocendActivity.instance != null) {
					Print.e(TAG, "processOnIdleState:   MmsSelectSocendActivity.instance");
					MmsSelectSocendActivity.instance.inHide();
					MmsSelectSocendActivity.instance.finsh();
				}
				if (MsgListActivity.instance != null) {
					Print.e(TAG, "processOnIdleState:   MsgListActivity.instance");
					MsgListActivity.instance.inHide();
				}
				break;
			}
			// Sets this side as caller and moves to OUTGOING with UI message 8; this branch opens
			// no screen.
			case 34: {

				setCurrentCallParams(event, true);

				String calleeFreePPId = CurrentCall.getCalleeFreePPId();

				// Only short ids get a local entry: fewer than 25 characters and no hyphen. A
				// 12-character id without '-' qualifies; a 36-character id with hyphens does not.
				// The same test guards every addCallLog call below.
				if (calleeFreePPId.length() < 25 && !calleeFreePPId.contains("-") ) {
					addCallLog(3, calleeFreePPId, System.currentTimeMillis(), 0, CurrentCall.getCallId());
				}

				switchState(CallState.OUTGOING);
				updateUiState(8);
				break;
			}
			// Dial event from makeCall or makeOutboundCall. Call type 2 opens the video screen as
			// video sender. Type 3 goes to ANSWERED_GROUP, opens the many-people screen from
			// context and finishes context. Any other type opens the outgoing screen with the
			// callType string as an extra.
			case 30: {

				setCurrentCallParams(event, true);

				String calleeFreePPId = CurrentCall.getCalleeFreePPId();

				if (calleeFreePPId.length() < 25 && !calleeFreePPId.contains("-") ) {
					addCallLog(3, calleeFreePPId, System.currentTimeMillis(), 0, CurrentCall.getCallId());
				}

				fromIdleToTalkState();
				Intent intent;
				if (2 == event.getCallType()) {
					switchState(CallState.OUTGOING);
					CurrentCall.setIsVideoSender(true);
					intent = new Intent(INTENT_ANSWER_VIDEO_CALL);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					Freepp.context.startActivity(intent);
				} else if (3 == event.getCallType()) {
					switchState(CallState.ANSWERED_GROUP);
					intent = new Intent(INTENT_ANSWER_MANYPEOPLE_ACTIVITY);
					intent.putExtra("audio_conference_id", audioConferenceIdMeeting);
					intent.putExtra("accounts", arrsMeetingUsers);
					intent.putExtra("accountsId", arrsMeetingID);
					intent.putExtra("group_id", groupId);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
					context.finish();
				} else {
					switchState(CallState.OUTGOING);
					intent = new Intent(INTENT_OUTGOING_CALL);
					intent.putExtra("callType", callType);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					Freepp.context.startActivity(intent);
				}
				break;
			}
			// This side is the callee. The server call id is fetched now so the IDLE log thread
			// can save the call later. Type 3 uses the conference state and screen.
			case 21: {

				Print.e(TAG, " start Incoming call activity.");
				setCurrentCallParams(event, false);
				CurrentCall.setServerCallId(FreeppSDK.getInstance().getServerCallID(CurrentCall.getCallId()));

				if (3 == event.getCallType()) {
					switchState(CallState.INCOMING_GROUP);

					Intent intent2 = new Intent(INTENT_INCOMING_CALL_CONF);
					intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					Freepp.context.startActivity(intent2);


				} else {

					switchState(CallState.INCOMING);
					Intent intent = new Intent(INTENT_INCOMING_CALL);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					Freepp.context.startActivity(intent);
				}

				break;
			}

			default:
				break;
		}
		return;
	}

	/**
	 * Type 31 answers, types 3 and 4 end the call, 23 is a missed call, and 21 is a further
	 * incoming call.
	 */
	private void processOnIncomingState(final CallEvent event) {
		Print.d(TAG, "[processOnIncomingState]type=" + event.getType() + ", reason=" + event.getReason());

		switch (event.getType()) {
			case 31: {

				FileLog.log(TAG, "Action answer");
				// Any non-zero answer result is treated as failure: the UI gets message 2, a log
				// entry is written and the state returns to IDLE.
				int result = CallManager.getInstance().answerCall(CurrentCall.getCallId());

				if (result != 0) {

					updateUiState(2);
					cancelAllNotification();

					String calleeFreePPId = CurrentCall.getCalleeFreePPId();

					if (calleeFreePPId.length() < 25 && !calleeFreePPId.contains("-") ) {
						addCallLog(3, calleeFreePPId, System.currentTimeMillis(), 0, CurrentCall.getCallId());
					}
					switchState(CallState.IDLE);
					fromIdleToTalkState();
					return;
				}

				FileLog.log(TAG, "answer call : " + result);
				// ANSWERED is set before the screen opens, so isCallingTo from that screen reopens
				// the answered screen.
				switchState(CallState.ANSWERED);
				int callType = event.getCallType();
				if (2 == callType) {
					Intent intent = new Intent(INTENT_ANSWER_VIDEO_CALL);

					String calleeFreePPId = CurrentCall.getCalleeFreePPId();
					if (calleeFreePPId.length() < 25 && !calleeFreePPId.contains("-") ) {
						addCallLog(3, calleeFreePPId, System.currentTimeMillis(), 0, CurrentCall.getCallId());
					}

					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					Freepp.context.startActivity(intent);
				} else {
					Intent intent = new Intent(INTENT_ANSWER_CALL);
					String calleeFreePPId = CurrentCall.getCalleeFreePPId();
					if (calleeFreePPId.length() < 25 && !calleeFreePPId.contains("-") ) {
						addCallLog(3, calleeFreePPId, System.currentTimeMillis(), 0, CurrentCall.getCallId());
					}
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					Freepp.context.startActivity(intent);
				}

				break;
			}
			case 3: {
				Print.e(TAG, "processOnIncomingState:3   3");
				// Reason 14 sends UI message 1 and stores hangup reason 23. Otherwise UI message 3
				// carries the reason, with 6 and 17 both mapped to 23. For example, 17 gives 23
				// and 5 stays 5.
				if (event.getReason() == 14) {

					updateUiState(1);
					CurrentCall.setHangupReason(23);

					String calleeFreePPId = CurrentCall.getCalleeFreePPId();
					if (calleeFreePPId.length() < 25 && !calleeFreePPId.contains("-") ) {
						addCallLog(3, calleeFreePPId, System.currentTimeMillis(), 0, CurrentCall.getCallId());
					}
					switchState(CallState.IDLE);

				} else {

					Message message = new Message();
					message.what = 3;

					if (6 != event.getReason() && 17 != event.getReason()) {
						message.arg1 = event.getReason();
						CurrentCall.setHangupReason(event.getReason());
					} else {
						message.arg1 = 23;
						CurrentCall.setHangupReason(23);
					}
					updateUiState(message);
					String calleeFreePPId = CurrentCall.getCalleeFreePPId();
					if (calleeFreePPId.length() < 25 && !calleeFreePPId.contains("-") ) {
						addCallLog(3, calleeFreePPId, System.currentTimeMillis(), 0, CurrentCall.getCallId());
					}
					switchState(CallState.IDLE);
				}
				break;
			}
			// Same handling as type 3 above.
			case 4: {
				Print.e(TAG, "processOnIncomingState: 4   4");
				if (event.getReason() == 14) {

					updateUiState(1);
					CurrentCall.setHangupReason(23);

					String calleeFreePPId = CurrentCall.getCalleeFreePPId();
					if (calleeFreePPId.length() < 25 && !calleeFreePPId.contains("-") ) {
						addCallLog(3, calleeFreePPId, System.currentTimeMillis(), 0, CurrentCall.getCallId());
					}
					switchState(CallState.IDLE);

				} else {

					Message message = new Message();
					message.what = 3;

					if (6 != event.getReason() && 17 != event.getReason()) {
						message.arg1 = event.getReason();
						CurrentCall.setHangupReason(event.getReason());
					} else {
						message.arg1 = 23;
						CurrentCall.setHangupReason(23);
					}
					updateUiState(message);
					String calleeFreePPId = CurrentCall.getCalleeFreePPId();
					if (calleeFreePPId.length() < 25 && !calleeFreePPId.contains("-") ) {
						addCallLog(3, calleeFreePPId, System.currentTimeMillis(), 0, CurrentCall.getCallId());
					}
					switchState(CallState.IDLE);
				}
				break;
			}
			// Conference calls only clear the incoming notification. Others also show a
			// missed-call notification and store reason 23 before IDLE.
			case 23: {
				Print.e(TAG, "processOnIncomingState:23 23");

				if (3 == event.getCallType()) {
					updateUiState(2);
					CallUtil.showIncomingCallNotification(Freepp.context, false);
					switchState(CallState.IDLE);

				}else {
					updateUiState(2);

					CallUtil.showMissedCallNotification(Freepp.context, true);
					CallUtil.showIncomingCallNotification(Freepp.context, false);
					CurrentCall.setHangupReason(23);
					String calleeFreePPId = CurrentCall.getCalleeFreePPId();
					if (calleeFreePPId.length() < 25 && !calleeFreePPId.contains("-") ) {
						addCallLog(3, calleeFreePPId, System.currentTimeMillis(), 0, CurrentCall.getCallId());
					}
					switchState(CallState.IDLE);
				}
				break;
			}
			// A call arriving during this one is hung up by its own id; the current call is left
			// as it is.
			case 21: {

				CallManager.getInstance().hangupCall(event.getCallId());
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Type 1 posts UI message 4, fetches the server call id and re-enters OUTGOING. Type 2 is the
	 * answer. Type 4 ends with the SDK reason, 23 ends with reason 9, and 21 hangs up another
	 * incoming call.
	 */
	private void processOnOutgoingState(CallEvent event) {
		Print.d(TAG, "[processOnOutgoingState]type=" + event.getType() + ", reason=" + event.getReason());

		switch (event.getType()) {
			case 1: {
				Message message = new Message();
				message.what = 4;
				updateUiState(message);

				CurrentCall.setServerCallId(FreeppSDK.getInstance().getServerCallID(CurrentCall.getCallId()));

				String calleeFreePPId = CurrentCall.getCalleeFreePPId();
				if (calleeFreePPId.length() < 25 && !calleeFreePPId.contains("-") ) {
					addCallLog(3, calleeFreePPId, System.currentTimeMillis(), 0, CurrentCall.getCallId());
				}

				// Re-entering OUTGOING runs its side effects again: the ringback restarts, the
				// start time and time base reset, and the notification shows.
				switchState(CallState.OUTGOING);
				break;
			}
			case 2: {
				Message messageAnswer = new Message();
				messageAnswer.what = 1;
				messageAnswer.arg1 = event.getReason();
				// Goes through updateUiStateAnswer, so the answer is still handled (vibration,
				// timer, notification) when no screen is registered.
				updateUiStateAnswer(messageAnswer);

				String calleeFreePPId = CurrentCall.getCalleeFreePPId();
				if (calleeFreePPId.length() < 25 && !calleeFreePPId.contains("-") ) {
					addCallLog(3, calleeFreePPId, System.currentTimeMillis(), 0, CurrentCall.getCallId());
				}
				switchState(CallState.ANSWERED);

				break;
			}
			case 4: {
				Message message = new Message();
				message.what = 5;
				message.arg1 = event.getReason();
				CurrentCall.setHangupReason(event.getReason());
				updateUiState(message);

				String calleeFreePPId = CurrentCall.getCalleeFreePPId();
				if (calleeFreePPId.length() < 25 && !calleeFreePPId.contains("-") ) {
					addCallLog(3, calleeFreePPId, System.currentTimeMillis(), 0, CurrentCall.getCallId());
				}
				switchState(CallState.IDLE);
				break;
			}
			case 23: {

				Message message = new Message();
				message.what = 5;
				message.arg1 = 9;
				updateUiState(message);

				String calleeFreePPId = CurrentCall.getCalleeFreePPId();
				if (calleeFreePPId.length() < 25 && !calleeFreePPId.contains("-") ) {
					addCallLog(3, calleeFreePPId, System.currentTimeMillis(), 0, CurrentCall.getCallId());
				}
				switchState(CallState.IDLE);
				break;
			}
			case 21: {

				CallManager.getInstance().hangupCall(event.getCallId());
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Type 21 hangs up another call, 2 forwards the reason to the UI, 4 ends the call, 3 with
	 * reason 0 starts hold music, and 23 is treated as missed.
	 */
	private void processOnAnsweredState(CallEvent event) {
		Print.d(TAG, "[processOnAnsweredState]type=" + event.getType() + ", reason=" + event.getReason());

		switch (event.getType()) {
			case 21: {

				CallManager.getInstance().hangupCall(event.getCallId());
				break;
			}
			case 2: {
				Print.e(TAG, "processOnAnsweredState:              2" );

				Message message = new Message();
				message.what = 1;
				message.arg1 = event.getReason();

				updateUiState(message);
				break;
			}
			case 4: {
				Message message = new Message();
				message.what = 5;

				// Reasons 6 and 17 are sent and stored as 0 here, where the incoming handler uses
				// 23.
				if (6 != event.getReason() && 17 != event.getReason()) {
					message.arg1 = event.getReason();
					CurrentCall.setHangupReason(event.getReason());
				} else {
					message.arg1 = 0;
					CurrentCall.setHangupReason(0);
				}

				String calleeFreePPId = CurrentCall.getCalleeFreePPId();
				if (!TextUtils.isEmpty(calleeFreePPId) &&  calleeFreePPId.length() < 25  && !calleeFreePPId.contains("-") ) {
					addCallLog(3, calleeFreePPId, System.currentTimeMillis(), 0, CurrentCall.getCallId());
				}
				// Here the state becomes IDLE before the UI message is posted; the incoming
				// handler posts first.
				switchState(CallState.IDLE);

				updateUiState(message);
				break;
			}

			case 3: {
				if (event.getReason() == 0) {
					Message message = new Message();
					message.what = 2;
					CallUtil.playHoldingMusic(true);
					updateUiState(message);
				}
				break;
			}
			case 23: {


				updateUiState(5);

				CallUtil.showMissedCallNotification(Freepp.context, true);
				CallUtil.showIncomingCallNotification(Freepp.context, false);
				CurrentCall.setHangupReason(23);
				String calleeFreePPId = CurrentCall.getCalleeFreePPId();
				if (calleeFreePPId.length() < 25 && !calleeFreePPId.contains("-") ) {
					addCallLog(3, calleeFreePPId, System.currentTimeMillis(), 0, CurrentCall.getCallId());
				}
				switchState(CallState.IDLE);
				break;
			}
			default:
				break;
		}

	}

	/**
	 * Registers this object as HTTP listener first. It then stops without a request if there is no
	 * current account, no stored key.token, or no profile ids. Otherwise it pushes one
	 * RequestServiceToken for all of the account's profiles and keeps the returned id as the tag
	 * to match.
	 */
	public void updateServiceToken() {

		FileLog.log(TAG, "Force update service token");
		NIMHttpCallbackManager.getInstance().registListener(this);
		if (NIMAccountManager.getInstance().getCurrentAccount() == null) {
			return;
		}

		if (TextUtils.isEmpty(Freepp.getConfig().getString("key.token", ""))) {
			return;
		}
		Set<String> profileIds = NIMAccountManager.getInstance().getCurrentAccount().getProfileIdList();
		if (profileIds.size() == 0) {

			return;
		}
		LinkedList<String> profileIdList = new LinkedList<String>(profileIds);
		RequestServiceToken requestServiceToken = new RequestServiceToken(profileIdList);
		currentRequestId = CommandManager.getInstance().pushCommand(requestServiceToken);
	}

	/**
	 * Ignores null responses, responses with another tag, and any response arriving when the state
	 * is not OUTGOING. Only api type 10105 is acted on.
	 */
	@Override
	public void callBackListener(NIMReqResponse response) {
		if (response == null) {
			return;
		}

		if (currentRequestId != response.getTag()) {
			return;
		}
		// Only the token refresh requested while dialing out is handled here
		if (CallState.OUTGOING != mCurrentCallState) {
			return;
		}

		int apiType = Integer.valueOf(response.getRequestId());

		if (response.getResult() == null) {
			return;
		}
		String type = response.getResult().getType();

		FileLog.log(TAG, "apiType : " + apiType + " type : " + type);

		switch (apiType) {
			case 10105:
				FileLog.log(TAG, "Get TYPE_REQUEST_SERVICE_TOKEN result ");
				switch (type) {
					// Success writes "unlock" back to the lock flag, then maps each pid to its
					// token. No tokens, or a failed profile update, counts as failure. Otherwise
					// ttl, serviceInfo and relayList are saved and the call is redialed. Any
					// parsing exception shows a toast and counts as failure.
					case "RequestServiceToken.Success":
						try {
							org.json.JSONObject jsonObject = new org.json.JSONObject(response.getResult().getValue());
							org.json.JSONArray jsonArray = jsonObject.getJSONArray("tokens");
							FileLog.log(TAG, " callBackListener() REQUEST_SERVICE_TOKEN_SUCCESS set KEY_REQ_TOKEN_LOCK unlock");
							Freepp.getConfig().put("key.req.token.lock", "unlock");
							if (jsonArray.length() <= 0) {
								requestServiceTokenResult(false);
								return;
							}
							Map<String, String> serviceTokens = new HashMap<String, String>();
							for (int i = 0; i < jsonArray.length(); i++) {
								org.json.JSONObject jTemp = jsonArray.getJSONObject(i);
								String profileId = jTemp.getString("pid");
								String serviceToken = jTemp.getString("token");
								serviceTokens.put(profileId, serviceToken);
							}
							boolean updateResult = NIMProfileManager.getInstance().updateServiceToken(serviceTokens);
							if (updateResult == false) {
								requestServiceTokenResult(false);
								return;
							}

							int ttl = jsonObject.getInt("ttl");

							org.json.JSONObject serviceInfoJson = jsonObject.getJSONObject("serviceInfo");
							JSONArray relayListJson = jsonObject.getJSONArray("relayList");

							TokenManager.getInstance().saveServiceParam(ttl, serviceInfoJson, relayListJson);
							requestServiceTokenResult(true);
						} catch (Exception e) {
							e.printStackTrace();
							Print.toastForHttpCallback(response.getResult().getType(), "RequestToken");
							requestServiceTokenResult(false);
						}
						break;
					case "RequestServiceToken.Denied":
					case "RequestServiceToken.Forbidden":
					case "RequestServiceToken.ServiceNotAvailable":
					// Denied, forbidden, unavailable and any other type end the dial as a failure.
					default:
						requestServiceTokenResult(false);
						break;
				}

				// The listener is removed only after a 10105 response; the early returns above
				// leave it registered.
				NIMHttpCallbackManager.getInstance().unRegistListener(this);
				break;
		}
	}

	/**
	 * On success, dialing is retried: an outbound call redials its stored number and key, any
	 * other call the profile stored by the last makeCall with the stored call type. On failure the
	 * UI gets message 5 with reason 20, and the state is set to IDLE
	 * directly. That bypasses switchState and its call-log thread.
	 */
	private void requestServiceTokenResult(boolean isSuccess) {
		if (isSuccess) {
			if (outboundTo != null) {
				makeOutBountCall(outboundTo, outboundKey);
			} else {
				makeCall(profile, CurrentCall.getCallType());
			}
		} else {
			Message message = new Message();
			message.what = 5;
			message.arg1 = CallManager.HANUP_REASON_UPDATE_FAIL;
			CurrentCall.setHangupReason(CallManager.HANUP_REASON_UPDATE_FAIL);
			updateUiState(message);
			mCurrentCallState = CallState.IDLE;
			CallUtil.stopRingback();
			cancelAllNotification();
			CurrentCall.clear();

		}
	}

	/**
	 * The call type is stored in CurrentCall first, because a token retry redials with it. With
	 * both microphone and camera granted it dials now. With some missing it requests them with
	 * code 50 and places no call now. If neither holds, for example with an empty missing list, it
	 * dials.
	 */
	public void checkPermissionThenMakeCall(Activity activity, int callType, BaseProfile profile) {
		CurrentCall.setCallType(callType);
		List<String> permissions = PermissionUtil.checkPermission(activity, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
		if (PermissionUtil.isPermissionGranted(activity, Manifest.permission.RECORD_AUDIO) && PermissionUtil.isPermissionGranted(activity, Manifest.permission.CAMERA)) {
			makeCall(activity, callType, profile);
		} else if (permissions.size() != 0) {
			ActivityCompat.requestPermissions(activity, permissions.toArray(new String[permissions.size()]), 50);
		} else {
			makeCall(activity, callType, profile);
		}
	}

	/**
	 * A voice call asked for by id (NotifiProcess.dial: the chat's call buttons, a group member's
	 * call, the contact detail, the navigator), placed in this process: a profile is called with the
	 * current profile as a friend's screen calls it; a number that is no profile goes out as the dial
	 * pad sends one.
	 */
	public void dial(Context context, String number) {
		BaseProfile profile = NIMProfileManager.getInstance().getProfileDao().getBaseProfile(number);
		if (profile == null) {
			// a group member who is no friend; an empty profile when no group has the id
			profile = GroupManager.getInstance().getSingleMemberProfileFromDb(number);
		}
		if (profile != null && !TextUtils.isEmpty(profile.getPid())) {
			makeCall(context, 1, profile);
		} else if (OutboundManager.getInstance().isOuboundEnabled()) {
			makeOutboundCall(number, OutboundManager.getInstance().getCurrentRouterId(), 1);
		} else {
			context.startActivity(new Intent(context, OutBoundSettingActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
	}

	/**
	 * A profile counts as registered when the current local profile has a non-empty service token.
	 * isCallingTo runs first and may reopen an active call's screen instead. Registered profiles
	 * dial and reset the friend add time; others get a toast or an OK dialog with the same text.
	 */
	private void makeCall(Context context, int callType, BaseProfile profile) {
		MyProfile currentProfile = NIMProfileManager.getInstance().getCurrentLocalProfiles().get(Util.getCurrentProfileId());

		Print.d(TAG, " caller id : " + CurrentCall.getCallerFreePPId() + " callee id : " + CurrentCall.getCalleeFreePPId() + "friend id : "+ profile.getPid());
		boolean isRegistered = !TextUtils.isEmpty(NIMProfileManager.getInstance().getCurrentLocalProfiles().get(Util.getCurrentProfileId()).getServiceToken());

		if (!getInstance().isCallingTo(profile, "1")) {

			if (isRegistered) {
				getInstance().makeCall(currentProfile.getName(), currentProfile.getPid(), profile, callType);
				checkAndUpdateNewFriendAddTime(profile);
			} else if (!(context instanceof Activity)) {
				// asked for away from a screen (the contact detail's call through ContactManagerImpl):
				// no window to hold the alert, its words are shown as the token lock's are
				Toast.makeText(context, R.string.STRID_083_041, Toast.LENGTH_SHORT).show();
			} else {

				// The OK button only closes the dialog.
				DialogFactory.createAlertDialogWithOK(context, "", context.getResources().getString(R.string.STRID_083_041),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {

							}
						}).show();
			}
		}
	}

	/**
	 * After a call is placed, a non-zero add time for this friend is reset to 0 (a callee who is no
	 * friend, such as a group member, has no setting), as FriendInfoActivity does.
	 */
	private void checkAndUpdateNewFriendAddTime(BaseProfile profile) {
		final FriendSetting friendSetting = NIMFriendManager.getInstance().getCurrentFriendSettings(Util.getCurrentProfileId()).get(profile.getPid());
		if (friendSetting != null && friendSetting.getAddTime() != 0) {
			final String myProfileId = friendSetting.getMyProfileId();
			final String friendProfileId = friendSetting.getFriendProfileId();
			NIMFriendManager.getInstance().updateAddTime(myProfileId, friendProfileId, 0);
		}
	}

	private void fromTalkStateToIdle() {
		Print.i(TAG, "fromTalkStateToIdle");

	}

	private void fromIdleToTalkState() {
		Print.i(TAG, "fromIdleToTalkState");
	}


	/**
	 * Type 31 answers, but only call type 3 opens a screen. Types 3 and 4 end the call as in
	 * processOnIncomingState. Type 23 ends only conference calls, and 21 hangs up another call.
	 */
	private void processOnIncomingStateConference(final CallEvent event) {
		Print.d(TAG, "[processOnIncomingState]type=" + event.getType() + ", reason=" + event.getReason());

		switch (event.getType()) {
			case 31: {

				FileLog.log(TAG, "Action answer");
				int result = CallManager.getInstance().answerCall(CurrentCall.getCallId());

				if (result != 0) {
					updateUiState(2);

					cancelAllNotification();

					String calleeFreePPId = CurrentCall.getCalleeFreePPId();
					if (calleeFreePPId.length() < 25 && !calleeFreePPId.contains("-") ) {
						addCallLog(3, calleeFreePPId, System.currentTimeMillis(), 0, CurrentCall.getCallId());
					}
					switchState(CallState.IDLE);
					fromIdleToTalkState();
					return;
				}

				FileLog.log(TAG, "answer call : " + result);

				int callType = event.getCallType();
				if (3 == callType) {

					List<String> arrsUser = new ArrayList<>();

					// The caller goes first, followed by the stored participants. The same array
					// is passed as both accounts and accountsId.
					arrsUser.add(CurrentCall.getCallerRawNumber());

					Intent forward = new Intent(INTENT_ANSWER_MANYPEOPLE_ACTIVITY);

					String participants = Freepp.getConfig().getString("participants", null);
					String pushGroupId = Freepp.getConfig().getString("pushGroupId", null);
					// The stored participants string loses its first and last character, is split
					// on commas, and each piece loses its first and last character again. For
					// example ["a","b"] gives a and b. A null string gives none; a short string throws here.
					String splits[] = participants == null ? new String[0] : (participants.substring(1, participants.length() - 1)).split(",");
					Log.e(TAG, "split:   " + splits);

					// Conference id stored by onConferenceStateEvent under this key.
					String audioConferenceId = Freepp.getConfig().getString("ConferenceStateID", null);

					for (int i = 0; i < splits.length; i++) {
						arrsUser.add(splits[i].substring(1, splits[i].length() - 1));
					}
					String[] numbers = arrsUser.toArray(new String[arrsUser.size()]);
					forward.putExtra("audio_conference_id", audioConferenceId);
					forward.putExtra("accounts", numbers);
					forward.putExtra("accountsId", numbers);
					forward.putExtra("group_id", pushGroupId);

					String calleeFreePPId = CurrentCall.getCalleeFreePPId();
					if (calleeFreePPId.length() < 25 && !calleeFreePPId.contains("-") ) {
						addCallLog(3, calleeFreePPId, System.currentTimeMillis(), 0, CurrentCall.getCallId());
					}

					switchState(CallState.ANSWERED_GROUP);

					forward.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					Freepp.context.startActivity(forward);

				}

				break;
			}
			case 3: {
				if (event.getReason() == 14) {

					updateUiState(1);
					CurrentCall.setHangupReason(23);
					String calleeFreePPId = CurrentCall.getCalleeFreePPId();
					if (calleeFreePPId.length() < 25 && !calleeFreePPId.contains("-") ) {
						addCallLog(3, calleeFreePPId, System.currentTimeMillis(), 0, CurrentCall.getCallId());
					}

					switchState(CallState.IDLE);
					break;

				}

				Message message = new Message();
				message.what = 3;

				if (6 != event.getReason() && 17 != event.getReason()) {
					message.arg1 = event.getReason();
					CurrentCall.setHangupReason(event.getReason());
				} else {
					message.arg1 = 23;
					CurrentCall.setHangupReason(23);
				}
				updateUiState(message);
				String calleeFreePPId = CurrentCall.getCalleeFreePPId();
				if (calleeFreePPId.length() < 25 && !calleeFreePPId.contains("-") ) {
					addCallLog(3, calleeFreePPId, System.currentTimeMillis(), 0, CurrentCall.getCallId());
				}
				switchState(CallState.IDLE);
				break;
			}
			case 4: {
				if (event.getReason() == 14) {

					updateUiState(1);
					CurrentCall.setHangupReason(23);
					String calleeFreePPId = CurrentCall.getCalleeFreePPId();
					if (calleeFreePPId.length() < 25 && !calleeFreePPId.contains("-") ) {
						addCallLog(3, calleeFreePPId, System.currentTimeMillis(), 0, CurrentCall.getCallId());
					}

					switchState(CallState.IDLE);
					break;

				}

				Message message = new Message();
				message.what = 3;

				if (6 != event.getReason() && 17 != event.getReason()) {
					message.arg1 = event.getReason();
					CurrentCall.setHangupReason(event.getReason());
				} else {
					message.arg1 = 23;
					CurrentCall.setHangupReason(23);
				}
				updateUiState(message);
				String calleeFreePPId = CurrentCall.getCalleeFreePPId();
				if (calleeFreePPId.length() < 25 && !calleeFreePPId.contains("-") ) {
					addCallLog(3, calleeFreePPId, System.currentTimeMillis(), 0, CurrentCall.getCallId());
				}
				switchState(CallState.IDLE);
				break;
			}
			case 23: {

				if (3 == event.getCallType()) {
					updateUiState(2);
					CallUtil.showIncomingCallNotification(Freepp.context, false);
					switchState(CallState.IDLE);

				}

				break;
			}
			case 21: {

				CallManager.getInstance().hangupCall(event.getCallId());
				break;
			}
		}
	}

	/**
	 * Type 21 hangs up another call. Type 3 ends the conference unless its reason is 3. Type 2
	 * marks it answered and opens the conference screen.
	 */
	private void processOnAnsweredStateConference(CallEvent event) {
		Print.d(TAG, "[processOnAnsweredStateConference]type=" + event.getType() + ", reason=" + event.getReason());

		switch (event.getType()) {

			case 21: {

				CallManager.getInstance().hangupCall(event.getCallId());

				break;
			}
			case 3: {
				if (event.getReason() == 3) {
					return;
				}
				Message message = new Message();
				message.what = 5;

				if (6 != event.getReason() && 17 != event.getReason()) {
					message.arg1 = event.getReason();
					CurrentCall.setHangupReason(event.getReason());
				} else {
					message.arg1 = 0;
					CurrentCall.setHangupReason(0);
				}

				Print.e(TAG, "processOnAnsweredState: 二次邀请多个  自动挂断33" );

				// The state becomes IDLE before UI message 5 is posted. Reasons 6 and 17 become 0,
				// and reason 7 also shows a timeout toast.
				switchState(CallState.IDLE);
				updateUiState(message);

				if ( event.getType() == 3){
					if ( event.getReason() == 7){
						Print.toast("Timeout Error");
					}
					if (MsgListActivity.instance != null) {
						MsgListActivity.instance.inHide();
					}

				}
				break;
			}
			case 2: {

			Message messageAnswer = new Message();
			messageAnswer.what = 1;
			messageAnswer.arg1 = event.getReason();
				updateUiState(messageAnswer);

				// For call type 3 this does the answer work itself: vibration unless disabled for
				// the number, talk timer base and talking notification.
				if (event.getCallType() == 3) {

					Print.e(TAG, "processOnAnsweredStateConference:     auswered" );

					String remoteNumber = CurrentCall.isCaller() ? CurrentCall
							.getCallerRawNumber() : CurrentCall
							.getCalleeRawNumber();

					if (Freepp
							.getConfig()
							.getBoolean(
									"key.answered.vibration_"
											+ remoteNumber, true)) {
						CallUtil.startInCallVibrate();
					}

					CurrentCall.setDisplayTimeBase(SystemClock
							.elapsedRealtime());
					CallUtil.showTalkingNotification(Freepp.context, true);

				}



				if (MmsSelectActivity.instance != null){
					MmsSelectActivity.instance.finish();

					if (MmsSelectSocendActivity.instance != null){
						MmsSelectSocendActivity.instance.finish();
					}

				}else if (MmsSelectSocendActivity.instance != null){
					MmsSelectSocendActivity.instance.finish();
				}

				Print.e(TAG, "processOnAnsweredStateConference: 页面关闭" );
				Intent intent = new Intent(Freepp.context,TalkingConferenceActivity.class);
				intent.putExtra("audio_conference_id", audioConferenceIdMeeting);
				intent.putExtra("accounts", arrsMeetingUsers);
				intent.putExtra("accountsId", arrsMeetingID);
				intent.putExtra("group_id", groupId);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				Freepp.context.startActivity(intent);
				// Re-entering ANSWERED_GROUP resets the start time, stops both tones and tells the
				// UI to start talking again.
				switchState(CallState.ANSWERED_GROUP);

				break;
			}
			default:
				break;
		}
	}


	/**
	 * Must run before conference events in IDLE or ANSWERED_GROUP, which read these fields when
	 * opening the conference screens.
	 */
	public void setMeetingValse(int mediaAudioConference,
			String audioConferenceIdMeeting, String[] arrsMeetingID,
			String[] arrsMeetingUsers, String groupId, Activity context) {
		this.mediaAudioConferenceMeeting = mediaAudioConference;
		this.audioConferenceIdMeeting = audioConferenceIdMeeting;
		this.arrsMeetingID = arrsMeetingID;
		this.arrsMeetingUsers = arrsMeetingUsers;
		this.groupId = groupId;
		this.context = context;

	}

	@Override
	public void hold(boolean hold) {

	}

	@Override
	public void sendDtmf(String dtmfDigit) {
		// Sends the digit on the current call, then plays a local tone.
		FreeppSDK.getInstance().sendDTMF(CurrentCall.getCallId(), dtmfDigit, 0, 1);
		CallUtil.playDtmfTone();
	}

	/**
	 * Stores the activity and group id for the conference screens, sets a 15-second conference
	 * timeout and asks the SDK to join. An empty response, or one equal to neither `to` nor the
	 * current profile id, shows an error toast and hides the progress dialog. A matching response
	 * leaves the dialog for the call events that follow.
	 */
	public void MakeForwardCall(String from, String groupId, MsgListActivity context, String to) {

		this.context = context;
		this.groupId = groupId;
		String clientId = Util.getClientID(Freepp.context);
		String account = Util.getCurrentProfileId() + "+" + clientId;
		Print.e(TAG, "MakeForwardCall: " + to);
		Print.e(TAG, "MakeForwardCall: " + account);
		Print.e(TAG, "MakeForwardCall: " + from);
		FreeppSDK.getInstance().setParameter("conf_timeout", "15");
		String respoense = FreeppSDK.getInstance().MakeForwardCall(to, account, from, 3);
		Print.e(TAG, "主动加入的接口返回值: " + respoense);
		if ("".equals(respoense)) {
			Toast.makeText(context, R.string.STRID_088_006, Toast.LENGTH_SHORT).show();
			context.hideProDlg();
		} else {
			if (!respoense.equals(to) && !respoense.equals(Util.getCurrentProfileId())) {
				Toast.makeText(context, R.string.STRID_998_020, Toast.LENGTH_SHORT).show();
				context.hideProDlg();
			}
		}

	}

	/**
	 * Turns SDK callbacks into CallEvents and passes them through the singleton's processEvent, so
	 * they follow the same locked path as UI actions.
	 */
	private class CallEventListener extends SimpleEventListener {
		@Override
		public void onReceiveCallEvent(String callid, String callerId, String callerName, String calleeId, int callType,int mCallType) {
			Print.d(TAG, " onReceiveCallEvent callId : " + callid + ", callerId : " + callerId + " callType : " + mCallType);


			// Push type 2 becomes a missed-call event built from calleeId; any other value becomes
			// an incoming-call event.
			if (mCallType == 2 ) {
				Print.e(TAG, "Reciver Miss Call" );

				CallEvent event = CallEvent.createMissCallEvent(calleeId, callType);
				CallManager.getInstance().processEvent(event, "");
			}else{

				CallEvent event = CallEvent.createPushIncomingCallEvent(callid, callerId, callerName, calleeId, callType);
				CallManager.getInstance().processEvent(event, "");
			}
		}

		@Override
		public void onCallStateEvent(String callId, int state, int reason) {
			FileLog.log(TAG, "onCallStateEvent-------callId: " + callId + " state: " + state + " reason: " + reason);
			Print.e(TAG, "onCallStateEvent---callId.length ----      " + callId.length() );
			// State 2 also reports the current network type to the SDK.
			if (state == 2) {
				FreeppSDK.getInstance().setParameter("network_type", NetworkDetector.GetNetworkType());
			}

			// Ids of 22 characters must match the current call. For other lengths, state 5 first
			// adopts the id as current, so it always passes the match test that follows. Events
			// for any other call are dropped.
			if (callId.length() == 22) {
				if (!callId.equals(CurrentCall.getCallId())) {

					return;
				}
			} else {
				if (state == 5) {
					CurrentCall.setCallId(callId);
				}


				if (!callId.equals(CurrentCall.getCallId())) {

					Print.e(TAG, "onCallStateEvent: 直接返回，不做处理" );
					return;
				}
			}

			// Call setup failed because of the service token: refresh it
			if (state == 4 && reason == 8) {

				FileLog.log(TAG, "onCallStateEvent Call fail and retry ");

				updateServiceToken();
				return;
			}

			// State 4 with reason 9 is dropped on the callee side and passed on only when this
			// side is the caller.
			if (state == 4 && reason == 9) {
				if (!CurrentCall.isCaller()) {
					return;
				}

			}

			CallEvent event = CallEvent.createStateEvent(state, callId, reason);
			CallManager.getInstance().processEvent(event, "");
		}

		@Override
		public void onConferenceStateEvent(String conferenceId, String groupId,
				String callId, String extraMessage, int state, int reason) {


			FileLog.log(TAG, "onConferenceStateEvent-------conferenceId: + " + conferenceId + "callId: "+callId+ " state: " + state + " reason: " + reason + "   groupID:~~~~    " + groupId);
			// The call id is always stored. The conference and group ids are stored unless state
			// and reason are both 3, so those later reads keep the previous ids.
			Freepp.getConfig().put("ConferenceStatecallID", callId);


			if (state != 3 || reason != 3) {
				Freepp.getConfig().put("ConferenceStateID", conferenceId);
				Freepp.getConfig().put("onConferenceStateEvent_groupId", groupId);
			}else{
				Print.e(TAG, "onConferenceStateEvent: 状态都为3，不存储SDK返回的群组ID" );
			}

			if (state == 3 && reason == 8) {

				FileLog.log(TAG, "onCallStateEvent Call fail and retry ");

				updateServiceToken();
				return;
			}

			// The conference id stands in as the call id of the state event.
			CallEvent event = CallEvent.createStateEvent(state, conferenceId, reason);
			CallManager.getInstance().processEvent(event, "");

		}

		@Override
		public void onRemoteVideoStateEvent(String remotecallID, int state) {

			// With no screen registered, a switch to audio (65536) is recorded so a later screen
			// can pick it up. Any other case resets the record to -1. The UI then gets message 9
			// with the raw state, dropped if no handler exists.
			if (mUiHandlerRef == null && REMOTE_CHANGE_AUDIO == state) {
				FileLog.log(TAG, " Change video to audio call in background, save change status  ");
				CurrentCall.setRemoteBGVideoState(REMOTE_CHANGE_AUDIO);
			} else {
				CurrentCall.setRemoteBGVideoState(REMOTE_VIDEO_DEDAULT);
			}

			Message message = new Message();
			message.what = 9;
			message.arg1 = state;

			updateUiState(message);
		}

	}

	public class DeviceType {
		public static final String ASUS_T00G = "ASUS_T00G";

	}

	public class CallStopVideoReason {
		public static final int NO_REASON = 0;
		public static final int STOP_VIDEO_BOTH = 1;
		public static final int STOP_VIDEO_SEND = 2;
	}
}
