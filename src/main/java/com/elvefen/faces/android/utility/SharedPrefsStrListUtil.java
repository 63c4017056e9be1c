/*
 * Writes a string list into the private "str_list_prefs" file with one editor. Index keys past the
 * new size are removed first, then the size and each item are put, and everything is applied
 * together.
 */
package com.elvefen.faces.android.utility;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

/**
 * Keeps a list of strings in the shared preferences: the list's size under "KEY_size" and each
 * item under "KEY_INDEX". Putting a list under a key replaces the list stored there before.
 */
public class SharedPrefsStrListUtil {
    private static final String PREFS_NAME = "str_list_prefs";

    public static void putStrListValue(Context context, String key, List<String> strList) {
        // A null list leaves the stored list as it was, while an empty list stores size 0.
        if (strList == null) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        int oldSize = prefs.getInt(key + "_size", 0);
        // Example: old size 5 and new size 3 removes key_3 and key_4, so no stale items remain
        // past the new size.
        for (int i = strList.size(); i < oldSize; i++) {
            editor.remove(key + "_" + i);
        }
        editor.putInt(key + "_size", strList.size());
        for (int i = 0; i < strList.size(); i++) {
            editor.putString(key + "_" + i, strList.get(i));
        }
        // apply() writes in the background, and all the removals and puts land together.
        editor.apply();
    }
}
