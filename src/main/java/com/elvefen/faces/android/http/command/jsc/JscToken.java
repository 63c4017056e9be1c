/*
 * Fetches an access token from "/jsc/v1/token" using the grant type, app id and secret. Before
 * running, it locks the CommandManager. It also turns off the token check, since no token may
 * exist yet, and reports a priority of 1.
 */
package com.elvefen.faces.android.http.command.jsc;

import com.elvefen.faces.android.manager.nim.CommandManager;

/**
 * Requests an access token for JSC.
 */
public class JscToken extends JscCommand {

    @Override
    protected String buildParams() {
        // This gives "?grantType=client_credential&appId=...&secret=..." with the JscConsts
        // values.
        return "?" +
                PARAM_KEY_GRANT_TYPE + "=" + PARAM_CLIENT_CREDENTIAL + "&" +
                PARAM_KEY_APPID + "=" + JscConsts.APPID + "&" +
                PARAM_KEY_SECRET + "=" + JscConsts.SECRET;
    }

    @Override
    public int execute() {
        // The lock is taken before the request is sent; this class never releases it.
        CommandManager.getInstance().setLock(true);
        return super.execute();
    }

    @Override
    public String getType() {
        return JscToken.class.getSimpleName();
    }

    @Override
    protected String getApiCommand() {
        return JscConsts.Api.TOKEN;
    }

    @Override
    public int getApiType() {
        return JscConsts.ApiType.COMMAND_TYPE_TOKEN;
    }

    @Override
    public int getPriority() {
        return 1;
    }

    @Override
    protected boolean needTokenCheck() {
        return false;
    }
}
