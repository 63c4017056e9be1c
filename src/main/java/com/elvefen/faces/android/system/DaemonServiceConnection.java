/*
 * ServiceConnection used to bind to DaemonService: on connect it stores itself and the
 * DaemonServiceInterface for the binder in static Freepp fields, then starts the WebSocket only
 * when a current account with a profile id exists. On disconnect only the connection field is
 * cleared.
 */
package com.elvefen.faces.android.system;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.text.TextUtils;

import com.elvefen.faces.android.entity.nim.NIMAccount;
import com.elvefen.faces.android.manager.nim.NIMAccountManager;
import com.elvefen.faces.android.push.service.WebSocketOperator;
import com.elvefen.faces.android.utility.FileLog;

public class DaemonServiceConnection implements ServiceConnection{
	
	private String TAG = this.getClass().getSimpleName();

	public void onServiceConnected(ComponentName name, IBinder service) {
		FileLog.log(TAG, "onServiceConnected");
		Freepp.serviceConnection = this;
		// asInterface yields the service's own stub when bound in-process, else a proxy.
		Freepp.daemInterface = DaemonServiceInterface.Stub.asInterface(service);
		NIMAccount currentAccount = NIMAccountManager.getInstance().getCurrentAccount();
		if (currentAccount == null || TextUtils.isEmpty(currentAccount.getProfileId())) {
			FileLog.log_w(TAG, "Daemon Application ,but query account was null.");
		}
		else {
			WebSocketOperator.startWebSocketService();// only start websocket when daemon-service connected.
		}
	}

	public void onServiceDisconnected(ComponentName name) {
		FileLog.log(TAG, "onServiceDisconnected");
		Freepp.serviceConnection = null;
	}
}
