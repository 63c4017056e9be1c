/*
 * A chat message record that can be indexed by serial number, copied, and passed between Android
 * components as a Parcelable. msgSerialNum is the identity used by getKey, equals and hashCode, so
 * two objects with the same serial count as the same message. writeToParcel and CREATOR must list
 * fields in exactly the same order, or every value after the first mismatch is read into the wrong
 * field. Some state is left out of the parcel, the copy constructor and toString, so it resets to
 * defaults whenever a message is copied or sent through a Parcel.
 */
package com.quarovex.freeppmobile.android.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.quarovex.freeppmobile.android.db.dao.Indexable;

public class BaseMsg implements Indexable, Parcelable
{
    public long id;

    /**
     * conversation id associated to the message
     */
    public String convId;

    /**
     * message serial number, used as the message key
     */
    public String msgSerialNum;

    /**
     * sender number
     */
    public String senderNumber;
    public String senderFreePPID;

    public String server;

    /**
     * message mime type. format likes text/plain ...
     */
    public String mime;

    /**
     * message direction. incoming or outgoing
     */
    public int direction;

    /**
     * send status or download status
     */
    public int status;

    /**
     * message content
     */
    public String content;

    /**
     * file size if message has attachment
     */
    public long fileSize;
    public long duration;

    /**
     * file name
     */
    public String fileName;

    /**
     * message time. such as send time for outgoing or receive time for incoming
     */
    public long msgTime;
    public long msgCreateTime;
    

    /**
     * file path
     */
    public String filePath;

    /**
     * thumbnail path
     */
    public String thumbPath;

    /**
     * alarm is copied by the copy constructor but is not written to a Parcel, so it comes back as
     * 0 after unparcelling.
     */
    public long alarm;

    public String forwardID;
    public String forward;

    /**
     * message type. Access the last message to display the last message type in the chat list cell.
     */
    public int type;
    public int isDoodle;

    public int readStatus;
    /**
     * process and isForwardMsg are neither copied nor parcelled, and always start as 0 and false
     * in a new instance.
     */
    public int process = 0;

    /**
     * isService and isGroup are private and reached only through their setters and getters. They
     * are not copied or parcelled, so both read false on any copy or unparcelled message.
     */
    private boolean isService;
    /**
     * if is group message
     */
    private boolean isGroup;
    public boolean isForwardMsg = false;
    
    public BaseMsg()
    {
        // type, isDoodle and readStatus default to -1, meaning not set; a Parcel read overwrites
        // all three.
        this.type = -1;
        this.isDoodle = -1;
        this.readStatus = -1;
        this.process = 0;
        this.isForwardMsg = false;
    }
    
    /**
     * Copies field references one by one without calling the no-arg constructor; process and
     * isForwardMsg still get their field initializer values. For example, a source with process 50
     * yields a copy with process 0.
     */
    public BaseMsg(BaseMsg msg) {
        this.id = msg.id;
        this.convId = msg.convId;
        this.msgSerialNum = msg.msgSerialNum;
        this.senderNumber = msg.senderNumber;
        this.senderFreePPID = msg.senderFreePPID;
        this.server = msg.server;
        this.mime = msg.mime;
        this.direction = msg.direction;
        this.status = msg.status;
        this.content = msg.content;
        this.fileSize = msg.fileSize;
        this.duration = msg.duration;
        this.fileName = msg.fileName;
        this.msgTime = msg.msgTime;
        this.msgCreateTime = msg.msgCreateTime;
        this.filePath = msg.filePath;
        this.thumbPath = msg.thumbPath;
        this.type = msg.type;
        this.isDoodle = msg.isDoodle;
        this.readStatus = msg.readStatus;
        this.alarm = msg.alarm;

        this.forwardID = msg.forwardID;
        this.forward = msg.forward;

    }
    public void setServiceMsg(boolean isService)
    {
        this.isService = isService;
    }

    public boolean isServiceMsg()
    {
        return this.isService;
    }
    
    public void setGroupMsg(boolean isGroup)
    {
        this.isGroup = isGroup;
    }

    public boolean isGroupMsg()
    {
        return this.isGroup;
    }

    @Override
    public String toString()
    {
        // Leaves out readStatus, process, isService, isGroup and isForwardMsg.
        StringBuilder sb = new StringBuilder();
        sb.append("BaseMsg [");
        sb.append("id=").append(id).append(", ");
        sb.append("convId=").append(convId).append(", ");
        sb.append("msgSerialNum=").append(msgSerialNum).append(", ");
        sb.append("senderNumber=").append(senderNumber).append(", ");
        sb.append("senderFreePPID=").append(senderFreePPID).append(", ");
        sb.append("server=").append(server).append(", ");
        sb.append("mime=").append(mime).append(", ");
        sb.append("direction=").append(direction).append(", ");
        sb.append("status=").append(status).append(", ");
        sb.append("content=").append(content).append(", ");
        sb.append("fileSize=").append(fileSize).append(", ");
        sb.append("duration=").append(duration).append(", ");
        sb.append("fileName=").append(fileName).append(", ");
        sb.append("msgTime=").append(msgTime).append(", ");
        sb.append("msgCreateTime=").append(msgCreateTime).append(", ");
        sb.append("filePath=").append(filePath).append(", ");
        sb.append("thumbPath=").append(thumbPath).append(", ");
        sb.append("type=").append(type).append(", ");
        sb.append("isDoodle=").append(isDoodle).append(", ");
        sb.append("alarm=").append(alarm).append(", ");
        sb.append("forwardID=").append(forwardID).append(", ");
        sb.append("forward=").append(forward);
        sb.append("]");
        return sb.toString();
    }

    @Override
    public String getKey()
    {
        // Uses the same serial number that equals compares, so lookups by key agree with equality.
        return msgSerialNum;
    }

    @Override
    public int describeContents()
    {
        // 0 tells Android the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Writes 22 values. The order here is the contract with createFromParcel below: a new
        // field must go at the same position in both methods.
        dest.writeLong(this.id);
        dest.writeString(this.convId);
        dest.writeString(this.msgSerialNum);
        dest.writeString(this.senderNumber);
        dest.writeString(this.senderFreePPID);
        dest.writeString(this.server);
        dest.writeString(this.mime);
        dest.writeInt(this.direction);
        dest.writeInt(this.status);
        dest.writeString(this.content);
        dest.writeLong(this.fileSize);
        dest.writeLong(this.duration);
        dest.writeString(this.fileName);
        dest.writeLong(this.msgTime);
        dest.writeLong(this.msgCreateTime);
        dest.writeString(this.filePath);
        dest.writeString(this.thumbPath);
        dest.writeInt(this.type);
        dest.writeInt(this.isDoodle);
        dest.writeInt(this.readStatus);
        dest.writeString(this.forwardID);
        dest.writeString(this.forward);
    }

    public static final Parcelable.Creator<BaseMsg> CREATOR = new Parcelable.Creator<BaseMsg>()
    {
        @Override
        public BaseMsg createFromParcel(final Parcel source)
        {
            // Starts from the no-arg constructor, so fields not in the parcel keep its defaults;
            // type, isDoodle and readStatus are then overwritten from the stream.
            BaseMsg obj = new BaseMsg();
            obj.id = source.readLong();
            obj.convId = source.readString();
            obj.msgSerialNum = source.readString();
            obj.senderNumber = source.readString();
            obj.senderFreePPID = source.readString();
            obj.server = source.readString();
            obj.mime = source.readString();
            obj.direction = source.readInt();
            obj.status = source.readInt();
            obj.content = source.readString();
            obj.fileSize = source.readLong();
            obj.duration = source.readLong();
            obj.fileName = source.readString();
            obj.msgTime = source.readLong();
            obj.msgCreateTime = source.readLong();
            obj.filePath = source.readString();
            obj.thumbPath = source.readString();
            obj.type = source.readInt();
            obj.isDoodle = source.readInt();
            obj.readStatus = source.readInt();
            obj.forwardID = source.readString();
            obj.forward = source.readString();
            return obj;
        }

        @Override
        public BaseMsg[] newArray(int size)
        {
            return new BaseMsg[size];
        }
    };

    @Override
    public boolean equals(Object o)
    {
        if (null == o)
        {
            return false;
        }
        
        if (this == o)
        {
            return true;
        }

        // getClass rather than instanceof, so a subclass instance never equals a plain BaseMsg
        // even with the same serial number.
        if (getClass() != o.getClass())
        {
            return false;
        }
        
        BaseMsg temp = (BaseMsg) o;    
        // Throws NullPointerException when this message has no msgSerialNum. hashCode below
        // follows the same serial number.
        return msgSerialNum.equals(temp.msgSerialNum);
    }

    @Override
    public int hashCode()
    {
        // A null serial hashes to 0, so hashCode does not throw in the case where equals would.
        return msgSerialNum == null ? 0 : msgSerialNum.hashCode();
    }
}
