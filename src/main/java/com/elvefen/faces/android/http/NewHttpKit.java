package com.elvefen.faces.android.http;

import com.elvefen.faces.android.config.ConfigKey;
import com.elvefen.faces.android.system.Freepp;

/**
 * The HTTPS settings the older request classes (PostRequest) read when they connect by IP: whether
 * HTTPS is switched on, and its port. The requests themselves go through HttpKit.
 */
public class NewHttpKit {

    /** True when the "key.https.switch" setting (stored as the server's "https_switch" number) is 1. */
    public static boolean returnHttpsSwitch() {
        return Freepp.getConfig().getInt(ConfigKey.KEY_HTTP_SWITCH, 0) == 1;
    }

    /** The HTTPS port, 443 unless "key.https.port" says otherwise. */
    public static int getHttpsPort() {
        return Freepp.getConfig().getInt(ConfigKey.KEY_HTTPS_PORT, HttpUtil.SERVER_PORT);
    }
}
