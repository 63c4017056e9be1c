/*
 * Serializable phone-contact summary keyed by number: equals and hashCode both use getNumber, so
 * two entries with the same number are equal whatever their names or ids. isFreeppUser is true
 * when freeppId is non-empty, and isHaveSystemPhoto is true when photoId is positive. getSortKey
 * is generated from the display name anew on each call.
 */
package com.elvefen.faces.android.entity;

import android.text.TextUtils;

import com.elvefen.faces.android.utility.sortkey.ContactSortUtil;

import java.io.Serializable;

public class ContactPlus implements Serializable {

	private String m_number;
	private String m_displayName;
	private String m_freeppId;
	private long m_photoId;
	private boolean m_isHaveFreeppPhoto = false;

	public boolean isFreeppUser() {
		return !TextUtils.isEmpty(getFreeppId());
	}

	public String getFreeppId() {
		return m_freeppId;
	}

	public void setFreeppId(String freeppId) {
		m_freeppId = freeppId;
	}

	public String getNumber() {
		return m_number;
	}

	public void setNumber(String number) {
		this.m_number = number;
	}

	public String getDisplayName() {
		return m_displayName;
	}

	public void setDisplayName(String displayName) {
		this.m_displayName = displayName;
	}

	public long getPhotoId() {
		return m_photoId;
	}

	public void setPhotoId(long photoId) {
		this.m_photoId = photoId;
	}

	public boolean isHaveFreeppPhoto() {
		return m_isHaveFreeppPhoto;
	}

	public boolean isHaveSystemPhoto() {
		return getPhotoId() > 0;
	}

	public void setHaveFreeppPhoto(boolean isHaveFreeppPhoto) {
		this.m_isHaveFreeppPhoto = isHaveFreeppPhoto;
	}

	public String getSortKey() {
		String name = getDisplayName();
		if (!TextUtils.isEmpty(name)) {
			return ContactSortUtil.generationSortKey(name);
		} else {
			// Null or empty names are returned as they are, without going through ContactSortUtil.
			return name;
		}
	}

	@Override
	public int hashCode() {
		// The number must be set before the object is hashed or compared, because both methods
		// call into it.
		return getNumber().hashCode();
	}

	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		} else if (this == o) {
			return true;
		} else if (getClass() != o.getClass()) {
			return false;
		}
		ContactPlus cp = (ContactPlus) o;
		return getNumber().equals(cp.getNumber());
	}
}
