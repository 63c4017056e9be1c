/*
 * Builds an MNT request for the comments on targetId, paged by time and limit. doCommand guards
 * the send: with no target it returns an error code instead of running the base command, so no
 * request is built or sent.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.Util;

import org.json.JSONObject;

public class GetComments extends Command {

	private String pid;
	private String targetId;
	private int limit;
	private String time;

	public GetComments(String pid, String targetId, String time, int limit) {
		this.pid = pid;
		this.targetId = targetId;
		this.time = time;
		this.limit = limit;
	}

	@Override
	public JSONObject buildCommand() {
		JSONObject mainObj = new JSONObject();
		try {
			mainObj.put("uid", Freepp.getConfig().getString("key.user.id", ""));
			mainObj.put("tok", Freepp.getConfig().getString("key.token", ""));

			JSONObject cmdValObj = new JSONObject();
			cmdValObj.put("targetId", targetId);
			// time is optional, and null or empty leaves it out, while targetId and limit are
			// always sent.
			if (null != time && !time.equals("")) {
				cmdValObj.put("time", time);
			}

			cmdValObj.put("limit", limit);

			JSONObject cmdObj = new JSONObject();
			cmdObj.put("type", "GetComments");
			cmdObj.put("value", cmdValObj);

			JSONObject reqValObj = new JSONObject();
			reqValObj.put("cid", Util.getClientID(Freepp.context));
			reqValObj.put("tag", getTag());
			reqValObj.put("pid", pid);
			reqValObj.put("cmd", cmdObj);

			JSONObject reqObj = new JSONObject();
			reqObj.put("type", "MNT");
			reqObj.put("value", reqValObj);
			mainObj.put("req", reqObj);
		} catch (Exception e) {
			e.printStackTrace();
			mainObj = null;
		}
		return mainObj;
	}

	@Override
	public String getType() {
		return GetComments.class.getSimpleName();
	}

	@Override
	protected int doCommand() {
		// A null or empty targetId returns COMMAND_ERROR_OID_NOT_EXIST without calling
		// super.doCommand, so the caller receives that code where a tag would otherwise come back.
		if (null == targetId || targetId.equals("")) {
			Print.w(TAG, "targetId is empty, so GetComments do nothing.");
			int nothingTag = Command.COMMAND_ERROR_OID_NOT_EXIST;
			return nothingTag;
		} else {
			return super.doCommand();
		}
	}

	@Override
	public int getApiType() {
		return HttpUiMessage.TYPE_GET_COMMENT;
	}
}
