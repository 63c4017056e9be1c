/*
 * Builds contact name sort keys through one shared ContactLocaleUtils instance; null or empty
 * names come back unchanged.
 */
package com.elvefen.faces.android.utility.sortkey;

import android.text.TextUtils;

import java.util.Locale;

public class ContactSortUtil {

    private static ContactLocaleUtils CONTACT_LOCALE_UTILS = ContactLocaleUtils.getIntance();

    public static String generationSortKey(String name){
        if (TextUtils.isEmpty(name)){
            return name;
        }else {
            // The shared instance's locale is reset to the current default on every call.
            CONTACT_LOCALE_UTILS.setLocale(Locale.getDefault());
            return CONTACT_LOCALE_UTILS.getSortKey(name, 2);
        }
    }

}
