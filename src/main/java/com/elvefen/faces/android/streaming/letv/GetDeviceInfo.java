/*
 * Reads widthPixels and heightPixels from the context's display metrics on every call. Because
 * nothing is cached, the values follow the current orientation, and width and height swap after a
 * rotation.
 */
package com.elvefen.faces.android.streaming.letv;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * The screen size in pixels, which the live player's layout is worked out from.
 */
public class GetDeviceInfo {

    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels;
    }

    public static int getScreenHeight(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.heightPixels;
    }
}
