/*
 * Requests members of one group for a session profile, at most limit per call. buildCommand puts
 * gid and limit in the PFL envelope with user id, token, client id and tag. doCommand sends it
 * with an extra map holding the gid on HttpKit's normal thread type, and returns the tag, or
 * COMMAND_ERROR_JSON_FORMAT when building failed.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.http.HttpKit;
import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Util;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GetGroupMember extends Command {

	private String pid;
	
	private String gid;
	
	private int limit;
	
	/**
	 * 
	 * @param pid Session's prifile
	 * @param gid group ID
	 * @param limit how many member you want get from server each time.
	 */
	public GetGroupMember(String pid, String gid, int limit) {
		super();
		this.pid = pid;
		this.gid = gid;
		this.limit = limit;
	}

	@Override
	public JSONObject buildCommand() {
		try {
			JSONObject command = new JSONObject();
			command.put("uid", Freepp.getConfig().getString("key.user.id", ""));
			command.put("tok", Freepp.getConfig().getString("key.token", ""));
			// Value
			JSONObject value = new JSONObject();
			value.put("gid", gid);
			// No start or offset field is sent, only the group id and the per-call limit.
			value.put("limit", limit);
			// Cmd
			JSONObject cmd = new JSONObject();
			cmd.put("type", "GetGroupMember");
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
		return GetGroupMember.class.getSimpleName();
	}
	
	@Override
	protected int doCommand() {
		JSONObject command = buildCommand();
		// Null from buildCommand means a JSON error, so nothing is sent.
		if (command == null){
			return Command.COMMAND_ERROR_JSON_FORMAT;
		}
		Map<String,Object> extraMap = new HashMap<String,Object>();
		// Only the gid goes into the extra map; pid and limit travel only in the JSON body.
		extraMap.put("gid",gid);

		Freepp.httpKit.doCommand(getTag(), getApiType(), apiHost, command, extraMap,HttpKit.THREAD_TYPE_NORMAL);
		return getTag();
	}
	
	@Override
	public int getApiType() {
		return HttpUiMessage.TYPE_GET_GROUP_MEMBER;
	}
}
