/*
 * Reports a click as too fast when it comes less than 500 ms after the last accepted click; only
 * accepted clicks reset the timer.
 */
package com.elvefen.faces.android.ui.recommendfriend.utils;

/**
 * Touch speed prohibition
 */
public class ClickUtil {
    private static long lastClickTime;

    public static synchronized boolean isFastClick() {
        long time = System.currentTimeMillis();
        if ( time - lastClickTime < 500) {
            return true;
        }
        lastClickTime = time;
        return false;
    }
}
