/*
 * Wrappers over android.util.Log that build the text before logging. With no arguments the message
 * goes out unchanged, so a literal % in it is never read as a pattern; with arguments it is passed
 * to String.format.
 */
package com.rendara.utility;

/**
 * Log output of the Smartlink and LanriNia libraries. Messages are passed to android.util.Log;
 * when arguments follow the message it is a String.format pattern.
 */
public class Log {

	/**
	 * Private constructor: only the static methods are used.
	 */
	private Log() {
	}

	private static String format(String message, Object... args) {
		if (message == null) {
			// A null message is logged as the text "null" rather than being handed to
			// android.util.Log.
			return "null";
		}
		return (args == null || args.length == 0) ? message : String.format(message, args);
	}

	public static void d(String tag, String message, Object... args) {
		android.util.Log.d(tag, format(message, args));
	}

	public static void i(String tag, String message, Object... args) {
		android.util.Log.i(tag, format(message, args));
	}

	public static void w(String tag, String message, Object... args) {
		android.util.Log.w(tag, format(message, args));
	}

	public static void e(String tag, String message, Object... args) {
		android.util.Log.e(tag, format(message, args));
	}
}
