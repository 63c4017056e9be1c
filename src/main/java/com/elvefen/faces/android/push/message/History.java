/*
 * Turns a call's signalling log into a call-history record. build collects each entry's state and
 * time into a map and decides the call direction by whether a Calling state exists. It then picks
 * a hangup code from NoAnswer or Cancelled, and sets the duration from callLength only when a
 * Talking state appears. It returns null when Talking is logged with a non-positive length.
 */
package com.elvefen.faces.android.push.message;

import com.elvefen.faces.android.http.HttpUtil;
import com.elvefen.faces.android.utility.FileLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class History extends PushMessage {
	private boolean isCaller; 
	private String src;
	private String dst;
	private String startTime;
	private String duration; 
	private String callId;
	private int hangupReason;

	public boolean isCaller() {
		return isCaller;
	}

	public void setCaller(boolean isCaller) {
		this.isCaller = isCaller;
	}

	public String getSrc() {
		return src;
	}

	public void setSrc(String src) {
		this.src = src;
	}

	public String getDst() {
		return dst;
	}

	public void setDst(String dst) {
		this.dst = dst;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public String getCallId() {
		return callId;
	}

	public void setCallId(String callId) {
		this.callId = callId;
	}

	public int getHangupReason() {
		return hangupReason;
	}

	public void setHangupReason(int hangupReason) {
		this.hangupReason = hangupReason;
	}
	
	private String profileId;

	public String getProfileId() {
		return profileId;
	}

	public void setProfileId(String profileId) {
		this.profileId = profileId;
	}

	public String getPeer() {
		return peer;
	}

	public void setPeer(String peer) {
		this.peer = peer;
	}

	private String peer;
	
	public static History build(JSONArray sigData, String src, String dst, String callId, int callLength) {
		History history = new History();
		// The map is keyed by state, so a repeated state keeps only the time of its last entry.
		Map<String, String> histories =  new HashMap<String, String>();
		for (int i = 0; i < sigData.length(); i++) {
			try {
				JSONObject json = sigData.getJSONObject(i);
				histories.put(HttpUtil.getString(json, "state"), HttpUtil.getString(json, "time"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// A Calling state marks this side as the caller and keeps src and dst as given. Otherwise
		// src and dst are swapped and the start time comes from NewCall, which is null if that
		// state is absent.
		if(histories.containsKey("Calling")) {
			history.setCaller(true);
			history.setSrc(src);
			history.setDst(dst);
			history.setStartTime(histories.get("Calling"));
			history.setHangupReason(getCallerHangupReasonByState(histories));
		} else {
			history.setCaller(false);
			history.setSrc(dst);
			history.setDst(src);
			history.setStartTime(histories.get("NewCall"));
			history.setHangupReason(getCalleeHangupReasonByState(histories));
		}
		
		history.setCallId(callId);
		history.setDuration("0");
		// profileId and peer take src and dst exactly as passed in, whichever branch ran above.
		history.setProfileId(src);
		history.setPeer(dst);
		// Example: with states NewCall and Talking and a callLength of 42, the duration is "42";
		// with a callLength of 0 the method returns null. Without a Talking state the duration
		// stays "0".
		if (histories.containsKey("Talking")) {
			if (callLength <= 0) {
				FileLog.log("History", "build from json: there is a Talking state in log and CALLLENTH<=0, ignore it... ");
				return null;
			}
			history.setDuration(String.valueOf(callLength));
		} 
		
		return history;
	}
	
	/**
	 * The checks run in order, so NoAnswer wins over Cancelled when both are present, and neither
	 * state gives 0.
	 */
	private static int getCallerHangupReasonByState(Map<String, String> histories) {
		if (histories.containsKey("NoAnswer")) {
			return 3;
		} else if (histories.containsKey("Cancelled")) {
			return 9;
		}
		return 0;
	}
	
	private static int getCalleeHangupReasonByState(Map<String, String> histories) {
		if (histories.containsKey("NoAnswer")) {
			return 2;
		} else if (histories.containsKey("Cancelled")) {
			return 23;
		}
		return 0;
	}
	
	@Override
	public String getEventType() {
		return "SIG";
	}

	@Override
	public String getType() {
		return "SIG";
	}

	@Override
	public String getJson() {
		return null;
	}
}
