/*
 * A BroadcastReceiver that routes each NotificationBroadcast action to INotificationManager. Show
 * actions pass the whole Intent through so its extras reach the notification builder, and hide
 * actions cancel the matching id. Any other action is only logged.
 */
package com.quarovex.freeppmobile.android.ui.notification;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quarovex.freeppmobile.android.utility.Print;

public class NotificationReceiver extends BroadcastReceiver {

    /**
     * Uses the Notification class's simple name, so this receiver's logs appear under
     * "Notification".
     */
    private static final String TAG = Notification.class.getSimpleName();
    private INotificationManager iNotificationManager;
    
    @Override
    public void onReceive(Context context, Intent intent) {
        // Fetched on every broadcast; the field only holds the singleton for the current call.
        iNotificationManager = INotificationManager.getInstance();
        String action = intent.getAction();
        Print.i(TAG, action);
        // Actions are exact string matches tested in order, and at most one branch runs.
        if (action.equals(NotificationBroadcast.ACTION_SHOW_NEW_CALL_NOTIFICATION)) {
            
            iNotificationManager.showNewCallNotification(intent);
            
        } else if (action.equals(NotificationBroadcast.ACTION_HIDE_NEW_CALL_NOTIFICATION)) {
            
            iNotificationManager.hideNotifacation(INotificationManager.ID_NEW_CALL);
        } else if (action.equals(NotificationBroadcast.ACTION_SHOW_CALL_NOTIFICATION)) {
            
            iNotificationManager.showInCallNotification(intent);
        } else if (action.equals(NotificationBroadcast.ACTION_HIDE_CALL_NOTIFICATION)) {
            
            iNotificationManager.hideNotifacation(INotificationManager.ID_IN_CALL);
        } else if (action.equals(NotificationBroadcast.ACTION_SHOW_MMS_NOTIFICATION)) {
            
            iNotificationManager.showMmsNotifacation(intent);
        } else if (action.equals(NotificationBroadcast.ACTION_HIDE_MMS_NOTIFICATION)) {
            
            iNotificationManager.hideNotifacation(INotificationManager.ID_MMS);
        } else if (action.equals(NotificationBroadcast.ACTION_SHOW_MISSED_CALL_NOTIFICATION)) {
            
            iNotificationManager.showMissedCallNotifacation(intent);
        } else if (action.equals(NotificationBroadcast.ACTION_HIDE_MISSED_CALL_NOTIFICATION)) {
            
            iNotificationManager.hideNotifacation(INotificationManager.ID_MISSED_CALL);
        } else if (action.equals(NotificationBroadcast.ACTION_HIDE_ALL_NOTIFICATION)) {
            // Cancels the five ids directly. Calling hideAllNotifcation here would only send this
            // same action again.
            iNotificationManager.hideNotifacation(INotificationManager.ID_MISSED_CALL);
            iNotificationManager.hideNotifacation(INotificationManager.ID_MMS);
            iNotificationManager.hideNotifacation(INotificationManager.ID_IN_CALL);
            iNotificationManager.hideNotifacation(INotificationManager.ID_NEW_CALL);
            iNotificationManager.hideNotifacation(INotificationManager.ID_VIDEO_CALL);
        } else if (action.equals(NotificationBroadcast.ACTION_SHOW_VIDEO_NOTIFICATION)) {
            
            iNotificationManager.showInVideoNotification(intent);
        } else if (action.equals(NotificationBroadcast.ACTION_HIDE_VIDEO_NOTIFICATION)) {
            
            iNotificationManager.hideNotifacation(INotificationManager.ID_VIDEO_CALL);
        }
    }
}
