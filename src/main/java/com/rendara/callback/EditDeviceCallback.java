/*
 * Declares a listener with an argument-free success and a failure carrying a status and message,
 * and DEFAULT does nothing.
 */
package com.rendara.callback;

public interface EditDeviceCallback {
	EditDeviceCallback DEFAULT = new EditDeviceCallback() {
		@Override
		public void onSuccess() {
		}

		@Override
		public void onFailure(int status, String errorMessage) {
		}
	};

	void onSuccess();
	void onFailure(int status, String errorMessage);
}
