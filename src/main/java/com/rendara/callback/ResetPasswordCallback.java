/*
 * Declares a listener whose success carries a uid and token and whose failure also carries an
 * originating request id, a code and a message, and DEFAULT ignores both.
 */
package com.rendara.callback;

public interface ResetPasswordCallback {
	ResetPasswordCallback DEFAULT = new ResetPasswordCallback() {
		@Override
		public void onSuccess(String uid, String token) {
		}

		@Override
		public void onFailure(String uid, String originatingRequestId, int errorCode, String message) {
		}
	};

	void onSuccess(String uid, String token);
	void onFailure(String uid, String originatingRequestId, int errorCode, String message);
}
