/*
 * Looks up one user's profile by pid with the same payload as SearchProfileByPidForMoment. It
 * differs in taking its api type from the constructor and in sending extra values alongside the
 * request. doCommand builds the JSON and returns COMMAND_ERROR_JSON_FORMAT if that failed.
 * Otherwise it hands the command and a map of gid, pid, proposer and time to httpKit on the normal
 * thread type, then returns the tag.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.http.HttpKit;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Util;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Description:  获取一个用户的详细信息
 */
public class SearchProfileByPidTool extends Command {
    
    private String pid;
    private int limit;
    private int start;
    private String searchPid;
    private String gid;
    private String proposer;
    private long time;
    /**
     * getApiType returns this value, so one class can serve several reply types chosen by the
     * caller.
     */
    private int httpUiMessage;

    public SearchProfileByPidTool(String pid, int limit, int start, String searchPid, String gid,
            String proposer, long time, int httpUiMessage) {
        super();
        this.pid = pid;
        this.limit = limit;
        this.start = start;
        this.searchPid = searchPid;
        this.gid = gid;
        this.proposer = proposer;
        this.time = time;
        this.httpUiMessage = httpUiMessage;
    }

    /**
     * gid, proposer and time are not part of the JSON; they travel only in the extras map built by
     * doCommand.
     */
    @Override
    public JSONObject buildCommand() {
        try {
            JSONObject param = new JSONObject();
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
        return SearchProfileByPidTool.class.getSimpleName();
    }

    @Override
    public int getApiType() {
        return httpUiMessage;
    }
    
    @Override
    protected int doCommand() {
        JSONObject command = buildCommand();
        if (command == null)
            return Command.COMMAND_ERROR_JSON_FORMAT;

        // Extra values handed back to the response callback
        Map<String, Object> extras = new HashMap<String, Object>();
        extras.put("gid", gid);
        extras.put("pid", pid);
        // The proposer is stored under the key "value", and time is boxed to a Long.
        extras.put("value", proposer);
        extras.put("time", time);
        // This send uses THREAD_TYPE_NORMAL, unlike the token requests, which use
        // THREAD_TYPE_SINGLE.
        Freepp.httpKit.doCommand(getTag(), getApiType(), apiHost, command, extras, HttpKit.THREAD_TYPE_NORMAL);

        return getTag();
    }
}
