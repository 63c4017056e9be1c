/*
 * Runs the calling engine and the push-message connection as a long-lived Android service that
 * other components drive through a bound interface. Commands arrive as integer codes through
 * handleMessage: call and registration commands go straight to the FreePPJNI engine, while
 * push-connection codes are forwarded to FpsHandler on a background HandlerThread. Engine
 * callbacks from onEvent and onNetQInfoEvent are posted to ServiceHandler on the main looper,
 * which parses them and reports results to CallManager as Intents. The current engine call number
 * (mIaxNo, -1 when there is no call) is the state most paths share: dial and the new-call, answer
 * and control events set it, and a matching hangup event clears it.
 */
package com.quarovex.freeppmobile.android.system;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.text.TextUtils;

import com.quarovex.freeppmobile.android.call.CallManager;
import com.quarovex.freeppmobile.android.call.CurrentCall;
import com.quarovex.freeppmobile.android.call.State;
import com.quarovex.freeppmobile.android.call.VideoOperator;
import com.quarovex.freeppmobile.android.call.analyze.model.AnalyzeConstant;
import com.quarovex.freeppmobile.android.call.analyze.model.AnalyzeManager;
import com.quarovex.freeppmobile.android.call.analyze.model.AnalyzeUtils;
import com.quarovex.freeppmobile.android.call.analyze.model.AnalyzeVEModel;
import com.quarovex.freeppmobile.android.call.device.adapter.DeviceAdaptation;
import com.quarovex.freeppmobile.android.call.device.adapter.LocalAudioCapabilityFactory;
import com.quarovex.freeppmobile.android.call.device.adapter.LocalDisableVideoManager;
import com.quarovex.freeppmobile.android.call.device.adapter.SoftVolumeAdapterManager;
import com.quarovex.freeppmobile.android.config.CamtalkVerificationCodeConfig;
import com.quarovex.freeppmobile.android.config.DaemonConfig;
import com.quarovex.freeppmobile.android.entity.Account;
import com.quarovex.freeppmobile.android.manager.impl.AccountManager;
import com.quarovex.freeppmobile.android.push.message.PushMessage;
import com.quarovex.freeppmobile.android.push.service.FpsClient;
import com.quarovex.freeppmobile.android.push.service.FpsMessageReceivedListener;
import com.quarovex.freeppmobile.android.utility.DeviceUtil;
import com.quarovex.freeppmobile.android.utility.FileLog;
import com.quarovex.freeppmobile.android.utility.Print;
import com.quarovex.freeppmobile.jni.FreePPJNI;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Three threads touch this class: the caller of handleMessage(int, int, Bundle), the main looper
 * of ServiceHandler and the mqtt_handlerThread of FpsHandler. mIaxNo, mRegId and
 * mNeedGetMessageCount may be reached from several of them and are guarded by synchronized
 * accessors, volatile and an AtomicInteger.
 */
@SuppressLint("HandlerLeak")
public class DaemonService extends Service implements FreePPJNI.StatusListener, FpsMessageReceivedListener {

	/********************Public & Private Member ********************/
	private static final String TAG = "DaemonService";

	/**
	 * Broadcast action that netDetec turns into RECONNECT_MSG on FpsHandler. The only other action
	 * the receiver is registered for is the connectivity change.
	 */
	public static final String ACTION_FPS_RECONNECT = "action.fps.reconnect";
	/**
	 * Bound to the looper of the thread that runs onCreate, the main thread. It receives engine
	 * callbacks, the registration timeout and the call statistics timers.
	 */
	private ServiceHandler mHandler = null;
	/**
	 * Looper of the mqtt_handlerThread. onDestroy quits it, which stops FpsHandler and removes any
	 * FPS messages still queued.
	 */
	private Looper mLooper;
	private FpsHandler mFpsHandler;
	private FreePPJNI mEngine = null;
	/**
	 * Registration handle returned by the engine's register, or -1 when there is none. 80001
	 * unregisters only when it is non-negative and then resets it.
	 */
	private volatile int mRegId = -1;

	/**
	 * Engine call number of the current call, -1 when there is none. Every read and write goes
	 * through the synchronized accessors below.
	 */
	private int mIaxNo = -1;

	private synchronized void setIaxNo(int iax) {
		mIaxNo = iax;
	}

	private synchronized int getIaxNo() {
		return mIaxNo;
	}

	/**
	 * Partial wake lock created in onCreate. FpsHandler holds it while each message runs.
	 * onDestroy releases it and sets it to null, so later acquire and release calls do nothing.
	 */
	private PowerManager.WakeLock sWakeLock;

	/**
	 * Counts retrieveMessage calls since the last 9001 command. A successful ping while the count
	 * is above zero triggers another fetch, and 9001 sets it back to 0.
	 */
	private AtomicInteger mNeedGetMessageCount = new AtomicInteger(0);

	/**
	 * Push client, created, replaced and nulled only on the FpsHandler thread. It is null until
	 * NEW_CLIENT_MSG creates it or PING_MSG rebuilds it from stored settings, and again after
	 * DISCONNECT_MSG.
	 */
	private FpsClient mFpsClient = null;
	/**
	 * Set to this service in onCreate and passed to each new FpsClient as its
	 * FpsMessageReceivedListener, the interface whose onReceivedMessage this class implements.
	 */
	private FpsMessageReceivedListener mFpsListener = null;

	/********************Override Member ********************/
	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(netDetec);
		// Quitting removes any queued FPS messages without running them.
		mLooper.quit();
		if (SystemInfo.isSupportStartForeground()) {
			stopForeground(true);
		}
		// finish=true releases one hold and nulls the lock, so FpsHandler messages that still run
		// afterwards skip both acquire and release.
		wakeUpRelease(true);
		// The client is disconnected directly on the main thread rather than through
		// DISCONNECT_MSG, because the FPS looper has just been quit.
		if (mFpsClient != null) {
			mFpsClient.disconnect();
		}
		FileLog.log_w(TAG, "--------------------onDestroy-------------------");
	}

	/**
	 * Dispatches one command from a bound client on the caller's thread, not on either handler.
	 * String arguments come in data under "content". Codes not listed here, such as CONNECT_MSG
	 * through PENDING_RECONNECT_MSG and QUERY_SIGNAL_MSG (80009), are forwarded unchanged to
	 * FpsHandler. iax is read once on entry, and the cases that test it use that snapshot.
	 */
	public void handleMessage(int what, int arg1, Bundle data) {
		int iax = getIaxNo();
		switch (what) {
		// 80000 registers with "account,pwd,server,phoneNum"; see register.
		case 80000:
			register(data.getString("content"));
			break;
		case 80001:
			// mRegId is reset to -1 after unregistering, so a repeated 80001 does nothing.
			if (mRegId >= 0) {
				mEngine.unregister(mRegId);
				mRegId = -1;
			}
			break;
		// 80002 passes the seven comma-separated dial fields to dial. 9002 instead dials through
		// CallManager with the "num" and "via" extras.
		case 80002:
			dial(data.getString("content"));
			break;
		case 9002: {
			uiDail(data);
			break;
		}
		// 80003 hangs up the current call: video is stopped and the signal restored first, then
		// the engine call is ended. mIaxNo itself is not cleared here. It returns to -1 when the
		// engine's hangup state event for this call number arrives.
		case 80003: {
			if (iax > -1) {
				Print.d(TAG, "stopBothCoder ixaNo = " + iax);
				VideoOperator.stopVideoEngine();
				VideoOperator.restoreSigin();
				Print.d(TAG, "Start Iax hangup ixaNo = " + iax);
				mEngine.hangup(iax);
				Print.d(TAG, "End Iax hangup ixaNo = " + getIaxNo());
				VideoOperator.setIaxNo(-1);
			} else {
				Print.w(TAG, "Reciver Hangup, but ixaNo = " + getIaxNo());
			}
			break;
		}
		// 80004 to 80007 pass the call number from getIaxNo() to the engine as it stands. arg1 is
		// the hold or mute value.
		case 80004: {
			Print.w(TAG, "IAX Auto answer = " + getIaxNo());
			mEngine.answer(getIaxNo());
			break;
		}
		case 80005: {
			mEngine.hold(getIaxNo(), arg1);
			break;
		}
		case 80006: {
			mEngine.mute(getIaxNo(), arg1);
			break;
		}
		case 80007:
			// The DTMF digits come from "content" and are sent with a third argument of 1, the
			// same value used for the automatic Camtalk code on answer.
			String data2 = data.getString("content");
			Print.d(TAG, "before send dtmf data = " + data2);
			mEngine.sendDtmf(getIaxNo(), data2, 1);
			Print.d(TAG, "after send dtmf data = " + data2);
			break;
		// 80008 sets the caller ID from "displayName,freeppId".
		case 80008:
			setCallerId(data.getString("content"));
			break;
		// 9001 marks pending push messages as fetched. Later successful pings then stop calling
		// retrieveMessage until a new message raises the count again.
		case 9001:
			FileLog.log(TAG, "get_message_sucess.");
			mNeedGetMessageCount.set(0);
			break;
		// 80020 reports the engine's video network level as action.update.video.signal.level, only
		// while a call is active.
		case 80020:
			if (iax > -1) {
				int stat = mEngine.getVideoNetLevel(iax);
				Print.d(TAG, "stat = " + stat);
				Intent callIntent = new Intent();
				callIntent.setAction("action.update.video.signal.level");
				callIntent.putExtra("signal.level", stat);
				CallManager.getInstance().onIntentResponse(callIntent);
			}
			break;
		// 80017 pushes the software volume scale to the engine for the active call.
		case 80017:
			if (iax > -1) {
				float scale = SoftVolumeAdapterManager.getInstance().getVolumeValue();
				Print.d(TAG, "scale = " + scale);
				mEngine.SetVolumeScale(iax, scale);
			}
			break;
		case 80023:
			AnalyzeManager.getInstance().setStartVideoFlag(arg1);
			break;
		default:
			// Message.obtain takes a pooled Message. arg1 is copied and the Bundle is attached as
			// is before posting to the FPS thread.
			Message msg = Message.obtain();
			msg.what = what;
			msg.arg1 = arg1;
			msg.setData(data);
			FileLog.log(TAG, "mFpsHandler sendEmptyMessage msg.what = " + msg.what);
			mFpsHandler.sendMessage(msg);
			break;
		}
	}

	/**
	 * Returns true only when there is an active network that reports both available and connected.
	 * A null active network counts as unavailable.
	 */
	public boolean isNetworkAvaliable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isAvailable() || !info.isConnected()) {
			Print.e(TAG, "NetWork is unavailable");
			return false;
		}

		return true;
	};

	@Override
	public void onCreate() {
		super.onCreate();
		FileLog.log_w(TAG, "---------------onCreate--------------------");
		// Send broadcast to hide all notifications in notification bar.
		sendBroadcast(new Intent("action.hide.all.notification"));

		// netDetec is registered before the FPS handler and engine exist. Receiver callbacks run
		// on the main thread, the same thread as onCreate, so none can run until onCreate has set
		// mFpsHandler and mEngine.
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_FPS_RECONNECT);
		filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		registerReceiver(netDetec, filter);
		// Created without a Looper, so it binds to the main looper of the thread running onCreate.
		mHandler = new ServiceHandler();

		// Dedicated thread for FpsHandler, so push connect, ping and reconnect calls run off the
		// main thread.
		HandlerThread thread = new HandlerThread("mqtt_handlerThread");
		thread.start();
		mLooper = thread.getLooper();
		mFpsHandler = new FpsHandler(mLooper);
		// The device-specific audio capability and audio selection are read once and passed
		// straight into engine initialize.
		DeviceAdaptation device = LocalAudioCapabilityFactory.create().get();
		int value = device.getCapability();
		mEngine = new FreePPJNI();
		FileLog.log(TAG, "MANUFACTURER = " + DeviceUtil.getManufacturer() + ", model = " + DeviceUtil.getDeviceModel() + ", sdk_int = "
				+ Build.VERSION.SDK_INT);
		int forceUseJavaAudio = device.getAudioSelect();
		FileLog.log(TAG, "AudioCapability value = " + value);
		FileLog.log(TAG, "forceUseJavaAudio = " + forceUseJavaAudio);

		// videoMode is 1 when the device has no camera or video is disabled locally, else 0. It is
		// handed to DisableModule right after initialize.
		int videoMode;
		if (!DeviceUtil.checkCameraHardware() || LocalDisableVideoManager.getInstance().localVideoDisable()) {
			videoMode = 1;
			FileLog.log(TAG, "this device have not camera.");
		} else {
			videoMode = 0;
		}

		Print.i(TAG, "videoMode = " + videoMode);
		// The service is passed as the engine's StatusListener, whose onEvent and onNetQInfoEvent
		// this class implements.
		mEngine.initialize(DaemonService.this, getApplicationContext(), value, forceUseJavaAudio, 0);
		mEngine.DisableModule(videoMode);
		VideoOperator.setVideoEngine(mEngine);
		mFpsListener = this;
		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		// Wake lock holds are counted, so each acquire in FpsHandler must be matched by exactly
		// one release, which its finally block supplies.
		sWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
		// Starts the companion FreeppBroadcastProcessService with action.daemonprocess.start.
		// retrieveMessage later starts the same service with action.fps.message.
		Intent intent = new Intent(DaemonService.this, FreeppBroadcastProcessService.class);
		intent.setAction("action.daemonprocess.start");
		startService(intent);
		// config must be set before any FPS ping or call end, since PING_MSG and
		// endStatisticsVEData read the current account number from it.
		config = DaemonConfig.getInstance();
		if (SystemInfo.isSupportStartForeground()) {
			// Uses Integer.MAX_VALUE as the notification id with an empty Notification, and only
			// where SystemInfo reports foreground start as supported.
			this.startForeground(Integer.MAX_VALUE, new Notification());
		}

		AnalyzeUtils.clearAllCallLogFile();
		Print.i(TAG, "VE version : " + mEngine.getVersion());
	}

	/**
	 * Receives both registered actions on the main thread. A connectivity change always calls
	 * ChangeNetStatus(2), whatever isNetworkAvaliable reports. That result is only logged.
	 */
	BroadcastReceiver netDetec = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			FileLog.log(TAG, "action = " + action);
			if (ACTION_FPS_RECONNECT.equals(action)) {
				FileLog.log(TAG, "mFpsHandler sendEmptyMessage ACTION_FPS_RECONNECT");
				mFpsHandler.sendEmptyMessage(RECONNECT_MSG);
			} else {
				boolean connect = isNetworkAvaliable(context);
				mEngine.ChangeNetStatus(2);
				FileLog.log(TAG, "Reciver Connect Change connect = " + connect);
			}
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed. The intent
		// itself is ignored.
		return START_STICKY;
	}

	private void wakeUpAcquire() {
		// Synchronized on the service so an acquire cannot interleave with the release and null in
		// wakeUpRelease. After onDestroy the lock is null and this does nothing.
		synchronized (this) {
			if (sWakeLock != null) {
				sWakeLock.acquire();
			}
		}
	}

	/**
	 * Releases one hold if the lock is held. finish also drops the lock so no later call can
	 * acquire it.
	 */
	private void wakeUpRelease(boolean finish) {
		synchronized (this) {
			if (sWakeLock != null) {
				if (sWakeLock.isHeld()) {
					sWakeLock.release();
				}
				if (finish)
					sWakeLock = null;
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returns the same stub for every bind, and its methods run on the caller's thread.
		return mBindler;
	}

	/********************Main Method ********************/
	private void processMessageEvent(String eventStr) {
		// Handles engine event strings of the form "<type>{json}". The whole string is lower-cased
		// first, so the type, keys and stored code are all lower case. Only type "msg" is acted
		// on. For example, "MSG {"error_code":0,"camtalk_auth":"AB12"}" stores "ab12" for the
		// current callee's number. error_code -1 removes the stored code only when it equals the
		// event's code. A missing key throws JSONException, which is caught.
		try {
			if (!TextUtils.isEmpty(eventStr)) {
				String s = eventStr.toLowerCase(Locale.US);
				Print.i(TAG, "Message Event eventStr = " + s);
				int index = s.indexOf("{");
				if (index >= 0) {
					String type = s.substring(0, index).trim();
					String body = s.substring(index).trim();
					if ("msg".equals(type)) {
						JSONObject jo = new JSONObject(body);
						int code = jo.getInt("error_code");
						String number = CurrentCall.getCalleeE164Number();
						Print.i(TAG, "number = " + number);
						String pinCode = jo.getString("camtalk_auth");
						if (code == 0) {
							if (!TextUtils.isEmpty(number)) {
								Print.i(TAG, "insert camtalk code number = " + number + ",  code = " + pinCode);
								CamtalkVerificationCodeConfig.getInstance().put(number, pinCode);
							}
						} else if (-1 == code && !TextUtils.isEmpty(number)) {
							String oldAuthCode = CamtalkVerificationCodeConfig.getInstance().getString(number, "");
							if (oldAuthCode.equals(pinCode))
								CamtalkVerificationCodeConfig.getInstance().remove(number);
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void uiDail(Bundle data) {
		FileLog.log(TAG, "uiDail");
		String number = data.getString("num");
		String via = data.getString("via");
		FileLog.log(TAG, "number = " + number);
		FileLog.log(TAG, "via = " + via);
		// An empty or null "via" is passed to CallManager.dial as null, so "" and null select the
		// same route.
		if (TextUtils.isEmpty(via)) {
			Print.d(TAG, "via was null");
			CallManager.getInstance().dial(number, null);
		} else {
			CallManager.getInstance().dial(number, via);
			Print.d(TAG, "via was not null");
		}
	}

	private void setCallerId(String str) {
		// Expects "displayName,freeppId". Fewer than two fields throws
		// ArrayIndexOutOfBoundsException to the caller. The third engine argument is always "".
		String[] content = str.split(",");
		String displayName = content[0];
		String freeppId = content[1];
		mEngine.setcallerid(displayName, freeppId, "");
	}

	private void register(String str) {
		// Field order is account, URI-encoded password, server, phone number. Any earlier timeout
		// is cancelled first, so a repeated register restarts the 20-second window.
		mHandler.removeMessages(IAX_REGISTER_TIMEOUT);
		String[] content = str.split(",");
		String account = content[0];
		String pwd = Uri.decode(content[1]);
		String server = content[2];
		String phoneNum = content[3];

		mRegId = mEngine.register(phoneNum, account, pwd, server);
		FileLog.log(TAG, "iaxRegId = " + mRegId + ",number = " + phoneNum + ", callerId = " + account + ",rsHost = " + server);
		// Reports a failed registration if no register event arrives in time
		mHandler.sendEmptyMessageDelayed(IAX_REGISTER_TIMEOUT, 20000L);
	}

	private void dial(String str) {
		// Fields are 0 account, 1 URI-encoded password, 2 callee, 3 server, 4 number, 5 flag and 6
		// analyze JSON. The literal text "null" marks an absent flag or analyze value. A "null"
		// flag gives the command "/nortp/forward" with the analyze text as ext.
		String[] content = str.split(",");
		String account = content[0];
		String pwd = Uri.decode(content[1]);
		String server = content[3];
		String number = content[4];
		String callee = content[2];
		String flag = content[5];
		String analyze = content[6];
		if ("null".equals(analyze)) {
			analyze = "";
		}
		Print.d(TAG, "ext = " + analyze);
		String user = account + ":" + pwd;
		String callcmd;

		String ext = analyze;
		if (flag.equals("null")) {
			callcmd = "/nortp/forward";
		} else {
			String.format("[mobile@%s]%s", flag, number);
			// With a flag, the analyze JSON's "oc" value is split as "code/n". n picks the
			// command, and ext is rebuilt holding only the code. Example: flag "gw", number "100"
			// and oc "ab/3" give ext "{'oc':'ab'}", and odd n gives callcmd
			// "[mobile@gw]100/nortp"; with "ab/4" it is "[mobile@gw]100". If parsing fails, n
			// stays 0 and ext keeps the raw analyze text.
			int addFlag = 0;
			try {
				JSONObject jo = new JSONObject(analyze);
				String str2 = jo.getString("oc");
				String[] temp2 = str2.split("/");
				addFlag = Integer.valueOf(temp2[1]);
				StringBuffer buffer = new StringBuffer();
				buffer.append("{").append("'oc'").append(":").append("'").append(temp2[0]).append("'").append("}");
				ext = buffer.toString();
			} catch (Exception e) {
				e.printStackTrace();
			}

			int mod1 = addFlag % 2;
			if (mod1 == 0) {
				callcmd = String.format("[mobile@%s]%s", flag, number);
			} else {
				callcmd = String.format("[mobile@%s]%s/%s", flag, number, "nortp");
			}
		}
		// The call number returned by the engine becomes the current call here and is mirrored
		// into VideoOperator, so both use the same number.
		setIaxNo(mEngine.dail(callee, server, user, callcmd, ext));
		VideoOperator.setIaxNo(getIaxNo());
		FileLog.log(TAG, "IAX DailId = " + getIaxNo() + ", calleeId = " + callee + ", rsHost = " + server + ", cmd = " + callcmd + ", user = " + account);
	}

	private void processRegisterEvent(String eventStr) {
		FileLog.log(TAG, "processRegisterEvent eventStr = " + eventStr);
		try {
			// The timeout is cancelled before parsing. A failed or malformed reply reports the
			// failure at once.
			mHandler.removeMessages(IAX_REGISTER_TIMEOUT);
			JSONObject jo = new JSONObject(eventStr);
			// Only reply 0 counts as success, reported as action.iax.registered with reg.ok true.
			int reply = jo.getInt("reply");
			if (reply == 0) {
				FileLog.log(TAG, "IAX register success!!!");
				Intent intent = new Intent();
				intent.setAction("action.iax.registered");
				intent.putExtra("reg.ok", true);
				CallManager.getInstance().onIntentResponse(intent);
			} else {
				FileLog.log_w(TAG, "IAX register Failed!!!");
				mHandler.sendEmptyMessage(IAX_REGISTER_TIMEOUT);
			}
		} catch (JSONException e) {
			Print.w(TAG, "processRegisterEvent errpr:" + eventStr, e);
			mHandler.sendEmptyMessage(IAX_REGISTER_TIMEOUT);
		}
	}

	private String parseCallId(String cmd) throws JSONException {
		// Returns the text between the first "@" and the first "*", or the whole string when there
		// is no "@". Example: "^mobile@abc*x" gives "abc". A "*" that is missing or comes before
		// the "@" makes substring throw, and procesStateEvent catches it.
		String callId;
		int startIndex = cmd.indexOf("@");
		if (startIndex >= 0) {
			int endIndex = cmd.indexOf("*");
			callId = cmd.substring(startIndex + 1, endIndex);
		} else {
			callId = cmd;
		}

		return callId;
	}

	private void procesStateEvent(String eventStr) {
		// Square brackets become "^" and "*" before parsing, which gives parseCallId its end
		// marker: peername "[mobile@abc]" turns into "^mobile@abc*" and yields call id "abc". A
		// missing activity or callNo makes parseInt throw, and the whole event is logged and
		// dropped.
		String s = eventStr.replace("[", "^").replace("]", "*");
		try {
			Map<String, String> map = parseJson(s);
			int curState = Integer.parseInt(map.get("activity"));
			int callNo = Integer.parseInt(map.get("callNo"));
			Intent intent = null;

			switch (curState) {
			// State 2 (new call) is accepted only when its call id equals CurrentCall's. A
			// different id is logged and no intent is sent.
			case 2: {
				String peername = map.get("peername");
				String callId = parseCallId(peername);
				if (TextUtils.isEmpty(callId)) {
					FileLog.log_w(TAG, "Reciver iax_new but callid was null.");
					return;
				}

				if (callId.equals(CurrentCall.getCallId())) {
					setIaxNo(callNo);
					intent = new Intent();
					intent.setAction("action.iax.new.call");
					intent.putExtra("call.id", callId);
					VideoOperator.setIaxNo(getIaxNo());
					FileLog.log(TAG, "Reciver ACTION_IAX_NEW_CALL callNo = " + callNo + ",  callId = " + callId);
				} else {
					FileLog.log_w(TAG, "Reciver iax_new but callid was " + callId + ", CurrentCallid = " + CurrentCall.getCallId());
				}
			}
				break;
			// State 4 (answer) takes the call number without comparing it. For an outgoing call
			// that has a stored Camtalk code for the callee, the code is sent as DTMF. The VE
			// statistics timer then starts.
			case 4: {
				intent = new Intent();
				intent.setAction("action.iax.answer.call");
				setIaxNo(callNo);
				FileLog.log(TAG, "Reciver ACTION_IAX_ANSWER callNo = " + callNo);
				if (CurrentCall.isCaller()) {
					String number = CurrentCall.getCalleeE164Number();
					if (!TextUtils.isEmpty(number)) {
						String code = CamtalkVerificationCodeConfig.getInstance().getString(number, null);
						if (!TextUtils.isEmpty(code)) {
							Print.i(TAG, "Camtalk auto auth code = " + code);
							mEngine.sendDtmf(getIaxNo(), code, 1);
						}
					}
				}
				startStatisticsVEData();
				break;
			}
			// State 0 (hangup) clears the call only when callNo is the current one, so a hangup
			// for an older call leaves the current call alone. Setting -1 also ends the
			// SEND_VE_INTERNAL_DATA loop. A missing or non-numeric duration is reported as 0.
			case 0:
				if (getIaxNo() == callNo) {
					intent = new Intent();
					intent.setAction("action.iax.hangup.call");
					VideoOperator.restoreSigin();
					VideoOperator.setIaxNo(-1);
					setIaxNo(-1);
					Print.d("Analyze", "analyze app data ");
					long duration = 0;
					String durationStr = map.get("duration");
					if (durationStr != null) {
						try {
							duration = Long.parseLong(durationStr);
						} catch (NumberFormatException e) {
							Print.w(TAG, "ACTION_IAX_HANGUP duration", e);
						}
					}
					endStatisticsVEData(duration);
				}
				FileLog.log(TAG, "Reciver ACTION_IAX_HANGUP callNo = " + callNo);
				break;
			// States 1 and 3 are accepted without any action.
			case 1:
				break;
			case 3:
				break;
			default:
				FileLog.log(TAG, "Reciver calleeId procesStateEvent = " + curState);
				break;
			}
			// Only state 2 with a matching id, state 4 and state 0 with a matching number produce
			// an intent for CallManager.
			if (intent != null) {
				CallManager.getInstance().onIntentResponse(intent);
			}
		} catch (Exception e) {
			FileLog.log_e(TAG, "procesStateEvent error : " + s, e);
		}
	}

	private void processLogEvent(String eventStr) {
	}

	private void processControlEvent(String eventStr) {
		// Once type, value and callNo parse, the current call number is overwritten with callNo
		// before type is checked. Type 0 is a hold report with a bit mask: value 5 gives p2p true,
		// hold false, tip true. Type 1 is a video report whose value must equal exactly 1, 2, 4 or
		// 8. Combined bits fall to default and do nothing.
		try {
			Map<String, String> map = parseJson(eventStr);
			int type = Integer.parseInt(map.get("type"));
			int value = Integer.parseInt(map.get("value"));
			setIaxNo(Integer.parseInt(map.get("callNo")));
			if (type == 0) {
				Intent intent = new Intent();
				intent.setAction("action.iax.hold");
				intent.putExtra("p2p.flag", (value & 0x1) == 0x1);
				intent.putExtra("hold.flag", (value & 0x2) == 0x2);
				intent.putExtra("hold.tip", (value & 0x4) == 0x4);
				CallManager.getInstance().onIntentResponse(intent);
			} else if (0x1 == type) {
				Intent callIntent;
				switch (value) {
				case 0x1: // Video Init.
					Print.i(TAG, "Video Init.");
					callIntent = new Intent();
					callIntent.setAction("action.video.init");
					CallManager.getInstance().onIntentResponse(callIntent);
					break;
				case 0x2: // Video Start.
					Print.i(TAG, "Video Start.");
					callIntent = new Intent();
					callIntent.setAction("action.video.remote.start");
					CallManager.getInstance().onIntentResponse(callIntent);
					break;
				case 0x4: // Video Stop.
					Print.i(TAG, "Video Stop.");
					callIntent = new Intent();
					callIntent.setAction("action.video.remote.stop");
					CallManager.getInstance().onIntentResponse(callIntent);
					break;
				case 0x8:
					Print.i(TAG, "Video Nodec");
					callIntent = new Intent();
					callIntent.setAction("action.no.video.decod");
					CallManager.getInstance().onIntentResponse(callIntent);
					break;
				default:

					break;
				}
			}
		} catch (Exception e) {
			Print.i(TAG, "processControlEvent error : " + eventStr, e);
		}

	}

	@Override
	public void onReceivedMessage(String msg, boolean bReminder) {
		// Reminder pushes skip call parsing but, like other non-empty messages, are still handed
		// to retrieveMessage. Empty or null messages are dropped.
		if (!TextUtils.isEmpty(msg)) {
			if (!bReminder) {
				parseCallMessage(msg);
			}
			retrieveMessage(msg);
		}

	}

	private void retrieveMessage(String msg) {
		// Every call raises the pending count, including the "NMN" calls after a connect or ping,
		// until a 9001 command resets it. The text is passed to FreeppBroadcastProcessService as
		// key.message.content.
		int messageGetIntValue = mNeedGetMessageCount.incrementAndGet();
		FileLog.log(TAG, "retrieveMessage msg = " + msg + ", messageGetIntValue = " + messageGetIntValue);
		Intent intent = new Intent(DaemonService.this, FreeppBroadcastProcessService.class);
    	intent.setAction("action.fps.message");
    	intent.putExtra("key.message.content", new String(msg));
    	startService(intent);
	}

	private void parseCallMessage(String data) {
		// Scans newline-separated "key=value" lines, splitting each at its first "=", so values
		// may themselves contain "=". For key "msg" the JSON from the first "{" is built into a
		// PushMessage. Example: "msg=x{...}" uses "{...}". Only types NCL, RCL and RCK are passed
		// on to CallManager.
		StringTokenizer st = new StringTokenizer(data, "\n");

		while (st.hasMoreTokens()) {
			String line = st.nextToken();
			String pair[] = line.split("=", 2);
			if (pair.length == 2) {
				String k = pair[0].trim();
				String v = pair[1].trim();
				if (k.equals("msg")) {
					int startIndex = v.indexOf("{");
					if (startIndex >= 0) {
						String jsonStr = v.substring(startIndex);
						Print.i("FpsBroadcastReceiver", jsonStr);
						PushMessage pushMessage = PushMessage.build(jsonStr);
						if (pushMessage != null) {
							String type = pushMessage.getType();
							if (type.equals("NCL") || type.equals("RCL") || type.equals("RCK")) {
								CallManager.getInstance().onReceivePushMessage(pushMessage);
							}
						}
					}
				}
			}
		}
	}

	private void startStatisticsVEData() {
		// Schedules the first VE sample 6 seconds after answer. SEND_VE_DATA then starts the
		// 2-second SEND_VE_INTERNAL_DATA loop.
		mHandler.sendEmptyMessageDelayed(SEND_VE_DATA, 6000);
	}

	private void endStatisticsVEData(long duration) {
		// Fills the shared CurrentCall analyze model at hangup and hands it to
		// AnalyzeManager.callEnd. Both start times are divided by 1000, and a null via becomes "".
		// Account fields are set only when config holds the current account number and the
		// database returns its account. Otherwise they keep their earlier values and an error is
		// logged.
		Print.i(TAG, "dutaion = " + duration);
		CurrentCall.getAnalyzeAppModel().setCallID(CurrentCall.getCallId());
		if (CurrentCall.isCaller()) {
			CurrentCall.getAnalyzeAppModel().setCallerType(AnalyzeConstant.CALLER);
		} else {
			CurrentCall.getAnalyzeAppModel().setCallerType(AnalyzeConstant.CALLEE);
		}
		CurrentCall.getAnalyzeAppModel().setTalkStartTime(CurrentCall.getStartCallTime() / 1000);
		CurrentCall.getAnalyzeAppModel().setCallStartTime(CurrentCall.getCallTime() / 1000);
		CurrentCall.getAnalyzeAppModel().setCreateTalkServerIpAndPort(CurrentCall.getCallerRs());
		if (CurrentCall.getVia() == null) {
			CurrentCall.getAnalyzeAppModel().setOutboundRoutingID("");
		} else {
			CurrentCall.getAnalyzeAppModel().setOutboundRoutingID(CurrentCall.getVia());
		}

		CurrentCall.getAnalyzeAppModel().setOnlineWay(AnalyzeUtils.getNetworkMode());
		CurrentCall.getAnalyzeAppModel().setAudioMode(DaemonConfig.getInstance().getInt("key.user.audio.mode", DeviceUtil.getDeviceAudioMode()));
		CurrentCall.getAnalyzeAppModel().setTalkDuration(duration);
		String ownNumbe = config.getString("key.cur.account.e164", null);
		if (!TextUtils.isEmpty(ownNumbe)) {
			Account account = AccountManager.getInstance().queryAccountFromDb(ownNumbe);
			if (account != null) {
				CurrentCall.getAnalyzeAppModel().setFreepp(account.freeppId);
				CurrentCall.getAnalyzeAppModel().setTruemobile(account.number);
				CurrentCall.getAnalyzeAppModel().setCountrycode(account.countryCode);
			} else {
				Print.e("Analyze", "account is null");
			}
		} else {
			Print.e("Analyze", "ownNumber is null");
		}
		CurrentCall.getAnalyzeAppModel().setDeviceOS(SystemInfo.getOsName());
		CurrentCall.getAnalyzeAppModel().setDeviceOSVersion(SystemInfo.getOsVersion());
		CurrentCall.getAnalyzeAppModel().setDeviceManufactory(SystemInfo.getManufacturer());
		CurrentCall.getAnalyzeAppModel().setDeviceModel(SystemInfo.getDeviceModel());
		CurrentCall.getAnalyzeAppModel().setFreeppVersion(SystemInfo.getVersionName());

		AnalyzeManager.getInstance().callEnd(CurrentCall.getAnalyzeAppModel());
	}

	/**
	 * This is a flat split on commas and colons, not a JSON parser. A value holding a comma or
	 * colon is cut short, and a piece with no colon throws ArrayIndexOutOfBoundsException, which
	 * callers must catch.
	 */
	private Map<String, String> parseJson(String json) {
		Map<String, String> map = new HashMap<String, String>();
		// Example: "{a:1,b:2}" becomes a=1 and b=2. A later duplicate key replaces the earlier
		// value.
		String[] values = json.replace("{", "").replace("}", "").split(",");
		for (String value : values) {
			Print.i(TAG, value);
			String[] nn = value.split(":");
			if (nn != null) {
				map.put(nn[0].trim(), nn[1].trim());
			}
		}
		return map;
	}

	@Override
	public void onEvent(int type, String jsonString) {
		// Types 0 to 4 are register, state, message, log and control events. Each is posted to
		// ServiceHandler so its parsing runs on the main looper rather than the engine's calling
		// thread. Type 3 is not logged, and other types are dropped.
		switch (type) {
		case 0:
			FileLog.log(TAG, "onEvent type = " + type + ", jsonString = " + jsonString);
			Message.obtain(mHandler, INCOM_REGISTER, jsonString).sendToTarget();
			break;
		case 1:
			FileLog.log(TAG, "onEvent type = " + type + ", jsonString = " + jsonString);
			Message.obtain(mHandler, INCOM_STATUS, jsonString).sendToTarget();
			break;
		case 2:
			FileLog.log(TAG, "onEvent type = " + type + ", jsonString = " + jsonString);
			Message.obtain(mHandler, INCOM_EVENT, jsonString).sendToTarget();
			break;
		case 3:
			Message.obtain(mHandler, INCOM_LOG, jsonString).sendToTarget();
			break;
		case 4:
			FileLog.log(TAG, "onEvent type = " + type + ", jsonString = " + jsonString);
			Message.obtain(mHandler, INCOM_CONTRO, jsonString).sendToTarget();
			break;
		default:
			break;

		}

	}

	@Override
	public void onNetQInfoEvent(int type, String jsonString) {
		// Quality info also goes through ServiceHandler and is forwarded to CallManager unparsed
		// as action.call.quality.
		Message.obtain(mHandler, INCOM_QUALITY, jsonString).sendToTarget();
	}

	/**
	 * Runs push-connection work on the mqtt_handlerThread. Each message holds the wake lock while
	 * it runs, and the finally block releases it even when a case throws or breaks early.
	 */
	private class FpsHandler extends Handler {

		public FpsHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);
			FileLog.log(TAG, "Start wakeUpAcquire true.");
			wakeUpAcquire();
			FileLog.log(TAG, "End wakeUpAcquire true.");
			boolean pingResult;
			try {
				switch (msg.what) {
				// A client that is already connected is only pinged. A fresh connection triggers a
				// fetch with "NMN". With no client nothing happens; NEW_CLIENT_MSG must create one
				// first.
				case CONNECT_MSG:
					FileLog.log(TAG, "Start MSG_CONNECT.");
					if (mFpsClient != null) {
						if (mFpsClient.isConnect()) {
							FileLog.log(TAG, "Reciver fps connect but fps is connected , so just do one ping.");
							mFpsClient.ping();
						} else {
							boolean isSuccess = mFpsClient.connect();
							if (isSuccess) {
								retrieveMessage("NMN");
							}
						}
					}
					FileLog.log(TAG, "End MSG_CONNECT.");
					break;

				case PING_MSG:
					FileLog.log(TAG, "Start MSG_PING.");
					if (mFpsClient != null) {
						pingResult = mFpsClient.ping();
						// After a successful ping, messages are fetched only while the pending
						// count is above 0.
						if (pingResult) {
							int messageGetIntValue = mNeedGetMessageCount.intValue();
							if (messageGetIntValue > 0) {
								FileLog.log(TAG, "ping success and need getMessage. count = " + messageGetIntValue);
								retrieveMessage("NMN");
							} else {
								FileLog.log(TAG, "ping success, but don't need getMessage.");
							}
						}
					} else {
						// With no client, one is rebuilt from the stored account's freeppId and
						// the saved FPS ip and port, with the port defaulting to 0, and connected
						// at once. A missing account number, account or ip leaves it null until
						// the next ping.
						Print.i(TAG, "Recreate fpsClient");
						String ownNumbe = config.getString("key.cur.account.e164", null);
						if (TextUtils.isEmpty(ownNumbe)) {
							Print.w(TAG, "ownNumber was null");
							// break leaves the switch, and the finally block still releases the
							// wake lock.
							break;
						}
						Account account = AccountManager.getInstance().queryAccountFromDb(ownNumbe);
						if (account != null) {
							String ip = config.getString("key.fps.ip", null);
							int port = config.getInt("key.fps.port", 0);
							if (!TextUtils.isEmpty(ip)) {
								mFpsClient = new FpsClient(DaemonService.this, ip, String.valueOf(port), account.freeppId, mFpsListener);
								if (mFpsClient.connect()) {
									retrieveMessage("NMN");
								}
							}
						} else {
							FileLog.log(TAG, "Ping FpsClient was null, account was null too.");
						}
					}
					FileLog.log(TAG, "End MSG_PING.");
					break;

				case DISCONNECT_MSG:
					FileLog.log(TAG, "Start MSG_DISCONNECT.");
					// After this, the next PING_MSG rebuilds the client from stored settings.
					if (mFpsClient != null) {
						mFpsClient.disconnect();
						mFpsClient = null;
					}
					FileLog.log(TAG, "End MSG_DISCONNECT.");
					break;

				case RECONNECT_MSG:
					FileLog.log(TAG, "Start MSG_RECONNECT.");
					// Same shape as CONNECT_MSG, but a client that reports not connected uses
					// reconnect() instead of connect().
					if (mFpsClient != null) {
						if (mFpsClient.isConnect()) {
							FileLog.log(TAG, "Reciver fps reconnect ,but fps isconnected so just ping once.");
							mFpsClient.ping();
						} else {
							boolean isSuccess = mFpsClient.reconnect();
							if (isSuccess) {
								retrieveMessage("NMN");
							}
						}
					}
					FileLog.log(TAG, "End MSG_RECONNECT.");
					break;

				case NEW_CLIENT_MSG: {
					FileLog.log(TAG, "Start MSG_NEW_CLIENT.");
					// A client is replaced only when ip, port or id differ, and the old one is
					// disconnected first. This case does not call connect on the new client.
					Bundle data = msg.getData();
					String fpsIp = data.getString("ip");
					String fpsPort = data.getString("port");
					String clientId = data.getString("id");
					if (mFpsClient == null) {
						mFpsClient = new FpsClient(DaemonService.this, fpsIp, fpsPort, clientId, mFpsListener);
					} else {
						if (mFpsClient.isConnectInfroChanged(fpsIp, fpsPort, clientId)) {
							mFpsClient.disconnect();
							mFpsClient = new FpsClient(DaemonService.this, fpsIp, fpsPort, clientId, mFpsListener);
						} else {
							FileLog.log(TAG, "Reciver fps connect action, but connect infor is not changed, so do nothing.");
						}
					}
					FileLog.log(TAG, "End MSG_NEW_CLIENT.");
					break;
				}

				case PENDING_RECONNECT_MSG:
					FileLog.log(TAG, "Start MSG_PENDING_RECONNECT.");
					if (mFpsClient != null) {
						mFpsClient.pendingReconnect();
					}
					FileLog.log(TAG, "End MSG_PENDING_RECONNECT.");
					break;

				case QUERY_SIGNAL_MSG:
					FileLog.log(TAG, "Start MSG_QUERY_SIGNAL.");
					int lv;
					// With an active call, reads the engine's network level, requests quality info
					// and reports the level as action.update.signal.level. With no call it only
					// logs.
					int iaxNo = getIaxNo();
					if (iaxNo > -1) {
						Print.v(TAG, "------------Start getNetLevel----------");
						lv = mEngine.getNetLevel(iaxNo);
						Print.v(TAG, "Start GetNetQuality");
						mEngine.GetNetQualityInfo(iaxNo);
						Print.v(TAG, "-------------End getNetLevel----------------");

						Intent intent = new Intent();
						intent.setAction("action.update.signal.level");
						intent.putExtra("signal.level", lv);
						CallManager.getInstance().onIntentResponse(intent);
					} else {
						Print.w(TAG, "MSG_QUERY_SIGNAL do nothing, because ixaNo = " + iaxNo);
					}
					FileLog.log(TAG, "End MSG_QUERY_SIGNAL.");
					break;
				}
			} finally {
				FileLog.log(TAG, "Start wakeUpAcquire false.");
				wakeUpRelease(false);
				FileLog.log(TAG, "End wakeUpAcquire false.");
			}

		}
	}

	/**
	 * Processes engine events, the registration timeout and the VE statistics timers on the main
	 * looper. iax is read before dispatch and used by both statistics cases.
	 */
	private class ServiceHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			int iax = getIaxNo();
			super.handleMessage(msg);
			switch (msg.what) {
			// Reached either 20 seconds after register or at once from processRegisterEvent on
			// failure. Pending copies are removed so each failure is reported once.
			case IAX_REGISTER_TIMEOUT:
				removeMessages(IAX_REGISTER_TIMEOUT);
				Print.w(TAG, "IAX register failed!!!");
				Intent intent = new Intent();
				intent.setAction("action.iax.registered");
				intent.putExtra("reg.ok", false);
				CallManager.getInstance().onIntentResponse(intent);
				break;
			case INCOM_EVENT:
				processMessageEvent(String.valueOf(msg.obj));
				break;
			case INCOM_REGISTER:
				processRegisterEvent(String.valueOf(msg.obj));
				break;
			case INCOM_STATUS:
				procesStateEvent(String.valueOf(msg.obj));
				break;
			case INCOM_LOG:
				processLogEvent(String.valueOf(msg.obj));
				break;
			case INCOM_CONTRO:
				processControlEvent(String.valueOf(msg.obj));
				break;
			case INCOM_QUALITY: {
				Intent quaitlyIntent = new Intent("action.call.quality");
				quaitlyIntent.putExtra("key.quality.info", String.valueOf(msg.obj));
				CallManager.getInstance().onIntentResponse(quaitlyIntent);
				break;
			}
			// Repeats every 2 seconds while a call is active and the engine returns non-empty
			// stats. A hangup (call number -1) or empty stats ends the loop. A non-empty relay
			// token is stored on each pass.
			case SEND_VE_INTERNAL_DATA:
				if (iax > -1) {
					String veJsonStr = mEngine.getNetStat(iax);
					String tocken = mEngine.getRelayToken(iax);
					Print.d(TAG, "tocken = " + tocken);
					Print.d(TAG, "veJsonStr = " + veJsonStr);
					if (!TextUtils.isEmpty(veJsonStr)) {
						AnalyzeVEModel analyzeVEModel = new AnalyzeVEModel();
						analyzeVEModel = analyzeVEModel.jsonStrToObject(veJsonStr);
						AnalyzeManager.getInstance().addVeData(analyzeVEModel);
						mHandler.sendEmptyMessageDelayed(SEND_VE_INTERNAL_DATA, 2000);
					}
					if (!TextUtils.isEmpty(tocken)) {
						CurrentCall.getAnalyzeAppModel().setRelayToken(tocken);
					}
				}
				break;
			// First sample, 6 seconds after answer. It opens the VE record with callStart and
			// starts the periodic loop right away. Empty stats skip both, so no loop starts.
			case SEND_VE_DATA:
				if (iax > -1) {
					String veJsonStr = mEngine.getNetStat(iax);
					String tocken = mEngine.getRelayToken(iax);
					Print.d(TAG, "tocken = " + tocken);
					Print.d(TAG, "veJsonStr = " + veJsonStr);
					if (!TextUtils.isEmpty(veJsonStr)) {
						AnalyzeVEModel analyzeVEModel = new AnalyzeVEModel();
						analyzeVEModel = analyzeVEModel.jsonStrToObject(veJsonStr);
						AnalyzeManager.getInstance().callStart(analyzeVEModel);
						mHandler.sendEmptyMessage(SEND_VE_INTERNAL_DATA);
					}

					if (!TextUtils.isEmpty(tocken)) {
						CurrentCall.getAnalyzeAppModel().setRelayToken(tocken);
					}
				}
				break;
			default:
				// Other codes go to FpsHandler as a copy made by Message.obtain(msg), because this
				// looper recycles the original once handleMessage returns.
				Message fpsMsg = Message.obtain(msg);
				mFpsHandler.sendMessage(fpsMsg);
				break;
			}
		}
	}

	/********************inner class ********************/

	private DaemonServiceInterface.Stub mBindler = new DaemonServiceInterface.Stub() {

		// Runs the command on the calling thread by going straight to the service's handleMessage.
		@Override
		public void sendMessage(int what, int arg1, Bundle data) {
			handleMessage(what, arg1, data);
		}

		@Override
		public boolean isTalk() {
			// True for any call state other than IDLE.
			return State.IDLE != CallManager.getInstance().getCallState();
		}

		@Override
		public String getIP(String domainName) throws RemoteException {
			// Resolves the name by DNS. On UnknownHostException it falls back to the DNSConfig
			// cache, which can also return null. An empty or null name returns null without any
			// lookup. Successful lookups are not cached here; saveDNSCache does that.
			String ip = null;
			if (!TextUtils.isEmpty(domainName)) {
				FileLog.log(TAG, "record get Host Address start: " + System.currentTimeMillis());
				try {
					InetAddress address = InetAddress.getByName(domainName);
					ip = address.getHostAddress();

				} catch (UnknownHostException e) {
					e.printStackTrace();
					ip = getIpFromCache(domainName);
				}
				FileLog.log(TAG, "record get Host Address end: " + System.currentTimeMillis());
			}
			return ip;
		}

		@Override
		public void saveDNSCache(String domainName, String ip) throws RemoteException {
			// Stores the address for the name, replacing any earlier entry.
			DNSConfig.getInstance().put(domainName, ip);
		}

		@Override
		public String getIpFromCache(String domainName) throws RemoteException {

			return DNSConfig.getInstance().getString(domainName, null);
		}
	};

	/********************Public & Private Member ********************/
	private static final int CONNECT_MSG = 0x1 + 8000;
	/**
	 * FPS codes 8001 to 8006 and 80009 reach FpsHandler through the default branches of
	 * handleMessage or ServiceHandler, so they must not match any case handled there.
	 */
	private static final int PING_MSG = 0x2 + 8000;
	private static final int DISCONNECT_MSG = 0x3 + 8000;
	private static final int RECONNECT_MSG = 0x4 + 8000;
	private static final int NEW_CLIENT_MSG = 0x5 + 8000;
	private static final int PENDING_RECONNECT_MSG = 0x6 + 8000;
	private static final int QUERY_SIGNAL_MSG = 80009;

	/**
	 * Engine event codes, posted by onEvent and onNetQInfoEvent and handled by ServiceHandler. A
	 * client command carrying one of them would go to FpsHandler instead, where no case matches.
	 */
	private static final int INCOM_REGISTER = 80010;
	private static final int INCOM_STATUS = 80011;
	private static final int INCOM_EVENT = 80012;
	private static final int INCOM_LOG = 80013;
	private static final int INCOM_CONTRO = 80014;
	private static final int INCOM_QUALITY = 80015;
	private static final int IAX_REGISTER_TIMEOUT = 80016;

	/**
	 * Timer codes for the VE statistics loop that startStatisticsVEData begins.
	 */
	private static final int SEND_VE_INTERNAL_DATA = 80021;
	private static final int SEND_VE_DATA = 80022;

	/**
	 * Set in onCreate from DaemonConfig. It supplies the current account number and the FPS ip and
	 * port.
	 */
	private DaemonConfig config;
}
