/*
 * Pairs a device type, which is UNKNOWN until set, with a capability bit set, which stays null
 * until setCapability is called.
 */
package com.quarovex.freeppmobile.android.entity;

public class Device {

    private DeviceType              mDeviceType = DeviceType.UNKNOWN;
    private DeviceCapability        mCapability;

    public DeviceType getDeviceType() {
        return mDeviceType;
    }

    public void setDeviceType(DeviceType deviceType) {
        mDeviceType = deviceType;
    }

    public DeviceCapability getCapability() {
        return mCapability;
    }

    public void setCapability(DeviceCapability capability) {
        mCapability = capability;
    }

}
