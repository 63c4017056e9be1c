package com.quarovex.singlesignon;

import android.util.Log;

/**
 * The sign-on library's own logcat writer, used beside {@link FileLog}.
 */
class Print {

    static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    static void w(String tag, String msg, Throwable tr) {
        Log.w(tag, msg, tr);
    }

    static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
