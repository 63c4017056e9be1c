/*
 * Mutable holder for one call's id, callee id and name, media type and state, as returned by
 * FreeppSDK.getCallInfo.
 */
package com.quarovex.freeppsdk;

public class FreePPCallInfo {

    /**
     * The strings stay null until their setters run.
     */
    private String m_callId;
    private String m_calleeId;
    private String m_calleeName;
    /**
     * Any int is accepted here and MediaType.validateMediaType is not applied. An unset value
     * stays 0, which matches no MediaType constant.
     */
    private int m_mediaType;
    private int m_CallState;

    public String getCallId() {
        return m_callId;
    }

    public void setCallId(String callId) {
        this.m_callId = callId;
    }

    public String getCalleeId() {
        return m_calleeId;
    }

    public void setCalleeId(String calleeId) {
        this.m_calleeId = calleeId;
    }

    public String getCalleeName() {
        return m_calleeName;
    }

    public void setCalleeName(String calleeName) {
        this.m_calleeName = calleeName;
    }

    public int getMediaType() {
        return m_mediaType;
    }

    public void setMediaType(int mediaType) {
        this.m_mediaType = mediaType;
    }

    public int getCallState() {
        return m_CallState;
    }

    public void setCallState(int callState) {
        this.m_CallState = callState;
    }
}
