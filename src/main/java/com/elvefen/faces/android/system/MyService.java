/*
 * Runs a service only long enough to show a foreground notification. onCreate stores the instance,
 * enters the foreground under id 10 on a silent "work" channel, then asks to stop. onDestroy
 * leaves the foreground and removes the notification.
 */
package com.elvefen.faces.android.system;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class MyService extends Service {
    public static final String TAG = "MyService";
    public static MyService instance;

    @Override
    @RequiresApi(api = Build.VERSION_CODES.O)
    public void onCreate() {
        super.onCreate();
        instance = this;
        startForeground(this);
        // 停止MyService，让系统回收
        MyService.this.stopSelf();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "onDestroy:   stopForeground" );
        stopForeground(true);
    }
    @RequiresApi(api = Build.VERSION_CODES.O)
    public void startForeground(Service service) {
        String NOTIFICATION_CHANNEL_ID = "work";
        String channelName = "Background process";
        int importance = NotificationManager.IMPORTANCE_NONE;
        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, importance);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);
        Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID).build();
        startForeground(10, notification);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
