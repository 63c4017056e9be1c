/*
 * Wraps a raw integer bit mask of device capabilities and exposes tests for single bits.
 */
package com.elvefen.faces.android.entity;

import com.elvefen.faces.android.utility.Capability;

public class DeviceCapability extends Capability
{

	private int mValue;

	public DeviceCapability(int value)
	{
		mValue = value;
	}

	public boolean isSupportAlarmVoiceMsg()
	{
		// 64 * 1024 is 65536, that is, bit 16. The result is true only when that bit is set, and
		// every other bit is ignored.
		return 64 * 1024 == (mValue & 64 * 1024);
	}

}
