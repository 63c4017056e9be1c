/*
 * Command aimed at "/cgi-bin/rtmp_uploader.cgi" that skips the token check, builds no JSON body,
 * and returns its tag from doCommand instead of running the base doCommand.
 */
package com.elvefen.faces.android.http.command;

import org.json.JSONObject;

public class CgiCommand extends Command
{

	public CgiCommand() {
		super();
		apiHost = "/cgi-bin/rtmp_uploader.cgi";
	}

	@Override
	public int getApiType() {
		return 10999;
	}

	@Override
	protected boolean needTokenCheck() {
		return false;
	}

	@Override
	protected int doCommand() {
		return getTag();
	}

	@Override
	public JSONObject buildCommand() {
		return null;
	}

	@Override
	public String getType() {
		return CgiCommand.class.getSimpleName();
	}
	
}
