/*
 * Declares four hooks: incoming data for an id and command, a neighbor-change notice, a disconnect
 * with port and reason, and log forwarding. DEFAULT ignores the first three and sends each
 * forwarded log line to Log at a level picked from its priority code.
 */
package com.rendara.callback;

import com.rendara.utility.Log;

/**
 * Callback routines
 */
public interface SmartlinkCallback {
	SmartlinkCallback DEFAULT = new SmartlinkCallback() {
		@Override
		public void onDataReceived(String id, int cmd, byte[] data) {
		}

		@Override
		public void onSsdpNeighborChanged() {
		}

		@Override
		public void onDisconnected(String id, int port, int reason) {
		}

		@Override
		public void onLogCallback(String tag, int priority, String log) {
			// 2 = info, 4 = warn, 8 = error, anything else is logged as debug
			switch (priority) {
			case 2:
				Log.i(tag, log);
				break;

			case 4:
				Log.w(tag, log);
				break;

			case 8:
				Log.e(tag, log);
				break;

			default:
				Log.d(tag, log);
				break;
			}
		}
	};

	void onDataReceived(String id, int cmd, byte[] data);

	void onSsdpNeighborChanged();

	void onDisconnected(String id, int port, int reason);

	void onLogCallback(String tag, int priority, String log);
}
