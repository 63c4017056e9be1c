/*
 * String constants naming actions for opening the incoming, preparing-call and preparing-video
 * screens.
 */
package com.quarovex.freeppmobile.android.call;

public class CallBroadcast {

	public static final String ACTION_OPEN_INCOMING_CALL_UI	 = "action.open.incoming.call.ui";
	
	public static final String ACTION_OPEN_PREPARING_CALL_UI = "action.open.preparing.call.ui";
	public static final String ACTION_OPEN_PREPARING_VIDEO_UI = "action.open.preparing.video.ui";
	
}
