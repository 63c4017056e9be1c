/*
 * Builds a SIG request for the call histories of profile pid, optionally narrowed to one peer.
 * Optional fields are added only when present. getApiType returns the caller-supplied requestId
 * rather than a fixed constant, so the caller decides which UI message type the response is
 * reported under.
 */
package com.elvefen.faces.android.http.command;

import android.text.TextUtils;

import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Util;

import org.json.JSONObject;

public class GetCallHistories extends Command {

	protected String pid;
	protected String peer;
	protected String time;
	protected int limit;
	protected String onlyAfter;
	protected int requestId;

	public GetCallHistories(String pid, String peer, String time, int limit,
			String onlyAfter, int requestId) {
		this.pid = pid;
		this.peer = peer;
		this.time = time;
		this.limit = limit;
		this.onlyAfter = onlyAfter;
		this.requestId = requestId;
	}

	@Override
	public JSONObject buildCommand() {
		JSONObject mainObj = new JSONObject();
		try {
			mainObj.put("uid", Freepp.getConfig().getString("key.user.id", ""));
			mainObj.put("tok", Freepp.getConfig().getString("key.token", ""));

			JSONObject cmdValObj = new JSONObject();
			if (peer != null && !peer.isEmpty()) {
				// The peer goes into the command value under the key pid, separate from the
				// request-level pid; a null or empty peer omits it, so for example peer "" sends
				// no peer filter.
				cmdValObj.put("pid", peer);
			}

			// time and onlyAfter follow the same rule: null or empty leaves the key out.
			if (!TextUtils.isEmpty(time)) {
				cmdValObj.put("time", time);
			}
			
			// limit is always sent, even when zero.
			cmdValObj.put("limit", limit);
			
			if (!TextUtils.isEmpty(onlyAfter)) {
				cmdValObj.put("onlyAfter", onlyAfter);
			}
			
			JSONObject cmdObj = new JSONObject();
			cmdObj.put("type", "GetCallHistories");
			cmdObj.put("value", cmdValObj);

			JSONObject reqValObj = new JSONObject();
			reqValObj.put("cid", Util.getClientID(Freepp.context));
			reqValObj.put("tag", getTag());
			// This is the caller's own profile id, at request level rather than in the command
			// value.
			reqValObj.put("pid", pid);
			reqValObj.put("cmd", cmdObj);

			JSONObject reqObj = new JSONObject();
			reqObj.put("type", "SIG");
			reqObj.put("value", reqValObj);
			mainObj.put("req", reqObj);
		} catch (Exception e) {
			e.printStackTrace();
			mainObj = null;
		}
		return mainObj;
	}

	@Override
	public int getApiType() {
		return requestId;
	}

	@Override
	public String getType() {
		return GetCallHistories.class.getSimpleName();
	}

}
