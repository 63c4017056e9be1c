/*
 * Forms the base for every JSC request. execute gates each command on the stored token: it refuses
 * when the token is empty or past its expiry time, unless a subclass turns the check off. The
 * default doCommand builds a GET path from apiHost, getApiCommand() and buildParams() and sends it
 * with a bearer header. Subclasses that send a body override doCommand and buildCommand.
 */
package com.elvefen.faces.android.http.command.jsc;

import android.text.TextUtils;

import com.elvefen.faces.android.http.command.Command;
import com.elvefen.faces.android.manager.JscManager;
import com.elvefen.faces.android.manager.nim.CommandManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Print;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public abstract class JscCommand extends Command {
    /**
     * Values for the criterion query key used by Applet, RecommendService and Rules.
     */
    public static String PARAM_CRITERION_GROUP = "group";
    public static String PARAM_CRITERION_PROFILE = "profile";
    public static String PARAM_CRITERION_CHAT = "chat";
    public static String PARAM_CRITERION_PROMOTION = "promotion";

    public static String PARAM_CLIENT_CREDENTIAL = "client_credential";

    protected String PARAM_KEY_CRITERION = "criterion";
    protected String PARAM_KEY_PID = "pid";
    protected String PARAM_KEY_GID = "gid";
    protected String PARAM_KEY_GRANT_TYPE = "grantType";
    protected String PARAM_KEY_APPID = "appId";
    protected String PARAM_KEY_SECRET = "secret";
    protected String PARAM_KEY_RULE_ID = "ruleId";
    protected String PARAM_KEY_ACTION = "action";
    protected String PARAM_KEY_MENU = "menu";
    protected String PARAM_KEY_SERVICE_ID = "serviceId";
    protected String PARAM_KEY_TRIGGER_ID = "triggerId";
    protected String PARAM_KEY_ACTION_ID = "actionId";

    /**
     * Path prefix for version 1. ShareV11 ignores it and writes its own prefix.
     */
    protected String apiHost = "/jsc/v1";

    @Override
    public int execute() {
        int tag;
        String token = Freepp.getConfig().getString(JscConsts.Pref.KEY_TOKEN, null);
        // A missing ttl defaults to 0, and current time is in seconds. So with no stored ttl, any
        // real clock reading counts as expired.
        long ttl = Freepp.getConfig().getLong(JscConsts.Pref.KEY_TTL, 0L);
        long currTime = System.currentTimeMillis() / 1000L;
        Print.d(TAG, getClass().getSimpleName() + ", current time : " + currTime + " ttl : " + ttl);

        // Commands that skip the check, such as JscToken, run even with no token stored. The
        // others return -20999 for an empty token or -20998 for an expired one without sending
        // anything.
        if(!needTokenCheck()) {
            tag = doCommand();
        } else if(TextUtils.isEmpty(token)) {
            tag = JscConsts.Error.ACCESS_TOKEN_IS_EMPTY;
       	} else if(currTime > ttl) {
            tag = JscConsts.Error.ACCESS_TOKEN_IS_EXPIRED;
        } else {
            tag = doCommand();
        }
        // This runs on both the error codes and a real tag, so handleCommandError sees every
        // outcome.
        handleCommandError(tag);
        return tag;
   	}

    @Override
    protected int doCommand() {
        // For example, RuleAction with id "r1" and action "activate" yields
        // "/jsc/v1/rules/r1?action=activate".
        String path = apiHost + getApiCommand() + buildParams();

        Map<String, String> customHeaders = new HashMap<String, String>();
        String token = Freepp.getConfig().getString(JscConsts.Pref.KEY_TOKEN, null);
        customHeaders.put("authorization", "Bearer " + token);

        Freepp.httpKit.doJscGetCommand(getTag(), getApiType(), path, customHeaders);
        return getTag();
    }

    /**
     * It asks for a new token and puts this command back on the CommandManager queue, so the same
     * request is retried after the token request.
     */
    protected void forceUpdateAccessToken() {
        JscManager.getInstance().requestAccessToken();
        CommandManager.getInstance().pushCommand(this); //Try the current command again later
    }

    protected abstract String buildParams();
    protected abstract String getApiCommand();

    @Override
    public JSONObject buildCommand() {
        return null;
    }
}
