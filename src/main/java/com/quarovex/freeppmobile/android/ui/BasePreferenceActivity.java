/*
 * Base for preference screens that close themselves on logout or when the system locale changes.
 * onCreate registers the activity as the logout listener and registers a receiver for locale
 * changes, and onDestroy releases both.
 */
package com.quarovex.freeppmobile.android.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.text.TextUtils;

import com.quarovex.freeppmobile.android.manager.LogoutManager;
import com.quarovex.freeppmobile.android.manager.impl.LogoutManagerImpl;

public class BasePreferenceActivity extends PreferenceActivity implements LogoutManager.LogoutListener{
    
    private BroadcastReceiver mReceiver;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogoutManagerImpl.getInstance().setLogoutListener(this);
        mReceiver = new BaseReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_LOCALE_CHANGED);
        registerReceiver(mReceiver, filter);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogoutManagerImpl.getInstance().cancelLogoutListener(this);
        // The receiver registered in onCreate has to be released here, or the registration
        // outlives the activity.
        unregisterReceiver(mReceiver);
    }
    
    @Override
    public void onFreeppLogout() {
        // Skips the call when the activity is already on its way out, so a logout arriving during
        // finishing does not finish it twice.
        if(!this.isFinishing()){
            this.finish();            
        }
    }
    
    private class BaseReceiver extends BroadcastReceiver{        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The empty check keeps equals from running on a null action.
            if (!TextUtils.isEmpty(action) && action.equals(Intent.ACTION_LOCALE_CHANGED)) {
                BasePreferenceActivity.this.finish();
            }
        }  
    }
    
}
