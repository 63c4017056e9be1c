/*
 * A FrameLayout wrapping a mobile-ads AdView and a close button, whose showing is decided by its
 * FreeppAdControlerVideoRandom. loadAd hides the view and requests an ad; the AdListener shows the
 * view once an ad arrives, but only if the controller's flag is set. The close button hides the
 * view and has the controller start the 30-minute delay. Screen density decides whether the close
 * button is visible. On lower densities the host context is also cast to OnAdLoadListener and told
 * to show its ad button.
 */
package com.elvefen.faces.android.ui.ad.videorandom;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.ad.OnAdLoadListener;
import com.elvefen.faces.android.utility.Print;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class FreeppAdViewVideoRandom extends FrameLayout
{
	/**
	 * True when the screen density is at least DENSITY_XHIGH; then the close button is shown and
	 * the host's ad button is not used.
	 */
	boolean isXDpi;

	Context context;
	
	FreeppAdControlerVideoRandom freeppAdControler;
	AdView adView;
	
	Button closeButton;
	
	/**
	 * Returns true whatever the config holds.
	 */
	public static boolean isEnableAdmob()
	{
		Freepp.getConfig().getInt( "key.client.features", 0 );
		return true;
	}
	
	/**
	 * Order matters: the density check inflates the layout and finds adView and closeButton, which
	 * registListener then dereferences.
	 */
	private void init( Context context )
	{
		checkCurrentDeviceDpi(context);
		
		// Built from the same context whose class name closeAdView later passes back, so both
		// refer to one model.
		freeppAdControler = new FreeppAdControlerVideoRandom( this, context );
		registListener();
	}

	private void checkCurrentDeviceDpi(Context context)
	{
		int densityDpi = getResources().getDisplayMetrics().densityDpi;
		Print.d( "AdView","height : "+getResources().getDisplayMetrics().heightPixels +" width : "+getResources().getDisplayMetrics().widthPixels+" densityDpi : " + densityDpi );

		// Kept so callbacks can cast it to OnAdLoadListener.
		this.context = context;

		// DENSITY_XHIGH is 320 dpi: a 240 dpi screen hides the close button, while 320 or 480 dpi
		// shows it. Both branches inflate the same layout.
		if ( densityDpi < DisplayMetrics.DENSITY_XHIGH )
		{
			
			LayoutInflater.from(context).inflate(R.layout.freepp_ad_view_video_random, this);

			adView = (AdView) findViewById( R.id.adViewVideRandom );

			
			closeButton = (Button) findViewById( R.id.btn_adview_close_right );
			closeButton.setVisibility( View.GONE );
			
			isXDpi = false;
		}
		else
		{
			LayoutInflater.from(context).inflate(R.layout.freepp_ad_view_video_random, this);

			adView = (AdView) findViewById( R.id.adViewVideRandom );

			
			closeButton = (Button) findViewById( R.id.btn_adview_close_right );
			closeButton.setVisibility( View.VISIBLE );

			isXDpi = true;
		}
	}

	public boolean isDeviceXDpi()
	{
		return isXDpi;
	}
	
	public void registListener()
	{
		closeButton.setOnClickListener( new OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				closeAdView();
			}
		} );
		
		adView.setAdListener( new AdListener()
		{
			@Override
			public void onAdLoaded()
			{
				super.onAdLoaded();

				// The flag is false during the delay after a close, so an ad loaded then stays
				// hidden.
				if ( freeppAdControler.getShowFlag() )
				{
					Print.e( "", "广告马上显示" );
					show();

					if ( !isXDpi )
					{
						((OnAdLoadListener)context).showAdButton();
					}
				}
			}
		} );

	}
	
	public FreeppAdViewVideoRandom(Context context)
	{
		super( context );
		init( context );
	}

	public FreeppAdViewVideoRandom(Context context, AttributeSet attrs, int defStyle)
	{
		super( context, attrs, defStyle );
		
		init( context );
	}

	public FreeppAdViewVideoRandom(Context context, AttributeSet attrs)
	{
		super( context, attrs );
		init( context );
	}
	
	/**
	 * Hides first, so the view stays invisible until onAdLoaded decides to show it.
	 */
	public void loadAd()
	{
		hide();
		
		final AdRequest.Builder builder = new AdRequest.Builder();
		final AdRequest adRequest = builder.build();

		adView.loadAd( adRequest );
	}
	
	public void hide()
	{
		setVisibility( View.GONE );
	}

	public void show()
	{
		// On lower densities the host context must implement OnAdLoadListener, or this cast throws
		// ClassCastException.
		if ( !isXDpi )
		{
			((OnAdLoadListener)context).showAdButton();
		}
		setVisibility( View.VISIBLE );
	}
	
	public void registReceiver()
	{
		freeppAdControler.registerReceiver();
	}

	public void unregistReceiver()
	{
		freeppAdControler.unregisterReceiver();
	}

	/**
	 * Hides at once, then has the controller clear the flag and schedule the reload 30 minutes
	 * out.
	 */
	public void closeAdView()
	{
		hide();

		// The same simple class name the controller used as its key, so the hide updates this
		// screen's model.
		String contextName = getContext().getClass().getSimpleName();
		freeppAdControler.hide(contextName);
	}
}
