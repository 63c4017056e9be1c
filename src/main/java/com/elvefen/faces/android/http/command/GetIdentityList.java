/*
 * Builds a paged request for the user's identity list. The top level holds the user id and token;
 * under it, a "USR" section holds the client id, tag and a "GetIdentityList" command carrying
 * limit and start. Unlike the profile commands, it sends no pid.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Util;

import org.json.JSONObject;

public class GetIdentityList extends Command {
    private int limit;
    private int start;

    public GetIdentityList(int limit, int start) {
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
            // limit and start are sent as given with no range check, so paging is left to the
            // caller.
            reqValueValueJson.put("limit", limit);
            reqValueValueJson.put("start", start);

            // req-value
            JSONObject reqValueJson = new JSONObject();
            reqValueJson.put("type", "GetIdentityList");
            reqValueJson.put("value", reqValueValueJson);

            // req
            JSONObject reqJson = new JSONObject();
            reqJson.put("cid", Util.getClientID(Freepp.context));
            // The tag lets the caller match the reply to this request.
            reqJson.put("tag", getTag());
            reqJson.put("cmd", reqValueJson);

            // req-version
            JSONObject reqVersionJson = new JSONObject();
            reqVersionJson.put("type", "USR");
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
        return GetIdentityList.class.getSimpleName();
    }

    @Override
    public int getApiType() {
        return HttpUiMessage.TYPE_GET_IDENTITY_LIST;
    }
}
