/*
 * Describes one Serializable media attachment of a Moment: remote and local paths, thumbnails,
 * duration, size and an upload flag. parseAttachment turns one JSON attachment block into a list
 * of attachments, stores it on the moment and records the count with setHasAttach.
 * parseAudioDuration converts a duration string into seconds for it.
 */
package com.elvefen.faces.android.entity.moment;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Attachment implements Serializable {
    /**
     * parseAttachment sets MIME_IMAGE directly, while its other branches copy the raw type string.
     */
    public static final String MIME_URL = "url";
    public static final String MIME_IMAGE = "image";
    public static final String MIME_AUDIO = "audio";
    public static final String MIME_VIDEO = "video";
    /**
     * Starts true for every new attachment, including those that parseAttachment builds.
     */
    private boolean m_isNeedUpload = true;

    public boolean isNeedUpload() {
        return m_isNeedUpload;
    }

    public void setNeedUpload(boolean m_isNeedUpload) {
        this.m_isNeedUpload = m_isNeedUpload;
    }

    /**
     * Java serialization checks this id when reading, so stored instances no longer load if it
     * changes.
     */
    private static final long serialVersionUID = 6254298792178187984L;

    private int m_id;
    private String m_momentId;
    private int m_attachId;
    private String m_mine;
    private String m_path;
    private String m_thumbnailImagePath;
    private String m_pathLocal;
    private String m_thumbnailImageLocal;
    private int m_duration;
    private String m_md5;
    private long m_size;
    private String m_createTime;

    public int getId() {
        return m_id;
    }

    public void setId(int m_id) {
        this.m_id = m_id;
    }

    public String getMomentId() {
        return m_momentId;
    }

    public void setMomentId(String m_momentId) {
        this.m_momentId = m_momentId;
    }

    public int getAttachId() {
        return m_attachId;
    }

    public void setAttachId(int m_attachId) {
        this.m_attachId = m_attachId;
    }

    public String getMine() {
        return m_mine;
    }

    public void setMine(String m_mine) {
        this.m_mine = m_mine;
    }

    public String getPath() {
        return m_path;
    }

    public void setPath(String m_path) {
        this.m_path = m_path;
    }

    public String getThumbnailImagePath() {
        return m_thumbnailImagePath;
    }

    public void setThumbnailImagePath(String m_thumbnailImagePath) {
        this.m_thumbnailImagePath = m_thumbnailImagePath;
    }

    public String getPathLocal() {
        return m_pathLocal;
    }

    public void setPathLocal(String m_pathLocal) {
        this.m_pathLocal = m_pathLocal;
    }

    public String getThumbnailImageLocal() {
        return m_thumbnailImageLocal;
    }

    public void setThumbnailImageLocal(String m_thumbnailImageLocal) {
        this.m_thumbnailImageLocal = m_thumbnailImageLocal;
    }

    public int getDuration() {
        return m_duration;
    }

    public void setDuration(int m_duration) {
        this.m_duration = m_duration;
    }

    public String getMd5() {
        return m_md5;
    }

    public void setMd5(String m_md5) {
        this.m_md5 = m_md5;
    }

    public long getSize() {
        return m_size;
    }

    public void setSize(long m_size) {
        this.m_size = m_size;
    }

    public String getCreateTime() {
        return m_createTime;
    }

    public void setCreateTime(String m_createTime) {
        this.m_createTime = m_createTime;
    }

    /**
     * Expects jsValue to hold an object under "value" and a string under "type"; getJSONObject
     * throws JSONException when "value" is missing or not an object. The moment's id and create
     * time are copied onto each attachment.
     */
    public static void parseAttachment(Moment moment, JSONObject jsValue) throws JSONException {
        JSONObject jsAttachment = jsValue.getJSONObject("value");
        String attachType = jsValue.optString("type");
        List<Attachment> attachList = new ArrayList<Attachment>();
        Attachment attachment = null;
        // "tar" means several images, with the url and thumbnail arrays read at the same index.
        // For example, url [a, b] and thumbnail [ta, tb] give two image attachments with attach
        // ids 1 and 2, then setHasAttach(2). A thumbnail array shorter than url makes getString
        // throw.
        if (attachType.equals("tar")) {
            JSONArray jsAttachmentUrls = jsAttachment.getJSONArray("url");
            JSONArray jsAttachThumbnails = jsAttachment.getJSONArray("thumbnail");
            for (int i = 0; i < jsAttachmentUrls.length(); i++) {
                attachment = new Attachment();
                attachment.setMine(MIME_IMAGE);
                attachment.setMomentId(moment.getMomentId());
                attachment.setPath(jsAttachmentUrls.getString(i));
                attachment.setThumbnailImagePath(jsAttachThumbnails.getString(i));
                attachment.setAttachId(i + 1);
                attachment.setCreateTime(moment.getCreateTime());
                attachList.add(attachment);
            }
            // An empty url array gives an empty list and a count of 0.
            moment.setHasAttach(jsAttachmentUrls.length());
        } else if (attachType.equals(MIME_VIDEO)) {
            attachment = new Attachment();
            attachment.setMomentId(moment.getMomentId());
            // "url" holds "videoUrl,thumbnailUrl"
            String jsVideoStr = jsAttachment.optString("url");
            String videoUrl = "";
            String thumbnailUrl = "";
            if (!TextUtils.isEmpty(jsVideoStr)) {
                // Only an exact two-part split is used. "v.mp4,t.jpg" gives path v.mp4 and
                // thumbnail t.jpg, while a single part or three parts leave both empty.
                String[] jsVideostrArr = jsVideoStr.split(",");
                if (jsVideostrArr.length == 2) {
                    videoUrl = jsVideostrArr[0];
                    thumbnailUrl = jsVideostrArr[1];
                }
            }
            attachment.setPath(videoUrl);
            attachment.setThumbnailImagePath(thumbnailUrl);

            attachment.setMine(jsValue.optString("type"));
            // A separate "thumbnail" key wins over the thumbnail taken from the url string,
            // because it is set afterwards.
            if (jsAttachment.has("thumbnail")) {
                attachment.setThumbnailImagePath(jsAttachment.getString("thumbnail"));
            }
            if (jsAttachment.has("duration")) {
                attachment.setDuration(parseAudioDuration(jsAttachment.getString("duration")));
            }
            attachment.setCreateTime(moment.getCreateTime());
            attachList.add(attachment);
            moment.setHasAttach(1);
        } else {
            // Any other type, such as image, audio or url, yields one attachment whose path is the
            // "url" string, or empty if that key is absent.
            attachment = new Attachment();
            attachment.setMomentId(moment.getMomentId());
            attachment.setPath(jsAttachment.optString("url"));
            attachment.setMine(jsValue.optString("type"));
            if (jsAttachment.has("thumbnail")) {
                attachment.setThumbnailImagePath(jsAttachment.getString("thumbnail"));
            }
            if (jsAttachment.has("duration")) {
                attachment.setDuration(parseAudioDuration(jsAttachment.getString("duration")));
            }
            attachment.setCreateTime(moment.getCreateTime());
            attachList.add(attachment);
            moment.setHasAttach(1);
        }
        moment.setAttachList(attachList);
    }

    /**
     * Returns whole seconds from either "m:s" or plain seconds. "2:05" gives 2*60+5 = 125; "125"
     * is split into 2 minutes and 5 seconds and rebuilt as 125. Only the first two colon-separated
     * fields are read, so "1:02:03" gives 62. Non-numeric parts throw NumberFormatException, which
     * parseAttachment does not catch.
     */
    public static int parseAudioDuration(String duration) {
        int minutes;
        int seconds;
        String[] times = duration.split(":");
        if (times.length > 1) {
            String strMinu = times[0];
            String strSec = times[1];
            minutes = Integer.parseInt(strMinu);
            seconds = Integer.parseInt(strSec);
        } else {
            int soureTimes = Integer.parseInt(duration);
            minutes = soureTimes / 60;
            seconds = soureTimes % 60;
        }
        return minutes * 60 + seconds;
    }
}
