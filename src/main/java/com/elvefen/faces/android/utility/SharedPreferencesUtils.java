/*
 * Stores and reads a few SDK settings (root host, account, app key, caller number and name, and a
 * Freepp id) as strings in one private SharedPreferences file named "freeppsdk_prefs". Each setter
 * writes a single key with commit(), which writes synchronously and blocks the calling thread
 * until done. Getters return defaults for keys never set: a default host for root_host, "111" for
 * the app key and null for the rest.
 */
package com.elvefen.faces.android.utility;

import android.content.Context;

public class SharedPreferencesUtils {

    private static final String PREFERENCES_NAME = "freeppsdk_prefs";

    public static void setRootHost(Context context, String host) {
        // context.MODE_PRIVATE is the static Context constant reached through the instance,
        // keeping the file readable only by this app.
        context.getSharedPreferences(PREFERENCES_NAME, context.MODE_PRIVATE).edit()
                .putString("root_host", host).commit();
    }

    public static String getRootHost(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, context.MODE_PRIVATE).getString("root_host", "default-host.example");
    }

    public static void setAccount(Context context, String account) {
        context.getSharedPreferences(PREFERENCES_NAME, context.MODE_PRIVATE).edit()
                .putString("account", account).commit();
    }

    public static String getAccount(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, context.MODE_PRIVATE).getString("account", null);
    }

    /**
     * Returns "111" until setAppKey has stored a value under "appkey".
     */
    public static String getAppKey(Context context){
        return context.getSharedPreferences(PREFERENCES_NAME, context.MODE_PRIVATE).getString("appkey", "111");
    }

    public static void setAppKey(Context context, String key) {
        context.getSharedPreferences(PREFERENCES_NAME, context.MODE_PRIVATE).edit().putString("appkey", key).commit();
    }

    public static void setCallerNumber(Context context, String callerNumber) {
        context.getSharedPreferences(PREFERENCES_NAME, context.MODE_PRIVATE).edit().putString("callerNumber", callerNumber).commit();
    }

    public static String getCallerNumber(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, context.MODE_PRIVATE).getString("callerNumber", null);
    }

    public static void setCallerName(Context context, String callerName) {
        context.getSharedPreferences(PREFERENCES_NAME, context.MODE_PRIVATE).edit().putString("callerName", callerName).commit();
    }

    public static String getCallerName(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, context.MODE_PRIVATE).getString("callerName", null);
    }

    public static void setFreeppId(Context context, String freeppId) {
        context.getSharedPreferences(PREFERENCES_NAME, context.MODE_PRIVATE).edit().putString("freepp_id", freeppId).commit();
    }

    public static String getFreeppId(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, context.MODE_PRIVATE).getString("freepp_id", null);
    }

    /**
     * Removes every key in this file, after which each getter returns its default again.
     */
    public static void clear(Context context) {
        context.getSharedPreferences(PREFERENCES_NAME, context.MODE_PRIVATE).edit().clear().commit();
    }
}
