/*
 * Declares a listener keyed by device id, where failure adds an error code and message, and
 * DEFAULT ignores both outcomes.
 */
package com.rendara.callback;

public interface RemoveDeviceCallback {
	RemoveDeviceCallback DEFAULT = new RemoveDeviceCallback() {
		@Override
		public void onSuccess(String deviceId) {
		}

		@Override
		public void onFailure(String deviceId, int errorCode, String message) {
		}
	};

	void onSuccess(String deviceId);
	void onFailure(String deviceId, int errorCode, String message);
}
