/*
 * Holds one profile's settings toward one friend: the two profile ids, an alias, an add time and
 * four int flags (mmtPushAvailable, mmsSendAvailable, infoAvailable, inBlackList). It is
 * Parcelable, reading fields back in the order it writes them, and toString renders it as a JSON
 * string. Constructors range from ids only to every field.
 */
package com.elvefen.faces.android.entity.nim;

import android.os.Parcel;
import android.os.Parcelable;

import com.elvefen.faces.android.utility.Print;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendSetting implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    private String myProfileId;

    private String friendProfileId;

    private String alias;

    private long addTime;

    private int mmtPushAvailable;

    private int mmsSendAvailable;

    private int infoAvailable;

    private int inBlackList;

    public FriendSetting() {
    }

    public FriendSetting(String myProfileId, String friendProfileId) {
        this.myProfileId = myProfileId;
        this.friendProfileId = friendProfileId;
    }

    /**
     * Copies only the two profile ids; alias stays null and the add time and flags stay 0.
     */
    public FriendSetting(InvitationReceivedSetting setting) {
        this.myProfileId = setting.getMyProfileId();
        this.friendProfileId = setting.getFriendProfileId();
    }

    /**
     * Same as the constructor above, for a user invitation setting.
     */
    public FriendSetting(UserInvitationReceivedSetting setting) {
        this.myProfileId = setting.getMyProfileId();
        this.friendProfileId = setting.getFriendProfileId();
    }

    public FriendSetting(String myProfileId, String friendProfileId, String alias, long addTime,
                         int mmtPushAvailable, int mmsSendAvailable, int infoAvailable, int inBlackList) {
        this.myProfileId = myProfileId;
        this.friendProfileId = friendProfileId;
        this.alias = alias;
        this.addTime = addTime;
        this.mmtPushAvailable = mmtPushAvailable;
        this.mmsSendAvailable = mmsSendAvailable;
        this.infoAvailable = infoAvailable;
        this.inBlackList = inBlackList;
    }

    /**
     * Reads in the exact order writeToParcel writes: three strings, one long, then four ints, so
     * the two methods must change together.
     */
    protected FriendSetting(Parcel in) {
        myProfileId = in.readString();
        friendProfileId = in.readString();
        alias = in.readString();
        addTime = in.readLong();
        mmtPushAvailable = in.readInt();
        mmsSendAvailable = in.readInt();
        infoAvailable = in.readInt();
        inBlackList = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(myProfileId);
        dest.writeString(friendProfileId);
        dest.writeString(alias);
        dest.writeLong(addTime);
        dest.writeInt(mmtPushAvailable);
        dest.writeInt(mmsSendAvailable);
        dest.writeInt(infoAvailable);
        dest.writeInt(inBlackList);
    }

    /**
     * Android calls this to rebuild instances from a Parcel, including when FriendProfile reads
     * its setting with readParcelable.
     */
    public static final Creator<FriendSetting> CREATOR = new Creator<FriendSetting>() {
        @Override
        public FriendSetting createFromParcel(Parcel in) {
            return new FriendSetting(in);
        }

        @Override
        public FriendSetting[] newArray(int size) {
            return new FriendSetting[size];
        }
    };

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

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public long getAddTime() {
        return addTime;
    }

    public void setAddTime(long addTime) {
        this.addTime = addTime;
    }

    public int getMmtPushAvailable() {
        return mmtPushAvailable;
    }

    public void setMmtPushAvailable(int mmtPushAvailable) {
        this.mmtPushAvailable = mmtPushAvailable;
    }

    public int getMmsSendAvailable() {
        return mmsSendAvailable;
    }

    public void setMmsSendAvailable(int mmsSendAvailable) {
        this.mmsSendAvailable = mmsSendAvailable;
    }

    public int getInfoAvailable() {
        return infoAvailable;
    }

    public void setInfoAvailable(int infoAvailable) {
        this.infoAvailable = infoAvailable;
    }

    public int getInBlackList() {
        return inBlackList;
    }

    public void setInBlackList(int inBlackList) {
        this.inBlackList = inBlackList;
    }

    @Override
    public String toString() {
        // The flags use the keys moment, message, info and isBlack, matching
        // FriendProfile.toJsonString; on JSONException it logs and still returns the partly filled
        // object as a string.
        JSONObject jsonObject = new JSONObject();
        try
        {
            jsonObject.put("myProfileId", myProfileId);
            jsonObject.put("friendProfileId", friendProfileId);
            jsonObject.put("alias", alias);
            jsonObject.put("addTime", addTime);
            jsonObject.put("moment", mmtPushAvailable);
            jsonObject.put("message", mmsSendAvailable);
            jsonObject.put("info", infoAvailable);
            jsonObject.put("isBlack", inBlackList);
        }
        catch (JSONException je)
        {
            Print.e("Account", "data error");
        }
        return jsonObject.toString();
    }
}
