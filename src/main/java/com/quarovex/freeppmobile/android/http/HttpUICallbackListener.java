package com.quarovex.freeppmobile.android.http;

/**
 * Callback that receives a finished request's ReqResponse for UI-side handling.
 */
public interface HttpUICallbackListener {
	public void callBackUIListener(ReqResponse reqResponse);
}
