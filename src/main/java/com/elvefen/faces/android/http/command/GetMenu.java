/*
 * Builds a request for one menu by id under a profile. The top level holds the user id and token;
 * under it, a "PFL" section holds the client id, tag, pid and a "GetMenu" command carrying the id
 * and the device's default locale. The fields are protected, so subclasses can reuse them.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Util;

import org.json.JSONObject;

public class GetMenu extends Command {
    protected String mId;
    protected String mPid;

    public GetMenu(String pid, String id) {
        mId = id;
        mPid = pid;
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
            // The locale is read at build time, so a request built again after a locale change
            // carries the new value.
            reqValueValueJson.put("id", mId);
            reqValueValueJson.put("locale", Util.getDefaultLocale());

            // req-value
            JSONObject reqValueJson = new JSONObject();
            reqValueJson.put("type", "GetMenu");
            reqValueJson.put("value", reqValueValueJson);

            // req
            JSONObject reqJson = new JSONObject();
            reqJson.put("cid", Util.getClientID(Freepp.context));
            // The tag ties the server reply to this request.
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
        return GetMenu.class.getSimpleName();
    }

    @Override
    public int getApiType() {
        return HttpUiMessage.TYPE_GET_MENU;
    }
}
