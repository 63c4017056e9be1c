/*
 * Immutable holder of the three registration values, set once in the constructor with no checks,
 * so any of them may be null as passed.
 */
package com.elvefen.faces.android.http.object;

import com.elvefen.faces.android.entity.nim.BaseProfile;

/**
 * What a new account is registered with: its identity, password and, when known, the profile whose
 * name becomes the account's first profile name.
 */
public class Register {
	private ID id;
	private String password;
	private BaseProfile profile;

	public Register(ID id, String password, BaseProfile profile) {
		this.id = id;
		this.password = password;
		this.profile = profile;
	}

	public ID getId() {
		return id;
	}

	public String getPassword() {
		return password;
	}

	public BaseProfile getProfile() {
		return profile;
	}
}
