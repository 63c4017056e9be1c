/*
 * Holds a read receipt: the reading profile's pid, an Info with src, dst and mid, an optional
 * count and client description, and the pid of the receiving profile. build fills these from JSON.
 * The type reported is "MSG" and the event type is "read".
 */
package com.elvefen.faces.android.push.message;

import com.elvefen.faces.android.http.HttpUtil;

import org.json.JSONObject;

public class Read extends PushMessage {

    @SuppressWarnings("unused")
    private static final String TAG = "Read";

    private String pid;
    private Info info;
    private int count;
    private Client client;
    private String myPid;

    /**
     * Info and Client are created up front because build fills them through getInfo and getClient
     * rather than replacing them.
     */
    public Read() {
        info = new Info();
        client =new Client();
    }

    public String getMyPid() {
        return myPid;
    }

    public void setMyPid(String myPid) {
        this.myPid = myPid;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public Info getInfo() {
        return info;
    }

    public void setInfo(Info info) {
        this.info = info;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public Client getClient() {
        return client;
    }

    public void setClient(Client client) {
        this.client = client;
    }

    /**
     * Expects jsonValue shaped like {pid, info:{src, dst, mid}, count?, client:{type, model,
     * ver}?}. The pid argument is stored separately as myPid, not as pid.
     */
    public static Read build(JSONObject jsonValue, String pid) {
        Read read = new Read();
        read.setPid(HttpUtil.getString(jsonValue, "pid"));

        JSONObject jsonInfo = HttpUtil.getJsonObject(jsonValue, "info");
        read.getInfo().setSrc(HttpUtil.getString(jsonInfo, "src"));
        read.getInfo().setDst(HttpUtil.getString(jsonInfo, "dst"));
        read.getInfo().setMid(HttpUtil.getString(jsonInfo, "mid"));

        // Without a "count" key the count stays at 0.
        if (jsonValue.has("count")) {
            read.setCount(HttpUtil.getInt(jsonValue, "count"));
        }

        // Without a "client" key the Client keeps whatever its constructor set.
        if (jsonValue.has("client")) {
            JSONObject jsonClient = HttpUtil.getJsonObject(jsonValue, "client");
            read.getClient().setType(HttpUtil.getString(jsonClient, "type"));
            read.getClient().setModel(HttpUtil.getString(jsonClient, "model"));
            read.getClient().setVer(HttpUtil.getString(jsonClient, "ver"));
        }
        // myPid is an empty string when the receipt arrives over the WebSocket message path, and
        // the record pid when it comes from a fetched event.
        read.setMyPid(pid);
        return read;
    }

    @Override
    public String getEventType() {
        return "read";
    }

    @Override

    public String getJson() {
        // Read has no JSON form and returns null.
        return null;
    }

    @Override
    public String getType() {
        // Reported under the message type "MSG", while getEventType distinguishes it as "read".
        return "MSG";
    }

}
