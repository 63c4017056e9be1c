/*
 * Single-method callback; implementers run onCallFinished, which takes no arguments and returns
 * nothing.
 */
package com.quarovex.freeppmobile.android.call;

public interface CallFinishedListener {
	
	void onCallFinished();
}
