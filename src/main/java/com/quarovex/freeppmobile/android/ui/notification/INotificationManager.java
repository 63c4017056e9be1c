/*
 * A singleton, created on first use, that builds and posts status-bar notifications for an
 * incoming call, an ongoing voice call, an ongoing video call, a new message and a missed call.
 * Each kind has its own fixed id, so posting again replaces the previous one and hiding cancels by
 * that id. The show methods read extras from the Intent using keys in NotificationBroadcast. For
 * calls they show the contact's display name when ContactManagerImpl finds one, else the raw
 * number, and they wrap an activity Intent in a PendingIntent. Call notifications are ongoing and
 * cannot be cleared; message and missed-call ones clear when tapped, and message ones also get
 * light and, depending on phone state and ringer mode, sound and vibration.
 */
package com.quarovex.freeppmobile.android.ui.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.entity.Contact;
import com.quarovex.freeppmobile.android.manager.impl.ContactManagerImpl;
import com.quarovex.freeppmobile.android.system.Freepp;
import com.quarovex.freeppmobile.android.system.UiOtherOperator;
import com.quarovex.freeppmobile.android.ui.MainActivity;
import com.quarovex.freeppmobile.android.ui.call.CallActivity;
import com.quarovex.freeppmobile.android.ui.call.IncomingCallActivity;
import com.quarovex.freeppmobile.android.ui.call.VideoCallActivity;
import com.quarovex.freeppmobile.android.utility.AudioHelper;
import com.quarovex.freeppmobile.android.utility.Print;

public class INotificationManager {
    public static final String TAG = INotificationManager.class.getSimpleName();
    
    /**
     * One id per kind; notify with an id already shown replaces that notification, and
     * hideNotifacation cancels by the same id.
     */
    public static final int ID_NEW_CALL = 1;
    public static final int ID_IN_CALL = 2;
    public static final int ID_MMS = 3;
    public static final int ID_MISSED_CALL = 4;
    public static final int ID_VIDEO_CALL = 5;
    /**
     * Built from Freepp.context on the first getInstance call and reused afterwards.
     */
    private static INotificationManager instance;
    private Context context;
    private NotificationManager notificationManager;
    /**
     * Overwritten by showNewCallNotification and showMmsNotifacation; the other show methods build
     * their own local Notification.
     */
    private Notification notification;
    /**
     * Holds whichever PendingIntent the latest show call built; each call replaces it.
     */
    private PendingIntent pendingIntent;

    private INotificationManager(Context argContext) {
        context = argContext;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notification = new NotificationCompat.Builder(context).build();
    }

    public static INotificationManager getInstance() {
        if (instance == null)
            instance = new INotificationManager(Freepp.context);

        return instance;
    }

    /**
     * Without a start-time extra, the current time is shown. Without a matching contact, the
     * number itself is shown.
     */
    public void showNewCallNotification(Intent intent) {
        String number = intent.getStringExtra(NotificationBroadcast.KEY_CALL_NUMBER);
        long time = intent.getLongExtra(NotificationBroadcast.KEY_START_CALLTIME, System.currentTimeMillis());
        String name = number;
        Contact contact = ContactManagerImpl.getInstance().queryContactByNumber(number);
        if (null != contact)
            name = contact.getDisplayName();
        
        Intent incomingCall = new Intent(context, IncomingCallActivity.class);
        incomingCall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A request code based on uptime makes each PendingIntent distinct from those built on
        // earlier calls, instead of FLAG_UPDATE_CURRENT updating one shared entry.
        int requestCode = (int)SystemClock.uptimeMillis();
        pendingIntent = PendingIntent.getActivity(Freepp.context, requestCode, incomingCall,
                PendingIntent.FLAG_UPDATE_CURRENT);
        String contentTitle = context.getString(R.string.STR_CALL_STATUS_NEW_CALL);
        notification = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_status_bar_incall)
                .setWhen(time)
                .setContentTitle(contentTitle)
                .setTicker(contentTitle)
                .setContentText(name)
                .setContentIntent(pendingIntent)
                .build();
        
        // Assigning replaces any flags the builder set; ongoing plus no-clear keeps the entry from
        // being swiped away while the call rings.
        notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        notificationManager.notify(ID_NEW_CALL, notification);
    }
    
    /**
     * Same shape as the new-call notification but opens CallActivity under ID_IN_CALL. It uses
     * Freepp.context and fetches its own NotificationManager.
     */
    public void showInCallNotification(Intent intent) {
        String number = intent.getStringExtra(NotificationBroadcast.KEY_CALL_NUMBER);
        long time = intent.getLongExtra(NotificationBroadcast.KEY_START_CALLTIME, System.currentTimeMillis());
        String name = number;
        Contact contact = ContactManagerImpl.getInstance().queryContactByNumber(number);
        if (null != contact) {
            name = contact.getDisplayName();
        }
        
        Intent call = new Intent(Freepp.context, CallActivity.class);
        call.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        int requestCode = (int)SystemClock.uptimeMillis();
        pendingIntent = PendingIntent.getActivity(Freepp.context, requestCode, call,
                PendingIntent.FLAG_UPDATE_CURRENT);
        String contentTitle = context.getString(R.string.STR_TELE_CURRENT_CALL);
        Notification notification = new NotificationCompat.Builder(Freepp.context)
                .setSmallIcon(R.drawable.ic_status_bar_incall)
                .setWhen(time)
                .setContentTitle(contentTitle)
                .setContentText(name)
                .setContentIntent(pendingIntent)
                .setTicker(contentTitle)
                .build();
        
        notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        NotificationManager nm = (NotificationManager) Freepp.context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(ID_IN_CALL, notification);
    }

    /**
     * Same as the voice-call notification but opens VideoCallActivity and posts under
     * ID_VIDEO_CALL.
     */
    public void showInVideoNotification(Intent intent) {
        String number = intent.getStringExtra(NotificationBroadcast.KEY_CALL_NUMBER);
        long time = intent.getLongExtra(NotificationBroadcast.KEY_START_CALLTIME, System.currentTimeMillis());
        String name = number;
        Contact contact = ContactManagerImpl.getInstance().queryContactByNumber(number);
        if (null != contact) {
            name = contact.getDisplayName();
        }
        
        Intent call = new Intent(context, VideoCallActivity.class);
        call.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        int requestCode = (int)SystemClock.uptimeMillis();
        pendingIntent = PendingIntent.getActivity(Freepp.context, requestCode, call,
                PendingIntent.FLAG_UPDATE_CURRENT);
        String contentTitle = context.getString(R.string.STR_TELE_CURRENT_CALL);
        Notification notification = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_status_bar_incall)
                .setWhen(time)
                .setContentTitle(contentTitle)
                .setContentText(name)
                .setContentIntent(pendingIntent)
                .setTicker(contentTitle)
                .build();
        
        notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        notificationManager.notify(ID_VIDEO_CALL, notification);
    }
    
    /**
     * Posts nothing unless both the title and content extras are non-empty.
     */
    public void showMmsNotifacation(Intent intent) {
        String title = intent.getStringExtra(NotificationBroadcast.KEY_MMS_NOTIFICATION_TITLE);
        String content = intent.getStringExtra(NotificationBroadcast.KEY_MMS_NOTIFICATION_CONTENT);
        boolean isGroup = intent.getBooleanExtra(NotificationBroadcast.KEY_MMS_NOTIFICATION_IS_GROUP, false);
        boolean enterMsgList = intent.getBooleanExtra(NotificationBroadcast.KEY_MMS_NOTIFICATION_ENTER_MSGLIST, false);

        if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(content)) {
            // from sound and vibration settings
            boolean isPlayAudio;
            boolean isLibration;
            // Both branches read the same single-chat keys, so isGroup does not change the result
            // here. Each setting defaults to true when it has never been stored.
            if (isGroup) {
                isPlayAudio = Freepp.getConfig().getBoolean("key.single.chat.sound", true);
                isLibration = Freepp.getConfig().getBoolean("key.single.chat.vibration", true);
            } else {
                isPlayAudio = Freepp.getConfig().getBoolean("key.single.chat.sound", true);
                isLibration = Freepp.getConfig().getBoolean("key.single.chat.vibration", true);
            }
            
            Intent intent1;
            // With enterMsgList, the tap opens MainActivity at the conversation given by the conv
            // id extra; otherwise it opens MainActivity at the conversation list action.
            if (enterMsgList) {
                String convId = intent.getStringExtra(NotificationBroadcast.KEY_MMS_NOTIFICATION_CONV_ID);
                intent1 = new Intent(context, MainActivity.class);
                intent1.setAction("action.navi.to.message");
                intent1.putExtra("key.navi.conversation.id", convId);
                intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } else {
                intent1 = new Intent(context, MainActivity.class);
                intent1.setAction("action.navi.to.conv");
                intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            int requestCode = (int) SystemClock.uptimeMillis();
            // FLAG_CANCEL_CURRENT cancels any existing matching PendingIntent before this one is
            // created, so a stale one cannot be reused.
            pendingIntent = PendingIntent.getActivity(Freepp.context, requestCode,
                    intent1, PendingIntent.FLAG_CANCEL_CURRENT);
            notification = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.ic_mms_new_msg)
                    .setWhen(System.currentTimeMillis())
                    .setContentTitle(title)
                    .setContentText(content)
                    .setContentIntent(pendingIntent)
                    .setTicker(title)
                    .build();
            
            // Replaces the builder's flags so the entry clears when tapped. The LED is set to
            // green, 300 ms on and 1000 ms off.
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            notification.ledARGB = 0xFF00FF00;
            notification.ledOnMS = 300;
            notification.ledOffMS = 1000;

            // Sound and vibration are decided first; the light default and FLAG_SHOW_LIGHTS below
            // are added even when setNotificationMode returns early.
            setNotificationMode(notification, isPlayAudio, isLibration);
            notification.defaults |= Notification.DEFAULT_LIGHTS;
            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
            notificationManager.notify(ID_MMS, notification);
        }
    }

    /**
     * Leaves the notification silent while a FreePP call is active or the phone is not idle. In
     * silent mode it adds nothing. In vibrate mode it adds vibration only, and in normal mode it
     * adds sound and vibration, each only if its setting is on.
     */
    private void setNotificationMode(Notification notification,
                                     boolean isPlayAudio, boolean isLibration) {
        // FreePP is priority
        if (UiOtherOperator.isFreePPTalk()) {
            Print.w(TAG, "FreePP is Calling, so do nothing.");
            return;
        }

        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {

            Print.i(TAG, "phone is GSM calling.");
            return;
        }
        AudioManager audioManager = (AudioManager) context
                .getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = audioManager.getRingerMode();
        switch (ringerMode) {
            case AudioManager.RINGER_MODE_SILENT:
                Print.d(TAG, "silent mode");
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                Print.d(TAG, "vibrate mode");
                if (isLibration) {
                    // Turns on the default vibrate bit and also supplies the app's own pattern for
                    // new messages.
                    notification.defaults |= Notification.DEFAULT_VIBRATE;
                    notification.vibrate = AudioHelper.VIBRATE_PATTERN_NEW_MMS;
                }
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                Print.d(TAG, "ringer mode");
                if (isPlayAudio) {
                    notification.sound = AudioHelper.getNotificationUri();
                }
                if (isLibration) {
                    notification.defaults |= Notification.DEFAULT_VIBRATE;
                    notification.vibrate = AudioHelper.VIBRATE_PATTERN_NEW_MMS;
                }
                break;
        }
    }

    /**
     * Opens MainActivity at the call log. CLEAR_TOP drops activities above an existing
     * MainActivity in its task, and the notification clears when tapped.
     */
    public void showMissedCallNotifacation(Intent intent) {
        String contentTitle, contentText;
        String number = intent.getStringExtra(NotificationBroadcast.KEY_CALL_NUMBER);
        String name = number;
        Contact contact = ContactManagerImpl.getInstance().queryContactByNumber(number);
        if (null != contact)
            name = contact.getDisplayName();
        contentText = name;

        Intent callLog = new Intent(context, MainActivity.class);
        callLog.setAction("action.navi.to.calllog");
        callLog.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        int requestCode = (int) SystemClock.uptimeMillis();
        pendingIntent = PendingIntent.getActivity(Freepp.context, requestCode, callLog,
                PendingIntent.FLAG_UPDATE_CURRENT);
        contentTitle = context.getString(R.string.STR_TELE_NOSERVICE_MISSED_CALL);
        Notification notification = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_status_bar_missed_call)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setContentIntent(pendingIntent)
                .setTicker(contentTitle)
                .build();
        
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        notificationManager.notify(ID_MISSED_CALL, notification);

    }

    /**
     * Cancels nothing itself. It broadcasts ACTION_HIDE_ALL_NOTIFICATION, which
     * NotificationReceiver handles by cancelling every id.
     */
    public void hideAllNotifcation() {
        context.sendBroadcast(new Intent(NotificationBroadcast.ACTION_HIDE_ALL_NOTIFICATION));
    }

    public void hideNotifacation(int notifacationId) {
        // Cancelling an id that is not showing has no effect.
        notificationManager.cancel(notifacationId);
    }

}
