/*
 * Declares a listener whose success carries a uid and token and whose failure adds a code and
 * message, and DEFAULT ignores both.
 */
package com.rendara.callback;

public interface RegistrationCallback {
	RegistrationCallback DEFAULT = new RegistrationCallback() {
		@Override
		public void onSuccess(String uid, String token) {
		}

		@Override
		public void onFailure(String uid, int errorCode, String errorMessage) {
		}
	};

	void onSuccess(String uid, String token);
	void onFailure(String uid, int errorCode, String errorMessage);
}
