/*
 * Maps call-hint type codes to localized strings and declares a callback for when a hint finishes
 * playing.
 */
package com.quarovex.freeppmobile.android.ui.call;

import android.content.Context;

import com.quarovex.freeppmobile.android.R;

public class CallHint {
	public final static int TYPE_NONE = 0;
	public final static int TYPE_OFFLINE = 1;
	public final static int TYPE_NO_NETWORK = 2;
	public final static int TYPE_BUSY = 3;
	public final static int TYPE_IN_CALL = 4;
	public final static int TYPE_NO_ANSWER = 5;
	public final static int TYPE_CANNOT_CONNECT = 6;
	public final static int TYPE_UNFREEPP_USER = 7;


	/**
	 * TYPE_NONE returns at once without reading resources. Busy and no-answer share one string.
	 * Example: hintType 9 matches no case and keeps the default STR_CALL_SYSTEM.
	 */
	public static String getHintString(Context context, int hintType){
		int resId = R.string.STR_CALL_SYSTEM;
		switch(hintType){
		case TYPE_NONE:
			return "";
		case TYPE_OFFLINE:
			resId = R.string.STR_CALL_CALLEE_OFFLINE;
			break;
		case TYPE_NO_NETWORK:
			resId = R.string.STR_CALL_CANNOT_CONNECT;
			break;
		case TYPE_BUSY:
			resId = R.string.STR_VOICE_CALLEE_BUSY;
			break;
		case TYPE_IN_CALL:
			resId = R.string.STR_VOICE_CALLEE_ON_TALKING;
			break;
		case TYPE_NO_ANSWER:
			resId = R.string.STR_VOICE_CALLEE_BUSY;
			break;
		case TYPE_CANNOT_CONNECT:
			resId = R.string.STR_VOICE_CANNOT_CONNECT;
			break;
		case TYPE_UNFREEPP_USER:
			resId = R.string.STR_CALL_CALLEE_NOT_FREEPP;
			break;
		default:
			break;
		}
		return context.getText(resId).toString();
	}
	
	/**
	 * Receives the same hint type code that was played.
	 */
	public interface PlayFinishedListener{
		public void onPlayFinished(int hintType);
	}

}
