/*
 * Hosts an AdMob AdView with a close button, with a controller deciding when the ad appears. The
 * constructor chooses a layout by screen density, creates the controller for the host Context and
 * attaches the click and load listeners. loadAd() hides the view during a request, and onAdLoaded
 * shows it only when the controller's flag allows. Below extra-high density the host Context must
 * implement OnAdLoadListener, since the view casts it to hide or show the host's ad button.
 */
package com.elvefen.faces.android.ui.ad;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Print;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class FreeppAdView extends FrameLayout {

	AdView adView;

	Button closeButton;

	Context context;
	
	FreeppAdControler freeppAdControler;

	/**
	 * True at or above DENSITY_XHIGH, where the view shows its own close button instead of using
	 * the host's ad button.
	 */
	boolean isXDpi;
	
	public static boolean isEnableAdmob(){
		Freepp.getConfig().getInt("key.client.features", 0);
		return true;
	}

	/**
	 * checkCurrentDeviceDpi must run first because it assigns adView and closeButton, used by
	 * registListener.
	 */
	private void init(Context context) {

		checkCurrentDeviceDpi(context);
		freeppAdControler = new FreeppAdControler(this, context);
		registListener();
	}

	private void checkCurrentDeviceDpi(Context context) {

		// 获取当前分辨率
		int densityDpi = getResources().getDisplayMetrics().densityDpi;

		Print.d("AdView",
				"height : " + getResources().getDisplayMetrics().heightPixels
						+ " width : "
						+ getResources().getDisplayMetrics().widthPixels
						+ " densityDpi : " + densityDpi);
		
		this.context = context;

		// 判断适配分辨率
		if (densityDpi < DisplayMetrics.DENSITY_XHIGH) {
			LayoutInflater.from(context).inflate(R.layout.freepp_ad_view_hdpi,
					this);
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

	public boolean isDeviceXDpi() {
		return isXDpi;
	}

	public void registListener() {
		// 绑定事件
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
				// During the wait after a close the flag is false, so a finished load keeps the
				// view hidden.
				if(freeppAdControler.getShowFlag()){
					Print.e("", "广告马上显示");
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
		hide();
		// 关闭admob悬浮窗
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
		setVisibility(GONE);
	}

	public void show() {
		if (!isXDpi) {
			((OnAdLoadListener) context).showAdButton();
		}
		setVisibility(VISIBLE);
	}
	
	public void registReceiver(){
		freeppAdControler.registerReceiver();
	}

	public void unregistReceiver(){
		freeppAdControler.unregisterReceiver();
	}
	
	/**
	 * Hides at once and starts the controller's thirty-minute wait, keyed by the same Context
	 * class name the controller used.
	 */
	public void closeAdView(){
		hide();
		freeppAdControler.hide(getContext().getClass().getSimpleName());
	}
}
