/*
 * Hides an ad view for thirty minutes after the user closes it, then reloads it. It also reloads
 * on regained connectivity when showing is allowed. State is kept per screen in static maps keyed
 * by the host Context's class simple name, so a view rebuilt for the same screen resumes any
 * pending wait in init(). The view drives hide() and the receiver calls; the scheduled runnable
 * and the receiver both end in the view's loadAd().
 */
package com.elvefen.faces.android.ui.ad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import com.elvefen.faces.android.system.Freepp;

import java.util.HashMap;
import java.util.Map;

public class FreeppAdControler {

	/**
	 * 1800000 ms, i.e. 30 minutes, from close to scheduled reload.
	 */
	private static final int ADVIEW_DELAY_TIME = 1800000;
	
	/**
	 * Static, so every controller of a screen sees one model; init() creates it with showFlag true
	 * when absent.
	 */
	static Map<String, FreeppAdModel> m_modelMap;

	/**
	 * Receiver last registered for each hosting Context name.
	 */
	static Map<String, NetworkBroadcastReceiver> m_receiverMap = new HashMap<String, NetworkBroadcastReceiver>();

	FreeppAdView m_freeppAdView;
	
	NetworkBroadcastReceiver networkBroadcastReceiver;
	
	/**
	 * Bound to the Looper of the thread running the constructor.
	 */
	Handler handler;
	String m_contextName;
	
	static {
		m_modelMap = new HashMap<String, FreeppAdModel>();
	}
	
	public FreeppAdControler(FreeppAdView freeppAdView,Context context){
		handler = new Handler();
		this.m_freeppAdView = freeppAdView;
		m_contextName = context.getClass().getSimpleName();
		init();
	}
	
	/**
	 * Initialized before the constructor body runs, so init() can already post it.
	 */
	Runnable runnable = new Runnable() {

		@Override
		public void run() {
			// A cancelTime of 0 tells init() that no wait is pending.
			FreeppAdControler.m_modelMap.get(m_contextName).setCancelTime(0);
			FreeppAdControler.m_modelMap.get(m_contextName).setShowFlag(true);
			m_freeppAdView.loadAd();
		}

	};
	
	/**
	 * contextName must already have a model, or get returns null and the call throws.
	 */
	public void sendDelayShowMessage(String contextName) {
		m_modelMap.get(contextName).setCancelTime(System.currentTimeMillis());
		m_modelMap.get(contextName).setShowFlag(false);
        handler.postDelayed(runnable, FreeppAdControler.ADVIEW_DELAY_TIME);
    }
	
	public boolean getShowFlag(){
		return m_modelMap.get(m_contextName).getShowFlag();
	}
	
	public void hide(String contextName){
		sendDelayShowMessage(contextName);
	}
	
	public void init(){
		
		if(m_modelMap.get(m_contextName) == null){
			m_modelMap.put(m_contextName, new FreeppAdModel(true));
		}
		
		long cancelTime = m_modelMap.get(m_contextName).getCancelTime();
		
		// Example: a close 600000 ms ago posts the reload after 1200000 ms; if more than 1800000
		// ms have passed, nothing is scheduled.
		if(cancelTime != 0){
			long dis = System.currentTimeMillis() - cancelTime;
			
			if(dis <= FreeppAdControler.ADVIEW_DELAY_TIME){
				handler.postDelayed(runnable, FreeppAdControler.ADVIEW_DELAY_TIME - dis);
			}
		}
	}
	
	private boolean isNetworkConnected(Context context){
		if (context != null){
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
			if (mNetworkInfo != null){
				return mNetworkInfo.isAvailable();
			}
		}
		return false;
	}
	
	public void registerReceiver(){

		//register boradcast
		NetworkBroadcastReceiver oldReceiver = m_receiverMap.get(m_contextName);
		if(oldReceiver != null){
			try {
				Freepp.context.unregisterReceiver(oldReceiver);
			} catch (IllegalArgumentException e) {
				// registered on an earlier application instance, which is gone with its receivers
			}
		}
		networkBroadcastReceiver = new NetworkBroadcastReceiver();
		m_receiverMap.put(m_contextName, networkBroadcastReceiver);
		// Uses the application context; a receiver left by an earlier view of the same screen is
		// unregistered first, so repeated calls do not stack receivers.
		Freepp.context.registerReceiver(networkBroadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)); 

	}

	/**
	 * Called when the screen is destroyed; a receiver that a later view of the same screen has
	 * already replaced and unregistered is left alone.
	 */
	public void unregisterReceiver(){
		if(networkBroadcastReceiver != null && m_receiverMap.get(m_contextName) == networkBroadcastReceiver){
			m_receiverMap.remove(m_contextName);
			Freepp.context.unregisterReceiver(networkBroadcastReceiver);
		}
	}
	
	/**
	 * Inner class using the outer m_contextName and view; a broadcast reloads only if a network is
	 * available and the show flag is true.
	 */
	class NetworkBroadcastReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			if(isNetworkConnected(context)){
				if(FreeppAdControler.m_modelMap.get(m_contextName).getShowFlag()){
					m_freeppAdView.loadAd();
				}
			}
		}
	}
}
