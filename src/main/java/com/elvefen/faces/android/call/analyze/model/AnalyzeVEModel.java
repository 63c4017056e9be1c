/*
 * Holds one call-quality sample and converts it between two JSON shapes. jsonStrToObject reads a
 * report that uses one set of keys (such as "pklost", "speed", "media_path") into this same
 * instance. toJsonObject writes the stored values out under different keys (such as "packet_loss",
 * "bandwidth", "call_type"). The two methods share only the fields, so a value read under one key
 * comes back out under its mapped key: {"pklost":0.5} later serializes as "packet_loss":0.5. The
 * timestamp is never taken from the input; it is stamped when parsing runs.
 */
package com.elvefen.faces.android.call.analyze.model;

import com.quarovex.freeppmobile.android.call.analyze.model.AnalyzeBaseModel;

import com.elvefen.faces.android.utility.Print;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyzeVEModel extends AnalyzeBaseModel {

	/**
	 * packet loss rate
	 */
	private double packetLoss;
	
	/**
	 * bandwidth
	 */
	private double obw;
	
	/**
	 * delay
	 */
	private int delay;
	
	/**
	 * jitter
	 */
	private double shake;
	
	/**
	 * Read from "media_path" and written out as "call_type".
	 */
	private int callType;
	
	private int audioEncodingType;
	
	private int videoEncodingType;
	
	/**
	 * Whole seconds since the epoch, set when jsonStrToObject runs; integer division drops the
	 * milliseconds, so 12,999 ms becomes 12.
	 */
	private long timestamp;
	
	private int level;
	
	/**
	 * Read from "peer_addr" and written out as "relay_ip_port"; becomes "" rather than null when
	 * the key is absent on parse.
	 */
	private String oppsiteCommunicationAddress;
	
	/**
	 * Not read by jsonStrToObject, so it keeps the last value given to its setter across parses,
	 * or 0 by default.
	 */
	private int videoEnableFlag;
	private int videoLevel;
	private int videoDelay;
	private int videoBandWidth;
	
	@Override
	public JSONObject toJsonObject() {
		// Returns null instead of a partial object if any put fails; with org.json a NaN double,
		// such as one optDouble gave for a missing key at parse time, makes put throw.
		JSONObject msg = null;
		try {
			msg = new JSONObject();
			msg.put("packet_loss", getPacketLoss());
			msg.put("bandwidth", getObw());
			msg.put("delay", getDelay());
			msg.put("jitter", getShake());
			msg.put("call_type", getCallType());
			msg.put("voice_codec", getAudioEncodingType());
			msg.put("video_codec", getVideoEncodingType());
			msg.put("relay_ip_port", getOppsiteCommunicationAddress());
			msg.put("timestamp", getTimestamp());
			msg.put("level", getLevel());
			msg.put("video_enable", getVideoEnableFlag());
			msg.put("video_level", getVideoLevel());
			msg.put("video_delay", getVideoDelay());
			msg.put("video_bandwidth", getVideoBandWidth());
		} catch (JSONException e) {
			Print.d("Analyze", "VE data to json an error");
			e.printStackTrace();
			msg = null;
		}
		return msg;
	}
	
	public AnalyzeVEModel jsonStrToObject(String jsonData){
		AnalyzeVEModel model = null;
		try {
			// Only this constructor can throw here, so malformed input returns null and leaves
			// every field untouched; the opt calls after it never throw and fill missing keys with
			// defaults, NaN for doubles and 0 for ints.
			JSONObject json = new JSONObject(jsonData);
			model = this;
			model.setPacketLoss(json.optDouble("pklost"));
			model.setObw(json.optDouble("speed"));
			model.setDelay(json.optInt("delay"));
			model.setShake(json.optDouble("jitter"));
			model.setCallType(json.optInt("media_path"));
			model.setAudioEncodingType(json.optInt("audio_format"));
			model.setVideoEncodingType(json.optInt("video_format"));
			model.setOppsiteCommunicationAddress(json.optString("peer_addr"));
			model.setTimestamp(System.currentTimeMillis() / 1000);
			model.setLevel(json.optInt("level"));
			model.setVideoLevel(json.optInt("video_level"));
			model.setVideoDelay(json.optInt("video_delay"));
			// The incoming key is "video_recv_bandwidth"; toJsonObject writes it back out as
			// "video_bandwidth".
			model.setVideoBandWidth(json.optInt("video_recv_bandwidth"));
		} catch (JSONException e) {
			Print.d("AnalyzeVEModel", "analyzeVEModel jsonStrToObject an error " + e.toString());
			e.printStackTrace();
			model = null;
		}
		
		return model;
	}
	public int getVideoEnableFlag() {
		// Logs on every call, which includes every toJsonObject run.
		Print.d("AnalyzeVEModel", "getVideoEnableFlag " + videoEnableFlag);
		return videoEnableFlag;
	}
	
	public int getAudioEncodingType() {
		return audioEncodingType;
	}

	public int getCallType() {
		return callType;
	}

	public int getDelay() {
		return delay;
	}

	public int getLevel() {
		return level;
	}

	public double getObw() {
		return obw;
	}

	public String getOppsiteCommunicationAddress() {
		return oppsiteCommunicationAddress;
	}

	public double getPacketLoss() {
		return packetLoss;
	}

	public double getShake() {
		return shake;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public int getVideoEncodingType() {
		return videoEncodingType;
	}
	public void setVideoEnableFlag(int enableflag) {
		this.videoEnableFlag = enableflag;
	}
	public void setVideoBandWidth(int BandWidth) {
		this.videoBandWidth = BandWidth;
	}
	public void setVideoDelay(int delay) {
		this.videoDelay = delay;
	}
	public void setAudioEncodingType(int audioEncodingType) {
		this.audioEncodingType = audioEncodingType;
	}

	public void setCallType(int callType) {
		this.callType = callType;
	}

	public void setDelay(int delay) {
		this.delay = delay;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public void setObw(double obw) {
		this.obw = obw;
	}

	public void setOppsiteCommunicationAddress(String oppsiteCommunicationAddress) {
		this.oppsiteCommunicationAddress = oppsiteCommunicationAddress;
	}

	public void setPacketLoss(double packetLoss) {
		this.packetLoss = packetLoss;
	}

	public void setShake(double shake) {
		this.shake = shake;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public void setVideoEncodingType(int videoEncodingType) {
		this.videoEncodingType = videoEncodingType;
	}
	public void setVideoLevel(int videoLevel) {
		this.videoLevel = videoLevel;
	}
	
	public int getVideoBandWidth() {
		return videoBandWidth;
	}

	public int getVideoDelay() {
		return videoDelay;
	}

	public int getVideoLevel() {
		return videoLevel;
	}
}
