/*
 * Static helpers that drive the socket connection inside DaemonService by sending message codes
 * through Freepp.daemInterface. Start and stop send only when Freepp.serviceConnection is
 * non-null, and start also needs a current account. When a send fails, the daemon service is
 * started (as a foreground service on API 26+) and bound again. sendMsgByDaemonService first
 * checks the time of the last pong and restarts the service when that is stale and no matching
 * running task is found, then tries the send anyway.
 */
package com.elvefen.faces.android.push.service;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;

import com.elvefen.faces.android.manager.nim.NIMAccountManager;
import com.elvefen.faces.android.system.DaemonService;
import com.elvefen.faces.android.system.DaemonServiceConnection;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.system.UiServiceConnection;
import com.elvefen.faces.android.utility.FileLog;
import com.elvefen.faces.android.utility.Print;
import com.muzhi.camerasdk.utils.AppUtils;

public class WebSocketOperator {
	private static final String TAG = "WebSocketOperator";

	/**
	 * Start the WebSocket Service, and connect to the server.
	 */
	public static void startWebSocketService() {
		if(Freepp.serviceConnection != null) {
			if (NIMAccountManager.getInstance().getCurrentAccount() != null) {
				try {
					// A failed remote call is not retried here; the service is restarted and
					// rebound instead.
					Freepp.daemInterface.sendMessage(
							WebSocketOperateMessage.MSG_START_WEBSOCKET_SVC, 0, null);
				} catch (RemoteException e) {
					Print.i("Freepp", "Websocket Connect Failed, restart daemon service.");
					restartDaemonService();
				}
			} else {
				FileLog.log_w(TAG, "startWebSocketService queryAccountFromDb was null , owner uid = " + Freepp.getConfig().getString("key.user.id", ""));
			}
		}
	}
	
	/**
	 * Stop the WebSocket Service, disconnect to the server.
	 */
	public static void stopWebSocketService() {
		Print.i(TAG, "stopWebSocketService()");
		if(Freepp.serviceConnection != null){
			try {
				Freepp.daemInterface.sendMessage(
						WebSocketOperateMessage.MSG_STOP_WEBSOCKET_SVC, 0, null);
			} catch (RemoteException e) {
				Print.i("Freepp", "Fps Disconnect Failed");
			}
		}
	}
	
	private static void restartDaemonService() {
		Print.i(TAG, "restartDaemonService()");
		Intent intentService = new Intent(Freepp.context, DaemonService.class);
		if(Build.VERSION.SDK_INT >= 26) {
			Freepp.context.startForegroundService(intentService);
		} else {
			Freepp.context.startService(intentService);
		}

		// The start above lets the service outlive this binding; the binding hands
		// DaemonServiceConnection its connection callbacks.
		Freepp.context.bindService(new Intent(Freepp.context, DaemonService.class), new DaemonServiceConnection(), Context.BIND_AUTO_CREATE);
		FileLog.log(TAG, "restartDaemonService："+"启动DaemonService");
	}

	public static void restartAndBindDaemonService() {
		FileLog.log(TAG, "restartAndBindDaemonService："+"启动DaemonService");
		Intent intentService = new Intent(Freepp.context, DaemonService.class);
		if(Build.VERSION.SDK_INT >= 26) {
			Freepp.context.startForegroundService(intentService);
		} else {
			Freepp.context.startService(intentService);
		}

		Intent uiService = new Intent(Freepp.context, DaemonService.class);
		// Both connection objects bind to the same service, and each gets its own connection
		// callbacks.
		Freepp.context.bindService(uiService , new UiServiceConnection(), Context.BIND_AUTO_CREATE);
		Freepp.context.bindService(uiService , new DaemonServiceConnection(), Context.BIND_AUTO_CREATE);
	}

	public static void sendMsgByDaemonService(int what, int arg1, Bundle bundle) {
		long currentTime = System.currentTimeMillis();
		// Allowed silence is one ping interval plus 10 s: 55000 + 10000 = 65000 ms after the last
		// pong.
		int pingTimeout = PingUtil.PING_INTERVAL + 10 * 1000;
		if(currentTime > Freepp.lastPongTime + pingTimeout) {
			boolean daemonServiceIsRunning = AppUtils.isRunningTaskExist(Freepp.context, "com.quarovex.freeppmobile.android.daemon");
			FileLog.log(TAG, "websocket pong超时, daemonServiceIsRunning = " + daemonServiceIsRunning);
			if(!daemonServiceIsRunning) {
				restartAndBindDaemonService();
			}
		}
		// Any exception, not only RemoteException, triggers a restart and rebind.
		try {
			Freepp.daemInterface.sendMessage(what, arg1, bundle);
		} catch(Exception e) {
			FileLog.log(TAG, "DaemonService sendMessage :: Exception =" + e.getMessage());
			restartAndBindDaemonService();
			e.printStackTrace();
		}
	}
}
