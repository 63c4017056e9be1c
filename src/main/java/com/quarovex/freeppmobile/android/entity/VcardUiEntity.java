/*
 * Holds what the UI shows for one contact: number, nickname, a flag for whether a photo exists,
 * and the device. The number and nickname come from the constructor.
 */
package com.quarovex.freeppmobile.android.entity;

public class VcardUiEntity {

	private String mNumber;
	private String mNickname;
	/**
	 * Starts false until setHavePhoto is called.
	 */
	private boolean isHavePhoto = false;
	private Device mDevice;

	public VcardUiEntity(String number, String nickname) {
		this.mNumber = number;
		this.mNickname = nickname;
	}

	public String getNumber() {
		return mNumber;
	}

	public void setNumber(String number) {
		this.mNumber = number;
	}

	public String getNickname() {
		return mNickname;
	}

	public void setNickname(String nickname) {
		this.mNickname = nickname;
	}

	public boolean isHavePhoto() {
		return isHavePhoto;
	}

	public void setHavePhoto(boolean isHavePhoto) {
		this.isHavePhoto = isHavePhoto;
	}

	public Device getDevice() {
		return mDevice;
	}

	public void setDevice(Device device) {
		this.mDevice = device;
	}

}
