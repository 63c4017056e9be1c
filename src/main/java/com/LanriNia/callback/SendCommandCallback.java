/*
 * Reports a command sent to a target, the response, or an error with a code. DEFAULT ignores every
 * call, so a caller that needs no notice can pass it instead of its own implementation.
 */
package com.LanriNia.callback;

import com.LanriNia.LanriNiaCommand;

public interface SendCommandCallback {
	void onSendOut(String targetDeviceID, LanriNiaCommand cmd);
	void onResponse(String targetDeviceID, LanriNiaCommand response);
	void onError(String targetDeviceID, LanriNiaCommand response, int errorCode);

	public static final SendCommandCallback DEFAULT = new SendCommandCallback() {
		@Override
		public void onSendOut(String targetDeviceID, LanriNiaCommand cmd) {
		}

		@Override
		public void onResponse(String targetDeviceID, LanriNiaCommand response) {
		}

		@Override
		public void onError(String targetDeviceID, LanriNiaCommand response, int errorCode) {
		}
	};
}
