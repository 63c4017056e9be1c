/*
 * Read-only event, with no setters, that records who invited which members into a group. It also
 * carries the group name and a creation time, which is passed up to Message.
 */
package com.quarovex.freeppsdk;

import java.util.Set;

public class JoinGroupMessage extends Message {
    private String m_groupId;
    private String m_groupName;
    private String m_invitorId;
    private Set<String> m_invitedList;

    public JoinGroupMessage(String groupId, String groupName, String invitorId, Set<String> invitedList, long createTime) {
        super(createTime);
        this.m_groupId = groupId;
        this.m_groupName = groupName;
        this.m_invitorId = invitorId;
        // The invited set is stored as passed, not copied, so whoever built it and whoever reads
        // it share one set.
        this.m_invitedList = invitedList;
    }

    public String getGroupId() {
        return m_groupId;
    }

    public String getGroupName() {
        return m_groupName;
    }

    public String getInvitorId() {
        return m_invitorId;
    }

    public Set<String> getInvitedList() {
        return m_invitedList;
    }

}
