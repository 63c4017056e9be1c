/*
 * Builds a request for the last message under one profile. The top level holds the user id and
 * token; under it, an "MSG" section holds the client id, tag, pid and a "GetLastMsg" command. The
 * command names a peer only when one is given.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Util;

import org.json.JSONObject;

public class GetLastMsg extends Command {
    private String pid;
    private String peer;

    public GetLastMsg(String pid, String peer) {
        this.pid = pid;
        this.peer = peer;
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
            // A null or empty peer leaves the value object empty, so the request is sent with no
            // peer field at all.
            if (peer != null && !peer.isEmpty()) {
                reqValueValueJson.put("peer", peer);
            }

            // req-value
            JSONObject reqValueJson = new JSONObject();
            reqValueJson.put("type", "GetLastMsg");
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
        return GetLastMsg.class.getSimpleName();
    }

    @Override
    public int getApiType() {
        return HttpUiMessage.TYPE_GET_LAST_MSG;
    }

}
