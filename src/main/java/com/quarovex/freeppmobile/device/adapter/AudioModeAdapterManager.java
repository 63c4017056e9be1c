/*
 * Picks the call audio mode. The first device entry, in insertion order, that matches the current
 * handset wins. Otherwise the mode string from the API-level detector is mapped to a config
 * number. The list is filled through addDevice and read under the same lock.
 */
package com.quarovex.freeppmobile.device.adapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The audio mode the engine sets for a call, as a config value (0 normal, 2 in call, 3 in
 * communication): the handset's entry in the device list when it has one, else the mode its
 * API level calls for.
 */
public class AudioModeAdapterManager {
    public static final int CONFIG_MODE_NORMAL = 0;
    public static final int CONFIG_MODE_IN_CALL = 2;
    public static final int CONFIG_MODE_IN_COMMUNICATION = 3;

    private static final AudioModeAdapterManager INSTANCE = new AudioModeAdapterManager();

    /**
     * Order matters: if two entries match the handset, the one added first decides the mode.
     */
    private final List<AudioModeDevice> mDevices = new ArrayList<AudioModeDevice>();

    private AudioModeAdapterManager() {
    }

    public static AudioModeAdapterManager getInstance() {
        return INSTANCE;
    }

    public synchronized void addDevice(AudioModeDevice device) {
        mDevices.add(device);
    }

    public synchronized int getAudioMode() {
        for (AudioModeDevice device : mDevices) {
            if (device.isCurrentDevice()) {
                return device.getAudioMode();
            }
        }
        // Builds a new detector and adaptation on every call that finds no matching device.
        String mode = LocalAudioCapabilityFactory.create().get().getAudioMode();
        if ("mode_in_call".equals(mode)) {
            return CONFIG_MODE_IN_CALL;
        } else if ("mode_in_communication".equals(mode)) {
            return CONFIG_MODE_IN_COMMUNICATION;
        }
        // "mode_normal", or any other string, maps to 0.
        return CONFIG_MODE_NORMAL;
    }
}
