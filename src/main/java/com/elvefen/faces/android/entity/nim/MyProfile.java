/*
 * Holds the signed-in user's own profile: the shared fields it inherits, plus a uid, creation
 * time, color index, two server list-change flags and a service token. It can be built empty, from
 * a pid, from the full field list, by copying another profile, or from a Parcel. setBaseProfile
 * later refreshes the shared fields and leaves the extra ones untouched. writeToParcel and
 * readFromParcel must stay in the same order, and toString renders a JSON snapshot. Sorting orders
 * two MyProfile objects by creation time and uses locale-aware raw sort keys against other
 * Sortable types.
 */
package com.elvefen.faces.android.entity.nim;

import android.os.Parcel;
import android.os.Parcelable;

import com.elvefen.faces.android.utility.Print;

import java.text.Collator;

import org.json.JSONException;
import org.json.JSONObject;

public class MyProfile extends BaseProfile {

    /**
     * Rebuilds a profile through the Parcel constructor, so only the eleven values writeToParcel
     * writes come back. The flags, token, personal details and switches are not restored from the
     * parcel.
     */
    public static final Creator<MyProfile> CREATOR = new Creator<MyProfile>() {
        public MyProfile createFromParcel(Parcel source) {
            return new MyProfile(source);
        }

        public MyProfile[] newArray(int size) {
            return new MyProfile[size];
        }
    };

    private String uid;
    private long createTime;
    private int colorIndex;
    /**
     * This flag and the group-list flag are not written to the parcel or to toString, and
     * setBaseProfile leaves both alone. Only the MyProfile copy constructor carries them over.
     */
    private boolean isServerFriendListChange;
    private boolean isServerGroupListChange;
    /**
     * Copied by the MyProfile copy constructor but kept out of the parcel and out of toString.
     */
    private String serviceToken;

    private static final String U_ID = "u_id";
    private static final String IDENTITY = "identity";
    private static final String CREATE_TIME = "create_time";
    private static final String COLOR_INDEX = "color_index";

    public String getUid() {
        return uid;
    }

    public void setUid(String value) {
        uid = value;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long value) {
        createTime = value;
    }

    public int getColorIndex() {
        return colorIndex;
    }

    public void setColorIndex(int value) {
        colorIndex = value;
    }

    public boolean isServerFriendListChange() {
        return isServerFriendListChange;
    }

    public void setServerFriendListChange(boolean serverFriendListChange) {
        isServerFriendListChange = serverFriendListChange;
    }

    public boolean isServerGroupListChange() {
        return isServerGroupListChange;
    }

    public void setServerGroupListChange(boolean serverGroupListChange) {
        isServerGroupListChange = serverGroupListChange;
    }

    public String getServiceToken() {
        return serviceToken;
    }

    public void setServiceToken(String serviceToken) {
        this.serviceToken = serviceToken;
    }

    public MyProfile() {
    }

    public MyProfile(String pid) {
        this.pid = pid;
    }

    /**
     * Sets every parcelled field in one call and leaves the flags, token, personal details and
     * switches unset.
     */
    public MyProfile(String pid, String uid, String identity, String name, String nickname, String avatarUrl, String avatarVersion, String momentCoverUrl, long createTime, int colorIndex, String friendType) {

        this.uid = uid;
        this.pid = pid;
        this.identity = identity;
        this.name = name;
        this.nickname = nickname;
        this.avatarUrl = avatarUrl;
        this.avatarVersion = avatarVersion;
        this.momentCoverUrl = momentCoverUrl;
        this.createTime = createTime;
        this.colorIndex = colorIndex;
        this.friendType = friendType;
    }

    /**
     * Copies the shared fields from any profile. Uid, identity, creation time, color index, both
     * flags and the token are taken only when the source is itself a MyProfile, so copying a plain
     * BaseProfile leaves them unset.
     */
    public MyProfile(BaseProfile baseProfile) {

        pid = baseProfile.pid;
        name = baseProfile.name;
        nickname = baseProfile.nickname;
        avatarUrl = baseProfile.avatarUrl;
        avatarVersion = baseProfile.avatarVersion;
        momentCoverUrl = baseProfile.momentCoverUrl;
        friendType = baseProfile.friendType;

        if (baseProfile instanceof MyProfile) {

            MyProfile myProfile = (MyProfile) baseProfile;

            uid = myProfile.getUid();
            identity = myProfile.getIdentity();
            createTime = myProfile.getCreateTime();
            colorIndex = myProfile.getColorIndex();
            isServerFriendListChange = myProfile.isServerFriendListChange();
            isServerGroupListChange = myProfile.isServerGroupListChange();
            serviceToken = myProfile.getServiceToken();
        }

        // The personal details and their privacy switches are copied for every source type.
        gender = baseProfile.gender;
        birthday = baseProfile.birthday;
        interest = baseProfile.interest;
        education = baseProfile.education;
        locale = baseProfile.locale;
        marriage = baseProfile.marriage;
        company = baseProfile.company;

        genderSwitch = baseProfile.genderSwitch;
        birthdaySwitch = baseProfile.birthdaySwitch;
        interestSwitch = baseProfile.interestSwitch;
        educationSwitch = baseProfile.educationSwitch;
        localeSwitch = baseProfile.localeSwitch;
        marriageSwitch = baseProfile.marriageSwitch;
        companySwitch = baseProfile.companySwitch;
    }

    /**
     * Refreshes only the shared fields. Unlike the copy constructor, it never touches identity,
     * uid, creation time, color index, the flags or the token, so those survive the update.
     */
    public void setBaseProfile(BaseProfile baseProfile) {

        pid = baseProfile.pid;
        name = baseProfile.name;
        nickname = baseProfile.nickname;
        avatarUrl = baseProfile.avatarUrl;
        avatarVersion = baseProfile.avatarVersion;
        momentCoverUrl = baseProfile.momentCoverUrl;
        friendType = baseProfile.friendType;
        gender = baseProfile.gender;
        birthday = baseProfile.birthday;
        interest = baseProfile.interest;
        education = baseProfile.education;
        locale = baseProfile.locale;
        marriage = baseProfile.marriage;
        company = baseProfile.company;
        genderSwitch = baseProfile.genderSwitch;
        birthdaySwitch = baseProfile.birthdaySwitch;
        interestSwitch = baseProfile.interestSwitch;
        educationSwitch = baseProfile.educationSwitch;
        localeSwitch = baseProfile.localeSwitch;
        marriageSwitch = baseProfile.marriageSwitch;
        companySwitch = baseProfile.companySwitch;
    }

    public MyProfile(Parcel source) {
        readFromParcel(source);
    }

    /**
     * No file descriptors are written, so no special content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // This order is the parcel format: readFromParcel reads the same eleven values in the same
        // sequence. Adding or moving a field means changing both methods together.
        dest.writeString(uid);
        dest.writeString(pid);
        dest.writeString(identity);
        dest.writeString(name);
        dest.writeString(nickname);
        dest.writeString(avatarUrl);
        dest.writeString(avatarVersion);
        dest.writeString(momentCoverUrl);
        dest.writeLong(createTime);
        dest.writeInt(colorIndex);
        dest.writeString(friendType);
    }

    /**
     * Also called by the Parcel constructor. Each read must match the write order above, or every
     * later value lands in the wrong field.
     */
    public void readFromParcel(Parcel source) {

        uid = source.readString();
        pid = source.readString();
        identity = source.readString();
        name = source.readString();
        nickname = source.readString();
        avatarUrl = source.readString();
        avatarVersion = source.readString();
        momentCoverUrl = source.readString();
        createTime = source.readLong();
        colorIndex = source.readInt();
        friendType = source.readString();
    }

    @Override
    public String toString() {

        // Covers identity, the profile fields and the seven privacy switches. It leaves out the
        // personal values themselves, the flags and the token.
        JSONObject accountObject = new JSONObject();

        try {
            // org.json removes a key when the value is null, so null fields are simply absent from
            // the output.
            accountObject.put("pid", pid);
            accountObject.put("name", name);
            accountObject.put("nick", nickname);
            accountObject.put("friendType", friendType);
            accountObject.put("avatar_url", avatarUrl);
            accountObject.put("avatar_version", avatarVersion);
            accountObject.put("moment_cover_url", momentCoverUrl);
            accountObject.put("u_id", uid);
            accountObject.put("identity", identity);
            accountObject.put("create_time", createTime);
            accountObject.put("color_index", colorIndex);

            // privacy switch
            accountObject.put("gender_switch", genderSwitch);
            accountObject.put("birthday_switch", birthdaySwitch);
            accountObject.put("interest_switch", interestSwitch);
            accountObject.put("education_switch", educationSwitch);
            accountObject.put("locale_switch", localeSwitch);
            accountObject.put("marriage_switch", marriageSwitch);
            accountObject.put("company_switch", companySwitch);
        } catch (JSONException jsone) {
            Print.e("Account", "data error");
        }

        return accountObject.toString();
    }

    @Override
    public int compareTo(Sortable another) {

        // Against other types, raw sort keys are compared with the default locale's Collator, so
        // order follows language rules rather than character codes.
        if (!(another instanceof MyProfile)) {

            String myRaw = getSortKey(Sortable.SortKeyType.RAW);
            String anotherRaw = another.getSortKey(Sortable.SortKeyType.RAW);

            return Collator.getInstance().compare(myRaw, anotherRaw);
        }

        // Two MyProfile objects order by creation time, oldest first: 100 against 200 gives -1,
        // and equal times give 0.
        int flag = 0;

        MyProfile anotherProfile = (MyProfile) another;

        long myCreateTime = getCreateTime();
        long anotherCreateTime = anotherProfile.getCreateTime();

        if (myCreateTime > anotherCreateTime) {
            flag = 1;
        } else if (myCreateTime < anotherCreateTime) {
            flag = -1;
        }

        return flag;
    }
}
