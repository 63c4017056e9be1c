/*
 * Holds a manufacturer and model pair and tests it against Build.MANUFACTURER and Build.MODEL,
 * which is how the device lists find the running handset.
 */
package com.quarovex.freeppmobile.device.adapter;

import android.os.Build;

import java.util.Locale;

/**
 * A handset named by manufacturer and model, as the device lists that carry per-device audio
 * settings hold it; matches() tells whether it is the handset the app runs on.
 */
public class BaseDevice {
    protected String mManufacturer;
    protected String mModel;

    public String getManufacturer() {
        return mManufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.mManufacturer = manufacturer;
    }

    public String getModel() {
        return mModel;
    }

    public void setModel(String model) {
        this.mModel = model;
    }

    /**
     * Compares without case and spaces; a device with no manufacturer matches on the model alone.
     */
    public boolean matches(String manufacturer, String model) {
        // A null model on either side never matches. Example: "Galaxy  Nexus" and "galaxynexus"
        // both normalize to "galaxynexus" and so match.
        if (mModel == null || model == null || !normalize(mModel).equals(normalize(model))) {
            return false;
        }
        // A null manufacturer on the entry acts as a wildcard; a set one needs a non-null build
        // manufacturer that normalizes to the same text.
        return mManufacturer == null || (manufacturer != null && normalize(mManufacturer).equals(normalize(manufacturer)));
    }

    public boolean isCurrentDevice() {
        return matches(Build.MANUFACTURER, Build.MODEL);
    }

    private static String normalize(String value) {
        // Only space characters are removed, not tabs or hyphens; Locale.US keeps lower-casing
        // independent of the user's locale.
        return value.replaceAll(" +", "").toLowerCase(Locale.US);
    }
}
