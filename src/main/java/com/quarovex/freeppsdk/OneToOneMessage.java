/*
 * Immutable record of a chat message: type, id, sender, receiver, content and extra are set once
 * in the constructor, and the timestamp goes to Message.
 */
package com.quarovex.freeppsdk;

/**
 * A chat message between two users as the engine delivers it; GroupMessage adds the group.
 */
public class OneToOneMessage extends Message {
    private MimeType m_mimeType;
    private String m_messageId;
    private String m_fromId;
    private String m_toId;
    private String m_content;
    private String m_extra;

    /**
     * Values are stored as given; nothing here checks them for null.
     */
    public OneToOneMessage(MimeType mimeType, String messageId, String fromId, String toId, long timeStamp, String content, String extra) {
        super(timeStamp);
        this.m_mimeType = mimeType;
        this.m_messageId = messageId;
        this.m_fromId = fromId;
        this.m_toId = toId;
        this.m_content = content;
        this.m_extra = extra;
    }

    public MimeType getMimeType() {
        return m_mimeType;
    }

    public String getMessageId() {
        return m_messageId;
    }

    public String getFromId() {
        return m_fromId;
    }

    public String getToId() {
        return m_toId;
    }

    public String getContent() {
        return m_content;
    }

    public String getExtra() {
        return m_extra;
    }
}
