/*
 * Receives the daemon service binder, publishes it and this connection through Freepp's static
 * fields, and then restores the push session. When the stored own number maps to an account with a
 * password, it sets the call account and caller id, then creates and connects the push client.
 */
package com.quarovex.freeppmobile.android.system;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.text.TextUtils;

import com.quarovex.freeppmobile.android.call.CallUtil;
import com.quarovex.freeppmobile.android.call.IaxOperator;
import com.quarovex.freeppmobile.android.config.DaemonConfig;
import com.quarovex.freeppmobile.android.entity.Account;
import com.quarovex.freeppmobile.android.manager.impl.AccountManager;
import com.quarovex.freeppmobile.android.push.service.FpsOperator;
import com.quarovex.freeppmobile.android.utility.FileLog;
import com.quarovex.freeppmobile.android.utility.Print;

public class DaemonServiceConnection implements ServiceConnection {

    private String TAG = getClass().getSimpleName();

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {

        Print.i("Freepp", "onServiceConnected");
        // Must be set before FpsOperator.createClient below, which sends nothing while this field
        // is null.
        Freepp.serviceConnection = this;

        Freepp.daemInterface = DaemonServiceInterface.Stub.asInterface(service);

        String ownnumber = DaemonConfig.getInstance().getString(ConfigKey.KEY_CUR_ACCOUNT_E164, null);

        if (TextUtils.isEmpty(ownnumber)) {
            FileLog.log_w(TAG, "Daemon Application ,but ownnumber was null.");
        } else {
            Account account = AccountManager.getInstance().queryAccountFromDb(ownnumber);
            if (account != null && !TextUtils.isEmpty(account.userPassword)) {

                CallUtil.setAccount(account);

                IaxOperator.setCallerId();

                FpsOperator.createClient();

                FpsOperator.connect();
            } else {
                FileLog.log_w(TAG, "Daemon Application ,but query account was null.");
            }
        }

    }

    @Override
    public void onServiceDisconnected(ComponentName name) {

        Print.i("Freepp", "onServiceDisconnected");
        // Once this is cleared, FpsOperator's connect, reconnect and ping restart the service
        // instead of calling the binder; daemInterface itself is left as it was.
        Freepp.serviceConnection = null;
    }

}
