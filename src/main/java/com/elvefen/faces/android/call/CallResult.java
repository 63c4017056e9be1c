/*
 * Mutable holder for one call's result data: server address, duration and times, relay token, call
 * id, caller flag and a list of Statics samples. Every field has a plain getter and setter, with
 * no checks.
 */
package com.elvefen.faces.android.call;

import java.util.ArrayList;
import java.util.List;

public class CallResult {
    private static final String TAG = CallResult.class.getSimpleName();
    /**
     * Starts as an empty list; setStatics replaces the list reference, so passing null there makes
     * getStatics return null.
     */
    protected List<Statics> statics = new ArrayList<CallResult.Statics>();
    protected String serverIpPort;
    protected int duration;
    protected long startTime;
    protected long callTime;
    protected String relayToken;
    protected String freepp;
    protected String callid;
    /**
     * Defaults to false until setIs_caller runs.
     */
    protected boolean is_caller;
    
    /**
     * An inner, non-static class, so each Statics needs an enclosing CallResult (for example
     * result.new Statics()); its fields are package-private and default to 0 or null.
     */
    public class Statics{
	int packet_lost;
	int delay;
	String timestamp;
	int level;

	public int getDelay() {
	    return delay;
	}

	public void setDelay(int delay) {
	    this.delay = delay;
	}

	public int getPacket_lost() {
	    return packet_lost;
	}

	public void setPacket_lost(int packet_lost) {
	    this.packet_lost = packet_lost;
	}

	public String getTimestamp() {
	    return timestamp;
	}

	public void setTimestamp(String timestamp) {
	    this.timestamp = timestamp;
	}

	public int getLevel() {
	    return level;
	}

	public void setLevel(int level) {
	    this.level = level;
	}

    }
    
    
    /**
     * Static, and returns the simple class name "CallResult".
     */
    public static String getTAG() {
        return TAG;
    }

    public List<Statics> getStatics() {
        return statics;
    }

    public void setStatics(List<Statics> statics) {
        this.statics = statics;
    }

    public String getServerIpPort() {
        return serverIpPort;
    }

    public void setServerIpPort(String serverIpPort) {
        this.serverIpPort = serverIpPort;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getCallTime() {
        return callTime;
    }

    public void setCallTime(long callTime) {
        this.callTime = callTime;
    }

    public String getRelayToken() {
        return relayToken;
    }

    public void setRelayToken(String relayToken) {
        this.relayToken = relayToken;
    }

    public String getFreepp() {
        return freepp;
    }

    public void setFreepp(String freepp) {
        this.freepp = freepp;
    }

    public String getCallid() {
        return callid;
    }

    public void setCallid(String callid) {
        this.callid = callid;
    }

    public boolean isIs_caller() {
        return is_caller;
    }

    public void setIs_caller(boolean is_caller) {
        this.is_caller = is_caller;
    }


}
