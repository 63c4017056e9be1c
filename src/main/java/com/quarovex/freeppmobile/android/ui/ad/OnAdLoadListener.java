/*
 * Lets a hosting screen show or hide its own ad button.
 */
package com.quarovex.freeppmobile.android.ui.ad;

public interface OnAdLoadListener {
	public void showAdButton();
	public void closeAdButton();
}
