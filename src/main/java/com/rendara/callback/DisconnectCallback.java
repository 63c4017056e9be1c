/*
 * Declares a listener where both success and failure report the id and port, and DEFAULT ignores
 * both outcomes.
 */
package com.rendara.callback;

public interface DisconnectCallback {
	DisconnectCallback DEFAULT = new DisconnectCallback() {
		@Override
		public void onSuccess(String id, int port) {
		}

		@Override
		public void onFailure(String id, int errorCode, int port) {
		}
	};

	void onSuccess(String id, int port);
	void onFailure(String id, int errorCode, int port);
}
