/*
 * Wraps the settings the SDK detected by passing them to its constructor, so app code can use them
 * under its own type.
 */
package com.elvefen.faces.android.call.device;

/**
 * The app's view of the audio settings the SDK works out for this handset (see the SDK's
 * DeviceAdaptation); CallManager hands them to the engine as parameters.
 */
public class DeviceAdaptation extends com.quarovex.freeppmobile.device.adapter.DeviceAdaptation {

    public DeviceAdaptation(com.quarovex.freeppmobile.device.adapter.DeviceAdaptation detected) {
        super(detected);
    }
}
