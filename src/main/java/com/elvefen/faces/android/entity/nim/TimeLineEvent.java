/*
 * Turns one of four push messages (a comment, a new moment, a modified moment or a remark) into a
 * single timeline entry. Each message constructor copies the sender, time and origin, along with
 * the moment the event concerns, and then stamps the action. The entry can be rebuilt across an
 * Android Parcel. Its key for indexed storage is its tid.
 */
package com.elvefen.faces.android.entity.nim;

import android.os.Parcel;
import android.os.Parcelable;

import com.elvefen.faces.android.db.dao.Indexable;
import com.elvefen.faces.android.push.message.CommentAdd;
import com.elvefen.faces.android.push.message.MomentAdd;
import com.elvefen.faces.android.push.message.MomentModify;
import com.elvefen.faces.android.push.message.RemarkAdd;

public class TimeLineEvent implements Parcelable, Indexable
{
    /**
     * Candidate values for the action field; the message constructors assign Create, Comment or
     * Remark.
     */
    public static String    TYPE_CREATE         = "Create";
    public static String    TYPE_DELETE         = "Delete";
    public static String    TYPE_TAG            = "Tag";
    public static String    TYPE_COMMENT        = "Comment";
    public static String    TYPE_REMARK         = "Remark";

    /**
     * Every string starts as "" so a bare instance has no null text; a later setter call or a
     * Parcel read can still put null here.
     */
    private String          tid                 = "";
    private String          time                = "";
    private String          owner               = "";
    private String          origin              = "";
    private String          action              = "";
    private String          type                = "";
    private String          mnt_id              = "";
    private String          mnt_author          = "";
    private boolean         mnt_public          = false;
    private boolean         isRead              = false;

    public TimeLineEvent()
    {
    }

    /**
     * The moment fields come from the comment's root (getRootId, getRootAuthor, getRootType), so
     * mnt_id names the moment being commented on, not the comment itself.
     */
    public TimeLineEvent(CommentAdd commentAdd)
    {
        this.tid = commentAdd.getTid();
        this.time = commentAdd.getTime();
        this.owner = commentAdd.getPid();
        this.origin = commentAdd.getOrigin();
        this.mnt_id = commentAdd.getRootId();
        this.mnt_author = commentAdd.getRootAuthor();
        this.mnt_public = commentAdd.isPublic();
        this.type = commentAdd.getRootType();
        this.action = TYPE_COMMENT;
    }

    /**
     * Here the moment fields come from the message's own id, author and info type, because the
     * message is the moment.
     */
    public TimeLineEvent(MomentAdd momentAdd)
    {
        this.tid = momentAdd.getTid();
        this.time = momentAdd.getTime();
        this.owner = momentAdd.getPid();
        this.origin = momentAdd.getOrigin();
        this.mnt_id = momentAdd.getId();
        this.mnt_author = momentAdd.getAuthor();
        this.mnt_public = momentAdd.isPublic();
        this.type = momentAdd.getInfoType();
        this.action = TYPE_CREATE;
    }

    /**
     * Copies the same fields as the MomentAdd constructor; only the source message type differs.
     */
    public TimeLineEvent(MomentModify momentModify)
    {
        this.tid = momentModify.getTid();
        this.time = momentModify.getTime();
        this.owner = momentModify.getPid();
        this.origin = momentModify.getOrigin();
        this.mnt_id = momentModify.getId();
        this.mnt_author = momentModify.getAuthor();
        this.mnt_public = momentModify.isPublic();
        this.type = momentModify.getInfoType();
        this.action = TYPE_CREATE;
    }

    /**
     * Like the moment constructors, this reads the id, author and info type directly from the
     * remark message.
     */
    public TimeLineEvent(RemarkAdd remarkAdd)
    {
        this.tid = remarkAdd.getTid();
        this.time = remarkAdd.getTime();
        this.owner = remarkAdd.getPid();
        this.origin = remarkAdd.getOrigin();
        this.mnt_id = remarkAdd.getId();
        this.mnt_author = remarkAdd.getAuthor();
        this.mnt_public = remarkAdd.isPublic();
        this.type = remarkAdd.getInfoType();
        this.action = TYPE_REMARK;
    }

    public String getTid()
    {
        return tid;
    }

    public void setTid(String tid)
    {
        this.tid = tid;
    }

    public String getTime()
    {
        return time;
    }

    public void setTime(String time)
    {
        this.time = time;
    }

    public String getOwner()
    {
        return owner;
    }

    public void setOwner(String owner)
    {
        this.owner = owner;
    }

    public String getOrigin()
    {
        return origin;
    }

    public void setOrigin(String origin)
    {
        this.origin = origin;
    }

    public String getAction()
    {
        return action;
    }

    public void setAction(String action)
    {
        this.action = action;
    }

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public String getMnt_id()
    {
        return mnt_id;
    }

    public void setMnt_id(String mnt_id)
    {
        this.mnt_id = mnt_id;
    }

    public String getMnt_author()
    {
        return mnt_author;
    }

    public void setMnt_author(String mnt_author)
    {
        this.mnt_author = mnt_author;
    }

    public boolean getMnt_public()
    {
        return mnt_public;
    }

    public void setMnt_public(boolean mnt_public)
    {
        this.mnt_public = mnt_public;
    }

    public boolean isRead()
    {
        return isRead;
    }

    public void setRead(boolean isRead)
    {
        this.isRead = isRead;
    }

    /**
     * The tid is the whole key, so two events with the same tid produce the same key.
     */
    @Override
    public String getKey()
    {
        return this.tid;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The write order here must stay identical to the read order in the Parcel constructor;
        // swapping two strings would silently swap their values on the other side.
        dest.writeString(this.tid);
        dest.writeString(this.time);
        dest.writeString(this.owner);
        dest.writeString(this.origin);
        dest.writeString(this.action);
        dest.writeString(this.type);
        dest.writeString(this.mnt_id);
        dest.writeString(this.mnt_author);

        // Each boolean travels as one byte, 1 for true and 0 for false.
        if (this.mnt_public)
        {
            dest.writeByte((byte) 1);
        }
        else
        {
            dest.writeByte((byte) 0);
        }

        if (this.isRead)
        {
            dest.writeByte((byte) 1);
        }
        else
        {
            dest.writeByte((byte) 0);
        }
    }
    
    /**
     * Reads back in write order: eight strings, then two bytes. Any byte above 0 becomes true, so
     * a written 1 gives true and a written 0 gives false.
     */
    protected TimeLineEvent(Parcel in)
    {
        this.tid = in.readString();
        this.time = in.readString();
        this.owner = in.readString();
        this.origin = in.readString();
        this.action = in.readString();
        this.type = in.readString();
        this.mnt_id = in.readString();
        this.mnt_author = in.readString();
        this.mnt_public = in.readByte() > 0 ? true : false ;
        this.isRead = in.readByte() > 0 ? true : false ;
    }

    /**
     * Android calls this to rebuild an event from a Parcel, and to size arrays of events.
     */
    public static final Creator<TimeLineEvent> CREATOR = new Creator<TimeLineEvent>()
    {
        public TimeLineEvent createFromParcel(Parcel source)
        {
            return new TimeLineEvent(source);
        }

        public TimeLineEvent[] newArray(int size)
        {
            return new TimeLineEvent[size];
        }
    };
}
