/*
 * Receives the daemon binder and stores its proxy, together with this connection, in the static
 * fields of Freepp that UiOtherOperator checks before every remote call.
 */
package com.quarovex.freeppmobile.android.system;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.quarovex.freeppmobile.android.utility.FileLog;

public class UiServiceConnection implements ServiceConnection {

	private String TAG = getClass().getSimpleName();
	
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		FileLog.log(TAG, "onServiceConnected");
		Freepp.daemInterface = DaemonServiceInterface.Stub.asInterface(service);
		Freepp.serviceConnection = this;
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		FileLog.log(TAG, "onServiceDisconnected");
		// Only the connection field is cleared. The old proxy stays in daemInterface, but callers
		// skip it while serviceConnection is null.
		Freepp.serviceConnection = null;
	}

}
