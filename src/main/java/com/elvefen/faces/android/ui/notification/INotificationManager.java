/*
 * Builds, posts and cancels the app's status-bar notifications for calls, missed calls, chat
 * messages, device binding, invitations, moments and new friends. One lazily created instance
 * holds the system NotificationManager. On Android O and later it also holds the id of one
 * high-importance channel that every builder uses. Each show method reads extras from the Intent
 * it is given and wraps a MainActivity or call-screen Intent in a PendingIntent. It then builds a
 * Notification in a way that depends on the API level and posts it under a fixed ID_ constant, so
 * a newer post of the same kind replaces the older one. Sound and vibration are added last by
 * setNotificationMode, which weighs per-profile config flags, the phone's call state, the ringer
 * mode and the globalSetting chosen through setGlobalNotificationMode.
 */
package com.elvefen.faces.android.ui.notification;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.call.CurrentCall;
import com.elvefen.faces.android.entity.Contact;
import com.elvefen.faces.android.entity.nim.AiBotProfile;
import com.elvefen.faces.android.manager.CallManager;
import com.elvefen.faces.android.manager.FamiliarManager;
import com.elvefen.faces.android.manager.impl.ContactManagerImpl;
import com.elvefen.faces.android.manager.nim.AiBotProfileManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.MainActivity;
import com.elvefen.faces.android.ui.NavigatorBroadcast;
import com.elvefen.faces.android.utility.AudioHelper;
import com.elvefen.faces.android.utility.FileLog;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.Util;

import java.util.Locale;

/**
 * The show methods write into the notification and pendingIntent fields instead of locals, so each
 * call overwrites what the previous call left there. Nothing reads those fields back except the
 * method that just wrote them.
 */
public class INotificationManager {

    public static final String TAG = "INotificationManager";
    /**
     * These ids are passed to NotificationManager.notify and cancel. Posting again with an id that
     * is already showing replaces that entry instead of adding a second one. For example, a second
     * missed call replaces the first under ID_MISSED_CALL.
     */
    public final static int ID_NEW_CALL = 1;
    public final static int ID_IN_CALL = 2;
    public final static int ID_MMS = 3;
    public final static int ID_MISSED_CALL = 4;
    public final static int ID_VIDEO_CALL = 5;
    public final static int ID_SEND_MOMENT = 6;
    public final static int ID_FAMILIAR = 7;
    public final static int ID_INVITATION = 8;
    public final static int ID_NEW_FRIEND = 9;
    public final static int ID_OUTGOING_CALL = 10;
    public final static int ID_FIND_NEW_DEVICE = 11;
    public final static int ID_UNBIND_DEVICE = 12;

    /**
     * This is the app-wide override read by setNotificationMode. NORMAL follows the device ringer
     * mode. VIBRATE vibrates when either the sound or the vibration flag is on. SILENT adds
     * neither sound nor vibration.
     */
    public enum GLOBAL_RING_SETTING {
        SILENT, VIBRATE, NORMAL
    }

    private Context context;
    /**
     * The constructor seeds this with an empty compat notification, so it is non-null before any
     * show method runs. Every show method replaces it, except the two older branches of
     * showFamiliarNotifacation, which build a local notification instead.
     */
    private Notification notification;
    private PendingIntent pendingIntent;
    private NotificationManager notificationManager;
    /**
     * This starts at NORMAL, so until setGlobalNotificationMode is called the device ringer mode
     * alone decides sound and vibration.
     */
    private GLOBAL_RING_SETTING globalSetting = GLOBAL_RING_SETTING.NORMAL;
    /**
     * This stays null below Android O. Only the O branches pass it to NotificationCompat.Builder.
     */
    private String channelId;

    /**
     * This is created on the first getInstance call and kept for the life of the process.
     */
    private static INotificationManager instance;

    /**
     * The constructor is private, so the only instance comes from getInstance. On O and later the
     * channel is registered here, before any notify, because on those versions a post must name an
     * existing channel to be shown.
     */
    private INotificationManager(Context context) {
        this.context = context;
        notificationManager = NotificationManager.class.cast(this.context.getSystemService(Context.NOTIFICATION_SERVICE));
        notification = new NotificationCompat.Builder(this.context).build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = "chat";
            createNotificationChannel(channelId, "Chat messages", NotificationManager.IMPORTANCE_HIGH);
        }
    }

    /**
     * This registers a channel that shows a launcher badge. It uses a freshly looked-up
     * NotificationManager rather than the field. Creating a channel whose id already exists does
     * not add a second one, so this runs on every process start without piling up channels.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void createNotificationChannel(String channelId, String channelName, int importance) {
        NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
        channel.setShowBadge(true);
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * The instance is built from the shared static context on first use. The null check and the
     * assignment are not synchronized.
     */
    public static INotificationManager getInstance() {
        if (instance == null) instance = new INotificationManager(Freepp.context);
        return instance;
    }

    /**
     * Notification.Builder.build exists only from API 16. On Honeycomb-era releases below that,
     * the builder offers getNotification instead, so the call is chosen at runtime.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private Notification createNotification(Notification.Builder builder) {
        if (android.os.Build.VERSION.SDK_INT >= 16)
            return builder.build();
        else {
            return builder.getNotification();
        }
    }

    /**
     * This posts the ongoing notification for whatever call CallManager reports right now. The
     * call-name extra is looked up as a number in contacts and replaced by the contact's display
     * name when one is found. CallNotification turns the current state into the screen Intent, the
     * title and the notification id. The start-time extra becomes the notification's time, or the
     * current time when that extra is absent.
     */
    public void showCallNotificationByState(Intent intent) {
        String name = intent.getStringExtra("com.elvefen.faces.key.call.name");
        long when = intent.getLongExtra("com.elvefen.faces.key.start.call.time", System.currentTimeMillis());
        Contact contact = ContactManagerImpl.getInstance().queryContactByNumber(name);
        if (contact != null) name = contact.getDisplayName();
        CallNotification callNotification = new CallNotification(CallManager.getInstance().getCurrentCallState());
        // A null Intent means the state matched none of CallNotification's cases, so nothing is
        // posted and both shared fields keep their earlier values.
        if (callNotification.getCallIntent() == null) return;
        // The request code is the uptime cast to int, so each call gets a distinct code and a new
        // PendingIntent rather than reusing one with the same code. After long uptimes the cast
        // wraps negative: for example, 3,000,000,000 ms becomes -1,294,967,296, which is still a
        // valid code.
        pendingIntent = PendingIntent.getActivity(
                Freepp.context,
                (int) SystemClock.uptimeMillis(),
                callNotification.getCallIntent(),
                PendingIntent.FLAG_UPDATE_CURRENT);
        // There are three build paths. O and later must name the channel. Honeycomb up to N use
        // the platform builder through createNotification. Older releases use the deprecated
        // constructor, which takes only an icon, ticker text and a time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.statusbar_ico_freepp_android)
                .setWhen(when)
                .setContentTitle(callNotification.getContentTitle())
                .setTicker(callNotification.getContentTitle())
                .setContentText(name)
                .setContentIntent(pendingIntent)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon))
                .build();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Notification.Builder builder = new Notification.Builder(context);
            Resources resources = context.getResources();
            builder.setContentIntent(pendingIntent)
                    .setSmallIcon(R.drawable.statusbar_ico_freepp_android)
                    .setLargeIcon(BitmapFactory.decodeResource(resources, R.drawable.icon))
                    .setWhen(when)
                    .setContentTitle(callNotification.getContentTitle())
                    .setTicker(callNotification.getContentTitle())
                    .setContentText(name);
            notification = createNotification(builder);
        } else {
            notification = new Notification(R.drawable.app_logo, name, when);
        }
        // This assignment replaces any flags the builder set. ONGOING plus NO_CLEAR keep the entry
        // from being swiped away or removed by clear-all, so it stays until hideNotifacation
        // cancels its id.
        notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        // The id depends on the state: ID_NEW_CALL, ID_OUTGOING_CALL, ID_IN_CALL or ID_VIDEO_CALL.
        // Moving from incoming to answered therefore posts a second entry, and the earlier one
        // stays until its id is cancelled.
        notificationManager.notify(callNotification.getNotificationId(), notification);
    }

    //实时视频通话
    public void showInVideoNotification(Intent intent) {
        String name = intent.getStringExtra("com.elvefen.faces.key.call.name");
        long when = intent.getLongExtra("com.elvefen.faces.key.start.call.time", System.currentTimeMillis());

        Contact contact = ContactManagerImpl.getInstance().queryContactByNumber(name);
        if (contact != null) {
            name = contact.getDisplayName();
        }

        // A state outside CallNotification's cases leaves the Intent null and ends the method
        // before anything is built.
        CallNotification callNotification = new CallNotification(CallManager.getInstance().getCurrentCallState());
        if (callNotification.getCallIntent() == null)
            return;

        pendingIntent = PendingIntent.getActivity(Freepp.context
                , (int) SystemClock.uptimeMillis(), callNotification.getCallIntent(), PendingIntent.FLAG_UPDATE_CURRENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.statusbar_ico_freepp_android)
                .setWhen(when)
                .setContentTitle(callNotification.getContentTitle())
                .setTicker(callNotification.getContentTitle())
                .setContentText(name)
                .setContentIntent(pendingIntent)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon))
                .build();
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            Notification.Builder builder = new Notification.Builder(context);
            Resources resources=context.getResources();
            builder.setContentIntent(pendingIntent)
                    .setSmallIcon(R.drawable.statusbar_ico_freepp_android)
                    .setLargeIcon( BitmapFactory.decodeResource(resources,R.drawable.icon))
                    .setWhen(when)
                    .setContentTitle(callNotification.getContentTitle())
                    .setTicker(callNotification.getContentTitle())
                    .setContentText(name);
            notification = createNotification(builder);
        } else {
            notification = new Notification(R.drawable.app_logo, name, when);
        }

        // This marks the entry ongoing and not clearable, like the voice-call path, so it needs an
        // explicit cancel by id.
        notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        notificationManager.notify(callNotification.getNotificationId(), notification);
    }

    //未接通话
    @SuppressWarnings("deprecation")
    public void showMissedCallNotifacation(Intent intent) {
        String name = intent.getStringExtra("com.elvefen.faces.key.call.name");
        Contact contact = ContactManagerImpl.getInstance().queryContactByNumber(name);

        if (contact != null) {
            name = contact.getDisplayName();
        }

        Intent clickIntent = new Intent(context, MainActivity.class);
        // CLEAR_TOP removes any activities above an existing MainActivity, so the navigation
        // action is delivered to that instance instead of a new one stacked on top.
        clickIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        clickIntent.setAction(NavigatorBroadcast.ACTION_NAVI_TO_MESSAGE);
        clickIntent.putExtra("key.navi.conversation.id", CurrentCall.getCallerRawNumber());
        clickIntent.putExtra("key.navi.profile.id", CurrentCall.getCalleeRawNumber());

        pendingIntent = PendingIntent.getActivity(Freepp.context
                , (int) SystemClock.uptimeMillis(), clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // This one string resource serves as the title on every path, and as the ticker below O.
        String alertText = context.getString(R.string.STRID_083_007);
        // The two branches below O are identical. Both use the compat builder without a channel
        // and use app_logo as the large icon, while the O branch uses icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.statusbar_ico_missedcall_android)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(alertText)
                .setContentText(name)
                .setContentIntent(pendingIntent)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon))
                .build();
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            notification = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.statusbar_ico_missedcall_android)
                    .setWhen(System.currentTimeMillis())
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.app_logo))
                    .setContentTitle(alertText)
                    .setContentText(name)
                    .setContentIntent(pendingIntent)
                    .setTicker(alertText)
                    .build();
        } else {
            notification = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.statusbar_ico_missedcall_android)
                    .setWhen(System.currentTimeMillis())
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.app_logo))
                    .setContentTitle(alertText)
                    .setContentText(name)
                    .setContentIntent(pendingIntent)
                    .setTicker(alertText)
                    .build();
        }

        // Only AUTO_CANCEL is set, so a tap dismisses the entry. This method never calls
        // setNotificationMode, so it adds no sound or vibration of its own.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        // A later missed call replaces the earlier one under this fixed id, so only the most
        // recent name is shown.
        notificationManager.notify(ID_MISSED_CALL, notification);
    }

    @SuppressWarnings("deprecation")
    public void showFamiliarNotifacation(Intent intent) {
        int count = FamiliarManager.getInstance().getUnReadFamiliarCountsNotCommunication();
        // For a count of zero or less nothing is posted. An entry that is already showing is left
        // in place, and hideFamiliarNotifacation is what removes it.
        if (count <= 0) return;
        long when = System.currentTimeMillis();
        Intent clickIntent = new Intent(context, MainActivity.class);
        clickIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        pendingIntent = PendingIntent.getActivity(Freepp.context,
                (int) SystemClock.uptimeMillis(), clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        String alertText = "";
        // The unread count is passed as the only format argument to the resource string. The
        // result serves as both the ticker and the body.
        alertText = String.format(Freepp.context.getString(R.string.STR_NOTIF_FAMILIAR), count);
        String contentTitle = "FreePP", wording = alertText;

        boolean enable_sound = Freepp.getConfig().getBoolean("key.single.chat.sound", true);
        boolean enable_vibration = Freepp.getConfig().getBoolean("key.single.chat.vibration", true);
        // Unlike the other methods, each branch here finishes, configures and posts its own
        // notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.statusbar_ico_freepp_android)
                .setContentIntent(pendingIntent)
                .setContentTitle(contentTitle)
                .setTicker(alertText)
                .setContentText(wording)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon))
                .build();
            // The flags are set before setNotificationMode, because that method only ORs into
            // defaults and sets sound and vibrate, leaving flags as they are.
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            setNotificationMode(notification, enable_sound, enable_vibration);
            notificationManager.notify(ID_FAMILIAR, notification);
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            Notification.Builder builder = new Notification.Builder(context);
            Resources resources = context.getResources();
            builder.setContentIntent(pendingIntent)
                    .setSmallIcon(R.drawable.icon)
                    .setLargeIcon(BitmapFactory.decodeResource(resources, R.drawable.icon))
                    .setTicker(alertText)
                    .setContentTitle(contentTitle)
                    .setContentText(wording);
            // This local shadows the field, so on this path the field keeps whatever the previous
            // show call stored.
            Notification notification = createNotification(builder);
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            setNotificationMode(notification, enable_sound, enable_vibration);
            notificationManager.notify(ID_FAMILIAR, notification);
        } else {
            // The legacy constructor gives the status-bar icon, the ticker text and the time
            // captured above. It is again a local rather than the field.
            Notification notification = new Notification(R.drawable.statusbar_ico_freepp_android, alertText, when);
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            setNotificationMode(notification, enable_sound, enable_vibration);
            notificationManager.notify(ID_FAMILIAR, notification);
        }
    }
    
    /**
     * This cancels through hideNotifacation, which also logs the current call state before
     * cancelling.
     */
    public void hideFamiliarNotifacation() {
        hideNotifacation(ID_FAMILIAR);
    }

    @SuppressWarnings("deprecation")
    public void showMmsNotifacation(Intent intent) {
        String alertText = intent.getStringExtra("com.elvefen.faces.key.mms.notification.title");
        String wording = intent.getStringExtra("com.elvefen.faces.key.mms.notification.content");
        String profileId = intent.getStringExtra("com.elvefen.faces.key.mms.notification.profile.id");
        String convId = intent.getStringExtra("com.elvefen.faces.key.mms.notification.conv.id");
        boolean isGroupchat = intent.getBooleanExtra("com.elvefen.faces.key.mms.notification.is.group", false);
        boolean isFocusGroupMe = intent.getBooleanExtra("com.elvefen.faces.key.mms.notification.enter.msglist", false);

        // The per-profile alert switch defaults to on. For example, profile p1 reads key.alert_p1.
        boolean alert = Freepp.getConfig().getBoolean("key.alert_" + profileId, true);
        // The auto-reply profile is looked up by the current profile id, not by the profileId
        // extra.
        AiBotProfile aiProfile = AiBotProfileManager.getInstance().queryAiBotProfileByPid(Util.getCurrentProfileId());
        if (aiProfile != null && aiProfile.isIsAutoReply()) {
            String oriContent = intent.getStringExtra("com.elvefen.faces.key.mms.notification.ori.content");
            // This builds the mention token from the current profile id. A group message counts as
            // handled only when its original content contains this token.
            String show = "<@ " + Util.getCurrentProfileId() + " />";
            // 自动回复会处理的消息不再提示
            if ((isGroupchat && aiProfile.getReplyScene().isReceivegroupfocus() && oriContent.contains(show)) || (!isGroupchat && aiProfile.getReplyScene().isReceivemsg())) {
                alert = false;
            }
        }
        // TextUtils.isEmpty treats null and the empty string alike, so a missing title or content
        // extra suppresses the entry just as an empty one does.
        if (!TextUtils.isEmpty(alertText) && !TextUtils.isEmpty(wording) && alert) {
            // The keys carry the profile id as a suffix. For example, key.single.chat.sound_p1 is
            // read for profile p1, and a missing key counts as on.
            boolean enable_sound = Freepp.getConfig().getBoolean("key.single.chat.sound" + "_" + profileId, true);
            boolean enable_vibration = Freepp.getConfig().getBoolean("key.single.chat.vibration" + "_" + profileId, true);
            // The group keys are read only when both single-chat flags are on, so turning off
            // either single flag also holds for that profile's groups. The group keys add the
            // conversation id, for example _p1_c1 for conversation c1.
            if (isGroupchat && enable_sound && enable_vibration) {
                enable_sound = Freepp.getConfig().getBoolean("key.group.chat.vibration" + "_" + profileId + "_" + convId, true);
                enable_vibration = Freepp.getConfig().getBoolean("key.group.chat.vibration" + "_" + profileId + "_" + convId, true);
            }
            Intent clickIntent;
            // When true, the tap opens the conversation itself through ACTION_NAVI_TO_MESSAGE.
            // Otherwise it opens the profile's conversation list through ACTION_NAVI_TO_CONV.
            if(isFocusGroupMe){
                String conversationId = intent.getStringExtra("com.elvefen.faces.key.mms.notification.conv.id");
                clickIntent = new Intent(context, MainActivity.class);
                clickIntent.setAction(NavigatorBroadcast.ACTION_NAVI_TO_MESSAGE);
                clickIntent.putExtra("key.navi.conversation.id", conversationId);
                clickIntent.putExtra("key.navi.profile.id", profileId);
                clickIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }else{
                clickIntent = new Intent(context, MainActivity.class);
                clickIntent.setAction(NavigatorBroadcast.ACTION_NAVI_TO_CONV);
                clickIntent.putExtra("key.navi.profile.id", profileId);
                clickIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
           
            // FLAG_CANCEL_CURRENT discards any existing PendingIntent that matches, so the tap
            // always carries the extras just set. The uptime-based request code already makes such
            // a match unlikely.
            pendingIntent = PendingIntent.getActivity(Freepp.context,
                    (int) SystemClock.uptimeMillis(), clickIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                // The small icon comes from getNotificationIcon. The group key comes from a string
                // resource, and each message entry is marked as its own group summary.
                notification = new NotificationCompat.Builder(context, channelId)
                        .setSmallIcon(getNotificationIcon())
                        .setWhen(System.currentTimeMillis())
                        .setContentTitle(alertText)
                        .setContentText(wording)
                        .setContentIntent(pendingIntent)
                        .setTicker(alertText)
                        .setGroup(Freepp.context.getString(R.string.STRID_000_039))
                        .setGroupSummary(true)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon))
                        .build();
            } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                notification = new NotificationCompat.Builder(context)
                        .setSmallIcon(getNotificationIcon())
                        .setWhen(System.currentTimeMillis())
                        .setContentTitle(alertText)
                        .setContentText(wording)
                        .setContentIntent(pendingIntent)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon))
                        .setTicker(alertText)
                        .setGroup(Freepp.context.getString(R.string.STRID_000_039))
                        .setGroupSummary(true)
                        .build();
            } else {
                notification = new NotificationCompat.Builder(context)
                        .setSmallIcon(getNotificationIcon())
                        .setWhen(System.currentTimeMillis())
                        .setContentTitle(alertText)
                        .setContentText(wording)
                        .setContentIntent(pendingIntent)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon))
                        .setTicker(alertText)
                        .setGroup(Freepp.context.getString(R.string.STRID_000_039))
                        .setGroupSummary(true)
                        .build();
            }
            
            // Assigning flags drops any flags the builder set. On O and later the channel's
            // settings govern sound, vibration and lights, so the fields set here and in
            // setNotificationMode matter chiefly on older releases.
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            notification.ledARGB = 0xFF00FF00;
            notification.ledOnMS = 300; // 闪烁时灯亮的时间
            notification.ledOffMS = 1000; // 闪烁时灯暗的时间

            // This runs before the final ORs, and those use OR rather than assignment so that the
            // DEFAULT_VIBRATE bit set here survives.
            setNotificationMode(notification, enable_sound, enable_vibration, profileId);
            notification.defaults |= Notification.DEFAULT_LIGHTS;
            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
            // There is one fixed id for all messages, so each new message replaces the previous
            // message entry, whatever its profile or conversation.
            notificationManager.notify(ID_MMS, notification);
        }
    }
    
    /**
     * 显示设备绑定通知
     */
    @SuppressWarnings("deprecation")
    public void showFindNewDevice(Intent intent) {
        Print.i(TAG, "showFindNewDevice");
        String alertText = intent.getStringExtra("com.elvefen.faces.key.mms.notification.title");
        String wording = intent.getStringExtra("com.elvefen.faces.key.mms.notification.content");
        String profileId = intent.getStringExtra("com.elvefen.faces.key.mms.notification.profile.id");
        
        boolean alert = Freepp.getConfig().getBoolean("key.alert_" + profileId, true);
        boolean enable_sound = Freepp.getConfig().getBoolean("key.single.chat.sound" + "_" + profileId, true);
        boolean enable_vibration = Freepp.getConfig().getBoolean("key.single.chat.vibration" + "_" + profileId, true);
        // This uptime-derived value is used only as the PendingIntent request code. The
        // notification id stays fixed.
        int id = (int) SystemClock.uptimeMillis();
        if (!alert) {
            return;
        }
        Intent clickIntent = new Intent(context, MainActivity.class);
        clickIntent.setAction(NavigatorBroadcast.ACTION_NAVI_TO_BIND_DEVICE);
        clickIntent.putExtra("key.navi.profile.id", profileId);
        clickIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        pendingIntent = PendingIntent.getActivity(Freepp.context,
                id, clickIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        // The Binding group and the camera large icon are shared with showUnbindDevice. All three
        // branches differ only in whether the channel is named.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            notification = new NotificationCompat.Builder(context, channelId)
                    .setSmallIcon(getNotificationIcon())
                    .setWhen(System.currentTimeMillis())
                    .setContentTitle(alertText)
                    .setContentText(wording)
                    .setContentIntent(pendingIntent)
                    .setTicker(alertText)
                    .setGroup("Binding")
                    .setGroupSummary(true)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ico_category_camera))
                    .build();
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            notification = new NotificationCompat.Builder(context)
                    .setSmallIcon(getNotificationIcon())
                    .setWhen(System.currentTimeMillis())
                    .setContentTitle(alertText)
                    .setContentText(wording)
                    .setContentIntent(pendingIntent)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ico_category_camera))
                    .setTicker(alertText)
                    .setGroup("Binding")
                    .setGroupSummary(true)
                    .build();
        } else {
            notification = new NotificationCompat.Builder(context)
                    .setSmallIcon(getNotificationIcon())
                    .setWhen(System.currentTimeMillis())
                    .setContentTitle(alertText)
                    .setContentText(wording)
                    .setContentIntent(pendingIntent)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ico_category_camera))
                    .setTicker(alertText)
                    .setGroup("Binding")
                    .setGroupSummary(true)
                    .build();
        }

        // This uses the same LED, flag and mode steps as the message path, in the same order.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notification.ledARGB = 0xFF00FF00;
        notification.ledOnMS = 300; // 闪烁时灯亮的时间
        notification.ledOffMS = 1000; // 闪烁时灯暗的时间

        setNotificationMode(notification, enable_sound, enable_vibration, profileId);
        notification.defaults |= Notification.DEFAULT_LIGHTS;
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        // showUnbindDevice posts under this same id, so a bind prompt and an unbind notice replace
        // each other.
        notificationManager.notify(ID_FIND_NEW_DEVICE, notification);
    }
    
    /**
     * 设备被解绑通知
     */
    @SuppressWarnings("deprecation")
    public void showUnbindDevice(Intent intent) {
        Print.i(TAG, "showUnbindDevice");
        String alertText = context.getString(R.string.STRID_055_045);
        String deviceName = intent.getStringExtra("com.elvefen.faces.key.unbind.device.notification.name");
        String deviceReason = intent.getStringExtra("com.elvefen.faces.key.unbind.device.notification.reason");
        String wording = String.format(
                Locale.getDefault(),
                context.getString(R.string.STRID_055_044),
                deviceName,
                deviceReason);
        String profileId = intent.getStringExtra("com.elvefen.faces.key.mms.notification.profile.id");
        
        // The three config reads use the profile-id extra exactly as the binding prompt does, so
        // one profile's switches govern both.
        boolean alert = Freepp.getConfig().getBoolean("key.alert_" + profileId, true);
        boolean enable_sound = Freepp.getConfig().getBoolean("key.single.chat.sound" + "_" + profileId, true);
        boolean enable_vibration = Freepp.getConfig().getBoolean("key.single.chat.vibration" + "_" + profileId, true);
        int id = (int) SystemClock.uptimeMillis();
        if (!alert) {
            return;
        }
        Intent clickIntent = new Intent(context, MainActivity.class);
        clickIntent.setAction(NavigatorBroadcast.ACTION_NAVI_TO_BIND_DEVICE);
        clickIntent.putExtra("key.navi.profile.id", profileId);
        clickIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        pendingIntent = PendingIntent.getActivity(Freepp.context,
                id, clickIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        // As in showFindNewDevice, the only difference between branches is the channel argument on
        // O and later.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            notification = new NotificationCompat.Builder(context, channelId)
                    .setSmallIcon(getNotificationIcon())
                    .setWhen(System.currentTimeMillis())
                    .setContentTitle(alertText)
                    .setContentText(wording)
                    .setContentIntent(pendingIntent)
                    .setTicker(alertText)
                    .setGroup("Binding")
                    .setGroupSummary(true)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ico_category_camera))
                    .build();
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            notification = new NotificationCompat.Builder(context)
                    .setSmallIcon(getNotificationIcon())
                    .setWhen(System.currentTimeMillis())
                    .setContentTitle(alertText)
                    .setContentText(wording)
                    .setContentIntent(pendingIntent)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ico_category_camera))
                    .setTicker(alertText)
                    .setGroup("Binding")
                    .setGroupSummary(true)
                    .build();
        } else {
            notification = new NotificationCompat.Builder(context)
                    .setSmallIcon(getNotificationIcon())
                    .setWhen(System.currentTimeMillis())
                    .setContentTitle(alertText)
                    .setContentText(wording)
                    .setContentIntent(pendingIntent)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ico_category_camera))
                    .setTicker(alertText)
                    .setGroup("Binding")
                    .setGroupSummary(true)
                    .build();
        }

        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notification.ledARGB = 0xFF00FF00;
        notification.ledOnMS = 300; // 闪烁时灯亮的时间
        notification.ledOffMS = 1000; // 闪烁时灯暗的时间

        setNotificationMode(notification, enable_sound, enable_vibration, profileId);
        notification.defaults |= Notification.DEFAULT_LIGHTS;
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        // This id is shared with the bind prompt, so the newest of the two is the only one shown.
        notificationManager.notify(ID_FIND_NEW_DEVICE, notification);
    }
    /**
     * 新邀请通知
     */
    @SuppressWarnings("deprecation")
    public void showNewInvitation(Intent intent) {
        Print.i(TAG, "showNewInvitation");
        String alertText = intent.getStringExtra("com.elvefen.faces.key.invitation.notification.content");
        String profileId = intent.getStringExtra("com.elvefen.faces.key.invitation.notification.profile.id");
        
        String contentTitle = Freepp.context.getString(R.string.STRID_000_039);
        String wording = alertText;
        
        boolean alert = Freepp.getConfig().getBoolean("key.alert_" + profileId, true);
        boolean enable_sound = Freepp.getConfig().getBoolean("key.single.chat.sound" + "_" + profileId, true);
        boolean enable_vibration = Freepp.getConfig().getBoolean("key.single.chat.vibration" + "_" + profileId, true);
        int id = (int) SystemClock.uptimeMillis();
        // When alerts are off for the profile, the method returns before any Intent or
        // notification is built.
        if (!alert) {
            return;
        }
        Intent clickIntent = new Intent(context, MainActivity.class);
        clickIntent.setAction(NavigatorBroadcast.ACTION_NAVI_TO_CONTACT);
        clickIntent.putExtra("key.navi.profile.id", profileId);
        clickIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        pendingIntent = PendingIntent.getActivity(Freepp.context,
                id, clickIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(getNotificationIcon())
                .setWhen(System.currentTimeMillis())
                .setContentTitle(contentTitle)
                .setContentText(wording)
                .setContentIntent(pendingIntent)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon))
                .setTicker(contentTitle)
                .setGroup("VID")
                .setGroupSummary(true)
                .build();
        } else {
            notification = new NotificationCompat.Builder(context)
                .setSmallIcon(getNotificationIcon())
                .setWhen(System.currentTimeMillis())
                .setContentTitle(contentTitle)
                .setContentText(wording)
                .setContentIntent(pendingIntent)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon))
                .setTicker(contentTitle)
                .setGroup("VID")
                .setGroupSummary(true)
                .build();
        }
        // This follows the same LED and mode steps as the message path, then posts under
        // ID_INVITATION.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notification.ledARGB = 0xFF00FF00;
        notification.ledOnMS = 300; // 闪烁时灯亮的时间
        notification.ledOffMS = 1000; // 闪烁时灯暗的时间

        setNotificationMode(notification, enable_sound, enable_vibration, profileId);
        notification.defaults |= Notification.DEFAULT_LIGHTS;
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        notificationManager.notify(ID_INVITATION, notification);
    }
    /**
     * 新动态通知
     */
    @SuppressWarnings("deprecation")
    public void showMomentAddNotification(Intent intent) {
        Print.i(TAG, "showMomentAddNotification");
        String alertText = intent.getStringExtra("com.elvefen.faces.key.invitation.notification.content");
        String profileId = intent.getStringExtra("com.elvefen.faces.key.invitation.notification.profile.id");
        
        String contentTitle = Freepp.context.getString(R.string.STRID_000_039);
        String wording = alertText;
        
        boolean alert = Freepp.getConfig().getBoolean("key.alert_" + profileId, true);
        boolean enable_sound = Freepp.getConfig().getBoolean("key.single.chat.sound" + "_" + profileId, true);
        boolean enable_vibration = Freepp.getConfig().getBoolean("key.single.chat.vibration" + "_" + profileId, true);
        // The value is used only as the request code. The alert check right after it can still end
        // the method.
        int id = (int) SystemClock.uptimeMillis();
        if (!alert) {
            return;
        }
        Intent clickIntent = new Intent(context, MainActivity.class);
        clickIntent.setAction(NavigatorBroadcast.ACTION_NAVI_TO_MOMENT);
        clickIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        pendingIntent = PendingIntent.getActivity(Freepp.context,
                id, clickIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(getNotificationIcon())
                .setWhen(System.currentTimeMillis())
                .setContentTitle(contentTitle)
                .setContentText(wording)
                .setContentIntent(pendingIntent)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon))
                .setTicker(contentTitle)
                .setGroup("VID")
                .setGroupSummary(true)
                .build();
        } else {
            notification = new NotificationCompat.Builder(context)
                .setSmallIcon(getNotificationIcon())
                .setWhen(System.currentTimeMillis())
                .setContentTitle(contentTitle)
                .setContentText(wording)
                .setContentIntent(pendingIntent)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon))
                .setTicker(contentTitle)
                .setGroup("VID")
                .setGroupSummary(true)
                .build();
        }
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notification.ledARGB = 0xFF00FF00;
        notification.ledOnMS = 300; // 闪烁时灯亮的时间
        notification.ledOffMS = 1000; // 闪烁时灯暗的时间
        setNotificationMode(notification, enable_sound, enable_vibration, profileId);
        notification.defaults |= Notification.DEFAULT_LIGHTS;
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        notificationManager.notify(ID_INVITATION, notification);
    }
    /**
     * 新的朋友接受板
     */
    @SuppressWarnings("deprecation")
    public void showNewFriend(Intent intent) {
        // This follows the same pattern with the new-friend extras. Tapping opens contact
        // navigation for the profile. The group key is the same string resource used as the title,
        // as in message notifications. It is posted under its own ID_NEW_FRIEND.
        Print.i(TAG, "showNewFriend");
        String alertText = intent.getStringExtra("com.elvefen.faces.key.new.friend.notification.content");
        String profileId = intent.getStringExtra("com.elvefen.faces.key.new.friend.notification.profile.id");
        
        String contentTitle = Freepp.context.getString(R.string.STRID_000_039);
        String wording = alertText;
        
        boolean alert = Freepp.getConfig().getBoolean("key.alert_" + profileId, true);
        boolean enable_sound = Freepp.getConfig().getBoolean("key.single.chat.sound" + "_" + profileId, true);
        boolean enable_vibration = Freepp.getConfig().getBoolean("key.single.chat.vibration" + "_" + profileId, true);
        int id = (int) SystemClock.uptimeMillis();
        if (!alert) {
            return;
        }
        Intent clickIntent = new Intent(context, MainActivity.class);
        clickIntent.setAction(NavigatorBroadcast.ACTION_NAVI_TO_CONTACT);
        clickIntent.putExtra("key.navi.profile.id", profileId);
        clickIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        pendingIntent = PendingIntent.getActivity(Freepp.context,
                id,
                clickIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        // Both branches share one compat chain and differ only in whether the channel is named.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(getNotificationIcon())
                .setWhen(System.currentTimeMillis())
                .setContentTitle(contentTitle)
                .setContentText(wording)
                .setContentIntent(pendingIntent)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon))
                .setTicker(contentTitle)
                .setGroup(Freepp.context.getString(R.string.STRID_000_039))
                .setGroupSummary(true)
                .build();
        } else {
            notification = new NotificationCompat.Builder(context)
                .setSmallIcon(getNotificationIcon())
                .setWhen(System.currentTimeMillis())
                .setContentTitle(contentTitle)
                .setContentText(wording)
                .setContentIntent(pendingIntent)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon))
                .setTicker(contentTitle)
                .setGroup(Freepp.context.getString(R.string.STRID_000_039))
                .setGroupSummary(true)
                .build();
        }
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notification.ledARGB = 0xFF00FF00;
        notification.ledOnMS = 300; // 闪烁时灯亮的时间
        notification.ledOffMS = 1000; // 闪烁时灯暗的时间

        setNotificationMode(notification, enable_sound, enable_vibration, profileId);
        notification.defaults |= Notification.DEFAULT_LIGHTS;
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        notificationManager.notify(ID_NEW_FRIEND, notification);
    }
    /**
     * This affects only notifications built after the call. Entries already posted keep whatever
     * sound and vibration they were given.
     */
    public void setGlobalNotificationMode(GLOBAL_RING_SETTING setting) {
        this.globalSetting = setting;
    }

    /**
     * This maps a CallManager state to a call-screen Intent action, a title resource and a
     * notification id. Any other state leaves callIntent null, contentTitle null and
     * notificationId 0, and callers treat a null Intent as nothing to show.
     */
    private class CallNotification {
        private Intent callIntent;
        private String contentTitle;
        private int notificationId;

        public CallNotification(int state) {
            Print.d(TAG, "current call state : " + state);
            switch (state) {
                // A one-to-one incoming call uses ID_NEW_CALL, the same id as a group incoming
                // call, so each replaces the other.
                case CallManager.CallState.INCOMING:
                    callIntent = new Intent("com.quarovex.freeppmobile.android.open.incoming.call.ui");
                    callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    contentTitle = context.getString(R.string.STRID_083_002);
                    notificationId = ID_NEW_CALL;
                    Print.d(TAG, "current call state通知: " + CallManager.CallState.INCOMING);
                    break;
                case CallManager.CallState.OUTGOING:
                    // An outgoing call opens the same action as an answered voice call, but it
                    // gets its own id and title.
                    callIntent = new Intent("com.quarovex.freeppmobile.android.open.answer.call.ui");
                    callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    contentTitle = context.getString(R.string.STRID_083_001);
                    notificationId = ID_OUTGOING_CALL;
                    Print.d(TAG, "current call state通知: " + CallManager.CallState.OUTGOING);
                    break;
                case CallManager.CallState.ANSWERED:
                    // Answered calls split on CurrentCall.isInVideo at the moment the object is
                    // built, giving ID_VIDEO_CALL or ID_IN_CALL. Both share the one title set
                    // below.
                    if(CurrentCall.isInVideo()){
                        callIntent = new Intent("com.quarovex.freeppmobile.android.open.answer.video.call.ui");
                        notificationId = ID_VIDEO_CALL;
                    }else{
                        callIntent = new Intent("com.quarovex.freeppmobile.android.open.answer.call.ui");
                        notificationId = ID_IN_CALL;
                    }
                    callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    contentTitle = context.getString(R.string.STRID_083_004);
                    Print.d(TAG, "current call state通知: " + CallManager.CallState.ANSWERED);
                    break;
                case CallManager.CallState.INCOMING_GROUP:
                // 会议来电
                    Print.d(TAG, "会议来电");
                    // This uses the same title and id as a one-to-one incoming call, with a
                    // separate screen action.
                    callIntent = new Intent("com.quarovex.freeppmobile.android.open.incomingconf.call.ui");
                    callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    contentTitle = context.getString(R.string.STRID_083_002);
                    notificationId = ID_NEW_CALL;
                    Print.d(TAG, "current call state通知: " + CallManager.CallState.INCOMING_GROUP);
                    break;
                case CallManager.CallState.ANSWERED_GROUP:
                // 会议接通
                    Print.d(TAG, "会议接通");
                    // An answered group call shares ID_IN_CALL with an answered voice call.
                    callIntent = new Intent("com.quarovex.freeppmobile.android.open.manypeople.call.ui");
                    notificationId = ID_IN_CALL;
                    callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    contentTitle = context.getString(R.string.STRID_083_004);
                    Print.d(TAG, "current call state通知: " + CallManager.CallState.ANSWERED_GROUP);
                    break;
                default:
                    // This leaves contentTitle and notificationId at their defaults. Callers
                    // return before reading them.
                    callIntent = null;
            }
        }

        public Intent getCallIntent() {
            return callIntent;
        }

        public void setCallIntent(Intent callIntent) {
            this.callIntent = callIntent;
        }

        public String getContentTitle() {
            return contentTitle;
        }

        public void setContentTitle(String contentTitle) {
            this.contentTitle = contentTitle;
        }

        public int getNotificationId() {
            return notificationId;
        }

        public void setNotificationId(int notificationId) {
            this.notificationId = notificationId;
        }

    }

    /**
     * From Lollipop on, the system draws small icons as white silhouettes from their alpha
     * channel. So the flat status-bar icon is used there and app_logo on older releases.
     */
    private int getNotificationIcon() {
        boolean useWhiteIcon = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.statusbar_ico_freepp_android : R.drawable.app_logo;
    }

    /**
     * This overload supplies the current profile id, so AudioHelper picks the signed-in profile's
     * sound.
     */
    private void setNotificationMode(Notification notification, boolean ring, boolean vibrate) {
        setNotificationMode(notification, ring, vibrate, Util.getCurrentProfileId());
    }

    /**
     * This adds sound and vibration to a notification that is already built. It returns without
     * touching the notification while the telephony call state is not idle, meaning ringing or
     * off-hook. Otherwise globalSetting decides. For example, under NORMAL with the ringer in
     * normal mode, ring=true and vibrate=false yields sound only. It only ORs into defaults and
     * sets sound and vibrate, so the caller's flags are left alone.
     */
    private void setNotificationMode(Notification notification, boolean ring, boolean vibrate, String profileId) {

        /*
         * 如果电话处于通话状态, 不提示声音
         */
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // This check runs before globalSetting is consulted, so even VIBRATE adds nothing during a
        // phone call.
        if (manager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
            Print.i(TAG, "phone is GSM calling.");
            return;
        }

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        switch (globalSetting) {
            case NORMAL:
                Print.d(TAG, "Global setting is NORMAL");
                // In vibrate ringer mode the ring flag is ignored. In silent ringer mode nothing
                // is added. The switch has no default case.
                switch (audioManager.getRingerMode()) {
                    case AudioManager.RINGER_MODE_VIBRATE:
                        Print.d(TAG, "vibrate mode");
                        if (vibrate) { // 只有在允许vibrate时才震动
                            notification.defaults |= Notification.DEFAULT_VIBRATE;
                            notification.vibrate = AudioHelper.VIBRATE_PATTERN_NEW_MMS;
                        }
                        break;
                    case AudioManager.RINGER_MODE_NORMAL:
                        Print.d(TAG, "ringer mode");

                        if (ring) {
                            // The sound URI is looked up per profile by AudioHelper, so different
                            // profiles can have different sounds.
                            notification.sound = AudioHelper.getNotificationUri(profileId);
                        }
                        if (vibrate) {// 只有在允许vibrate时才震动
                            notification.defaults |= Notification.DEFAULT_VIBRATE;
                            notification.vibrate = AudioHelper.VIBRATE_PATTERN_NEW_MMS;
                        }
                        break;
                    case AudioManager.RINGER_MODE_SILENT:
                        Print.d(TAG, "silent mode");
                        break;
                }
                break;
            case VIBRATE:
                Print.d(TAG, "Global setting is VIBRATE");
                // Under VIBRATE, ring=true with vibrate=false still vibrates, because sound is
                // turned into vibration here.
                if (vibrate || ring) {
                    notification.defaults |= Notification.DEFAULT_VIBRATE;
                    notification.vibrate = AudioHelper.VIBRATE_PATTERN_NEW_MMS;
                }
                break;
            case SILENT:
                Print.d(TAG, "Global setting is SILENT");
                break;
        }
    }

    /**
     * This does not cancel anything itself. It sends an explicit broadcast to NotificationReceiver
     * with the hide-all action and leaves the cancelling to that receiver. The outer Intent copies
     * the inner one, so its component is still NotificationReceiver.
     */
    public void hideAllNotifcation() {
        FileLog.log_w(TAG, "退出登录取消所有通知");
        Intent intent = new Intent(new Intent(context, NotificationReceiver.class));
        intent.setAction("com.quarovex.freeppmobile.android.hide.all.notification");
        context.sendBroadcast(intent);
    }

    /**
     * This logs the current call state and the ANSWERED constant at error level for tracing, then
     * cancels the id. Cancel also removes ongoing, no-clear call entries, and cancelling an id
     * that is not showing does nothing.
     */
    public void hideNotifacation(int id) {
        int retCallState = CallManager.getInstance().getCurrentCallState();
        Print.e(TAG, "hideNotifacation    currentCallState: " + retCallState);
        Print.e(TAG, "hideNotifacation    answered: " + CallManager.CallState.ANSWERED);
        Print.e(TAG, "hideNotifacation: " + id);
        notificationManager.cancel(id);
    }
}
