/*
 * Declares a private peer field and an empty inner State class, nothing more.
 */
package com.elvefen.faces.android.call;

public class CallLog {
	
	private static final String TAG = CallLog.class.getSimpleName();
	
	private String peer;
	
	public class State {
		
	}
}
