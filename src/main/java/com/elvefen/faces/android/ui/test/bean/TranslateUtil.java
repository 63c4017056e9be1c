/*
 * translate starts a thread named after the class that runs requestTranslate, then posts the
 * string back through a Handler on the main looper. With a null callback the request still runs
 * and its result is dropped. requestTranslate builds the query URL, reads the whole body and picks
 * out the text field. Every failure path, including an empty input, returns "".
 */
package com.elvefen.faces.android.ui.test.bean;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.elvefen.faces.android.http.HttpUtil;
import com.elvefen.faces.android.utility.Print;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Translates a text through the translate service of the app's HTTP host
 * (GET /translate?sl=FROM&tl=TO&q=TEXT, answer {"text": "..."}). The request runs on its own
 * thread and the callback is posted to the main thread; any failure answers an empty string.
 */
public class TranslateUtil {

	private static final String TAG = TranslateUtil.class.getSimpleName();

	public void translate(Context context, final String from, final String to, final String text,
			final TranslateCallback callback) {
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				final String result = requestTranslate(from, to, text);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (callback != null) {
							callback.onTranslateDone(result);
						}
					}
				});
			}
		}, TAG).start();
	}

	private String requestTranslate(String from, String to, String text) {
		if (TextUtils.isEmpty(text)) {
			return "";
		}
		HttpURLConnection conn = null;
		try {
			String host = HttpUtil.getCurrentHttpHost();
			String base = host.startsWith("http") ? host : "https://" + host + ":" + HttpUtil.getCurrentPort();
			// Each parameter is URL-encoded, so spaces or "&" in the text stay inside q. A null
			// from or to throws, ends in the catch and yields "".
			URL url = new URL(base + "/translate?sl=" + URLEncoder.encode(from, "UTF-8")
					+ "&tl=" + URLEncoder.encode(to, "UTF-8") + "&q=" + URLEncoder.encode(text, "UTF-8"));
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			// Any status other than 200 returns before the body is read; the finally block still
			// disconnects.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return "";
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			// The body is collected whole before it is decoded, so a multi-byte UTF-8 character
			// split across two reads still decodes correctly.
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			in.close();
			// A body without a "text" field also gives "", the same as a failure.
			return new JSONObject(out.toString("UTF-8")).optString("text", "");
		} catch (Exception e) {
			Print.w(TAG, "translate failed: " + e.getMessage());
			return "";
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
