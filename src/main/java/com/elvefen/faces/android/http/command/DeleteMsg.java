/*
 * Builds a "DeleteMsg" request with request type MSG that deletes message mid on behalf of profile
 * pid. It uses the same uid/tok envelope as the other commands and the inherited send path.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Util;

import org.json.JSONObject;

public class DeleteMsg extends Command {

    private String pid;
    /**
     * mid is the only field in the command value. pid goes at packet level.
     */
    private String mid;

    public DeleteMsg(String pid, String mid) {
        this.pid = pid;
        this.mid = mid;
    }

    @Override
    public JSONObject buildCommand() {
        try {
            JSONObject reqDataObj = new JSONObject();
            reqDataObj
                    .put("uid",
                            Freepp.getConfig().getString("key.user.id", ""));
            // A missing token is sent as an empty string.
            reqDataObj
                    .put("tok",
                            Freepp.getConfig().getString("key.token", ""));

            JSONObject value = new JSONObject();
            value.put("mid", mid);

            JSONObject cmd = new JSONObject();
            cmd.put("type", "DeleteMsg");
            cmd.put("value", value);

            JSONObject validPacket = new JSONObject();
            validPacket.put("cid", Util.getClientID(Freepp.context));
            validPacket.put("tag", getTag());
            validPacket.put("pid", pid);
            validPacket.put("cmd", cmd);

            JSONObject req = new JSONObject();
            // Message deletions use request type MSG, where profile commands use PFL.
            req.put("type", "MSG");
            req.put("value", validPacket);

            reqDataObj.put("req", req);

            return reqDataObj;

        } catch (Exception e) {
            // Failure returns null after printing the stack trace.
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String getType() {
        return DeleteMsg.class.getSimpleName();
    }

    @Override
    public int getApiType() {
        return HttpUiMessage.TYPE_DELETE_MSG;
    }
}
