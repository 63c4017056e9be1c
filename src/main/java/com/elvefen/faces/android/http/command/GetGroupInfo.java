/*
 * Requests one group's info for a session profile. buildCommand wraps gid in the usual PFL
 * envelope with user id, token, client id and tag. doCommand overrides the send step: it logs the
 * req part, attaches gid, pid and isNeedGetMember as an extra map, and submits on HttpKit's normal
 * thread type. It returns the tag, or COMMAND_ERROR_JSON_FORMAT when the JSON could not be built.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.http.HttpKit;
import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.FileLog;
import com.elvefen.faces.android.utility.Util;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GetGroupInfo extends Command {
    private String pid;
    private String gid;
    /**
     * Not part of the request JSON; it travels only through the extra map, as
     * "is_need_get_member".
     */
    private boolean isNeedGetMember;

    public GetGroupInfo(String pid, String gid, boolean isNeedGetMember) {
        this.pid = pid;
        this.gid = gid;
        this.isNeedGetMember = isNeedGetMember;
    }

    @Override
    public JSONObject buildCommand() {
        try {
            JSONObject command = new JSONObject();
            command.put("uid", Freepp.getConfig().getString("key.user.id", ""));
            command.put("tok", Freepp.getConfig().getString("key.token", ""));
            // Value
            JSONObject value = new JSONObject();
            value.put("gid", gid);
            // Cmd
            JSONObject cmd = new JSONObject();
            cmd.put("type", "GetGroupInfo");
            cmd.put("value", value);
            JSONObject reqValueInner = new JSONObject();
            reqValueInner.put("cid", Util.getClientID(Freepp.context));
            reqValueInner.put("tag", getTag());
            reqValueInner.put("pid", pid);
            reqValueInner.put("cmd", cmd);

            JSONObject reqValue = new JSONObject();
            reqValue.put("type", "PFL");
            reqValue.put("value", reqValueInner);
            command.put("req", reqValue);
            return command;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String getType() {
        return GetGroupInfo.class.getSimpleName();
    }

    @Override
    protected int doCommand() {
        JSONObject command = buildCommand();
        // Null from buildCommand means a JSON error, so nothing is sent.
        if (command == null){
            return Command.COMMAND_ERROR_JSON_FORMAT;
        }
        FileLog.log_w(getType(),"[JSON]"+command.optJSONObject("req"));
        // Passed to httpKit alongside the JSON, so the member flag and the ids go with the
        // request.
        Map<String,Object> extraMap = new HashMap<String,Object>();
        extraMap.put("gid",gid);
        extraMap.put("pid",pid);
        extraMap.put("is_need_get_member",isNeedGetMember);

        Freepp.httpKit.doCommand(getTag(), getApiType(), apiHost, command, extraMap,HttpKit.THREAD_TYPE_NORMAL);
        // The tag returned here is the one embedded in the request body.
        return getTag();
    }

    @Override
    public int getApiType() {
        return HttpUiMessage.TYPE_GET_GROUP_INFO;
    }
}
