/*
 * Shared constants for the call log screens: call type codes compared against Calllog.type, string
 * keys, time patterns, source tags, call-kind codes and options menu ids.
 */
package com.quarovex.freeppmobile.android.ui.calllog;

import android.view.Menu;

public class Const {
	public static final String COLON = ":";

	// call log type
	public static final int MISSED_TYPE = 3;

	/**
	 * The adapters test Calllog.type against INCOMING_TYPE, OUTGOING_TYPE and MISSED_TYPE in that
	 * order and fall back to the outbound flag.
	 */
	public static final int INCOMING_TYPE = 1;
	public static final int OUTGOING_TYPE = 2;

	// call log key define
	public static final String CALLLOG_ID = "id";
	public static final String CALLLOG_FROM = "calllogfrom";
	public static final String CALLDATETIME = "callDateTime";
	public static final String CALLTYPE = "callType";
	public static final String CALLICON = "callIcon";
	public static final String NAMEORNUMBER = "nameOrnumber";
	public static final String CALLLOGTYPE = "calllogtype";
	public static final String OPTION = "option";
	public static final String LOG_TYPE = "log_type";
	public static final String ISFREEPP = "isFreePP";
	public static final String FREEPPCODE = "freePPCode";
	public static final String INCONTACT = "inSim";
	public static final String ADDFREEPP = "addFreePP";
	public static final String INFREEPPCONTACT = "inFreepp";
	public static final String SETLISTIMG = "setlistimg";

	/**
	 * Equal in value to MISSED_TYPE, so the two cannot be told apart if they are ever stored in
	 * the same field.
	 */
	public static final int ADD_FREEPP = 3;

	// calllog time string
	public static final String ZEROSTRING = "0";
	public static final String DEFAULTNUMBER = "186";
	
	/**
	 * Date-format patterns: the 12-hour one uses h with an aa AM/PM marker, the 24-hour one uses
	 * HH, and both end in a space.
	 */
	public static final String TIME_FORMAT_12 = "E, MMM dd, yyyy h:mmaa ";
	public static final String TIME_FORMAT_24 = "E, MMM dd, yyyy HH:mm ";
	public static final String INITTIME = "00";
	public static final String TIME_TYPE_12 = "12";
	public static final String TIME_TYPE_24 = "24";
	public static final String STRINGEMPTY = "";

	public static final String CALLLOG_FROM_OUTBOUND = "outBound";
	public static final String CALLLOG_FROM_FREEPP = "freepp";
	public static final String CALLLOG_FROM_SYS = "system";
		
	public static final String RECENT_NAME = "recent_name";
	public static final String RECENT_NUMBER = "recent_number";
	public static final String RECENT_TIME = "recent_time";
	public static final String RECENT_DURING = "recent_during";
	public static final String RECENT_NUMBER_TYPE = "recent_number_type";
	
		
	/**
	 * Distinct powers of two, so any sum of them stays unambiguous, e.g. 1 plus 4 gives 5, which
	 * no other pair produces.
	 */
	public static final int CALL_FREEPP_NUMBER = 1;
	public static final int CALL_GSM_NUMBER = 2;
	public static final int CALL_OUTBOUND_NUMBER = 4;
		
	//set call log Menu ID
	public static final int MENU_CLEAR = Menu.FIRST;
	/**
	 * Menu ids count up from Menu.FIRST, giving four consecutive ids that start at MENU_CLEAR.
	 */
	public static final int MENU_LOGTYPE = Menu.FIRST+1;
	public static final int MENU_SET = Menu.FIRST+2;
	public static final int MENU_INVITE=Menu.FIRST+3;

	/**
	 * Has the same value as CALL_OUTBOUND_NUMBER.
	 */
	public static final int  OUTBOUND_TYPE = 4;
}
