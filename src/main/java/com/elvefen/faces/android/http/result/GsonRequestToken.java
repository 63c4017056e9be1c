/*
 * Gson sets both fields by their serialized names; a missing key leaves token null and ttl 0.
 */
package com.elvefen.faces.android.http.result;

import com.google.gson.annotations.SerializedName;

/**
 * Gson fills this from the value of a "RequestToken.Success" result: the token and its time to live
 * in seconds.
 */
public class GsonRequestToken {
	@SerializedName("token")
	private String token;
	@SerializedName("ttl")
	private long ttl;

	public String getToken() {
		return token;
	}

	public long getTtl() {
		return ttl;
	}
}
