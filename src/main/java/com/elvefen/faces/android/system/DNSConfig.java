/*
 * Provides one shared SharedPreferencesUtil bound to the freepp_config_dns file, separate from
 * other config. It is created when the class loads, so Freepp.context must already be set by then.
 */
package com.elvefen.faces.android.system;

import com.elvefen.faces.android.utility.SharedPreferencesUtil;

public class DNSConfig extends SharedPreferencesUtil {

    private static final String CONFIG_FILE = "freepp_config_dns";

    private static final DNSConfig config = new DNSConfig();

    public DNSConfig() {
        super(Freepp.context, CONFIG_FILE);
    }

    public static DNSConfig getInstance() {
        return config;
    }

}
