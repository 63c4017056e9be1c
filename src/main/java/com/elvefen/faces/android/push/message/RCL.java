/*
 * Holds a call notice of type "RCL" with call id, time and the two source fields. It serialises
 * them to a flat JSON string, with null fields written as "null".
 */
package com.elvefen.faces.android.push.message;

public class RCL extends PushMessage {
	public final String type = "RCL";

	public String callid = null;
	public String time = null;
	public String srcm = null;
	public String src = null;

	public String getCallId() {
		return this.callid;
	}

	@Override
	public String getJson() {
		return String.format("{\"type\":\"%s\",\"callid\":\"%s\",\"time\":\"%s\",\"srcm\":\"%s\",\"src\":\"%s\"}",
				type, callid, time, srcm, src);
	}

	@Override
	public String getEventType() {
		return "RCL";
	}

	@Override
	public String getType() {
		return this.type;
	}

}
