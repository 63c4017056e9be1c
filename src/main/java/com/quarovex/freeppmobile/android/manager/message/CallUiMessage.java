/*
 * Integer codes for call-related UI messages, each an offset from MSG_BASE 9060000; for example
 * TYPE_CALL_QUALITY is 9060308.
 */
package com.quarovex.freeppmobile.android.manager.message;


public class CallUiMessage {
	/**
	 * Public, unlike the bases of the other message classes here; every offset stays below 10000,
	 * keeping these codes within 9060000 to 9069999.
	 */
	public final static int MSG_BASE = 9060000;
	public final static int TYPE_QUIT_INCALL = MSG_BASE+3;
	public final static int TYPE_START_HINT = MSG_BASE+1;
	public final static int TYPE_START_TALK = MSG_BASE+2;
	public final static int TYPE_QUIT_CALL = MSG_BASE+5;
	public final static int TYPE_OPEN_CALL = MSG_BASE+4;
	public final static int TYPE_HOLD_CALL = MSG_BASE+6;
	public final static int TYPE_RESUME_CALL = MSG_BASE+7;
	public final static int TYPE_QUIT_HINT = MSG_BASE+8;
	public final static int TYPE_UPDATE_SIGNAL_LEVLE = MSG_BASE+100;
	public final static int TYPE_UPDATE_VIDEO_LEVLE = MSG_BASE+101;
	public final static int TYPE_CALL_QUALITY = MSG_BASE+308;
	
	public final static int TYPE_START_VIDEO = MSG_BASE+200;
	
	
	/**
	 * Offsets 9 to 12 continue the 1 to 8 call-state series. The values are not declared in
	 * numeric order, but each offset is used only once.
	 */
	public final static int TYPE_CALLER_PREPARE = MSG_BASE + 9;
	public final static int TYPE_CALLEE_CONNECTING = MSG_BASE + 10;
	public final static int TYPE_ENTER_SYSTEM_CALL = MSG_BASE +11;
	public final static int TYPE_QUIT_SYSTEM_CALL = MSG_BASE +12;
	
	
	
	public final static int TYPE_VIDEO_INIT = MSG_BASE + 300;
	public final static int TYPE_VIDEO_UI_START = MSG_BASE + 301;
	public final static int TYPE_VIDEO_UI_STOP = MSG_BASE + 302;
	public final static int TYPE_VIDEO_REMOTE_START = MSG_BASE + 303;
	public final static int TYPE_VIDEO_REMOTE_STOP = MSG_BASE + 304;
	public final static int TYPE_VOICE_NET_TIP = MSG_BASE + 305;
	public final static int TYPE_VIDEO_NET_TIP = MSG_BASE + 306;
	public final static int TYPE_VIDEO_CAPABY_CHANGE = MSG_BASE + 307;
	
}
