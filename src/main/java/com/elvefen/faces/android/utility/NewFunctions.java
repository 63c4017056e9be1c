/*
 * Keeps "new feature" badges as bit flags in one long config value under "key.new.function". A set
 * bit means hidden, so an unset key reads as 0 and every badge shows.
 */
package com.elvefen.faces.android.utility;

import com.elvefen.faces.android.system.Freepp;

public class NewFunctions
{
    public static final int FREEPP_DEVICE_IN_SETTING = 1;
    public static final int FREEPP_DEVICE_IN_CONTACT = 1 << 1;
    public static final int IS_HAVE_NEW_STICKER = 1 << 2;
    public static final int IS_HAVE_NEW_PROFILE_INFOR = 1 << 3;
    public static final int IS_HAVE_NEW_MOMENT = 1 << 4;
    // IS_HAVE_NEW_MOMENT | IS_HAVE_NEW_FREEPP_USER
    public static final int IS_HAVE_NEW_SETTING = (1 << 4) | (1 << 5);
    public static final int IS_HAVE_NEW_FREEPP_USER = 1 << 5;

    public static void hideNewFunction(int functionId)
    {
        long status = functionId | Freepp.getConfig().getLong("key.new.function", 0);
        Freepp.getConfig().put("key.new.function", status);
    }

    public static void setShowNewFuction(int functionId)
    {
        // ~functionId is sign-extended to long, so only the given bits clear and every other
        // stored bit, high ones included, is kept.
        long status = ~functionId & Freepp.getConfig().getLong("key.new.function", 0);
        Freepp.getConfig().put("key.new.function", status);
    }

    public static boolean isShowNewFuction(int functionId)
    {
        long status = functionId & Freepp.getConfig().getLong("key.new.function", 0);

        // True only when none of functionId's bits are stored. For example, after
        // hideNewFunction(4), isShowNewFuction(4) sees 4 & 4 = 4 and returns false.
        return status > 0 ? false : true;
    }
}
