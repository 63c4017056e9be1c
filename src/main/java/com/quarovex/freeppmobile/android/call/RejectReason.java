/*
 * Plain constants for why a call was refused or could not connect.
 */
package com.quarovex.freeppmobile.android.call;

public enum RejectReason {
	NORMAL,

	NO_ANSWER,

	REJECT,

	IN_SYS_CALL,

	IN_FREEPP_CALL,

	NETWORK,

	OFFLINE,

	UNFREEPP,
	
	CANNOT_CONNECT,
	
	USER_UNAVAILABLE,

	SERVER_BUSY;
}
