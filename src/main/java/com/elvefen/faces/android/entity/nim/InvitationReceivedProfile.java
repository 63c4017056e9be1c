/*
 * Combines base profile fields with an InvitationReceivedSetting, and can copy them from another
 * profile, parcel them, dump them by reflection or turn them into JSON. Both copy constructors
 * assign the base fields directly, then the seven property strings and seven switch values. The
 * setting object is shared, not copied. Parceling writes the superclass portion, then this class's
 * own copy of the base fields, the setting, the properties, identity and the switches. The Parcel
 * constructor lets super read its portion before readFromParcel reads the rest.
 */
package com.elvefen.faces.android.entity.nim;

import android.os.Parcel;
import android.os.Parcelable;

import com.elvefen.faces.android.utility.Print;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

public class InvitationReceivedProfile extends BaseProfile implements Parcelable {
    /**
     * toJsonString calls this object's getters directly, so it requires a non-null setting.
     */
    private InvitationReceivedSetting invitationReceivedSetting;

    public InvitationReceivedProfile() {
        invitationReceivedSetting = new InvitationReceivedSetting();
    }

    /**
     * Shares the source's setting object rather than copying it, so edits made through one
     * profile's setting show in the other.
     */
    public InvitationReceivedProfile(InvitationReceivedProfile invitationReceivedProfile) {
        super();
        this.pid = invitationReceivedProfile.pid;
        this.name = invitationReceivedProfile.name;
        this.nickname = invitationReceivedProfile.nickname;
        this.locale = invitationReceivedProfile.locale;
        this.avatarUrl = invitationReceivedProfile.avatarUrl;
        this.avatarVersion = invitationReceivedProfile.avatarVersion;
        this.momentCoverUrl = invitationReceivedProfile.momentCoverUrl;

        this.invitationReceivedSetting = invitationReceivedProfile.getInvitationReceivedSetting();

        gender = invitationReceivedProfile.getGender();
        birthday = invitationReceivedProfile.getBirthday();
        interest = invitationReceivedProfile.getInterest();
        locale = invitationReceivedProfile.getLocale();
        education = invitationReceivedProfile.getEducation();
        marriage = invitationReceivedProfile.getMarriage();
        company = invitationReceivedProfile.getCompany();
        genderSwitch = invitationReceivedProfile.isGenderSwitch();
        birthdaySwitch = invitationReceivedProfile.isBirthdaySwitch();
        interestSwitch = invitationReceivedProfile.isInterestSwitch();
        localeSwitch = invitationReceivedProfile.isLocaleSwitch();
        educationSwitch = invitationReceivedProfile.isEducationSwitch();
        marriageSwitch = invitationReceivedProfile.isMarriageSwitch();
        companySwitch = invitationReceivedProfile.isCompanySwitch();
    }

    /**
     * Keeps fofSetting itself as this profile's setting. The base fields are read straight from
     * baseProfile's fields, and the rest through its getters.
     */
    public InvitationReceivedProfile(BaseProfile baseProfile, InvitationReceivedSetting fofSetting) {
        super();
        this.pid = baseProfile.pid;
        this.name = baseProfile.name;
        this.nickname = baseProfile.nickname;
        this.locale = baseProfile.locale;
        this.avatarUrl = baseProfile.avatarUrl;
        this.avatarVersion = baseProfile.avatarVersion;
        this.momentCoverUrl = baseProfile.momentCoverUrl;

        this.invitationReceivedSetting = fofSetting;

        gender = baseProfile.getGender();
        birthday = baseProfile.getBirthday();
        interest = baseProfile.getInterest();
        locale = baseProfile.getLocale();
        education = baseProfile.getEducation();
        marriage = baseProfile.getMarriage();
        company = baseProfile.getCompany();
        genderSwitch = baseProfile.isGenderSwitch();
        birthdaySwitch = baseProfile.isBirthdaySwitch();
        interestSwitch = baseProfile.isInterestSwitch();
        localeSwitch = baseProfile.isLocaleSwitch();
        educationSwitch = baseProfile.isEducationSwitch();
        marriageSwitch = baseProfile.isMarriageSwitch();
        companySwitch = baseProfile.isCompanySwitch();
    }

    /**
     * super(in) must run first so the parcel position is past the superclass portion before
     * readFromParcel reads this class's fields.
     */
    protected InvitationReceivedProfile(Parcel in) {
        super(in);
        readFromParcel(in);
    }

    /**
     * Reads in the exact order writeToParcel writes after the superclass portion: seven base
     * strings, the setting, seven property strings, identity, then seven ints. locale appears
     * twice and the second value wins. Called on its own, it expects the parcel to be positioned
     * just after the superclass portion.
     */
    public void readFromParcel(Parcel in) {
        pid = in.readString();
        name = in.readString();
        nickname = in.readString();
        locale = in.readString();
        avatarUrl = in.readString();
        avatarVersion = in.readString();
        momentCoverUrl = in.readString();
        // writeParcelable stored the setting's class name, and this class's loader is used to
        // resolve it.
        invitationReceivedSetting = in.readParcelable(getClass().getClassLoader());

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

    public static final Creator<InvitationReceivedProfile> CREATOR = new Creator<InvitationReceivedProfile>() {
        @Override
        public InvitationReceivedProfile createFromParcel(Parcel in) {
            return new InvitationReceivedProfile(in);
        }

        @Override
        public InvitationReceivedProfile[] newArray(int size) {
            return new InvitationReceivedProfile[size];
        }
    };

    @Override
    public int describeContents() {
        // The superclass result is discarded and 0 is returned.
        super.describeContents();
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The superclass writes its portion first, and the Parcel constructor relies on super(in)
        // reading exactly that portion back.
        super.writeToParcel(dest, flags);

        dest.writeString(pid);
        dest.writeString(name);
        dest.writeString(nickname);
        dest.writeString(locale);
        dest.writeString(avatarUrl);
        dest.writeString(avatarVersion);
        dest.writeString(momentCoverUrl);
        dest.writeParcelable(invitationReceivedSetting, flags);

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

    public InvitationReceivedSetting getInvitationReceivedSetting() {
        return invitationReceivedSetting;
    }

    public void setInvitationReceivedSetting(InvitationReceivedSetting invitationReceivedSetting) {
        this.invitationReceivedSetting = invitationReceivedSetting;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        String NEW_LINE = System.getProperty("line.separator");

        builder.append(this.getClass().getName() + " Object {" + NEW_LINE);
        // getDeclaredFields lists only fields declared on the runtime class, including static ones
        // such as CREATOR, so inherited fields like pid and name are not printed. A field that
        // cannot be read still prints its name, with no value, after the exception is written to
        // standard output.
        for (Field field : this.getClass().getDeclaredFields()) {
            builder.append("  ");
            try {
                builder.append(field.getName() + ": ").append(field.get(this));
            } catch (IllegalAccessException e) {
                System.out.println(e);
            }
            builder.append(NEW_LINE);
        }
        builder.append("}");

        return builder.toString();
    }

    /**
     * Keys differ from field names: nick, avatar_url, avatar_version and moment_cover_url. Null
     * values are left out, because put with a null value removes the key. On JSONException an
     * error is logged and the keys put so far are returned.
     */
    public String toJsonString() {
        JSONObject objFriend = new JSONObject();
        try {
            objFriend.put("myProfileId", invitationReceivedSetting.getMyProfileId());
            objFriend.put("pid", this.pid);
            objFriend.put("name", this.name);
            objFriend.put("nick", this.nickname);
            objFriend.put("locale", this.locale);
            objFriend.put("avatar_url", this.avatarUrl);
            objFriend.put("avatar_version", this.avatarVersion);
            objFriend.put("moment_cover_url", this.momentCoverUrl);

            objFriend.put("msg", invitationReceivedSetting.getMsg());
            objFriend.put("sourceType", invitationReceivedSetting.getSourceType());
        } catch (JSONException e) {
            Print.e("Account", "data error");
        }
        return objFriend.toString();
    }

}
