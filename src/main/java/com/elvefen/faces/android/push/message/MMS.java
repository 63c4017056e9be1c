/*
 * Holds the fields of an MMS push message as public strings, and getJson writes them as a flat
 * JSON object whose values are all quoted strings.
 */
package com.elvefen.faces.android.push.message;

import org.json.JSONObject;

public class MMS extends PushMessage {
	public final String type = "MMS";
	public String mime = null;
	public String group = null;
	public String srcm = null;
	public String src = null;
	public String scrp = null;
	public String dstp = null;
	public String text = null;
	public String file = null;
	public String size = null;
	public String duration = null;
	public String id = null;
	public String time = null;
	public String server = null;
	public String forward = null;
	public String modifyImage = null;

	@Override
	public String getJson() {
		// The thirteen placeholders pair up in order with the arguments, with file under
		// "filename" and server under "mmsserver". Adding a field means adding a key and an
		// argument at the same position.
		return String.format(
				"{\"type\":\"%s\",\"mime\":\"%s\",\"group\":\"%s\",\"srcm\":\"%s\",\"src\":\"%s\",\"text\":\"%s\",\"filename\":\"%s\",\"size\":\"%s\",\"duration\":\"%s\",\"id\":\"%s\",\"time\":\"%s\", "
						+ "\"mmsserver\":\"%s\",\"forward\":\"%s\"}", type, escape(mime), escape(group), escape(srcm),
				escape(src), escape(text), escape(file), escape(size), escape(duration), escape(id), escape(time),
				escape(server), escape(forward));

	}

	/**
	 * quote escapes the text and adds quotes, which the substring removes; null yields "null".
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
		return "MMS";
	}

	@Override
	public String getType() {
		return "MMS";
	}
}
