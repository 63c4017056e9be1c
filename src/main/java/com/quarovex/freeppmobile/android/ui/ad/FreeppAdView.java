/*
 * Wraps an ad view in a frame layout, choosing its layout by screen density and creating its
 * controller. The view becomes visible only when an ad loads while the controller's flag is set.
 * Below 320 dpi the layout's close button is hidden, and the hosting context, which must implement
 * OnAdLoadListener, shows or hides its own ad button. At 320 dpi or more the built-in close button
 * is used. Closing hides the view and passes the screen name to the controller to schedule a
 * reload.
 */
package com.quarovex.freeppmobile.android.ui.ad;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.system.Freepp;
import com.quarovex.freeppmobile.android.utility.Print;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class FreeppAdView extends FrameLayout {
	AdView adView;
	Button closeButton;
	Context context;
	FreeppAdControler freeppAdControler;
	boolean isXDpi;
	public static boolean isEnableAdmob() {
		// Falls back to 0 features when the key is absent, which disables ads.
		int fatures = Freepp.getConfig().getInt("key.client.features", 0);
		// bit 8 of the client features enables advertisements
		return (fatures & 8) == 8;
	}

	private void init(Context context) {

		// The layout must be inflated first because registListener uses closeButton and adView;
		// the controller must exist before the load callback reads its flag.
		checkCurrentDeviceDpi(context);
		freeppAdControler = new FreeppAdControler(this, context);
		registListener();
	}

	private void checkCurrentDeviceDpi(Context context) {
		int densityDpi = getResources().getDisplayMetrics().densityDpi;
		Print.d("AdView", "height : " + getResources().getDisplayMetrics().heightPixels + " width : " + getResources().getDisplayMetrics().widthPixels + " densityDpi : " + densityDpi);
		this.context = context;
		// For example, densityDpi 240 uses the hdpi layout with isXDpi false, while 480 uses the
		// default layout.
		if (densityDpi < 320) {
			LayoutInflater.from(context).inflate(R.layout.freepp_ad_view_hdpi, this);
			adView = (AdView) findViewById(R.id.adView);
			closeButton = (Button) findViewById(R.id.btn_adview_close_right);
			closeButton.setVisibility(View.GONE);
			isXDpi = false;
		} else {
			LayoutInflater.from(context).inflate(R.layout.freepp_ad_view, this);
			adView = (AdView) findViewById(R.id.adView);
			closeButton = (Button) findViewById(R.id.btn_adview_close_right);
			closeButton.setVisibility(View.VISIBLE);
			isXDpi = true;
		}
	}
	
	public boolean isDeviceXDpi (){
		return isXDpi;
	}
	public void registListener() {
		closeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				closeAdView();
			}
		});

		adView.setAdListener(new AdListener() {

			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				// An ad that loads while this screen's flag is false stays hidden.
				if (freeppAdControler.getShowFlag()) {
					show();
					if (!isXDpi) {
						((OnAdLoadListener) context).showAdButton();
					}
				}
			}
		});
	}

	public FreeppAdView(Context context) {
		super(context);
		init(context);
	}

	public FreeppAdView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public FreeppAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public void loadAd() {
		// The view stays hidden while the request is pending and appears only in onAdLoaded.
		hide();
		if (!isXDpi) {
			((OnAdLoadListener) context).closeAdButton();
		}
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
	}

	public void hide() {
		if (!isXDpi) {
			((OnAdLoadListener) context).closeAdButton();
		}
		this.setVisibility(View.GONE);
	}

	public void show() {
		if (!isXDpi) {
			((OnAdLoadListener) context).showAdButton();
		}
		this.setVisibility(View.VISIBLE);
	}

	public void registReceiver() {
		freeppAdControler.registerReceiver();
	}

	public void unregistReceiver() {
		freeppAdControler.unregisterReceiver();
	}

	public void closeAdView() {
		hide();
		// getContext returns the context given to the constructor, so this is the same key the
		// controller derived.
		freeppAdControler.hide(getContext().getClass().getSimpleName());
	}
}
