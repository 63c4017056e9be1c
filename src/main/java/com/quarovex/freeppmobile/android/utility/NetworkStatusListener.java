/*
 * Callback that NetworkDetector invokes with the current availability value.
 */
package com.quarovex.freeppmobile.android.utility;

public interface NetworkStatusListener {
	public void onNetworkStatusChanged(boolean isAvaliable);
}
