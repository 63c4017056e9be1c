/*
 * Thin static wrappers over android.util.Log at the debug, info, warn and error levels. Every
 * message passes through String.valueOf, so any object, null included, can be logged.
 */
package com.quarovex.freeppsdk.util;

import android.util.Log;

/**
 * The SDK's own log helper. It has the same calls as the app's utility Print, but logs only and
 * needs nothing from the app, so the SDK and its JNI bridge stay free of the app's classes.
 */
public class Print {

    private Print() {
    }

    public static void d(String tag, Object msg) {
        // A null msg is logged as the text "null" instead of throwing.
        Log.d(tag, String.valueOf(msg));
    }

    public static void d(String tag, Object msg, Throwable tr) {
        Log.d(tag, String.valueOf(msg), tr);
    }

    public static void i(String tag, Object msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void i(String tag, Object msg, Throwable tr) {
        Log.i(tag, String.valueOf(msg), tr);
    }

    public static void w(String tag, Object msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void w(String tag, Object msg, Throwable tr) {
        Log.w(tag, String.valueOf(msg), tr);
    }

    public static void e(String tag, Object msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, Object msg, Throwable tr) {
        Log.e(tag, String.valueOf(msg), tr);
    }
}
