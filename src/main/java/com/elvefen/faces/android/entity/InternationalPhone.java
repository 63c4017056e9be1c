/*
 * Holds the two parts as given; nothing here splits or validates a number.
 */
package com.elvefen.faces.android.entity;

import android.text.TextUtils;

/**
 * An international phone number split into its country code and the national number.
 */
public class InternationalPhone {
	private String countryCode;
	private String phone;

	public InternationalPhone() {
	}

	public InternationalPhone(String countryCode, String phone) {
		this.countryCode = countryCode;
		this.phone = phone;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public String getPhone() {
		return phone;
	}

	/**
	 * True when no country code was found.
	 */
	public boolean isEmpty() {
		// Only the country code is checked, so a null or empty code counts as empty even when
		// phone is set.
		return TextUtils.isEmpty(countryCode);
	}
}
