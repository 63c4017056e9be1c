// Stand-in for MediaTek's Elian smart-connection library (a native library for MediaTek Wi-Fi chips only):
// there is no chip here, so nothing has to be loaded and LoadLib reports success.
package com.mediatek.elian;

public class ElianNative {

    public static boolean LoadLib() {
        return true;
    }
}
