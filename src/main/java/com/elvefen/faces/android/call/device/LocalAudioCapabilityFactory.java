package com.elvefen.faces.android.call.device;

import com.quarovex.freeppmobile.device.adapter.LocalAudioDetector;

/**
 * The app's door to the SDK's audio capability detection: the same detector, chosen by API level,
 * giving its result as the app's DeviceAdaptation.
 */
public class LocalAudioCapabilityFactory {

    public static Detector create() {
        return new Detector(com.quarovex.freeppmobile.device.adapter.LocalAudioCapabilityFactory.create());
    }

    public static class Detector {
        private final LocalAudioDetector mDetector;

        Detector(LocalAudioDetector detector) {
            this.mDetector = detector;
        }

        public DeviceAdaptation get() {
            return new DeviceAdaptation(mDetector.get());
        }
    }
}
