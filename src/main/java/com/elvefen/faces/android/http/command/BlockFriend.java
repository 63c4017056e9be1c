/*
 * Builds a "BlockFriend" request in a "PFL" wrapper. The acting pid goes at the request level and
 * the profile to block, operatePid, is the only field of the command value. The stored user id and
 * token authenticate the outer object. Any exception is printed and null is returned.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Util;

import org.json.JSONObject;

public class BlockFriend extends Command
{
	private String pid;
	private String operatePid;
	
	public BlockFriend(String pid, String operatePid)
	{
		super();
		this.pid = pid;
		this.operatePid = operatePid;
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
			// The command value carries nothing but the target pid.
			cmdValue.put("pid", operatePid);
			
			JSONObject cmdContent = new JSONObject();
			cmdContent.put("type", "BlockFriend");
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
		// Uses the runtime class, so a subclass would report its own simple name, while the
		// sibling commands return a fixed class literal.
		return this.getClass().getSimpleName();
	}

	@Override
	public int getApiType()
	{
		return HttpUiMessage.TYPE_BLOCK_FRIEND;
	}
}
