/*
 * A comment object comes either from parseComment, which fills the server fields and marks the
 * comment accepted, or from the setters. After parsing, momentId, id and isPrivate keep their
 * defaults until the caller sets them.
 */
package com.elvefen.faces.android.entity.moment;

import com.elvefen.faces.android.utility.DateUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * A comment on a moment, one row of the comments table. replyTo holds the profile id the comment
 * answers (empty for a plain comment); commentStatus is -1 until the server accepts the comment and
 * gives it a commentId.
 */
public class Comment implements Serializable {
    private static final long serialVersionUID = 1L;

    private int id;
    private String momentId;
    private String commentId;
    private long createTime;
    private String author;
    private String replyTo;
    private String msg;
    private int isPrivate;
    /**
     * Starts at -1, so a comment built with setters counts as not yet accepted until its status is
     * changed.
     */
    private int commentStatus = -1;

    /**
     * Builds a comment from one entry of a moment's commentList.comments array; a comment that comes
     * from the server is accepted (status 1). The moment id is set by the caller.
     */
    public static Comment parseComment(JSONObject obj) throws JSONException {
        Comment comment = new Comment();
        comment.setCommentStatus(1);
        // optString returns "" for a missing key, so an absent cmtId, author or dst becomes an
        // empty string, never null.
        comment.setCommentId(obj.optString("cmtId"));
        comment.setAuthor(obj.optString("author"));
        comment.setReplyTo(obj.optString("dst"));
        // getJSONObject throws JSONException when content is missing, so a comment without it
        // fails the whole parse. A missing msg inside content only gives "".
        comment.setMsg(obj.getJSONObject("content").optString("msg"));
        // DateUtil converts the server's time text into the long kept in createTime.
        comment.setCreateTime(DateUtil.convertTimeToTimestamp(obj.optString("time")));
        return comment;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getMomentId() {
        return momentId;
    }

    public void setMomentId(String momentId) {
        this.momentId = momentId;
    }

    public String getCommentId() {
        return commentId;
    }

    public void setCommentId(String commentId) {
        this.commentId = commentId;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getReplyTo() {
        return replyTo;
    }

    public void setReplyTo(String replyTo) {
        this.replyTo = replyTo;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    /**
     * 1 when the comment is private, else 0 (the is_private column).
     */
    public int isPrivate() {
        // Named like a boolean test but returns the raw int; callers that want a boolean use
        // isPrivateBool.
        return isPrivate;
    }

    /** As Moment.isPrivateBool: any value above zero is private. */
    public boolean isPrivateBool() {
        return isPrivate > 0;
    }

    /**
     * Stores the value unchanged, so a value such as 2 still reads as private through
     * isPrivateBool.
     */
    public void setPrivate(int isPrivate) {
        this.isPrivate = isPrivate;
    }

    public int getCommentStatus() {
        return commentStatus;
    }

    public void setCommentStatus(int commentStatus) {
        this.commentStatus = commentStatus;
    }
}
