/*
 * Represents a chat group as a sortable list item: it keeps ids, name, type, tags, visibility and
 * member count, and derives an uppercase sort key from the group name through ContactSortUtil.
 * getSortKey reads that stored key in three ways (raw, first letter only, or one initial per name
 * character), and compareTo orders groups by the first character of the raw key. Renaming a group
 * resets and rebuilds the key.
 */
package com.elvefen.faces.android.entity.nim;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.text.TextUtils;

import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.sortkey.ContactSortUtil;

import java.util.Locale;

@SuppressLint("ParcelCreator")
public class Group implements IItem {

    private String groupId;
    private String myPid;
    private String adminPid;
    private String groupName;
    private String groupType;
    private String groupTags;
    private boolean isPublic;
    private int memberNumber;
    /**
     * Stays empty with the no-argument constructor; generateSortKey only computes a key while this
     * is null or empty.
     */
    public String sortKey = "";
    private String gtid;

    public Group() {
    }

    public Group(String groupId, String myPid, String adminPid, String groupName, String groupType, String groupTags, boolean isPublic, int memberNumber, String gtid) {
        this.groupId = groupId;
        this.myPid = myPid;
        this.adminPid = adminPid;
        this.groupName = groupName;
        this.groupType = groupType;
        this.groupTags = groupTags;
        this.isPublic = isPublic;
        this.memberNumber = memberNumber;
        this.gtid = gtid;
        generateSortKey();
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getMyPid() {
        return myPid;
    }

    public void setMyPid(String myPid) {
        this.myPid = myPid;
    }

    public String getAdminPid() {
        return adminPid;
    }

    public void setAdminPid(String adminPid) {
        this.adminPid = adminPid;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        // Null or unchanged names are ignored. The key is cleared first because generateSortKey
        // keeps any non-empty key, so without the reset a renamed group would keep its old key.
        if (groupName != null && !groupName.equals(this.groupName)) {
            this.groupName = groupName;
            sortKey = null;
            generateSortKey();
        }
    }

    public boolean isPublic() {
        return isPublic;
    }

    public void setIsPublic(boolean isPublic) {
        this.isPublic = isPublic;
    }

    public int getMemberNumber() {
        return memberNumber;
    }

    public void setMemberNumber(int memberNumber) {
        this.memberNumber = memberNumber;
    }

    @Override
    public void generateSortKey() {
        if (sortKey == null || TextUtils.isEmpty(sortKey)) {
            // Locale.US keeps the uppercasing the same whatever the device locale is.
            sortKey = ContactSortUtil.generationSortKey(getGroupName()).toUpperCase(Locale.US);
        }
    }

    @Override
    public String getSortKey(SortKeyType keyType) {
        // RAW and any other type reach the default branch and return the stored key unchanged.
        String val = sortKey;
        switch (keyType) {
            case HEAD_CHAT: {
                // 仅返回首字母
                if (TextUtils.isEmpty(val)) {
                    val = String.valueOf('#');
                    break;
                }
                // A key "ZHANG" gives "Z"; a key starting with a digit or symbol gives "#".
                char key = Character.toUpperCase(sortKey.charAt(0));
                if (Character.isLetter(key)) {
                    val = String.valueOf(key);
                } else {
                    val = String.valueOf('#');
                }
                break;
            }
            case ALL_HEAD_CHAT: {
                // 返回离groupName最近的英文字符
                StringBuilder arrBuffer = new StringBuilder();
                if (sortKey == null || TextUtils.isEmpty(groupName)) {
                    val = arrBuffer.toString();
                } else {
                    // Equal lengths return the key whole; otherwise spaces are stripped and each
                    // name character is searched for in the remaining key.
                    if (sortKey.length() == groupName.length()) {
                        val = sortKey;
                    } else {
                        if (sortKey.indexOf(" ") != -1) {
                            val = val.replaceAll(" ", "");
                        }
                        try {
                            String pinYinCharArray = new String(val);
                            for (int i = 0; i < groupName.length(); i++) {
                                char firstChar = groupName.charAt(i);
                                int i1 = pinYinCharArray.indexOf(firstChar);
                                // Example: name "12", key "X 1 2" becomes "X12"; '1' is at 1, so
                                // prefix "X" gives 'X' and the rest is "2"; '2' is at 0 with an
                                // empty prefix, so '2' is appended, giving "X2". The search is
                                // case-sensitive, and an unmatched character adds nothing and
                                // keeps the remainder.
                                if (i1 != -1) {
                                    // 因为有些拼音是多个字母,所以取首字母即可
                                    String subEl = pinYinCharArray.substring(0, i1);
                                    if (subEl.length() > 0) {
                                        arrBuffer.append(subEl.charAt(0));
                                    } else
                                        arrBuffer.append(firstChar);
                                }
                                if (i1 < pinYinCharArray.length()) {
                                    pinYinCharArray = pinYinCharArray.substring(i1 + 1,
                                            pinYinCharArray.length());
                                }
                            }
                        } catch (Exception e) {
                            // Any exception is logged and the initials collected so far are
                            // returned.
                            Print.w(getClass().getSimpleName(), " getSortKey ", e);
                        }
                        val = arrBuffer.toString();
                    }
                }
                break;
            }
            default:
                break;
        }
        return val;
    }

    @Override
    public int compareTo(Sortable another) {
        String lh = getSortKey(SortKeyType.RAW);
        String rh = another.getSortKey(SortKeyType.RAW);
        // Compares only the first character; an empty key sorts before a non-empty one.
        if (TextUtils.isEmpty(lh) != TextUtils.isEmpty(rh)) {
            return TextUtils.isEmpty(lh) ? -1 : 1;
        }
        // Keys with the same first character compare equal, so "ALPHA" and "APPLE" give 0.
        return !TextUtils.isEmpty(lh) && !TextUtils.isEmpty(rh) ? lh.substring(0, 1)
                .compareTo(rh.substring(0, 1)) : 0;
    }

    @Override
    public String getKey() {
        return groupId;
    }

    @Override
    public String getItemId() {
        return groupId;
    }

    @Override
    public String getItemName() {
        return groupName;
    }


    @Override
    public String getItemAvatarUrl() {
        return null;
    }

    @Override
    public String getItemAvatarVer() {
        return null;
    }

    @Override
    public String getFriendType() {
        return null;
    }

    public String getGroupType() {
        return groupType;
    }

    public void setGroupType(String groupType) {
        this.groupType = groupType;
    }

    public String getGroupTags() {
        return groupTags;
    }

    public void setGroupTags(String groupTags) {
        this.groupTags = groupTags;
    }

    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    public String getGtid() {
        return gtid;
    }

    public void setGtid(String gtid) {
        this.gtid = gtid;
    }
}
