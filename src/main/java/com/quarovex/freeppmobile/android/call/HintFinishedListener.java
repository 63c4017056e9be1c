/*
 * Callback run when playback finishes, passing the reject reason it concerns.
 */
package com.quarovex.freeppmobile.android.call;

public interface HintFinishedListener {
	void onPlayFinished(RejectReason rejectReason);
}
