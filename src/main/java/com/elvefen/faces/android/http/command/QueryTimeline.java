/*
 * Builds a "QueryTimeline" request for a peer, starting from a given time with a result limit and
 * an optional onlyAfter bound. The request is wrapped in the "MNT" envelope with the user id,
 * token and client id. doCommand sends nothing when time is missing.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.Util;

import org.json.JSONObject;

public class QueryTimeline extends Command {
	private String pid;
	private String peer;
	private String time;
	private String onlyAfter;
	private int limit;

	public QueryTimeline(String pid, String peer, String time, String onlyAfter, int limit) {
		super();
		this.pid = pid;
		this.peer = peer;
		this.time = time;
		this.onlyAfter = onlyAfter;
		this.limit = limit;
	}

	@Override
	public JSONObject buildCommand() {
		try {
			JSONObject request = new JSONObject();

			request.put("uid", Freepp.getConfig().getString("key.user.id", ""));
			request.put("tok", Freepp.getConfig().getString("key.token", ""));

			JSONObject value = new JSONObject();
			value.put("time", time);

			// onlyAfter is sent only when it is non-empty; null or "" leaves the key out entirely.
			if (onlyAfter != null && !onlyAfter.equals("")) {
				value.put("onlyAfter", onlyAfter);
			}
			value.put("limit", limit);
			// With org.json, putting a null peer removes the key rather than sending a null value.
			value.put("peer",peer);

			JSONObject cmd = new JSONObject();
			cmd.put("type", QueryTimeline.class.getSimpleName());
			cmd.put("value", value);

			JSONObject pack = new JSONObject();
			pack.put("cid", Util.getClientID(Freepp.context));
			pack.put("tag", getTag());
			pack.put("pid", pid);
			pack.put("cmd", cmd);

			JSONObject req = new JSONObject();
			req.put("type", "MNT");
			req.put("value", pack);

			request.put("req", req);

			return request;

		} catch (Exception e) {
			e.printStackTrace();
		}
		// Any failure while building gives null rather than a partial request.
		return null;
	}

	@Override
	public String getType() {
		return QueryTimeline.class.getSimpleName();
	}

	@Override
	protected int doCommand() {
		// Returns COMMAND_ERROR_TIME_EMPTY before any request is built, so time is never blank
		// when super.doCommand runs.
		if (time == null || time.equals("")) {
			Print.w(TAG, "time is empty, so QueryTimeline do nothing.");
			return Command.COMMAND_ERROR_TIME_EMPTY;
		}

		return super.doCommand();
	}

	@Override
	public int getApiType() {
		return HttpUiMessage.TYPE_QUERY_TIMELINE;
	}

}
