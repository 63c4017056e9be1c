/*
 * Sends push-connection commands to the daemon through the binder interface held in Freepp, each
 * as a numeric code with an optional Bundle. Both createClient forms check the push server address
 * and own number, look up the account, and send code 8005 with ip, port as text and the account's
 * freeppId. One form takes those values as arguments; the other reads them from DaemonConfig.
 * connect, reconnect and ping restart and rebind the daemon service when no connection is recorded
 * or the call fails.
 */
package com.quarovex.freeppmobile.android.push.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;

import com.quarovex.freeppmobile.android.config.DaemonConfig;
import com.quarovex.freeppmobile.android.entity.Account;
import com.quarovex.freeppmobile.android.manager.impl.AccountManager;
import com.quarovex.freeppmobile.android.system.ConfigKey;
import com.quarovex.freeppmobile.android.system.DaemonService;
import com.quarovex.freeppmobile.android.system.DaemonServiceConnection;
import com.quarovex.freeppmobile.android.system.Freepp;
import com.quarovex.freeppmobile.android.utility.FileLog;
import com.quarovex.freeppmobile.android.utility.Print;

public class FpsOperator {
	private static final String TAG = "FpsOperator";

	public static void createClient(String fpsIp, int fpsPort, String ownNumber) {

		Print.i(TAG, "create client");
		if (TextUtils.isEmpty(fpsIp)) {
			Print.w(TAG, "FpsIp was null, so error!!!");
			return;
		}
		if (TextUtils.isEmpty(ownNumber)) {
			Print.w(TAG, "OwnNumber was null, so error!!!");
			return;
		}

		// serviceConnection is set by DaemonServiceConnection when a bind completes and cleared on
		// disconnect. While it is null, createClient sends nothing and, unlike connect, tries no
		// restart.
		if (Freepp.serviceConnection != null) {

			Account account = AccountManager.getInstance().queryAccountFromDb(ownNumber);
			if (null != account) {

				Bundle parameter = new Bundle();
				parameter.putString("ip", fpsIp);
				// The port is sent as text; for example, 5222 becomes "5222".
				parameter.putString("port", Integer.toString(fpsPort));
				parameter.putString("id", account.freeppId);
				try {
					// 8005: create the push client in the daemon
					Freepp.daemInterface.sendMessage(8005, 0, parameter);
				} catch (RemoteException e) {
					Print.i("Freepp", "Fps Connect Failed");
				}
			} else {
				// A number with no stored account is written to the file log, and nothing is sent.
				FileLog.log_w(TAG, "createClient queryAccountFromDb was null , ownNumber = " + ownNumber);
			}
		}
	}

	public static void createClient() {

		Print.i(TAG, "create client");
		String fpsIp = DaemonConfig.getInstance().getString(ConfigKey.KEY_FPS_IP, null);
		// A missing port reads as 0 and is not checked, so it goes out as "0".
		int fpsPort = DaemonConfig.getInstance().getInt(ConfigKey.KEY_FPS_PORT, 0);
		String ownNumber = DaemonConfig.getInstance().getString(ConfigKey.KEY_CUR_ACCOUNT_E164, null);
		if (TextUtils.isEmpty(fpsIp)) {
			Print.w(TAG, "FpsIp was null, so error!!!");
			return;
		}
		if (TextUtils.isEmpty(ownNumber)) {
			Print.w(TAG, "OwnNumber was null, so error!!!");
			return;
		}

		if (Freepp.serviceConnection != null) {

			Account account = AccountManager.getInstance().queryAccountFromDb(ownNumber);
			if (null != account) {

				Bundle parameter = new Bundle();
				parameter.putString("ip", fpsIp);
				parameter.putString("port", Integer.toString(fpsPort));
				parameter.putString("id", account.freeppId);
				try {
					// 8005: create the push client in the daemon
					Freepp.daemInterface.sendMessage(8005, 0, parameter);
				} catch (RemoteException e) {
					Print.i("Freepp", "Fps Connect Failed");
				}
			} else {
				FileLog.log_w(TAG, "createClient queryAccountFromDb was null , ownNumber = " + ownNumber);
			}
		}
	}

	/**
	 * connect, disconnect, reconnect and ping send codes 8001, 8003, 8004 and 8002 respectively,
	 * all with no Bundle.
	 */
	public static void connect() {

		Print.i(TAG, "connect");
		if (Freepp.serviceConnection != null) {
			Message msg = new Message();
			msg.what = 8001;
			try {
				Freepp.daemInterface.sendMessage(8001, 0, null);
			} catch (RemoteException e) {
				Print.i("Freepp", "Fps Connect Failed");
				restartDaemonService();
			}
		} else {
			restartDaemonService();
		}
	}

	public static void disconnect() {

		Print.i(TAG, "disconnect");
		if (Freepp.serviceConnection != null) {
			try {
				// A failed disconnect is only logged; no restart follows.
				Freepp.daemInterface.sendMessage(8003, 0, null);
			} catch (RemoteException e) {
				Print.i("Freepp", "Fps Disconnect Failed");
			}
		}
	}

	public static void reconnect() {

		Print.i(TAG, "reconnect");
		if (Freepp.serviceConnection != null) {

			try {
				Freepp.daemInterface.sendMessage(8004, 0, null);
			} catch (RemoteException e) {
				Print.i("Freepp", "Fps Reconnect Failed");
				restartDaemonService();
			}
		} else {
			restartDaemonService();
		}
	}

	public static void ping() {
		Print.i(TAG, "ping");
		if (Freepp.serviceConnection != null) {
			try {
				Freepp.daemInterface.sendMessage(8002, 0, null);
			} catch (RemoteException e) {
				Print.i("Freepp", "Ping Fps Failed");
				restartDaemonService();
			}
		} else {
			restartDaemonService();
		}

	}

	/**
	 * Stops and restarts the service, then binds a fresh DaemonServiceConnection. Its
	 * onServiceConnected re-creates and connects the push client when a stored account has a
	 * password.
	 */
	private static void restartDaemonService() {
		Print.i(TAG, "restartDaemonService");
		Intent service = new Intent(Freepp.context, DaemonService.class);
		Freepp.context.stopService(service);

		Freepp.context.startService(service);

		Freepp.context.bindService(new Intent(Freepp.context, DaemonService.class), new DaemonServiceConnection(),
				Context.BIND_AUTO_CREATE);
	}
}
