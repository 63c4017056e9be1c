/*
 * Holds one camtalk wifi device's details and scan result. Equality and hashing use only udn, and
 * toString returns friendlyName.
 */
package com.quarovex.freeppmobile.android.ui.device.util;

import android.net.wifi.ScanResult;

/**
 * camtalk wifi 设备信息
 *
 */
public class CamtalkWifiApInfor 
{
	/**设备唯一标识，用于区分设备*/
	public String udn;
	/**mobileNumber 手机号码*/
	public String mobileNumber;
	/**e.164码*/
	public String e164Number;
	/**设置地址*/
	public String settingUrl;
	/**设备名称*/
	public String friendlyName;
	/**ip地址*/
	public String ip;
	/**生产商*/
	public String facture;
	/**wifi 扫描结果*/
	public ScanResult scanResult;
	
	@Override
	public String toString() 
	{
		return friendlyName;
	}
	
	/**
	 * 用唯一udn来区分设备
	 */
	@Override
	public int hashCode() 
	{
		// udn must be set before the object is hashed or compared, or a NullPointerException is
		// thrown.
		return udn.hashCode();
	}
	
	@Override
	public boolean equals(Object o) {
		boolean isEqual = false;
		
		if(null != o && o instanceof CamtalkWifiApInfor){
			CamtalkWifiApInfor other = (CamtalkWifiApInfor)o;
			// Two entries with the same udn are equal even when every other field differs.
			isEqual = udn.equals(other.udn);
		}
		
		return isEqual;
	}
}
