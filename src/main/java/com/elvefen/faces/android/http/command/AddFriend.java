/*
 * Builds the "AddFriend" request inside a "PFL" wrapper. The acting profile pid sits at the
 * request level. The command value holds the target operatePid, the message, the three privacy
 * scopes and sourceType. The stored user id and token authenticate the outer object. Any exception
 * is printed and null is returned.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Util;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddFriend extends Command
{
	private String pid;
	private String operatePid;
	private String msg;
	/**
	 * Passed through unchanged as "sourceType" in the command value.
	 */
	private String sourceType;
	
	public AddFriend(String pid, String operatePid, String msg, String sourceType)
	{
		super();
		this.pid = pid;
		this.operatePid = operatePid;
		this.msg = msg;
		this.msg = msg;
		this.sourceType = sourceType;
	}

	@Override
	public int getApiType()
	{
		return HttpUiMessage.TYPE_ADD_FRIEND;
	}

	@Override
	public JSONObject buildCommand()
	{
		try {
			JSONObject command = new JSONObject();
			command.put("uid", Freepp.getConfig().getString("key.user.id", ""));
			command.put("tok", Freepp.getConfig().getString("key.token", ""));
		
			/* Command Value Begin */

			JSONArray privacy = new JSONArray();
			privacy.put("MSG");
			privacy.put("MNT");
			privacy.put("INFO");
			
			JSONObject cmdValue = new JSONObject();
			cmdValue.put("pid", operatePid);
			// org.json drops a key whose value is null, so a null msg or sourceType leaves that
			// field out of the request.
			cmdValue.put("msg", msg);
			cmdValue.put("privacy", privacy);
			cmdValue.put("sourceType", sourceType);
			
			JSONObject cmdContent = new JSONObject();
			cmdContent.put("type", "AddFriend");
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
	public String getType() {
		return AddFriend.class.getSimpleName();
	}


}
