/*
 * Tracks whether the device has a usable network connection and passes changes on to registered
 * listeners. The listener list and the cached availability flag are static, so every receiver
 * instance and every caller share them. onReceive runs a fresh connectivity check, compares it
 * with the cached flag, and notifies listeners only when the flag flips. The GTALK_CONNECTED
 * action is the exception: it forces the flag to true and always notifies. The static helpers
 * query ConnectivityManager directly, using either a passed Context or Freepp.context.
 */
package com.quarovex.freeppmobile.android.utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.quarovex.freeppmobile.android.system.Freepp;
import com.quarovex.freeppmobile.android.system.NotifiProcess;

import java.util.ArrayList;

public class NetworkDetector extends BroadcastReceiver{
	private static String TAG = NetworkDetector.class.getSimpleName();
	/**
	 * Listeners are notified in registration order; the contains check uses equals, so registering
	 * the same listener twice keeps one entry.
	 */
	private static ArrayList<NetworkStatusListener> mListenerList = new ArrayList<NetworkStatusListener>();
	/**
	 * Last availability value sent to listeners; it starts false, so the first broadcast that
	 * finds a connection counts as a change.
	 */
	private static boolean isAvaliable = false;
	
	public static void registerNetworkStatusListener(NetworkStatusListener listener) {
		if (!mListenerList.contains(listener))
			mListenerList.add(listener);
	}
	
	public static void unregisterNetworkStatusListener(NetworkStatusListener listener) {
		mListenerList.remove(listener);
	}
	
	/**
	 * Returns true only when an active network exists and is both available and connected; a null
	 * active network counts as unavailable.
	 */
	public synchronized static boolean isNetworkAvaliable(Context context) {
		ConnectivityManager cm = (ConnectivityManager)context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info != null && info.isAvailable() && info.isConnected()) {
			return true;
		}
		
		Print.e(TAG, "NetWork is unavailable");

		return false;
	}

	/**
	 * Same check as the Context overload, but it reads Freepp.context and is not synchronized.
	 */
	public static boolean isNetworkAvaliable() {
		ConnectivityManager cm = (ConnectivityManager) Freepp.context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info != null && info.isAvailable() && info.isConnected()) {
			return true;
		}

		Print.e(TAG, "NetWork is unavailable");

		return false;
	}

	/**
	 * Returns true when there is no active network or it is not Wi-Fi; only on Wi-Fi does the
	 * sleep policy decide.
	 */
	public static boolean isWifiAlwaysConnect(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || info.getType() != ConnectivityManager.TYPE_WIFI)
			return true;

		// A missing setting falls back to the platform default; only WIFI_SLEEP_POLICY_NEVER
		// yields true.
		int val = Settings.System.getInt(context.getContentResolver(),
				Settings.System.WIFI_SLEEP_POLICY, Settings.System.WIFI_SLEEP_POLICY_DEFAULT);
		if (val == Settings.System.WIFI_SLEEP_POLICY_NEVER)
			return true;
		else
			return false;
	}
	
	public static String getNetworkName() {
		ConnectivityManager cm = (ConnectivityManager) Freepp.context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// Returns a fixed label when nothing is connected; otherwise the platform type name, such
		// as "WIFI" or "MOBILE".
		if (info == null)
			return "No network";
		
		return info.getTypeName();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// This branch sets the flag and notifies even if the flag was already true, so listeners
		// can get true twice in a row.
		if ("android.intent.action.GTALK_CONNECTED".equals(action)) {
		    FileLog.log("Network Status", "Avaliable, Gtalk connected");
			isAvaliable = true;
			for (NetworkStatusListener listener : mListenerList) {
				listener.onNetworkStatusChanged(isAvaliable);
			}
			NotifiProcess.fpsConnect();
		} else {			
		    boolean conn = isNetworkAvaliable(context);
			Print.i(TAG, "Old:" + isAvaliable + "<------->New:" + conn);
			
			// fpsConnect runs on every broadcast that finds a connection, whether or not
			// availability changed.
			if(conn)
			NotifiProcess.fpsConnect();
			
			// Toggling works because the flag is boolean: cached false with a live connection
			// gives true, and listeners receive true.
			if (isAvaliable != isNetworkAvaliable(context)) {
				isAvaliable = !isAvaliable;
				if (isAvaliable) {
				    FileLog.log("Network Status", "Avaliable, connected");
				} else {
				    FileLog.log("Network Status", "Unavaliable, disconnected");
				}
				for (NetworkStatusListener listener : mListenerList) {
					listener.onNetworkStatusChanged(isAvaliable);
				}
			}
		}
	}
}
