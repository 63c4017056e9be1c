/*
 * Builds the GetPwSalt JSON command for one typed ID and hands it to the shared HTTP kit for the
 * sys path, skipping the token check. doCommand builds the JSON first and sends it only if
 * building worked, returning either an error code or the command's tag.
 */
package com.elvefen.faces.android.http;

import com.elvefen.faces.android.http.command.Command;
import com.elvefen.faces.android.http.object.ID;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Util;

import org.json.JSONObject;

public class GetPwSalt extends Command {

    private ID mId;

    public GetPwSalt(ID id) {
        this.apiHost = HttpApi.NEW_IM_SYS;
        mId = id;
    }

    public GetPwSalt(String type, String id) {
        this(new ID(type, id));
    }

    @Override
    public JSONObject buildCommand() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("cid", Util.getClientID(Freepp.context));
            jsonObject.put("tag", this.getTag());

            JSONObject value_id = new JSONObject();
            value_id.put("type", mId.getType());
            value_id.put("id", mId.getId());

            JSONObject value = new JSONObject();
            value.put("id", value_id);

            JSONObject cmd = new JSONObject();
            cmd.put("type", "GetPwSalt");
            cmd.put("value", value);

            jsonObject.put("cmd", cmd);
            return jsonObject;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public String getType() {
        return GetPwSalt.class.getSimpleName();
    }

    @Override
    protected int doCommand() {
        JSONObject cmd = buildCommand();
        if (null == cmd) {
            return Command.COMMAND_ERROR_JSON_FORMAT;
        } else {
            // Sent with THREAD_TYPE_SINGLE; the same tag goes into the JSON and into this call,
            // and is returned.
            Freepp.httpKit.doCommand(this.getTag(), this.getApiType(), this.apiHost, cmd, HttpKit.THREAD_TYPE_SINGLE);
            return this.getTag();
        }
    }

    @Override
    public int getApiType() {
        return HttpUiMessage.TYPE_GET_PWSALT;
    }

    @Override
    protected boolean needTokenCheck() {
        return false;
    }
}
