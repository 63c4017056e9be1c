/*
 * Extends FMN with a numeric id, the Moment it refers to and an int read flag. All three are plain
 * fields with getters and setters and no logic of their own.
 */
package com.elvefen.faces.android.entity.moment;

import com.elvefen.faces.android.push.message.FMN;

public class FmnOfMoment extends FMN {
    private int m_id;
    private Moment m_moment;
    private int m_isRead;

    public int getId() {
        return m_id;
    }

    public void setId(int id) {
        this.m_id = id;
    }

    public Moment getMoment() {
        return m_moment;
    }

    public void setMoment(Moment moment) {
        this.m_moment = moment;
    }

    public int getIsRead() {
        return m_isRead;
    }

    public void setIsRead(int isRead) {
        this.m_isRead = isRead;
    }
}
