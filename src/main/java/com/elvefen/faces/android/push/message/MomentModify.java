package com.elvefen.faces.android.push.message;

import com.elvefen.faces.android.utility.DateUtil;

import java.util.UUID;

import org.json.JSONObject;

/**
 * Parses a moment-modified notification in the same shape as the added one. build returns a new
 * instance filled from pid, then the event object's value, info and inner value, reading id,
 * author, public and publicType. A missing level returns early with the remaining fields unset.
 * The top-level time becomes tid and, for UUID text, a readable time through DateUtil.
 * getValueJson renders the info fields as a JSON text fragment.
 */
public class MomentModify extends MNT {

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
    public final String eventType = "MomentModify";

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
     * Uses org.json opt lookups, which yield "" or false for absent keys, so parsing stops early
     * only when a nested object is missing.
     */
    @Override
    public MNT build(JSONObject json) {
        MomentModify notification = new MomentModify();

        notification.setPid(json.optString("pid"));
        // The event may arrive under "evt" or under "event". With neither present, only pid is
        // set.
        JSONObject event = json.optJSONObject("evt");
        if (event == null) {
            event = json.optJSONObject("event");
            if (event == null) {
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

        // Read before the inner value check, so the info type is kept even when that value is
        // missing.
        notification.setInfoType(info.optString("type"));
        value = info.optJSONObject("value");
        if (value == null) {
            return notification;
        }
        notification.setId(value.optString("id"));
        notification.setAuthor(value.optString("author"));
        // Both origin and author take the inner "author" key, so they match after a full parse.
        notification.setOrigin(value.optString("author"));
        notification.setPublic(value.optBoolean("public"));
        notification.setPublicType(value.optString("publicType"));
        // The raw top-level time text is stored as tid before any conversion is tried.
        notification.setTid(json.optString("time"));
        try {
            // UUID.fromString throws IllegalArgumentException for non-UUID text, including "" from
            // a missing key. That case jumps to the catch without setting time from the UUID.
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
