/*
 * Shared constants for the call log screens: date format patterns, number and call type codes,
 * string keys, and menu ids.
 */
package com.elvefen.faces.android.ui.outbound;

public class Const
{
	public static final String ZEROSTRING = "0";
	/**
	 * SimpleDateFormat-style patterns, 24-hour with HH and 12-hour with h plus the am/pm marker;
	 * each ends with a space.
	 */
	public static final String TIME_FORMAT_24 = "E, MMM dd, yyyy HH:mm ";
	public static final String TIME_FORMAT_12 = "E, MMM dd, yyyy h:mmaa ";
	public static final String TIME_TYPE_24 = "24";
	public static final String TIME_TYPE_12 = "12";
	
	/**
	 * The values 1, 2 and 4 are distinct powers of two.
	 */
	public static final int CALL_FREEPP_NUMBER = 1;
	public static final int CALL_GSM_NUMBER = 2;
	public static final int CALL_OUTBOUND_NUMBER = 4;
	
	
	public static final String ISFREEPP = "isFreePP";
	public static final String ADDFREEPP = "addFreePP";
	public static final String INCONTACT = "inSim";
	public static final String RECENT_NAME = "recent_name";
	public static final String RECENT_NUMBER = "recent_number";
	public static final String RECENT_NUMBER_TYPE = "recent_number_type";
	public static final String RECENT_TIME = "recent_time";
	public static final String RECENT_DURING = "recent_during";
	public static final String CALLDATETIME = "callDateTime";
	public static final String CALLTYPE = "callType";
	public static final String CALLICON = "callIcon";
	public static final String STRINGEMPTY = "";
	public static final String CALLLOG_ID = "id";
	public static final String NAMEORNUMBER = "nameOrnumber";
	public static final String LOG_TYPE = "log_type";
	public static final String FREEPPCODE = "freePPCode";
	public static final String COLON = ":";
	public static final String INITTIME = "00";
	public static final String INFREEPPCONTACT = "inFreepp";
	public static final String SETLISTIMG = "setlistimg";
	public static final String CALLLOGTYPE = "calllogtype";
	public static final String CALLLOG_FROM = "calllogfrom";
	/**
	 * Source tags that tell system, app and outbound entries apart.
	 */
	public static final String CALLLOG_FROM_SYS = "system";
	public static final String CALLLOG_FROM_FREEPP = "freepp";
	public static final String CALLLOG_FROM_OUTBOUND = "outBound";
	public static final String OPTION = "option";
	public static final String DEFAULTNUMBER = "186";
	
	/**
	 * The first three values match Android's CallLog.Calls incoming, outgoing and missed codes; 4
	 * is added for outbound calls.
	 */
	public static final int INCOMING_TYPE = 1;
	public static final int OUTGOING_TYPE = 2;
	public static final int MISSED_TYPE = 3;
	public static final int OUTBOUND_TYPE = 4;
	
	/**
	 * ADD_FREEPP and MENU_SET share the value 3, so only where they are used tells them apart.
	 */
	public static final int ADD_FREEPP = 3;
	public static final int MENU_CLEAR = 1;
	public static final int MENU_LOGTYPE = 2;
	public static final int MENU_SET = 3;
	public static final int MENU_INVITE = 4;
	
}
