/*
 * Adds to BaseDevice one AEC flag, false until setUseAec is called and readable by subclasses.
 */
package com.quarovex.freeppmobile.device.adapter;

public class AecDevices extends BaseDevice {
    
    protected boolean mUseAec;

    public boolean isUseAec() {
        return mUseAec;
    }

    public void setUseAec(boolean useAec) {
        this.mUseAec = useAec;
    }
    
    
}
