/*
 * Chooses a LocalAudioDetector implementation based on the device's Android API level.
 */
package com.quarovex.freeppmobile.device.adapter;

import android.os.Build;

public class LocalAudioCapabilityFactory {

    public static LocalAudioDetector create() {
        // API levels below 14 get Pre14, levels above 15 get After15, and levels 14 and 15 get
        // Post1415.
        return Build.VERSION.SDK_INT < 14 ?
                new Pre14AudioCapability() :
                Build.VERSION.SDK_INT > 15 ?
                        new After15AudioCapability() :
                        new Post1415AudioCapability();
    }
}
