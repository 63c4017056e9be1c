/*
 * Builds a profile search that always looks up one pid. It uses the same "PFL"/"SearchProfile"
 * envelope as SearchProfile, but sends no locale and reports its own api type constant. The
 * searched pid goes into param while pid goes into req.pid; sending follows the base Command flow.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Util;

import org.json.JSONObject;

public class SearchProfileByPidForMoment extends Command {
    private String pid;
    private int limit;
    private int start;
    private String searchPid;

    /**
     * searchPid is the value searched for; pid is sent alongside it in req.pid.
     */
    public SearchProfileByPidForMoment(String pid, int limit, int start, String searchPid) {
        this.pid = pid;
        this.limit = limit;
        this.start = start;
        this.searchPid = searchPid;
    }
    
    @Override
    public JSONObject buildCommand() {
        try {
            JSONObject param = new JSONObject();
            // The field is fixed to "pid", so a searchPid of "p1" gives param
            // {"field":"pid","value":"p1"}.
            param.put("field", "pid");
            param.put("value", searchPid);
            
            JSONObject command = new JSONObject();
            
            command.put("uid", Freepp.getConfig().getString("key.user.id", ""));
            command.put("tok", Freepp.getConfig().getString("key.token", ""));
            
            JSONObject searchPara = new JSONObject();
            searchPara.put("param", param);
            searchPara.put("limit", limit);
            searchPara.put("start", start);
            
            JSONObject cmd = new JSONObject();
            cmd.put("type", "SearchProfile");
            cmd.put("value", searchPara);
            
            JSONObject req = new JSONObject();
            
            req.put("cid", Util.getClientID(Freepp.context));
            req.put("tag", getTag());
            req.put("pid", pid);
            req.put("cmd", cmd);
            
            JSONObject reqParam = new JSONObject();
            reqParam.put("type", "PFL");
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
        return SearchProfileByPidForMoment.class.getSimpleName();
    }

    @Override
    public int getApiType() {
        return HttpUiMessage.TYPE_SEARCH_PROFILE_FOR_MOMENT;
    }
}
