/*
 * Holds header data for a profile's moment list: the profile id, a background image path and a
 * moment count. These are plain fields behind accessors; the strings start as null and the count
 * starts at zero.
 */
package com.elvefen.faces.android.entity.moment;

public class TopOfMoment extends BaseMoment {

    private String profileId;
    private String m_backgroundImagePath;
    private int m_momentCount;

    public TopOfMoment() {
    }

    public String getProfileId() {
        return profileId;
    }

    public void setProfileId(String profileId) {
        this.profileId = profileId;
    }

    public String getBackgroundImagePath() {
        return m_backgroundImagePath;
    }

    public void setBackgroundImagePath(String backgroundImage) {
        m_backgroundImagePath = backgroundImage;
    }

    public int getMomentCount() {
        return m_momentCount;
    }

    public void setMomentCount(int count) {
        m_momentCount = count;
    }
}
