/*
 * Singleton that watches both the per-account and the common SharedPreferences and forwards
 * changes to keys listed in SynProxyConfigKey through NotifiProcess.uiConfigFileChange. register
 * and unRegister check isRegister under the instance lock, so repeated calls add or remove the
 * listener only once. synAllKey pushes every listed key in one pass and sends the audio mode last,
 * as a merged value.
 */
package com.quarovex.freeppmobile.android.system;

import android.content.SharedPreferences;

import com.quarovex.freeppmobile.android.utility.DeviceUtil;
import com.quarovex.freeppmobile.android.utility.Print;

import java.util.Map;
import java.util.Set;

/*
 * 本类是配置文件 各个key的监听器类
 */
public class UiSharePreferencesConfigMonitor {
	private String TAG = UiSharePreferencesConfigMonitor.class.getSimpleName();
	
	private static final UiSharePreferencesConfigMonitor monitor = new UiSharePreferencesConfigMonitor();
	private boolean isRegister = false; 
	private UiSharePreferencesConfigMonitor(){
		
	}
	
	SharedPreferences.OnSharedPreferenceChangeListener listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			Print.i(TAG, "class = " + sharedPreferences.getClass());
			Print.d(TAG, "onSharedPreferenceChanged key = " + key);
			if(SynProxyConfigKey.contains(key)){
				// The value is read back from the file that changed, and a removed key yields
				// null, which is forwarded as it is.
				Map<String, ?> allitems = sharedPreferences.getAll();
				NotifiProcess.uiConfigFileChange(key, allitems.get(key));
			}
		}
	};
	
	public static void synAllKey(){
		Map<String, ?> allitems = Freepp.getConfig().getSharedPreferences().getAll();
		Set<String> keys = SynProxyConfigKey.getKeys();
		for(String key: keys){
			// Audio mode is skipped in the loop because it is sent after it with a merged value.
			if("key.user.audio.mode".equals(key)){
				continue;
			}
			NotifiProcess.uiConfigFileChange(key, allitems.get(key));
		}
		int audioMode = Freepp.getConfig().getInt("key.user.audio.mode", DeviceUtil.getDeviceAudioMode());
		// A stored or device mode of 0 is sent as 1.
		if(audioMode == 0){
			audioMode = 1;
		}
		
		// the common config value, if present, overrides the per-account audio mode
		audioMode = Freepp.getCommonConfig().getInt("key.user.audio.mode", audioMode);
		// Example: with no per-account value and a device mode of 0 the result is 1, but if the
		// common config holds 2, then 2 is sent.
		NotifiProcess.uiConfigFileChange("key.user.audio.mode",audioMode);
	}
	
	public static UiSharePreferencesConfigMonitor getInstance(){
		return monitor;
	}
	
	public void register(){
		synchronized (this) {
			if(!isRegister){
				isRegister = true;
				// The same listener serves both files, so a key change in either one is forwarded.
				Freepp.getConfig().getSharedPreferences().registerOnSharedPreferenceChangeListener(listener);
				Freepp.getCommonConfig().getSharedPreferences().registerOnSharedPreferenceChangeListener(listener);
			}
		}
	}
	
	public void unRegister(){
		synchronized (this) {
			if(isRegister){
				isRegister = false;
				Freepp.getConfig().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(listener);
				Freepp.getCommonConfig().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(listener);
			}
		}
	}
}
