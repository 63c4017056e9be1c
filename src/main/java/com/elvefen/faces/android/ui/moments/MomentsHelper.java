/*
 * Builds moment and comment entities from the screen's input, stamps them with the current time
 * and profile, and passes each to the MomentsManager singleton. sendMoment and modifyMoment both
 * reset the status to 0 and use createEvent, so a moment and its timeline event carry the same
 * time string. replyMoment chooses between a plain comment request and a reply request, then marks
 * the moment as commented both on the object and through the manager. The methods are static and
 * keep no state of their own.
 */
package com.elvefen.faces.android.ui.moments;

import android.text.TextUtils;

import com.elvefen.faces.android.entity.moment.Attachment;
import com.elvefen.faces.android.entity.moment.Comment;
import com.elvefen.faces.android.entity.moment.Moment;
import com.elvefen.faces.android.entity.nim.TimeLineEvent;
import com.elvefen.faces.android.manager.impl.MomentsManager;
import com.elvefen.faces.android.utility.DateUtil;
import com.elvefen.faces.android.utility.Util;

import java.util.List;

/**
 * Builds the moment, timeline event and comment entities for the moment screens and hands them to
 * MomentsManager, which stores them and sends the commands.
 */
public class MomentsHelper {

    /**
     * A new moment of profileId. publicType is "friend" or "all"; relatedIds is the JSON array of
     * the mentioned profile ids, or null. The moment has status 0 (sending) until the server
     * answers.
     */
    public static Moment sendMoment(String profileId, String publicType, String msg, List<Attachment> attachs, String relatedIds) {
        // One time string is used for createTime, lastModify and the event time, so all three
        // match exactly.
        String now = DateUtil.getCurrentTime();
        Moment moment = new Moment();
        // A new moment is its own origin, owner and author, and all three are the sender's
        // profile.
        moment.setOriginId(profileId);
        moment.setOwnerId(profileId);
        moment.setAuthor(profileId);
        moment.setCreateTime(now);
        moment.setLastModify(now);
        moment.setMsg(msg);
        moment.setPublicType(publicType);
        moment.setMomentStatus(0);
        // A null or empty relatedIds leaves the field unset instead of storing an empty value.
        if (!TextUtils.isEmpty(relatedIds)) {
            moment.setRelatedIds(relatedIds);
        }
        // hasAttach is set to 1 only together with a non-empty list; a null or empty list leaves
        // both as the new object has them.
        if (attachs != null && attachs.size() > 0) {
            moment.setAttachList(attachs);
            moment.setHasAttach(1);
        }
        // The event is built after the moment's fields are filled, because createEvent copies
        // owner, origin, author and publicType from it.
        MomentsManager.getInstance().sendMoment(moment, createEvent(moment, "create", now));
        return moment;
    }

    /**
     * Changes the text (and, when attachs is not null, the attachments) of a moment already on the
     * server.
     */
    public static Moment modifyMoment(Moment moment, String profileId, String msg, List<Attachment> attachs) {
        String now = DateUtil.getCurrentTime();
        // Only the owner is overwritten here; origin and author keep their stored values. A null
        // or empty attachs keeps the old list and flag rather than clearing them.
        moment.setOwnerId(profileId);
        moment.setMsg(msg);
        moment.setLastModify(now);
        moment.setMomentStatus(0);
        if (attachs != null && attachs.size() > 0) {
            moment.setAttachList(attachs);
            moment.setHasAttach(1);
        }
        MomentsManager.getInstance().modifyMoment(moment, createEvent(moment, "modify", now));
        return moment;
    }

    /**
     * Comments on a moment, or answers one of its comments when replyTo is not null. The comment
     * returned is the one stored and sent.
     */
    public static Comment replyMoment(Moment moment, Comment replyTo, String text) {
        Comment comment = new Comment();
        comment.setMomentId(moment.getMomentId());
        comment.setAuthor(Util.getCurrentProfileId());
        comment.setMsg(text);
        // Comment time is epoch milliseconds, unlike the DateUtil string that moments use.
        comment.setCreateTime(System.currentTimeMillis());
        // The comment takes its privacy from the moment: 1 when the moment is private, else 0.
        comment.setPrivate(moment.isPrivateBool() ? 1 : 0);
        if (replyTo != null) {
            // replyTo holds the author of the answered comment, not that comment's id.
            comment.setReplyTo(replyTo.getAuthor());
            // ReplyComment sends this id as the comment answered, then gives the new comment its own.
            comment.setCommentId(replyTo.getCommentId());
            MomentsManager.getInstance().requestReplyComment(Util.getCurrentProfileId(), comment);
        } else {
            MomentsManager.getInstance().requestCommentObject(Util.getCurrentProfileId(), comment);
        }
        // Set on the object and through the manager, so the in-memory moment and the manager's
        // copy agree.
        moment.setHasComment(1);
        MomentsManager.getInstance().setHasComment(moment, 1);
        return comment;
    }

    /**
     * Builds the event for a moment action ("create" or "modify"). It copies owner, origin and
     * author, maps publicType "all" to public and any other value, including "friend" or null, to
     * not public, and marks the event read because the user caused it.
     */
    private static TimeLineEvent createEvent(Moment moment, String action, String time) {
        TimeLineEvent event = new TimeLineEvent();
        event.setType("Moment");
        event.setAction(action);
        event.setTime(time);
        event.setOwner(moment.getOwnerId());
        event.setOrigin(moment.getOriginId());
        event.setMnt_author(moment.getAuthor());
        event.setMnt_public("all".equals(moment.getPublicType()));
        event.setRead(true);
        return event;
    }
}
