/*
 * Builds the request that asks for a group's shortcuts, using the same nested envelope as the
 * other commands. The top level holds the user id and token. Under it, a "PFL" section holds the
 * client id, tag, pid and a "GetGroupShortcut" command carrying the group id and default locale.
 * GetGroupMenuInfo queues it after GetGroupMenu and matches its reply by api type and tag.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Util;

import org.json.JSONObject;

public class GetGroupShortcut extends Command {
    private String mPid;
    private String mGid;

    public GetGroupShortcut(String pid, String gid) {
        mPid = pid;
        mGid = gid;
    }

    @Override
    public JSONObject buildCommand() {
        JSONObject apiJson = null;
        try {
            apiJson = new JSONObject();
            // Config values that are not set become empty strings instead of failing the build.
            apiJson.put("uid", Freepp.getConfig().getString("key.user.id", ""));
            apiJson.put("tok", Freepp.getConfig().getString("key.token", ""));

            // req-value-value
            JSONObject reqValueValueJson = new JSONObject();
            reqValueValueJson.put("gid", mGid);
            reqValueValueJson.put("locale", Util.getDefaultLocale());

            // req-value
            JSONObject reqValueJson = new JSONObject();
            reqValueJson.put("type", "GetGroupShortcut");
            reqValueJson.put("value", reqValueValueJson);

            // req
            JSONObject reqJson = new JSONObject();
            reqJson.put("cid", Util.getClientID(Freepp.context));
            // The tag lets the running sequence match the server reply to this request.
            reqJson.put("tag", getTag());
            reqJson.put("pid", mPid);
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
        return GetGroupShortcut.class.getSimpleName();
    }

    @Override
    public int getApiType() {
        return HttpUiMessage.TYPE_GET_GROUP_SHORTCUT;
    }
}
