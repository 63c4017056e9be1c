/*
 * Carries the data for one received invitation: two profile ids, a message, a key, a receive time,
 * a checked flag stored as an int, and an ignore expiration. Its only behaviour is moving these
 * seven values through an Android Parcel in a fixed order.
 */
package com.elvefen.faces.android.entity.nim;

import android.os.Parcel;
import android.os.Parcelable;

public class UserInvitationReceivedSetting implements Parcelable
{
    private String  myProfileId;
    private String  friendProfileId;
    private String  msg;
    private String  key;
    private long    receiveTime;
    private int     isChecked;
    private long    ignoreExpiration;
    

    /**
     * Leaves every string null and every number 0.
     */
    public UserInvitationReceivedSetting()
    {
        super();
    }

    /**
     * Assignment order differs from parameter order, but each value still lands in its matching
     * field; callers must pass receiveTime before isChecked.
     */
    public UserInvitationReceivedSetting(String myProfileId, String friendProfileId, String msg, String key, long receiveTime, int isChecked, long ignoreExpiration)
    {
        super();
        this.myProfileId = myProfileId;
        this.friendProfileId = friendProfileId;
        this.msg = msg;
        this.key = key;
        this.isChecked = isChecked;
        this.ignoreExpiration = ignoreExpiration;
        this.receiveTime = receiveTime;
    }

    public String getMyProfileId()
    {
        return myProfileId;
    }

    public void setMyProfileId(String myProfileId)
    {
        this.myProfileId = myProfileId;
    }

    public String getFriendProfileId()
    {
        return friendProfileId;
    }

    public void setFriendProfileId(String friendProfileId)
    {
        this.friendProfileId = friendProfileId;
    }

    public String getMsg()
    {
        return msg;
    }

    public void setMsg(String msg)
    {
        this.msg = msg;
    }

    public String getKey()
    {
        return key;
    }

    public void setKey(String key)
    {
        this.key = key;
    }

    public int getIsChecked()
    {
        return isChecked;
    }

    public void setIsChecked(int isChecked)
    {
        this.isChecked = isChecked;
    }

    public long getIgnoreExpiration()
    {
        return ignoreExpiration;
    }

    public void setIgnoreExpiration(long ignoreExpiration)
    {
        this.ignoreExpiration = ignoreExpiration;
    }

	public long getReceiveTime()
	{
		return receiveTime;
	}

	public void setReceiveTime(long receiveTime)
	{
		this.receiveTime = receiveTime;
	}
	
	@Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * The four strings, receiveTime, isChecked and ignoreExpiration all travel.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
    	// Both the type and the position of each write must match the Parcel constructor. A write
    	// of the wrong width, such as an int read as a long, would shift every later read.
    	dest.writeString(this.myProfileId);
        dest.writeString(this.friendProfileId);
        dest.writeString(this.msg);
        dest.writeString(this.key);
        dest.writeLong(this.receiveTime);        
        dest.writeInt(this.isChecked);
        dest.writeLong(this.ignoreExpiration);
    }

    /**
     * The order matches writeToParcel.
     */
    protected UserInvitationReceivedSetting(Parcel in)
    {
    	this.myProfileId = in.readString();
    	this.friendProfileId = in.readString();
    	this.msg = in.readString();
    	this.key = in.readString();
    	this.receiveTime = in.readLong();    	
    	this.isChecked = in.readInt();
    	this.ignoreExpiration = in.readLong();
    }

    /**
     * Android calls this to rebuild a setting, including when UserInvitationReceivedProfile reads
     * one nested inside its own Parcel.
     */
    public static final Creator<UserInvitationReceivedSetting> CREATOR = new Creator<UserInvitationReceivedSetting>()
    {
        public UserInvitationReceivedSetting createFromParcel(Parcel source)
        {
            return new UserInvitationReceivedSetting(source);
        }

        public UserInvitationReceivedSetting[] newArray(int size)
        {
            return new UserInvitationReceivedSetting[size];
        }
    };
}
