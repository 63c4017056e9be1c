/*
 * Turns contact names into sort keys. getSortKey returns the name unchanged unless its style is
 * CJK or Chinese and it holds at least one Han code point. Only in that case does it build an ICU
 * transliterator, once, and reuse it afterwards. All state sits in one lazily made instance whose
 * methods lock on it, so the cached transliterator is never built or used by two threads at once.
 */
package com.elvefen.faces.android.utility.sortkey;

import android.icu.text.Transliterator;

import java.util.Locale;

/**
 * Sort keys for contact names, as the system contacts provider makes them: names in Chinese
 * characters sort by their pinyin (so 张三 sorts as "ZHANG SAN" among the Z names), other names by
 * themselves. Name styles follow ContactsContract.FullNameStyle: 2 CJK, 3 Chinese.
 */
public class ContactLocaleUtils {
    /**
     * Only styles 2 and 3 get pinyin keys; any other style value passes the name through as it is.
     */
    public static final int NAME_STYLE_CJK = 2;
    public static final int NAME_STYLE_CHINESE = 3;

    private static ContactLocaleUtils sInstance;

    private Locale mLocale = Locale.getDefault();
    private Transliterator mHanToLatin;

    private ContactLocaleUtils() {
    }

    /** The one instance (the name keeps the callers' spelling). */
    public static synchronized ContactLocaleUtils getIntance() {
        if (sInstance == null) {
            sInstance = new ContactLocaleUtils();
        }
        return sInstance;
    }

    public synchronized void setLocale(Locale locale) {
        mLocale = locale == null ? Locale.getDefault() : locale;
    }

    /**
     * The key a name sorts by: for the CJK and Chinese styles, each Chinese character is replaced
     * by its pinyin in capitals, words apart; other styles keep the name.
     */
    public synchronized String getSortKey(String name, int nameStyle) {
        if (name == null || (nameStyle != NAME_STYLE_CJK && nameStyle != NAME_STYLE_CHINESE) || !hasHan(name)) {
            return name;
        }
        // Built on the first name that needs it and then kept, so names without Han characters
        // never load the rule chain.
        if (mHanToLatin == null) {
            // The chain runs left to right: Han to Latin with name readings, accents folded to
            // plain ASCII, then everything upper-cased.
            mHanToLatin = Transliterator.getInstance("Han-Latin/Names; Latin-ASCII; Any-Upper");
        }
        // trim drops any spaces left at either end of the transliterated text.
        return mHanToLatin.transliterate(name).trim();
    }

    private static boolean hasHan(String s) {
        // Walks by code point rather than by char, so a Han character outside the BMP (a surrogate
        // pair) is tested as one character; i advances by 1 or 2.
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i);
            if (Character.UnicodeScript.of(cp) == Character.UnicodeScript.HAN) {
                return true;
            }
            i += Character.charCount(cp);
        }
        return false;
    }
}
