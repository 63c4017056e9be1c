/*
 * Builds the request that asks the server to revoke the stored token, sending the saved user id
 * and token under a "RevokeToken" command to /rest/sys. doCommand is not overridden, so sending
 * follows the base Command flow.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Util;

import org.json.JSONObject;

/**
 * This command will revoke token.
 */
public class RevokeToken extends Command {

    public RevokeToken() {
        apiHost = "/rest/sys";
    }

    @Override
    public JSONObject buildCommand() {
        try {
            JSONObject command = new JSONObject();
            command.put("cid", Util.getClientID(Freepp.context));
            command.put("tag", getTag());
            
            JSONObject json = new JSONObject();

            // Both values default to "" when nothing is saved, so a request is still built without
            // a stored login.
            json.put("uid", Freepp.getConfig().getString("key.user.id", ""));
            json.put("token",  Freepp.getConfig().getString("key.token", ""));
            
            JSONObject reqobj = new JSONObject();
            reqobj.put("type", "RevokeToken");
            reqobj.put("value", json);
            
            command.put("cmd", reqobj);
            
            return command;
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return null;
    }

    @Override
    public String getType() {
        return RevokeToken.class.getSimpleName();
    }

    @Override
    public int getApiType() {
        return HttpUiMessage.TYPE_REVOKE_TOKEN;
    }
}
