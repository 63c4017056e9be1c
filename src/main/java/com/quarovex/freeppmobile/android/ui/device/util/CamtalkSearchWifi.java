/*
 * Holds one scanned Wi-Fi network as string fields and orders such networks for sorting.
 */
package com.quarovex.freeppmobile.android.ui.device.util;

public class CamtalkSearchWifi implements Comparable<CamtalkSearchWifi> {
	public String ssid;
	public String bssid;
	public String security;
	public String rssi;
	public String channel;
	public String encryption;
	public boolean connected = false;

	// Connected network first, then stronger signal first
	@Override
	public int compareTo(CamtalkSearchWifi another) {
		int result = 0;
		if (connected) {
			result = -1;
		} else if (another != null) {
			if (another.connected) {
				result = 1;
			} else {
				// Example: another.rssi "-40" and rssi "-70" give 30, placing the stronger one
				// first; unparsable values leave 0, ranking the pair equal.
				try {
					result = Integer.parseInt(another.rssi)
							- Integer.parseInt(rssi);
				} catch (Exception e) {
				}
			}

		} else {
			result = -1;
		}
		return result;
	}

}
