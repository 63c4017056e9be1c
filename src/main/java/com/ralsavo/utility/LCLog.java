/*
 * Wraps Android logging with one shared tag and one static debug switch. d and i write only while
 * the switch is on, but e always writes. setTag and the debug-mode methods change static state
 * that every later call reads, from any thread.
 */
package com.ralsavo.utility;

import android.util.Log;

/**
 * The LCLog is the SDK log class.<br>
 *
 */
public class LCLog {

    /**
     * The debug mode variable.<br>
     */
    private static boolean isDebug = true;

    /**
     * The tag value, "RalsaVo" by default.<br>
     */
    private static String tag = "RalsaVo";


    /**
     * Output the debug log.
     *
     * @param msg
     *             The message want to output
     */
    public static synchronized void d(String msg) {
        // Debug mode starts on, so debug and info output appears until closeDebugMode is called.
        if (isDebug) Log.d(tag, msg);
    }

    /**
     * Output the information log.
     *
     * @param msg
     *             The message want to output
     */
    public static synchronized void i(String msg) {
        if (isDebug) Log.i(tag, msg);
    }

    /**
     * Output the error log.
     *
     * @param msg
     *             The message want to output
     */
    public static synchronized void e(String msg) {
        // Errors ignore the debug switch, so they are still logged after closeDebugMode.
        Log.e(tag, msg);
    }


    /**
     * Get the tag value.<br>
     *
     * @return The tag value
     */
    public static String getTag() {
        return tag;
    }

    /**
     * Set the tag value.<br>
     *
     * @param str
     *             Tag value
     */
    public static void setTag(String str) {
        // The tag is a plain static with no synchronization, and a new value applies to all later
        // log calls.
        tag = str;
    }


    /**
     * Query the debug mode now is opening or not.<br>
     *
     * @return True is debug mode opening now
     */
    public static boolean isDebugMode() {
        return isDebug;
    }

    /**
     * Open the debug mode.<br>
     */
    public static void openDebugMode() {
        isDebug = true;
    }

    /**
     * Close the debug mode.<br>
     */
    public static void closeDebugMode() {
        isDebug = false;
    }

}
