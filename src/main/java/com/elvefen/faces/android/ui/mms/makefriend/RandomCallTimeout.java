/*
 * Holds a push message for a random call timeout, built from a JSON payload. It reports the event
 * type RandomCallTimeout and the type PFL, and its getJson returns null.
 */
package com.elvefen.faces.android.ui.mms.makefriend;

import com.elvefen.faces.android.http.HttpUtil;
import com.elvefen.faces.android.push.message.PushMessage;

import org.json.JSONObject;

public class RandomCallTimeout extends PushMessage {

    private String pid;
    private String applyTime;
    private long time;
    private String myPid;

    public String getPid() {
        return pid;
    }
    
    public void setPid(String pid) {
        this.pid = pid;
    }
    
    public String getApplyTime() {
        return applyTime;
    }
    
    public void setApplyTime(String applyTime) {
        this.applyTime = applyTime;
    }
    
    public long getTime() {
        return time;
    }
    
    public void setTime(long time) {
        this.time = time;
    }

    /**
     * Delegates with an empty own-pid value.
     */
    public static RandomCallTimeout build(JSONObject json, String eventType) {
        return build(json, eventType, "");
    }

    /**
     * Reads only applyTime and time from the JSON; pid and myPid stay unset on the returned
     * message.
     */
    private static RandomCallTimeout build(JSONObject json, String eventType, String myPid) {
        RandomCallTimeout randomCallTimeout = new RandomCallTimeout();
        randomCallTimeout.setApplyTime(HttpUtil.getString(json, "applyTime"));
        randomCallTimeout.setTime(HttpUtil.getLong(json, "time"));
        return randomCallTimeout;
    }

    @Override
    public String getEventType() {
        return "RandomCallTimeout";
    }

    @Override
    public String getJson() {
        return null;
    }

    @Override
    public String getType() {
        return "PFL";
    }
}
