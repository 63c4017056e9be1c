/*
 * Holds one row of freepp number data: number, freepp id, nickname, profile version, device type
 * and capability, with a getter and setter for each.
 */
package com.quarovex.freeppmobile.android.entity;

public class FreeppNumberColumnsEntity {
	
	/**
	 * Column names for the query, listed in the same order as the six fields below; the device
	 * type and capability ints can be turned into objects with DeviceType.getType and
	 * DeviceCapability.
	 */
	public static final String[] QUERY_ARGS = {
        "number",
        "freeppid",
        "nickname",
        "profile_version",
        "devices_type",
        "capability",
    };
	
	private String number;
	private String freeppID;
	private String nickname;
	private int profileVer;
	private int deviceType;
	private int capabilety;
	
	public String getNumber() {
		return number;
	}
	public void setNumber(String number) {
		this.number = number;
	}
	public String getFreeppID() {
		return freeppID;
	}
	public void setFreeppID(String freeppID) {
		this.freeppID = freeppID;
	}
	public String getNickname() {
		return nickname;
	}
	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
	public int getProfileVer() {
		return profileVer;
	}
	public void setProfileVer(int profileVer) {
		this.profileVer = profileVer;
	}
	public int getDeviceType() {
		return deviceType;
	}
	public void setDeviceType(int deviceType) {
		this.deviceType = deviceType;
	}
	public int getCapabilety() {
		return capabilety;
	}
	public void setCapabilety(int capabilety) {
		this.capabilety = capabilety;
	}
	
}
