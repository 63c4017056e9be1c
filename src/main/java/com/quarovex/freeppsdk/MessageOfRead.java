/*
 * Status event carrying the id of a message the receiver has read; the time goes to Message and
 * the id is set after construction.
 */
package com.quarovex.freeppsdk;

/**
 * Tells that a sent message was read by its receiver (message status event).
 */
public class MessageOfRead extends Message {
    private String m_messageId;

    public MessageOfRead(long createTime) {
        super(createTime);
    }

    public String getMessageId() {
        return m_messageId;
    }

    public void setMessageId(String messageId) {
        this.m_messageId = messageId;
    }
}
