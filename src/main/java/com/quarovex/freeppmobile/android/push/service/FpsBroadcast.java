/*
 * Shared string constants for broadcast intent actions and two message keys, so senders and
 * receivers use identical spellings.
 */
package com.quarovex.freeppmobile.android.push.service;

public class FpsBroadcast {

	/** process daemon manager */
	public static final String ACTION_DAMEONPROCESS_START = "action.daemonprocess.start";

	/** receive message from message queue */
	public static final String ACTION_FPS_MESSAGE = "action.fps.message";

	public static final String KEY_MESSAGE_RETAIN = "key.message.retain";

	public static final String KEY_MESSAGE_CONTENT = "key.message.content";

}
