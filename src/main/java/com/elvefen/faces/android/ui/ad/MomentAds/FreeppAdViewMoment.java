/*
 * Hosts an AdMob banner in a FrameLayout and works with FreeppAdControlerMoment to hide it for a
 * while after the user closes it. Construction inflates the layout, creates the controller and
 * wires the listeners. The view stays hidden while an ad loads and becomes visible only in
 * onAdLoaded, and only if the controller's show flag is set. On devices below xhdpi the in-view
 * close button is hidden, and the host screen, cast to OnAdLoadListener, shows or hides its own ad
 * button instead.
 */
package com.elvefen.faces.android.ui.ad.MomentAds;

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

public class FreeppAdViewMoment extends FrameLayout {
	AdView adView;
	Button closeButton;
	Context context;
	FreeppAdControlerMoment freeppAdControler;
	boolean isXDpi;

	public static boolean isEnableAdmob() {
		int isAdmobEnable = Freepp.getConfig().getInt("key.client.features",
				0);

		if (isAdmobEnable == 1) {
			return true;
		} else {
			return true;
		}

	}

	/**
	 * checkCurrentDeviceDpi must run first because it inflates the layout and sets adView and
	 * closeButton, which registListener uses; the controller may already post a reload from its
	 * constructor.
	 */
	private void init(Context context) {
		checkCurrentDeviceDpi(context);
		freeppAdControler = new FreeppAdControlerMoment(this, context);
		registListener();

	}

	/**
	 * 判斷目前裝置dpi是否達到 320 (xhdpi), 未達到時不顯示關閉按鈕
	 */
	private void checkCurrentDeviceDpi(Context context) {
		int height = getResources().getDisplayMetrics().heightPixels;
		int width = getResources().getDisplayMetrics().widthPixels;
		int densityDpi = getResources().getDisplayMetrics().densityDpi;
		Print.d(
				"AdView",
				"height : " + height + " width : " + width + " densityDpi : "
						+ densityDpi);
		this.context = context;
		// Both branches inflate the same layout and differ only in the close button and isXDpi.
		// For example, a 240 dpi device is below DENSITY_XHIGH (320), so the button is hidden and
		// the host's button is used.
		if (densityDpi < DisplayMetrics.DENSITY_XHIGH) {
			LayoutInflater.from(context).inflate(
					R.layout.freepp_ad_view_moment, this);

			adView = (AdView) findViewById(R.id.adViewMoment);

			closeButton = (Button) findViewById(R.id.btn_adview_close_right);
			closeButton.setVisibility(GONE);
			isXDpi = false;
		} else {
			LayoutInflater.from(context).inflate(
					R.layout.freepp_ad_view_moment, this);

			adView = (AdView) findViewById(R.id.adViewMoment);
			closeButton = (Button) findViewById(R.id.btn_adview_close_right);
			closeButton.setVisibility(VISIBLE);
			isXDpi = true;
		}
	}

	public boolean isDeviceXDpi() {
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
				// An ad that finishes loading during the pause stays hidden.
				if (freeppAdControler.getShowFlag()) {
					Print.e("", "广告马上显示");
					show();
					if (!isXDpi) {
						((OnAdLoadListener) context).showAdButton();
					}
				}
			}
		});
	}

	public FreeppAdViewMoment(Context context) {
		super(context);
		init(context);
	}

	public FreeppAdViewMoment(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public FreeppAdViewMoment(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public void loadAd() {
		// The view stays gone until onAdLoaded shows it. On non-xhdpi devices the context must
		// implement OnAdLoadListener, or the cast throws.
		hide();
		if (!isXDpi) {
			((OnAdLoadListener) context).closeAdButton();
		}
		AdRequest request = new AdRequest.Builder().build();

		// Start loading the ad.
		adView.loadAd(request);

	}

	public void hide() {
		if (!isXDpi) {
			((OnAdLoadListener) context).closeAdButton();
		}
		setVisibility(GONE);

	}

	public void show() {
		if (!isXDpi) {
			((OnAdLoadListener) context).showAdButton();
		}
		setVisibility(VISIBLE);
	}

	public void registReceiver() {
		freeppAdControler.registerReceiver();

	}

	public void unregistReceiver() {
		freeppAdControler.unregisterReceiver();
	}

	public void closeAdView() {
		hide();
		// getContext() returns the context given to the constructor, so this name matches the
		// controller's key and starts the 30 minute pause.
		freeppAdControler.hide(getContext().getClass().getSimpleName());
	}

}
