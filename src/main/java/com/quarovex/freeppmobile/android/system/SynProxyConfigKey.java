/*
 * Fixed set of preference keys whose values are mirrored to the other process.
 * UiSharePreferencesConfigMonitor uses it to filter change events and to push every key during a
 * full sync.
 */
package com.quarovex.freeppmobile.android.system;

import java.util.HashSet;
import java.util.Set;

public class SynProxyConfigKey {
	private static final Set<String> SYN_KEY = new HashSet<String>();
	static{
		SYN_KEY.add("key.cur.account.e164");
		SYN_KEY.add("key.cur.account.css");

		SYN_KEY.add("key.mobile.ip");
		SYN_KEY.add("key.mobile.port");

		SYN_KEY.add("key.fps.ip");
		SYN_KEY.add("key.fps.port");

		SYN_KEY.add("key.rs.ip");
		SYN_KEY.add("key.rs.port");

		SYN_KEY.add("key.mec.ip");
		SYN_KEY.add("key.mec.port");
		
		SYN_KEY.add("key.user.audio.mode");
		SYN_KEY.add("key.ringtone.type");
		SYN_KEY.add("key.ringtone.uri");
		SYN_KEY.add("key.show.audio.mode.dialog");
		SYN_KEY.add("key.client.features");
		SYN_KEY.add("key.setting.ring.hint");
		SYN_KEY.add("key.is.viberate.in.calling");
	}
	
	public static boolean contains(String key){
		return SYN_KEY.contains(key);
	}
	
	/**
	 * Returns the backing set itself, not a copy, so any change a caller makes alters what
	 * contains reports.
	 */
	public static Set<String> getKeys(){
		return SYN_KEY;
	}
}
