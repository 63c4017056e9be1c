/*
 * Callbacks a discovery search raises: before start, on each change, at the end.
 */
package com.quarovex.freeppmobile.android.ui.device.upnp;

public interface UPnPSearchListener {
	public void onReciveDeviceChange();
	public void onPreStartSearch();
	public void endSearch();
}
