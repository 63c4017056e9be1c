package com.elvefen.faces.android.system;

import android.content.Intent;
import android.os.Bundle;

/**
 * Notifies other processes of UI config file changes by broadcast.
 */
public class NotifiProcess implements NotifiProcessAction {
	static String TAG = "NotifiProcess";

	public static void uiConfigFileChange(String key, Object value) {
		uiConfigFileChange("freepp_config_daemon", key, value);
	}

	/**
	 * Sends one key change to ProcessReciver; only Integer, String, Float, Boolean and Long values
	 * are added, and null or other types send no value.
	 */
	public static void uiConfigFileChange(String filename, String key,
			Object value) {
		Intent intent = new Intent(Freepp.context, ProcessReciver.class);
		intent.setAction(ACTION_UICONFIGFILE_CHANGE);
		Bundle bundle = new Bundle();
		bundle.putString("filename", filename);
		bundle.putString("key", key);
		if (value != null) {
			String s = String.valueOf(value);
			// The value is turned to text and parsed back, so the bundle keeps its exact boxed
			// type.
			if (value instanceof Integer) {
				bundle.putInt("value", Integer.parseInt(s));
			} else if (value instanceof String) {
				bundle.putString("value", s);
			} else if (value instanceof Float) {
				bundle.putFloat("value", Float.parseFloat(s));
			} else if (value instanceof Boolean) {
				bundle.putBoolean("value", Boolean.parseBoolean(s));
			} else if (value instanceof Long) {
				bundle.putLong("value", Long.parseLong(s));
			}
		}
		intent.putExtras(bundle);
		Freepp.context.sendBroadcast(intent);
	}

}
