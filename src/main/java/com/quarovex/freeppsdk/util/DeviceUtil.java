/*
 * Static helpers that read Build and the system configuration. Nothing is cached, so every call
 * reads the current values.
 */
package com.quarovex.freeppsdk.util;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import java.util.Locale;

/**
 * What the SDK and its callers need to know about the handset: its model and API level, and
 * whether its touch screen can hold a long press (devices without a touch screen, such as those
 * driven by a keypad or remote, cannot).
 */
public class DeviceUtil {

    private DeviceUtil() {
    }

    /**
     * The model name in lower case with its spaces taken out, "unknown" when the build has none.
     */
    public static String getDeviceModel() {
        String model = Build.MODEL;
        if (model == null) {
            return "unknown";
        }
        // For example, "Nexus 5X" gives "nexus5x"; only spaces are removed, and lower-casing
        // follows the device's default locale.
        return model.replaceAll(" +", "").toLowerCase(Locale.getDefault());
    }

    public static int getDeviceSdkInt() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * True when the device has no touch screen, so a press cannot be held on a view.
     */
    public static boolean isNotSupportLongPress() {
        // Resources.getSystem reads the system configuration rather than the app's, so no Context
        // is needed.
        Configuration config = Resources.getSystem().getConfiguration();
        return config.touchscreen == Configuration.TOUCHSCREEN_NOTOUCH;
    }
}
