/*
 * Extends a base profile with the member's group setting and a sort key. Each public constructor
 * fills the base fields, creates a fresh GroupMemberSetting and calls generateSortKey. The third
 * constructor also copies the seven property values and seven switch flags from an existing
 * BaseProfile. Parceling writes the base portion first and then those fourteen values, and the
 * Parcel constructor reads them back in the same order.
 */
package com.elvefen.faces.android.entity.nim;

import android.os.Parcel;
import android.os.Parcelable;

public class GroupMemberProfile extends BaseProfile {

    /**
     * The constructors always create a new object here and never keep one passed in.
     * setGroupMemberSetting, however, stores the given reference as is.
     */
    private GroupMemberSetting groupMemberSetting;
    /**
     * Starts empty. Each public constructor calls generateSortKey, but the Parcel constructor does
     * not, and the key is not written to the parcel.
     */
    public String sortKey = "";

    public GroupMemberProfile() {
        groupMemberSetting = new GroupMemberSetting();
        generateSortKey();
    }

    public GroupMemberProfile(String pid, String name, String nick, String avatarUrl, String avatarVersion,
            String momentCoverUrl, String memberProfileId, String groupId) {
        super(pid, name, nick, avatarUrl, avatarVersion, momentCoverUrl);

        groupMemberSetting = new GroupMemberSetting(memberProfileId, groupId);
        generateSortKey();
    }

    /**
     * Copies the setting's two ids into a new GroupMemberSetting rather than keeping the passed
     * object, so later changes to the argument do not reach this profile.
     */
    public GroupMemberProfile(GroupMemberSetting groupMemberSetting, BaseProfile baseProfile) {
        super(baseProfile.getPid(), baseProfile.getName(), baseProfile.getNickname(), baseProfile.getAvatarUrl(),
                baseProfile.getAvatarVersion(), baseProfile.getMomentCoverUrl());

        setProperties(baseProfile.getGender(), baseProfile.getBirthday(), baseProfile.getInterest(), baseProfile
                .getEducation(), baseProfile.getLocale(), baseProfile.getMarriage(), baseProfile.getCompany());
        setPropertySwitchies(baseProfile.isGenderSwitch(), baseProfile.isBirthdaySwitch(), baseProfile
                .isInterestSwitch(), baseProfile.isEducationSwitch(), baseProfile.isLocaleSwitch(), baseProfile
                .isMarriageSwitch(), baseProfile.isCompanySwitch());
        generateSortKey();

        this.groupMemberSetting = new GroupMemberSetting(groupMemberSetting.getMemberProfileId(), groupMemberSetting
                .getGroupId());
    }

    /**
     * Must read in exactly the order writeToParcel writes: the base fields via super, then seven
     * strings with locale before education, then seven ints. The group setting is not in the
     * parcel, so it is null afterwards.
     */
    protected GroupMemberProfile(Parcel in) {
        super(in);
        gender = in.readString();
        birthday = in.readString();
        interest = in.readString();
        locale = in.readString();
        education = in.readString();
        marriage = in.readString();
        company = in.readString();
        genderSwitch = in.readInt();
        birthdaySwitch = in.readInt();
        interestSwitch = in.readInt();
        localeSwitch = in.readInt();
        educationSwitch = in.readInt();
        marriageSwitch = in.readInt();
        companySwitch = in.readInt();
    }

    public static final Creator<GroupMemberProfile> CREATOR = new Creator<GroupMemberProfile>() {
        @Override
        public GroupMemberProfile createFromParcel(Parcel in) {
            return new GroupMemberProfile(in);
        }

        @Override
        public GroupMemberProfile[] newArray(int size) {
            return new GroupMemberProfile[size];
        }
    };

    public GroupMemberSetting getGroupMemberSetting() {
        return groupMemberSetting;
    }

    public void setGroupMemberSetting(GroupMemberSetting groupMemberSetting) {
        this.groupMemberSetting = groupMemberSetting;
    }

    @Override
    public int describeContents() {
        // The superclass value is computed and discarded, and 0 is returned either way.
        super.describeContents();
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeString(gender);
        dest.writeString(birthday);
        dest.writeString(interest);
        dest.writeString(locale);
        dest.writeString(education);
        dest.writeString(marriage);
        dest.writeString(company);
        dest.writeInt(genderSwitch);
        dest.writeInt(birthdaySwitch);
        dest.writeInt(interestSwitch);
        dest.writeInt(localeSwitch);
        dest.writeInt(educationSwitch);
        dest.writeInt(marriageSwitch);
        dest.writeInt(companySwitch);
    }
}
