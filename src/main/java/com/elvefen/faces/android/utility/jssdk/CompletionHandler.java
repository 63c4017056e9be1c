/*
 * JMWebView's bridge implements this; both methods reach the page's window._jmbridge_callback,
 * with done false for progress and true for the result.
 */
package com.elvefen.faces.android.utility.jssdk;

/*
Callback for an asynchronous js api call: progress values while it runs, then the result
(a String or a JSONObject) once it completes
 */
public interface CompletionHandler {
	public void complete(Object retValue);

	public void setProgressData(Object value);
}
