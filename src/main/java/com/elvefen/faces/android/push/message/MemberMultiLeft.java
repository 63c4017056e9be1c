/*
 * Builds a message for several members leaving at once. It copies gid, the "proposer" and the
 * caller's pid, reads the "pidList" array into a string list, and converts the time text into
 * milliseconds. The two-argument build forwards an empty time string. The tags are "PFL" and
 * "MemberMultiLeft".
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

public class MemberMultiLeft extends PushMessage {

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
     * Epoch milliseconds, or 0 when the text given to setTime(String) did not convert.
     */
    private long mTime;

    public long getTime() {
        return mTime;
    }

    public void setTime(String time) {
        // A null from covertTimestamp becomes 0 on the next line.
        Timestamp t = DateUtil.covertTimestamp(time);
        mTime = t == null ? 0 : t.getTime();
    }

    public void setTime(long time) {
        mTime = time;
    }

    /**
     * Lets callers without time text build the message; the empty string is converted like any
     * other.
     */
    public static MemberMultiLeft build(JSONObject json, final String mMyPid) {
        return build(json, mMyPid, "");
    }

    public static MemberMultiLeft build(JSONObject json, final String mMyPid, String time) {
        MemberMultiLeft memberMultiLeft = new MemberMultiLeft();
        memberMultiLeft.setGid(HttpUtil.getString(json, "gid"));
        // With no "pidList" array, the list is still created empty, so getPidList is non-null
        // after build.
        JSONArray pidArray = HttpUtil.getJsonArray(json, "pidList");
        List<String> pidList = new ArrayList<String>();
        if (pidArray != null) {
            for (int i = 0; i < pidArray.length(); i++) {
                try {
                    pidList.add(pidArray.getString(i));
                }
                catch (JSONException e) {
                    // A rejected entry is printed and skipped, and later entries are still read.
                    // An array of five with two bad entries gives three pids.
                    e.printStackTrace();
                }
            }
        }
        memberMultiLeft.setPidList(pidList);
        memberMultiLeft.setProposer(HttpUtil.getString(json, "proposer"));
        memberMultiLeft.setMyPid(mMyPid);
        // Set last, after gid, pidList, proposer and myPid, so those fields are filled whatever
        // the time text holds.
        memberMultiLeft.setTime(time);
        return memberMultiLeft;

    }

    @Override
    public String getType() {
        return "PFL";
    }

    @Override
    public String getEventType() {
        return "MemberMultiLeft";
    }

    @Override
    public String getJson() {
        return null;
    }
}
