/*
 * Holds app-wide static state and sets up each process. In the UI process it wires message,
 * transfer and callback listeners and then opens the push connection. In the daemon process it
 * starts and binds DaemonService. initClient connects only when every server address and port is
 * stored, and it then schedules a heartbeat alarm every five minutes. Database change listeners
 * live in a concurrent map, and notifyChange passes a table name to them on a background executor.
 * GCM pushes are scanned for call signalling, and a GCM registration id is saved to the common
 * config.
 */
package com.elvefen.faces.android.system;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.text.TextUtils;

import com.elvefen.faces.android.call.GSMPhoneListener;
import com.elvefen.faces.android.call.blue.BluetoothManager;
import com.elvefen.faces.android.config.CommonConfig;
import com.elvefen.faces.android.config.Config;
import com.elvefen.faces.android.config.ConfigKey;
import com.elvefen.faces.android.BuildConfig;
import com.elvefen.faces.android.db.dao.ContentChangeListener;
import com.elvefen.faces.android.http.HttpCallbackManager;
import com.elvefen.faces.android.http.HttpKit;
import com.elvefen.faces.android.http.NIMHttpCallbackManager;
import com.elvefen.faces.android.http.NewHttpKit;
import com.elvefen.faces.android.http.ProcessGetMessageResults;
import com.elvefen.faces.android.http.ProgressCache;
import com.elvefen.faces.android.manager.CallManager;
import com.elvefen.faces.android.manager.impl.DCNManager;
import com.elvefen.faces.android.manager.impl.LaunchImageManager;
import com.elvefen.faces.android.manager.impl.MomentsManager;
import com.elvefen.faces.android.manager.impl.NavigationManager;
import com.elvefen.faces.android.ui.outbound.OutboundManager;
import com.elvefen.faces.android.push.message.PushMessage;
import com.elvefen.faces.android.utility.ExecutorUtil;
import com.elvefen.faces.android.utility.ImageAsyncLoader;
import com.elvefen.faces.android.utility.Print;
import com.quarovex.freeppmobile.gcm.GcmManager;

import com.elvefen.faces.android.utility.Util;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * create builds one instance on its first call and returns it after that. That instance is the GCM
 * listener registered at the end of initializeUiProcessModule.
 */
public class Freepp implements GcmManager.GcmListener {
    public static final String TV_CC_PREFIX = "+889";
    public static DaemonServiceInterface daemInterface;
    /**
     * Five minutes in milliseconds (5 × 60 × 1000 = 300000). It is both the first delay and the
     * repeat period of the heartbeat alarm.
     */
    private static final long INTERVAL = 5 * 60 * 1000;
    /**
     * Built in initializeUiProcessModule. initClient and onPushMessageArrived dereference it, so
     * that method has to run before either of them.
     */
    public static NewHttpKit http_kit;
    /** The request kit of the app's own commands (http/command); made with the UI process. */
    public static HttpKit httpKit;
    /** The bitmap a crop screen hands back to the screen that opened it. */
    public static Bitmap cropped;
    /** When the push connection last answered a ping (System.currentTimeMillis). */
    public static long lastPongTime;
    /** Set once the video editor's native library has loaded; until then videos are sent as they are. */
    public static boolean mLanSoEditorLoaded = false;
    /** This build can record and send videos in chats. */
    public static boolean supportSendVideo = true;
    /** This build offers reporting a user. */
    public static boolean supportReport = true;
    private static final String TAG = Freepp.class.getSimpleName();
    /**
     * Keyed by listener, so registering the same listener again replaces its table name instead of
     * adding a second entry. Being concurrent, it can be iterated on the executor while other
     * threads register or unregister.
     */
    private static final ConcurrentHashMap<ContentChangeListener, ListenerWrapper> tableListeners = new ConcurrentHashMap<ContentChangeListener, ListenerWrapper>();

    /**
     * Set by the constructor. The heartbeat methods and daemon start-up read it, so create must
     * run before any of them.
     */
    public static Context context = null;
    private static Freepp mInstance = null;
    public static ServiceConnection serviceConnection = null;
    /**
     * Kept so that stopHeartbeat cancels the same PendingIntent that startHeartbeat scheduled. It
     * is null until startHeartbeat runs.
     */
    private static PendingIntent heartBeatOperation = null;
    /**
     * Set to true only by initializeDaemonProcessModule and never reset here.
     */
    private static AtomicBoolean m_isDaemonApplication = new AtomicBoolean(false);

    public static boolean isDaemonApplication() {
        return m_isDaemonApplication.get();
    }

    private Freepp(Context c) {
        context = c;
    }

    /**
     * Later calls return the first instance and ignore their context argument.
     */
    public static Freepp create(Context c) {
        if (mInstance == null) {
            mInstance = new Freepp(c);
        }
        return mInstance;
    }

    /**
     * Order matters here: http_kit is built before initClient uses it, and the GCM listener is set
     * last.
     */
    public void initializeUiProcessModule() {

        http_kit = new NewHttpKit(context);
        httpKit = new HttpKit();
        UiSharePreferencesConfigMonitor.getInstance().register();

        // Message results are routed by type code. DCN and OCN each get their own manager, while
        // MSG, PFL, USR and SIG all go to the same message manager.
        ProcessGetMessageResults.getInstance().registerListener("DCN", DCNManager.getInstence());
        ProcessGetMessageResults.getInstance().registerListener("OCN", OutboundManager.getInstance());
        ProcessGetMessageResults.getInstance().registerListeners(java.util.Arrays.asList(ProcessGetMessageResults.MSG,
                ProcessGetMessageResults.PFL, ProcessGetMessageResults.USR, ProcessGetMessageResults.SIG), com.elvefen.faces.android.manager.nim.MessageManager.getInstance());
        ProcessGetMessageResults.getInstance().registerListener(ProcessGetMessageResults.MNT, MomentsManager.getInstance());
        // The same ProgressCache receives download, upload and general callbacks.
        NIMHttpCallbackManager.getInstance().registDownLoadListener(ProgressCache.getInstances());
        NIMHttpCallbackManager.getInstance().registUpLoadListener(ProgressCache.getInstances());
        NIMHttpCallbackManager.getInstance().registListener(ProgressCache.getInstances());
        HttpCallbackManager.getInstance().registListener(LaunchImageManager.getInstances());
        HttpCallbackManager.getInstance().registListener(NavigationManager.getInstance());
        CallManager.getInstance().initSDK();



        initClient();

        ImageAsyncLoader.registerObservers(context);
        
        
        GcmManager.getInstance().setListener(this);
    }

    public void initClient() {
        String rsIp = getConfig().getString(ConfigKey.KEY_RS_IP, null);
        String rsPort = getConfig().getString(ConfigKey.KEY_RS_PORT, null);
        String fpsIp = getConfig().getString(ConfigKey.KEY_FPS_IP, null);
        int fpsPort = getConfig().getInt(ConfigKey.KEY_FPS_PORT, 0);
        String mobileIp = getConfig().getString(ConfigKey.KEY_MOBILE_IP, null);
        int mobilePort = getConfig().getInt(ConfigKey.KEY_MOBILE_PORT, 0);
        String mecIp = getConfig().getString(ConfigKey.KEY_MEC_IP, null);
        int mecPort = getConfig().getInt(ConfigKey.KEY_MEC_PORT, 0);

        // If any of the eight values is absent (null for strings, 0 for int ports), nothing
        // connects and no heartbeat starts. The rs values are only checked, not passed on, and
        // rsPort, read as a string, is tested only for null.
        if ((rsIp == null || rsPort == null || fpsIp == null || fpsPort == 0 || mobileIp == null || mobilePort == 0
                || mecIp == null || mecPort == 0)) {
            return;
        }
        // The sub client gets the mobile and mec endpoints first. Then the push client is created
        // and connected, and the heartbeat is started last.
        http_kit.initSubClient(mobileIp, mobilePort, mecIp, mecPort);
        NotifiProcess.setHttpClientIp();

        NotifiProcess.fpsCreateClient();

        NotifiProcess.fpsConnect();

        startHeartbeat();

    }

    /**
     * Marks this process as the daemon before anything else. It then both starts and binds
     * DaemonService, so the service is a started service and keeps running after an unbind.
     */
    public void initializeDaemonProcessModule() {
        m_isDaemonApplication.set(true);
        BluetoothManager.getInstance();

        GSMPhoneListener.getInstance().registerListener();

        context.startService(new Intent(context, DaemonService.class));
        context.bindService(new Intent(context, DaemonService.class), new DaemonServiceConnection(),
                Context.BIND_AUTO_CREATE);
    }

    /**
     * SSL is used when the build has it on and the setting "force use http" is off.
     */
    public static boolean isUseSSL() {
        return BuildConfig.IS_USE_SSL && !getConfig().getBoolean(ConfigKey.KEY_FORCE_USE_HTTP, false);
    }

    /**
     * With "force use http" set, an https URL is turned into the plain http one (port 443 to 80),
     * as the push connection does; otherwise the URL is returned as it is.
     */
    public static String convertUrlByForceUseHttp(String url) {
        if (url == null || !getConfig().getBoolean(ConfigKey.KEY_FORCE_USE_HTTP, false)) {
            return url;
        }
        return url.replace("https://", "http://").replace(":443", ":80");
    }

    public static CommonConfig getCommonConfig() {
        return CommonConfig.getInstance();
    }

    public static Config getConfig() {
        return Config.getInstance();
    }

    public static void startHeartbeat() {

        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // elapsedRealtime keeps counting during deep sleep, and ELAPSED_REALTIME_WAKEUP wakes the
        // device. Because the repeat is inexact, the system may batch ticks, so they can drift
        // from exactly five minutes.
        long startTime = SystemClock.elapsedRealtime() + INTERVAL;
        Intent intent = new Intent("action.freepp.heartbeat");
        // Same action, request code 0 and flags 0 give back the same PendingIntent on every call.
        // A second start therefore replaces the earlier alarm rather than adding another one.
        heartBeatOperation = PendingIntent.getBroadcast(context, 0, intent, 0);
        alarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, startTime, INTERVAL, heartBeatOperation);
    }

    public static void stopHeartbeat() {

        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmMgr.cancel(heartBeatOperation);
    }

    public static void registerDbContentChangeListener(String tableName, ContentChangeListener listener) {
        ListenerWrapper wraper = new ListenerWrapper(listener, tableName);
        tableListeners.put(listener, wraper);
    }

    public static void unregisterDbContentChangeListener(ContentChangeListener listener) {
        tableListeners.remove(listener);
    }

    /**
     * Returns at once; listeners run later on the local executor, not on the caller's thread.
     */
    public static void notifyChange(String tableName) {
        ExecutorUtil.getLocalExecurot().execute(new ListenerNotification(tableName));
    }

    private static class ListenerNotification implements Runnable {
        private final String tablename;

        public ListenerNotification(String tablename) {
            this.tablename = tablename;
        }

        @Override
        public void run() {
            // Every wrapper is visited and each one checks the table name itself, so one
            // notification can fire several listeners.
            for (ListenerWrapper listererWrapper : tableListeners.values()) {
                listererWrapper.notifyListener(tablename);
            }
        }
    }

    private static class ListenerWrapper {
        private final ContentChangeListener listener;
        private final String tablename;

        ListenerWrapper(ContentChangeListener listener, String tablename) {
            this.listener = listener;
            this.tablename = tablename;
        }

        public void notifyListener(String tablename) {
            // Exact, case-sensitive match. For example, a listener registered for "t1" fires for
            // notifyChange("t1") but not for "T1", and one registered with a null table name never
            // fires.
            if (this.tablename != null && this.tablename.equals(tablename)) {
                listener.onChange();
            }
        }
    }

    @Override
    public void onPushMessageArrived(String collapseKey, String message) {

        // Every push first makes the HTTP kit fetch waiting messages; the call-signalling check
        // below is done in addition.
        http_kit.retrieveMessage();

        Print.e(TAG, "collapseKey = " + collapseKey + " 、 message = " + message);

        parseCallMessage(message);
    }

    /**
     * The payload is newline-separated key=value lines, and splitting with limit 2 keeps any '='
     * inside the value. For key msg, everything from the first '{' is parsed as JSON, so
     * "msg=x{"a":1}" yields {"a":1}. Lines without '=' or without '{' are skipped.
     */
    private void parseCallMessage(String data) {

        StringTokenizer tokenizer = new StringTokenizer(data, "\n");
        while (tokenizer.hasMoreTokens()) {

            String[] contentPair = tokenizer.nextToken().split("=", 2);
            if (contentPair.length == 2) {

                String k = contentPair[0].trim();
                String v = contentPair[1].trim();

                if (k.equals("msg")) {

                    int startIndex = v.indexOf("{");
                    if (startIndex >= 0) {

                        String jsonStr = v.substring(startIndex);
                        Print.i("FpsBroadcastReceiver", jsonStr);

                        PushMessage pushMessage = null;
                        try {
                            pushMessage = PushMessage.build(new JSONObject(jsonStr), Util.getCurrentProfileId());
                        } catch (JSONException e) {
                            // Malformed JSON is only logged; pushMessage stays null and the line
                            // is skipped.
                            Print.w(TAG, "push message is no JSON", e);
                        }
                        if (pushMessage != null) {
                            String type = pushMessage.getType();
                            // Only types NCL, RCL and RCK are forwarded, and they are forwarded as
                            // the raw JSON string rather than the parsed object.
                            if (type.equals("NCL") || type.equals("RCL") || type.equals("RCK")) {
                                NotifiProcess.sendPushTelSignaling(jsonStr);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onRegistered(String registrationId) {
        Print.e(TAG, "registrationId = " + registrationId);
        // A null or empty id changes nothing. A valid one clears the need-to-request flag and
        // stores the id.
        if (!TextUtils.isEmpty(registrationId)) {
            Freepp.getCommonConfig().put("key.need.request.gcmid", false);
            Freepp.getCommonConfig().put("key.gcm.registerid", registrationId);
        }
    }
}
