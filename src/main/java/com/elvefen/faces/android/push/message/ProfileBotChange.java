/*
 * Turns a bot-profile push into an AiBotProfile. build parses the info object with fastjson and
 * stores the result through AiBotProfileManager before returning it, so parsing also saves the
 * profile. The three-argument build first drops offline messages by returning null, then records
 * the event time as epoch milliseconds.
 */
package com.elvefen.faces.android.push.message;

import com.alibaba.fastjson.JSON;
import com.elvefen.faces.android.entity.nim.AiBotProfile;
import com.elvefen.faces.android.http.HttpUtil;
import com.elvefen.faces.android.http.command.SyncOfflineDatas;
import com.elvefen.faces.android.manager.nim.AiBotProfileManager;
import com.elvefen.faces.android.utility.DateUtil;

import java.sql.Timestamp;

import org.json.JSONObject;

public class ProfileBotChange extends PushMessage {
    private AiBotProfile mAiBotProfile;
    private long mTime;

    public long getTime() {
        return mTime;
    }

    public void setTime(String time) {
        Timestamp timestamp = DateUtil.covertTimestamp(time);
        // When covertTimestamp yields null, the time is stored as 0.
        this.mTime = timestamp == null ? 0 : timestamp.getTime();
    }

    public void setTime(long mTime) {
        this.mTime = mTime;
    }

    public AiBotProfile getmAiBotProfile() {
        return mAiBotProfile;
    }

    public void setmAiBotProfile(AiBotProfile profile) {
        this.mAiBotProfile = profile;
    }

    /**
     * myPid is accepted but not used. The whole info object is mapped onto AiBotProfile.
     */
    public static ProfileBotChange build(JSONObject jsonObject, String myPid) {
        ProfileBotChange tmp = new ProfileBotChange();
        AiBotProfile profile;
        JSONObject infoJO = HttpUtil.getJsonObject(jsonObject, "info");
        String jsonString = infoJO.toString();
        profile = JSON.parseObject(jsonString, AiBotProfile.class);

        // The profile is persisted before the wrapper is returned, so a caller that ignores the
        // result has still updated the stored profile.
        AiBotProfileManager.getInstance().insertOrUpdateCurAiBotProfile(profile);

        tmp.setmAiBotProfile(profile);
        return tmp;
    }

    /**
     * Returns null when the time marks an offline message.
     */
    public static ProfileBotChange build(JSONObject jsonObject, String myPid, String time) {
        // Checked before build, so an offline event neither creates nor stores a profile.
        if (SyncOfflineDatas.isOfflineMsg(time)) {
            return null;
        }
        ProfileBotChange tmp = build(jsonObject, myPid);
        tmp.setTime(time);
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
        return "ProfileBotChange";
    }
}
