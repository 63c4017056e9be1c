/*
 * Mutable holder for two profile ids, a message, an int flag, two long values and a source type.
 * It is carried inside InvitationReceivedProfile and parceled field by field.
 */
package com.elvefen.faces.android.entity.nim;

import android.os.Parcel;
import android.os.Parcelable;

public class InvitationReceivedSetting implements Parcelable {
    private String myProfileId;
    private String friendProfileId;
    private String msg;
    private int isChecked;
    private long ignoreExpiration;
    private long receiveTime;
    private String sourceType;

    /**
     * Parameter order differs from field order: receiveTime comes before isChecked and
     * ignoreExpiration, and sourceType comes last. Callers must follow this signature, not the
     * field list.
     */
    public InvitationReceivedSetting(String myProfileId, String friendProfileId, String msg, long receiveTime,
            int isChecked, long ignoreExpiration, String sourceType) {
        this.myProfileId = myProfileId;
        this.friendProfileId = friendProfileId;
        this.msg = msg;
        this.sourceType = sourceType;
        this.isChecked = isChecked;
        this.ignoreExpiration = ignoreExpiration;
        this.receiveTime = receiveTime;
    }

    /**
     * Leaves the strings null and the numbers 0.
     */
    public InvitationReceivedSetting() {
    }

    /**
     * Reads in writeToParcel's order, which differs from both field and constructor order: the
     * first three strings, then sourceType, isChecked, ignoreExpiration and receiveTime. Changing
     * one side without the other shifts every later value.
     */
    protected InvitationReceivedSetting(Parcel in) {
        myProfileId = in.readString();
        friendProfileId = in.readString();
        msg = in.readString();
        sourceType = in.readString();
        isChecked = in.readInt();
        ignoreExpiration = in.readLong();
        receiveTime = in.readLong();
    }

    public static final Creator<InvitationReceivedSetting> CREATOR = new Creator<InvitationReceivedSetting>() {
        @Override
        public InvitationReceivedSetting createFromParcel(Parcel in) {
            return new InvitationReceivedSetting(in);
        }

        @Override
        public InvitationReceivedSetting[] newArray(int size) {
            return new InvitationReceivedSetting[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(myProfileId);
        dest.writeString(friendProfileId);
        dest.writeString(msg);
        dest.writeString(sourceType);
        dest.writeInt(isChecked);
        // ignoreExpiration is written before receiveTime. The Parcel constructor must read the two
        // longs in this same order, or their values swap without any error.
        dest.writeLong(ignoreExpiration);
        dest.writeLong(receiveTime);
    }

    public String getMyProfileId() {
        return myProfileId;
    }

    public void setMyProfileId(String myProfileId) {
        this.myProfileId = myProfileId;
    }

    public String getFriendProfileId() {
        return friendProfileId;
    }

    public void setFriendProfileId(String friendProfileId) {
        this.friendProfileId = friendProfileId;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public int getIsChecked() {
        return isChecked;
    }

    public void setIsChecked(int isChecked) {
        this.isChecked = isChecked;
    }

    public long getIgnoreExpiration() {
        return ignoreExpiration;
    }

    public void setIgnoreExpiration(long ignoreExpiration) {
        this.ignoreExpiration = ignoreExpiration;
    }

    public long getReceiveTime() {
        return receiveTime;
    }

    public void setReceiveTime(long receiveTime) {
        this.receiveTime = receiveTime;
    }

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }
}
