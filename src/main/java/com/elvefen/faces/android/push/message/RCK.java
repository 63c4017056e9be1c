/*
 * Holds a call-reject notice of type "RCK": call id, time, the two source fields and a cause code
 * from the constants below. It serialises them back to a flat JSON string by hand.
 */
package com.elvefen.faces.android.push.message;

public class RCK extends PushMessage {
	public final String type = "RCK";

	public String callid = null;
	public String time = null;
	public String srcm = null;
	public String src = null;

	/** Reject cause codes */
	public static final String CAUSE_REJECT = "1";
	public static final String CAUSE_IN_SYS_CALL = "2";
	public static final String CAUSE_IN_FREEPP_CALL = "3";
	public static final String CAUSE_OTHER = "255";
	
	public String cause = null;
	
	public String getCallId() {
		return this.callid;
	}

	@Override
	public String getJson() {
		// Fields are inserted with %s, so a null field appears as the quoted text "null" rather
		// than a JSON null.
		return String.format("{\"type\":\"%s\",\"callid\":\"%s\",\"time\":\"%s\",\"cause\":\"%s\",\"srcm\":\"%s\",\"src\":\"%s\"}", type, callid, time, cause, srcm, src);
	}

	@Override
	public String getEventType() {
		return "RCK";
	}

	@Override
	public String getType() {
		return this.type;
	}

}
