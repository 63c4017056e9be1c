/*
 * Integer message codes for IAX operations and events, each an offset from one shared base.
 * Keeping them as offsets lets the whole block be moved by changing a single number.
 */
package com.quarovex.freeppmobile.android.call;

public class IaxMessage {
	/**
	 * For example, MSG_DIAL is 80000 + 2 = 80002.
	 */
	private static final int MSG_BASE = 80000;
	public static final int MSG_START_REG = MSG_BASE;
	public static final int MSG_STOP_REG = MSG_BASE+1;
	public static final int MSG_DIAL = MSG_BASE+2;
	public static final int MSG_HANGUP = MSG_BASE+3;
	public static final int MSG_ANSWER = MSG_BASE+4;
	public static final int MSG_HOLD = MSG_BASE+5;
	public static final int MSG_MUTE = MSG_BASE+6;
	public static final int MSG_DTMF = MSG_BASE+7;
	public static final int MSG_SET_CALLERID = MSG_BASE+8;
	public static final int MSG_QUERY_SIGNAL = MSG_BASE+9;
	public static final int MSG_ONEVENT_TYPE0 = MSG_BASE+10;
	public static final int MSG_ONEVENT_TYPE1 = MSG_BASE+11;
	public static final int MSG_ONEVENT_TYPE2 = MSG_BASE+12;
	public static final int MSG_ONEVENT_TYPE3 = MSG_BASE+13;
	public static final int MSG_ONEVENT_TYPE4 = MSG_BASE+14;
	public static final int MSG_ONEVENT_NETINFOR = MSG_BASE+15;
	public static final int MSG_REG_TIMEOUT = MSG_BASE+16;
	public static final int MSG_CHANGE_SOFTVOLUME = MSG_BASE+17;
	/**
	 * The offsets skip from +17 to +20, so 80018 and 80019 are not assigned here.
	 */
	public static final int MSG_QUERY_VIDEO_SIGNAL = MSG_BASE+20;
	public static final int MSG_QUERY_VE_DATA = MSG_BASE+21;
	public static final int MSG_START_QUERY_VE_DATA = MSG_BASE+22;
	public static final int MSG_SET_VIDEO_ENABLE_FILAG = MSG_BASE + 23;
}
