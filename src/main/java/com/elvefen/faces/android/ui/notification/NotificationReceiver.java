/*
 * Turns each broadcast named in NotificationBroadcast into calls on the INotificationManager
 * singleton. Show actions pass the whole intent so the manager has its extras, hide actions pass a
 * fixed number per notification kind, and hide-all issues several hides in a row. No state is kept
 * between broadcasts.
 */
package com.elvefen.faces.android.ui.notification;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elvefen.faces.android.utility.Print;

public class NotificationReceiver extends BroadcastReceiver {
    
    /**
     * TAG is the simple name of the platform Notification class rather than this receiver, so log
     * lines from here carry that name.
     */
    private static final String TAG = Notification.class.getSimpleName();
    
    @Override
    public void onReceive(Context context, Intent i) {
        
        INotificationManager manager = INotificationManager.getInstance();
        String action = i.getAction();
        // The action is logged before the switch, so actions with no case still appear in the log.
        Print.i(TAG, action);
        
        // A switch on a String calls hashCode and equals on it, so an intent with a null action
        // throws NullPointerException here. An action with no case does nothing.
        switch (action) {
            case NotificationBroadcast.ACTION_SHOW_OUTGOING_CALL_NOTIFICATION:
                // Outgoing, new-call and connected show actions all reach this method with their
                // intent, so the intent itself is what tells them apart.
                manager.showCallNotificationByState(i);
                break;
                
            case NotificationBroadcast.ACTION_HIDE_OUTGOING_CALL_NOTIFICATION:
                // Each hide number is fixed per kind: 10 outgoing, 1 new call, 2 connected, 4
                // missed, 5 video, 3 message, 7 familiar, 8 invitation, 9 new friend, 11 find
                // device, 12 unbind device.
                manager.hideNotifacation(10);
                break;
                
            case NotificationBroadcast.ACTION_SHOW_NEW_CALL_NOTIFICATION:
                manager.showCallNotificationByState(i);
                break;
                
            case NotificationBroadcast.ACTION_HIDE_NEW_CALL_NOTIFICATION:
                manager.hideNotifacation(1);
                break;
                
            case NotificationBroadcast.ACTION_SHOW_CALL_NOTIFICATION:
                manager.showCallNotificationByState(i);
                break;
                
            case NotificationBroadcast.ACTION_HIDE_CALL_NOTIFICATION:
                manager.hideNotifacation(2);
                break;
                
            case NotificationBroadcast.ACTION_SHOW_MISSED_CALL_NOTIFICATION:
                manager.showMissedCallNotifacation(i);
                break;
                
            case NotificationBroadcast.ACTION_HIDE_MISSED_CALL_NOTIFICATION:
                manager.hideNotifacation(4);
                break;
                
            case NotificationBroadcast.ACTION_SHOW_VIDEO_NOTIFICATION:
                manager.showInVideoNotification(i);
                break;
                
            case NotificationBroadcast.ACTION_HIDE_VIDEO_NOTIFICATION:
                manager.hideNotifacation(5);
                break;
                
            case NotificationBroadcast.ACTION_SHOW_MMS_NOTIFICATION:
                manager.showMmsNotifacation(i);
                break;
                
            case NotificationBroadcast.ACTION_HIDE_MMS_NOTIFICATION:
                manager.hideNotifacation(3);
                break;
            case NotificationBroadcast.ACTION_HIDE_ALL_NOTIFICATION:
                // Hides run in the order 4, 3, 2, 1, 5. Numbers 10, 7, 8, 9, 11 and 12 are not
                // touched by hide-all.
                manager.hideNotifacation(4);
                manager.hideNotifacation(3);
                manager.hideNotifacation(2);
                manager.hideNotifacation(1);
                manager.hideNotifacation(5);
                break;
                
            case NotificationBroadcast.ACTION_SHOW_FAMILIAR_NOTIFICATION:
                manager.showFamiliarNotifacation(i);
                break;
                
            case NotificationBroadcast.ACTION_HIDE_FAMILIAR_NOTIFICATION:
                manager.hideNotifacation(7);
                break;
                
            case NotificationBroadcast.ACTION_SHOW_INVITATION_NOTIFICATION:
                manager.showNewInvitation(i);
                break;
                
            case NotificationBroadcast.ACTION_HIDE_INVITATION_NOTIFICATION:
                manager.hideNotifacation(8);
                break;
            
            case NotificationBroadcast.ACTION_SHOW_NEW_FRIEND_NOTIFICATION:
                manager.showNewFriend(i);
                break;
                
            case NotificationBroadcast.ACTION_HIDE_NEW_FRIEND_NOTIFICATION:
                manager.hideNotifacation(9);
                break;
                
            case NotificationBroadcast.ACTION_SHOW_FIND_DEVICE_NOTIFICATION:
                manager.showFindNewDevice(i);
                break;
                
            case NotificationBroadcast.ACTION_HIDE_FIND_DEVICE_NOTIFICATION:
                manager.hideNotifacation(11);
                break;
                
            case NotificationBroadcast.ACTION_SHOW_UNBIND_DEVICE_NOTIFICATION:
                manager.showUnbindDevice(i);
                break;
                
            case NotificationBroadcast.ACTION_HIDE_UNBIND_DEVICE_NOTIFICATION:
                manager.hideNotifacation(12);
                break;
                
            case NotificationBroadcast.ACTION_MOMENT_ADD_NOTIFICATION:
                // The moment action is show-only; there is no hide case for it.
                manager.showMomentAddNotification(i);
                break;
               
        }
    }
}
