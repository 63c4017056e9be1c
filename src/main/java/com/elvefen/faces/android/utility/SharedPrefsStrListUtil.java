package com.elvefen.faces.android.utility;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

/**
 * A list of strings kept in the shared preferences under one key (the mass message screen keeps its
 * recipients' ids as "mass_id_list"): the count as key + "_size", each item as key + "_" + index.
 */
public class SharedPrefsStrListUtil {
    private static final String PREFS_NAME = "str_list_prefs";

    /** Replaces the list stored under the key with this one. */
    public static void putStrListValue(Context context, String key, List<String> strList) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        int oldSize = prefs.getInt(key + "_size", 0);
        for (int i = 0; i < oldSize; i++) {
            editor.remove(key + "_" + i);
        }
        int size = strList == null ? 0 : strList.size();
        editor.putInt(key + "_size", size);
        for (int i = 0; i < size; i++) {
            editor.putString(key + "_" + i, strList.get(i));
        }
        editor.apply();
    }
}
