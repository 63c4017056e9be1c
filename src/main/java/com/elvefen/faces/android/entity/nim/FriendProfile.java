/*
 * Builds a friend entry on top of BaseProfile by copying profile fields and visibility switches
 * from a base profile, a robot, or either kind of received invitation, and attaches a
 * FriendSetting with the per-friend options. The object moves between Android components as a
 * Parcelable whose constructor reads fields in exactly the order writeToParcel writes them after
 * the BaseProfile part. toJsonString flattens profile and setting flags into one JSON string, and
 * getItemName prefers the setting's alias over the profile name.
 */
package com.elvefen.faces.android.entity.nim;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.elvefen.faces.android.utility.Print;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendProfile extends BaseProfile {
    /**
     * Among the constructors here, only the one taking a BaseProfile and a FriendSetting calls
     * generateSortKey.
     */
    public String sortKey = "";

    public boolean isNewFriend;
    private FriendSetting friendSetting;
    
    public FriendProfile() {
        super();
    }

    /**
     * Copies every identity, detail and switch field from the given profile and keeps a reference
     * to the passed setting rather than building a new one.
     */
    public FriendProfile(BaseProfile baseProfile, FriendSetting friendSetting) {
        super();
        this.pid = baseProfile.pid;
        this.name = baseProfile.name;
        this.nickname = baseProfile.nickname;
        this.locale = baseProfile.locale;
        this.avatarUrl = baseProfile.avatarUrl;
        this.avatarVersion = baseProfile.avatarVersion;
        this.momentCoverUrl = baseProfile.momentCoverUrl;
        this.friendSetting = friendSetting;
        this.identity = baseProfile.identity;
        this.friendType = baseProfile.friendType;
        this.gender = baseProfile.getGender();
        this.birthday = baseProfile.getBirthday();
        this.interest = baseProfile.getInterest();
        this.locale = baseProfile.getLocale();
        this.education = baseProfile.getEducation();
        this.marriage = baseProfile.getMarriage();
        this.company = baseProfile.getCompany();
        this.genderSwitch = baseProfile.isGenderSwitch();
        this.birthdaySwitch = baseProfile.isBirthdaySwitch();
        this.interestSwitch = baseProfile.isInterestSwitch();
        this.localeSwitch = baseProfile.isLocaleSwitch();
        this.educationSwitch = baseProfile.isEducationSwitch();
        this.marriageSwitch = baseProfile.isMarriageSwitch();
        this.companySwitch = baseProfile.isCompanySwitch();

        this.generateSortKey();
    }

    /**
     * A robot becomes an entry keyed by its rid: pid is set to that rid, and the setting links the
     * robot's pid as my profile id to the same rid. Detail fields and switches keep their
     * defaults.
     */
    public FriendProfile(BaseRobot robot) {
        super();

        this.friendSetting = new FriendSetting(robot.getPid(), robot.getRid());

        this.pid = robot.getRid();
        this.nickname = robot.getNick();
        this.name = robot.getName();
        this.avatarUrl = robot.getAvatar();
        this.avatarVersion = robot.getAvatarVer();
        this.momentCoverUrl = robot.getCover();
        
    }

    /**
     * The new FriendSetting carries over only the two profile ids from the invitation, so alias,
     * add time and flags start at their defaults.
     */
    public FriendProfile(InvitationReceivedProfile profile)
    {
        super();
        this.pid = profile.pid;
        this.name = profile.name;
        this.nickname = profile.nickname;
        this.locale = profile.locale;
        this.avatarUrl = profile.avatarUrl;
        this.avatarVersion = profile.avatarVersion;
        this.momentCoverUrl = profile.momentCoverUrl;
        this.identity = profile.identity;


        InvitationReceivedSetting setting = profile.getInvitationReceivedSetting();
        this.friendSetting = new FriendSetting(setting);
        this.gender = profile.getGender();
        this.birthday = profile.getBirthday();
        this.interest = profile.getInterest();
        this.locale = profile.getLocale();
        this.education = profile.getEducation();
        this.marriage = profile.getMarriage();
        this.company = profile.getCompany();
        this.genderSwitch = profile.isGenderSwitch();
        this.birthdaySwitch = profile.isBirthdaySwitch();
        this.interestSwitch = profile.isInterestSwitch();
        this.localeSwitch = profile.isLocaleSwitch();
        this.educationSwitch = profile.isEducationSwitch();
        this.marriageSwitch = profile.isMarriageSwitch();
        this.companySwitch = profile.isCompanySwitch();
    }

    /**
     * Same copy as the constructor above, for a user invitation; its setting also contributes only
     * the two profile ids.
     */
    public FriendProfile(UserInvitationReceivedProfile profile) {
        this.pid = profile.pid;
        this.name = profile.name;
        this.nickname = profile.nickname;
        this.locale = profile.locale;
        this.avatarUrl = profile.avatarUrl;
        this.avatarVersion = profile.avatarVersion;
        this.momentCoverUrl = profile.momentCoverUrl;

        UserInvitationReceivedSetting params = profile.getUserInvitationReceivedSetting();
        this.friendSetting = new FriendSetting(params);
        this.identity = profile.identity;
        this.gender = profile.getGender();
        this.birthday = profile.getBirthday();
        this.interest = profile.getInterest();
        this.locale = profile.getLocale();
        this.education = profile.getEducation();
        this.marriage = profile.getMarriage();
        this.company = profile.getCompany();
        this.genderSwitch = profile.isGenderSwitch();
        this.birthdaySwitch = profile.isBirthdaySwitch();
        this.interestSwitch = profile.isInterestSwitch();
        this.localeSwitch = profile.isLocaleSwitch();
        this.educationSwitch = profile.isEducationSwitch();
        this.marriageSwitch = profile.isMarriageSwitch();
        this.companySwitch = profile.isCompanySwitch();

    }

    /**
     * Must read in exactly the order writeToParcel writes: superclass data, sort key, the
     * new-friend flag as 1 or 0, the setting, eight strings, then seven switch ints. Changing the
     * order on one side shifts every later field.
     */
    protected FriendProfile(Parcel in) {
        super(in);

        sortKey = in.readString();

        isNewFriend = in.readInt() == 1 ? true : false;
        // This class's loader is used to locate FriendSetting's CREATOR; a setting written as null
        // reads back as null.
        friendSetting = in.readParcelable(getClass().getClassLoader());

        gender = in.readString();
        birthday = in.readString();
        interest = in.readString();
        locale = in.readString();
        education = in.readString();
        marriage = in.readString();
        company = in.readString();
        identity = in.readString();

        genderSwitch = in.readInt();
        birthdaySwitch = in.readInt();
        interestSwitch = in.readInt();
        localeSwitch = in.readInt();
        educationSwitch = in.readInt();
        marriageSwitch = in.readInt();
        companySwitch = in.readInt();

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeString(sortKey);

        dest.writeInt(isNewFriend ? 1 : 0);
        dest.writeParcelable(friendSetting, flags);

        dest.writeString(gender);
        dest.writeString(birthday);
        dest.writeString(interest);
        dest.writeString(locale);
        dest.writeString(education);
        dest.writeString(marriage);
        dest.writeString(company);
        dest.writeString(identity);

        dest.writeInt(genderSwitch);
        dest.writeInt(birthdaySwitch);
        dest.writeInt(interestSwitch);
        dest.writeInt(localeSwitch);
        dest.writeInt(educationSwitch);
        dest.writeInt(marriageSwitch);
        dest.writeInt(companySwitch);
    }

    @Override
    public int describeContents() {
        super.describeContents();
        return 0;
    }

    /**
     * Android uses this to rebuild FriendProfile instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<FriendProfile> CREATOR = new Parcelable.Creator<FriendProfile>() {
        @Override
        public FriendProfile createFromParcel(Parcel in) {
            return new FriendProfile(in);
        }

        @Override
        public FriendProfile[] newArray(int size) {
            return new FriendProfile[size];
        }
    };

    public boolean isNewFriend() {
        return isNewFriend;
    }

    public void setNewFriend(boolean isNewFriend) {
        this.isNewFriend = isNewFriend;
    }

    public FriendSetting getFriendSetting() {
        return friendSetting;
    }

    public void setFriendSetting(FriendSetting friendSetting) {
        this.friendSetting = friendSetting;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        String newLine = System.getProperty("line.separator");
        result.append(this.getClass().getName());
        result.append(" Object {");
        result.append(newLine);

        // getDeclaredFields lists only fields declared by the runtime class, static ones such as
        // CREATOR included, so inherited BaseProfile fields are not printed.
        Field[] fields = this.getClass().getDeclaredFields();

        for (Field field : fields) {
            result.append("  ");
            try {
                result.append(field.getName());
                result.append(": ");
                // If reading a field throws IllegalAccessException, the exception goes to standard
                // output and that line holds only the field name and colon.
                result.append(field.get(this));
            }
            catch (IllegalAccessException ex) {
                System.out.println(ex);
            }
            result.append(newLine);
        }
        result.append("}");
        return result.toString();
    }

    /**
     * Needs friendSetting to be non-null, since the owner id and all four flags come from it. The
     * flags use the keys message, moment, info and isBlack, as FriendSetting.toString does. On
     * JSONException it logs and returns the keys added so far.
     */
    public String toJsonString()
    {
        JSONObject jsonObject = new JSONObject();
        try
        {
            jsonObject.put("myProfileId", friendSetting.getMyProfileId());
            jsonObject.put("pid", this.pid);
            jsonObject.put("name", this.name);
            jsonObject.put("friendType", this.friendType);
            jsonObject.put("nick", this.nickname);
            jsonObject.put("locale", this.locale);
            jsonObject.put("avatar_url", this.avatarUrl);
            jsonObject.put("avatar_version", this.avatarVersion);
            jsonObject.put("moment_cover_url", this.momentCoverUrl);
            jsonObject.put("message", this.friendSetting.getMmsSendAvailable());
            jsonObject.put("moment", this.friendSetting.getMmtPushAvailable());
            jsonObject.put("info", this.friendSetting.getInfoAvailable());
            jsonObject.put("isBlack", this.friendSetting.getInBlackList());
        }
        catch (JSONException je)
        {
            Print.e("Account", "data error");
        }
        return jsonObject.toString();

    }

    /**
     * Returns the friend's alias if one is set, otherwise the name.
     */
    @Override
    public String getItemName() {
        // An alias that is null or empty counts as unset, so the name from BaseProfile is
        // returned.
        String name = super.getItemName();

        if (friendSetting != null && friendSetting != null && !TextUtils.isEmpty(friendSetting
                .getAlias()))
        {
            return friendSetting.getAlias();
        }

        return name;
    }
}
