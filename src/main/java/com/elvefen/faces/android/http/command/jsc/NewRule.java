/*
 * Creates a rule by POSTing a JSON body with pid and gid to "/jsc/v1/rules". doCommand builds the
 * body through buildCommand and sends it with the stored bearer token. The inherited execute
 * decides whether the command runs at all.
 */
package com.elvefen.faces.android.http.command.jsc;

import com.elvefen.faces.android.system.Freepp;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class NewRule extends JscCommand {
    private String mPid;
    private String mGid;

    public NewRule(String pid, String gid) {
        super();
        mPid = pid;
        mGid = gid;
    }

    @Override
    public JSONObject buildCommand() {
        try {
            JSONObject json = new JSONObject();
            json.put(JscConsts.JsonKey.PID, mPid);
            // JSONObject.put with a null value removes the name, so a null gid leaves the key out
            // of the body.
            json.put(JscConsts.JsonKey.GID, mGid);
            return json;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected int doCommand() {
        String path = apiHost + getApiCommand() + buildParams();

        Map<String, String> customHeaders = new HashMap<String, String>();
        String token = Freepp.getConfig().getString(JscConsts.Pref.KEY_TOKEN, null);
        customHeaders.put("authorization", "Bearer " + token);

        JSONObject json = buildCommand();
        // If buildCommand failed it returns null, and that null is passed straight to the POST.
        Freepp.httpKit.doJscPostCommand(getTag(), getApiType(), path, json, customHeaders);
        return getTag();
    }

    @Override
    public String getType() {
        return NewRule.class.getSimpleName();
    }

    @Override
    protected String buildParams() {
        return "";
    }

    @Override
    protected String getApiCommand() {
        return JscConsts.Api.RULES;
    }

    @Override
    public int getApiType() {
        return JscConsts.ApiType.COMMAND_TYPE_NEW_RULE;
    }
}
