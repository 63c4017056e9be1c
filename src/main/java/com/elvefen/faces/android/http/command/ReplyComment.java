/*
 * Validates and builds a reply to an existing comment on a moment. The constructor sets the
 * entity's comment id to this command's tag before handing the entity to the base class, so the
 * local Comment carries the same value sent as "tag". doCommand rejects an empty target, parent
 * comment id or text. buildCommand then nests the text under the reply in a "ReplyComment" command
 * inside an "MNT" envelope with the profile id.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.entity.moment.Comment;
import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.Util;

import org.json.JSONObject;

public class ReplyComment extends MomentCommand<Comment> {

    private String pid;
    private String targetId;
    private String cmtId;
    private String comment;

    /**
     * momentId becomes the request's "targetId" and commentId its "cmtId". The entity must not be
     * null, because its setter is called in this constructor.
     */
    public ReplyComment(String pid, String momentId, String commentId,
            String content, Comment entity) {
        this.pid = pid;
        this.targetId = momentId;
        this.cmtId = commentId;
        this.comment = content;

        // The placeholder comment id is the tag's string form; for example, tag 17 gives "17".
        entity.setCommentId(String.valueOf(getTag()));
        setObject(entity);
    }


    @Override
    public JSONObject buildCommand() {

        try {
            JSONObject req = new JSONObject();
            req.put("uid", Freepp.getConfig().getString("key.user.id", ""));
            req.put("tok", Freepp.getConfig().getString("key.token", ""));

            // The reply text ends up as {"comment":{"content":{"msg":text}}} inside the command
            // value.
            JSONObject content = new JSONObject();
            content.put("msg", comment);

            JSONObject objCmt = new JSONObject();
            objCmt.put("content", content);

            JSONObject objContent = new JSONObject();
            objContent.put("targetId", targetId);
            objContent.put("cmtId", cmtId);
            objContent.put("comment", objCmt);

            JSONObject objCommand = new JSONObject();
            objCommand.put("type", "ReplyComment");
            objCommand.put("value", objContent);

            JSONObject objCommandPack = new JSONObject();
            objCommandPack.put("cid", Util.getClientID(Freepp.context));
            objCommandPack.put("tag", getTag());
            objCommandPack.put("pid", pid);
            objCommandPack.put("cmd", objCommand);

            JSONObject objReqPack = new JSONObject();
            objReqPack.put("type", "MNT");
            objReqPack.put("value", objCommandPack);

            req.put("req", objReqPack);

            return req;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String getType() {
        return ReplyComment.class.getSimpleName();
    }

    @Override
    protected int doCommand() {
        // The checks run in this order: target, then parent comment id, then text. When several
        // fields are empty, the first failing check decides the error code.
        if (targetId == null || targetId.equals("")) {
            Print.w(TAG,
                    "targetId is empty, so CommentObject do nothing.");

            return Command.COMMAND_ERROR_OID_NOT_EXIST;
        }

        if (cmtId == null || cmtId.equals("")) {
            Print.w(TAG, "cmtId is empty, so CommentObject do nothing.");

            return Command.COMMAND_ERROR_COMMENT_ID;
        }

        if (comment == null || comment.equals("")) {
            Print.w(TAG, "comment is empty, so CommentObject do nothing.");

            return Command.COMMAND_ERROR_COMMENT_EMPTY;
        }

        return super.doCommand();
    }

    @Override
    public int getApiType() {

        return HttpUiMessage.TYPE_REPLY_COMMENT;
    }
}
