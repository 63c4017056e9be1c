/*
 * Builds an "InvitationBlock" request in a "PFL" wrapper. The acting pid goes at the request level
 * and operatePid is the only field of the command value. It has the same layout as the
 * friend-block request and differs only in the command type and the API type it reports. Any
 * exception is printed and null is returned.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Util;

import org.json.JSONObject;

public class BlockInvitation extends Command
{
	private String pid;
	private String operatePid;
	
	public BlockInvitation(String pid, String operatePid)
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
			cmdValue.put("pid", operatePid);
			
			JSONObject cmdContent = new JSONObject();
			// The command type string is what distinguishes this request from BlockFriend, since
			// the rest of the payload is identical.
			cmdContent.put("type", "InvitationBlock");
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
		return BlockInvitation.class.getSimpleName();
	}

	@Override
	public int getApiType()
	{
		return HttpUiMessage.TYPE_BLOCK_INVITATION;
	}
}
