/*
 * One call-log entry, from either the app's own records or the device's system log, as told by the
 * from field. The 11-argument constructor sets id and then delegates everything else to the
 * 10-argument one, which supplies a display name when none is given.
 */
package com.quarovex.freeppmobile.android.entity;

public class Calllog 
{
	public static final String FROM_FREEPP = "freepp";
	public static final String FROM_SYSTEM = "system";
	
	public int id;
	
	public String number;
	
	public String displayName;
	public String from;

	public String freeppid;
	
	public String rawID;

	public int type; //Incoming Outgoing MissedCall
	
	public long startTime; //The start time of this call.
	public long startDate; //The start date of this call.
	public long duration; //Call duration in seconds.
	
	public String callid;
	
	public boolean isFreeppCallLog()
	{
		// Calling equals on the constant keeps this null-safe: a null from returns false.
		return FROM_FREEPP.equals(from);
	}
	
	public boolean isOutboundCallLog()
	{
		// Only a type of exactly 4 counts here; no other value returns true.
		return type == 4;
	}
	
	/**
	 * callid is not assigned here and keeps its Java default of null.
	 */
	public Calllog()
	{
		id = 0;
		number = null;
		displayName = null;
		type = 0;
		startTime = 0;
		startDate = 0;
		duration = 0;
		freeppid = null;
		from = null;
		rawID = null;
	}
	
	public Calllog(String number, String name , int type,String from,String freeppid,String rawID, long startDate, long start , long duration,String callid)
	{
		this.number = number;
		this.displayName = name;
		this.freeppid = freeppid;
		this.rawID = rawID;
		this.type = type;
		this.startTime = start;
		this.startDate = startDate;
		this.duration = duration;
		this.callid = callid;
		this.from = from;
		// Only a null name falls back to the number; an empty string is kept as given.
		if(this.displayName == null)
			this.displayName = number;
	}
	public Calllog(int id,String number, String name , int type,String from,String freeppid,String rawID,long startDate, long start , long duration,String callid)
	{
		this(number, name, type,from,freeppid,rawID, startDate, start , duration,callid);
		// Set after delegation because the 10-argument constructor leaves id at 0.
		this.id = id;
	}
}
