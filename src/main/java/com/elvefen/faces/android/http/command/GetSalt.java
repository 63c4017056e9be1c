/*
 * Builds a salt request for the /rest/sys host and posts it itself on the single-thread HTTP path,
 * returning the command's tag as its handle. The request carries only the client id and tag, with
 * an empty payload and no user id or token. The api type sent with it depends on a flag that must
 * be set before doCommand runs.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.http.HttpKit;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Util;

import org.json.JSONObject;

public class GetSalt extends Command {

    /**
     * Picks which of the two api type codes getApiType returns; doCommand reads it when sending,
     * so changing it afterwards has no effect on the request already made.
     */
    private boolean onlyGetSalt = false;

    public GetSalt() {
        super();

        apiHost = "/rest/sys";
    }

    @Override
    public JSONObject buildCommand() {

        try {
            JSONObject global = new JSONObject();

            global.put("cid", Util.getClientID(Freepp.context));
            global.put("tag", getTag());

            JSONObject payload = new JSONObject();
            JSONObject requestbody = new JSONObject();

            requestbody.put("type", "GetSalt");
            requestbody.put("value", payload);

            global.put("cmd", requestbody);

            return global;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public String getType() {
        return GetSalt.class.getSimpleName();
    }

    public void setOnlyGetSalt(boolean onlyGetSalt) {
        this.onlyGetSalt = onlyGetSalt;
    }

    @Override
    public int getApiType() {
        return onlyGetSalt ? 10104 : 10007;
    }

    @Override
    protected int doCommand() {

        JSONObject requestBody = buildCommand();
        if (requestBody == null) {
            return Command.COMMAND_ERROR_JSON_FORMAT;
        }

        // The same tag goes in the body and as the request key, so the reply can be matched back
        // to this command.
        Freepp.httpKit.doCommand(getTag(), getApiType(), apiHost, requestBody, HttpKit.THREAD_TYPE_SINGLE);

        return getTag();
    }

    @Override
    protected boolean needTokenCheck() {
        return false;
    }
}
