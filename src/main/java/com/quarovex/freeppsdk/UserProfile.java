/*
 * Plain bean for a user's profile fields, all held as strings, each with its own getter and
 * setter; a new profile has every field null.
 */
package com.quarovex.freeppsdk;

/**
 * A user's profile as the engine holds it: freepp id, nickname, user name and the versions of
 * the profile and the avatar.
 */
public class UserProfile {
    private String m_freepp;
    private String m_nickname;
    private String m_userName;
    private String m_profileVersion;
    private String m_avatarVersion;

    public String getFreepp() {
        return m_freepp;
    }

    public void setFreepp(String freepp) {
        this.m_freepp = freepp;
    }

    public String getNickname() {
        return m_nickname;
    }

    public void setNickname(String nickname) {
        this.m_nickname = nickname;
    }

    public String getUserName() {
        return m_userName;
    }

    public void setUserName(String userName) {
        this.m_userName = userName;
    }

    /**
     * Versions are stored and returned as text, with no parsing or comparison here.
     */
    public String getProfile_version() {
        return m_profileVersion;
    }

    public void setProfile_version(String profileVersion) {
        this.m_profileVersion = profileVersion;
    }

    public String getAvatar_version() {
        return m_avatarVersion;
    }

    public void setAvatar_version(String avatarVersion) {
        this.m_avatarVersion = avatarVersion;
    }
}
