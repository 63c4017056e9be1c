/*
 * Long-running Android service that keeps the app's push channels alive: it owns a WebSocket link
 * and an MQTT push client, and three kinds of input drive it. Bound components call the binder's
 * sendMessage, which lands in handleMessage and queues sends on the shared single-thread executor.
 * A dynamically registered receiver reacts to connectivity, screen-on, config-change and FPS
 * create/connect broadcasts. Ping intents arrive through onStartCommand. The token and its ttl
 * live in DaemonConfig, and no WebSocket is created or reconnected while the stored token is
 * empty; pushes from the MQTT client are forwarded to FreeppBroadcastProcessService, which fetches
 * the actual messages.
 */
package com.elvefen.faces.android.system;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.elvefen.faces.android.config.DaemonConfig;
import com.elvefen.faces.android.entity.nim.BaseMessage;
import com.elvefen.faces.android.push.service.FpsClient;
import com.elvefen.faces.android.push.service.FpsMessageReceivedListener;
import com.elvefen.faces.android.push.service.PingUtil;
import com.elvefen.faces.android.push.service.WebSocketMessage;
import com.elvefen.faces.android.push.service.WebSocketOperateMessage;
import com.elvefen.faces.android.push.service.WebSocketService;
import com.elvefen.faces.android.push.service.WebSocketStatus;
import com.elvefen.faces.android.ui.notification.NotificationReceiver;
import com.elvefen.faces.android.utility.ExecutorUtil;
import com.elvefen.faces.android.utility.FileLog;
import com.elvefen.faces.android.utility.JsonUtil;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.TokenFileLog;
import com.elvefen.faces.android.utility.Util;
import com.elvefen.faces.android.utility.nim.WifiUtil;

import org.json.JSONObject;

import java.util.ArrayList;

public class DaemonService extends Service {
	
	private static final String TAG = "DaemonService";

	public static final String ACTION_WEBSOCKET_GET_EVENTS = "com.quarovex.freeppmobile.android.action.websocket.get.events";
	/**
	 * Action set on the intent that onCreate uses to start FreeppBroadcastProcessService.
	 */
	public static final String ACTION_DAEMONPROCESS_START = "com.quarovex.freeppmobile.android.action.daemonservice.start";
	/**
	 * Ten minutes in milliseconds; the ping handler adds it to the current time, so a token
	 * refresh starts once fewer than ten minutes remain before the stored ttl.
	 */
	public static final long TOKEN_EXPIRED_OFFSET = 10*60*1000;
	
	private NotificationManager mNotificationManager;
	/**
	 * Created lazily by isWebSocketAlive once a token exists, and set back to null on the stop
	 * command and on task removal, so the next check builds it again.
	 */
	private WebSocketService mWebSockService = null;
	// MQTT push client (Freepp.initClient asks for it through NotifiProcess.fpsCreateClient/fpsConnect)
	private FpsClient mFpsClient = null;
	/**
	 * Serializes connectFps runs so that connect attempts on the client do not overlap when
	 * several connect or reconnect broadcasts are queued.
	 */
	private final Object mFpsConnectLock = new Object();
	/**
	 * Partial wake lock held while a binder command is handled; the final release in onDestroy
	 * sets it to null, after which wakeUpAcquire does nothing.
	 */
	private PowerManager.WakeLock mWakeLock;
	@SuppressLint({ "InvalidWakeLockTag", "WrongConstant" })
	@Override
	public void onCreate() {
		super.onCreate();
		FileLog.log_w(TAG, "---------------onCreate--------------------");
		// From API 27 up, a silent channel is created and the service enters the foreground with
		// id 3; a notification built with a channel id reports that id back, so it is removed
		// again at once.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
			NotificationChannel channel = new NotificationChannel("work",
					"Background process", NotificationManager.IMPORTANCE_NONE);
			NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			manager.createNotificationChannel(channel);
			Notification notification = new NotificationCompat.Builder(this, "work")
					.setAutoCancel(true)
					.setOngoing(false)
					.setPriority(NotificationManager.IMPORTANCE_DEFAULT).build();
			startForeground(3, notification);
			if (notification.getChannelId() != null){
				Print.e("DaemonService", "FreeppLoaderService"+ "   notification: " + notification.getChannelId());
				stopForeground(true);
			}
		} else if (Build.VERSION_CODES.O_MR1 > Build.VERSION.SDK_INT &&
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// On API 26 only, the foreground notification is a bare Notification with no channel.
			startForeground(3, new Notification());
		}

		// Sends the hide-notification action explicitly to NotificationReceiver as the service
		// starts.
		Intent intent = new Intent(new Intent(Freepp.context, NotificationReceiver.class));
		intent.setAction("com.quarovex.freeppmobile.android.hide.all.notification");
		sendBroadcast(intent);
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// The receiver stays registered until onDestroy; the last three actions manage the MQTT
		// client and are handled in mDaemonReceiver.
		IntentFilter deamonFilter = new IntentFilter();
		deamonFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		deamonFilter.addAction(Intent.ACTION_SCREEN_ON);
		deamonFilter.addAction("com.quarovex.freeppmobile.android.action.uiconfigfile.change");
		deamonFilter.addAction(NotifiProcessAction.ACTION_FPS_CREATE_CLIENT);
		deamonFilter.addAction(NotifiProcessAction.ACTION_FPS_CONNECT);
		deamonFilter.addAction("action.fps.reconnect");
		if (Build.VERSION.SDK_INT >= 33) {
			// Context.RECEIVER_NOT_EXPORTED: deliveries only from this app and the system.
			registerReceiver(mDaemonReceiver, deamonFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mDaemonReceiver, deamonFilter);
		}
		// The wake lock is only created here; handleMessage takes it for each command.
		PowerManager mPowerManager = (PowerManager) getSystemService(POWER_SERVICE);
		mWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				"DaemonService");

		// From API 26 a background app must start the companion service through
		// startForegroundService, since a plain startService may be refused.
		Intent in = new Intent(this, FreeppBroadcastProcessService.class);
		in.setAction(ACTION_DAEMONPROCESS_START);
		if (Build.VERSION. SDK_INT >= Build.VERSION_CODES.O){
			Freepp.context.startForegroundService(in);
		} else {
			Freepp.context.startService(in);
		}

		// Where SystemInfo allows it, the service stays in the foreground under id
		// Integer.MAX_VALUE, and onDestroy removes it under the same check.
		if (SystemInfo.isSupportStartForeground()) {
			startForeground(Integer.MAX_VALUE, new Notification());
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mDaemonReceiver);
		if (SystemInfo.isSupportStartForeground()) {
			stopForeground(true);
		}
		// Final release: the lock is dropped and the field nulled, so a late handleMessage cannot
		// take it again.
		wakeUpRelease(true);
		if (mWebSockService != null) {
			mWebSockService.disconnectWebSocket();
			FileLog.log(TAG, "websocket disconnect by disconnectWebSocket :: onDestroy");
		}
		if (mFpsClient != null) {
			mFpsClient.disconnect();
		}
		FileLog.log_w(TAG, "--------------------onDestroy-------------------");
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		FileLog.log_w(TAG, "---------------onStartCommand--------------------");
		// On API 26 only, each start command re-enters the foreground, here with id 12.
		if( Build.VERSION_CODES.O_MR1 > Build.VERSION.SDK_INT && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startForeground(12, new Notification());
		}

		// A sticky restart delivers a null intent, and then nothing runs but the foreground call
		// above.
		if(intent != null) {
			String action = intent.getAction();
			Print.d(TAG, "onStartCommand(,,) action:" + action);
			if("com.quarovex.freeppmobile.android.pingService.ping".equals(action)) {
				// The next ping is scheduled first, so the cycle continues whatever the steps
				// below do.
				PingUtil.generatePingSchedule(this);
				Print.d(TAG, "RECV time-tick, do periodical ping.");
				
				// Pings only an open socket; the check itself reconnects a closed one or creates a
				// missing one.
				if(isWebSocketAlive()) {
					mWebSockService.doPing();
				}
				
				// curTime is in seconds, so ttl is compared as seconds: with ttl 5000 and now at
				// 4,500,000 ms, (4,500,000 + 600,000) / 1000 = 5100 >= 5000 and a refresh is
				// broadcast. A missing ttl reads as 0 and always triggers it.
				long curTime = (System.currentTimeMillis() + TOKEN_EXPIRED_OFFSET) / 1000;
				long ttl = DaemonConfig.getInstance().getLong("key.ttl", 0L);
				Print.d(TAG, "current time:" + curTime + " ,ttl:" + ttl);
				if(curTime >= ttl) {
					TokenFileLog.log(TAG, "Token expired, do token refresh.");
					Intent refreshIntent = new Intent();
					refreshIntent.setAction("com.quarovex.freeppmobile.android.action.get.salt");
					sendBroadcast(refreshIntent);
				}
			}
		}
		// START_STICKY has the system recreate the service after it is killed, passing a null
		// intent.
		return START_STICKY;
	}
	
	@Override
	public IBinder onBind(Intent mHeadIntent) {
		// Every bind returns the same stub instance.
		return mBindler;
	}
	
	@Override
	public void onTaskRemoved(Intent intent) {
		Print.d(TAG, "[onTaskRemoved]");
		Print.d(TAG, ""+"通知栏消失3");
		// Clears the notifications, drops tasks still waiting on the shared single executor, such
		// as queued sends and FPS connects, and closes the WebSocket; the MQTT client is left as
		// is.
		mNotificationManager.cancelAll();
		Print.d(TAG, "通知栏消失4");
		ExecutorUtil.getSingleExecutor().getQueue().clear();

		if (mWebSockService != null) {
			mWebSockService.disconnectWebSocket();
			FileLog.log(TAG, "websocket disconnect by disconnectWebSocket :: onTaskRemoved");
			// With the field null, the next isWebSocketAlive call builds a new instance.
			mWebSockService = null;
		}
		super.onTaskRemoved(intent);
	}
	
	/**
	 * Synchronized on the service itself, the same monitor as isWebSocketAlive and wakeUpRelease,
	 * so acquire, release and the final null do not interleave.
	 */
	private void wakeUpAcquire() {
		synchronized (this) {
			if(mWakeLock != null){
				mWakeLock.acquire();
			}
		}
	}

	/**
	 * isFinal is true only from onDestroy; handleMessage passes false so the lock stays usable.
	 * The isHeld check keeps release from throwing on a lock that is not held.
	 */
	private void wakeUpRelease(boolean isFinal) {
		synchronized (this) {
			if(mWakeLock == null)return;

			if (mWakeLock.isHeld()) {
				mWakeLock.release();
			}
			if (isFinal) {
				mWakeLock = null;
			}
		}
	}
	
	/**
	 * Runs on the main thread, so the blocking MQTT connect is handed to the single executor.
	 */
	BroadcastReceiver mDaemonReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String mAction = intent.getAction();
			FileLog.log(TAG, "mDaemonReceiver action = "+mAction);
			switch (mAction) {
				// No break: after logging the SSID, a connectivity change falls through to the
				// same WebSocket check as screen-on.
				case ConnectivityManager.CONNECTIVITY_ACTION:
						String ssid = WifiUtil.getCurrentSSID();
						FileLog.log(TAG, "mDaemonReceiver current ssid = "+ssid);
				case Intent.ACTION_SCREEN_ON:
					isWebSocketAlive();
					break;
				// Mirrors UI config changes into DaemonConfig; only the key.ttl and key.token keys
				// are acted on, and any other key is ignored.
				case "com.quarovex.freeppmobile.android.action.uiconfigfile.change":
					Bundle bundle = intent.getExtras();
					String uiconfigfileKey = bundle.getString("key");
					if("key.ttl".equals(uiconfigfileKey)){
						long ttl = Long.valueOf(bundle.getLong("value", 0L));
						FileLog.log(TAG, "ttl="+ttl);
						DaemonConfig.getInstance().put("key.ttl", ttl);
					}

					if("key.token".equals(uiconfigfileKey)){
						String token = (String) bundle.get("value");
						FileLog.log(TAG, "get token is ok");
						DaemonConfig.getInstance().put("key.token", token);
						// A new token ends a pending token fetch; if the socket was waiting for
						// one and is not open, the reconnect starts here.
						if(mWebSockService != null){
							if(mWebSockService.isGettingToken()){
								mWebSockService.setGettingToken(false);
								if(!mWebSockService.isWebSocketOpen()){
									FileLog.log(TAG, "get token is ok, start reconnectProcess");
									mWebSockService.reconnectProcess();
								}
							}
						}
					}
					break;
				case NotifiProcessAction.ACTION_FPS_CREATE_CLIENT: {
					String fpsIp = intent.getStringExtra("key.fps.ip");
					// A missing port extra becomes "0"; a missing IP or no signed-in profile stops
					// here before the client is touched.
					String fpsPort = String.valueOf(intent.getIntExtra("key.fps.port", 0));
					String clientId = Util.getCurrentProfileId();
					if (TextUtils.isEmpty(fpsIp) || TextUtils.isEmpty(clientId)) {
						FileLog.log(TAG, "fps create client: no server or no signed-in profile");
						break;
					}
					// An existing client is replaced only when isConnectInfroChanged reports a
					// change for the new IP, port or profile id; connecting is left to the connect
					// actions.
					if (mFpsClient == null) {
						mFpsClient = new FpsClient(DaemonService.this, fpsIp, fpsPort, clientId, mFpsListener);
					} else if (mFpsClient.isConnectInfroChanged(fpsIp, fpsPort, clientId)) {
						mFpsClient.disconnect();
						mFpsClient = new FpsClient(DaemonService.this, fpsIp, fpsPort, clientId, mFpsListener);
					}
					break;
				}
				case NotifiProcessAction.ACTION_FPS_CONNECT:
				case "action.fps.reconnect":
					// Connecting runs off the main thread: the MQTT connect blocks until the
					// broker answers or the connection times out.
					ExecutorUtil.getSingleExecutor().execute(new Runnable() {
						@Override
						public void run() {
							connectFps();
						}
					});
					break;
				
		   }
		}
	};

	/**
	 * Does nothing until ACTION_FPS_CREATE_CLIENT has built a client. A connected client is only
	 * pinged; a fresh connect that succeeds triggers one fetch with a fixed marker text, and a
	 * failed connect does nothing more.
	 */
	private void connectFps() {
		synchronized (mFpsConnectLock) {
			if (mFpsClient == null) {
				return;
			}
			if (mFpsClient.isConnect()) {
				FileLog.log(TAG, "Reciver fps connect but fps is connected , so just do one ping.");
				mFpsClient.ping();
			} else if (mFpsClient.connect()) {
				// What was pushed while the client was away is fetched once it is back.
				retrieveMessage("NMN");
			}
		}
	}

	/**
	 * Empty pushes are dropped; any other text is passed on unchanged as the message content.
	 */
	private FpsMessageReceivedListener mFpsListener = new FpsMessageReceivedListener() {
		@Override
		public void onReceivedMessage(String text, boolean isSaved) {
			if (!TextUtils.isEmpty(text)) {
				retrieveMessage(text);
			}
		}
	};

	/**
	 * An MQTT push only says that messages wait on the server; FreeppBroadcastProcessService
	 * fetches them.
	 */
	private void retrieveMessage(String msg) {
		FileLog.log(TAG, "retrieveMessage msg = " + msg);
		Intent intent = new Intent(DaemonService.this, FreeppBroadcastProcessService.class);
		intent.setAction("action.fps.message");
		intent.putExtra("key.message.content", msg);
		startService(intent);
	}
	
	/**
	 * sendMessage runs handleMessage on the calling thread, a binder thread for a remote caller,
	 * and saveDNSCache writes straight to DNSConfig.
	 */
	private DaemonServiceInterface.Stub mBindler = new DaemonServiceInterface.Stub() {

		@Override
		public void sendMessage(int cmd, int tag, Bundle args) throws RemoteException {
			handleMessage(cmd, tag , args);
		}

		@Override
		public String getIP(String hostName) throws RemoteException {
			String ip ="";
			return ip;
		}

		@Override
		public void saveDNSCache(String host, String ip) throws RemoteException {
			DNSConfig.getInstance().put(host, ip);
		}

		@Override
		public String getIpFromCache(String host) throws RemoteException {
			return "";
		}
	};
	
	/**
	 * Each command holds the wake lock until the switch ends; the send commands only queue work on
	 * the executor, so the lock covers the queuing, not the network send. Unknown commands have no
	 * effect.
	 */
	public void handleMessage(int cmd, int tag, Bundle args) {
		try {
			wakeUpAcquire();
			switch(cmd) {
			case WebSocketOperateMessage.MSG_START_WEBSOCKET_SVC:{
				TokenFileLog.log(TAG, "Start MSG_START_WEBSOCKET_SVC.");
				PingUtil.startIntervalPing(this);
				isWebSocketAlive();
				TokenFileLog.log(TAG, "End MSG_START_WEBSOCKET_SVC.");
				break;
			}
			case WebSocketOperateMessage.MSG_STOP_WEBSOCKET_SVC:{
				FileLog.log(TAG, "Start MSG_STOP_WEBSOCKET_SVC.");
				PingUtil.stopIntervalPing(this);
				if (mWebSockService != null) {
					mWebSockService.disconnectWebSocket();
					FileLog.log(TAG, "websocket disconnect by disconnectWebSocket :: case WebSocketOperateMessage.MSG_STOP_WEBSOCKET_SVC");
					mWebSockService = null;
				}
				FileLog.log(TAG, "End MSG_STOP_WEBSOCKET_SVC.");
				break;
			}
			case WebSocketOperateMessage.MSG_SEND_MESSAGE:{
				FileLog.log(TAG, "MSG_SEND_MESSAGE");
				// The Bundle arrived through the binder, so the app's class loader must be set
				// before BaseMessage can be read from it.
				args.setClassLoader(BaseMessage.class.getClassLoader());
				String fromUser = args.getString("key.profile.id");
				BaseMessage baseMessage = (BaseMessage)args.getParcelable("key.base.message");
				JSONObject messsageObj = JsonUtil.generateMsgJson(fromUser, baseMessage, tag);
				Print.e("sendMessageByWebSocket：","content:"+baseMessage.getContent());
				Print.e("sendMessageByWebSocket：","command:"+baseMessage.getCommand());
				Print.e("sendMessageByWebSocket：","provider:"+baseMessage.getCmdProviderAgid());
				sendMessageByWebSocket(WebSocketMessage.MessageType.MSG, tag, messsageObj.toString());
				break;
			}
			case WebSocketOperateMessage.MSG_SEND_READ:{
				FileLog.log(TAG, "MSG_SEND_READ");
				String userProfileId = args.getString("key.profile.id");
				String messageId = args.getString("key.message.id");

				JSONObject readMsgObj = JsonUtil.generateReadJson(userProfileId, messageId);
				// Read receipts carry tag -1 instead of the caller's tag.
				sendMessageByWebSocket(WebSocketMessage.MessageType.READ, -1, readMsgObj.toString());
				break;
			}
			case WebSocketOperateMessage.MSG_SEND_READ_MULTI:{
				FileLog.log(TAG, "MSG_SEND_READ_MULTI");
				String content = args.getString("key.profile.id");
				ArrayList<String> messageIds = args.getStringArrayList("key.message.id.list");

				JSONObject readMsgObj = JsonUtil.generateReadMultiJson(content, messageIds);
				sendMessageByWebSocket(WebSocketMessage.MessageType.READ, -1, readMsgObj.toString());
				break;
			}
			case WebSocketOperateMessage.MSG_SEND_SIG:{
				String mText = args.getString("key.message");
				FileLog.log(TAG, "MSG_SEND_SIG                :" + mText);
				sendMessageByWebSocket(WebSocketMessage.MessageType.SIG, tag, mText);
				break;
			}
		  }
        } finally {
            wakeUpRelease(false);
        }
  }
	
	/**
	 * The Thread is never started; the executor only runs it as a Runnable, so sends go out one at
	 * a time in submission order. The check's result is not used: the message goes to
	 * mWebSockService whenever an instance exists.
	 */
	private void sendMessageByWebSocket(final WebSocketMessage.MessageType type, final int tag, final String msg) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                isWebSocketAlive();
                if(mWebSockService != null) {
                    FileLog.log(TAG, "sendMessageByWebSocket:" + msg);
                    mWebSockService.sendMessage(type, tag, msg);
                }
            }
        });
        ExecutorUtil.getSingleExecutor().execute(thread);
    }
	
	/**
	 * Returns true only for an existing, open socket. With no token it does nothing; the first
	 * call creates the instance and returns false; while CONNECTING it waits; a closed socket is
	 * disconnected and reconnected, again returning false. Most callers use it only for these
	 * effects.
	 */
	private synchronized boolean isWebSocketAlive() {
		// 用户未登录情况
		String token = DaemonConfig.getInstance().getString("key.token", "");
		if (TextUtils.isEmpty(token)) {
			return false;
		}
		
		if (mWebSockService == null) {
			TokenFileLog.log(TAG, "WebSocket has not been initialized, Create it.");
			mWebSockService = WebSocketService.getInstance(DaemonService.this);
			return false;
		} else {
			if (mWebSockService.getWebSocketConnectStatus() == WebSocketStatus.CONNECTING) {
				FileLog.log(TAG, "websocket is connecting, don't reconnectProcess ");
				return false;
			}
			if (!mWebSockService.isWebSocketOpen()) {
				TokenFileLog.log(TAG, "WebSocket has been initialized, but not open or config changed. Reconnect it.");
				FileLog.log(TAG, "websocket disconnect by disconnectWebSocket :: isWebSocketAlive");
				// restart when anything changed.
				if (mWebSockService != null) {
					mWebSockService.disconnectWebSocket();
					mWebSockService.reconnectProcess();
					return false;
				}
			} else {
				TokenFileLog.log(TAG, "WebSocket is open and config not changed. Instruction Skipped.");
			}
			return true;
		}
	}
}
