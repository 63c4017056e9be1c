/*
 * Reports a successful message fetch to the daemon service through Freepp.daemInterface, and
 * restarts and rebinds that service when no connection is recorded or the remote call fails. In
 * either failure case no retry of the send follows; the message is dropped, and the new binding
 * only takes effect for later calls.
 */
package com.elvefen.faces.android.system;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import com.elvefen.faces.android.utility.Print;

public class OtherOperator implements OtherMessage{
	private static final String TAG = OtherOperator.class.getSimpleName();

	public static void getMessageSucess() {
		if (Freepp.serviceConnection != null) {
			try {
                Freepp.daemInterface.sendMessage(GET_MESSAGE_SUCCESS, 0, null);
            } catch (RemoteException e) {
                Print.i(TAG, "Ping Fps Failed");
                restartDaemonService();
            }
		} else {
			restartDaemonService();
		}
	}

    /**
     * Stopping before starting forces a fresh service instance, and the new
     * DaemonServiceConnection binding with BIND_AUTO_CREATE creates the service again if it is not
     * running.
     */
    private static void restartDaemonService() {
        Print.i(TAG, "restartDaemonService");
        Intent daemonService = new Intent(Freepp.context, DaemonService.class);
        Freepp.context.stopService(daemonService);
        Freepp.context.startService(daemonService);
        Freepp.context.bindService(new Intent(Freepp.context, DaemonService.class),new DaemonServiceConnection(),Context.BIND_AUTO_CREATE);
    }
}
