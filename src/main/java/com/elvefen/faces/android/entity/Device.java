/*
 * Mutable holder that pairs a device's type with its capability flags; the type starts as UNKNOWN
 * and the capability stays null until set.
 */
package com.elvefen.faces.android.entity;

public class Device
{

	private DeviceType mDeviceType = DeviceType.UNKNOWN;
	private DeviceCapability mCapability;

	public DeviceType getDeviceType()
	{
		return mDeviceType;
	}

	public void setDeviceType(DeviceType deviceType)
	{
		mDeviceType = deviceType;
	}

	public DeviceCapability getCapability()
	{
		return mCapability;
	}

	public void setCapability(DeviceCapability capability)
	{
		mCapability = capability;
	}

}
