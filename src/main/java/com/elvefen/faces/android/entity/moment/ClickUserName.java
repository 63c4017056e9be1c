/*
 * Holds the pair a caller needs to draw a name and open its profile; both fields start null and
 * nothing here checks them.
 */
package com.elvefen.faces.android.entity.moment;

/**
 * A user name shown as a clickable word in a moment's comment or like line: the name shown and the
 * profile it opens.
 */
public class ClickUserName {
    private String profileId;
    private String displayName;

    public String getProfileId() {
        return profileId;
    }

    public void setProfileId(String profileId) {
        this.profileId = profileId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
