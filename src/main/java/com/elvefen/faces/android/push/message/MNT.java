/*
 * Base for MNT push messages. getJson nests the subclass's event type and its getValueJson output
 * inside a fixed envelope. The static build hands a subclass instance its payload and casts the
 * result back to the caller's type.
 */
package com.elvefen.faces.android.push.message;

import org.json.JSONObject;

public abstract class MNT extends PushMessage {
	public final String type = "MNT";
	protected String pid;

	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	@Override
	public String getJson() {
		return "{\n" + "  \"type\": \"MNT\",\n" + "  \"value\": {\n"
				+ "    \"pid\": \"00000000-0000-0000-0000-000000000000\",\n" + "    \"evt\": {\n" + "      \"type\": \""
				+ getEventType() + "\",\n" + "      \"value\": {\n" + getValueJson() + "      }\n" + "    }\n"
				+ "  }\n" + "}";
	}

	/**
	 * Inserted verbatim between the value braces, so a subclass must return text that is already
	 * valid as JSON members.
	 */
	public abstract String getValueJson();

	public static <T extends MNT> T build(T obj, JSONObject jsonObj) {
		return (T) obj.build(jsonObj);
	}

	protected abstract MNT build(JSONObject jsonObj);

	@Override
	public String getType() {
		return "MNT";
	}

}
