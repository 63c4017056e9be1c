/*
 * Single-method callback that receives the ReqResponse of an HTTP request.
 */
package com.quarovex.freeppmobile.android.http;

public interface HttpCallbackListener {
	
	public void callBackListener(ReqResponse response);

}
