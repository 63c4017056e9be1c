/*
 * Parses a GMP message's time and its action, with action defaulting to 0. getJson serializes only
 * type and time, and a time that was never set prints as "null".
 */
package com.elvefen.faces.android.push.message;

import org.json.JSONObject;

public class GMP extends PushMessage {
	public final String type = "GMP";
	public String time = null;
	public int action = 0;
	
	@Override
	public String getJson() {
		return String.format(
				"{\"type\":\"%s\",\"time\":\"%s\"}", type, time);		
	}
	
	public static GMP build(JSONObject data) {
		GMP obj = new GMP();
		obj.time = data.optString("time");
		obj.action = data.optInt("action", 0);
		return obj;
	}

	@Override
	public String getEventType() {
		return type;
	}

	@Override
	public String getType() {
		return type;
	}
}
