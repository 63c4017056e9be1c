/*
 * Defines the intent action strings and extra-key names for each kind of notification, mostly as
 * show and hide pairs. A sender broadcasts one of the ACTION_ values. NotificationReceiver
 * switches on the received action and either forwards the whole intent to a show method of
 * INotificationManager or calls its hide method with a fixed number. The KEY_ values name extras
 * carried inside those intents. Interface fields are implicitly public, static and final, and
 * these are compile-time constants, which is what lets the receiver use them as case labels.
 */
package com.elvefen.faces.android.ui.notification;

/**
 * Changing a value changes the string that senders and the receiver must agree on. Two equal
 * values would make the receiver's switch fail to compile with duplicate case labels.
 */
public interface NotificationBroadcast {
    
    // Outgoing call state
    String ACTION_SHOW_OUTGOING_CALL_NOTIFICATION = "com.quarovex.freeppmobile.android.show.outgoing.call.notification";
    /**
     * The receiver sends this, the new-call and the connected show actions to the same
     * showCallNotificationByState call, while each matching hide action uses its own number (10
     * here).
     */
    String ACTION_HIDE_OUTGOING_CALL_NOTIFICATION = "com.quarovex.freeppmobile.android.hide.outgoing.call.notification";
    
    // New incoming call
    String ACTION_SHOW_NEW_CALL_NOTIFICATION = "com.quarovex.freeppmobile.android.show.new.call.notification";
    String ACTION_HIDE_NEW_CALL_NOTIFICATION = "com.quarovex.freeppmobile.android.hide.new.call.notification";
    
    // Connected
    String ACTION_SHOW_CALL_NOTIFICATION = "com.quarovex.freeppmobile.android.show.call.notification";
    String ACTION_HIDE_CALL_NOTIFICATION = "com.quarovex.freeppmobile.android.hide.call.notification";
    /**
     * These are extra names grouped with the connected-call actions. The receiver reads no extras
     * itself and passes the whole intent on.
     */
    String KEY_START_CALLTIME = "com.elvefen.faces.key.start.call.time";
    String KEY_CALL_NAME = "com.elvefen.faces.key.call.name";
    
    // In video notification
    String ACTION_SHOW_VIDEO_NOTIFICATION = "com.quarovex.freeppmobile.android.show.video.notification";
    String ACTION_HIDE_VIDEO_NOTIFICATION = "com.quarovex.freeppmobile.android.hide.video.notification";
    
    // Missed call
    String ACTION_SHOW_MISSED_CALL_NOTIFICATION = "com.quarovex.freeppmobile.android.show.missed.notification";
    String ACTION_HIDE_MISSED_CALL_NOTIFICATION = "com.quarovex.freeppmobile.android.hide.missed.notification";
    
    // New message
    String ACTION_SHOW_MMS_NOTIFICATION = "com.quarovex.freeppmobile.android.show.mms.notification";
    /**
     * The receiver's hide-all action removes numbers 4, 3, 2, 1 and 5 (missed, message, connected,
     * new call, video) and leaves the others in place.
     */
    String ACTION_HIDE_MMS_NOTIFICATION = "com.quarovex.freeppmobile.android.hide.mms.notification";
    /**
     * These extras are grouped with the message actions, whose show intent the receiver hands
     * unchanged to showMmsNotifacation.
     */
    String KEY_MMS_NOTIFICATION_CONTENT = "com.elvefen.faces.key.mms.notification.content";
    String KEY_MMS_NOTIFICATION_ORI_CONTENT = "com.elvefen.faces.key.mms.notification.ori.content";
    String KEY_MMS_NOTIFICATION_IS_GROUP = "com.elvefen.faces.key.mms.notification.is.group";
    String KEY_MMS_NOTIFICATION_CONV_ID = "com.elvefen.faces.key.mms.notification.conv.id";
    String KEY_MMS_NOTIFICATION_TITLE = "com.elvefen.faces.key.mms.notification.title";
    String KEY_MMS_NOTIFICATION_PROFILE_ID = "com.elvefen.faces.key.mms.notification.profile.id";
    String KEY_MMS_NOTIFICATION_ENTER_MSGLIST = "com.elvefen.faces.key.mms.notification.enter.msglist";
    
    // Hide all
    String ACTION_HIDE_ALL_NOTIFICATION = "com.quarovex.freeppmobile.android.hide.all.notification";
    
    // Familiar
    String ACTION_SHOW_FAMILIAR_NOTIFICATION = "com.quarovex.freeppmobile.android.show.familiar.notification";
    String ACTION_HIDE_FAMILIAR_NOTIFICATION = "com.quarovex.freeppmobile.android.hide.familiar.notification";
    
    // New invitation
    String ACTION_SHOW_INVITATION_NOTIFICATION = "com.quarovex.freeppmobile.android.show.invitation.notification";
    String ACTION_HIDE_INVITATION_NOTIFICATION = "com.quarovex.freeppmobile.android.hide.invitation.notification";
    /**
     * Invitation extras follow the same content-plus-profile-id pattern that the new-friend keys
     * repeat below.
     */
    String KEY_INVITATION_NOTIFICATION_CONTENT = "com.elvefen.faces.key.invitation.notification.content";
    String KEY_INVITATION_NOTIFICATION_PROFILE_ID = "com.elvefen.faces.key.invitation.notification.profile.id";
    
    // New friend
    String ACTION_SHOW_NEW_FRIEND_NOTIFICATION = "com.quarovex.freeppmobile.android.show.new.friend.notification";
    String ACTION_HIDE_NEW_FRIEND_NOTIFICATION = "com.quarovex.freeppmobile.android.hide.new.friend.notification";
    String KEY_NEW_FRIEND_NOTIFICATION_CONTENT = "com.elvefen.faces.key.new.friend.notification.content";
    String KEY_NEW_FRIEND_NOTIFICATION_PROFILE_ID = "com.elvefen.faces.key.new.friend.notification.profile.id";
    
    // Find device
    String ACTION_SHOW_FIND_DEVICE_NOTIFICATION = "com.quarovex.freeppmobile.android.show.find.device.notification";
    String ACTION_HIDE_FIND_DEVICE_NOTIFICATION = "com.quarovex.freeppmobile.android.hide.find.device.notification";
    
    // Unbind device
    String ACTION_SHOW_UNBIND_DEVICE_NOTIFICATION = "com.quarovex.freeppmobile.android.show.unbind.device.notification";
    String ACTION_HIDE_UNBIND_DEVICE_NOTIFICATION = "com.quarovex.freeppmobile.android.hide.unbind.device.notification";
    String KEY_UNBIND_DEVICE_NOTIFICATION_REASON = "com.elvefen.faces.key.unbind.device.notification.reason";
    String KEY_UNBIND_DEVICE_NOTIFICATION_NAME = "com.elvefen.faces.key.unbind.device.notification.name";
    
    // Moment add notification
    String ACTION_MOMENT_ADD_NOTIFICATION = "com.quarovex.freeppmobile.android.moment.add.notification";
    /**
     * This action has no hide counterpart; the receiver only shows it, through
     * showMomentAddNotification.
     */
    String KEY_MOMENT_PROMPT = "com.elvefen.faces.key.moment.prompt";
    
    
    // Send moment
    String ACTION_SHOW_SEND_MOMENT_NOTIFICATION = "com.quarovex.freeppmobile.android.show.send.moment.notification";
    String ACTION_HIDE_SEND_MOMENT_NOTIFICATION = "com.quarovex.freeppmobile.android.hide.send.moment.notification";
}
