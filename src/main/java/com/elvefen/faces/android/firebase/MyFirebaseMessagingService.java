/*
 * Receives Firebase Cloud Messaging messages and handles them in two ways. A data payload's
 * "vdata" entry is parsed as JSON and, if it parses, is forwarded as a string extra to
 * FreeppBroadcastProcessService under ACTION_FIREBASE_RECV_MSG. A notification payload is shown as
 * a local notification that opens MainActivity when tapped. A message that carries both kinds of
 * payload is handled both ways.
 */
package com.elvefen.faces.android.firebase;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.system.FreeppBroadcastProcessService;
import com.elvefen.faces.android.ui.MainActivity;
import com.elvefen.faces.android.utility.FileLog;
import com.elvefen.faces.android.utility.Print;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Action set on the intent sent to FreeppBroadcastProcessService, so that service can tell
     * forwarded push content from other starts.
     */
    public static final String ACTION_FIREBASE_RECV_MSG = "com.quarovex.freeppmobile.android.firebase.receive.message";

    private static final String TAG = "MyFirebaseMsgService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Print.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            FileLog.log(TAG, "Message data payload: " + remoteMessage.getData());

            JSONObject voipData = null;
            try {
                // Only the "vdata" key is read; any other data keys are logged and then dropped.
                String vdata = remoteMessage.getData().get("vdata");
                if (vdata != null) {
                    voipData = new JSONObject(vdata);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if(null != voipData) {
                // Re-serialising the parsed object forwards normalised JSON text rather than the
                // raw string.
                String fcmMsg = voipData.toString();

                Intent i = new Intent(this, FreeppBroadcastProcessService.class);
                i.setAction(ACTION_FIREBASE_RECV_MSG);
                i.putExtra("receive.message.content", fcmMsg);
                // From Android O, starting a service while the app is in the background needs
                // startForegroundService, and the started service must then call startForeground
                // shortly afterwards.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(i);
                } else {
                    startService(i);
                }
            }
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Print.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());

            sendNotification(remoteMessage.getNotification().getBody());

        }
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private void sendNotification(String messageBody) {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP brings an existing MainActivity to the front and removes the activities above
        // it, instead of stacking a new copy on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets this pending intent be fired only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.app_logo)
                .setContentTitle(getString(R.string.STRID_000_039))
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // With a fixed ID of 0, each new message replaces the notification already shown instead
        // of adding another.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
}
