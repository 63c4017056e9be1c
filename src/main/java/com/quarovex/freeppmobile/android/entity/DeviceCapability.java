/*
 * Wraps a capability int; isSupportAlarmVoiceMsg tests bit 16 (mask 0x10000), so 0x10001 gives
 * true.
 */
package com.quarovex.freeppmobile.android.entity;

import com.quarovex.freeppmobile.android.utility.Capability;

public class DeviceCapability extends Capability {

    private int mValue;

    public DeviceCapability(int value) {
        mValue = value;
    }

    public boolean isSupportAlarmVoiceMsg() {
        return (0x10000 == (mValue & 0x10000));
    }

}
