/*
 * Keeps a single shared instance over the preference file "freepp_config_daemon" and applies
 * changes that arrive as Bundles. onUiConfigFileChange stores the value carried in a Bundle under
 * its key, or removes the key when the value is null.
 */
package com.quarovex.freeppmobile.android.config;

import android.os.Bundle;

import com.quarovex.freeppmobile.android.system.Freepp;
import com.quarovex.freeppmobile.android.utility.Print;
import com.quarovex.freeppmobile.android.utility.SharedPreferencesUtil;

public class DaemonConfig extends SharedPreferencesUtil {
	public static final String CONFIG_FILE= "freepp_config_daemon";
	private String TAG = getClass().getSimpleName();
	private static final DaemonConfig config = new DaemonConfig();
	
	private DaemonConfig() {
		super(Freepp.context, CONFIG_FILE);
	}

	@Override
	public void onUiConfigFileChange(Bundle bundle) {
		String key = bundle.getString("key");
		Object value = bundle.get("value");
		Print.d(TAG,"onUiConfigFileChange key = "+key);
		Print.d(TAG,"onUiConfigFileChange value = "+value);
		// A non-null value is stored according to its runtime type. For example, the Integer 5
		// becomes "5" and is parsed back to 5, while a value of any other type, such as a Double,
		// is dropped without being written.
		if(value!= null){
			String valueStr = String.valueOf(value);
			if(value instanceof String){
				put(key, valueStr);
			}else if(value instanceof Integer){
				put(key, Integer.parseInt(valueStr));
			}else if(value instanceof Long){
				put(key, Long.parseLong(valueStr));
			}else if(value instanceof Float){
				put(key, Float.parseFloat(valueStr));
			}else if(value instanceof Boolean){
				put(key, Boolean.parseBoolean(valueStr));
			}
		}else{
			Print.d(TAG, "remove key= "+key);
			remove(key);
		}
	}

	public static DaemonConfig getInstance() {
		return config;
	}

}
