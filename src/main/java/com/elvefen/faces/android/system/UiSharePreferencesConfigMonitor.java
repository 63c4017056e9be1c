/*
 * Forwards changes to synchronized config keys. The single instance listens on both the config and
 * the common config preferences. When a key in SynProxyConfigKey changes, its value is sent
 * through NotifiProcess.uiConfigFileChange as a broadcast to ProcessReciver. synAllKey pushes the
 * current value of every such key at once.
 */
package com.elvefen.faces.android.system;

import android.content.SharedPreferences;

import com.elvefen.faces.android.utility.Print;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * UI SharePreferencesConfigMonitor
 */
public class UiSharePreferencesConfigMonitor {
	private static final UiSharePreferencesConfigMonitor monitor = new UiSharePreferencesConfigMonitor();

	private String TAG = UiSharePreferencesConfigMonitor.class.getSimpleName();

	private boolean isRegister = false;

	private UiSharePreferencesConfigMonitor() {
	}

	public static void synAllKey() {
		Map<String, ?> cachedConfig = Freepp.getConfig().getSharedPreferences().getAll();
		Set<String> keys = SynProxyConfigKey.getKeys();
		Iterator<String> iterator = keys.iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			// A key missing from the config yields null, and uiConfigFileChange then broadcasts
			// without a "value" extra.
			NotifiProcess.uiConfigFileChange(key, cachedConfig.get(key));
		}
	}

	public static UiSharePreferencesConfigMonitor getInstance() {
		return monitor;
	}

	/**
	 * The flag, checked under the monitor's lock, keeps repeated calls from adding the listener
	 * twice; unRegister removes it only after a register.
	 */
	public void register() {
		synchronized (UiSharePreferencesConfigMonitor.this) {
			if (!isRegister) {
				isRegister = true;

				Freepp.getConfig().getSharedPreferences().registerOnSharedPreferenceChangeListener(listener);
				Freepp.getCommonConfig().getSharedPreferences().registerOnSharedPreferenceChangeListener(listener);
			}
		}
	}

	public void unRegister() {
		synchronized (UiSharePreferencesConfigMonitor.this) {
			if (isRegister) {
				isRegister = false;
				Freepp.getConfig().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(listener);
				Freepp.getCommonConfig().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(listener);
			}
		}
	}


	/**
	 * Kept in a field because SharedPreferences holds change listeners only weakly; an
	 * unreferenced listener could be collected and stop firing.
	 */
	SharedPreferences.OnSharedPreferenceChangeListener listener = new SharedPreferences.OnSharedPreferenceChangeListener() {

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			Print.i(TAG, "class = " + sharedPreferences.getClass());
			Print.d(TAG, "onSharedPreferenceChanged key = " + key);
			if (SynProxyConfigKey.contains(key)) {
				NotifiProcess.uiConfigFileChange(key, sharedPreferences.getAll().get(key));
			}
		}
	};

}
