/*
 * Builds a "SearchIdentityList" request that carries an id list string supplied by the caller.
 * Unlike the token commands, the saved uid and token sit at the top level. The client id, tag and
 * inner command are wrapped under req with type "USR". Sending and the api path come from the base
 * Command.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Util;

import org.json.JSONObject;

public class SearchIdentityList extends Command {
    
    private String pid;
    private String idListString;
    
    /**
     * idListString is passed through unparsed as the IdListString value, so its format is whatever
     * the caller built.
     */
    public SearchIdentityList(String pid, String idListString) {
        this.pid = pid;
        this.idListString = idListString;
    }
    
    @Override
    public JSONObject buildCommand() {
        try {
            JSONObject command = new JSONObject();

            // Config falls back to "" when no uid or token is saved, and the request is still
            // built.
            command.put("uid", Freepp.getConfig().getString("key.user.id", ""));
            command.put("tok", Freepp.getConfig().getString("key.token", ""));

            JSONObject cmdValue = new JSONObject();
            cmdValue.put("IdListString", idListString);

            JSONObject cmd = new JSONObject();
            cmd.put("type", "SearchIdentityList");
            cmd.put("value", cmdValue);

            JSONObject req = new JSONObject();

            req.put("cid", Util.getClientID(Freepp.context));
            req.put("tag", getTag());
            req.put("cmd", cmd);
            
            JSONObject reqParam = new JSONObject();
            reqParam.put("type", "USR");
            reqParam.put("value", req);
            
            command.put("req", reqParam);
            
            return command;
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return null;
    }

    @Override
    public String getType() {
        return SearchIdentityList.class.getSimpleName();
    }

    @Override
    public int getApiType() {
        return HttpUiMessage.TYPE_SEARCH_ID_LIST;
    }
}
