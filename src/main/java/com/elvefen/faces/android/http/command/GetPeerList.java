/*
 * Builds a request for the peers active after a given date under one profile. The top level holds
 * the user id and token; under it, an "MSG" section holds the client id, tag, pid and a
 * "GetPeerList" command carrying activeAfter. The caller matches the reply through the tag and
 * through TYPE_GET_PEER_LIST.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Util;

import org.json.JSONObject;

public class GetPeerList extends Command {
    private String pid;
    private String activeAfter;

    public GetPeerList(String pid, String date) {
        this.pid = pid;
        this.activeAfter = date;
    }

    @Override
    public JSONObject buildCommand() {
        JSONObject apiJson = null;
        try {
            apiJson = new JSONObject();
            apiJson.put("uid", Freepp.getConfig().getString("key.user.id", ""));
            apiJson.put("tok", Freepp.getConfig().getString("key.token", ""));

            // req-value-value
            JSONObject reqValueValueJson = new JSONObject();
            // The date is passed through unchanged; with org.json a null value removes the key, so
            // a null date sends no activeAfter field.
            reqValueValueJson.put("activeAfter", activeAfter);

            // req-value
            JSONObject reqValueJson = new JSONObject();
            reqValueJson.put("type", "GetPeerList");
            reqValueJson.put("value", reqValueValueJson);

            // req
            JSONObject reqJson = new JSONObject();
            reqJson.put("cid", Util.getClientID(Freepp.context));
            // The tag ties the server reply to this request.
            reqJson.put("tag", getTag());
            reqJson.put("pid", pid);
            reqJson.put("cmd", reqValueJson);

            // req-version
            JSONObject reqVersionJson = new JSONObject();
            reqVersionJson.put("type", "MSG");
            reqVersionJson.put("value", reqJson);

            // apiJson-req
            apiJson.put("req", reqVersionJson);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return apiJson;
    }

    @Override
    public String getType() {
        return GetPeerList.class.getSimpleName();
    }

    @Override
    public int getApiType() {
        return HttpUiMessage.TYPE_GET_PEER_LIST;
    }
}
