/*
 * Extends Moment with what a notification about a moment shows: an avatar path, a name, a date and
 * the kind of event, which is like, comment or tag. All four are plain fields behind accessors and
 * start as null.
 */
package com.elvefen.faces.android.entity.moment;

import java.util.Date;

public class NotifyOfMoment extends Moment {

    private String m_avatarPath;
    private String m_name;
    private Date m_date;
    private MomentNotifyType m_type;

    public NotifyOfMoment() {
    }

    public String getAvatarPath() {
        return m_avatarPath;
    }

    public void setAvatarPath(String avatar) {
        m_avatarPath = avatar;
    }

    public String getName() {
        return m_name;
    }

    public void setName(String name) {
        m_name = name;
    }

    public Date getDate() {
        return m_date;
    }

    public void setDate(Date date) {
        m_date = date;
    }

    public MomentNotifyType getNotifyType() {
        return m_type;
    }

    public void setNotifyType(MomentNotifyType type) {
        m_type = type;
    }

    public enum MomentNotifyType {
        LIKE, COMMENT, TAG
    }
}
