/*
 * Models one moment: its message, author and owner ids, times, integer flags, and owned lists of
 * attachments, comments and like remarks. parseMoment builds a moment from a JSON object and
 * returns null on any JSONException. It reads identity fields from value.mnt.value, the text and
 * attachment from value.content, comments from value.commentList.comments and likes from
 * value.remarkLists.Like.pids. The list getters return new LinkedList copies and the list setters
 * clear and refill the moment's own lists, so the stored lists change only through the setters.
 * Some flags have two views over one field: isPrivate and isPrivateBool share isPrivate, and
 * isLike and getIsRemarked share isLike.
 */
package com.elvefen.faces.android.entity.moment;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Moment extends BaseMoment implements Serializable {

    private static final long serialVersionUID = 5332071594950781578L;

    private int id;
    private String momentId;
    private String originId;
    private String ownerId;
    private String author;
    private String createTime;
    private String lastModify;
    private String msg = "";
    private String msgTranslate = "";
    private String relatedIds = "";
    private int isValid = 1;
    private int isPrivate = 0;
    private int hasAttach = 0;
    /**
     * parseMoment stores the number of comments here, not just 0 or 1.
     */
    private int hasComment = 0;
    /**
     * parseMoment stores the number of like pids here when a Like entry is present.
     */
    private int hasRemark = 0;
    private int momentStatus = 1;
    /**
     * These lists belong to the moment; callers get copies and replace the contents only through
     * the setters.
     */
    private List<Attachment> attachList = new LinkedList<>();
    private List<Comment> commentList = new LinkedList<>();
    /**
     * Read as a boolean through isLike and as 1 or 0 through getIsRemarked.
     */
    private boolean isLike = false;
    private List<Remark> remarks = new LinkedList<>();
    private CollopsibaleState curCollableState = CollopsibaleState.DEFAULT;
    private String authorName = "";
    private String publicType = "";
    /**
     * Defaults to true, but parseMoment overwrites it with optBoolean, which gives false when
     * isFriend is missing.
     */
    private boolean isFriend = true;

    public String getMsgTranslate() {
        return msgTranslate;
    }

    public void setMsgTranslate(String msgTranslate) {
        this.msgTranslate = msgTranslate;
    }

    public String getAuthorName() {
        return authorName;
    }

    public void setAuthorName(String authorName) {
        this.authorName = authorName;
    }

    public String getPublicType() {
        return publicType;
    }

    public void setPublicType(String publicType) {
        this.publicType = publicType;
    }

    public boolean isFriend() {
        return isFriend;
    }

    public void setFriend(boolean friend) {
        isFriend = friend;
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

    public String getOriginId() {
        return originId;
    }

    public void setOriginId(String originId) {
        this.originId = originId;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getLastModify() {
        return lastModify;
    }

    public void setLastModify(String lastModify) {
        this.lastModify = lastModify;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getRelatedIds() {
        return relatedIds;
    }

    public void setRelatedIds(String relatedIds) {
        this.relatedIds = relatedIds;
    }

    public int getIsValid() {
        return isValid;
    }

    public void setIsValid(int isValid) {
        this.isValid = isValid;
    }

    public int getHasAttach() {
        return hasAttach;
    }

    public void setHasAttach(int hasAttach) {
        this.hasAttach = hasAttach;
    }

    public int getHasComment() {
        return hasComment;
    }

    public void setHasComment(int hasComment) {
        this.hasComment = hasComment;
    }

    public int getMomentStatus() {
        return momentStatus;
    }

    public void setMomentStatus(int momentStatus) {
        this.momentStatus = momentStatus;
    }

    public List<Attachment> getAttachList() {
        // Changing the returned list does not change the moment; call setAttachList to store
        // changes.
        return new LinkedList<Attachment>(attachList);
    }

    public void setAttachList(List<Attachment> attachList) {
        // Clears, then copies the given items, so passing the result of getAttachList back in is
        // fine. A null argument makes addAll throw a NullPointerException.
        this.attachList.clear();
        this.attachList.addAll(attachList);
    }

    public List<Comment> getCommentList() {
        return new LinkedList<Comment>(commentList);
    }

    public void setCommentList(List<Comment> commentList) {
        this.commentList.clear();
        this.commentList.addAll(commentList);
    }

    public boolean isLike() {
        return isLike;
    }

    /**
     * Gives 1 when liked and 0 otherwise, the integer form of isLike.
     */
    public int getIsRemarked() {
        return isLike ? 1 : 0;
    }

    public void setLike(boolean like) {
        isLike = like;
    }

    public void setIsRemarked(int isLike) {
        // Any positive value counts as liked; zero and negatives clear the flag.
        if (isLike > 0) {
            this.isLike = true;
        } else {
            this.isLike = false;
        }
    }

    public CollopsibaleState getCurCollableState() {
        return curCollableState;
    }

    public void setCurCollableState(CollopsibaleState curCollableState) {
        this.curCollableState = curCollableState;
    }

    public int getHasRemark() {
        return hasRemark;
    }

    public void setHasRemark(int hasRemark) {
        this.hasRemark = hasRemark;
    }

    public List<Remark> getRemarks() {
        return new LinkedList<Remark>(remarks);
    }

    public void setRemarks(List<Remark> remarks) {
        this.remarks.clear();
        this.remarks.addAll(remarks);
    }

    /**
     * Returns the raw integer. isPrivateBool treats any positive value as private, so 2 also
     * counts as private.
     */
    public int isPrivate() {
        return isPrivate;
    }

    public boolean isPrivateBool() {
        return isPrivate > 0;
    }

    public void setPrivate(int isPrivate) {
        this.isPrivate = isPrivate;
    }

    /**
     * Stores only 1 or 0, whatever integer was there before.
     */
    public void setIsPrivateBool(boolean isPrivate) {
        if (isPrivate) {
            this.isPrivate = 1;
        } else {
            this.isPrivate = 0;
        }
    }

    public enum CollopsibaleState {
        DEFAULT, NORMAL, SHRINKUP, SPREAD
    }

    /**
     * profileId is the viewing user's id, checked against the like pids; ownerId is copied as is.
     * A missing value, value.mnt, mnt.value, value.content, value.commentList or value.remarkLists
     * object throws inside the try, so the method returns null.
     */
    public static Moment parseMoment(String profileId, String ownerId, JSONObject obj) {
        try {
            Moment moment = new Moment();
            JSONObject value = obj.getJSONObject("value");
            JSONObject mnt = value.getJSONObject("mnt");


            // 状态固定为 1
            moment.setMomentStatus(1);
            // optString yields an empty string when msg is absent, but a missing content object
            // ends the parse with null.
            moment.setMsg(value.getJSONObject("content").optString("msg"));
            // 创建时间
            moment.setCreateTime(obj.getJSONObject("value").optString("time"));
            // momentID
            moment.setMomentId(mnt.getJSONObject("value").optString("id"));
            // 本人ID
            moment.setAuthor(mnt.getJSONObject("value").optString("author"));
            // 本人ID
            moment.setOriginId(mnt.getJSONObject("value").optString("author"));
            // 作者姓名
            moment.setAuthorName(mnt.getJSONObject("value").optString("authorName"));
            // 分享类型
            String type = mnt.getJSONObject("value").optString("publicType");
            // A missing or empty publicType falls back to "friend".
            moment.setPublicType(TextUtils.isEmpty(type) ? "friend" : type);
            // 是否是好友
            moment.setFriend(mnt.getJSONObject("value").optBoolean("isFriend"));

            // ownerID
            moment.setOwnerId(ownerId);
            // 是否私密
            moment.setIsPrivateBool(!mnt.getJSONObject("value").optBoolean("public"));
            // 是否有效
            moment.setIsValid(1);

            //附件解析
            if (value.getJSONObject("content").has("attachment")) {
                // Runs only when content has an attachment key. The moment itself is passed in and
                // the return value is not used.
                Attachment.parseAttachment(moment, value.getJSONObject("content").getJSONObject("attachment"));
            }

            // Collected in local lists and copied into the moment only when non-empty.
            List<Comment> commentList = new ArrayList<>();
            List<Remark> remarkList = new ArrayList<>();
            //处理所有comments
            JSONArray jsonArray = value.getJSONObject("commentList").optJSONArray("comments");
            // A missing or empty comments array leaves hasComment at 0; an array of three comments
            // sets it to 3.
            if (jsonArray != null && jsonArray.length() > 0) {
                moment.setHasComment(jsonArray.length());
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject commentObj = jsonArray.getJSONObject(i);
                    Comment comment = Comment.parseComment(commentObj);
                    // parseComment sees only the comment object, so each comment is stamped here
                    // with this moment's id.
                    comment.setMomentId(moment.getMomentId());
                    commentList.add(comment);
                }
            } else {
                moment.setHasComment(0);
            }

            //处理所有remark
            JSONObject remarkObj = value.getJSONObject("remarkLists");
            // A missing Like entry leaves hasRemark at its default of 0 and adds no remarks.
            if (remarkObj.has("Like")) {
                JSONObject likeObj = remarkObj.getJSONObject("Like");
                if (likeObj != null) {
                    // Once Like is present, pids is required; without it the whole parse returns
                    // null.
                    JSONArray likeArray = likeObj.getJSONArray("pids");
                    moment.setHasRemark(likeArray.length());
                    // Walks the array backwards, so pids [a, b, c] are stored as remarks c, b, a.
                    for (int i = likeArray.length() - 1; i >= 0; i--) {
                        Remark remark = new Remark();
                        remark.setMomentId(moment.getMomentId());
                        remark.setPid(likeArray.optString(i));
                        // The moment is marked liked when any pid equals the viewer's profileId.
                        if (likeArray.optString(i).equals(profileId)) {
                            moment.setLike(true);
                        }
                        remark.setType("Like");
                        remarkList.add(remark);
                    }
                } else {
                    moment.setHasRemark(0);
                }
            }

            // When there are no comments, the new moment keeps its empty list.
            if (commentList.size() > 0) {
                moment.setCommentList(commentList);
            }

            if (remarkList.size() > 0) {
                moment.setRemarks(remarkList);
            }
            return moment;
        } catch (JSONException e) {
            return null;
        }
    }

    public static long getSerialVersionUID() {
        return serialVersionUID;
    }
}
