/*
 * Decides when an ad view reloads, keeping each screen's state in static maps keyed by the screen
 * class's simple name, so that state outlives view instances. Closing an ad records the cancel
 * time, clears the show flag and posts a reload 30 minutes later. A new controller for the same
 * screen posts only the remaining delay. A connectivity receiver on the application context loads
 * an ad when a network is available and the flag is set, and only one receiver per screen name is
 * kept registered.
 */
package com.quarovex.freeppmobile.android.ui.ad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import com.quarovex.freeppmobile.android.system.Freepp;

import java.util.HashMap;
import java.util.Map;

public class FreeppAdControler {
	/**
	 * 30 minutes in milliseconds, 1,800,000.
	 */
	private final static int ADVIEW_DELAY_TIME = 30 * 60 * 1000;

	Handler handler = new Handler();
	FreeppAdView m_freeppAdView;
	String m_contextName;
	NetworkBroadcastReceiver networkBroadcastReceiver;
	/**
	 * The receiver currently registered for each context name, so only one stays registered.
	 */
	static Map<String, NetworkBroadcastReceiver> m_receiverMap = new HashMap<String, NetworkBroadcastReceiver>();

	/**
	 * One model per screen name, shared by every controller created for that screen.
	 */
	static Map<String, FreeppAdModel> m_modelMap = new HashMap<String, FreeppAdModel>();

	public FreeppAdControler(FreeppAdView freeppAdView, Context context) {
		m_freeppAdView = freeppAdView;
		m_contextName = context.getClass().getSimpleName();
		init();
	}

	/**
	 * Requires the model for contextName to exist, which init ensures for this controller's own
	 * screen name; a false flag keeps the network receiver from loading until the posted runnable
	 * restores it.
	 */
	public void sendDelayShowMessage(String contextName) {
		m_modelMap.get(contextName).setCancelTime(System.currentTimeMillis());
		m_modelMap.get(contextName).setShowFlag(false);
		handler.postDelayed(runnable, ADVIEW_DELAY_TIME);
	}

	public boolean getShowFlag() {
		return m_modelMap.get(m_contextName).getShowFlag();
	}

	public void hide(String contextName) {
		sendDelayShowMessage(contextName);
	}

	public void init() {
		// The first controller for a screen creates its model with the show flag set.
		if (m_modelMap.get(m_contextName) == null) {
			m_modelMap.put(m_contextName, new FreeppAdModel(true));
		}

		long time_cancel = m_modelMap.get(m_contextName).getCancelTime();

		// Resumes a pending reload: closed 10 minutes ago gives a timeGap of 600,000, so the
		// reload is posted after 1,200,000 ms; if more than 30 minutes have passed, nothing is
		// posted and the flag stays false.
		if (time_cancel != 0) {
			long time = System.currentTimeMillis();
			long timeGap = time - time_cancel;
			if (timeGap <= ADVIEW_DELAY_TIME) {
				handler.postDelayed(runnable, ADVIEW_DELAY_TIME - timeGap);
			}
		}
	}

	/**
	 * Resetting the cancel time to 0 stops later init calls from posting another reload.
	 */
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			m_modelMap.get(m_contextName).setCancelTime(0);
			m_modelMap.get(m_contextName).setShowFlag(true);
			m_freeppAdView.loadAd();
		}
	};

	private boolean isNetworkConnected(Context context) {
		if (context != null) {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
			if (mNetworkInfo != null) {
				return mNetworkInfo.isAvailable();
			}
		}
		return false;
	}

	/**
	 * Registered on the application context; a receiver left by an earlier view of the same screen
	 * is unregistered first.
	 */
	public void registerReceiver() {
		NetworkBroadcastReceiver oldReceiver = m_receiverMap.get(m_contextName);
		if (oldReceiver != null) {
			try {
				Freepp.context.unregisterReceiver(oldReceiver);
			} catch (IllegalArgumentException e) {
				// registered on an earlier application instance, which is gone with its receivers
			}
		}
		networkBroadcastReceiver = new NetworkBroadcastReceiver();
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		Freepp.context.registerReceiver(networkBroadcastReceiver, filter);
		m_receiverMap.put(m_contextName, networkBroadcastReceiver);
	}

	/**
	 * Called when the screen is destroyed; a receiver that a later view of the same screen has
	 * already replaced and unregistered is left alone.
	 */
	public void unregisterReceiver() {
		// The identity check skips a receiver that registerReceiver already swapped out and
		// unregistered for a newer view.
		if (networkBroadcastReceiver != null && m_receiverMap.get(m_contextName) == networkBroadcastReceiver) {
			m_receiverMap.remove(m_contextName);
			Freepp.context.unregisterReceiver(networkBroadcastReceiver);
		}
	}

	class NetworkBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (isNetworkConnected(context) && m_modelMap.get(m_contextName).getShowFlag()) {
				m_freeppAdView.loadAd();
			}
		}
	}
}
