/*
 * Sends a call carrying the given IP string through Freepp.httpKit instead of a JSON body, so
 * buildCommand returns null here.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.system.Freepp;

import org.json.JSONObject;

public class GetYoutubeParams extends CgiCommand {

	private String mIp;

	public GetYoutubeParams(String ip) {
		this.mIp = ip;
	}

	@Override
	protected int doCommand() {
		// apiHost is inherited; the same tag passed along is also the return value.
		Freepp.httpKit.doCommand(mIp, getTag(), getApiType(), apiHost);
		return getTag();
	}

	@Override
	public String getType() {
		return GetYoutubeParams.class.getSimpleName();
	}

	@Override
	public JSONObject buildCommand() {
		return null;

	}

	@Override
	public int getApiType() {
		return HttpUiMessage.TYPE_GET_YOUTUBE_PARAMS;
	}
}
