/*
 * Holds a call-related push event of type NCL in public string fields, and getJson formats all
 * seven of them into a flat JSON object with every value quoted.
 */
package com.elvefen.faces.android.push.message;

public class NCL extends PushMessage {

	public final String type = "NCL";
	public String srcm = null;
	public String src = null;
	public String rs = null;
	public String callid = null;
	public String time = null;
	public String via;

	@Override
	public String getType() {
		return "NCL";
	}

	public String getCallId() {
		return callid;
	}

	@Override
	public String getJson() {
		// %s renders a null field as the quoted text "null".
		return String.format(
				"{\"type\":\"%s\",\"srcm\":\"%s\",\"src\":\"%s\",\"rs\":\"%s\",\"callid\":\"%s\",\"time\":\"%s\",\"via\":\"%s\"}",
				type, srcm, src, rs, callid, time, via);
	}

	@Override
	public String getEventType() {
		return "NCL";
	}
}
