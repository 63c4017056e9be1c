/*
 * Holds one call's summary record: identifiers, caller role, call and talk timing, routing,
 * network and voice mode, account fields and device details, each set through a plain setter.
 * toJsonObject flattens it into one JSON object with fixed snake_case keys. AnalyzeManager.callEnd
 * passes it to AnalyzeUtils.writeAnalyzeAppModelToLocalFile, which writes that object as the last
 * line of the temporary call log. processFileToServerFile then reads that last line back as the
 * root object and attaches the earlier VE records under "statics".
 */
package com.quarovex.freeppmobile.android.call.analyze.model;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyzeAppModel extends AnalyzeBaseModel {
    /**
     * toJsonObject writes every field under its own key, for example callID as callid, callerType
     * as is_caller and onlineWay as network_type. Renaming a field leaves the JSON unchanged,
     * while changing a key string changes what the receiver gets.
     */
    private String callID;
    private String relayToken;
    private int callerType;
    /**
     * The three long timing fields are written as raw numbers (call_time, start_time, duration).
     * Nothing in this class converts or derives them, so whoever sets them decides their units.
     */
    private long callStartTime;
    private long talkStartTime;
    private long talkDuration;
    private String createTalkServerIpAndPort;
    private String outboundRoutingID;
    private int onlineWay;
    private int audioMode;
    private String freepp;
    private String truemobile;
    private String countrycode;
    private String deviceOS;
    private String deviceOSVersion;
    private String deviceManufactory;
    private String deviceModel;
    private String freeppVersion;

    public String getCallID() {
        return callID;
    }

    public int getCallerType() {
        return callerType;
    }

    public long getCallStartTime() {
        return callStartTime;
    }

    public long getTalkStartTime() {
        return talkStartTime;
    }

    public long getTalkDuration() {
        return talkDuration;
    }

    public String getCreateTalkServerIpAndPort() {
        return createTalkServerIpAndPort;
    }

    public String getOutboundRoutingID() {
        return outboundRoutingID;
    }

    public int getOnlineWay() {
        return onlineWay;
    }

    public int getAudioMode() {
        return audioMode;
    }

    public String getFreepp() {
        return freepp;
    }

    public String getTruemobile() {
        return truemobile;
    }

    public String getCountrycode() {
        return countrycode;
    }

    public String getDeviceOS() {
        return deviceOS;
    }

    public String getDeviceOSVersion() {
        return deviceOSVersion;
    }

    public String getDeviceManufactory() {
        return deviceManufactory;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getFreeppVersion() {
        return freeppVersion;
    }

    public void setCallID(String callID) {
        this.callID = callID;
    }

    public void setCallerType(int callerType) {
        this.callerType = callerType;
    }

    public void setCallStartTime(long callStartTime) {
        this.callStartTime = callStartTime;
    }

    public void setTalkStartTime(long talkStartTime) {
        this.talkStartTime = talkStartTime;
    }

    public void setTalkDuration(long talkDuration) {
        this.talkDuration = talkDuration;
    }

    public void setCreateTalkServerIpAndPort(String createTalkServerIpAndPort) {
        this.createTalkServerIpAndPort = createTalkServerIpAndPort;
    }

    public void setOutboundRoutingID(String outboundRoutingID) {
        this.outboundRoutingID = outboundRoutingID;
    }

    public void setOnlineWay(int onlineWay) {
        this.onlineWay = onlineWay;
    }

    public void setAudioMode(int audioMode) {
        this.audioMode = audioMode;
    }

    public void setFreepp(String freepp) {
        this.freepp = freepp;
    }

    public void setTruemobile(String truemobile) {
        this.truemobile = truemobile;
    }

    public void setCountrycode(String countrycode) {
        this.countrycode = countrycode;
    }

    public void setDeviceOS(String deviceOS) {
        this.deviceOS = deviceOS;
    }

    public void setDeviceOSVersion(String deviceOSVersion) {
        this.deviceOSVersion = deviceOSVersion;
    }

    public void setDeviceManufactory(String deviceManufactory) {
        this.deviceManufactory = deviceManufactory;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public void setFreeppVersion(String freeppVersion) {
        this.freeppVersion = freeppVersion;
    }

    public String getRelayToken() {
        return relayToken;
    }

    public void setRelayToken(String relayToken) {
        this.relayToken = relayToken;
    }

    /**
     * Builds a new JSONObject on every call, so the model can be serialized more than once. On
     * JSONException it prints the stack trace and returns null rather than a partial object.
     */
    @Override
    public JSONObject toJsonObject() {
        try {
            JSONObject jsonObject = new JSONObject();
            // With org.json, putting a null value removes the key, so any String field still unset
            // is left out of the output. The int and long fields are always present and default to
            // 0.
            jsonObject.put("callid", getCallID());
            jsonObject.put("is_caller", getCallerType());
            jsonObject.put("call_time", getCallStartTime());
            jsonObject.put("start_time", getTalkStartTime());
            jsonObject.put("duration", getTalkDuration());
            jsonObject.put("server_ip_port", getCreateTalkServerIpAndPort());
            jsonObject.put("outbound_route_id", getOutboundRoutingID());
            jsonObject.put("network_type", getOnlineWay());
            jsonObject.put("voice_mode", getAudioMode());
            jsonObject.put("freepp", getFreepp());
            jsonObject.put("truemobile", getTruemobile());
            jsonObject.put("countrycode", getCountrycode());
            jsonObject.put("device_os", getDeviceOS());
            jsonObject.put("device_os_version", getDeviceOSVersion());
            jsonObject.put("device_manufactory", getDeviceManufactory());
            jsonObject.put("device_model", getDeviceModel());
            jsonObject.put("freepp_version", getFreeppVersion());
            // relay_token is the only String key sure to appear: a null token is sent as an empty
            // string instead of being dropped like the other unset Strings.
            jsonObject.put("relay_token", getRelayToken() == null ? "" : getRelayToken());
            return jsonObject;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
