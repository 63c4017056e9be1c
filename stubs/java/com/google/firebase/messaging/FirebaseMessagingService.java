// Stand-in for Firebase Cloud Messaging's service (Google's repository is not reachable here): a plain
// Service that no push ever reaches; onMessageReceived runs only when something in the app calls it.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
