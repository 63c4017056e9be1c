/*
 * Represents a remark-added push event. build reads a nested JSON message into a fresh RemarkAdd,
 * and getValueJson writes its info part back out as a JSON fragment. build fills fields level by
 * level and returns early when a nested object is missing, so fields from deeper levels stay null.
 * The top-level time value is kept raw as tid and, when it parses as a UUID, is also turned into a
 * display time.
 */
package com.elvefen.faces.android.push.message;

import com.elvefen.faces.android.utility.DateUtil;

import java.util.UUID;

import org.json.JSONObject;

public class RemarkAdd extends MNT {
    private String origin;
    private String id;
    private String time;
    private String author;
    private String infoType;
    private boolean isPublic;
    private String tid;

    /**
     * A public final instance field rather than a static constant; getEventType returns it.
     */
    public final String eventType = "RemarkAdd";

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

    @Override
    protected MNT build(JSONObject jsonObject) {
        RemarkAdd remarkAdd = new RemarkAdd();
        String pid = jsonObject.optString("pid");
        remarkAdd.setPid(pid);
        JSONObject evtJson = jsonObject.optJSONObject("evt");

        // Each early return keeps what is set so far. For example, a message with a pid but no
        // "evt" yields an object with only pid set, and every other field null.
        if (evtJson == null) {
            return remarkAdd;
        }

        JSONObject valueJson = evtJson.optJSONObject("value");

        if (valueJson == null) {
            return remarkAdd;
        }

        JSONObject infoJson = valueJson.optJSONObject("info");

        if (infoJson == null) {
            return remarkAdd;
        }

        String infoType = infoJson.optString("type");
        remarkAdd.setInfoType(infoType);

        // The nested "value" inside "info" holds the remarked item's id, author and public flag.
        JSONObject imageJson = infoJson.optJSONObject("value");

        if (imageJson == null) {
            return remarkAdd;
        }

        String id = imageJson.optString("id");
        String author = imageJson.optString("author");
        // optBoolean gives false when "public" is absent or cannot be read as a boolean.
        boolean isPublic = imageJson.optBoolean("public");
        remarkAdd.setId(id);
        remarkAdd.setAuthor(author);
        remarkAdd.setPublic(isPublic);
        // The notifier comes from evt.value, one level above info. It is still only read when
        // info.value exists, because of the early return above.
        String notifier = valueJson.optString("notifier");
        remarkAdd.setOrigin(notifier);
        // The top-level "time" must be a UUID string. UUID.fromString throws
        // IllegalArgumentException on "" or any other form; then time stays null.
        String timeId = jsonObject.optString("time");
        remarkAdd.setTid(timeId);

        try {
            UUID uuid = UUID.fromString(timeId);
            String time = DateUtil.convertTimestampToTime(DateUtil.getTimeFromUUID(uuid));
            remarkAdd.setTime(time);
        } catch (IllegalArgumentException e) {
            // Not a UUID string: time stays null.
        }

        return remarkAdd;
    }

    @Override
    public String getValueJson() {
        // Builds the fragment by hand with fixed indentation, for example "info": {"type": "x",
        // "value": {"id": "1", "author": "a", "public": false}}. A string field that was never set
        // is appended as the text null inside the quotes.
        StringBuilder builder = new StringBuilder();
        builder.append("\"info\"").append(":").append(" ").append("{\n          \"type\": \"").append(getInfoType())
                .append("\",\n").append("          \"value\": {\n").append("            \"id\": \"").append(getId())
                .append("\",\n").append("            \"author\": \"").append(getAuthor()).append("\",\n")
                .append("            \"public\": ").append(isPublic()).append("\n          }\n        }");

        return builder.toString();
    }

    @Override
    public String getEventType() {
        return eventType;
    }
}
