/*
 * Passed to bindService for DaemonService. On connect it stores the daemon's interface proxy and
 * publishes itself as Freepp.serviceConnection. On disconnect it clears that field, so
 * FreeppLoaderService restarts and rebinds the daemon on its next intent.
 */
package com.elvefen.faces.android.system;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.elvefen.faces.android.utility.FileLog;

public class UiServiceConnection implements ServiceConnection {
	private String TAG = this.getClass().getSimpleName();

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		FileLog.log(TAG, "onServiceConnected");
		Freepp.daemInterface = DaemonServiceInterface.Stub.asInterface(binder);
		Freepp.serviceConnection = this;
		FileLog.log("UiServiceConnection", "Freepp.serviceConnection=" + (Freepp.serviceConnection != null));
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		FileLog.log(TAG, "onServiceDisconnected");
		Freepp.serviceConnection = null;
	}
}
