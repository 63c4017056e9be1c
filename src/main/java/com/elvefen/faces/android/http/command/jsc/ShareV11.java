/*
 * Shares several rules or applets with several groups by POSTing JSON to the version 1.1 share
 * endpoint. buildCommand puts the ids under a key chosen by the numeric type. doCommand builds its
 * own path and sends the POST with the bearer token. It shares the request code
 * COMMAND_TYPE_SHARED with Share.
 */
package com.elvefen.faces.android.http.command.jsc;

import com.elvefen.faces.android.system.Freepp;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShareV11 extends JscCommand {
    /**
     * The initializer is always replaced by the constructor argument, because the constructor is
     * the only way to set the type.
     */
    private int mType = JscConsts.RuleShare.TYPE_RULES; //default is rule
    private String mPid;
    private List<String> mGids;
    private List<String> mIdList;

    public ShareV11(String pid, List<String> groups, int type, List<String> idList) {
        super();
        mPid = pid;
        mGids = groups;
        mType = type;
        mIdList = idList;
    }

    @Override
    public JSONObject buildCommand() {
        try {
            JSONObject json = new JSONObject();
            json.put(JscConsts.JsonKey.PID, mPid);
            json.put(JscConsts.JsonKey.GIDS, new JSONArray(mGids));
            // Type 17 produces {"pid":..., "gids":[...], "rules":[...]}; any other type, 18
            // included, puts the list under "applets".
            if(mType == JscConsts.RuleShare.TYPE_RULES) {
                json.put(JscConsts.JsonKey.RULES, new JSONArray(mIdList));
            } else {
                json.put(JscConsts.JsonKey.APPLETS, new JSONArray(mIdList));
            }
            return json;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected int doCommand() {
        // The prefix is written here instead of using apiHost, so the path is
        // "/jsc/v1.1/share/assign".
        String path = "/jsc/v1.1" + getApiCommand() + buildParams();

        Map<String, String> customHeaders = new HashMap<String, String>();
        String token = Freepp.getConfig().getString(JscConsts.Pref.KEY_TOKEN, null);
        customHeaders.put("authorization", "Bearer " + token);

        JSONObject json = buildCommand();
        Freepp.httpKit.doJscPostCommand(getTag(), getApiType(), path, json, customHeaders);
        return getTag();
    }

    @Override
    public String getType() {
        return ShareV11.class.getSimpleName();
    }

    @Override
    protected String buildParams() {
        return "";
    }

    @Override
    protected String getApiCommand() {
        return JscConsts.Api.SHARE_ASSIGN;
    }

    @Override
    public int getApiType() {
        return JscConsts.ApiType.COMMAND_TYPE_SHARED;
    }
}
