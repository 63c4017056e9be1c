/*
 * Provides the daemon side with a single preferences store in the file named by CONFIG_FILE, and
 * copies into it key changes reported from the UI configuration file. The instance is built when
 * the class first loads, using Freepp.context, which must already be set.
 */
package com.elvefen.faces.android.config;

import android.os.Bundle;

import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.SharedPreferencesUtil;

public class DaemonConfig extends SharedPreferencesUtil
{
	private static final DaemonConfig config = new DaemonConfig();
	private String TAG = this.getClass().getSimpleName();
	
	private DaemonConfig()
	{
		// CONFIG_FILE is a compile-time constant and is inlined, so it is usable here even though
		// declared after the static instance.
		super(Freepp.context, CONFIG_FILE);
	}

	public static DaemonConfig getInstance()
	{
		return config;
	}
	

	public static final String CONFIG_FILE = "freepp_config_daemon";

	/** applies one key change passed from the ui config file; a null value removes the key */
	@Override
	public void onUiConfigFileChange(Bundle data)
	{
		String key = data.getString("key");
		Object value = data.get("value");
		Print.d(TAG, "onUiConfigFileChange key = " + key);
		Print.d(TAG, "onUiConfigFileChange value = " + value);
		if(value != null)
		{
			// Values round-trip through a string, as in Integer 5 to "5" to 5; types other than
			// these five are ignored.
			String valueInString = String.valueOf(value);
			if(value instanceof String)
			{
				put(key, valueInString);
			}
			else if(value instanceof Integer)
			{
				put(key, Integer.parseInt(valueInString));
			}
			else if(value instanceof Long)
			{
				put(key, Long.parseLong(valueInString));
			}
			else if(value instanceof Float)
			{
				put(key, Float.parseFloat(valueInString));
			}
			else if(value instanceof Boolean)
			{
				put(key, Boolean.parseBoolean(valueInString));
			}
		}
		else
		{
			Print.d(TAG, "remove key= " + key);
			remove(key);
		}
	}
	
}
