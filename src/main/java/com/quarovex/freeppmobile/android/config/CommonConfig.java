/*
 * Exposes one shared settings object over the preference file named by CONFIG_FILE. It is built
 * from Freepp.context when the class is first loaded, and getInstance always returns that same
 * object.
 */
package com.quarovex.freeppmobile.android.config;

import android.content.Context;

import com.quarovex.freeppmobile.android.system.Freepp;
import com.quarovex.freeppmobile.android.utility.SharedPreferencesUtil;

public class CommonConfig extends SharedPreferencesUtil {
	public static final String CONFIG_FILE = "freepp_common_config";
	private static final CommonConfig config = new CommonConfig(Freepp.context);

	private CommonConfig(Context context) {
		super(Freepp.context, CONFIG_FILE);
	}

	public static CommonConfig getInstance() {
		return config;
	}
}
