/*
 * Keeps one process-wide table from SDK call IDs to CS call IDs. An entry lives until
 * removeSDKIdKey is called, a repeated key replaces the old value, and an unknown key returns
 * null.
 */
package com.elvefen.faces.android.push.message;

import java.util.HashMap;

public final class CallIDMap {

	private static final String TAG = "CallIDMap";

	private static HashMap<String, String> CallIdMap = new HashMap<String, String>();

	public static void addCallIdMap(String sdCallId, String csCallId) {
		CallIdMap.put(sdCallId, csCallId);
	}

	// Using this method to map SDK callID to CS callID
	public static String getCSCallIdBySDKId(String sdkId) {

		return CallIdMap.get(sdkId);
	}

	public static void removeSDKIdKey(String sdkId) {
		CallIdMap.remove(sdkId);
	}
}
