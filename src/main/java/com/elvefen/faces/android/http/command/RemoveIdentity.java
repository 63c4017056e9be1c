/*
 * Builds the JSON request that removes one identity of the user. The identity's type and id go in
 * a "RemoveIdentity" command, sent in a "USR" envelope with the stored user id and token, the
 * client id and this command's tag.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.http.object.ID;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Util;

import org.json.JSONObject;

public class RemoveIdentity extends Command {
    /**
     * Source of the type and id values. It must be non-null when buildCommand runs: a null here
     * throws NullPointerException inside the try, and the catch turns that into a null return.
     */
    private ID id;

    public RemoveIdentity(ID id) {

        this.id = id;
    }

    @Override
    public JSONObject buildCommand() {

        try {
            JSONObject req = new JSONObject();
            req.put("uid", Freepp.getConfig().getString("key.user.id", ""));
            req.put("tok", Freepp.getConfig().getString("key.token", ""));

            // The identity is nested twice, as {"id":{"type":...,"id":...}}, under the command
            // value.
            JSONObject obj1 = new JSONObject();
            obj1.put("type", id.getType());
            obj1.put("id", id.getId());

            JSONObject obj = new JSONObject();
            obj.put("id", obj1);

            JSONObject ri = new JSONObject();
            ri.put("type", "RemoveIdentity");
            ri.put("value", obj);

            JSONObject usrObj = new JSONObject();
            usrObj.put("cid", Util.getClientID(Freepp.context));
            usrObj.put("tag", getTag());
            usrObj.put("cmd", ri);

            JSONObject reqObj = new JSONObject();
            reqObj.put("type", "USR");
            reqObj.put("value", usrObj);

            req.put("req", reqObj);

            return req;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String getType() {
        return RemoveIdentity.class.getSimpleName();
    }

    @Override
    public int getApiType() {

        return HttpUiMessage.TYPE_REMOVE_IDENTITY;
    }
}
