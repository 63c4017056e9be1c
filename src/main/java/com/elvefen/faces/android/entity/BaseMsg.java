/*
 * Chat message record that can be copied, passed between Android components as a Parcelable, and
 * indexed. Identity rests on msgSerialNum alone: getKey, equals and hashCode all use it, so two
 * instances with the same serial number count as one message whatever their other fields. The copy
 * constructor and the parcel round trip each move a fixed set of public fields. Both leave
 * process, isForwardMsg and the private service and group flags at their defaults, and the parcel
 * also drops alarm.
 */
package com.elvefen.faces.android.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.elvefen.faces.android.db.dao.Indexable;

public class BaseMsg implements Indexable, Parcelable {
	public long id;
	public String convId;
	public String msgSerialNum;
	public String senderNumber;
	public String senderFreePPID;
	public String server;

	public String mime;
	public int direction;
	public int status;

	public String content;
	public long fileSize;
	public long duration;

	public String fileName;
	public long msgTime;
	public long msgCreateTime;

	public String filePath;
	public String thumbPath;

	public int type = -1;
	public int isDoodle = -1;

	public long alarm;

	public String forwardID;
	public String forward;
	public int readStatus = -1;

	public int process = 0;
	public boolean isForwardMsg = false;

	/**
	 * Set only through setServiceMsg and setGroupMsg and never copied or parcelled, so callers
	 * must set them again on a copy.
	 */
	private boolean isService;
	private boolean isGroup;

	/**
	 * Strings are shared rather than duplicated; String is immutable, so changing a field on one
	 * message does not affect the other.
	 */
	public BaseMsg(final BaseMsg srcMsg) {
		id = srcMsg.id;
		this.convId = srcMsg.convId;
		msgSerialNum = srcMsg.msgSerialNum;
		senderNumber = srcMsg.senderNumber;
		senderFreePPID = srcMsg.senderFreePPID;

		server = srcMsg.server;

		mime = srcMsg.mime;

		direction = srcMsg.direction;
		status = srcMsg.status;

		content = srcMsg.content;
		fileSize = srcMsg.fileSize;
		duration = srcMsg.duration;

		fileName = srcMsg.fileName;
		msgTime = srcMsg.msgTime;
		msgCreateTime = srcMsg.msgCreateTime;

		filePath = srcMsg.filePath;
		thumbPath = srcMsg.thumbPath;

		type = srcMsg.type;
		isDoodle = srcMsg.isDoodle;

		readStatus = srcMsg.readStatus;

		alarm = srcMsg.alarm;

		forwardID = srcMsg.forwardID;
		forward = srcMsg.forward;
	}

	public BaseMsg() {
	}

	public void setServiceMsg(boolean isService) {
		this.isService = isService;
	}

	public boolean isServiceMsg() {
		return isService;
	}

	public void setGroupMsg(boolean isGroup) {
		this.isGroup = isGroup;
	}

	public boolean isGroupMsg() {
		return isGroup;
	}

	@Override
	public String toString() {
		return "BaseMsg [id=" + id + ", convId=" + convId + ", msgSerialNum=" + msgSerialNum + ", senderNumber="
				+ senderNumber + ", senderFreePPID=" + senderFreePPID + ", server=" + server + ", mime=" + mime
				+ ", direction=" + direction + ", status=" + status + ", content=" + content + ", fileSize="
				+ fileSize + ", duration=" + duration + ", fileName=" + fileName + ", msgTime=" + msgTime
				+ ", msgCreateTime=" + msgCreateTime + ", filePath=" + filePath + ", thumbPath=" + thumbPath + ", type="
				+ type + ", isDoodle=" + isDoodle + ", alarm=" + alarm + ", forwardID=" + forwardID + ", forward="
				+ forward + "]";
	}

	@Override
	public String getKey() {
		return msgSerialNum;
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so the content flags are 0.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order is the wire format: createFromParcel must read the same 22 values, with
		// the same types and in the same order, or every later field is misread.
		dest.writeLong(id);
		dest.writeString(convId);
		dest.writeString(msgSerialNum);
		dest.writeString(senderNumber);
		dest.writeString(senderFreePPID);
		dest.writeString(server);
		dest.writeString(mime);
		dest.writeInt(direction);
		dest.writeInt(status);
		dest.writeString(content);
		dest.writeLong(fileSize);
		dest.writeLong(duration);
		dest.writeString(fileName);
		dest.writeLong(msgTime);
		dest.writeLong(msgCreateTime);
		dest.writeString(filePath);
		dest.writeString(thumbPath);
		dest.writeInt(type);
		dest.writeInt(isDoodle);
		dest.writeInt(readStatus);
		dest.writeString(forwardID);
		dest.writeString(forward);
	}

	/**
	 * Rebuilds a message through the no-arg constructor, so fields absent from the parcel keep
	 * their declared defaults, for example process 0 and both flags false.
	 */
	public static final Parcelable.Creator<BaseMsg> CREATOR = new Parcelable.Creator<BaseMsg>() {
		@Override
		public BaseMsg createFromParcel(Parcel source) {
			BaseMsg msg = new BaseMsg();
			msg.id = source.readLong();
			msg.convId = source.readString();
			msg.msgSerialNum = source.readString();
			msg.senderNumber = source.readString();
			msg.senderFreePPID = source.readString();
			msg.server = source.readString();
			msg.mime = source.readString();
			msg.direction = source.readInt();
			msg.status = source.readInt();
			msg.content = source.readString();
			msg.fileSize = source.readLong();
			msg.duration = source.readLong();
			msg.fileName = source.readString();
			msg.msgTime = source.readLong();
			msg.msgCreateTime = source.readLong();
			msg.filePath = source.readString();
			msg.thumbPath = source.readString();
			msg.type = source.readInt();
			msg.isDoodle = source.readInt();
			msg.readStatus = source.readInt();
			msg.forwardID = source.readString();
			msg.forward = source.readString();
			return msg;
		}

		@Override
		public BaseMsg[] newArray(int size) {
			return new BaseMsg[size];
		}
	};

	@Override
	public boolean equals(Object o) {
		if (o == null)
			return false;
		else if (this == o)
			return true;
		else if (this.getClass() != o.getClass())
			return false;
		final BaseMsg msg = (BaseMsg) o;
		return msgSerialNum.equals(msg.msgSerialNum);
	}

	@Override
	public int hashCode() {
		// A null serial number hashes to 0; otherwise the hash is the serial number's own hash,
		// matching the key that equals compares.
		return msgSerialNum == null ? 0 : msgSerialNum.hashCode();
	}
}
