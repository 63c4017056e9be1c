/*
 * Holds the id and time of an MRV push message, and getJson writes them as a JSON object of quoted
 * strings, escaping each value and writing null fields as "null".
 */
package com.elvefen.faces.android.push.message;

import org.json.JSONObject;

public class MRV extends PushMessage {
	public final String type = "MRV";
	public String id = null;
	public String time = null;

	@Override
	public String getJson() {
		return String.format("{\"type\":\"%s\",\"id\":\"%s\",\"time\":\"%s\"}", type, escape(id), escape(time));
	}

	private static String escape(String value) {
		if (value == null) {
			return "null";
		}
		String quoted = JSONObject.quote(value);
		return quoted.substring(1, quoted.length() - 1);
	}

	@Override
	public String getEventType() {
		return "MRV";
	}

	@Override
	public String getType() {
		return "MRV";
	}

}
