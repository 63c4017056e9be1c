/*
 * Builds a "DeleteGroup" PFL request that deletes group gid on behalf of profile pid. Sending is
 * left to the inherited Command logic, with getApiType naming the message type.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Util;

import org.json.JSONObject;

public class DeleteGroup extends Command {

    private String pid;
    /**
     * gid goes into the command value, and pid goes at packet level beside the client id and tag.
     */
    private String gid;

    public DeleteGroup(String pid, String gid) {
        this.pid = pid;
        this.gid = gid;
    }

    @Override
    public JSONObject buildCommand() {
        try {
            JSONObject reqDataObj = new JSONObject();
            reqDataObj
                    .put("uid",
                            Freepp.getConfig().getString("key.user.id", ""));
            // Missing config values are sent as empty strings.
            reqDataObj
                    .put("tok",
                            Freepp.getConfig().getString("key.token", ""));

            JSONObject value = new JSONObject();
            value.put("gid", gid);

            JSONObject cmd = new JSONObject();
            cmd.put("type", "DeleteGroup");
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
            // Any build failure is reported as a null result after printing the trace.
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String getType() {
        return DeleteGroup.class.getSimpleName();
    }

    @Override
    public int getApiType() {
        return HttpUiMessage.TYPE_DELETE_GROUP;
    }

}
