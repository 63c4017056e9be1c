/*
 * Tracks network reachability as a BroadcastReceiver and passes changes to registered listeners
 * through static state. A static flag, set by the connected, ping-lost and pong broadcasts, is
 * ANDed into isNetworkAvailable, so after a lost ping the device reads as offline even while the
 * system reports a connection. Each pong broadcast records the time and re-arms a one-shot timer.
 * If no later pong cancels it, the timer starts and binds DaemonService unless AppUtils reports
 * the named task running. When location permission allows, Wi-Fi scan results are matched through
 * DeviceManager to broadcast a found-device notification. Static helpers report the connection
 * type, network name and Wi-Fi sleep policy.
 */
package com.elvefen.faces.android.utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.manager.nim.DeviceManager;
import com.elvefen.faces.android.manager.nim.NIMAccountManager;
import com.elvefen.faces.android.push.service.PingUtil;
import com.elvefen.faces.android.system.DaemonService;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.system.UiServiceConnection;
import com.elvefen.faces.android.ui.notification.NotificationReceiver;
import com.elvefen.faces.android.utility.nim.WifiUtil;
import com.muzhi.camerasdk.utils.AppUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class NetworkDetector extends BroadcastReceiver {

    private static String TAG = "NetworkDetector";
    /**
     * Static, so every receiver instance shares one list. Registering skips listeners already
     * present by equals, and every broadcast branch in onReceive walks this list in registration
     * order.
     */
    private static ArrayList<NetworkStatusListener> mListenerList = new ArrayList<NetworkStatusListener>();
    /**
     * Starts true, so until a ping-lost broadcast arrives only the system connectivity check
     * decides availability.
     */
    private static boolean isAvailable = true;

    /**
     * Holds the timer and task for the pending pong timeout; both are replaced each time a pong
     * arrives.
     */
    private static TimerTask pongTask = null;
    private static Timer pongTimer = null;

    public static void registerNetworkStatusListener(NetworkStatusListener listener) {
        if (!mListenerList.contains(listener)) {
            mListenerList.add(listener);
        }
    }

    public static void unregisterNetworkStatusListener(NetworkStatusListener listener) {
        mListenerList.remove(listener);
    }

    /**
     * Returns true only when the ping flag is true and the active network exists, is available and
     * is connected. The overload below runs the same check through Freepp.context instead of a
     * caller-supplied context.
     */
    synchronized public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (isAvailable && netInfo != null && netInfo.isAvailable() && netInfo.isConnected()) {

            return true;
        }
        Print.e(TAG, "NetWork is unavailable");
        return false;
    }

    public static boolean isNetworkAvailable() {

        ConnectivityManager cm = (ConnectivityManager) Freepp.context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        if (isAvailable && netInfo != null && netInfo.isAvailable() && netInfo.isConnected()) {

            return true;
        }
        Print.e(TAG, "NetWork is unavailable");
        return false;

    }

    /**
     * Checks isAvailable on the mobile interface, not isConnected. A null context or a device with
     * no mobile interface gives false.
     */
    public static boolean isMobileConnected(Context context) {

        if (context != null) {

            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            @SuppressWarnings("deprecation")
            NetworkInfo networkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            if (networkInfo != null) {

                return networkInfo.isAvailable();

            }

        }

        return false;

    }

    /**
     * No active network, or a non-Wi-Fi one, returns true because the sleep policy only concerns
     * Wi-Fi. On Wi-Fi the result is true only when the policy is NEVER, and a missing setting
     * falls back to the default policy.
     */
    public static boolean isWifiAlwaysConnect(Context context) {

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        if (netInfo == null || netInfo.getType() != ConnectivityManager.TYPE_WIFI) {

            return true;

        }

        int systemPolicy = Settings.System.getInt(context.getContentResolver(), Settings.System.WIFI_SLEEP_POLICY,
                Settings.System.WIFI_SLEEP_POLICY_DEFAULT);

        return systemPolicy == Settings.System.WIFI_SLEEP_POLICY_NEVER;

    }


    public static String getNetworkName() {

        ConnectivityManager cm = (ConnectivityManager) Freepp.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // Returns the type name of the active network, or "No network" when there is none.
        return netInfo == null ? "No network" : netInfo.getTypeName();

    }

    /**
     * Returns "WIFI", "2G", "3G" or "4G", the raw subtype name when the subtype is not listed, or
     * "" when no network is connected.
     */
    public static String GetNetworkType() {
        String networkType = "";
        ConnectivityManager connectivity = (ConnectivityManager) Freepp.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {// 判断网络是否已经连接
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                // WIFI网络
                networkType = "WIFI";
            } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                // 2G/3G
                networkType = info.getSubtypeName();
                Log.e("cocos2d-x", "Network getSubtypeName : " + networkType);
                // These local constants act as case labels alongside the TelephonyManager
                // constants below.
                final int NETWORK_TYPE_EHRPD = 14;
                final int NETWORK_TYPE_EVDO_B = 12;
                final int NETWORK_TYPE_HSPAP = 15;
                final int NETWORK_TYPE_IDEN = 11;
                final int NETWORK_TYPE_LTE = 13;
                int networkTypeTemp = info.getSubtype();
                switch (networkTypeTemp) {
                    // 2G
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case NETWORK_TYPE_IDEN:
                        networkType = "2G";
                        break;
                        // 3G
                    case TelephonyManager.NETWORK_TYPE_UMTS: //WCDMA (UMTS))
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0: // CDMA2000(EVDO)
                    case TelephonyManager.NETWORK_TYPE_EVDO_A: // CDMA2000(EVDO)
                    case NETWORK_TYPE_EVDO_B:
                    case NETWORK_TYPE_EHRPD:
                    case NETWORK_TYPE_HSPAP:
                        networkType = "3G";
                        break;
                    // LTE (4G)
                    case NETWORK_TYPE_LTE:
                        networkType = "4G";
                        break;
                    case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                    default:
                        // Unlisted subtypes keep the subtype name from getSubtypeName, except
                        // three names that map to 3G. For example, an unknown subtype named
                        // "TD-SCDMA" gives "3G", while a name outside the three is returned as is.
                        if (networkType.equalsIgnoreCase("TD-SCDMA")
                                || networkType.equalsIgnoreCase("WCDMA")
                                || networkType.equalsIgnoreCase("CDMA2000")) {
                            networkType = "3G";
                        }
                        break;
                }
                Log.e("cocos2d-x", "Network getSubtype : " + Integer.valueOf(networkTypeTemp).toString());
            }
        }
        Log.e("cocos2d-x", "Network Type : " + networkType);
        return networkType;
    }


    @Override

    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        FileLog.log(TAG, "[OnReceive]" + action);

        // A connected broadcast restores the ping flag and tells every listener true.
        if ("android.intent.action.GTALK_CONNECTED".equals(action)) {


            FileLog.log("Network Status", "Available, Gtalk connected");

            isAvailable = true;

            Iterator<NetworkStatusListener> iterator = mListenerList.iterator();

            while (iterator.hasNext()) {

                NetworkStatusListener listener = iterator.next();

                listener.onNetworkStatusChanged(isAvailable);

            }

        } else if ("com.quarovex.freeppmobile.android.ping.lost".equals(action)) {

            // After a lost ping, both isNetworkAvailable overloads return false until a pong or
            // connected broadcast sets the flag again.
            isAvailable = false;

            Iterator<NetworkStatusListener> iterator = mListenerList.iterator();

            while (iterator.hasNext()) {

                NetworkStatusListener listener = iterator.next();

                listener.onNetworkStatusChanged(isAvailable);

            }

        } else if ("com.quarovex.freeppmobile.android.pong.receive".equals(action)){

            // Stored in the shared Freepp field, so other code can read when the last pong
            // arrived.
            Freepp.lastPongTime = System.currentTimeMillis();

            // Cancelling the previous timer before arming a new one means only the latest pong's
            // deadline can fire, so each pong restarts the countdown.
            if (pongTimer != null && pongTask != null) {
                pongTimer.cancel();
            }
            pongTask = new TimerTask() {
                @Override
                public void run() {

                    // If AppUtils reports a running task under this name, the timeout does nothing
                    // more.
                    boolean daemonServiceIsRunning = AppUtils.isRunningTaskExist(Freepp.context, "com.quarovex.freeppmobile.android.daemon");

                    FileLog.log(TAG, "websocket pong超时, daemonServiceIsRunning = " + daemonServiceIsRunning);

                    if (daemonServiceIsRunning) {
                        return;
                    }

                    Intent intent1 = new Intent(Freepp.context, DaemonService.class);

                    // From Android O, a service started outside the foreground must go through
                    // startForegroundService. The bind that follows uses BIND_AUTO_CREATE, which
                    // creates the service if it is not already there.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                        Freepp.context.startForegroundService(intent1);

                    } else {

                        Freepp.context.startService(intent1);

                    }

                    intent1 = new Intent(Freepp.context, DaemonService.class);
                    Freepp.context.bindService(intent1, new UiServiceConnection(), Context.BIND_AUTO_CREATE);
                }
            };
            pongTimer = new Timer();
            // Fires once, 30 seconds after one full ping interval, unless another pong cancels it
            // first.
            pongTimer.schedule(pongTask, PingUtil.PING_INTERVAL + 1000 * 30);

            isAvailable = true;

            Iterator<NetworkStatusListener> iterator = mListenerList.iterator();

            while (iterator.hasNext()) {

                NetworkStatusListener listener = iterator.next();

                listener.onNetworkStatusChanged(isAvailable);

            }
        } else if (android.net.wifi.WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {

            // The scan is handled when both location permissions are granted, or when the list
            // returned by checkPermission is empty.
            List<String> permission = PermissionUtil.checkPermission(context, "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION");

            Print.d(TAG, "[SCAN_RESULTS_AVAILABLE_ACTION]total:    WifiUtil.getScanResult()");

            if (PermissionUtil.isPermissionGranted(context, "android.permission.ACCESS_COARSE_LOCATION")

                    && PermissionUtil.isPermissionGranted(context, "android.permission.ACCESS_FINE_LOCATION")) {

                wifi(context);

            } else if (permission.size() == 0) {

                wifi(context);

            }


        } else {

            // These branches never change the stored ping flag; listeners get the freshly computed
            // state, which also takes that flag into account.
            boolean currentAvailable = isNetworkAvailable(context);
            Print.i(TAG, "Old:" + isAvailable + "<------->New:" + currentAvailable);
            if (isNetworkAvailable(context)) {

                FileLog.log("Network Status", "Available, connected");


            } else {

                FileLog.log("Network Status", "Unavailable, disconnected");

            }


            Iterator<NetworkStatusListener> iterator = mListenerList.iterator();
            while (iterator.hasNext()) {
                NetworkStatusListener listener = iterator.next();
                listener.onNetworkStatusChanged(currentAvailable);
            }

        }

    }

    /**
     * Looks for scan results matching the given name filter and passes each result's BSSID to
     * DeviceManager.checkScanedDevice. Any match leads to exactly one notification broadcast,
     * however many results match.
     */
    private void wifi(Context context) {

        List<ScanResult> bmrWifiList = WifiUtil.getDevices(new String[]{"ZMER"});

        Print.d(TAG, "[SCAN_RESULTS_AVAILABLE_ACTION]devices:" + bmrWifiList.size());

        if (bmrWifiList != null && bmrWifiList.size() > 0) {

            boolean deviceIsFind = false;

            for (ScanResult result : bmrWifiList) {

                String ssid = result.BSSID;

                if (DeviceManager.getInstance().checkScanedDevice(ssid)) {

                    deviceIsFind = true;
                }

            }

            if (deviceIsFind) {

                Intent showFindDeviceNotify = new Intent(new Intent(Freepp.context, NotificationReceiver.class));

                showFindDeviceNotify.setAction("com.quarovex.freeppmobile.android.show.find.device.notification");

                String title = context.getString(R.string.STRID_089_008);

                showFindDeviceNotify.putExtra("com.elvefen.faces.key.mms.notification.title", title);

                // The extra carries the current account's profile ID, or "" when no account is
                // signed in.
                String deviceMac = NIMAccountManager.getInstance().getCurrentAccount() == null ? "" : NIMAccountManager.getInstance().getCurrentAccount().getProfileId();

                showFindDeviceNotify.putExtra("com.elvefen.faces.key.mms.notification.profile.id", deviceMac);

                Freepp.context.sendBroadcast(showFindDeviceNotify);
            }
        }
    }

}
