/*
 * Decodes a comment-added event from a nested JSON payload and can render its details back as an
 * "info" JSON fragment. build reads pid, then walks evt.value.info, info.root and root.value,
 * returning early when any level is absent, so later fields keep their defaults. The time text is
 * derived from the tid only when the whole path is present.
 */
package com.elvefen.faces.android.push.message;

import com.elvefen.faces.android.utility.DateUtil;

import java.util.UUID;

import org.json.JSONObject;

public class CommentAdd extends MNT {
    protected String cmtId;
    protected String origin;

    protected String rootType;
    protected String rootId;
    protected String rootAuthor;
    protected boolean isPublic;
    public final String eventType = "CommentAdd";

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getTid() {
        return tid;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    private String time;
    private String tid;

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public String getCmtId() {
        return cmtId;
    }

    public void setCmtId(String cmtId) {
        this.cmtId = cmtId;
    }

    public boolean isPublic() {
        return isPublic;
    }

    public void setPublic(boolean aPublic) {
        isPublic = aPublic;
    }

    public String getRootAuthor() {
        return rootAuthor;
    }

    public void setRootAuthor(String rootAuthor) {
        this.rootAuthor = rootAuthor;
    }

    public String getRootId() {
        return rootId;
    }

    public void setRootId(String rootId) {
        this.rootId = rootId;
    }

    public String getRootType() {
        return rootType;
    }

    public void setRootType(String rootType) {
        this.rootType = rootType;
    }

    @Override
    public String getValueJson() {

        // The fragment begins with the "info" key and has no enclosing braces. "public" is written
        // as a bare true or false, while every other value is quoted.
        return "\"info\": {" +
                "\n          \"cmtId\": \"" + getCmtId() + "\"," +
                "\n          \"author\": \"" + getOrigin() + "\"," +
                "\n          \"root\": {" +
                "\n            \"type\": \"" + getRootType() + "\"," +
                "\n            \"value\": {" +
                "\n              \"id\": \"" + getRootId() + "\"," +
                "\n              \"author\": \"" + getRootAuthor() + "\"," +
                "\n              \"public\": " + isPublic() +
                "\n            }" +
                "\n          }" +
                "\n        }";
    }

    @Override
    public MNT build(JSONObject data) {
        CommentAdd obj = new CommentAdd();
        // optString yields an empty string for a missing key, so pid is never null here.
        obj.setPid(data.optString("pid"));
        JSONObject evtVal = data.optJSONObject("evt");
        if (evtVal == null) return obj;
        JSONObject evt = evtVal.optJSONObject("value");
        if (evt == null) return obj;
        JSONObject info = evt.optJSONObject("info");
        if (info == null) return obj;

        obj.setCmtId(info.optString("cmtId"));
        obj.setOrigin(info.optString("author"));
        JSONObject root = info.optJSONObject("root");
        if (root == null) return obj;
        obj.setRootType(root.optString("type"));
        JSONObject value = root.optJSONObject("value");
        if (value == null) return obj;

        obj.setRootId(value.optString("id"));
        obj.setRootAuthor(value.optString("author"));
        obj.setPublic(value.optBoolean("public"));

        // tid comes from the top-level "time" key, which is expected to hold a time-based UUID.
        // DateUtil turns that UUID into a timestamp and then into a display string.
        obj.setTid(data.optString("time"));
        // An absent "time" key gives "" here, which UUID.fromString also rejects, so that case
        // ends in the catch as well.
        try {
            obj.setTime(DateUtil.convertTimestampToTime(DateUtil.getTimeFromUUID(UUID.fromString(obj.getTid()))));
        } catch (IllegalArgumentException e) {
            // Not a UUID string: time stays null.
        }
        return obj;
    }

    @Override
    public String getEventType() {
        return eventType;
    }
}
