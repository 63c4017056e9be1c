/*
 * Carries one handset's audio settings from the detectors to the engine. A fresh instance means
 * engine echo cancelling, default volumes, normal mode and no iSAC, and setters then adjust it.
 * The copy constructor gives a separate instance whose fields can change without touching the
 * source.
 */
package com.quarovex.freeppmobile.device.adapter;

/**
 * How the media engine should treat this handset's audio: the processing it does itself
 * (capability, bits as the engine's audio_process_capability), whether to use the platform's own
 * echo canceller (audioSelect 1) or the engine's (0), the input and output volume levels (-1
 * leaves the engine's default), the AudioManager mode for calls ("mode_in_call",
 * "mode_in_communication" or "mode_normal") and whether the iSAC codec may be used ("true"/"false").
 */
public class DeviceAdaptation {
    /**
     * One bit each: AGC 0x1, RX_AGC 0x2, AECM 0x4, NS 0x8, ADAPTIVE 0x10.
     */
    public static final int AUD_USE_AGC = 0x00000001;
    public static final int AUD_USE_RX_AGC = AUD_USE_AGC << 1;
    public static final int AUD_USE_AECM = AUD_USE_RX_AGC << 1;
    public static final int AUD_USE_NS = AUD_USE_AECM << 1;
    public static final int AUD_CODEC_ADAPTIVE = AUD_USE_NS << 1;
    /**
     * Shifted by two rather than one, so its value is 0x40, not 0x20.
     */
    public static final int AUD_CODEC_ISAC_MIDRATE = AUD_CODEC_ADAPTIVE << 2;

    public static final int AUDIO_SELECT_ENGINE = 0;
    public static final int AUDIO_SELECT_PLATFORM = 1;

    /**
     * Starts at 0, meaning no engine processing bits, until a detector sets it.
     */
    private int mCapability;
    private int mAudioSelect = AUDIO_SELECT_ENGINE;
    /**
     * -1 keeps the engine's own level; the output volume works the same way.
     */
    private int mInputVolume = -1;
    private int mOutputVolume = -1;
    /**
     * Held as text; a fresh instance reports "mode_normal" and "false".
     */
    private String mAudioMode = "mode_normal";
    private String mIsacSupport = "false";

    public DeviceAdaptation() {
    }

    /**
     * Copies field by field; the strings are shared, which is harmless since String is immutable.
     */
    public DeviceAdaptation(DeviceAdaptation other) {
        this.mCapability = other.mCapability;
        this.mAudioSelect = other.mAudioSelect;
        this.mInputVolume = other.mInputVolume;
        this.mOutputVolume = other.mOutputVolume;
        this.mAudioMode = other.mAudioMode;
        this.mIsacSupport = other.mIsacSupport;
    }

    public int getCapability() {
        return mCapability;
    }

    public void setCapability(int capability) {
        this.mCapability = capability;
    }

    public int getAudioSelect() {
        return mAudioSelect;
    }

    public void setAudioSelect(int audioSelect) {
        this.mAudioSelect = audioSelect;
    }

    public int getInputVolume() {
        return mInputVolume;
    }

    public void setInputVolume(int inputVolume) {
        this.mInputVolume = inputVolume;
    }

    public int getOutputVolume() {
        return mOutputVolume;
    }

    public void setOutputVolume(int outputVolume) {
        this.mOutputVolume = outputVolume;
    }

    public String getAudioMode() {
        return mAudioMode;
    }

    public void setAudioMode(String audioMode) {
        this.mAudioMode = audioMode;
    }

    public String getIsacSupport() {
        return mIsacSupport;
    }

    public void setIsacSupport(String isacSupport) {
        this.mIsacSupport = isacSupport;
    }
}
