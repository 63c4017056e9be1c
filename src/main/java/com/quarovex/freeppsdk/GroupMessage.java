/*
 * A one-to-one message extended with the group id and moment id it belongs to. The other seven
 * arguments are handed to the OneToOneMessage constructor.
 */
package com.quarovex.freeppsdk;

public class GroupMessage extends OneToOneMessage {
    private String m_groupId;
    private String m_momentId;

    public GroupMessage(String groupId, String momentId, MimeType mimeType, String messageId, String fromId, String toId, long timeStamp, String content, String extra) {
        super(mimeType, messageId, fromId, toId, timeStamp, content, extra);
        this.m_groupId = groupId;
        this.m_momentId = momentId;
    }

    public String getGroupId() {
        return m_groupId;
    }

    public String getMomentId() {
        return m_momentId;
    }

}
