/*
 * Validates and builds the request that withdraws a "Like" or "Dislike" remark from a moment
 * target. doCommand checks the target id and the remark before handing over to MomentCommand.
 * buildCommand nests both values in a "RemoveRemark" command inside an "MNT" envelope; unlike the
 * "USR" requests, this envelope also carries the profile id. The Remark entity is handed to the
 * base class through setObject.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.entity.moment.Remark;
import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.Util;

import org.json.JSONObject;

/*
 * this used to Delete the remark.
 */
public class RemoveRemark extends MomentCommand<Remark> {

    /**
     * Profile id, sent as "pid" in the command pack next to the client id and tag.
     */
    private String pid;
    private String targetId;
    private String remark;

    public RemoveRemark(String pid, String targetId, String remark,
            Remark entity) {
        this.pid = pid;
        this.targetId = targetId;
        this.remark = remark;
        setObject(entity);
    }

    @Override
    public JSONObject buildCommand() {
        try {
            JSONObject req = new JSONObject();
            req.put("uid", Freepp.getConfig().getString("key.user.id", ""));
            req.put("tok", Freepp.getConfig().getString("key.token", ""));

            JSONObject objContent = new JSONObject();
            objContent.put("targetId", targetId);
            objContent.put("remark", remark);

            JSONObject objCommand = new JSONObject();
            objCommand.put("type", "RemoveRemark");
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
        return RemoveRemark.class.getSimpleName();
    }

    @Override
    protected int doCommand() {

        // Runs before super.doCommand, so an empty target never reaches the server. Both null and
        // "" give COMMAND_ERROR_OID_NOT_EXIST.
        if (targetId == null || targetId.equals("")) {
            Print.w(TAG, "targetId is empty, so RemoveRemark do nothing.");

            return Command.COMMAND_ERROR_OID_NOT_EXIST;
        }

        // Only the exact, case-sensitive strings "Like" and "Dislike" pass. For example, "like" or
        // "Love" returns COMMAND_ERROR_REMARK_EMPTY even though the remark is not empty.
        if (remark == null
                || !(remark.equals("Like") || remark
                        .equals("Dislike"))) {
            Print.w(TAG, "remark is invalid, so RemoveRemark do nothing.");

            return Command.COMMAND_ERROR_REMARK_EMPTY;
        }

        return super.doCommand();
    }

    @Override
    public int getApiType() {

        return HttpUiMessage.TYPE_REMOVE_REMARK;
    }
}
