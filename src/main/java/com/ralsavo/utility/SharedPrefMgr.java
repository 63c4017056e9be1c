/*
 * Typed save, load and remove helpers over Android shared preferences, where the category argument
 * names the preference file and each call looks that file up by name. Writes go through commit(),
 * so each save returns only after the write finishes, and its success result is not passed on.
 * Loads return the caller's default when the key is absent.
 */
package com.ralsavo.utility;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SharedPrefMgr class keeps the SDK settings in shared preferences.<br>
 * Each category is a preference file of its own name.<br>
 *
 */
public class SharedPrefMgr {

    /**
     * MODE_PRIVATE keeps the file readable only by this app. The platform caches preference
     * objects by name within a process, so repeated lookups do not reread the file.
     */
    private static SharedPreferences getSharedPref(Context context, String category) {
        return context.getSharedPreferences(category, Context.MODE_PRIVATE);
    }

    public static void saveSharedPref(Context context, String key, boolean value, String category) {
        getSharedPref(context, category).edit().putBoolean(key, value).commit();
    }

    public static void saveSharedPref(Context context, String key, int value, String category) {
        getSharedPref(context, category).edit().putInt(key, value).commit();
    }

    public static void saveSharedPref(Context context, String key, long value, String category) {
        getSharedPref(context, category).edit().putLong(key, value).commit();
    }

    public static void saveSharedPref(Context context, String key, String value, String category) {
        getSharedPref(context, category).edit().putString(key, value).commit();
    }

    /**
     * A key must be loaded with the type it was saved as: reading an int key through the boolean
     * overload throws ClassCastException instead of returning the default.
     */
    public static boolean loadSharedPref(Context context, String key, boolean defValue, String category) {
        return getSharedPref(context, category).getBoolean(key, defValue);
    }

    public static int loadSharedPref(Context context, String key, int defValue, String category) {
        return getSharedPref(context, category).getInt(key, defValue);
    }

    public static long loadSharedPref(Context context, String key, long defValue, String category) {
        return getSharedPref(context, category).getLong(key, defValue);
    }

    public static String loadSharedPref(Context context, String key, String defValue, String category) {
        return getSharedPref(context, category).getString(key, defValue);
    }

    /**
     * Remove one key of the category.<br>
     */
    public static void removeSharedPref(Context context, String key, String category) {
        getSharedPref(context, category).edit().remove(key).commit();
    }

    /**
     * Remove every key of the category.<br>
     */
    public static void clearSharedPref(Context context, String category) {
        getSharedPref(context, category).edit().clear().commit();
    }

}
