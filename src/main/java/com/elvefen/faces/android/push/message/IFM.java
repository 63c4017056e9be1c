/*
 * An outgoing message whose public fields callers set directly. getJson formats all six fields,
 * type included, as quoted strings, so any unset field appears as "null".
 */
package com.elvefen.faces.android.push.message;

public class IFM extends PushMessage {
	public final String type = "IFM";
	public String srcm = null;
	public String src = null;
	public String time = null;
	public String ver = null;
	public String os = null;

	@Override
	public String getJson() {
		return String
				.format("{\"type\":\"%s\",\"srcm\":\"%s\",\"src\":\"%s\",\"time\":\"%s\",\"ver\":\"%s\",\"os\":\"%s\"}",
						type, srcm, src, time, ver, os);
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
