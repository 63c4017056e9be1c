/*
 * Holds the two profile IDs and a status string as plain mutable fields with getters and setters.
 * No value is checked, so any field may be null.
 */
package com.elvefen.faces.android.entity.nim;

public class InvitationSentSetting {

    private String myProfileId;
    private String friendProfileId;
    private String status;

    public InvitationSentSetting() {

    }

    /**
     * Leaves status null; use the three-argument constructor or setStatus to give it a value.
     */
    public InvitationSentSetting(String myProfileId, String friendProfileId) {
        this.myProfileId = myProfileId;
        this.friendProfileId = friendProfileId;
    }

    public InvitationSentSetting(String myProfileId, String friendProfileId, String status) {
        this.myProfileId = myProfileId;
        this.friendProfileId = friendProfileId;
        this.status = status;
    }

    public String getMyProfileId() {
        return myProfileId;
    }

    public void setMyProfileId(String myProfileId) {
        this.myProfileId = myProfileId;
    }

    public String getFriendProfileId() {
        return friendProfileId;
    }

    public void setFriendProfileId(String friendProfileId) {
        this.friendProfileId = friendProfileId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

}
