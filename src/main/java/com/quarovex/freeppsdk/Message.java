/*
 * Base type that holds only the creation time its subclasses pass to the constructor.
 */
package com.quarovex.freeppsdk;

public class Message {
    protected long m_createTime;

    public Message(long createTime) {
        this.m_createTime = createTime;
    }

    public long getCreateTime() {
        return m_createTime;
    }

}
