/*
 * Runs the app's loading work as an intent service and keeps the link to the daemon process alive.
 * onStartCommand may briefly put the service in the foreground. Each handled intent then sets up
 * the database and version code and checks whether the last pong is overdue. If the daemon is gone
 * or no binding exists, it starts and binds DaemonService. The action decides how far the rest
 * goes: a refresh stops early, an application start stops after listener setup, and any other
 * action, null included, also broadcasts that loading completed.
 */
package com.elvefen.faces.android.system;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.quarovex.singlesignon.SSOManager;
import com.elvefen.faces.android.db.FreeppDb;
import com.elvefen.faces.android.http.NIMHttpCallbackManager;
import com.elvefen.faces.android.http.ProcessGetMessageResults;
import com.elvefen.faces.android.manager.ContactManager;
import com.elvefen.faces.android.manager.JscManager;
import com.elvefen.faces.android.manager.JssdkManager;
import com.elvefen.faces.android.manager.impl.MomentsManager;
import com.elvefen.faces.android.manager.impl.StickerManager;
import com.elvefen.faces.android.manager.impl.SynToDbImpl;
import com.elvefen.faces.android.manager.impl.SynToServerImpl;
import com.elvefen.faces.android.manager.impl.TokenManager;
import com.elvefen.faces.android.manager.impl.UpgradeManager;
import com.elvefen.faces.android.manager.nim.BroadcastManager;
import com.elvefen.faces.android.manager.nim.DeviceManager;
import com.elvefen.faces.android.manager.nim.FileManager;
import com.elvefen.faces.android.manager.nim.GroupManager;
import com.elvefen.faces.android.manager.nim.InvitationManager;
import com.elvefen.faces.android.manager.nim.MessageManager;
import com.elvefen.faces.android.manager.nim.NIMAccountManager;
import com.elvefen.faces.android.manager.nim.NIMFriendManager;
import com.elvefen.faces.android.manager.nim.NIMProfileManager;
import com.elvefen.faces.android.manager.nim.SyncMessageManager;
import com.elvefen.faces.android.push.service.PingUtil;
import com.elvefen.faces.android.utility.FileLog;
import com.elvefen.faces.android.utility.Print;
import com.muzhi.camerasdk.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class FreeppLoaderService extends FreePPIntentService {
	private final static String TAG = "FreeppLoaderService";
	public final static String ACTION_APPLICATION_START = "com.quarovex.freeppmobile.android.action.application.start";
 
	public final static String ACTION_FREEPP_LOAD_COMPLETED = "com.quarovex.freeppmobile.android.action.freepp.load.completed";
	public final static String ACTION_FREEPP_LOAD_PROGRESS = "com.quarovex.freeppmobile.android.action.freepp.load.progress";
	public final static String KEY_FREEPP_LOAD_PROGRESS = "key.freepp.load.progress";
	public final static String ACTION_REFRESH_DATA = "com.quarovex.freeppmobile.android.action.refresh.data";

	public FreeppLoaderService() {
		super("FreeppLoaderService");
	}

	@Override
	@SuppressLint("WrongConstant")
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// O_MR1 is API 27. A silent "work" channel is created and the service enters the
		// foreground under id 22. A notification built with a channel id reports that id back, so
		// foreground is left again at once and the notification removed.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
			String NOTIFICATION_CHANNEL_ID = "work";
			String channelName = "Background process";
			int importance = NotificationManager.IMPORTANCE_NONE;
			NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, importance);
			NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			manager.createNotificationChannel(chan);

			Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
					.setAutoCancel(true)
					.setOngoing(false)
					.setPriority(3)
					.build();
			startForeground(22, notification);
			String notificationChannelId = notification.getChannelId();
			if (notificationChannelId != null) {
				Print.e(TAG, "FreeppLoaderService   notification: " + notification.getChannelId());
				stopForeground(true);
			}
		} else if (27 > Build.VERSION.SDK_INT && Build.VERSION.SDK_INT >= 26) {
			// Api < 27 and >= 26: start in foreground with an empty notification
			Notification notification = new Notification();
			startForeground(22, notification);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// isSupportStartForeground is true only up to API 17, so on newer versions onDestroy does
		// not call stopForeground.
		if (SystemInfo.isSupportStartForeground()) {
			stopForeground(true);
		}
	}

	@Override 
	protected void onHandleIntent(Intent intent) {
		// The returned instance is not kept; only the call is needed, before the managers below
		// run.
		FreeppDb.getInstance();
		int versionCode = SystemInfo.getVersionCode();
		Freepp.getCommonConfig().put("key.app.versioncode", versionCode);
		// A null intent gives a null action, which matches neither constant below, so it runs the
		// full path to the completion broadcast.
		String action = intent != null ? intent.getAction() : null;
		// pong response timeout
		long currentTimeMillis = System.currentTimeMillis();
		int timeOut = PingUtil.PING_INTERVAL;
		// The allowed gap is the ping interval plus 10 000 ms; a pong counts as overdue only when
		// more time than that has passed since Freepp.lastPongTime.
		timeOut = 10 * 1000 + timeOut;
		boolean longTime = currentTimeMillis > Freepp.lastPongTime + timeOut;
		boolean restartDaemonService = false;

		if (longTime) {
			// The daemon process is looked up only for an overdue pong; if it still runs, only a
			// null serviceConnection triggers the restart below.
			boolean runningTaskExist = AppUtils.isRunningTaskExist(Freepp.context, "com.quarovex.freeppmobile.android.daemon");
			FileLog.log(TAG,"websocket pong超时, daemonServiceIsRunning = "+ runningTaskExist);
			if (!(runningTaskExist)) {
				restartDaemonService = true;
			}
		}
		// UiServiceConnection sets Freepp.serviceConnection once binding succeeds and clears it on
		// disconnect, so null means no live binding.
		if (Freepp.serviceConnection == null || restartDaemonService) {
				Intent daemonIntent = new Intent(Freepp.context, DaemonService.class);
			// From Android 8.0 a service started from the background must use
			// startForegroundService.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				Freepp.context.startForegroundService(daemonIntent);
			}else{
				Freepp.context.startService(daemonIntent);
			}
			Intent serviceIntent = new Intent(Freepp.context, DaemonService.class);
			// bindService returns before the connection is made, so the log below still shows the
			// serviceConnection value from before this bind.
			Freepp.context.bindService(serviceIntent, new UiServiceConnection(), Context.BIND_AUTO_CREATE);
			FileLog.log(TAG,"Freepp.serviceConnection为空："
					+ "启动DaemonService,restartDaemonService = " + (restartDaemonService)
					+", Freepp.serviceConnection = " + Freepp.serviceConnection);
		}

		// Runs on every intent before the action is read, so a refresh request also checks pending
		// outgoing messages.
		MessageManager.getInstance().checkAllSendingMsg();

		FileLog.log(TAG, "onHandleIntent action = " + action);
		SynToDbImpl.getInstance();
		// A refresh stores 0 as the call-log sync time and returns before listener registration
		// and without the completion broadcast.
		if (ACTION_REFRESH_DATA.equals(action)) {
			Freepp.getConfig().put("key.call.log.sync.time", 0L);
			return;
		}
		initManagerListener();
		NIMAccountManager.getInstance();
		Print.d(TAG, "action = " + action);
		// An application start ends here, so only other actions tell receivers that loading
		// completed.
		if (ACTION_APPLICATION_START.equals(action)) {
			return;
		}
		Intent freeppLoadCompletedIntent = new Intent(
				ACTION_FREEPP_LOAD_COMPLETED);
		Freepp.context.sendBroadcast(freeppLoadCompletedIntent);
	}

	/**
	 * requestSyn(false) runs on its own non-daemon thread at minimum priority, so the caller does
	 * not wait for the contact sync.
	 */
	private void syncContact(final ContactManager.SynToDb synToDb) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				synToDb.requestSyn(false);
			}
		});
		thread.setDaemon(false);
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}


	/**
	 * Registers the managers for HTTP callbacks, then subscribes them to result types in
	 * ProcessGetMessageResults; runs on every handled intent except a refresh.
	 */
	private void initManagerListener() {
		NIMHttpCallbackManager.getInstance().registListener(
				FileManager.getInstance());
		NIMHttpCallbackManager.getInstance().registListener(
				GroupManager.getInstance());
		NIMHttpCallbackManager.getInstance().registListener(
				InvitationManager.getInstance());
		NIMHttpCallbackManager.getInstance().registListener(
				MessageManager.getInstance());
		NIMHttpCallbackManager.getInstance().registListener(
				MomentsManager.getInstance());
		NIMHttpCallbackManager.getInstance().registListener(
				NIMFriendManager.getInstance());
		NIMHttpCallbackManager.getInstance().registListener(
				NIMProfileManager.getInstance());
		NIMHttpCallbackManager.getInstance().registListener(
				StickerManager.getInstance());
		NIMHttpCallbackManager.getInstance().registListener(
				SyncMessageManager.getInstance());
		NIMHttpCallbackManager.getInstance().registListener(
				TokenManager.getInstance());
		NIMHttpCallbackManager.getInstance().registListener(
				UpgradeManager.getInstance());
		NIMHttpCallbackManager.getInstance().registListener(
				SynToServerImpl.getInstance());
		NIMHttpCallbackManager.getInstance().registListener(
				DeviceManager.getInstance());
		NIMHttpCallbackManager.getInstance().registListener(
				JscManager.getInstance());
		// Broadcast Receiver - Jssdk
		NIMHttpCallbackManager.getInstance().registListener(
				JssdkManager.getInstance());

		// A type can have several listeners: "USR" goes to MessageManager, BroadcastManager and
		// DeviceManager, and "SIG" to MessageManager and DeviceManager.
		ProcessGetMessageResults processResult = ProcessGetMessageResults
				.getInstance();
		List<String> processTargetMSG = new ArrayList<String>();
		processTargetMSG.add("MSG");
		processTargetMSG.add("USR");
		processTargetMSG.add("PFL");
		processTargetMSG.add("SIG");
		processResult.registerListeners(processTargetMSG,
				MessageManager.getInstance());

		List<String> processTargetMoment = new ArrayList<String>();
		processTargetMoment.add("MNT");
		processResult.registerListeners(processTargetMoment,
				MomentsManager.getInstance());

		// middleware: add USR  message to broadcast(登入其他设备中斷回應)
		List<String> processTargetUSR = new ArrayList<String>();
		processTargetUSR.add("USR");
		processResult.registerListeners(processTargetUSR,
				BroadcastManager.getInstance());

		// Broadcast Receiver - Device
		List<String> processTargetUsrSig = new ArrayList<String>();
		processTargetUsrSig.add("USR");
		processTargetUsrSig.add("SIG");
		processResult.registerListeners(processTargetUsrSig,
				DeviceManager.getInstance());
		
		// check if it is SSO account
		if (NIMAccountManager.isSSOAccount()) {
			String accountType = Freepp.getConfig().getString("key.cur.account.type", null);
			SSOManager.getInstance().setSSOType(accountType);
		}

	}

}
