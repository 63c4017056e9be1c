/*
 * Builds the GetFriend request, which asks for one profile's details (operatePid) on behalf of a
 * session profile (pid). User id and token from config sit at the top level, beside a "PFL"
 * request whose inner value holds the client id, this command's tag, the session pid and the typed
 * cmd.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Util;

import org.json.JSONObject;

public class GetFriend extends Command {
	/**
	 * Target profile; it is sent as "pid" inside cmd.value, separate from the session pid in the
	 * outer envelope.
	 */
	private String operatePid;

	private String pid;

	/**
	 * @param pid
	 *            Session's prifile id could find request from which UI
	 * @param operatePid
	 *            which profile want to get detail
	 */
	public GetFriend(String pid, String operatePid) {
		super();
		this.pid = pid;
		this.operatePid = operatePid;
	}

	@Override
	public JSONObject buildCommand() {
		try {
			JSONObject command = new JSONObject();
			command.put("uid", Freepp.getConfig().getString("key.user.id", ""));
			command.put("tok", Freepp.getConfig().getString("key.token", ""));
			// Value
			JSONObject value = new JSONObject();
			value.put("pid", operatePid);
			// Cmd
			JSONObject cmd = new JSONObject();
			cmd.put("type", "GetFriend");
			cmd.put("value", value);
			JSONObject reqValueInner = new JSONObject();
			reqValueInner.put("cid", Util.getClientID(Freepp.context));
			// The tag is sent so that a response can be matched back to this command.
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
		return GetFriend.class.getSimpleName();
	}

	@Override
	public int getApiType() {
		return HttpUiMessage.TYPE_GET_FRIEND;
	}
}
