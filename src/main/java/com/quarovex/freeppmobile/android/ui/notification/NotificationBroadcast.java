/*
 * Shared string constants: Intent extra keys that INotificationManager reads, and broadcast
 * actions that NotificationReceiver dispatches on. Fields declared in an interface are implicitly
 * public, static and final, so these cannot be reassigned.
 */
package com.quarovex.freeppmobile.android.ui.notification;

public interface NotificationBroadcast {
    /**
     * Extra keys. The start-call-time extra is read as a long, and the is-group and enter-msglist
     * extras as booleans defaulting to false.
     */
    public static String KEY_CALL_NUMBER = "key.call.number";
    public static String KEY_START_CALLTIME = "key.start.call.time";
    public static String KEY_MMS_NOTIFICATION_TITLE = "key.mms.notification.title";
    public static String KEY_MMS_NOTIFICATION_CONTENT = "key.mms.notification.content";
    public static String KEY_MMS_NOTIFICATION_IS_GROUP = "key.mms.notification.is.group";
    public static String KEY_MMS_NOTIFICATION_ENTER_MSGLIST = "key.mms.notification.enter.msglist";
    public static String KEY_MMS_NOTIFICATION_CONV_ID = "key.mms.notification.conv.id";
    
    /**
     * Actions come in show/hide pairs per notification kind. Show actions carry the extras above,
     * and hide actions need none.
     */
    public static String ACTION_SHOW_NEW_CALL_NOTIFICATION = "action.show.new.call.notification";
    public static String ACTION_HIDE_NEW_CALL_NOTIFICATION = "action.hide.new.call.notification";
    public static String ACTION_SHOW_CALL_NOTIFICATION = "action.show.call.notification";
    public static String  ACTION_HIDE_CALL_NOTIFICATION = "action.hide.call.notification";
    public static String ACTION_SHOW_VIDEO_NOTIFICATION = "action.show.video.notification";
    public static String  ACTION_HIDE_VIDEO_NOTIFICATION = "action.hide.video.notification";
    public static String ACTION_SHOW_MMS_NOTIFICATION = "action.show.mms.notification";
    public static String  ACTION_HIDE_MMS_NOTIFICATION = "action.hide.mms.notification";
    public static String  ACTION_SHOW_MISSED_CALL_NOTIFICATION = "action.show.missed.notification";
    public static String ACTION_HIDE_MISSED_CALL_NOTIFICATION = "action.hide.missed.notification";
    /**
     * Has no show counterpart; the receiver cancels all five notification ids for it.
     */
    public static String ACTION_HIDE_ALL_NOTIFICATION = "action.hide.all.notification";
}
