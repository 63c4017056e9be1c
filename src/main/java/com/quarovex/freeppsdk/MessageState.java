/*
 * Receipt event that reports a new status for a message id, received (1) or read (2), with a
 * creation time. Unlike the other message types, it has a setter for every field.
 */
package com.quarovex.freeppsdk;

public class MessageState extends Message {
    public final static int MESSAGE_STATUS_RECEIVED = 1;
    public final static int MESSAGE_STATUS_READED = 2;

    private String m_messageID;
    private int m_messageStatus;

    public MessageState(String messageID, int messageStatus, long createTime) {
        super(createTime);
        this.m_messageID = messageID;
        this.m_messageStatus = messageStatus;
        this.m_createTime = createTime;
    }

    public void setMessageID(String m_messageID) {
        this.m_messageID = m_messageID;
    }

    public String getMessageID() {
        return m_messageID;
    }

    public void setMessageStatus(int m_messageStatus) {
        this.m_messageStatus = m_messageStatus;
    }

    public int getMessageStatus() {
        return m_messageStatus;
    }

    public void setCreateTime(long m_createTime) {
        this.m_createTime = m_createTime;
    }

    /**
     * The override returns the same inherited field as Message.getCreateTime, so setCreateTime
     * changes what both report.
     */
    @Override
    public long getCreateTime() {
        return m_createTime;
    }

}
