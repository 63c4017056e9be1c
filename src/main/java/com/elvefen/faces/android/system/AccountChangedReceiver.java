/*
 * Watches the system broadcast sent when device login accounts change. If an account name is saved
 * under the SSO config key and Util.getAccount can no longer find it, the saved name is cleared to
 * an empty string so it no longer points at a removed account.
 */
package com.elvefen.faces.android.system;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.Util;

public class AccountChangedReceiver extends BroadcastReceiver {

    private static final String TAG = AccountChangedReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        if (action.equals("android.accounts.LOGIN_ACCOUNTS_CHANGED")) {

            String savedAccount = Freepp.getConfig().getString("key.sso.account", "");
            Print.d(TAG, "Get login changed action " + savedAccount);
            // An empty saved name means there is nothing to check, so the account lookup is
            // skipped.
            if (!TextUtils.isEmpty(savedAccount)) {

                android.accounts.Account currentAccount = Util.getAccount(savedAccount);
                if (currentAccount == null) {
                    Freepp.getConfig().put("key.sso.account", "");
                } else {
                    Print.d(TAG, "Get account not null ");
                }
            }
        }
    }

}
