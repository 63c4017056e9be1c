/*
 * Delivery status event carrying the id of the delivered message; the event time goes to Message
 * and the id is set afterwards.
 */
package com.quarovex.freeppsdk;

/**
 * Tells that a sent message was delivered to its receiver (message status event).
 */
public class MessageOfReciver extends Message {
    private String m_messageId;

    public MessageOfReciver(long createTime) {
        super(createTime);
    }

    public String getMessageId() {
        return m_messageId;
    }

    public void setMessageId(String messageId) {
        this.m_messageId = messageId;
    }
}
