package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Util;

import org.json.JSONObject;

/**
 * Requests a page of the friend list for one profile, starting at start and returning up to limit
 * entries.
 */
public class GetFriendList extends Command {
	/*
	 * "start": 0, "limit": 20, "locale": "en-US"
	 */

	private int start;

	private int limit;

	private String pid;

	/**
	 * 
	 * @param pid
	 *            Session's prifile id could find request from which UI
	 * @param limit
	 *            how many data you want receive at a time.
	 * @param start
	 *            position you want start to receive friendList.
	 */
	public GetFriendList(String pid, int limit, int start) {
		super();
		this.pid = pid;
		this.limit = limit;
		this.start = start;
	}

	@Override
	public JSONObject buildCommand() {
		try {
			JSONObject command = new JSONObject();
			command.put("uid", Freepp.getConfig().getString("key.user.id", ""));
			command.put("tok", Freepp.getConfig().getString("key.token", ""));
			// Value
			JSONObject value = new JSONObject();
			value.put("limit", limit);
			value.put("start", start);
			// The locale is sent here but not by the sync-request variant.
			value.put("locale", Util.getDefaultLocale());
			// Cmd
			JSONObject cmd = new JSONObject();
			cmd.put("type", "GetFriendList");
			cmd.put("value", value);
			JSONObject reqValueInner = new JSONObject();
			reqValueInner.put("cid", Util.getClientID(Freepp.context));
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
			return null;
		}

	}

	@Override
	public String getType() {
		return GetFriendList.class.getSimpleName();
	}

	@Override
	public int getApiType() {
		return HttpUiMessage.TYPE_GET_FRIEND_LIST;
	}

}
