/*
 * Holds one discovered device as getDeviceList fills it, plus Wi-Fi scan fields. Identity rests on
 * udn alone: equals and hashCode compare only udn, so entries with the same udn match in sets and
 * lists, and udn must be non-null. toString gives friendlyName.
 */
package com.quarovex.freeppmobile.android.ui.device.upnp;

import android.net.wifi.ScanResult;

public class UpnpDeviceInfor {
	public String settingUrl;
	public String facture;
	public String mobileNumber;
	public String friendlyName;
	public String udn;
	public String ip;
	
	public ScanResult scanResult = null;
	public boolean isWifiDevice = false;
	
	public String e164Number;
	
	@Override
	public String toString() {
		return friendlyName;
	}
	
	@Override
	public int hashCode() {
		return udn.hashCode();
	}
	
	@Override
	public boolean equals(Object o) {
		boolean result = false;
		if(o != null && o instanceof UpnpDeviceInfor) {
			UpnpDeviceInfor info = (UpnpDeviceInfor) o;
			result = udn.equals(info.udn);
		}
		return result;
	}
}
