/*
 * Gives the whole app one shared-preferences store, kept in the file named by CONFIG_FILE and
 * reached through getInstance.
 */
package com.elvefen.faces.android.config;

import android.content.Context;

import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.SharedPreferencesUtil;

public class CommonConfig extends SharedPreferencesUtil
{
	public static final String CONFIG_FILE = "freepp_common_config";
	
	private CommonConfig(Context context)
	{
		super(Freepp.context, CONFIG_FILE);
	}
	
	/**
	 * Built during class initialization from Freepp.context, so that context must already be set
	 * when CommonConfig is first used.
	 */
	private static final CommonConfig config = new CommonConfig(Freepp.context);
	public static CommonConfig getInstance()
	{
		return config;
	}
}
