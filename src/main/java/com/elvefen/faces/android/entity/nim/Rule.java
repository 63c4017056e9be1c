/*
 * Models a rule that ties a trigger to an action, with creator, owner, timestamps, configured and
 * activated state, and list fields for selection, grouping and first-in-group. Instances come from
 * the JSON parser build, from a push message, or from a Parcel whose read order mirrors
 * writeToParcel. Equality and hashing use only the id, so collections treat rules with the same id
 * as one rule. Natural ordering sorts by numeric lastModified, newest first.
 */
package com.elvefen.faces.android.entity.nim;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import org.json.JSONObject;

public class Rule implements Parcelable, Comparable<Rule> {
    /**
     * The only field equals and hashCode look at.
     */
    private String mId;
    private String mTriggerId;
    private String mTriggerName;
    private String mActionId;
    private String mActionName;
    private String mDescription;
    private String mCreateTime;
    private String mCreaterId;
    private String mCreaterName;
    private String mOwnerId;
    private String mOwnerName;
    private String mLastModified;

    private boolean isConfigured;
    private boolean isActivated;
    /**
     * Selection state for lists. Of the constructors, only the Parcel one sets it.
     */
    private boolean isChecked = false;

    private boolean isFirst = false;//是否是当前组的第一项 false为不是 ,true为是

    /**
     * The group fields default to empty strings rather than null. Only the group-aware constructor
     * sets the id, while the name is set by its setter or a parcel.
     */
    private String mGroupName = "";

    private String mGroupId = "";

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        this.mId = id;
    }

    public String getTriggerId() {
        return mTriggerId;
    }

    public void setTriggerId(String triggerId) {
        this.mTriggerId = triggerId;
    }

    public String getTriggerName() {
        return mTriggerName;
    }

    public void setTriggerName(String triggerName) {
        this.mTriggerName = triggerName;
    }

    public String getActionId() {
        return mActionId;
    }

    public void setActionId(String actionId) {
        this.mActionId = actionId;
    }

    public String getActionName() {
        return mActionName;
    }

    public void setActionName(String actionName) {
        this.mActionName = actionName;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        this.mDescription = description;
    }

    public String getCreateTime() {
        return mCreateTime;
    }

    public void setCreateTime(String createTime) {
        this.mCreateTime = createTime;
    }

    public String getCreaterId() {
        return mCreaterId;
    }

    public void setCreaterId(String createrId) {
        this.mCreaterId = createrId;
    }

    public String getCreaterName() {
        return mCreaterName;
    }

    public void setCreaterName(String createrName) {
        this.mCreaterName = createrName;
    }

    public String getOwnerId() {
        return mOwnerId;
    }

    public void setOwnerId(String ownerId) {
        this.mOwnerId = ownerId;
    }

    public String getOwnerName() {
        return mOwnerName;
    }

    public String getLastModified() {
        return mLastModified;
    }

    public void setLastModified(String lastModified) {
        this.mLastModified = lastModified;
    }

    public void setOwnerName(String ownerName) {
        this.mOwnerName = ownerName;
    }

    public boolean isConfigured() {
        return isConfigured;
    }

    public void setConfigured(boolean configured) {
        this.isConfigured = configured;
    }

    public boolean isActivated() {
        return isActivated;
    }

    public void setActivated(boolean activated) {
        this.isActivated = activated;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    public boolean isFirst() {
        return isFirst;
    }

    public void setFirst(boolean first) {
        isFirst = first;
    }

    public String getGroupName() {
        return mGroupName;
    }

    public void setGroupName(String groupName) {
        this.mGroupName = groupName;
    }

    public String getGroupId() {
        return mGroupId;
    }

    public void setGroupId(String groupId) {
        this.mGroupId = groupId;
    }

    public Rule() {

    }

    /**
     * Trigger, action, creator and owner names stay null here; they are filled through setters or
     * a parcel.
     */
    public Rule(String id, String triggerId, String actionId, String description, String createTime, String createrId, String ownerId,
                boolean configured, boolean activated, String lastModified) {
        this.mId = id;
        this.mTriggerId = triggerId;
        this.mActionId = actionId;
        this.mDescription = description;
        this.mCreateTime = createTime;
        this.mCreaterId = createrId;
        this.mOwnerId = ownerId;
        this.mLastModified = lastModified;
        this.isConfigured = configured;
        this.isActivated = activated;
    }

    public Rule(String groupId, String id, String triggerId, String actionId, String description, String createTime, String createrId, String ownerId,
                boolean configured, boolean activated, String lastModified) {
        // Delegates to the ten-argument constructor first, then records the group id.
        this(id, triggerId, actionId, description, createTime, createrId, ownerId, configured, activated, lastModified);
        this.mGroupId = groupId;
    }

    /**
     * Reads eighteen values in the exact order writeToParcel writes them. Booleans travel as ints,
     * where 1 means true and any other value false.
     */
    public Rule(Parcel source) {
        this.mId = source.readString();
        this.mTriggerId = source.readString();
        this.mTriggerName = source.readString();
        this.mActionId = source.readString();
        this.mActionName = source.readString();
        this.mDescription = source.readString();
        this.mCreateTime = source.readString();
        this.mCreaterId = source.readString();
        this.mCreaterName = source.readString();
        this.mOwnerId = source.readString();
        this.mOwnerName = source.readString();
        this.mLastModified = source.readString();
        this.isConfigured = (source.readInt()==1);
        this.isActivated = (source.readInt()==1);
        this.isChecked = (source.readInt()==1);
        this.isFirst = (source.readInt()==1);
        this.mGroupName = source.readString();
        this.mGroupId = source.readString();
    }

    /**
     * Takes only the id, trigger id, action id and description from the push message; every other
     * field keeps its default.
     */
    public Rule(com.elvefen.faces.android.push.message.Rule pushRule) {

        mTriggerId = pushRule.getTriggerId();
        mActionId = pushRule.getActionId();
        mDescription = pushRule.getDescription();
        mId = pushRule.getId();
    }

    public static final Parcelable.Creator<Rule> CREATOR = new Parcelable.Creator<Rule>() {
        public Rule createFromParcel(Parcel source) {
            return new Rule(source);
        }
        public Rule[] newArray(int size) {
            return new Rule[size];
        }
    };


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeString(mTriggerId);
        dest.writeString(mTriggerName);
        dest.writeString(mActionId);
        dest.writeString(mActionName);
        dest.writeString(mDescription);
        dest.writeString(mCreateTime);
        dest.writeString(mCreaterId);
        dest.writeString(mCreaterName);
        dest.writeString(mOwnerId);
        dest.writeString(mOwnerName);
        dest.writeString(mLastModified);
        // Booleans are written as 1 or 0 to match the Parcel constructor's == 1 checks.
        dest.writeInt(isConfigured?1:0);
        dest.writeInt(isActivated?1:0);
        dest.writeInt(isChecked?1:0);
        dest.writeInt(isFirst?1:0);
        dest.writeString(mGroupName);
        dest.writeString(mGroupId);
    }

    @Override
    public boolean equals(Object o) {

        if(o instanceof Rule) {

            Rule rule = (Rule)o;

            // TextUtils.equals treats two null ids as equal, so two rules that both lack an id are
            // equal.
            if(TextUtils.equals(mId,rule.mId)){
                return true;
            }else{

                return false;
            }

        }
        return false;
    }

    @Override
    public int hashCode() {
        // Matches equals: equal ids give equal hashes, and a null id hashes to 0.
        return mId == null ? 0 : mId.hashCode();
    }

    /**
     *  从 JSON 解析一条 Rule
     * */
    public static Rule build(String groupId,JSONObject payload){

        // optString returns an empty string and optBoolean returns false for a missing key, so an
        // incomplete payload still produces a Rule.
        String triggerId = payload.optString("triggerId");
        String actionId = payload.optString("actionId");
        String description = payload.optString("description");
        String createdAt = payload.optString("createdAt");
        String createdBy = payload.optString("createdBy");
        boolean configured = payload.optBoolean("configured");
        boolean activated = payload.optBoolean("activated");
        //优先使用 ruleId, 为空时使用 appletId
        String ruleId = payload.optString("ruleId");
        String appletId = payload.optString("appletId");
        // The payload's pid becomes the owner id, and createdBy becomes the creator id.
        String pid = payload.optString("pid");
        String lastModified = payload.optString("lastModified");

        // Example: ruleId "" and appletId "a7" give the id "a7"; if both are empty, the id is
        // empty.
        Rule rule = new Rule(groupId,TextUtils.isEmpty(ruleId) ? appletId:ruleId,triggerId,
                actionId, description, createdAt, createdBy, pid, configured, activated,lastModified);

        return rule;
    }

    @Override
    public int compareTo(@NonNull Rule another) {

        // If either timestamp is empty, the rules are not ordered and compare as equal.
        if(!TextUtils.isEmpty(mLastModified) && !TextUtils.isEmpty(another.getLastModified())){

            try{

                long lastModified1 = Long.parseLong(mLastModified);
                long lastModified2 = Long.parseLong(another.getLastModified());
                // Larger values sort first: "200" against "100" returns -1, so the newer rule
                // comes earlier in an ascending sort.
                return lastModified1 > lastModified2 ? -1 : (lastModified1 == lastModified2 ? 0 : 1);
            }catch(Exception e){
                e.printStackTrace();
            }

        }

        return 0;
    }


}
