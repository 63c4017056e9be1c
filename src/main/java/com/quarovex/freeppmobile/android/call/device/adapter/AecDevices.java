/*
 * Extends BaseDevice with one boolean, mUseAec, which defaults to false and is read and written
 * through a plain getter and setter.
 */
package com.quarovex.freeppmobile.android.call.device.adapter;

public class AecDevices extends BaseDevice {
    protected boolean mUseAec;

    public boolean isUseAec() {
        return mUseAec;
    }

    public void setUseAec(boolean useAec) {
        this.mUseAec = useAec;
    }

}
