/*
 * Carries the fields of a JMG push message as public strings, and getJson writes them as a flat
 * JSON object whose values are all quoted strings, with server under the key "mmsserver".
 */
package com.elvefen.faces.android.push.message;

import org.json.JSONObject;

public class JMG extends PushMessage {
	public final String type = "JMG";
	public String  id = null;
	public String  inviter = null;
	public String  groupname = null;
	public String  join = null;
	public String  time = null;
	public String  server = null;
	
	@Override
	public String getJson() {
		return String.format("{\"type\":\"%s\",\"id\":\"%s\",\"inviter\":\"%s\",\"groupname\":\"%s\",\"join\":\"%s\",\"time\":\"%s\",\"mmsserver\":\"%s\"}", 
				type, escape(id), escape(inviter), escape(groupname), escape(join), escape(time), escape(server));
	}

	/**
	 * JSONObject.quote escapes and wraps the value, and the substring drops those outer quotes so
	 * the format string can add its own; a null field comes out as "id":"null".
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
		return "JMG";
	}
	
	@Override
	public String getType() {
		return "JMG";
	}
}
