/*
 * Builds a "DeleteObject" request with request type MNT that deletes the object objectId of the
 * given kind on behalf of profile pid. Sending follows the inherited Command path.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Util;

import org.json.JSONObject;

public class DeleteObject extends Command {
    private String pid;
    private String objectId;
    /**
     * type is the kind of object to delete. It is sent inside the value and is separate from the
     * command's own "type" key.
     */
    private String type;

    public DeleteObject(String pid, String objectId, String type) {
        this.pid = pid;
        this.objectId = objectId;
        this.type = type;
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
            value.put("objectId", objectId);
            // The inner "type" key holds the caller's object kind, while the cmd object's "type"
            // below is fixed to "DeleteObject".
            value.put("type", type);

            JSONObject cmd = new JSONObject();
            cmd.put("type", "DeleteObject");
            cmd.put("value", value);

            JSONObject validPacket = new JSONObject();
            validPacket.put("cid", Util.getClientID(Freepp.context));
            validPacket.put("tag", getTag());
            validPacket.put("pid", pid);
            validPacket.put("cmd", cmd);

            JSONObject req = new JSONObject();
            // Object deletion shares request type MNT with the comment commands.
            req.put("type", "MNT");
            req.put("value", validPacket);

            reqDataObj.put("req", req);

            return reqDataObj;

        } catch (Exception e) {
            // Any exception leaves the method returning null.
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String getType() {
        return DeleteObject.class.getSimpleName();
    }

    @Override
    public int getApiType() {
        return HttpUiMessage.TYPE_DELETE_OBJ;
    }
}
