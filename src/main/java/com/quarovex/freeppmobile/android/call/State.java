/*
 * Plain call-state constants with no fields or behaviour attached.
 */
package com.quarovex.freeppmobile.android.call;

public enum State {

	IDLE,
	TALKING, REGISTERING,HTTP_DIALING,HTTP_PREPARE_CALL, READY, RINGING, CONNECTING, FINDING, RINGBACK,HINT,
	VIDEO;

}
