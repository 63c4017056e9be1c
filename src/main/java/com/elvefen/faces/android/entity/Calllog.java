/*
 * Call-history entry, built either empty or from its parts, with two queries: whether it came from
 * the freepp source and whether its type equals OUTBOUND_TYPE. The fields are declared after the
 * constructors, but Java runs their initializers before any constructor body, so the constructor's
 * assignments are not overwritten.
 */
package com.elvefen.faces.android.entity;

public class Calllog {

	public static final int OUTBOUND_TYPE = 4;
	public static final String FROM_FREEPP = "freepp";
	public static final String FROM_SYSTEM = "system";

	public Calllog() {

	}

	public Calllog(String number, String displayName, int type, String fromWhere, String freeppid, String rawID,
			long startDate, long startTime, long shortDuration, String callid) {
		this.number = number;
		this.displayName = displayName;
		this.freeppid = freeppid;
		this.rawID = rawID;
		this.type = type;
		this.startTime = startTime;
		this.startDate = startDate;
		this.duration = shortDuration;
		this.callid = callid;
		this.from = fromWhere;
		// Falls back to the number when no name is given, so a null name is replaced unless the
		// number is null too.
		if (this.displayName == null) {
			this.displayName = number;
		}
	}

	public boolean isFreeppCallLog() {
		// Calling equals on the constant returns false when from is null.
		return FROM_FREEPP.equals(from);
	}

	public boolean isOutboundCallLog() {
		return type == OUTBOUND_TYPE;
	}

	public Calllog(int id, String number, String displayName, int type, String fromWhere, String freeppid, String rawID,
			long startDate, long startTime, long shortDuration, String callid) {
		this(number, displayName, type, fromWhere, freeppid, rawID, startDate, startTime, shortDuration, callid);
		this.id = id;
	}

	public int id = 0;

	public String number = null;
	public String displayName = null;
	public String freeppid = null;
	public String from = null; // FROM_FREEPP,FROM_SYSTEM
	public String rawID = null;
	public int type = 0;
	public long startTime = 0;
	public long startDate = 0;
	public long duration = 0;
	public String callid;
}
