/*
 * Exposes two methods to JavaScript running in a WebView: one shows a toast and the other opens
 * the QR capture screen.
 */
package com.elvefen.faces.android.http.command.jsc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import zl.view.activity.CaptureActivity;

public class JavaScriptInterface {
	private Context mContext;

	public JavaScriptInterface(Context context) {
		mContext = context;
	}

	@JavascriptInterface
	public void showToast() {
		Toast.makeText(mContext, "Call from webview", Toast.LENGTH_SHORT).show();
	}

	@JavascriptInterface
	public void scanQrCode() {
		// The stored context must be an Activity, because it is cast to one to start
		// CaptureActivity for a result with request code 123.
		Intent intent = new Intent(mContext, CaptureActivity.class);
		((Activity)mContext).startActivityForResult(intent, 123);
	}
}
