/*
 * Keeps each screen's ad state (a show flag and a cancel time) in a static map keyed by the simple
 * class name of the host context, so the state outlives any single view or controller. Closing the
 * ad records the time, clears the flag and posts a runnable that restores the flag and reloads the
 * ad 30 minutes later. A new controller for the same screen resumes any delay still running,
 * through init. A connectivity receiver reloads the ad when the network returns, but only while
 * the flag is set, and one receiver per screen name is kept registered.
 */
package com.elvefen.faces.android.ui.ad.videorandom;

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

public class FreeppAdControlerVideoRandom
{
	/**
	 * Created on the thread that builds the view, so the delayed runnable runs on that thread's
	 * looper.
	 */
	Handler handler = new Handler();
	
	/**
	 * Static and keyed by class simple name, so every instance of the same screen class reads and
	 * writes one shared model.
	 */
	static Map<String, FreeppAdModel> m_modelMap = new HashMap<String, FreeppAdModel>();
	
	String m_contextName;
	
	FreeppAdViewVideoRandom m_freeppAdView;
	
	/**
	 * Delay before a closed ad may come back, in milliseconds: 60 * 30 * 1000 = 1,800,000, which
	 * is 30 minutes.
	 */
	private static final int ADVIEW_DELAY_TIME = 60*30*1000 ;
		
	public FreeppAdControlerVideoRandom(FreeppAdViewVideoRandom freeppAdView,Context context)
	{
		m_freeppAdView = freeppAdView;
		// The key into both static maps; the view's close path derives the same name from the same
		// context.
		m_contextName = context.getClass().getSimpleName();
		
		init();
	}
	
	/**
	 * A model must already exist for contextName, or get returns null and the call throws; init
	 * creates the model only for this controller's own name.
	 */
	public void sendDelayShowMessage( String contextName )
	{
		m_modelMap.get( contextName ).setCancelTime( System.currentTimeMillis() );
		m_modelMap.get( contextName  ).setShowFlag(false);

		// The runnable restores the model of this controller's own name, not necessarily that of
		// the contextName argument.
		handler.postDelayed(runnable,ADVIEW_DELAY_TIME);
	}

	public boolean getShowFlag()
	{
		return m_modelMap.get( m_contextName ).getShowFlag();
	}

	public void hide( String contextName )
	{
		sendDelayShowMessage( contextName );
	}

	public void init()
	{
		// The first controller for a screen creates its model; later controllers reuse the stored
		// one and its pending cancel time.
		if ( m_modelMap.get( m_contextName ) == null )
		{
			m_modelMap.put( m_contextName, new FreeppAdModel( true ) );
		}
		
		long cancelTime = m_modelMap.get( m_contextName ).getCancelTime();

		// A cancel time of 0 means no delay is pending; the runnable resets it to 0 after the
		// delay ends.
		if ( cancelTime == 0 )
		{
			return;
		}
		else
		{
			// Elapsed time since the ad was closed; for example, closed 10 minutes ago gives
			// 600,000 ms.
			long lastTime = System.currentTimeMillis() - cancelTime;
			
			if ( lastTime <= ADVIEW_DELAY_TIME )
			{
				// Posts only the remainder of the 30 minutes; with 600,000 ms elapsed the runnable
				// fires after 1,200,000 ms. When more than the full delay has passed, nothing is
				// scheduled here.
				handler.postDelayed(runnable, ADVIEW_DELAY_TIME - lastTime );
			}
		}
	}
	
	/**
	 * Ends the delay: clears the cancel time so init won't reschedule, sets the flag so onAdLoaded
	 * will show the ad, then asks the view for a new ad.
	 */
	Runnable runnable=new Runnable()
	{
		@Override
		public void run()
		{
			m_modelMap.get( m_contextName ).setCancelTime( 0 );
			m_modelMap.get( m_contextName ).setShowFlag(true);

			m_freeppAdView.loadAd();
		}
	};
	
	/**
	 * The receiver this instance registered, compared in unregisterReceiver against the map entry
	 * to tell whether it is still the current one.
	 */
	NetworkBroadcastReceiver networkBroadcastReceiver;

	/**
	 * The receiver currently registered for each context name, so only one stays registered.
	 */
	static Map<String, NetworkBroadcastReceiver> m_receiverMap = new HashMap<String, NetworkBroadcastReceiver>();

	/**
	 * 判断网络是否可用
	 * 
	 * @param context
	 * @return
	 */
	private boolean isNetworkConnected( Context context )
	{
		// A null context, or a missing active network, reports no connection.
		if ( context != null )
		{
			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE );
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			if ( networkInfo != null )
			{
				return networkInfo.isAvailable() ? true : false;
			}
		}
		return false;
	}
	
	/**
	 * Reloads only while the show flag is set, so an ad closed by the user stays gone until its
	 * delay ends.
	 */
	class NetworkBroadcastReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			if( isNetworkConnected( context ) )
			{
				if ( m_modelMap.get( m_contextName ).getShowFlag() )
				{
					m_freeppAdView.loadAd();
				}
			}
		}
	};
	
	public void registerReceiver()
	{
		// Drops the receiver an earlier view of the same screen left registered, so connectivity
		// changes don't trigger several loads.
		NetworkBroadcastReceiver oldReceiver = m_receiverMap.get( m_contextName );
		if( oldReceiver != null )
		{
			try
			{
				// Both registration and unregistration use the application context, so a receiver
				// outlives the activity until explicitly removed.
				Freepp.context.unregisterReceiver( oldReceiver );
			}
			catch( IllegalArgumentException e )
			{
				// registered on an earlier application instance, which is gone with its receivers
			}
		}
		networkBroadcastReceiver = new NetworkBroadcastReceiver();
		// Listens for the connectivity-change broadcast action given by its literal string.
		Freepp.context.registerReceiver( networkBroadcastReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE") );
		// Recorded so the next registerReceiver or unregisterReceiver for this screen can find it.
		m_receiverMap.put( m_contextName, networkBroadcastReceiver );
	}

	/**
	 * Called when the screen releases its ad; a receiver that a later view of the same screen has
	 * already replaced and unregistered is left alone.
	 */
	public void unregisterReceiver()
	{
		if( networkBroadcastReceiver != null && m_receiverMap.get( m_contextName ) == networkBroadcastReceiver )
		{
			// The map entry is removed before unregistering, so a later registerReceiver won't try
			// to remove this receiver again.
			m_receiverMap.remove( m_contextName );
			Freepp.context.unregisterReceiver( networkBroadcastReceiver );
		}
	}
}
