package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.http.HttpKit;
import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Util;

import org.json.JSONObject;

/**
 * Builds the same GetFriendList request as GetFriendList without the locale, and sends it through
 * its own doCommand.
 */
@Deprecated
public class GetFriendListByUsingSyncRequest extends Command {
	/*
	 * { "uid": "user unique ID", "tok": "user token", "req": { "type": "PFL",
	 * "value": { "cid": "client ID", "tag": "message tag", "pid": "profile.id",
	 * "cmd": { "type": "GetFriendList", "value": { "start": 0 or int, "limit":
	 * 20 or int } } } } }
	 */

	private int start;

	private int limit;

	private String pid;
	
	/**
	 * Stored but never read by the shown code.
	 */
	private boolean isLastProfile;

	/**
	 * 
	 * @param pid
	 *            Session's prifile id could find request from which UI
	 * @param limit
	 *            how many data you want receive at a time.
	 * @param start
	 *            position you want start to receive friendList.
	 */
	public GetFriendListByUsingSyncRequest(String pid, int limit, int start, boolean isLastProfile) {
		super();
		this.pid = pid;
		this.limit = limit;
		this.start = start;
		this.isLastProfile = isLastProfile;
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
		return GetFriendListByUsingSyncRequest.class.getSimpleName();
	}

	@Override
	protected int doCommand() {
		JSONObject command = buildCommand();
		if (command == null)
			return Command.COMMAND_ERROR_JSON_FORMAT;

		Freepp.httpKit.doCommand(getTag(), getApiType(), apiHost,
				command, null, HttpKit.THREAD_TYPE_SINGLE);

		return getTag();
	}

	@Override
	public int getApiType() {
		// Shares API type 10041 with GetFriendList, so responses from both reach the same handler
		// branch.
		return HttpUiMessage.TYPE_GET_FRIEND_LIST;
	}

}
