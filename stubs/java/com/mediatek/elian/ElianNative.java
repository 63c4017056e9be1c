package com.mediatek.elian;

/**
 * Stand-in for MediaTek's Elian smart-connection library (not served; it sends Wi-Fi credentials
 * to an unconfigured device over the radio). Here there is no radio and no native library to
 * load, so loading always succeeds and the object carries nothing.
 */
public class ElianNative {

    /** Loads the native part; the stand-in has none, so this always succeeds. */
    public static boolean LoadLib() {
        return true;
    }
}
