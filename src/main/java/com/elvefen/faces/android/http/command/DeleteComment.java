/*
 * Sends a "DeleteComment" MNT request that removes comment cmtId from the item targetId, carrying
 * the Comment entity as the command's object. doCommand checks both ids before passing control to
 * the inherited doCommand, which builds and sends the request.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.entity.moment.Comment;
import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.Util;

import org.json.JSONObject;

public class DeleteComment extends MomentCommand<Comment> {
    private String pid;
    private String targetId;
    private String cmtId;
    private int tagNum;

    /**
     * pid is the acting profile sent at packet level. targetId and cmtId go into the command
     * value.
     */
    public DeleteComment(String pid, String targetId, String cmtId, Comment comment) {
        this.pid = pid;
        this.targetId = targetId;
        this.cmtId = cmtId;
        // The comment entity is stored on the parent command so it stays with this request.
        setObject(comment);
    }

    @Override
    public JSONObject buildCommand() {
        try {
            JSONObject reqDataObj = new JSONObject();
            // Empty-string defaults keep the uid and tok keys present even when config lacks them.
            reqDataObj
                    .put("uid",
                            Freepp.getConfig().getString("key.user.id", ""));
            reqDataObj
                    .put("tok",
                            Freepp.getConfig().getString("key.token", ""));

            JSONObject value = new JSONObject();
            value.put("targetId", targetId);
            value.put("cmtId", cmtId);

            JSONObject cmd = new JSONObject();
            cmd.put("type", "DeleteComment");
            cmd.put("value", value);

            JSONObject validPacket = new JSONObject();
            validPacket.put("cid", Util.getClientID(Freepp.context));
            validPacket.put("tag", getTag());
            validPacket.put("pid", pid);
            validPacket.put("cmd", cmd);

            JSONObject req = new JSONObject();
            req.put("type", "MNT");
            req.put("value", validPacket);

            reqDataObj.put("req", req);

            return reqDataObj;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String getType() {
        return DeleteComment.class.getSimpleName();
    }

    @Override
    protected int doCommand() {
        // if this command has valid parameters, will execute, or return error code
        if (targetId != null && !targetId.equals("")) {
            if (cmtId != null && !cmtId.equals("")) {
                // Only with both ids present does the request get built and sent.
                return super.doCommand();
            } else {
                Print.w(TAG, "cmtId is empty, so ModifyComment do nothing.");
                return Command.COMMAND_ERROR_COMMENT_ID;
            }
        } else {
            Print.w(TAG, "targetId is empty, so ModifyComment do nothing.");
            return Command.COMMAND_ERROR_OID_NOT_EXIST;
        }
    }

    @Override
    public int getApiType() {
        return HttpUiMessage.TYPE_DELETE_COMMENT;
    }
}
