/*
 * Holds the fields of an MLG push message as public strings, which getJson writes as a flat JSON
 * object of quoted strings and toString joins with underscores.
 */
package com.elvefen.faces.android.push.message;

import org.json.JSONObject;

public class MLG extends PushMessage {
	public final String type = "MLG";
	public  String  srcm = null;
	public  String  src = null;
	public  String  callid = null;
	public  String  time = null;
	
	@Override
	public String toString() {
		// Fields are joined without escaping, so a null srcm shows as MLG_null_ followed by the
		// other fields.
		return "MLG" + "_" + srcm + "_" + src + "_" + callid + "_" + time;
	}
	
	@Override
	public String getJson() {
		return String.format("{\"type\":\"%s\",\"srcm\":\"%s\",\"src\":\"%s\",\"callid\":\"%s\",\"time\":\"%s\"}", 
				type, escape(srcm), escape(src), escape(callid), escape(time));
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
		return "MLG";
	}
	
	@Override
	public String getType() {
		return "MLG";
	}
}
