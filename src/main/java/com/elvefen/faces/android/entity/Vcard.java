/*
 * A plain, changeable holder for a contact card: number, nickname, account id, profile version,
 * device type, capability and photo. Each field is reached through a getter and setter that do no
 * checks or conversion. The ints start at 0 and the references at null until set.
 */
package com.elvefen.faces.android.entity;

public class Vcard {

    /**
     * Unlike the other fields, these two are protected, so subclasses and classes in this package
     * can reach them directly.
     */
    protected String e164Number;

    protected String nickName;

    private String freeppId;

    private int profileVersion;

    private int m_deviceType;

    private int m_capability;

    private VcardPhoto vcardPhoto;

    public Vcard() {
    }

    public String getE164Number() {
        return e164Number;
    }

    public void setE164Number(String e164number) {
        e164Number = e164number;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getFreeppId() {
        return freeppId;
    }

    public void setFreeppId(String freeppId) {
        this.freeppId = freeppId;
    }

    public int getProfileVersion() {
        return profileVersion;
    }

    public void setProfileVersion(int profileVersion) {
        this.profileVersion = profileVersion;
    }

    public VcardPhoto getVcardPhoto() {
        return vcardPhoto;
    }

    public void setVcardPhoto(VcardPhoto vcardPhoto) {
        this.vcardPhoto = vcardPhoto;
    }

    public int getDeviceType() {
        return m_deviceType;
    }

    public void setDeviceType(int deviceType) {
        m_deviceType = deviceType;
    }

    public int getCapability() {
        return m_capability;
    }

    public void setCapability(int capability) {
        m_capability = capability;
    }

}
