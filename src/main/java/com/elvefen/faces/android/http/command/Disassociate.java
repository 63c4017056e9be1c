/*
 * Builds the request that detaches an identity, given as an ID with a type and a value, from the
 * profile named by pid. The payload follows the shared layout: user id and token at the top, then
 * a "USR" envelope with client id and tag, then a "Disassociate" command holding the pid and the
 * identity.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.http.object.ID;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Util;

import org.json.JSONObject;

public class Disassociate extends Command {
    private ID id;
    private String pid;

    public Disassociate(ID id, String pid) {
        this.id = id;
        this.pid = pid;
    }

    @Override
    public JSONObject buildCommand() {
        try {
            JSONObject jo = new JSONObject();
            // Missing settings fall back to empty strings, so the request is still built when no
            // user id or token is stored.
            jo.put("uid", Freepp.getConfig().getString("key.user.id", ""));
            jo.put("tok", Freepp.getConfig().getString("key.token", ""));

            // The ID is flattened into its own object of type and id; a null ID throws here, and
            // the catch below turns that into a null return.
            JSONObject _id = new JSONObject();
            _id.put("type", id.getType());
            _id.put("id", id.getId());

            JSONObject value = new JSONObject();
            value.put("pid", pid);
            value.put("id", _id);

            JSONObject cmd = new JSONObject();
            cmd.put("type", Disassociate.class.getSimpleName());
            cmd.put("value", value);

            JSONObject value1 = new JSONObject();
            value1.put("cid", Util.getClientID(Freepp.context));
            value1.put("tag", getTag());
            value1.put("cmd", cmd);

            JSONObject usr = new JSONObject();
            usr.put("type", "USR");
            usr.put("value", value1);

            jo.put("req", usr);

            return jo;
        } catch (Exception e) {
            e.printStackTrace();

            return null;
        }
    }

    @Override
    public String getType() {
        return Disassociate.class.getSimpleName();
    }

    @Override
    public int getApiType() {
        return HttpUiMessage.TYPE_DISASSOCIATE;
    }

}
