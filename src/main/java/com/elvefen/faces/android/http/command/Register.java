/*
 * Sends account registration to "/rest/sys" without a token check. Either constructor only stores
 * the registration data. `buildCommand` lays out the client id, the tag and a "Register" command
 * with the typed id, password, display name and a fixed security level. `doCommand` posts that
 * `JSON` through the shared HTTP kit on its single-thread mode.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.http.HttpKit;
import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.http.object.ID;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Util;

import org.json.JSONObject;

public class Register extends Command {

    private com.elvefen.faces.android.http.object.Register register;

    public Register(ID id, String pw) {
        // With no profile given, the display name below falls back to "User".
        register = new com.elvefen.faces.android.http.object.Register(id, pw, null);
        this.apiHost = "/rest/sys";
    }

    public Register(com.elvefen.faces.android.http.object.Register register) {
        this.register = register;
        this.apiHost = "/rest/sys";
    }

    @Override
    public JSONObject buildCommand() {
        // construct
        try {
            JSONObject result = new JSONObject();
            result.put("cid", Util.getClientID(Freepp.context));
            result.put("tag", getTag());

            JSONObject jregValue = new JSONObject();
            JSONObject idJobject = new JSONObject();
            idJobject.put("type", register.getId()
                    .getType());
            idJobject.put("id", register.getId().getId());
            jregValue.put("id", idJobject);
            jregValue.put("pw", register.getPassword());
            // The default nickname is used whenever the registration has no profile.
            String nickName = "User";
            if (register.getProfile() != null) {
                nickName = register.getProfile().getName();
            }
            jregValue.put("name", nickName);
            jregValue.put("securityLevel", 10);

            JSONObject jcmd = new JSONObject();
            jcmd.put("type", "Register");
            jcmd.put("value", jregValue);

            result.put("cmd", jcmd);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String getType() {
        return Register.class.getSimpleName();
    }

    @Override
    protected int doCommand() {
        JSONObject command = buildCommand();
        // A build failure is reported as a `JSON`-format error code, and nothing is sent.
        if (command == null) {
            return Command.COMMAND_ERROR_JSON_FORMAT;
        }
        Freepp.httpKit.doCommand(this.getTag(), this.getApiType(), this.apiHost, command, HttpKit.THREAD_TYPE_SINGLE);
        // The tag returned here lets the caller match the later response.
        return this.getTag();
    }

    @Override
    public int getApiType() {
        return HttpUiMessage.TYPE_REGISTER_ACCOUNT;
    }

    @Override
    protected boolean needTokenCheck() {
        return false;
    }
}
