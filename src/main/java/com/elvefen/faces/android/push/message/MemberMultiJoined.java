/*
 * Builds a message for several members joining at once. It copies gid, the "proposer" and the
 * caller's pid, turns the "pidList" array into a list of strings, and converts the time text into
 * milliseconds. The two-argument build forwards an empty time string. The tags are "PFL" and
 * "MemberMultiJoined".
 */
package com.elvefen.faces.android.push.message;

import com.elvefen.faces.android.http.HttpUtil;
import com.elvefen.faces.android.utility.DateUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MemberMultiJoined extends PushMessage {

    private String gid;
    private List<String> pidList;
    private String proposer;

    // 自己的pid
    private String myPid;

    public String getMyPid() {
        return myPid;
    }

    public void setMyPid(String myPid) {
        this.myPid = myPid;
    }

    public String getGid() {
        return gid;
    }

    public void setGid(String gid) {
        this.gid = gid;
    }

    public List<String> getPidList() {
        return pidList;
    }

    public void setPidList(List<String> pidList) {
        this.pidList = pidList;
    }

    public String getProposer() {
        return proposer;
    }

    public void setProposer(String proposer) {
        this.proposer = proposer;
    }

    /**
     * Epoch milliseconds, or 0 if the text passed to setTime(String) did not convert.
     */
    private long mTime;

    public long getTime() {
        return mTime;
    }

    public void setTime(String time) {
        // covertTimestamp may return null, and that case becomes 0 rather than an exception.
        Timestamp t = DateUtil.covertTimestamp(time);
        mTime = t == null ? 0 : t.getTime();
    }

    public void setTime(long time) {
        mTime = time;
    }

    /**
     * Shorthand for callers with no time text; the empty string goes through the same conversion.
     */
    public static MemberMultiJoined build(JSONObject json, final String mMyPid) {
        return build(json, mMyPid, "");

    }

    public static MemberMultiJoined build(JSONObject json, final String mMyPid, String time) {
        MemberMultiJoined memberJoined = new MemberMultiJoined();
        memberJoined.setGid(HttpUtil.getString(json, "gid"));
        // A missing "pidList" still yields an empty list, so getPidList is non-null after build.
        JSONArray pidArray = HttpUtil.getJsonArray(json, "pidList");
        List<String> pidList = new ArrayList<String>();
        if (pidArray != null) {
            for (int i = 0; i < pidArray.length(); i++) {
                try {
                    pidList.add(pidArray.getString(i));
                }
                catch (JSONException e) {
                    // An entry that getString rejects is printed and skipped, and the loop
                    // continues. An array of four with one bad entry leaves three pids.
                    e.printStackTrace();
                }
            }
        }
        memberJoined.setPidList(pidList);
        memberJoined.setProposer(HttpUtil.getString(json, "proposer"));
        memberJoined.setMyPid(mMyPid);
        // Runs after all other fields, so the rest of the message is filled even if no time
        // converts.
        memberJoined.setTime(time);
        return memberJoined;

    }

    @Override
    public String getType() {
        return "PFL";
    }

    @Override
    public String getEventType() {
        return "MemberMultiJoined";
    }

    @Override
    public String getJson() {
        return null;
    }
}
