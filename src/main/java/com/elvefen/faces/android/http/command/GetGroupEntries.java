/*
 * Builds a paged GetGroupEntries request for a session profile. Limit and start go inside the PFL
 * envelope, together with the user id, token, client id and this command's tag; any error while
 * building returns null.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Util;

import org.json.JSONObject;

public class GetGroupEntries extends Command {
	
	private int limit;
	
	private int start;
	
	private String pid;
	
	/**
	 * 
	 * @param pid Session's prifile id
	 * @param limit how many data you want receive at a time.
	 * @param start position you want start to receive grouplist.
	 */
	public GetGroupEntries(String pid, int limit, int start) {
		// No explicit super() call here; Java still runs the superclass no-argument constructor
		// first.
		this.pid = pid;
		this.limit = limit;
		this.start = start;
	}

	@Override
	public JSONObject buildCommand() {
		try {
			JSONObject command = new JSONObject();
			command.put("uid",
					Freepp.getConfig().getString("key.user.id", ""));
			command.put("tok", Freepp.getConfig().getString("key.token", ""));

			// Value
			JSONObject value = new JSONObject();
			// Limit is the page size and start the position to begin from, both passed to the
			// server unchanged.
			value.put("limit", limit);
			value.put("start", start);

			// Cmd
			JSONObject cmd = new JSONObject();
			cmd.put("type", "GetGroupEntries");
			cmd.put("value", value);

			JSONObject reqValueInner = new JSONObject();
			reqValueInner.put("cid", Util.getClientID(Freepp.context));
			// The tag lets the response be matched back to this command.
			reqValueInner.put("tag", getTag());
			reqValueInner.put("pid", pid);
			reqValueInner.put("cmd", cmd);

			JSONObject reqValue = new JSONObject();
			reqValue.put("type", "PFL");
			reqValue.put("value", reqValueInner);
			command.put("req", reqValue);
			return command;
		} catch (Exception e) {
			e.printStackTrace();
			// Null signals a JSON failure to the caller in place of a partial command.
			return null;
		}
	}

	@Override
	public String getType() {
		return GetGroupEntries.class.getSimpleName();
	}

	
	@Override
	public int getApiType() {
		return HttpUiMessage.TYPE_GET_GROUP_ENTRIES;
	}
	
}
