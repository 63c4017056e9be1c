/*
 * Lets the ad view hide or show the host screen's ad button.
 */
package com.elvefen.faces.android.ui.ad;

/**
 * 广告加载接口
 *
 */
public interface OnAdLoadListener {
	public void closeAdButton();
	public void showAdButton();
}
