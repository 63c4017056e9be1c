/*
 * Receives the outcome of authenticating a device. Success carries a vendor string and failure
 * carries an int reason. DEFAULT ignores both calls.
 */
package com.LanriNia.callback;

public interface AuthenticationCallback {
	void onSuccess(String deviceID, String snid, String deviceName, String vendor);

	void onFailure(String deviceID, String snid, String deviceName, int reason);

	public static final AuthenticationCallback DEFAULT = new AuthenticationCallback() {
		@Override
		public void onSuccess(String deviceID, String snid, String deviceName, String vendor) {
		}

		@Override
		public void onFailure(String deviceID, String snid, String deviceName, int reason) {
		}
	};
}
