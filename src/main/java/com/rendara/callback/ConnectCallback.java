/*
 * Declares a listener whose success carries an id and port, and DEFAULT ignores both outcomes.
 */
package com.rendara.callback;

public interface ConnectCallback {
	ConnectCallback DEFAULT = new ConnectCallback() {
		@Override
		public void onSuccess(String id, int port) {
		}

		@Override
		public void onFailure(String id, int errorCode) {
		}
	};

	void onSuccess(String id, int port);
	void onFailure(String id, int errorCode);
}
