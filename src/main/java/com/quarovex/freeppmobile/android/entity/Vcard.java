/*
 * A contact's profile: E.164 number, nickname, FreePPID, profile version, photo details, device
 * type and capability. It is plain state with getters and setters. The number and nickname fields
 * are protected, so subclasses can reach them directly without going through the accessors.
 */
package com.quarovex.freeppmobile.android.entity;

public class Vcard {

	protected String e164Number;
	protected String nickName;

	private String freeppId;

	private int profileVersion;

	/**
	 * Links the profile to its photo record. The record is held by reference, as set, with no
	 * copying.
	 */
	private VcardPhoto vcardPhoto;

	private int m_deviceType;

	private int m_capability;

	public Vcard() {
		super();
	}

	public String getE164Number() {
		return e164Number;
	}

	public void setE164Number(String e164Number) {
		this.e164Number = e164Number;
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
