/*
 * Receives log lines, incoming commands, disconnects and SSDP neighbor changes, each tied to a
 * target device and slot where one applies. DEFAULT drops the three event calls and sends log
 * lines to Log at a level chosen by priority.
 */
package com.LanriNia.callback;

import com.LanriNia.LanriNiaCommand;
import com.rendara.utility.Log;

public interface LanriNiaCallback {
	void onLogCallback(String tag, int priority, String message);
	void onReceivedCommand(String targetDeviceID, int slot, LanriNiaCommand cmd);
	void onDisconnected(String targetDeviceID, int slot, int reason);
	void onSsdpNeighborChanged();

	public static final LanriNiaCallback DEFAULT = new LanriNiaCallback() {
		@Override
		public void onReceivedCommand(String targetDeviceID, int slot, LanriNiaCommand cmd) {
		}

		@Override
		public void onDisconnected(String targetDeviceID, int slot, int reason) {
		}

		@Override
		public void onSsdpNeighborChanged() {
		}

		@Override
		public void onLogCallback(String tag, int priority, String message) {
			// 2 = info, 4 = warning, 8 = error, anything else = debug
			if (priority == 2) {
				Log.i(tag, message);
			} else if (priority == 4) {
				Log.w(tag, message);
			} else if (priority == 8) {
				Log.e(tag, message);
			} else {
				Log.d(tag, message);
			}
		}
	};
}
