/*
 * Mutable description of one group chat: its id, name, owner, member set and creation time, as
 * returned by getGroupChatInfo and getGroupChatInfoList.
 */
package com.quarovex.freeppsdk;

import java.util.HashSet;
import java.util.Set;

public class Group {
    private String m_groupId;
    private String m_groupName;
    private String m_owner;
    /**
     * Starts as an empty HashSet, so a fresh Group never yields null members, and the set drops
     * repeated member ids.
     */
    private Set<String> m_memberList = new HashSet<String>();
    private long m_createTime;

    public String getGroupId() {
        return m_groupId;
    }

    public void setGroupId(String groupId) {
        this.m_groupId = groupId;
    }


    public String getOwner() {
        return m_owner;
    }

    public void setOwner(String owner) {
        this.m_owner = owner;
    }

    /**
     * Returns the live set, not a copy, so a caller's changes alter this group.
     */
    public Set<String> getMemberList() {
        return m_memberList;
    }

    public void setMemberList(Set<String> memberList) {
        this.m_memberList = memberList;
    }

    public long getCreateTime() {
        return m_createTime;
    }

    public void setCreateTime(long createTime) {
        this.m_createTime = createTime;
    }

    public String getGroupName() {
        return m_groupName;
    }

    public void setGroupName(String groupName) {
        this.m_groupName = groupName;
    }

}
