/*
 * Base of the API-level detectors. Each subclass's get builds a fresh DeviceAdaptation from
 * engineProcessing and then sets the audio mode it needs.
 */
package com.quarovex.freeppmobile.device.adapter;

/**
 * Works out how the media engine should treat this handset's audio; one kind per range of API
 * levels (LocalAudioCapabilityFactory picks it).
 */
public abstract class LocalAudioDetector {

    public abstract DeviceAdaptation get();

    /**
     * Software processing in the engine, which every handset gets; the AGC and iSAC bits come with
     * iSAC support.
     */
    protected static DeviceAdaptation engineProcessing(boolean isac) {
        DeviceAdaptation da = new DeviceAdaptation();
        // The base bits 0x10|0x4|0x8 give 0x1C; with iSAC, 0x40 and 0x1 are added for 0x5D, and
        // the flag is also stored as "true" or "false".
        int capability = DeviceAdaptation.AUD_CODEC_ADAPTIVE | DeviceAdaptation.AUD_USE_AECM | DeviceAdaptation.AUD_USE_NS;
        if (isac) {
            capability |= DeviceAdaptation.AUD_CODEC_ISAC_MIDRATE | DeviceAdaptation.AUD_USE_AGC;
        }
        da.setCapability(capability);
        da.setIsacSupport(String.valueOf(isac));
        return da;
    }
}
