/*
 * Stand-in for the LanSo video editor SDK (com.lansosdk.videoeditor, not served here), whose
 * device library runs ffmpeg-style commands with the hardware codecs. There is no codec here:
 * the editor takes the settings and listeners the app gives it, and executeAutoSwitch runs no
 * command, reports nothing and answers null (no output file), the value the app takes as "not
 * compressed".
 */
package com.lansosdk.videoeditor;

import java.util.List;

public class VideoEditor {
    private onVideoEditorProgressListener mProgressListener;
    private onVideoEditorEncodeChangedListener mEncodeChangedListener;
    private int mEncodeBitRate;

    public void setOnProgessListener(onVideoEditorProgressListener listener) {
        this.mProgressListener = listener;
    }

    public void setOnEncodeChangedListener(onVideoEditorEncodeChangedListener listener) {
        this.mEncodeChangedListener = listener;
    }

    public void setEncodeBitRate(int bitRate) {
        this.mEncodeBitRate = bitRate;
    }

    /** Runs the command with hardware or software encoding as the device allows: no codec here. */
    public String executeAutoSwitch(List<String> cmdList) {
        return null;
    }

    /** True on HiSilicon Kirin chips, whose encoder wants sizes in multiples of 16: not this one. */
    public static boolean isQiLinSoc() {
        return false;
    }

    /** The largest multiple of 16 not above value (481 gives 480). */
    public static int make16Before(int value) {
        return value / 16 * 16;
    }
}
