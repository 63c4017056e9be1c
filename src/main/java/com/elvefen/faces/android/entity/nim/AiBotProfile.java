/*
 * Plain Serializable data holder for one AI bot. It has getters and setters over the bot fields
 * and getAvatarUrl, which reads through the nested AvatarBean, plus two nested Serializable beans
 * for the avatar sizes and the reply scenes. Nothing is validated or defaulted except the
 * booleans, which start false. A fresh object is therefore a bot with auto-reply off and no scenes
 * enabled, and every object field starts null.
 */
package com.elvefen.faces.android.entity.nim;

import java.io.Serializable;

/**
 * The current user's AI bot (one row of the AiBotProfile table, one entry of the server's profile
 * bot list): nickname, sex, avatar, and the auto-reply text with the scenes it answers in.
 */
public class AiBotProfile implements Serializable
{
    /**
     * Fixed at 1 so Java serialization accepts stored or passed instances as long as the field
     * layout stays compatible; changing it makes older serialized copies unreadable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Kept exactly as given; nothing here checks or derives bid or pid.
     */
    private String bid;
    private String pid;
    private String nickname;
    private String sex;
    private AvatarBean avatar;
    /**
     * A file path held apart from avatar; getAvatarUrl never looks at it, so callers that want a
     * local image read it themselves.
     */
    private String localAvatarPath;
    private boolean isAutoReply;
    private String replyContent;
    /**
     * May be null even when isAutoReply is true, so read the scenes only after a null check.
     */
    private ReplySceneBean replyScene;
    /**
     * Kept as the text it arrived as; it is not parsed or compared here.
     */
    private String createTime;

    public String getBid()
    {
        return bid;
    }

    public void setBid(String bid)
    {
        this.bid = bid;
    }

    public String getPid()
    {
        return pid;
    }

    public void setPid(String pid)
    {
        this.pid = pid;
    }

    public String getNickname()
    {
        return nickname;
    }

    public void setNickname(String nickname)
    {
        this.nickname = nickname;
    }

    public String getSex()
    {
        return sex;
    }

    public void setSex(String sex)
    {
        this.sex = sex;
    }

    public AvatarBean getAvatar()
    {
        return avatar;
    }

    public void setAvatar(AvatarBean avatar)
    {
        this.avatar = avatar;
    }

    /**
     * The large avatar image, which is where an uploaded avatar is put; null without an avatar.
     */
    public String getAvatarUrl()
    {
        // Also returns null when avatar is present but its l field is unset; the other sizes are
        // not tried as a fallback.
        return avatar == null ? null : avatar.getL();
    }

    public String getLocalAvatarPath()
    {
        return localAvatarPath;
    }

    public void setLocalAvatarPath(String localAvatarPath)
    {
        this.localAvatarPath = localAvatarPath;
    }

    public boolean isIsAutoReply()
    {
        return isAutoReply;
    }

    public void setIsAutoReply(boolean isAutoReply)
    {
        this.isAutoReply = isAutoReply;
    }

    public String getReplyContent()
    {
        return replyContent;
    }

    public void setReplyContent(String replyContent)
    {
        this.replyContent = replyContent;
    }

    public ReplySceneBean getReplyScene()
    {
        return replyScene;
    }

    public void setReplyScene(ReplySceneBean replyScene)
    {
        this.replyScene = replyScene;
    }

    public String getCreateTime()
    {
        return createTime;
    }

    public void setCreateTime(String createTime)
    {
        this.createTime = createTime;
    }

    /**
     * Avatar image urls by size (small, medium, large, extra large) and their version.
     */
    public static class AvatarBean implements Serializable
    {
        /**
         * Both nested beans implement Serializable and pin their own version, since serializing an
         * AiBotProfile with a non-null avatar or replyScene would otherwise throw
         * NotSerializableException.
         */
        private static final long serialVersionUID = 1L;

        private String s;
        private String m;
        private String l;
        private String xl;
        private String ver;

        public String getS()
        {
            return s;
        }

        public void setS(String s)
        {
            this.s = s;
        }

        public String getM()
        {
            return m;
        }

        public void setM(String m)
        {
            this.m = m;
        }

        public String getL()
        {
            return l;
        }

        public void setL(String l)
        {
            this.l = l;
        }

        public String getXl()
        {
            return xl;
        }

        public void setXl(String xl)
        {
            this.xl = xl;
        }

        public String getVer()
        {
            return ver;
        }

        public void setVer(String ver)
        {
            this.ver = ver;
        }
    }

    /**
     * Where the bot replies for the user: received messages, voice calls, video calls, group
     * mentions.
     */
    public static class ReplySceneBean implements Serializable
    {
        private static final long serialVersionUID = 1L;

        /**
         * All four start false, so a new ReplySceneBean has every scene off until set.
         */
        private boolean receivemsg;
        private boolean receivevoip;
        private boolean receivevideo;
        private boolean receivegroupfocus;

        public boolean isReceivemsg()
        {
            return receivemsg;
        }

        public void setReceivemsg(boolean receivemsg)
        {
            this.receivemsg = receivemsg;
        }

        public boolean isReceivevoip()
        {
            return receivevoip;
        }

        public void setReceivevoip(boolean receivevoip)
        {
            this.receivevoip = receivevoip;
        }

        public boolean isReceivevideo()
        {
            return receivevideo;
        }

        public void setReceivevideo(boolean receivevideo)
        {
            this.receivevideo = receivevideo;
        }

        public boolean isReceivegroupfocus()
        {
            return receivegroupfocus;
        }

        public void setReceivegroupfocus(boolean receivegroupfocus)
        {
            this.receivegroupfocus = receivegroupfocus;
        }
    }
}
