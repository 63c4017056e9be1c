/*
 * Hands a URL, a title and request headers to the UI through JscPushMessage; it makes no HTTP call
 * itself. When no headers are supplied, it builds an authorization header from the stored token.
 * The two-argument constructor sends the UI message right away. doCommand sends it again whenever
 * the command is executed.
 */
package com.elvefen.faces.android.http.command.jsc;

import com.elvefen.faces.android.manager.message.nim.JscPushMessage;
import com.elvefen.faces.android.system.Freepp;

import java.util.HashMap;

public class GetUrl extends JscCommand {
	private String mUrl;
	private String mTitle;
	private HashMap<String, String> mExtraHeaders;

	public GetUrl(String url, String title) {
		super();
		mUrl = url;
		mTitle = title;
		// The field is still null at this point, so this branch always runs in this constructor
		// and fills in the bearer header before sending.
		if(mExtraHeaders == null) {
	        String token = Freepp.getConfig().getString(JscConsts.Pref.KEY_TOKEN, null);
	        HashMap<String, String> headers = new HashMap<String, String>();
	        headers.put("authorization", "Bearer " + token);
	        mExtraHeaders = headers;
	    }
		JscPushMessage.sendGetUrlUiMessage(mUrl, mTitle, mExtraHeaders);
	}

	public GetUrl(String url, String title, HashMap<String, String> extraHeaders) {
		super();
		mUrl = url;
		mTitle = title;
		mExtraHeaders = extraHeaders;
	}

	@Override
	protected int doCommand() {
		String url = mUrl;
		// This fills in the header only when it was never set, for example when the three-argument
		// constructor received null headers.
		if(mExtraHeaders == null) {
	        String token = Freepp.getConfig().getString(JscConsts.Pref.KEY_TOKEN, null);
	        HashMap<String, String> headers = new HashMap<String, String>();
	        headers.put("authorization", "Bearer " + token);
	        mExtraHeaders = headers;
	    }
		JscPushMessage.sendGetUrlUiMessage(url, mTitle, mExtraHeaders);
		// Returns the tag field directly instead of calling getTag() as the HTTP commands do.
		return tag;
	}

	@Override
	public String getType() {
		return GetUrl.class.getSimpleName();
	}

	@Override
	protected String buildParams() {
		return "";
	}

	@Override
	protected String getApiCommand() {
		return "";
	}

	@Override
	public int getApiType() {
		// Zero is not among the JscConsts.ApiType values, which start at 20001.
		return 0;
	}
}
