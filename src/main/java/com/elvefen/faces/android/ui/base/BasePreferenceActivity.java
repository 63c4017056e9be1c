/*
 * Preference-screen base activity with the same lifecycle duties as the other base activities. In
 * onCreate it registers itself with LogoutManagerImpl and registers a locale-change receiver, and
 * in onDestroy it removes both. It finishes when logout is reported or the system locale changes,
 * and it shows no dialogs and handles no error messages.
 */
package com.elvefen.faces.android.ui.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.text.TextUtils;

import com.elvefen.faces.android.manager.LogoutManager;
import com.elvefen.faces.android.manager.impl.LogoutManagerImpl;

public class BasePreferenceActivity extends PreferenceActivity implements LogoutManager.LogoutListener
{
    private BroadcastReceiver mReceiver;
    

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        LogoutManagerImpl.getInstance().setLogoutListener(this);
        
        mReceiver = new BaseReceiver();
        IntentFilter mFilterList = new IntentFilter();
        mFilterList.addAction(Intent.ACTION_LOCALE_CHANGED);
        this.registerReceiver(mReceiver, mFilterList);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Undoes both onCreate registrations; unregisterReceiver throws IllegalArgumentException
        // unless the receiver was registered first.
        LogoutManagerImpl.getInstance().cancelLogoutListener(this);
        this.unregisterReceiver(mReceiver);
    }
    
    @Override
    public void onFreeppLogout()
    {
        // Returns without calling finish a second time when the activity is already closing.
        if (isFinishing())
        {
            // already finish
            return;
        }

        finish();
    }

    
    private class BaseReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (TextUtils.isEmpty(action))
            {
                return;
            }

            if (action.equals(Intent.ACTION_LOCALE_CHANGED))
            {
                finish();
            }
        }

    }
}
