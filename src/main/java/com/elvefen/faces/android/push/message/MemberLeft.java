/*
 * Builds a member-left message from pushed JSON the same way as the join message: gid, the
 * departing "pid", the "proposer" and the caller's own pid. A time in milliseconds is parsed from
 * text. Only the String form of setTime exists here, so time is set only through date text. The
 * tags are "PFL" and "MemberLeft".
 */
package com.elvefen.faces.android.push.message;

import com.elvefen.faces.android.http.HttpUtil;
import com.elvefen.faces.android.utility.DateUtil;

import java.sql.Timestamp;

import org.json.JSONObject;

public class MemberLeft extends PushMessage {

    private String gid;
    private String memberPid;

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

    private String proposer;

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
     * Epoch milliseconds, or 0 when the conversion gives no timestamp.
     */
    private long mTime;

    public long getTime() {
        return mTime;
    }

    public void setTime(String time) {
        // A null from covertTimestamp maps to 0 instead of throwing.
        Timestamp t = DateUtil.covertTimestamp(time);
        mTime = t == null ? 0 : t.getTime();
    }

    /**
     * Supplies an empty time string, so callers without a time still get a message.
     */
    public static MemberLeft build(JSONObject json, final String mMyPid) {
        return build(json, mMyPid, "");
    }

    public static MemberLeft build(JSONObject json, final String mMyPid, String time) {
        MemberLeft memberLeft = new MemberLeft();
        memberLeft.setGid(HttpUtil.getString(json, "gid"));
        // The "pid" key fills memberPid; myPid is set separately from the argument.
        memberLeft.setMemberPid(HttpUtil.getString(json, "pid"));
        memberLeft.setProposer(HttpUtil.getString(json, "proposer"));
        memberLeft.setMyPid(mMyPid);
        memberLeft.setTime(time);
        return memberLeft;

    }

    @Override
    public String getType() {
        return "PFL";
    }

    @Override
    public String getEventType() {
        return "MemberLeft";
    }

    @Override
    public String getJson() {
        return null;
    }
}
