/*
 * Represents an agent as an IItem that can be parceled, sorted and listed with contacts. Instances
 * come from a JSON object or a Recommondfriendbean through build, or from a Parcel, and
 * convertToBaseProfile maps one onto a BaseProfile. Identity is the agid: getKey, getItemId,
 * equals and hashCode all rest on it. Sorting uses a key made lazily from the name by
 * ContactSortUtil and upper-cased; getSortKey derives initial-letter views from that key, and
 * compareTo collates raw keys.
 */
package com.elvefen.faces.android.entity.nim;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.elvefen.faces.android.ui.recommendfriend.recommend.Recommondfriendbean;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.sortkey.ContactSortUtil;

import java.text.Collator;
import java.util.Locale;

import org.json.JSONObject;

public class AgentProfile implements Parcelable, IItem {
    private String mAgid;
    private String mName;
    private String mAvatarUrl;
    private String mAvatarVer;
    private String mDescription;

    /**
     * Cached sort key; an empty value means it has not been generated yet.
     */
    private String mSortKey = "";

    public static final Creator<AgentProfile> CREATOR = new Creator<AgentProfile>() {
        @Override
        public AgentProfile createFromParcel(Parcel in) {
            return new AgentProfile(in);
        }

        @Override
        public AgentProfile[] newArray(int size) {
            return new AgentProfile[size];
        }
    };

    /**
     * Reads the fields in the same order writeToParcel writes them; changing one side means
     * changing the other.
     */
    protected AgentProfile(Parcel in) {
        mAgid = in.readString();
        mName = in.readString();
        mAvatarUrl = in.readString();
        mDescription = in.readString();
    }

    public AgentProfile(String agid, String name, String avatarUrl, String ver, String description) {
        mAgid = agid;
        mName = name;
        mAvatarUrl = avatarUrl;
        mAvatarVer = ver;
        mDescription = description;
    }

    public String getAgid() {
        return mAgid;
    }

    public void setAgid(String agid) {
        mAgid = agid;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getAvatarUrl() {
        return mAvatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        mAvatarUrl = avatarUrl;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public BaseProfile convertToBaseProfile() {
        // Passes empty strings in the third and sixth argument positions, for which this class
        // holds no data.
        BaseProfile baseProfile = new BaseProfile(
                mAgid,
                mName,
                "",
                mAvatarUrl,
                mAvatarVer,
                "");
        return baseProfile;
    }

    /**
     * Uses opt reads, so missing keys give empty strings instead of throwing.
     */
    public static AgentProfile build(JSONObject jsonObject) {
        String agid = jsonObject.optString("agid");
        String name = jsonObject.optString("name");
        JSONObject avatarObj = jsonObject.optJSONObject("avatar");
        // A missing "avatar" object leaves the avatar fields empty.
        String avatarUrl = avatarObj != null ? avatarObj.optString("l") : "";
        String avatarVer = avatarObj != null ? avatarObj.optString("ver") : "";
        String description = jsonObject.optString("description");
        AgentProfile agentProfile = new AgentProfile(agid, name, avatarUrl, avatarVer, description);
        return agentProfile;
    }

    /**
     * Copies the bean's getters field by field, with the avatar URL taken from getL.
     */
    public static AgentProfile build(Recommondfriendbean t) {
        String agid = t.getAgid();
        String name = t.getName();
        String avatarUrl = t.getL();
        String avatarVer = t.getVer();
        String description = t.getDescription();
        AgentProfile agentProfile = new AgentProfile(agid, name, avatarUrl, avatarVer, description);
        return agentProfile;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mAgid);
        dest.writeString(mName);
        dest.writeString(mAvatarUrl);
        dest.writeString(mDescription);
    }

    @Override
    public String getKey() {
        return mAgid;
    }

    @Override
    public String getItemId() {
        return mAgid;
    }

    @Override
    public String getItemName() {
        return mName;
    }

    @Override
    public String getItemAvatarUrl() {
        return mAvatarUrl;
    }

    @Override
    public String getItemAvatarVer() {
        return mAvatarVer;
    }

    /**
     * Agents have no friend type, so this always returns null.
     */
    @Override
    public String getFriendType() {
        return null;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        } else if (((IItem) obj).getItemId().equals(this.getItemId())) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Uses the same id as equals so equal items hash alike; a null id hashes to 0.
        String id = getItemId();
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public void generateSortKey() {
        // The key is built only once, so a later setName does not refresh it. Upper-casing with
        // Locale.US keeps the result the same whatever the device locale is.
        if (mSortKey == null || TextUtils.isEmpty(mSortKey)) {
            String name = TextUtils.isEmpty(mName) ? "" : mName;
            String value = TextUtils.isEmpty(name) ? "" : name;
            value = ContactSortUtil.generationSortKey(value);
            mSortKey = value.toUpperCase(Locale.US);
        }
    }

    @Override
    public String getSortKey(SortKeyType sortKeyType) {
        // The key is generated on first use.
        String key = mSortKey;
        if (TextUtils.isEmpty(key)) {
            generateSortKey();
            key = mSortKey;
        }
        // Only the two cases below are handled; any other type, such as RAW, returns the cached
        // key unchanged.
        switch (sortKeyType) {
            // Gives the upper-cased first character when it is a letter, else "#". For example,
            // "ZHANG" gives "Z" and "3D" gives "#".
            case HEAD_CHAT:
                if (TextUtils.isEmpty(key)) {
                    key = String.valueOf('#');
                } else {
                    char ch = Character.toUpperCase(mSortKey.charAt(0));
                    key = Character.isLetter(ch) ? String.valueOf(ch) : String.valueOf('#');
                }
                break;
            // Builds initials by finding each name character in what remains of the key. An empty
            // name gives "", and a key as long as the name is returned whole.
            case ALL_HEAD_CHAT:
                StringBuilder headChatBuilder = new StringBuilder();
                if (key == null || TextUtils.isEmpty(mName)) {
                    key = headChatBuilder.toString();
                    break;
                }
                if (key.length() == mName.length()) {
                    key = mSortKey;
                    break;
                }
                // Spaces are removed so they cannot sit between matched characters.
                if (mSortKey.indexOf(" ") != -1) {
                    key = key.replaceAll(" ", "");
                }
                try {
                    String tempStr = new String(key);
                    int temp;
                    char headChatChar;
                    // For each found character, appends the first character of the skipped prefix,
                    // or the character itself when nothing was skipped, then drops through the
                    // match. With key "ABXCDY" and name "XY", this gives "A" then "C", so "AC". A
                    // character that is not found leaves the remainder unchanged, because temp + 1
                    // is 0.
                    for (int i = 0; i < mName.length(); i++) {
                        headChatChar = mName.charAt(i);
                        temp = tempStr.indexOf(headChatChar);
                        if (temp != -1) {
                            String stra = tempStr.substring(0, temp);
                            if (stra.length() > 0) {
                                headChatBuilder.append(stra.charAt(0));
                            } else {
                                headChatBuilder.append(headChatChar);
                            }
                        }

                        if (temp < tempStr.length()) {
                            tempStr = tempStr.substring(temp + 1, tempStr.length());
                        }
                    }
                } catch (Exception e) {
                    // On failure, logs a warning and keeps whatever initials were built so far.
                    Print.w(getClass().getSimpleName(), " getSortKey ", e);
                }
                key = headChatBuilder.toString();
                break;
        }
        return key;
    }

    @Override
    public int compareTo(@NonNull Sortable another) {
        String keyA = getSortKey(SortKeyType.RAW);
        String keyB = another.getSortKey(SortKeyType.RAW);
        // An empty key on either side makes the pair compare as equal rather than ordering them.
        if (TextUtils.isEmpty(keyA) || TextUtils.isEmpty(keyB)) {
            return 0;
        }
        // Non-empty keys are compared with the default-locale Collator.
        return Collator.getInstance().compare(keyA, keyB);
    }
}
