/*
 * Parses a pushed "modify" message. build reads the nested "body" object (type, value) and "info"
 * object (src, dst, mid), plus the top-level mid, pid and time. Body and Info start as fresh
 * objects, so build fills them through the getters without null checks. Time stays as raw text.
 * The tags are "MSG" and "modify".
 */
package com.elvefen.faces.android.push.message;

import com.elvefen.faces.android.http.HttpUtil;

import org.json.JSONObject;

public class Modify extends PushMessage {

    /**
     * Created with the message, so build can call getBody().setType directly.
     */
    private Body body = new Body();
    private String mid;
    /**
     * Also created with the message, for the same direct fill through getInfo.
     */
    private Info info = new Info();
    private String pid;
    /**
     * Kept as the raw string from the JSON, unlike the member messages, which store milliseconds.
     */
    private String time;

    public Body getBody() {
        return body;
    }

    public void setBody(Body body) {
        this.body = body;
    }

    public String getMid() {
        return mid;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public Info getInfo() {
        return info;
    }

    public void setInfo(Info info) {
        this.info = info;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public static Modify build(JSONObject modifyJson) {
        Modify modify = new Modify();
        JSONObject bodyJson = HttpUtil.getJsonObject(modifyJson, "body");
        modify.getBody().setType(HttpUtil.getString(bodyJson, "type"));
        modify.getBody().setValue(HttpUtil.getString(bodyJson, "value"));
        // The top-level "mid" is stored here, separate from the "mid" inside info, which goes into
        // Info.
        modify.setMid(HttpUtil.getString(modifyJson, "mid"));
        JSONObject infoJson = HttpUtil.getJsonObject(modifyJson, "info");
        modify.getInfo().setSrc(HttpUtil.getString(infoJson, "src"));
        modify.getInfo().setDst(HttpUtil.getString(infoJson, "dst"));
        modify.getInfo().setMid(HttpUtil.getString(infoJson, "mid"));
        modify.setPid(HttpUtil.getString(modifyJson, "pid"));
        modify.setTime(HttpUtil.getString(modifyJson, "time"));
        return modify;
    }

    @Override
    public String getType() {
        return "MSG";
    }

    @Override
    public String getEventType() {
        return "modify";
    }

    @Override
    public String getJson() {
        return null;
    }

}
