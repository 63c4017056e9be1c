/*
 * Holds one server reply, tagged with a type and request ID. The reply is carried either as a JSON
 * body or as a map of string values, alongside caller-supplied transmission data. getResultCode
 * reads the "oper_result" field from whichever form was filled.
 */
package com.elvefen.faces.android.http;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ReqResponse {

	public static final String OPER_RESULT = "oper_result";
	
	private int type;

	private String requestId;

	private Map<String, Object> transmissionValue;

	private Map<String, String> httpValue;

	private String jsonValue;

	public ReqResponse(int type, String requestId,
			Map<String, Object> transmissionValue, Map<String, String> binayData) {
		this.type = type;
		this.requestId = requestId;
		this.transmissionValue = transmissionValue;
		this.httpValue = binayData;
	}

	/**
	 * Starts with empty maps so that getResultCode never finds httpValue null for responses built
	 * this way.
	 */
	public ReqResponse(int type, String requestId) {
		this(type, requestId, new HashMap<String, Object>(),
				new HashMap<String, String>());
	}

	public void setTransmissionValue(Map<String, Object> transmissionValue) {
		this.transmissionValue = transmissionValue;
	}

	public void setHttpValue(Map<String, String> httpValue) {
		this.httpValue = httpValue;
	}

	public void setJsonValue(String jsonValue) {
		this.jsonValue = jsonValue;
	}

	public int getType() {
		return this.type;
	}

	public String getRequestId() {
		return requestId;
	}

	public Map<String, Object> getTransmissionValue() {
		return transmissionValue;
	}

	public Map<String, String> getHttpValue() {
		return httpValue;
	}
	
	public String getJsonValue(){
		return jsonValue;
	}

	/**
	 * JSON wins when jsonValue is non-empty, e.g. {"oper_result":3} gives 3; otherwise httpValue
	 * must be non-null and its "oper_result" string is parsed. Bad JSON, a missing key or
	 * non-numeric text all yield OpCode.SERVER_ERROR.
	 */
	public int getResultCode() {
		int resultCode = OpCode.SERVER_ERROR;
		String temp = null;
		if (!TextUtils.isEmpty(jsonValue)) {
			try {
				JSONObject json = new JSONObject(jsonValue);
				return json.getInt(OPER_RESULT);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			temp = httpValue.get(OPER_RESULT);
			try {
				resultCode = Integer.parseInt(temp);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return resultCode;
	}
}
