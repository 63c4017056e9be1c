/*
 * Carries an OCN push event in public fields. getJson and toString both format src, srcm, time and
 * routingid from those fields.
 */
package com.elvefen.faces.android.push.message;

public class OCN extends PushMessage {

	public static final String TYPE = "OCN";

	public String src;
	public String srcm;
	public long time;
	public int routingid;
	public int silence;

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public String getJson() {
		// silence is not written. time and routingid are emitted as unquoted numbers.
		return String.format(
				"{\"type\":\"%s\",\"src\":\"%s\",\"srcm\":\"%s\",\"time\":%d,\"routingid\":%d}",
				TYPE, src, srcm, time, routingid);
	}

	@Override
	public String getEventType() {
		return "OCN";
	}
	
	@Override
	public String toString() {
		return String.format("type:%s, src:%s, srcm:%s, time:%d, routID:%d", TYPE, src, srcm, time, routingid);
	}
}
