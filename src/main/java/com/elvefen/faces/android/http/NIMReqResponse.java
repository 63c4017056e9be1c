/*
 * Holds one HTTP request's identity, the values sent with it, and the parsed outcome of its reply.
 * setJsonValue stores the raw reply and parses it into a Result type/value pair, filling tag, uid
 * and pid along the way, while setCgiJsonValue stores the text without parsing. setErrorType and
 * createResult reuse an existing Result instead of replacing it. A token-error reply also zeroes
 * the configured token lifetime and asks TokenManager to refresh the token.
 */
package com.elvefen.faces.android.http;

import com.elvefen.faces.android.manager.impl.TokenManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Print;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

public class NIMReqResponse {
	
	private static final String TAG = NIMReqResponse.class.getSimpleName();
	
	/**
	 * Kept by reference, so later changes to the caller's map show through here.
	 */
	private Map<String, String> httpValue;
	private String jsonValue;
	private int requestId;
	
	private Result result;
	private int tag;
	private String uid;
	private String pid;
	
	private Map<String, Object> transmissionValue;
	
	public NIMReqResponse(int requestId, Map<String, String> value) {
		this.requestId = requestId;
		httpValue = value;
		transmissionValue = new HashMap<String, Object>();
	}
	
	public NIMReqResponse(int requestId) {
		this(requestId, new HashMap<String, String>());
	}
	
	public void setHttpValue(Map<String, String> httpValue) {
		this.httpValue = httpValue;
	}

	public void setJsonValue(String jsonValue) {
		this.jsonValue = jsonValue;
		parseJsonContent(jsonValue);
	}

	public void setCgiJsonValue(String jsonValue) {
		this.jsonValue = jsonValue;
	}
	
	public void setErrorType(String errorType) {
		if (result == null) {
			result = new Result();
		}
		result.setType(errorType);
		// Unlike createResult, an error type also clears any value left from an earlier parse.
		result.setValue("");
	}
	
	public int getRequestId() {
		return requestId;
	}
	
	public Map<String, String> getHttpValue() {
		return httpValue;
	}
	
	public String getJsonValue() {
		return jsonValue;
	}

	public void setRequestId(int requestId) {
		this.requestId = requestId;
	}

	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}
	
	public int getTag() {
		return tag;
	}

	public void setTag(int tag) {
		this.tag = tag;
	}

	public Result getResult() {
		return result;
	}

	public void setResult(Result result) {
		this.result = result;
	}
	
	public void setTransmissionValue(Map<String, Object> transmissionValue) {
		this.transmissionValue = transmissionValue;
	}

	public Map<String, Object> getTransmissionValue() {
		return transmissionValue;
	}
	
	/**
	 * Keeps the existing value and changes only the type.
	 */
	public void createResult(String type) {
		if (result == null) {
			result = new Result();
		}
		result.setType(type);
	}

	/**
	 * The function is to parse json content
	 */
	private void parseJsonContent(String content) {
		// Each parse starts from a fresh Result, so a type set earlier through setErrorType or
		// createResult is discarded.
		result = new Result();
		try {
			// The tokener only decides whether the text is an object; an array, string or number
			// takes the "JSC" branch below with the raw content as value.
			Object jsonValue = new JSONTokener(content).nextValue();
			if (jsonValue instanceof JSONObject) {
				String resultType = "";
				String resultValue = "";
				JSONObject json = new JSONObject(content);
				if (json.has("tag")) {
					tag = json.getInt("tag");

					// getJSONObject throws when "rlt" is missing, which ends in "Parsing Error"
					// even though tag has already been set.
					JSONObject rsp = json.getJSONObject("rlt");
					resultType = rsp.getString("type");
					resultValue = rsp.getJSONObject("value")
							.toString();
				} else if (json.has("rsp")) {
					JSONObject rsp = json.getJSONObject("rsp")
										.getJSONObject("value");
					// uid comes from the top level, while pid and tag come from rsp.value.
					uid = json.getString("uid");
					if (rsp.has("pid")) {
						pid = rsp.getString("pid");
					}
					tag = rsp.getInt("tag");
					
					if (rsp.has("rlt")) {
						JSONObject res = rsp.getJSONObject("rlt");
						resultType = res.getString("type");
						resultValue = res.getJSONObject("value")
								.toString();
					} else {
						// Without "rlt" the type is read from the rsp object itself.
						resultType = json.getJSONObject("rsp")
								.getString("type");
						if (resultType.equals("InvalidToken")
								|| resultType.equals("TokenNotFound")) {
							// Cleared so the reply shows an empty type rather than the token
							// error.
							resultType = "";
							Print.w(TAG, "Invalid token then request token again!!!");
							// set token ttl = 0 force request new token
							Freepp.getConfig().put("key.ttl", 0L);
							TokenManager.getInstance().forceUpdateToken();
						}
						resultValue = "";
					}
				} else {
					// An object with neither key is passed through whole, e.g. {"a":1} gives type
					// "JSC" and value {"a":1}.
					resultType = "JSC";
					resultValue = json.toString();
				}

				result.setType(resultType);
				result.setValue(resultValue);
			} else {
				result.setType("JSC");
				result.setValue(content);
			}
		} catch (Exception e) {
			// Any JSON or key error lands here, and fields assigned before the failure keep their
			// values.
			result.setType("Parsing Error");
			result.setValue("");
			e.printStackTrace();
		}
	}

	/**
	 * Non-static inner class, so each instance needs an enclosing NIMReqResponse.
	 */
	public class Result {

		private String type;
		private String value;

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}

	}
}
