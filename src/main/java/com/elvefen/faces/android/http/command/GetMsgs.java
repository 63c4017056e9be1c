/*
 * Builds a request for a page of messages under one profile, wrapped in the "MSG" section under
 * the user id and token. Peer, time and onlyAfter are sent only when non-empty, while limit is
 * always sent. The api type is whatever requestId the caller passed, so one message request can be
 * reported under different ids.
 */
package com.elvefen.faces.android.http.command;

import android.text.TextUtils;

import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Util;

import org.json.JSONObject;

public class GetMsgs extends Command {
    protected String pid;
    protected String peer;
    protected String time;
    protected int limit;
    protected String onlyAfter;
    protected int requestId;

    /**
     * Leaves every field at its default (null strings, limit and requestId 0), so a subclass or
     * caller must set them before building.
     */
    public GetMsgs() {

    }
    
    public GetMsgs(String pid, String peer, String time, int limit, String onlyAfter, int requestId) {
        this.pid = pid;
        this.peer = peer;
        this.time = time;
        this.limit = limit;
        this.onlyAfter = onlyAfter;
        this.requestId = requestId;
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
            // Null and empty strings are treated alike here and for time and onlyAfter: the field
            // is left out instead of being sent empty.
            if (peer != null && !peer.isEmpty()) {
                reqValueValueJson.put("peer", peer);
            }
            if (!TextUtils.isEmpty(time)) {
                reqValueValueJson.put("time", time);
            }

            // Sent even when zero, for example from the no-argument constructor.
            reqValueValueJson.put("limit", limit);
            if (onlyAfter != null && !onlyAfter.isEmpty()) {
                reqValueValueJson.put("onlyAfter", onlyAfter);
            }

            // req-value
            JSONObject reqValueJson = new JSONObject();
            reqValueJson.put("type", "GetMsgs");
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
        return GetMsgs.class.getSimpleName();
    }

    @Override
    public int getApiType() {
        // Returns the caller-supplied id, so a reply is matched under that id rather than a fixed
        // message type.
        return requestId;
    }
}
