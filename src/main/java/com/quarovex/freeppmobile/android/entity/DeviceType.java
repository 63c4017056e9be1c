/*
 * Maps stored ints to device types: 0 gives MOBILE, 1 gives CAMTALK, and any other value gives
 * UNKNOWN. These ints differ from the enum ordinals, where MOBILE is 2.
 */
package com.quarovex.freeppmobile.android.entity;

public enum DeviceType {

    UNKNOWN,
    CAMTALK,
    MOBILE;

    public static final int TYPE_MOBILE_INT_VALUE = 0;
    public static final int TYPE_CAMTALK_INT_VALUE = 1;

    public static DeviceType getType(int typeValue) {
        DeviceType deviceType = DeviceType.UNKNOWN;
        switch(typeValue) {
        case TYPE_MOBILE_INT_VALUE:
            deviceType = DeviceType.MOBILE;
            break;

        case TYPE_CAMTALK_INT_VALUE:
            deviceType = DeviceType.CAMTALK;
            break;
        }
        return deviceType;
    }
}
