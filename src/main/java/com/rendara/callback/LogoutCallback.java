/*
 * Declares a single completion hook with no result, and DEFAULT does nothing.
 */
package com.rendara.callback;

public interface LogoutCallback {
	LogoutCallback DEFAULT = new LogoutCallback() {
		@Override
		public void onCompleted() {
		}
	};

	void onCompleted();
}
