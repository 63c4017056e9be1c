/*
 * A plain holder that the caller fills through its setters; until set, the status code is 0 and
 * the body is null.
 */
package com.elvefen.faces.android.utility;

/**
 * What NetworkManager's posts return: the HTTP status code and the parsed body (a JSONObject or a
 * JSONArray, null when the body was empty or not JSON).
 */
public class ServerResponse {
	private int statusCode;
	/**
	 * Typed Object, so readers must check instanceof JSONObject or JSONArray before casting.
	 */
	private Object jsonObj;

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public Object getJsonObj() {
		return jsonObj;
	}

	public void setJsonObj(Object jsonObj) {
		this.jsonObj = jsonObj;
	}
}
