/*
 * Extends BaseDevice with one int audio mode, which defaults to 0 and is read and written through
 * a plain getter and setter.
 */
package com.quarovex.freeppmobile.device.adapter;

public class AudioModeDevice extends BaseDevice{
    private int mAudioMode;

    public int getAudioMode() {
        return mAudioMode;
    }

    public void setAudioMode(int mAudioMode) {
        this.mAudioMode = mAudioMode;
    }
}
