/*
 * Sends a request that posts a text comment on a moment object. The constructor stamps the Comment
 * entity with this request's tag as its id and hands it to setObject. doCommand rejects an empty
 * objectId or comment, then falls through to the inherited build-and-send path.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.entity.moment.Comment;
import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.Util;

import org.json.JSONObject;

public class CommentObject extends MomentCommand<Comment> {
	
	private String objectId;
	private String pid;
	private boolean isPrivate;
	private String comment;
	
	public CommentObject(String pid, String objectId, boolean mIsPrivate, String comment, Comment comment_obj) {
		this.pid = pid;
		this.objectId = objectId;
		this.isPrivate = mIsPrivate;
		this.comment = comment;
		
		// comment_obj must not be null. Its id becomes the decimal tag, for example "505".
		comment_obj.setCommentId(String.valueOf(getTag()));
		setObject(comment_obj);
	}

	@Override
	public JSONObject buildCommand() {
		
		try {

			// Body layout: uid and tok at the top, then req {type MNT, value {cid, tag, pid, cmd
			// {type CommentObject, value {objectId, private, comment {content {msg}}}}}}.
			JSONObject ret = new JSONObject();
			ret.put("uid", Freepp.getConfig().getString("key.user.id", ""));
			ret.put("tok", Freepp.getConfig().getString("key.token", ""));

			JSONObject content_obj = new JSONObject();
			content_obj.put("msg", comment);
			
			JSONObject comment_obj = new JSONObject();
			comment_obj.put("content", content_obj);
			
			JSONObject setting = new JSONObject();
			setting.put("objectId", objectId); 
			setting.put("private", isPrivate);
			setting.put("comment", comment_obj);
			
			JSONObject command_obj = new JSONObject();
			command_obj.put("type", "CommentObject");
			command_obj.put("value", setting);

			JSONObject req_obj = new JSONObject();
			req_obj.put("cid", Util.getClientID(Freepp.context));
			req_obj.put("tag", getTag());
			req_obj.put("pid", pid);
			req_obj.put("cmd", command_obj);

			JSONObject packet = new JSONObject();
			packet.put("type", "MNT");
			packet.put("value", req_obj);

			ret.put("req", packet);
			return ret;
		} catch(Exception e) {
			// Any exception yields null, which super.doCommand reports as
			// COMMAND_ERROR_JSON_FORMAT.
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public String getType() {
		return CommentObject.class.getSimpleName();
	}
	
	@Override
	protected int doCommand() {
		
		// These checks run before any JSON is built, so bad input returns its own error code
		// without reaching httpKit; execute then posts that code.
		if(objectId == null || objectId.equals("")) {
			Print.w(TAG, "objectId is empty, so GetTimeline do nothing.");
			return Command.COMMAND_ERROR_OID_NOT_EXIST;
		}
		if (comment == null || comment.equals("")) {
			Print.w(TAG, "comment is empty, so GetTimeline do nothing.");
			return Command.COMMAND_ERROR_COMMENT_EMPTY;
		}
		
		return super.doCommand();
	}

	@Override
	public int getApiType() {
		return HttpUiMessage.TYPE_COMMENT_OBJ;
	}

}
