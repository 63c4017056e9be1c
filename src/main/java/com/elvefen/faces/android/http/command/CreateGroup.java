/*
 * Sends a request that creates a group from a Group entity, optionally with initial member ids.
 * The body is wrapped in a PFL packet. Unlike the inherited path, doCommand also passes
 * groupMemberNumber in an options map and selects the normal thread type.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.entity.nim.Group;
import com.elvefen.faces.android.http.HttpKit;
import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.FileLog;
import com.elvefen.faces.android.utility.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreateGroup extends Command {
	
	private String pid;
	private int groupMemberNumber;
	private Group group;
	private List<String> memberIds;

	public CreateGroup(String pid, Group group, int groupMemberNumber, List<String> memberIds) {
		this.pid = pid;
		this.group = group;
		this.groupMemberNumber = groupMemberNumber;

		// The list is copied so that later changes by the caller do not alter the request. A null
		// list becomes an empty one.
		this.memberIds = new ArrayList<String>();
		if(memberIds != null) {
			this.memberIds.addAll(memberIds);
		}
	}

	@Override
	public JSONObject buildCommand() {
		
		try {

			JSONObject ret = new JSONObject();
			ret.put("uid", Freepp.getConfig().getString("key.user.id", ""));
			ret.put("tok", Freepp.getConfig().getString("key.token", ""));

			JSONObject setting = new JSONObject();
			setting.put("name", group.getGroupName());
			setting.put("public", group.isPublic());
						
			// append member ids to json
			if(memberIds.size() > 0) {
				JSONArray members = new JSONArray();
				for(String memId: memberIds) {
					members.put(memId);
				}
				setting.put("members", members);
			}
			
			JSONObject nim_obj = new JSONObject();
			nim_obj.put("setting",setting);
			JSONObject command = new JSONObject();
			command.put("type", "CreateGroup");
			command.put("value", nim_obj);

			JSONObject req_obj = new JSONObject();
			req_obj.put("cid", Util.getClientID(Freepp.context));
			req_obj.put("tag", getTag());
			req_obj.put("pid", pid);
			req_obj.put("cmd", command);

			JSONObject packet = new JSONObject();
			packet.put("type", "PFL");
			packet.put("value", req_obj);

			ret.put("req", packet);
			return ret;
		} catch(Exception e) {
			// A null group makes getGroupName throw, which lands here. doCommand then receives
			// null and returns COMMAND_ERROR_JSON_FORMAT.
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public String getType() {
		return CreateGroup.class.getSimpleName();
	}
	
	@Override
	protected int doCommand() {

		JSONObject json = buildCommand();

		if(json == null ){
			return COMMAND_ERROR_JSON_FORMAT;
		}

		FileLog.log_w(getType(), "[JSON]" + json.optJSONObject("req"));
		// The member count travels to httpKit beside the JSON body, not inside it.
		Map<String, Object> opts = new HashMap<String, Object>();
		opts.put("value", groupMemberNumber);
		Freepp.httpKit.doCommand(getTag(), getApiType(), apiHost, json, opts, HttpKit.THREAD_TYPE_NORMAL);

		return getTag();
	}

	@Override
	public int getApiType() {
		return HttpUiMessage.TYPE_CREATE_GROUP;
	}
}
