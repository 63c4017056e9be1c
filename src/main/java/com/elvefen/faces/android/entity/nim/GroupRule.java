/*
 * Describes a named group with its list of rules and a sort key derived from the name, so groups
 * can be sorted alongside other Sortable items. The key is computed from the group name and
 * upper-cased with Locale.US. Only the first characters of keys decide ordering. The parcel
 * carries the id, name and rules, but not the key.
 */
package com.elvefen.faces.android.entity.nim;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.elvefen.faces.android.utility.sortkey.ContactSortUtil;

import java.text.Collator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 分组信息
 */
public class GroupRule implements Parcelable, Sortable, Comparable<Sortable> {
    public static final Parcelable.Creator<GroupRule> CREATOR = new Parcelable.Creator<GroupRule>() {
        @Override
        public GroupRule createFromParcel(Parcel source) {
            return new GroupRule(source);
        }

        @Override
        public GroupRule[] newArray(int size) {
            return new GroupRule[size];
        }
    };
    /**
     * Filled only while empty, so once a non-empty key exists, renaming the group leaves it
     * unchanged. Instances from the id-only constructors or from a parcel keep it empty until
     * setGroupName or generateSortKey runs.
     */
    public String sortKey = "";
    //群分组ID
    private String mGroupId;
    //群分组名称
    private String mGroupName;
    private List<Rule> mRuleList;

    public GroupRule(String groupId) {
        this.mGroupId = groupId;
        this.mRuleList = new ArrayList<>();
    }

    /**
     * Keeps the caller's list itself, and addRule then appends to that same list.
     */
    public GroupRule(String groupId, List<Rule> ruleList) {
        this.mGroupId = groupId;
        this.mRuleList = ruleList;
    }

    public GroupRule(String groupId, String groupName, List<Rule> ruleList) {
        this.mGroupId = groupId;
        this.mGroupName = groupName;
        this.mRuleList = ruleList;
        generateSortKey();
    }

    /**
     * Reads in writeToParcel's order, copying the rules into a new list with Rule's class loader.
     */
    GroupRule(Parcel in) {
        this.mGroupId = in.readString();
        this.mGroupName = in.readString();
        this.mRuleList = new ArrayList<>();
        in.readList(this.mRuleList, Rule.class.getClassLoader());
    }

    public String getGroupId() {
        return mGroupId;
    }

    public void setGroupId(String mGroupId) {
        this.mGroupId = mGroupId;
    }

    public String getGroupName() {
        return mGroupName;
    }

    public void setGroupName(String mGroupName) {
        this.mGroupName = mGroupName;
        generateSortKey();
    }

    public List<Rule> getRuleList() {
        return mRuleList;
    }

    public void setRuleList(List<Rule> mRuleList) {
        this.mRuleList = mRuleList;
    }

    public void addRule(Rule rule) {
        mRuleList.add(rule);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mGroupId);
        dest.writeString(this.mGroupName);
        dest.writeList(this.mRuleList);
    }

    @Override
    public void generateSortKey() {
        if (TextUtils.isEmpty(sortKey)) {
            sortKey = ContactSortUtil.generationSortKey(getGroupName()).toUpperCase(Locale.US);
        }
    }

    @Override
    public String getSortKey(SortKeyType type) {
        return sortKey;
    }

    @Override
    public int compareTo(@NonNull Sortable another) {
        // Only the first character of each key is compared, using the default-locale Collator.
        // Keys "ZHANG" and "LI" compare "Z" with "L" and give a positive result, while "LI" and
        // "LIU" compare equal. If either key is null or empty, the result is 0.
        String sortKey = getSortKey(SortKeyType.RAW);
        String sortKeyAnother = another.getSortKey(SortKeyType.RAW);

        if (!TextUtils.isEmpty(sortKey) && !TextUtils.isEmpty(sortKeyAnother)) {
            String aStr = sortKey.substring(0, 1);
            String bStr = sortKeyAnother.substring(0, 1);
            return Collator.getInstance().compare(aStr, bStr);
        } else {
            return 0;
        }
    }
}
