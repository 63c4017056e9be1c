/*
 * Below API 14, returns engine processing without iSAC or AGC (capability 0x1C) and the in-call
 * mode.
 */
package com.quarovex.freeppmobile.device.adapter;

/**
 * Below API 14: calls run in MODE_IN_CALL with the engine's own echo canceller, and the slower
 * handsets of that time get no iSAC.
 */
public class Pre14AudioCapability extends LocalAudioDetector {
    @Override
    public DeviceAdaptation get() {
        DeviceAdaptation da = engineProcessing(false);
        da.setAudioMode("mode_in_call");
        return da;
    }
}
