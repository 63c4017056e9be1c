/*
 * Holds the fixed set of config keys whose changes UiSharePreferencesConfigMonitor forwards to
 * ProcessReciver.
 */
package com.elvefen.faces.android.system;

import java.util.HashSet;
import java.util.Set;

/**
 * Config keys that are synchronized to the daemon process.
 */
public class SynProxyConfigKey {

	private final static Set<String> SYN_KEY = new HashSet<String>();

	static {

		SYN_KEY.add("key.ttl");
		SYN_KEY.add("key.user.id");
		SYN_KEY.add("key.client.id");
		SYN_KEY.add("key.token");
		SYN_KEY.add("key.force.use.http");

	}

	 
	public static boolean contains(String key) {
		return SYN_KEY.contains(key);
	}

	 
	/**
	 * Returns the set itself, not a copy, so a caller's changes affect contains.
	 */
	public static Set<String> getKeys() {
		return SYN_KEY;
	}
}
