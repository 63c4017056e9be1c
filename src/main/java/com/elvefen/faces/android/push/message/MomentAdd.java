/*
 * Parses a moment-added notification. build is called on one instance and returns a new one. It
 * reads pid, then walks the event object's value, info and inner value down to id, author, public
 * and publicType. Each missing level ends parsing early and returns the partly filled result. The
 * top-level time is kept as tid and, when it is a UUID, turned into readable time through
 * DateUtil. getValueJson writes the info fields back out as a JSON text fragment.
 */
package com.elvefen.faces.android.push.message;

import com.elvefen.faces.android.utility.DateUtil;

import java.util.UUID;

import org.json.JSONObject;

public class MomentAdd extends MNT {

    private String infoType;
    private String id;
    private String author;
    private boolean isPublic;
    private String origin;
    private String tid;
    private String time;
    private String publicType;

    /**
     * Public constant that getEventType returns.
     */
    public final String eventType = "MomentAdd";

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public String getTid() {
        return tid;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getPublicType() {
        return publicType;
    }

    public void setPublicType(String publicType) {
        this.publicType = publicType;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getInfoType() {
        return infoType;
    }

    public void setInfoType(String infoType) {
        this.infoType = infoType;
    }

    public boolean isPublic() {
        return isPublic;
    }

    public void setPublic(boolean isPublic) {
        this.isPublic = isPublic;
    }

    /**
     * org.json opt methods give "" or false for absent keys instead of throwing, so only a missing
     * nested object stops parsing.
     */
    @Override
    public MNT build(JSONObject json) {
        MomentAdd notification = new MomentAdd();

        notification.setPid(json.optString("pid"));
        // Accepts the event under either "evt" or "event". Parsing stops after pid only when both
        // are absent.
        JSONObject event = json.optJSONObject("evt");
        if (event == null) {
            event = json.optJSONObject("event");
            if (event == null) {
                // The result then carries only pid; every other field stays null or false.
                return notification;
            }
        }
        JSONObject value = event.optJSONObject("value");
        if (value == null) {
            return notification;
        }

        JSONObject info = value.optJSONObject("info");
        if (info == null) {
            return notification;
        }

        // The info type is read before the inner value check, so it is kept even when that value
        // is absent.
        notification.setInfoType(info.optString("type"));
        value = info.optJSONObject("value");
        if (value == null) {
            return notification;
        }
        notification.setId(value.optString("id"));
        notification.setAuthor(value.optString("author"));
        // origin comes from the same "author" key as author, so both hold the same text here.
        notification.setOrigin(value.optString("author"));
        notification.setPublic(value.optBoolean("public"));
        notification.setPublicType(value.optString("publicType"));
        // tid holds the raw top-level time text, and the next step derives readable time from it.
        notification.setTid(json.optString("time"));
        try {
            // UUID.fromString throws IllegalArgumentException for text that is not a UUID,
            // including "" from a missing key. That sends control to the catch.
            notification.setTime(DateUtil.convertTimestampToTime(DateUtil
                    .getTimeFromUUID(UUID.fromString(notification.getTid()))));
        }
        catch (IllegalArgumentException e) {
            notification.setTime(time);
            notification.setTid(id);
        }
        return notification;
    }

    @Override
    public String getValueJson() {
        StringBuilder builder = new StringBuilder();
        builder.append("\"info\": {\n          \"type\": \"").append(getInfoType()).append("\",\n          \"value\": {\n")
                .append("            \"id\": \"").append(getId()).append("\",\n            \"author\": \"")
                .append(getAuthor()).append("\",\n            \"public\": ").append(isPublic()).append("\n          }")
                .append("\n        }");
        return builder.toString();
    }

    @Override
    public String getEventType() {
        return eventType;
    }
}
