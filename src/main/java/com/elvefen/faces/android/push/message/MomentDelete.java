/*
 * Parses a moment-deleted notification. build, called on any instance, returns a new one filled
 * from pid and then the nested "evt", value, info and inner value objects. Unlike the add and
 * modify parsers, it accepts only "evt". It also takes origin from the author on the info object
 * rather than the inner value. A missing level returns the partly filled result, and getValueJson
 * writes type, id, author and public back out as a JSON fragment.
 */
package com.elvefen.faces.android.push.message;

import com.elvefen.faces.android.utility.DateUtil;

import java.util.UUID;

import org.json.JSONObject;

public class MomentDelete extends MNT {

    private String infoType;
    private String id;
    private String author;
    private boolean isPublic;
    private String tid;
    private String origin;
    private String time;
    /**
     * Public constant that getEventType returns.
     */
    public final String eventType = "MomentDelete";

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

    public String getInfoType() {
        return infoType;
    }

    public void setInfoType(String infoType) {
        this.infoType = infoType;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public boolean isPublic() {
        return isPublic;
    }

    public void setPublic(boolean isPublic) {
        this.isPublic = isPublic;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }


    @Override
    protected MNT build(JSONObject json) {
        MomentDelete notification = new MomentDelete();

        notification.setPid(json.optString("pid"));
        JSONObject event = json.optJSONObject("evt");
        // There is no fallback to an "event" key here, so the result then carries only pid.
        if (event == null) {
            return notification;
        }

        JSONObject value = event.optJSONObject("value");
        if (value == null) {
            return notification;
        }

        JSONObject info = value.optJSONObject("info");
        if (info == null) {
            return notification;
        }
        // origin is read from info's own "author", before the inner value check, so it is kept
        // even when that value is missing.
        notification.setOrigin(info.optString("author"));
        notification.setInfoType(info.optString("type"));
        value = info.optJSONObject("value");
        if (value == null) {
            return notification;
        }
        notification.setId(value.optString("id"));
        // This author comes from the inner value object and may differ from origin.
        notification.setAuthor(value.optString("author"));
        notification.setPublic(value.optBoolean("public"));
        // The top-level "time" is a UUID string whose embedded timestamp gives the readable time.
        // A non-UUID value leaves time null.
        notification.setTid(json.optString("time"));
        try {
            notification.setTime(DateUtil.convertTimestampToTime(DateUtil.getTimeFromUUID(UUID.fromString(notification
                    .getTid()))));
        } catch (IllegalArgumentException e) {
            // Not a UUID string: time stays null.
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
