/*
 * For API 14 and 15, returns the engine's full software processing with iSAC (capability 0x5D) and
 * the communication audio mode.
 */
package com.quarovex.freeppmobile.device.adapter;

/**
 * API 14 and 15: MODE_IN_COMMUNICATION is there for VoIP, the platform has no audio effects yet,
 * so the engine does the processing, iSAC included.
 */
public class Post1415AudioCapability extends LocalAudioDetector {
    @Override
    public DeviceAdaptation get() {
        DeviceAdaptation da = engineProcessing(true);
        da.setAudioMode("mode_in_communication");
        return da;
    }
}
