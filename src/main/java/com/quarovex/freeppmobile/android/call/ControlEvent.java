/*
 * Holds a control event's type together with either a string body or a boolean flag. The
 * constructor used decides which one is set, and the other stays null or false.
 */
package com.quarovex.freeppmobile.android.call;

public class ControlEvent {
	public static final int TYPE_DTMF = 9020;
	public static final int TYPE_MUTE = 9021;
	
	private String mBody = null;
	private int mType = 0;
	private boolean mFlag = false;
	
	public ControlEvent(int type, String body) {
		mType = type;
		mBody = body;
	}
	
	public ControlEvent(int type, boolean flag) {
		mType = type;
		mFlag = flag;
	}
	
	public int getType() {
		return mType;
	}
	
	public String getBody() {
		return mBody;
	}
	
	public boolean getFlag() {
		return mFlag;
	}
}
