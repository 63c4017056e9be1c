/*
 * Builds one PFL request that updates several friends at once, keyed by friend pid, with the same
 * privacy list for each. The list is copied when the command is constructed, so later changes to
 * the caller's list do not alter the request. The nested Alias class pairs a friend pid with the
 * alias to set.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * set friends command for open api. Similar with {@link SetFriend}, we can set
 * several friends' setting at the mean time.
 */
public class SetFriends extends Command {
    private String pid;
    private List<Alias> aliasList;

    public SetFriends(String pid, List<Alias> aliasList) {
        super();
        this.pid = pid;
        this.aliasList = new ArrayList<Alias>();
        this.aliasList.addAll(aliasList);
    }

    @Override
    public JSONObject buildCommand() {
        try {
            JSONObject result = new JSONObject();
            result.put("uid", Freepp.getConfig().getString("key.user.id", ""));
            result.put("tok", Freepp.getConfig().getString("key.token", ""));

            // set the private item, the same for all friends
            JSONArray private_item = new JSONArray();
            private_item.put("MSG");
            private_item.put("MNT");
            private_item.put("INFO");

            // set setting
            JSONObject settings = new JSONObject();

            // Each Alias becomes an entry keyed by its pid, so a repeated pid keeps only the last
            // alias, and an empty list sends an empty settings object. A null pid makes put throw,
            // and the method then returns null.
            for (Alias alias : aliasList) {
                JSONObject property = new JSONObject();
                // One JSONArray instance is shared by every entry; it is filled once above and not
                // changed afterward.
                property.put("privacy", private_item);
                property.put("alias", alias.getAlias());
                settings.put(alias.getPid(), property);
            }

            JSONObject value = new JSONObject();
            value.put("settings", settings);

            JSONObject cmd = new JSONObject();
            cmd.put("type", "SetFriends");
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
        return SetFriends.class.getSimpleName();
    }

    @Override
    public int getApiType() {
        return HttpUiMessage.TYPE_SET_FRIENDS;
    }

    /**
     * Plain holder; the no-argument constructor leaves both fields null until the setters run.
     */
    public static class Alias {
        private String pid;
        private String alias;

        public Alias() {

        }

        public Alias(String pid, String alias) {
            this.pid = pid;
            this.alias = alias;
        }

        public String getPid() {
            return pid;
        }

        public void setPid(String pid) {
            this.pid = pid;
        }

        public String getAlias() {
            return alias;
        }

        public void setAlias(String alias) {
            this.alias = alias;
        }

    }
}
