/*
 * Holds the fields of an MMG push message as public strings, and getJson writes them as a flat
 * JSON object whose values are all quoted strings.
 */
package com.elvefen.faces.android.push.message;

import org.json.JSONObject;

public class MMG extends PushMessage {
	public final String type = "MMG";
	public  String mime = null;
	public  String group = null;
	public  String srcm = null;
	public  String src = null;
	public  String text = null;
	public  String file = null;
	public  String size = null;
	public  String duration = null;
	public  String id = null;
	public  String time = null;
	public String server = null;
	public String forward = null;
	public String modifyImage = null;
	public String groupAddr = null;
	@Override
	public String getJson() {
		// Placeholders and arguments must stay in the same order: file is written as "filename",
		// server as "mmsserver", and groupAddr comes before server. Each value passes through
		// escape, so quotes or backslashes in text cannot break the object, and a null field
		// becomes "null".
		return String.format("{\"type\":\"%s\",\"mime\":\"%s\",\"group\":\"%s\",\"srcm\":\"%s\",\"src\":\"%s\",\"text\":\"%s\",\"filename\":\"%s\",\"size\":\"%s\",\"duration\":\"%s\",\"id\":\"%s\",\"time\":\"%s\", \"groupAddr\":\"%s\"," +
				"\"mmsserver\":\"%s\",\"forward\":\"%s\"}", 
				type, escape(mime), escape(group), escape(srcm), escape(src), escape(text), escape(file), escape(size),
				escape(duration), escape(id), escape(time), escape(groupAddr), escape(server), escape(forward));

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
		return "MMG";
	}
	
	@Override
	public String getType() {
		return "MMG";
	}
}
