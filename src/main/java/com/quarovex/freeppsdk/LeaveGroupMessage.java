/*
 * Read-only event that lists the members who left a group and the reason, plus a creation time
 * passed up to Message.
 */
package com.quarovex.freeppsdk;

import java.util.Set;

public class LeaveGroupMessage extends Message {
    public static final int LEAVE_REASON_EXIT = 0;
    public static final int LEAVE_REASON_KICKOUT = 1;

    private String m_groupId;
    private Set<String> m_leavedList;
    private int m_leaveReason;

    public LeaveGroupMessage(String groupId, Set<String> leavedList, int leaveReason, long createTime) {
        super(createTime);
        this.m_groupId = groupId;
        this.m_leavedList = leavedList;
        // Any int is stored here. Only LEAVE_REASON_EXIT (0) and LEAVE_REASON_KICKOUT (1) are
        // named, and nothing checks the value.
        this.m_leaveReason = leaveReason;
    }

    public String getGroupId() {
        return m_groupId;
    }

    public Set<String> getLeavedList() {
        return m_leavedList;
    }

    public int getLeaveReason() {
        return m_leaveReason;
    }

}
