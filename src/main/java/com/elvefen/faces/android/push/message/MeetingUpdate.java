/*
 * Turns a pushed JSON object into a meeting-update message. The public build supplies an empty
 * time string, and the private build copies gid, relay, meetingId and the caller's own pid. It
 * then fills the members and invitee lists from JSON arrays and logs the result. getType and
 * getEventType return the fixed tags "PFL" and "MeetingUpdate", which mark this message kind.
 */
package com.elvefen.faces.android.push.message;

import com.elvefen.faces.android.http.HttpUtil;
import com.elvefen.faces.android.utility.DateUtil;
import com.elvefen.faces.android.utility.Print;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeetingUpdate extends PushMessage {

    private final static String TAG = MeetingUpdate.class.getSimpleName();

    private String meetingId;

    private String gid;
    private String relay;
    private List<String> invitee;

    // 自己的pid
    private String myPid;

    private List<String> members;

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

    public String getRelay() {
        return relay;
    }

    public void setRelay(String relay) {
        this.relay = relay;
    }

    public List<String> getInvitee() {
        return invitee;
    }

    public void setInvitee(List<String> invitee) {
        this.invitee = invitee;
    }

    public List<String> getMembers() {
        return members;
    }

    public void setMembers(List<String> members) {
        this.members = members;
    }

    /**
     * Epoch milliseconds, or 0 when the text given to setTime(String) could not be converted.
     */
    private long mTime;

    public long getTime() {
        return mTime;
    }

    public void setTime(String time) {
        // covertTimestamp may return null, and the next line maps that case to 0 instead of
        // dereferencing it.
        Timestamp t = DateUtil.covertTimestamp(time);
        mTime = t == null ? 0 : t.getTime();
    }

    public void setTime(long time) {
        mTime = time;
    }

    /**
     * Delegates with an empty time string, so callers need only the JSON and their own pid.
     */
    public static MeetingUpdate build(JSONObject json, String mMyPid) {
        return build(json, mMyPid, "");
    }

    /**
     * HttpUtil reads each scalar field, and org.json arrays supply the two lists.
     */
    private static MeetingUpdate build(JSONObject json, String mMyPid, String time) {
        MeetingUpdate meetingUpdate = new MeetingUpdate();
        meetingUpdate.setGid(HttpUtil.getString(json, "gid"));
        meetingUpdate.setRelay(HttpUtil.getString(json, "relay"));
        meetingUpdate.setMyPid(mMyPid);
        meetingUpdate.setMeetingId(HttpUtil.getString(json, "meetingId"));

        // A missing "members" array leaves the list empty, so getMembers is non-null after build.
        JSONArray memberJsonArray = HttpUtil.getJsonArray(json, "members");
        List<String> members = new ArrayList<String>();
        if (memberJsonArray != null) {
            for (int i = 0; i < memberJsonArray.length(); i++) {
                try {
                    members.add(memberJsonArray.getString(i));
                }
                catch (JSONException e) {
                    // An element that getString rejects is printed and skipped, and the loop goes
                    // on. An array of three entries with one bad entry yields two members.
                    e.printStackTrace();
                }
            }
        }
        meetingUpdate.setMembers(members);

        // Same pattern as members: an absent array gives an empty, non-null invitee list.
        JSONArray inviteeArray = HttpUtil.getJsonArray(json, "invitee");
        List<String> inviteTag = new ArrayList<String>();
        if (inviteeArray != null) {
            for (int i = 0; i < inviteeArray.length(); i++) {
                try {
                    inviteTag.add(inviteeArray.getString(i));
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        meetingUpdate.setInvitee(inviteTag);
        // Logs the finished message at error level through Print, using toString.
        Print.e(TAG, "build: " + meetingUpdate.toString());
        return meetingUpdate;

    }

    public String getMeetingId() {
        return meetingId;
    }

    public void setMeetingId(String meetingId) {
        this.meetingId = meetingId;
    }

    @Override
    public String getType() {
        return "PFL";
    }

    @Override
    public String getEventType() {
        return "MeetingUpdate";
    }

    @Override
    public String getJson() {
        return null;
    }

}
