/*
 * Exposes native features to page script in a WebView. Each annotated method takes the request
 * JSON and a CompletionHandler and passes both to one JsApi_Impl built from the same Context. That
 * implementation either answers at once or starts a screen that answers later. Asynchronous
 * methods reply through the handler: complete sends the final value and setProgressData sends
 * interim values. Synchronous methods return their String directly, and the trailing test methods
 * show each calling style.
 */
package com.elvefen.faces.android.utility.jssdk;

import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.webkit.JavascriptInterface;

import org.json.JSONException;
import org.json.JSONObject;

public class JsApi {

	private Context mContext;

	/**
	 * Created once in the constructor from the same Context, so every bridge call on this object
	 * is served by one implementation instance.
	 */
	private JsApi_Impl jsapi_impl;

	public JsApi(Context c) {
		mContext = c;
		jsapi_impl = new JsApi_Impl(mContext);
	}
	
	/**
	 * Like every async method here, it returns nothing itself; the page gets its result only when
	 * the implementation, or the screen it starts, calls the handler.
	 */
	@JavascriptInterface
	public void JSBAPI_GetLocation(final JSONObject jsref, final CompletionHandler handler) throws JSONException {
		
		jsapi_impl.JA_GetLocation(jsref, handler);
	}

	@JavascriptInterface
	public void JSBAPI_GetCurrentWifi(final JSONObject jsref, final CompletionHandler handler) throws JSONException {
		
		jsapi_impl.JA_GetCurrentWifi(jsref, handler);
	}

	@JavascriptInterface
	public void JSBAPI_GetAllWifi(final JSONObject jsref, final CompletionHandler handler) throws JSONException {
		
		jsapi_impl.JA_GetAllWifi(jsref, handler);
	}

	@JavascriptInterface
	public void JSBAPI_GetDeviceUUID(final JSONObject jsref, final CompletionHandler handler) throws JSONException {
		
		jsapi_impl.JA_GetDeviceUUID(jsref, handler);
	}

	@JavascriptInterface
	public void JSBAPI_OpenLocation(final JSONObject jsref, final CompletionHandler handler) throws JSONException {
		
		jsapi_impl.JA_OpenLocation(jsref, handler);
	}

	@JavascriptInterface
	public void JSBAPI_ChooseImage(final JSONObject jsref, final CompletionHandler handler) throws JSONException {
		
		jsapi_impl.JA_ChooseImage(jsref, handler);
	}

	@JavascriptInterface
	public void JSBAPI_PreviewImage(final JSONObject jsref, final CompletionHandler handler) throws JSONException {
		
		jsapi_impl.JA_PreviewImage(jsref, handler);
	}

	@JavascriptInterface
	public void JSBAPI_GetNetworkType(final JSONObject jsref, final CompletionHandler handler) throws JSONException {
		
		jsapi_impl.JA_GetNetworkType(jsref, handler);
	}

	@JavascriptInterface
	public void JSBAPI_StartRecord(final JSONObject jsref, final CompletionHandler handler) throws JSONException {
		
		jsapi_impl.JA_StartRecord(jsref, handler);
	}

	@JavascriptInterface
	public void JSBAPI_StopRecord(final JSONObject jsref, final CompletionHandler handler) throws JSONException {
		
		jsapi_impl.JA_StopRecord(jsref, handler);
	}

	@JavascriptInterface
	public void JSBAPI_PlayVoice(final JSONObject jsref, final CompletionHandler handler) throws JSONException {
		
		jsapi_impl.JA_PlayVoice(jsref, handler);
	}

	@JavascriptInterface
	public void JSBAPI_PauseVoice(final JSONObject jsref, final CompletionHandler handler) throws JSONException {
		
		jsapi_impl.JA_PauseVoice(jsref, handler);
	}

	@JavascriptInterface
	public void JSBAPI_StopVoice(final JSONObject jsref, final CompletionHandler handler) throws JSONException {
		jsapi_impl.JA_StopVoice(jsref, handler);
	}

	@JavascriptInterface
	public void JSBAPI_GetQRcode(final JSONObject jsref, final CompletionHandler handler) throws JSONException{
		jsapi_impl.JA_GetQRcode(jsref, handler);
	}
	
	@JavascriptInterface
	public void JSBAPI_CloseWebView(final JSONObject jsref, final CompletionHandler handler) throws JSONException{
		jsapi_impl.JA_CloseWebView(jsref, handler);
	}
	
	@JavascriptInterface
	public void JSBAPI_getPublicKey(final JSONObject jsref, final CompletionHandler handler) throws JSONException{
		jsapi_impl.JA_getPublicKey(jsref, handler);
	}
	
	/**
	 * Synchronous call, so the returned string is the reply. getString throws JSONException when
	 * "msg2" is absent, so the call fails instead of falling back to a default.
	 */
	@JavascriptInterface
	public String testSyn(JSONObject jsref ) throws JSONException{
		String s = jsref.getString("msg2");
		return s+"［syn call］";
	}
	//------------Demo

		public String testNever(JSONObject jsref) throws JSONException {
			String s = jsref.getString("msg");
			return s + "[ never call]";
		}

		@JavascriptInterface
		public void testNoArgAsyn(JSONObject jsref, final CompletionHandler handler) throws JSONException {
			// Starts the camera capture screen and completes immediately without waiting for a
			// photo, so the reply carries no capture result.
			Intent i = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
	    	mContext.startActivity(i);
	    	
			handler.complete("testNoArgAsyn  called" + " [ asyn call]");
		}

		@JavascriptInterface
		public void testAsyn(JSONObject jsref, final CompletionHandler handler) throws JSONException {
			String s = jsref.getString("msg");
			handler.complete(s + " [ asyn call]");
		}

		@JavascriptInterface
		public void callProgress(JSONObject jsref, final CompletionHandler handler) throws JSONException {

			// The timer runs 11000 ms with 1000 ms ticks. Each tick sends the counter as progress
			// text, "10" first, then "9" and "8", because i is read before it is decremented.
			// onFinish then completes with an empty string, which ends the call.
			new CountDownTimer(11000, 1000) {
				int i = 10;

				public void onTick(long millisUntilFinished) {

					handler.setProgressData("" + (i--));
				}

				public void onFinish() {

					handler.complete("");
				}

			}.start();

		}

		@JavascriptInterface
		public String testNoArgSyn(JSONObject jsref) throws JSONException {
			return "testNoArgSyn called" + " [ syn call]";
		}
}
