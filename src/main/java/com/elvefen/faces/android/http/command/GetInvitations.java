/*
 * Builds a paged request for invitations under one profile. The top level holds the user id and
 * token; under it, a "PFL" section holds the client id, tag, pid and a "GetInvitations" command
 * carrying limit and start. The caller matches the reply through the tag and through
 * TYPE_GET_INVITATIONS.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Util;

import org.json.JSONObject;

public class GetInvitations extends Command {
    private String pid;
    private int limit;
    private int start;

    public GetInvitations(String pid, int limit, int start) {
        this.pid = pid;
        this.limit = limit;
        this.start = start;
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
            // limit and start are passed through unchanged, with no range check, so the caller
            // picks the page window.
            reqValueValueJson.put("limit", limit);
            reqValueValueJson.put("start", start);

            // req-value
            JSONObject reqValueJson = new JSONObject();
            reqValueJson.put("type", "GetInvitations");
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
            reqVersionJson.put("type", "PFL");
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
        return GetInvitations.class.getSimpleName();
    }

    @Override
    public int getApiType() {
        return HttpUiMessage.TYPE_GET_INVITATIONS;
    }
}
