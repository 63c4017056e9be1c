/*
 * Builds the request that forwards one existing message, identified by its serial number, to a
 * list of peers. The payload puts mid and peers in a "ForwardMsg" command, places the message's
 * own profile id as pid beside the client id and tag, and wraps everything in a "MSG" envelope
 * under "req". ForwardMsgs creates one instance per message.
 */
package com.elvefen.faces.android.http.command;

import android.text.TextUtils;

import com.elvefen.faces.android.entity.nim.BaseMessage;
import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ForwardMessage extends Command {
    private BaseMessage msg;
    private List<String> peers;

    public ForwardMessage(BaseMessage msg, List<String> peers) {
        this.msg = msg;
        // Peers are copied into a new list, so later changes to the caller's list do not alter
        // this request; a null list throws here.
        this.peers = new ArrayList<>();
        this.peers.addAll(peers);
    }


    @Override
    public JSONObject buildCommand() {
        try {
            JSONObject jo = new JSONObject();

            jo.put("uid", Freepp.getConfig().getString("key.user.id", ""));
            jo.put("tok", Freepp.getConfig().getString("key.token", ""));

            JSONObject cnt = new JSONObject();
            cnt.put("type", msg.getMime());
            if (!TextUtils.isEmpty(msg.getContent())) {
                cnt.put("value", msg.getContent());
            }

            // The peer list becomes a JSON array in its original order, for example ["p1","p2"].
            JSONArray array = new JSONArray(peers);
            JSONObject value = new JSONObject();
            value.put("mid", msg.getMsgSerialNum());
            value.put("peers", array);

            JSONObject cmd = new JSONObject();
            cmd.put("type", "ForwardMsg");
            cmd.put("value", value);

            JSONObject value1 = new JSONObject();
            value1.put("cid", Util.getClientID(Freepp.context));
            value1.put("tag", getTag());
            // The sending profile comes from the message itself, not from a constructor argument.
            value1.put("pid", msg.getMyProfileId());
            value1.put("cmd", cmd);

            JSONObject msgs = new JSONObject();
            msgs.put("type", "MSG");
            msgs.put("value", value1);

            jo.put("req", msgs);

            return jo;
        } catch (Exception e) {
            e.printStackTrace();

            return null;
        }
    }

    @Override
    public String getType() {
        return ForwardMessage.class.getSimpleName();
    }

    @Override
    public int getApiType() {
        return HttpUiMessage.TYPE_FORWARD_MESSAGE;
    }

}
