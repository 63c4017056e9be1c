/*
 * Builds a PFL request that changes a group's name and public flag. The group is addressed by its
 * group id and the request is sent with the given pid, wrapped with the client id, this command's
 * tag, and the stored user id and token.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.entity.nim.Group;
import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Util;

import org.json.JSONObject;

/**
 * set group command for OpenAPI, this command will update group information.
 */
public class SetGroup extends Command {
    private String pid;

    private Group group;

    public SetGroup(String pid, Group group) {
        super();
        this.pid = pid;
        this.group = group;
    }

    @Override
    public JSONObject buildCommand() {
        try {
            // A null group throws inside the try block, and the method returns null as it does for
            // any other exception.
            JSONObject result = new JSONObject();
            result.put("uid", Freepp.getConfig().getString("key.user.id", ""));
            result.put("tok", Freepp.getConfig().getString("key.token", ""));

            // group setting value
            JSONObject value_setting = new JSONObject();
            value_setting.put("name", group.getGroupName());
            value_setting.put("public", group.isPublic());

            JSONObject value = new JSONObject();
            // Only name and public go into the setting; no other group field is read here.
            value.put("gid", group.getGroupId());
            value.put("setting", value_setting);

            JSONObject cmd = new JSONObject();
            cmd.put("type", "SetGroup");
            cmd.put("value", value);

            JSONObject req_value = new JSONObject();
            req_value.put("cid", Util.getClientID(Freepp.context));
            req_value.put("tag", this.getTag());
            req_value.put("pid", pid);
            req_value.put("cmd", cmd);

            JSONObject req = new JSONObject();
            req.put("type", "PFL");
            req.put("value", req_value);

            result.put("req", req);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String getType() {
        return SetGroup.class.getSimpleName();
    }

    @Override
    public int getApiType() {
        return HttpUiMessage.TYPE_SET_GROUP;
    }
}
