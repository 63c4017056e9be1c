/*
 * Pairs a profile's identity fields, inherited from BaseProfile, with an InvitationSentSetting.
 * The no-argument constructor starts with an empty setting, while the copying constructor takes
 * the given setting as is.
 */
package com.elvefen.faces.android.entity.nim;

public class InvitationSentProfile extends BaseProfile {

    private InvitationSentSetting invitationSentSetting;

    public InvitationSentProfile() {
        this.invitationSentSetting = new InvitationSentSetting();
    }

    /**
     * Copies the six identity fields from profile one by one, so profile must not be null.
     */
    public InvitationSentProfile(BaseProfile profile, InvitationSentSetting setting) {
        this.pid = profile.pid;
        this.name = profile.name;
        this.nickname = profile.nickname;
        this.locale = profile.locale;
        this.avatarUrl = profile.avatarUrl;
        this.avatarVersion = profile.avatarVersion;

        this.invitationSentSetting = setting;
    }

    public InvitationSentSetting getInvitationSentSetting() {
        return invitationSentSetting;
    }

    public void setInvitationSentSetting(InvitationSentSetting invitationSentSetting) {
        this.invitationSentSetting = invitationSentSetting;
    }

}
