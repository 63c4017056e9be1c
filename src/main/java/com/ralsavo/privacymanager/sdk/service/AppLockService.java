/*
 * Runs an AppLockThread to watch which app is in front and, when the thread reports a locked
 * package, opens the host app's lock activity. The fields are static so the screen receiver and
 * other callers can start, stop or unlock monitoring without an instance, which means the static
 * methods rely on onCreate having set the context and handler first. The lock activity's class
 * name arrives as a start extra and is saved to shared preferences for later lookups.
 */
package com.ralsavo.privacymanager.sdk.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import com.ralsavo.privacymanager.sdk.receiver.ScreenOnOffReceiver;
import com.ralsavo.utility.SharedPrefMgr;

public class AppLockService extends Service {

    public static final String INTENT_BUNDLE_CALSSNAME_STR = "className";

    private static Handler handler;
    private static Context context;
    private static String packageName;
    private static String className;
    private static ScreenOnOffReceiver screenOnOffReceiver;
    private static AppLockThread appLockThread;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        // Bound to the main thread where onCreate runs, so lock launches and the thread's reposted
        // polling passes both run there.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                Bundle bundle = msg.getData();
                if (bundle != null) {
                    // 顯示鎖定畫面
                    if (bundle.getBoolean(AppLockThread.BUNDLE_RESULT_LOCK_BOO)) {
                        packageName = bundle.getString(AppLockThread.BUNDLE_PACKAGE_NAME_STR);
                        showLockActivity();
                    }

                    // 背景執行緒發生錯誤，須重啟
                    if (bundle.getBoolean(AppLockThread.BUNDLE_NEED_RESTART_BOO)) {
                        // Clearing the reference makes startService build a new thread rather than
                        // reuse the failed one.
                        stopService();
                        appLockThread = null;
                        startService();
                    }
                }
            }
        };

        screenOnOffReceiver = new ScreenOnOffReceiver();
        IntentFilter screenOnOffReceiverIntentFilter = new IntentFilter();
        screenOnOffReceiverIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenOnOffReceiverIntentFilter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(screenOnOffReceiver, screenOnOffReceiverIntentFilter);

        startService();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            className = intent.getStringExtra(INTENT_BUNDLE_CALSSNAME_STR);

            if (!TextUtils.isEmpty(className)) {
                SharedPrefMgr.saveSharedPref(context, "PrivacyManagerAppLockLockClassName", className, "PrivacyManagerCategory");
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(screenOnOffReceiver);
        stopService();
        handler.removeCallbacksAndMessages(null);
    }

    private void showLockActivity() {
        try {
            // Read from preferences rather than from the field, so a class name saved on an
            // earlier start is still used.
            className = SharedPrefMgr.loadSharedPref(context, "PrivacyManagerAppLockLockClassName", null, "PrivacyManagerCategory");

            if (!TextUtils.isEmpty(className)) {
                Intent lockActivity = new Intent(this, Class.forName(className));

                // NEW_TASK is needed to start an activity from a service context.
                lockActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                startActivity(lockActivity);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getLockPackageName() {
        return packageName;
    }

    /**
     * Suppresses lock requests until the thread next sees the launcher in front, which resets the
     * flag.
     */
    public static void unLock() {
        AppLockThread.isUnlock = true;
    }

    public static void startService() {

        if (appLockThread == null) {
            appLockThread = new AppLockThread(context, handler);
        }

        // A thread that is already running or finished is left alone, since starting it a second
        // time would throw.
        if (appLockThread.getState() == Thread.State.NEW) {
            appLockThread.start();
        }
    }

    public static void stopService() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            return;

        // Removing queued callbacks ends the repeating postDelayed passes that run() schedules.
        handler.removeCallbacks(appLockThread);
        appLockThread = null;
    }

}
