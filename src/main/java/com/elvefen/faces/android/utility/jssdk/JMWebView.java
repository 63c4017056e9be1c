/*
 * Exposes one bridge object to page JavaScript and dispatches each call by reflection to the
 * object given to setJavascriptInterface, matching on the method name and the JavascriptInterface
 * annotation. Synchronous methods hand their value straight back as a string. Asynchronous ones
 * get a CompletionHandler whose calls become javascript: URLs run on the main thread. The bridge
 * is registered only by setJavascriptInterface, so that call must come before the page uses it.
 */
package com.elvefen.faces.android.utility.jssdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.util.Log;

import org.json.JSONObject;

import java.lang.reflect.Method;

/**
 * The WebView of the js sdk pages: a page calls a method of the object given to
 * setJavascriptInterface (JsApi) by name with one JSON argument,
 * {@code window._jmbridge.call("JSBAPI_GetNetworkType", JSON.stringify(args))}. A method taking
 * (JSONObject, CompletionHandler) answers later: its progress and result go to the page's
 * {@code window._jmbridge_callback(id, value, done)}, where id is the "_jmcb" field of the args.
 * A method taking only (JSONObject) answers at once with its return value.
 */
public class JMWebView extends WebView {
	private static final String TAG = JMWebView.class.getSimpleName();
	/**
	 * The global name the page sees the bridge under, as window._jmbridge.
	 */
	private static final String BRIDGE_NAME = "_jmbridge";

	private Object mJsInterface;
	/**
	 * Bound to the main looper because loadUrl must run on the UI thread, while bridge calls
	 * arrive on a WebView background thread.
	 */
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());

	public JMWebView(Context context) {
		super(context);
	}

	public JMWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public JMWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setJavascriptInterface(Object object) {
		mJsInterface = object;
		// Calling this again replaces the target object and registers a new bridge under the same
		// name.
		addJavascriptInterface(new Bridge(), BRIDGE_NAME);
	}

	private class Bridge {
		@JavascriptInterface
		public String call(String method, String args) {
			// With no target set, every call answers with an empty string.
			if (mJsInterface == null) {
				return "";
			}
			try {
				// Null or empty args count as an empty object, so a page may call with no
				// arguments.
				final JSONObject json = new JSONObject(args == null || args.isEmpty() ? "{}" : args);
				// A missing "_jmcb" gives an empty id, which the callbacks still send.
				final String callbackId = json.optString("_jmcb", "");
				for (Method m : mJsInterface.getClass().getMethods()) {
					// getMethods lists only public methods, inherited ones included. The first
					// annotated match with a usable parameter count wins, in the order getMethods
					// returns them.
					if (!m.getName().equals(method) || m.getAnnotation(JavascriptInterface.class) == null) {
						continue;
					}
					Class<?>[] types = m.getParameterTypes();
					if (types.length == 2 && types[1] == CompletionHandler.class) {
						m.invoke(mJsInterface, json, new CompletionHandler() {
							@Override
							public void complete(Object retValue) {
								callback(callbackId, retValue, true);
							}

							@Override
							public void setProgressData(Object value) {
								callback(callbackId, value, false);
							}
						});
						// The page's call returns an empty string at once; the handler may be
						// called later, from any thread.
						return "";
					} else if (types.length == 1) {
						Object ret = m.invoke(mJsInterface, json);
						// Example: a method returning a JSONObject hands the page its JSON text,
						// and a null return gives an empty string.
						return ret == null ? "" : ret.toString();
					}
				}
				Log.w(TAG, "no js api method: " + method);
			} catch (Exception e) {
				Log.e(TAG, "js api call " + method + " failed: " + e);
			}
			// Reached when no method matched or the call threw, including exceptions thrown inside
			// the target method.
			return "";
		}
	}

	private void callback(final String callbackId, Object value, final boolean done) {
		// A JSONObject goes into the script as an object literal; anything else, a JSONArray
		// included, goes in as a quoted string of its toString(); null goes in as null. Example:
		// "ok" becomes "\"ok\"".
		final String arg = value == null ? "null"
				: (value instanceof JSONObject ? value.toString() : JSONObject.quote(value.toString()));
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				// The && guard skips the call when the page defines no callback, so no script
				// error is raised.
				loadUrl("javascript:window._jmbridge_callback&&window._jmbridge_callback("
						+ JSONObject.quote(callbackId) + "," + arg + "," + done + ");");
			}
		});
	}
}
