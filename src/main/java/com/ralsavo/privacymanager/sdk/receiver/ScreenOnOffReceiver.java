/*
 * Pauses app-lock monitoring while the screen is off and resumes it when the screen turns on, by
 * calling AppLockService's static stop and start methods for those two broadcasts.
 */
package com.ralsavo.privacymanager.sdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralsavo.privacymanager.sdk.service.AppLockService;
import com.ralsavo.utility.LCLog;

public class ScreenOnOffReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            LCLog.d("onReceive: "+intent.getAction());
            // Any other action falls through both branches and does nothing.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                // 螢幕關閉
                AppLockService.stopService();
            }
            else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                // 螢幕打開
                AppLockService.startService();
            }
        }
    }

}
