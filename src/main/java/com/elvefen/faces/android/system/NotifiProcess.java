package com.elvefen.faces.android.system;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.elvefen.faces.android.manager.CallManager;

/**
 * Notifies other processes of UI config file changes by broadcast.
 */
public class NotifiProcess implements NotifiProcessAction {
	static String TAG = "NotifiProcess";

	public static void dial(String number) {
		dial(Freepp.context, number);
	}

	/** The via (the older daemon's IAX route) has no place in this app's calls. */
	public static void dial(String number, String via) {
		dial(Freepp.context, number);
	}

	/**
	 * Places the call in this process as this app places one (the older daemon's message 9002 went to
	 * its IAX engine, which this app replaced); a screen given as context shows the call's alert.
	 */
	public static void dial(Context context, String number) {
		CallManager.getInstance().dial(context, number);
	}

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


	// The commands Freepp.initClient and Freepp's push handling send to the daemon, as the older
	// version's NotifiProcess sends them: broadcasts limited to this app's package.

	public static void fpsConnect() {
		sendBroadcastToPackage(new Intent(ACTION_FPS_CONNECT));
	}

	public static void fpsCreateClient() {
		Intent intent = new Intent(ACTION_FPS_CREATE_CLIENT);
		Bundle bundle = new Bundle();
		bundle.putString("key.fps.ip", Freepp.getConfig().getString("key.fps.ip", null));
		bundle.putString("key.cur.account.e164", Freepp.getConfig().getString("key.cur.account.e164", null));
		bundle.putInt("key.fps.port", Freepp.getConfig().getInt("key.fps.port", 1183));
		intent.putExtras(bundle);
		sendBroadcastToPackage(intent);
	}

	public static void setHttpClientIp() {
		Intent intent = new Intent(ACTION_SET_HTTPCLIENT);
		Bundle bundle = new Bundle();
		bundle.putString("key.mobile.ip", Freepp.getConfig().getString("key.mobile.ip", null));
		bundle.putInt("key.mobile.port", Freepp.getConfig().getInt("key.mobile.port", 0));
		bundle.putString("key.mec.ip", Freepp.getConfig().getString("key.mec.ip", null));
		bundle.putInt("key.mec.port", Freepp.getConfig().getInt("key.mec.port", 0));
		bundle.putString("key.cur.account.e164", Freepp.getConfig().getString("key.cur.account.e164", null));
		intent.putExtras(bundle);
		sendBroadcastToPackage(intent);
	}

	public static void sendPushTelSignaling(String jsonStr) {
		Intent intent = new Intent(ACTION_PUSH_TELSIGNALING);
		intent.putExtra(EXTRA_PUSH_SIGNAL, jsonStr);
		sendBroadcastToPackage(intent);
	}

	private static void sendBroadcastToPackage(Intent intent) {
		intent.setPackage(Freepp.context.getPackageName());
		Freepp.context.sendBroadcast(intent);
	}
}
