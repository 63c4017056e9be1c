/*
 * A shared-preferences store in the file freepp_config_dns. Its single instance is built when the
 * class loads, from Freepp.context, so that context must be set before first use.
 */
package com.quarovex.freeppmobile.android.system;

import com.quarovex.freeppmobile.android.utility.SharedPreferencesUtil;

public class DNSConfig extends SharedPreferencesUtil {

	private static final String CONFIG_FILE = "freepp_config_dns";
	private final static DNSConfig config = new DNSConfig();

	private String TAG = DNSConfig.class.getSimpleName();

	public DNSConfig() {
		super(Freepp.context, CONFIG_FILE);
	}

	public static DNSConfig getInstance() {
		return config;
	}
}
