/*
 * Singleton list of handsets on which video is blocked. addDevice fills it, and localVideoDisable
 * scans it for any entry that matches the running handset. Both lock on the instance, so adds and
 * scans never overlap.
 */
package com.quarovex.freeppmobile.device.adapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Handsets on which video calls are turned off (their camera or encoder cannot serve the
 * engine). localVideoDisable() tells whether the app runs on one of them.
 */
public class LocalDisableVideoManager {
    private static final LocalDisableVideoManager INSTANCE = new LocalDisableVideoManager();

    private final List<BaseDevice> mDevices = new ArrayList<BaseDevice>();

    private LocalDisableVideoManager() {
    }

    public static LocalDisableVideoManager getInstance() {
        return INSTANCE;
    }

    public synchronized void addDevice(BaseDevice device) {
        mDevices.add(device);
    }

    /**
     * True on the first match; an empty list means video stays on.
     */
    public synchronized boolean localVideoDisable() {
        for (BaseDevice device : mDevices) {
            if (device.isCurrentDevice()) {
                return true;
            }
        }
        return false;
    }
}
