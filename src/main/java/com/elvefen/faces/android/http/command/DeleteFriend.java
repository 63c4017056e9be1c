/*
 * Builds a "DeleteFriend" PFL request that removes operatePid from the friends of profile pid. The
 * block flag rides along in the same value. Sending is left to the inherited Command logic, and
 * DeleteFriendAndDeleteBlockEntry creates it with block set to false.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Util;

import org.json.JSONObject;

public class DeleteFriend extends Command {

    private String pid;
    private String operatePid;
    private boolean isBlock;

    /**
     * pid goes at packet level, while operatePid and isBlock go into the command value.
     */
    public DeleteFriend(String pid, String operatePid, boolean isBlock) {
        this.pid = pid;
        this.operatePid = operatePid;
        this.isBlock = isBlock;
    }

    @Override
    public JSONObject buildCommand() {
        try {
            JSONObject reqDataObj = new JSONObject();
            reqDataObj
                    .put("uid",
                            Freepp.getConfig().getString("key.user.id", ""));
            reqDataObj
                    .put("tok",
                            Freepp.getConfig().getString("key.token", ""));

            JSONObject value = new JSONObject();
            value.put("pid", operatePid);
            // The flag is written as a JSON boolean, true or false, not as a string.
            value.put("block", isBlock);

            JSONObject cmd = new JSONObject();
            cmd.put("type", "DeleteFriend");
            cmd.put("value", value);

            JSONObject validPacket = new JSONObject();
            validPacket.put("cid", Util.getClientID(Freepp.context));
            validPacket.put("tag", getTag());
            validPacket.put("pid", pid);
            validPacket.put("cmd", cmd);

            JSONObject req = new JSONObject();
            req.put("type", "PFL");
            req.put("value", validPacket);

            reqDataObj.put("req", req);

            return reqDataObj;

        } catch (Exception e) {
            // Any exception yields null after printing the trace.
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String getType() {
        return DeleteFriend.class.getSimpleName();
    }

    @Override
    public int getApiType() {
        return HttpUiMessage.TYPE_DELETE_FRIEND;
    }

}
