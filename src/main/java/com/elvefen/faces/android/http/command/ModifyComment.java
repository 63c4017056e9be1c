/*
 * Sends a request to change the text of an existing comment. It wraps the user id and token from
 * config around an "MNT" request whose command value holds the target id, the comment id and the
 * new text under comment.content.msg. doCommand rejects empty inputs before the base class sends
 * it.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.Util;

import org.json.JSONObject;

public class ModifyComment extends Command {

	private String pid;
	private String targetId;
	private String cmtId;
	private String comment;

	public ModifyComment(String pid, String targetId, String cmtId,
			String comment) {
		this.pid = pid;
		this.targetId = targetId;
		this.cmtId = cmtId;
		this.comment = comment;
	}
	
	@Override
	public JSONObject buildCommand() {
		try {
			JSONObject json = new JSONObject();

			json.put("uid", Freepp.getConfig().getString("key.user.id", ""));
			json.put("tok", Freepp.getConfig().getString("key.token", ""));

			JSONObject content = new JSONObject();
			// This reads the comment field. From the next declaration on, the name comment refers
			// to the local JSONObject that wraps it.
			content.put("msg", comment);
			JSONObject content2 = new JSONObject();
			content2.put("content", content);
			JSONObject comment = new JSONObject();
			comment.put("targetId", targetId);
			comment.put("cmtId", cmtId);
			comment.put("comment", content2);
			JSONObject cmd = new JSONObject();
			cmd.put("type", "ModifyComment");
			cmd.put("value", comment);
			JSONObject value = new JSONObject();
			value.put("cid", Util.getClientID(Freepp.context));
			value.put("tag", getTag());
			value.put("pid", pid);
			value.put("cmd", cmd);
			JSONObject req = new JSONObject();
			req.put("type", "MNT");
			req.put("value", value);
			json.put("req", req);
			return json;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public String getType() {
		return ModifyComment.class.getSimpleName();
	}

	@Override
	protected int doCommand() {
		if (targetId == null || targetId.equals("")) {
			Print.w(TAG, "targetId is empty, so " + "ModifyComment" + " do nothing.");
			return Command.COMMAND_ERROR_OID_NOT_EXIST;
		}
		if (cmtId == null || cmtId.equals("")) {
			Print.w(TAG, "cmtId is empty, so " + "ModifyComment" + " do nothing.");
			return Command.COMMAND_ERROR_COMMENT_ID;
		}
		if (comment == null || comment.equals("")) {
			Print.w(TAG, "comment is empty, so " + "ModifyComment" + " do nothing.");
			return Command.COMMAND_ERROR_COMMENT_EMPTY;
		}
		return super.doCommand();
	}

	
	@Override
	public int getApiType() {
		return HttpUiMessage.TYPE_MODIFY_COMMENT;
	}

}
