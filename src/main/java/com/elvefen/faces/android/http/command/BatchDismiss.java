/*
 * Builds a "BatchDismiss" request in a "PFL" wrapper. The command value names the group gid and
 * lists member pids as a JSON array, and the acting pid sits at the request level. The constructor
 * takes its own copy of the member list, so the array reflects the members as they were at
 * construction. Any exception during building is printed and null is returned.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BatchDismiss extends Command {

	private String pid;
	private String gid;
	private List<String> memberPidList;
	
	public BatchDismiss(String pid, String gid, List<String> members) {
		super();
		this.pid = pid;
		this.gid = gid;
		// A copy is taken, so later changes to the caller's list do not reach the request. A null
		// list becomes an empty one and is sent as [].
		this.memberPidList = new ArrayList<String>();
		if (members != null) {
			this.memberPidList.addAll(members);
		}
	}

	@Override
	public JSONObject buildCommand()
	{
		try {
			JSONObject command = new JSONObject();
			command.put("uid", Freepp.getConfig().getString("key.user.id", ""));
			command.put("tok", Freepp.getConfig().getString("key.token", ""));
		
			/* Command Value Begin */
			JSONObject cmdValue = new JSONObject();
			cmdValue.put("gid", gid);
			
			JSONArray mpl = new JSONArray();
			// Order and any duplicates are kept exactly as given: members [a, b, a] become
			// ["a","b","a"].
			for(String s : memberPidList)
				mpl.put(s);

			cmdValue.put("memberPidList", mpl);
			
			JSONObject cmdContent = new JSONObject();
			cmdContent.put("type", "BatchDismiss");
			cmdContent.put("value", cmdValue);

			/* Command Value End */
			
			/* Req Value Begin */
			JSONObject JSONReq = new JSONObject();
			JSONReq.put("cid", Util.getClientID(Freepp.context));
			JSONReq.put("tag", getTag());
			JSONReq.put("pid", pid);
			JSONReq.put("cmd", cmdContent);
						
			JSONObject reqContent = new JSONObject();
			reqContent.put("type", "PFL");
			reqContent.put("value", JSONReq);

			command.put("req", reqContent);
			/* Req Value End */

			return command;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;	
	}

	@Override
	public String getType()
	{
		return BatchDismiss.class.getSimpleName();
	}

	@Override
	public int getApiType() {
		return HttpUiMessage.TYPE_BATCH_DISMISS;
	}

}
