/*
 * Builds a member-joined message from pushed JSON by copying gid, the joining "pid", the
 * "proposer" and the caller's own pid. It then converts the time text into milliseconds. The
 * two-argument build passes an empty time string to the three-argument one. The type and event
 * tags are fixed at "PFL" and "MemberJoined".
 */
package com.elvefen.faces.android.push.message;

import com.elvefen.faces.android.http.HttpUtil;
import com.elvefen.faces.android.utility.DateUtil;

import java.sql.Timestamp;

import org.json.JSONObject;

public class MemberJoined extends PushMessage {

    private String gid;
    private String memberPid;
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

    public String getMemberPid() {
        return memberPid;
    }

    public void setMemberPid(String tag) {
        this.memberPid = tag;
    }

    public String getProposer() {
        return proposer;
    }

    public void setProposer(String proposer) {
        this.proposer = proposer;
    }

    /**
     * Epoch milliseconds, or 0 when the time text did not convert.
     */
    private long mTime;

    public long getTime() {
        return mTime;
    }

    public void setTime(String time) {
        // A null result from covertTimestamp becomes 0 on the next line instead of throwing.
        Timestamp t = DateUtil.covertTimestamp(time);
        mTime = t == null ? 0 : t.getTime();
    }

    public void setTime(long time) {
        mTime = time;
    }

    public static MemberJoined build(JSONObject json, final String mMyPid) {
        return build(json, mMyPid, "");
    }

    public static MemberJoined build(JSONObject json, final String mMyPid, String time) {
        MemberJoined memberJoined = new MemberJoined();
        memberJoined.setGid(HttpUtil.getString(json, "gid"));
        // The JSON key is "pid", stored as memberPid; myPid comes from the caller instead.
        memberJoined.setMemberPid(HttpUtil.getString(json, "pid"));
        memberJoined.setProposer(HttpUtil.getString(json, "proposer"));
        memberJoined.setMyPid(mMyPid);
        // Set last. With the two-argument build the text is empty, and covertTimestamp decides how
        // that converts.
        memberJoined.setTime(time);
        return memberJoined;

    }

    @Override
    public String getType() {
        return "PFL";
    }

    @Override
    public String getEventType() {
        return "MemberJoined";
    }

    @Override
    public String getJson() {
        return null;
    }
}
