/*
 * Records a profile-deletion push. build stores the receiver's own pid together with the pid of
 * the removed profile, which it reads from delPid. The message reports type PFL and event
 * ProfileDelete, and getJson returns null.
 */
package com.elvefen.faces.android.push.message;

import com.elvefen.faces.android.http.HttpUtil;

import org.json.JSONObject;

public class ProfileDelete extends PushMessage {
    private String myPid;
    private String deletePid;

    public String getMyPid() {
        return myPid;
    }

    public void setMyPid(String myPid) {
        this.myPid = myPid;
    }

    public String getDeletePid() {
        return deletePid;
    }

    public void setDeletePid(String deletePid) {
        this.deletePid = deletePid;
    }

    public static ProfileDelete build(JSONObject jsonObject, String myPid) {
        ProfileDelete tmp = new ProfileDelete();
        tmp.setMyPid(myPid);
        // The removed profile's pid is read from the delPid key, not from pid.
        String deletePid = HttpUtil.getString(jsonObject, "delPid");
        tmp.setDeletePid(deletePid);

        return tmp;
    }

    @Override
    public String getType() {
        return "PFL";
    }

    @Override
    public String getJson() {
        return null;
    }

    @Override
    public String getEventType() {
        return "ProfileDelete";
    }

}
