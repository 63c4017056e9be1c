/*
 * Integer message codes for the daemon interface, numbered up from 9000 (9001 to 9003).
 */
package com.elvefen.faces.android.system;

public interface OtherMessage {
	int MSG_BASE = 9000;
	int GET_MESSAGE_SUCCESS = MSG_BASE + 1;
	int UI_DAIL = MSG_BASE + 2;
	int CHANGE_LOCAL_COUNTRYCODE = MSG_BASE + 3;
}
