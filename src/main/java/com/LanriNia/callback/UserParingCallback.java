/*
 * Receives the outcome of pairing a device by URI. Both outcomes carry device and vendor names,
 * and failure adds an int reason. DEFAULT does nothing.
 */
package com.LanriNia.callback;

public interface UserParingCallback {
	void onSuccess(String deviceID, String uri, String deviceName, String vendorName);
	void onFailure(String deviceID, String uri, String deviceName, String vendorName, int reason);

	public static final UserParingCallback DEFAULT = new UserParingCallback() {
		@Override
		public void onSuccess(String deviceID, String uri, String deviceName, String vendorName) {
		}

		@Override
		public void onFailure(String deviceID, String uri, String deviceName, String vendorName, int reason) {
		}
	};
}
