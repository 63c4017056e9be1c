/*
 * Holds the two ids that tie a profile to a group, as a mutable bean with package-visible fields.
 */
package com.elvefen.faces.android.entity.nim;

public class GroupMemberSetting {

    String memberProfileId;
    String groupId;

    /**
     * Leaves both ids null until the setters run.
     */
    public GroupMemberSetting(){}

    public GroupMemberSetting(String memberProfileId, String groupId) {
        this.memberProfileId = memberProfileId;
        this.groupId = groupId;
    }

    public String getMemberProfileId() {
        return memberProfileId;
    }

    public void setMemberProfileId(String memberProfileId) {
        this.memberProfileId = memberProfileId;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }
}
