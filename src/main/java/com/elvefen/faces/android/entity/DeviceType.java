/*
 * Maps integer device-type codes to constants: only 0 gives MOBILE, and every other value gives
 * UNKNOWN, so getType never returns CAMTALK.
 */
package com.elvefen.faces.android.entity;

public enum DeviceType
{

	UNKNOWN, MOBILE, CAMTALK;

	public static final int TYPE_MOBILE_INT_VALUE = 0x00;

	public static DeviceType getType(int integerValue)
	{
		DeviceType type = DeviceType.UNKNOWN;

		switch (integerValue)
		{
		case TYPE_MOBILE_INT_VALUE:
			type = MOBILE;
			break;

		default:
			break;
		}

		return type;
	}

}
