/*
 * Plain mutable holder that groups a broadcast's and its stream's identifiers with the address,
 * title and device details they belong to. It is exposed only through getters and setters, which
 * do no checking, so callers share whatever state one of them last set.
 */
package com.elvefen.faces.android.streaming.youtube;

public class YoutubeData {

    /**
     * Every string field starts as the empty string, so getters return "" rather than null until
     * set; the setters still accept null.
     */
    private String mBroadcastId = "";
    private String mBoundStreamId = "";
    private String mStreamingId = "";
    private String mStreamName = "";
    private String mStreamAddress = "";
    private String mBroadcastTitle = "";
    private String mDeviceIP = "";
    private String mDeviceId = "";
    private String mDeviceName = "";
    private String mLiveVideoId = "";
    /**
     * Starts true, so a new instance reports testing status until setTestingStatus(false) is
     * called.
     */
    private boolean isTestingStatus = true;

    public String getBroadcastId() {
        return mBroadcastId;
    }

    /**
     * Setters store the argument as given, with no trimming or validation.
     */
    public void setBroadcastId(String mBroadcastId) {
        this.mBroadcastId = mBroadcastId;
    }

    public String getBoundStreamId() {
        return mBoundStreamId;
    }

    public void setBoundStreamId(String mBoundStreamId) {
        this.mBoundStreamId = mBoundStreamId;
    }

    public String getStreamingId() {
        return mStreamingId;
    }

    public void setStreamingId(String mStreamingId) {
        this.mStreamingId = mStreamingId;
    }

    public String getStreamName() {
        return mStreamName;
    }

    public void setStreamName(String mStreamName) {
        this.mStreamName = mStreamName;
    }

    public String getStreamAddress() {
        return mStreamAddress;
    }

    public void setStreamAddress(String mStreamAddress) {
        this.mStreamAddress = mStreamAddress;
    }

    public String getBroadcastTitle() {
        return mBroadcastTitle;
    }

    public void setBroadcastTitle(String mBroadcastTitle) {
        this.mBroadcastTitle = mBroadcastTitle;
    }

    public String getDeviceIP() {
        return mDeviceIP;
    }

    public void setDeviceIP(String mDeviceIP) {
        this.mDeviceIP = mDeviceIP;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public void setDeviceId(String mDeviceId) {
        this.mDeviceId = mDeviceId;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public void setDeviceName(String mDeviceName) {
        this.mDeviceName = mDeviceName;
    }

    public String getLiveVideoId() {
        return mLiveVideoId;
    }

    public void setLiveVideoId(String mLiveVideoId) {
        this.mLiveVideoId = mLiveVideoId;
    }

    public boolean isTestingStatus() {
        return isTestingStatus;
    }

    public void setTestingStatus(boolean testingStatus) {
        isTestingStatus = testingStatus;
    }
}
