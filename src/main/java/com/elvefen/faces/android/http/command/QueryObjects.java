/*
 * Builds a "QueryObjects" request for a set of object ids and remarks on a peer. The request is
 * wrapped in an "MNT" envelope that carries the user id and token from the app config. doCommand
 * stops before sending when either collection is empty.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.Util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class QueryObjects extends Command {
	private String pid;
	private String peer;
	/**
	 * Each inner list must hold at least two strings; buildCommand sends only the first two as a
	 * pair.
	 */
	private List<List<String>> oids;
	private Set<String> remarks;
	private int commentLimit;
	private int remarkLimit;

	/**
	 * Both collections are copied into new ones owned by this command, so later changes to the
	 * caller's collections have no effect. A null list or set throws from addAll.
	 */
	public QueryObjects(String pid, String peer, List<List<String>> oidsList, Set<String> remarkSet, int commentLimit,
			int remarkLimit) {
		super();
		this.pid = pid;
		this.peer = peer;
		this.oids = new ArrayList<List<String>>();
		oids.addAll(oidsList);
		this.remarks = new HashSet<String>();
		remarks.addAll(remarkSet);
		this.commentLimit = commentLimit;
		this.remarkLimit = remarkLimit;

	}

	@Override
	public JSONObject buildCommand() {
		try {
			JSONObject request = new JSONObject();

			request.put("uid", Freepp.getConfig().getString("key.user.id", ""));
			request.put("tok", Freepp.getConfig().getString("key.token", ""));

			JSONArray oidsArray = new JSONArray();
			JSONArray remarksArray = new JSONArray();

			for (int i = 0; i < oids.size(); i++) {

				JSONArray oidArray = new JSONArray();
				// An inner list with fewer than two entries throws here. The catch then makes
				// buildCommand return null.
				oidArray.put(oids.get(i).get(0));
				oidArray.put(oids.get(i).get(1));
				oidsArray.put(oidArray);
			}

			for (String remark : remarks) {
				remarksArray.put(remark);
				remarks.add(remark);

			}

			JSONObject value = new JSONObject();
			value.put("oids", oidsArray);
			value.put("remarks", remarksArray);
			value.put("peer", peer);
			value.put("commentLimit", commentLimit);
			value.put("remarkLimit", remarkLimit);
			// Both collections are emptied after the value is built. A later doCommand on this
			// same instance therefore stops at its emptiness checks.
			remarks.clear();
			oids.clear();

			JSONObject cmd = new JSONObject();
			cmd.put("type", QueryObjects.class.getSimpleName());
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
		return QueryObjects.class.getSimpleName();
	}

	@Override
	protected int doCommand() {
		// oids is checked first, so when both are empty the caller gets
		// COMMAND_ERROR_OID_NOT_EXIST.
		if (oids == null || oids.size() == 0) {
			Print.w(TAG, "oids is empty, so GetObjectsInTimeline do nothing.");
			return Command.COMMAND_ERROR_OID_NOT_EXIST;
		}

		if (remarks == null || remarks.size() == 0) {
			Print.w(TAG, "remarks is empty, so GetObjectsInTimeline do nothing.");
			return Command.COMMAND_ERROR_REMARK_EMPTY;
		}

		return super.doCommand();
	}

	@Override
	public int getApiType() {

		return HttpUiMessage.TYPE_QUERY_OBJ;
	}
}
