/*
 * Pairs a contact number with its profile version and photo version. The versions are plain ints
 * changed through setters.
 */
package com.quarovex.freeppmobile.android.entity;

public class VcardVersion {
	private String mNumber;
	private int mProfileVer = 0;
	/**
	 * Stays 0 until setPhotoVer is called, because the constructor takes only the profile version.
	 */
	private int mPhotoVer = 0;

	public VcardVersion(String number, int profileVer) {
		this.mNumber = number;
		this.mProfileVer = profileVer;
	}

	public String getNumber() {
		return mNumber;
	}

	public void setNumber(String number) {
		this.mNumber = number;
	}

	public int getProfileVer() {
		return mProfileVer;
	}

	public void setProfileVer(int profileVer) {
		this.mProfileVer = profileVer;
	}

	public int getPhotoVer() {
		return mPhotoVer;
	}

	public void setPhotoVer(int photoVer) {
		this.mPhotoVer = photoVer;
	}
}
