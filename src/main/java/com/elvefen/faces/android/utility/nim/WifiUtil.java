package com.elvefen.faces.android.utility.nim;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Print;

import java.util.ArrayList;
import java.util.List;

public class WifiUtil {
    private static final String TAG = "WifiUtil";
    public static final String ACTION_CONNECTIVITY_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";
    @SuppressLint("WifiManagerPotentialLeak")
    private static WifiManager mWifiManager = (WifiManager) Freepp.context.getSystemService(Context.WIFI_SERVICE);
    private static final int NUM_OF_LEVEL = 5;

    /**
     * check if wifi is enabled
     *
     * @return true if wifi enabled
     */
    public static boolean isWifiEnabled() {
        return mWifiManager.isWifiEnabled();
    }

    /**
     * enable or disable wifi
     *
     * @param enabled wifi enable or disable
     */
    public static boolean setWifiEnable(boolean enabled) {
        return mWifiManager.setWifiEnabled(enabled);
    }

    /**
     * @return true if wifi connected
     */
    public static boolean isWifiConnected() {
        ConnectivityManager manager = (ConnectivityManager) Freepp.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = manager.getActiveNetworkInfo();

        // False when there is no active network, and also when the active network is not wifi,
        // even if wifi is connected behind it.
        return activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * @return true if connected specific device
     */
    public static boolean checkIsConnectedSpecificWifi(String device) {
        ConnectivityManager manager = (ConnectivityManager) Freepp.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = manager.getActiveNetworkInfo();

        if (activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
            // The platform reports the SSID wrapped in double quotes, so they are stripped before
            // the comparison.
            return TextUtils.equals(device, mWifiManager.getConnectionInfo().getSSID().replace("\"", ""));
        }

        return false;
    }

    /**
     * @param prefixes search prefixes
     * @return devices prefixed with prefixes
     */
    public static List<ScanResult> getDevices(String... prefixes) {
        List<ScanResult> list = new ArrayList<>();
        // Each prefix is checked against every result, so a network matching two prefixes is added
        // twice and the list is grouped by prefix.
        List<ScanResult> originalResults = mWifiManager.getScanResults();

        for (String prefix : prefixes)
            for (ScanResult scanResult : originalResults)
                if (scanResult.SSID.startsWith(prefix))
                    list.add(scanResult);

        return list;
    }

    /**
     * Starts a wifi scan
     */
    public static void scanWifi() {
        mWifiManager.startScan();
    }

    /**
     * @return the current network plus non-empty 2.4GHz networks not prefixed with ZMER
     */
    public static List<ScanResult> getScanResult() {
        List<ScanResult> filterResults = new ArrayList<>();
        Print.e(TAG, "toggle wifi:  " + mWifiManager);
        List<ScanResult> originalResults = mWifiManager.getScanResults();
        Print.e(TAG, "toggle wifi:  originalResults :" + originalResults);
        // Null from the platform is passed on as null rather than turned into an empty list.
        if (originalResults == null) {
            return null;
        }
        for (int i = 0; i < originalResults.size(); i++) {
            ScanResult scanResult = originalResults.get(i);

            // The current network is always kept, even when it is empty, ZMER-prefixed or not on
            // 2.4GHz.
            if (TextUtils.equals(getCurrentSSID(), scanResult.SSID)) {
                filterResults.add(scanResult);
                continue;
            }

            // Hidden networks with an empty SSID, device access points prefixed with ZMER, and
            // 5GHz networks are dropped.
            if (!scanResult.SSID.isEmpty()
                    && !scanResult.SSID.startsWith(NIMDeviceUtil.PREFIX_ZMER)
                    && is24GHz(scanResult.frequency)) {
                filterResults.add(scanResult);
            }
        }

        return filterResults;
    }

    /**
     * @return wifi connection information
     */
    public static WifiInfo getConnectionInfo() {
        return mWifiManager.getConnectionInfo();
    }

    /**
     * @return SSID of current connected wifi
     */
    public static String getCurrentSSID() {
        // The platform gives a quoted SSID such as "\"Home\"", which becomes "Home"; an empty or
        // null SSID comes back as "".
        String result = mWifiManager.getConnectionInfo().getSSID();

        if (!TextUtils.isEmpty(result)) {
            result = result.replace("\"", "");
        } else {
            result = "";
        }

        return result;
    }

    /**
     * @return frequency of current connected wifi
     */
    public static int getCurrentFrequency() {
        return mWifiManager.getConnectionInfo().getFrequency();
    }

    /**
     * Judge wifi need password or not
     *
     * @return true if wifi need password
     */
    public static boolean isWifiNeedPassword(String ssid) {
        // A network counts as protected if any scan entry with this SSID lists WPA or WEP; an
        // unknown SSID gives false.
        List<ScanResult> scanResultList = mWifiManager.getScanResults();
        boolean result = false;
        String capabilities;
        String scanSSID;
        if (scanResultList != null) {
            for (ScanResult scanResult : scanResultList) {
                scanSSID = scanResult.SSID;
                if (ssid.equals(scanSSID)) {
                    capabilities = scanResult.capabilities;
                    if (capabilities.contains("WPA") || capabilities.contains("WEP")) {
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Change to specific wifi
     *
     * @param ssid          target wifi ssid
     * @param capabilities  target wifi capabilities
     * @param pwd           target wifi password
     * @return true if success change
     */
    public static boolean changeWifi(String ssid, String capabilities, String pwd) {
        // Capabilities may be empty and then mean an open network, but null is rejected.
        if (TextUtils.isEmpty(ssid) || capabilities == null) {
            return false;
        }

        WifiConfiguration conf = new WifiConfiguration();
        // Quotes are added to the SSID on every version, e.g. "Home" becomes "\"Home\"".
        conf.SSID = "\"" + ssid.replace("\"", "") + "\"";
        // WEP is checked before WPA, so capabilities naming both are set up as WEP.
        if (capabilities.contains("WEP")) {
            // The password is quoted so that it is read as an ASCII key; a null password becomes
            // the text "null".
            conf.wepKeys[0] = "\"" + pwd + "\"";
            conf.wepTxKeyIndex = 0;
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);

            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        } else if (capabilities.contains("WPA")) {
            conf.preSharedKey = "\"" + pwd + "\"";
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);

            conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);

            conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
        } else {
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
        }

        // The lookup matches only quoted stored SSIDs, so the config built above is not what is
        // compared.
        WifiConfiguration oldConf = isConfigExist(ssid);
        // A config that is found is removed so that it can be replaced by the new one.
        boolean isRemoved = oldConf != null && mWifiManager.removeNetwork(oldConf.networkId);

        // An existing config that cannot be removed is enabled as it is
        return oldConf != null && !isRemoved
                ? mWifiManager.enableNetwork(oldConf.networkId, true)
                : addNewNetwork(conf);
    }

    private static boolean addNewNetwork(WifiConfiguration conf) {
        boolean result = false;
        int index = mWifiManager.addNetwork(conf);
        // addNetwork returns -1 on failure, and then nothing is enabled or saved.
        if (index != -1) {
            // Passing true also disables other networks, so the device switches to this one.
            result = mWifiManager.enableNetwork(index, true);
            mWifiManager.saveConfiguration();
        }
        return result;
    }

    @Nullable
    private static WifiConfiguration isConfigExist(String ssid) {
        // A null list from the platform means no existing config is found.
        List<WifiConfiguration> oldList = mWifiManager.getConfiguredNetworks();
        if (oldList == null) {
            return null;
        }

        for (WifiConfiguration oldConf : oldList) {
            if (oldConf.SSID.equals("\"" + ssid + "\"")) {
                return oldConf;
            }
        }

        return null;
    }

    /**
     * Get Wifi signal level
     *
     * @param rssi an int representing the receiver signal strength indicator of the Acess Point in dBm
     * @return Wifi signal level
     */
    public static int getSignalLevel(int rssi) {
        // Maps dBm to a level in 0..4, with 5 levels; a stronger rssi gives a higher level.
        return WifiManager.calculateSignalLevel(rssi, NUM_OF_LEVEL);
    }


    /**
     * Get  current connect Wifi Result
     *
     * @param ssid current Wifi ssid
     * @return current Wifi result
     */
    public static List<ScanResult> getCurrentConnectWifiResult(String ssid) {
        // getScanResult may pass null on, which gives an empty list here.
        List<ScanResult> resultList = getScanResult();
        List<ScanResult> emptyList = new ArrayList<>();
        if (resultList == null) {
            return emptyList;
        }

        for (ScanResult result : resultList) {
            if (TextUtils.equals(result.SSID.replace("\"", ""), ssid)) {
                // Only the first match is returned, so the list holds at most one entry.
                emptyList.add(result);
                return emptyList;
            }
        }

        return emptyList;
    }

    /**
     * Check 2.4GHz
     */
    public static boolean is24GHz(int frequency) {
        // Both bounds are exclusive, so exactly 2400 or 2500 MHz counts as not 2.4GHz.
        return frequency > 2400 && frequency < 2500;
    }

    /**
     * Check 5GHz
     */
    public static boolean is5GHz(int frequency) {
        return frequency > 4900 && frequency < 5900;
    }
}
