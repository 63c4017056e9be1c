/*
 * Wraps an AdMob AdView for the conversation screen with a close button, and lets its controller
 * decide when ads appear. Construction picks a mode by screen density, builds the controller for
 * the host Context and wires the listeners. loadAd() hides the view while a request is in flight,
 * and the load callback shows it only if the controller's show flag is set. Below extra-high
 * density the host Context must implement OnAdLoadListener, because the view casts it to toggle
 * the host's ad button.
 */
package com.elvefen.faces.android.ui.ad.ConvAds;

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

public class FreeppAdViewConv extends FrameLayout {

	AdView adView;

	Button closeButton;

	Context context;
	
	FreeppAdControlerConv freeppAdControler;

	/**
	 * True at or above DENSITY_XHIGH; the close button is then visible and the host's ad button is
	 * left alone.
	 */
	boolean isXDpi;
	
	public static boolean isEnableAdmob(){
		Freepp.getConfig().getInt("key.client.features", 0);
		return true;
	}

	/**
	 * Order matters: checkCurrentDeviceDpi assigns adView and closeButton, which registListener
	 * dereferences.
	 */
	private void init(Context context) {

		checkCurrentDeviceDpi(context);
		freeppAdControler = new FreeppAdControlerConv(this, context);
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
			LayoutInflater.from(context).inflate(R.layout.freepp_ad_view_conv,
					this);
			adView = (AdView) findViewById(R.id.adViewConv);
			closeButton = (Button) findViewById(R.id.btn_adview_close_right);
			closeButton.setVisibility(View.GONE);
			isXDpi = false;
		} else {
			LayoutInflater.from(context).inflate(R.layout.freepp_ad_view_conv, this);
			adView = (AdView) findViewById(R.id.adViewConv);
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
				// A load that finishes while the flag is false, during the wait after a close,
				// leaves the view hidden.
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

	public FreeppAdViewConv(Context context) {
		super(context);
		init(context);
	}

	public FreeppAdViewConv(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public FreeppAdViewConv(Context context, AttributeSet attrs) {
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
	 * Hides now and starts the controller's thirty-minute wait; the class name matches the
	 * controller's key because getContext() is the Context given at construction.
	 */
	public void closeAdView(){
		hide();
		freeppAdControler.hide(getContext().getClass().getSimpleName());
	}
}
