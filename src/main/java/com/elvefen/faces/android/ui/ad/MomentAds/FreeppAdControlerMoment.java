/*
 * Shows an ad again after the user closes it, with a 30 minute pause that is remembered per screen
 * class. The view calls hide when the user closes the ad. That records the cancel time and clears
 * the show flag in a static model keyed by the screen's simple class name, then posts a delayed
 * runnable that restores the flag and calls loadAd on the view. init resumes a pause that is still
 * running when the screen is rebuilt. A connectivity receiver, with at most one stored per screen
 * name, reloads the ad on network changes while the flag allows it.
 */
package com.elvefen.faces.android.ui.ad.MomentAds;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.ad.FreeppAdModel;

import java.util.HashMap;
import java.util.Map;

public class FreeppAdControlerMoment {
	/**
	 * new Handler() binds to the looper of the thread that builds the controller, so the delayed
	 * reload runs on that thread.
	 */
	Handler handler = new Handler();
	FreeppAdViewMoment m_freeppAdView;
	String m_contextName;
	/**
	 * Static, so the show flag and cancel time outlive a single view and are shared by all views
	 * on screens with the same class name.
	 */
	static Map<String,FreeppAdModel> m_modelMap = new HashMap<String, FreeppAdModel>();
	/**
	 * 1800000 ms is 30 minutes, the pause after the user closes an ad.
	 */
	private static final int ADVIEW_DELAY_TIME = 1800000;// ms
	NetworkBroadcastReceiver networkBroadcastReceiver;
	/**
	 * The receiver currently registered for each context name, so only one stays registered.
	 */
	static Map<String,NetworkBroadcastReceiver> m_receiverMap = new HashMap<String, NetworkBroadcastReceiver>();
	/**
	 * Ends the pause: a zero cancel time stops init from rescheduling it, and the restored flag
	 * lets onAdLoaded show the new ad.
	 */
	Runnable runnable = new Runnable() {
		
		@Override
		public void run() {
			m_modelMap.get(m_contextName).setCancelTime(0);
			m_modelMap.get(m_contextName).setShowFlag(true);
			m_freeppAdView.loadAd();
		}
	};

	public FreeppAdControlerMoment(FreeppAdViewMoment freeppAdView, Context context) {
		this.m_freeppAdView = freeppAdView;
		this.m_contextName = context.getClass().getSimpleName();
		init();
	}

	/**
	 * Expects init to have created a model for this name, or the get returns null.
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
		if (m_modelMap.get(m_contextName) == null) {
			m_modelMap.put(m_contextName, new FreeppAdModel(true));
		}
		// A cancel time of 0 means no pause is running. If the ad was closed 10 minutes ago,
		// leftTime is 600000 and the reload is posted after 1200000 ms; once 30 minutes have
		// passed, nothing is posted here.
		long cancelTime = m_modelMap.get(m_contextName).getCancelTime();
		if (cancelTime != 0) {
			long leftTime = System.currentTimeMillis() - cancelTime;
			if (leftTime <= ADVIEW_DELAY_TIME) {
				handler.postDelayed(runnable, ADVIEW_DELAY_TIME - leftTime);
			}
		}
	}
	
	/**
	 * Returns false for a null context or when there is no active network.
	 */
	private boolean isNetworkConnected(Context context) {  
       if (context != null) {  
           ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);  
           NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();  
           if (mNetworkInfo != null) {  
               return mNetworkInfo.isAvailable();  
           }  
       }  
       return false;  
	}  
	
	public void registerReceiver(){
		NetworkBroadcastReceiver oldReceiver = m_receiverMap.get(m_contextName);
		if (oldReceiver != null) {
			try {
				Freepp.context.unregisterReceiver(oldReceiver);
			} catch (IllegalArgumentException e) {
				// registered on an earlier application instance, which is gone with its receivers
			}
		}
		networkBroadcastReceiver = new NetworkBroadcastReceiver();
        Freepp.context.registerReceiver(networkBroadcastReceiver,  
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));  
		m_receiverMap.put(m_contextName, networkBroadcastReceiver);
	}

	/**
	 * Called when the screen is destroyed; a receiver that a later view of the same screen has
	 * already replaced and unregistered is left alone.
	 */
	public void unregisterReceiver(){
		if (networkBroadcastReceiver != null && m_receiverMap.get(m_contextName) == networkBroadcastReceiver) {
			m_receiverMap.remove(m_contextName);
			Freepp.context.unregisterReceiver(networkBroadcastReceiver);
		}
	}
	
    class NetworkBroadcastReceiver extends BroadcastReceiver{  
        @Override  
        public void onReceive(Context context, Intent intent) {  
            // Skips loading during the pause, so reconnecting does not bring back an ad the user
            // closed.
            if(isNetworkConnected(context)&&m_modelMap.get(m_contextName).getShowFlag()){
            	m_freeppAdView.loadAd();
            }
        }  
    }  

}
