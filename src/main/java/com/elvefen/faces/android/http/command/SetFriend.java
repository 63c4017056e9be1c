/*
 * Builds a PFL request that updates one friend's settings. The pid goes in the request value,
 * while the SetFriend command carries operatePid and a setting holding a fixed privacy list and
 * the alias.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Util;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * set friend command for OpenAPI
 */
public class SetFriend extends Command {
    private String pid;

    private String operatePid;

    private String alias;

    public SetFriend(String pid, String operatePid, String alias) {
        super();
        this.pid = pid;
        this.operatePid = operatePid;
        this.alias = alias;
    }

    @Override
    public JSONObject buildCommand() {
        try {
            JSONObject result = new JSONObject();
            result.put("uid", Freepp.getConfig().getString("key.user.id", ""));
            result.put("tok", Freepp.getConfig().getString("key.token", ""));
            // Every call sends the same three privacy items, MSG, MNT and INFO, in that order.
            JSONArray private_item = new JSONArray();
            private_item.put("MSG");
            private_item.put("MNT");
            private_item.put("INFO");

            JSONObject property = new JSONObject();
            property.put("privacy", private_item);
            // With org.json, putting a null value removes the key, so a null alias leaves alias
            // out of the setting.
            property.put("alias", alias);

            JSONObject value = new JSONObject();
            value.put("pid", operatePid);
            value.put("setting", property);

            JSONObject cmd = new JSONObject();
            cmd.put("type", "SetFriend");
            cmd.put("value", value);

            JSONObject req_value = new JSONObject();
            req_value.put("cid", Util.getClientID(Freepp.context));
            req_value.put("tag", this.getTag());
            req_value.put("pid", pid);
            req_value.put("cmd", cmd);

            JSONObject req = new JSONObject();
            req.put("type", "PFL");
            req.put("value", req_value);
            result.put("req", req);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String getType() {
        return SetFriend.class.getSimpleName();
    }

    @Override
    public int getApiType() {
        return HttpUiMessage.TYPE_SET_FRIEND;
    }
}
