/*
 * Sends a like or dislike remark on a moment target through an "MNT" request, with the acting
 * profile pid at the request level. The Remark object is handed to the MomentCommand base in the
 * constructor. doCommand checks the input before delegating to the base class. An empty target id,
 * or any remark other than exactly "Like" or "Dislike", returns an error code and sends nothing.
 * buildCommand returns null on any exception.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.entity.moment.Remark;
import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.Util;

import org.json.JSONObject;

public class AddRemark extends MomentCommand<Remark>
{
	private String pid;
	private String targetId;
	private String remark;
	
	public AddRemark(String pid, String targetId, String remark, Remark object)
	{
		super();
		this.pid = pid;
		this.targetId = targetId;
		this.remark = remark;
		// Kept on the MomentCommand base; this class only stores it and never reads it.
		this.setObject(object);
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
			cmdValue.put("targetId", targetId);
			cmdValue.put("remark", remark);
			
			JSONObject cmdContent = new JSONObject();
			cmdContent.put("type", "AddRemark");
			cmdContent.put("value", cmdValue);

			/* Command Value End */
			
			/* Req Value Begin */
			JSONObject JSONReq = new JSONObject();
			JSONReq.put("cid", Util.getClientID(Freepp.context));
			JSONReq.put("tag", getTag());
			JSONReq.put("pid", pid);
			JSONReq.put("cmd", cmdContent);
						
			JSONObject reqContent = new JSONObject();
			reqContent.put("type", "MNT");
			reqContent.put("value", JSONReq);

			command.put("req", reqContent);
			/* Req Value End */

			return command;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}

	@Override
	public String getType() {
		return AddRemark.class.getSimpleName();
	}

	@Override
	public int getApiType() {
		return HttpUiMessage.TYPE_ADD_REMARK;
	}
	
	@Override
	protected int doCommand() {
		
		// Checked first, so when both inputs are bad the target error wins: targetId "" with
		// remark "Meh" returns COMMAND_ERROR_OID_NOT_EXIST.
		if (null == targetId || targetId.equals("") ) {
			Print.w(TAG, "targetId is empty, so ModifyComment do nothing.");
			return Command.COMMAND_ERROR_OID_NOT_EXIST;
		}
		
		// The match is case-sensitive, so "like" is rejected with the same
		// COMMAND_ERROR_REMARK_EMPTY code as a null remark.
		if (null ==  this.remark ||
				!(this.remark.equals("Like")  || this.remark.equals("Dislike")) ) {
			Print.w(TAG, "remark is invalid, so AddRemark do nothing.");
			return Command.COMMAND_ERROR_REMARK_EMPTY;
		}
		
		// Only a non-empty target with a remark of "Like" or "Dislike" reaches the base send path.
		return super.doCommand();
	}

}
