/*
 * For API 16 and up, starts from the engine's full software processing with iSAC and runs calls in
 * communication mode. When AcousticEchoCanceler is available, it hands echo cancelling to the
 * platform and clears the engine's AECM bit.
 */
package com.quarovex.freeppmobile.device.adapter;

import android.media.audiofx.AcousticEchoCanceler;

/**
 * API 16 and later: as API 14/15, and where the platform offers its own echo canceller the
 * engine is told to use it (audioSelect) and drops its own.
 */
public class After15AudioCapability extends LocalAudioDetector {
    @Override
    public DeviceAdaptation get() {
        DeviceAdaptation da = engineProcessing(true);
        da.setAudioMode("mode_in_communication");
        boolean platformAec;
        // A runtime failure in the platform query is read as no platform canceller, so the engine
        // keeps its own.
        try {
            platformAec = AcousticEchoCanceler.isAvailable();
        } catch (RuntimeException e) {
            platformAec = false;
        }
        if (platformAec) {
            da.setAudioSelect(DeviceAdaptation.AUDIO_SELECT_PLATFORM);
            // With iSAC the base capability is 0x5D; clearing AECM (0x4) leaves 0x59, so the
            // engine keeps AGC, NS and the codec bits.
            da.setCapability(da.getCapability() & ~DeviceAdaptation.AUD_USE_AECM);
        }
        return da;
    }
}
