/*
 * Declares a success and failure listener keyed by a uuid, with DEFAULT as an implementation whose
 * handlers do nothing.
 */
package com.rendara.callback;

public interface AddDeviceCallback {
	AddDeviceCallback DEFAULT = new AddDeviceCallback() {
		@Override
		public void onSuccess(String uuid, String id) {
		}

		@Override
		public void onFailure(String uuid, int errorCode, String message) {
		}
	};

	void onSuccess(String uuid, String id);
	void onFailure(String uuid, int errorCode, String message);
}
