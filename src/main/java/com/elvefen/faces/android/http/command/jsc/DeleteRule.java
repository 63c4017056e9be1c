/*
 * Deletes rules by sending a JSON body with the ids to "/jsc/v1/rules". It overrides doCommand to
 * use an HTTP DELETE with that body instead of the inherited GET. It still reuses the inherited
 * execute, so the request is only made once a stored token is present and unexpired.
 */
package com.elvefen.faces.android.http.command.jsc;

import com.elvefen.faces.android.system.Freepp;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeleteRule extends JscCommand {
    private List<String> mRuleIdList;

    public DeleteRule(List<String> ruleIdList) {
        super();
        mRuleIdList = ruleIdList;
    }

    @Override
    public JSONObject buildCommand() {
        try {
            JSONObject json = new JSONObject();
            // Builds the body {"rules":[...]} from the caller's list. If building it throws, the
            // method returns null, and doCommand passes that null on to the HTTP call.
            json.put(JscConsts.JsonKey.RULES, new JSONArray(mRuleIdList));
            return json;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected int doCommand() {
        // buildParams is empty, so the path is exactly apiHost plus "/rules". The bearer header is
        // read fresh from config at send time rather than when the command is created.
        String path = apiHost + getApiCommand() + buildParams();

        Map<String, String> customHeaders = new HashMap<String, String>();
        String token = Freepp.getConfig().getString(JscConsts.Pref.KEY_TOKEN, null);
        customHeaders.put("authorization", "Bearer " + token);

        JSONObject json = buildCommand();
        Freepp.httpKit.doJscDeleteCommand(getTag(), getApiType(), path, json, customHeaders);
        return getTag();
    }

    @Override
    public String getType() {
        return DeleteRule.class.getSimpleName();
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
        return JscConsts.ApiType.COMMAND_TYPE_DELETE_RULE;
    }
}
