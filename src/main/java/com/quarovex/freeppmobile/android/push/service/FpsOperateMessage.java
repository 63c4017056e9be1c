/*
 * Integer codes for push client operations, offset from a base of 8000 so each is distinct: 8001
 * for connect through 8006 for pending reconnect.
 */
package com.quarovex.freeppmobile.android.push.service;

public class FpsOperateMessage {

	private static final int MSG_BASE = 8000;

	public static final int MSG_CONNECT = MSG_BASE + 1;

	public static final int MSG_PING = MSG_BASE + 2;

	public static final int MSG_DISCONNECT = MSG_BASE + 3;

	public static final int MSG_RECONNECT = MSG_BASE + 4;

	public static final int MSG_NEW_CLIENT = MSG_BASE + 5;
	
	public static final int MSG_PENDING_RECONNECT = MSG_BASE + 6;

}
