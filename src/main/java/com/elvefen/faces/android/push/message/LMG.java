/*
 * Holds the fields of an LMG push message as public strings, and getJson writes them as a flat
 * JSON object of quoted strings, with server under the key "mmsserver".
 */
package com.elvefen.faces.android.push.message;

import org.json.JSONObject;

public class LMG extends PushMessage {
	public final String type = "LMG";
	public String  id = null;
	public String  leave = null;
	public String  time = null;
	public String  ltype = null;
	public String  server = null;
	
	@Override
	public String getJson() {
		return String.format("{\"type\":\"%s\",\"id\":\"%s\",\"leave\":\"%s\",\"time\":\"%s\",\"ltype\":\"%s\",\"mmsserver\":\"%s\"}", 
				type, escape(id), escape(leave), escape(time), escape(ltype), escape(server));
	}

	/**
	 * Escapes via JSONObject.quote and strips the surrounding quotes it adds; null becomes the
	 * quoted text "null".
	 */
	private static String escape(String value) {
		if (value == null) {
			return "null";
		}
		String quoted = JSONObject.quote(value);
		return quoted.substring(1, quoted.length() - 1);
	}
	@Override
	public String getEventType() {
		return "LMG";
	}
	@Override
	public String getType() {
		return "LMG";
	}
}
