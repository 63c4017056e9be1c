/*
 * Builds a "SearchProfile" query for person records, sent as a "PFL" request under req with the
 * saved uid and token at the top level. The constructors differ only in how the param object is
 * formed: either taken whole, or built from a field and value with an optional type. buildCommand
 * adds paging (limit, start) and the default locale, then sends through the base Command flow.
 */
package com.elvefen.faces.android.http.command;

import android.text.TextUtils;

import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Util;

import org.json.JSONObject;

public class SearchProfile extends Command {
    
    /**
     * Use PID to search person.
     */
    public static final String TYPE_PID = "pid";
    /**
     * Use Name to search person.
     */
    public static final String TYPE_NAME = "name";
    /**
     * Use Nick Name to search person.
     */
    public static final String TYPE_NICK = "nick";
    /**
     * Use ID to search person.
     */
    public static final String TYPE_ID = "id";
    /**
     * pid goes into req.pid, separate from the searched field and value in param.
     */
    private String pid;
    private int limit;
    private int start;
    private JSONObject paramJson;
    
    /**
     * Keeps the given JSONObject itself, so changes the caller makes before buildCommand runs
     * appear in the request.
     */
    public SearchProfile(String pid, int limit, int start,
            JSONObject paramJson) {
        this.pid = pid;
        this.limit = limit;
        this.start = start;
        this.paramJson = paramJson;
    }
    
    /**
     * For example, field TYPE_NAME with value "abc" gives param {"field":"name","value":"abc"}.
     */
    public SearchProfile(String pid, int limit, int start, String field,
            String value) {
        this.pid = pid;
        this.limit = limit;
        this.start = start;
        
        try {
            paramJson = new JSONObject();
            paramJson.put("field", field);
            paramJson.put("value", value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * @param typeKey, such as name, id.
     */
    public SearchProfile(String pid, int limit, int start, String typeKey,
            String typeValue, String typeValueValue) {
        this.pid = pid;
        this.limit = limit;
        this.start = start;
        
        try {
            paramJson = new JSONObject();
            paramJson.put("field", typeKey);
            paramJson.put("value", typeValue);
            // The type key is added only when typeValueValue is neither null nor empty, so passing
            // null gives the same param as the five-argument constructor.
            if (!TextUtils.isEmpty(typeValueValue))
                paramJson.put("type", typeValueValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public JSONObject buildCommand() {
        try {
            JSONObject command = new JSONObject();
            
            command.put("uid", Freepp.getConfig().getString("key.user.id", ""));
            command.put("tok", Freepp.getConfig().getString("key.token", ""));
            
            JSONObject searchPara = new JSONObject();
            searchPara.put("param", paramJson);
            // limit and start are sent as given, with no range check.
            searchPara.put("limit", limit);
            searchPara.put("start", start);
            // Of the profile searches shown, only this one sends a locale.
            searchPara.put("locale", Util.getDefaultLocale());
            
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
        return SearchProfile.class.getSimpleName();
    }
    
    @Override
    public int getApiType() {
        return HttpUiMessage.TYPE_SEARCH_PROFILE;
    }
}
