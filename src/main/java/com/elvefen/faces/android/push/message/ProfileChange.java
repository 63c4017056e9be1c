/*
 * Converts a profile-change push into a ProfileChange wrapping a BaseProfile. build copies nick,
 * name, pid and cover from info and picks one avatar URL. For each optional property, it sets both
 * the value and a switch: 1 when the key is present, 0 when it is absent. An idx property, when
 * present, becomes index. The message reports type PFL and event ProfileChange.
 */
package com.elvefen.faces.android.push.message;

import android.text.TextUtils;

import com.elvefen.faces.android.entity.nim.BaseProfile;
import com.elvefen.faces.android.http.HttpUtil;
import com.elvefen.faces.android.utility.FileLog;

import org.json.JSONObject;

public class ProfileChange extends PushMessage {

    private String myPid;
    /**
     * Created up front so build can fill it through getBaseProfile() without a null check.
     */
    private BaseProfile baseProfile = new BaseProfile();
    /**
     * Stays 0 unless the properties object contains idx.
     */
    private int index;

    public String getMyPid() {
        return myPid;
    }

    public void setMyPid(String myPid) {
        this.myPid = myPid;
    }

    public BaseProfile getBaseProfile() {
        return baseProfile;
    }

    public void setBaseProfile(BaseProfile baseProfile) {
        this.baseProfile = baseProfile;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public static ProfileChange build(JSONObject jsonObject, String myPid) {

        ProfileChange tmp = new ProfileChange();
        // The caller's own pid is stored as given. The changed profile's pid comes from info.
        tmp.setMyPid(myPid);
        JSONObject infoJO = HttpUtil.getJsonObject(jsonObject, "info");

        tmp.getBaseProfile().setNickname(HttpUtil.getString(infoJO, "nick"));
        tmp.getBaseProfile().setName(HttpUtil.getString(infoJO, "name"));
        tmp.getBaseProfile().setPid(HttpUtil.getString(infoJO, "pid"));
        tmp.getBaseProfile().setMomentCoverUrl(HttpUtil.getString(infoJO, "cover"));
        // The avatar block runs only when info exists and has an avatar key, and the key must also
        // hold an object.
        if (infoJO != null && infoJO.has("avatar")) {
            JSONObject avatarJO = HttpUtil.getJsonObject(infoJO, "avatar");
            if (avatarJO != null) {
                // The largest available size wins
                if (avatarJO.has("s")) {
                    tmp.getBaseProfile().setAvatarUrl(HttpUtil.getString(avatarJO, "s"));
                }
                if (avatarJO.has("m")) {
                    tmp.getBaseProfile().setAvatarUrl(HttpUtil.getString(avatarJO, "m"));
                }
                // Later checks overwrite earlier ones. With only s and l present, the URL ends as
                // the l value.
                if (avatarJO.has("l")) {
                    tmp.getBaseProfile().setAvatarUrl(HttpUtil.getString(avatarJO, "l"));
                }
                if (avatarJO.has("xl")) {
                    tmp.getBaseProfile().setAvatarUrl(HttpUtil.getString(avatarJO, "xl"));
                }
                // Keep only the first URL when several are comma-separated
                String avatarUrl = tmp.getBaseProfile().getAvatarUrl();
                if(!TextUtils.isEmpty(avatarUrl)) {
                    // For "u1,u2" the URL becomes "u1". A URL without a comma splits into one part
                    // and is left unchanged.
                    String[] avatarUrls = avatarUrl.split(",");
                    if(avatarUrls.length > 1) {
                        tmp.getBaseProfile().setAvatarUrl(avatarUrls[0]);
                    }
                }

                // Logs the whole info object at error level each time an avatar object is parsed.
                FileLog.log_e("通知返回带头像数据：   ", infoJO + "", null);

                // The version is read from the avatar object regardless of which size supplied the
                // URL.
                tmp.getBaseProfile().setAvatarVersion(HttpUtil.getString(avatarJO, "ver"));
            }
        }

        // When info has no properties object, none of the switches below are set, and BaseProfile
        // keeps whatever values it started with.
        if (infoJO != null && infoJO.has("properties")) {
            JSONObject propertiesJO = HttpUtil.getJsonObject(infoJO, "properties");
            if (propertiesJO != null) {
                // A present key sets the switch to 1 even when its value is empty. Only a missing
                // key gives 0.
                if (propertiesJO.has("birthday")) {
                    tmp.getBaseProfile().setBirthday(HttpUtil.getString(propertiesJO, "birthday"));
                    tmp.getBaseProfile().setBirthdaySwitch(1);
                } else {
                    tmp.getBaseProfile().setBirthdaySwitch(0);
                }
                if (propertiesJO.has("marriage")) {
                    tmp.getBaseProfile().setMarriage(HttpUtil.getString(propertiesJO, "marriage"));
                    tmp.getBaseProfile().setMarriageSwitch(1);
                } else {
                    tmp.getBaseProfile().setMarriageSwitch(0);
                }
                if (propertiesJO.has("locale")) {
                    tmp.getBaseProfile().setLocale(HttpUtil.getString(propertiesJO, "locale"));
                    tmp.getBaseProfile().setLocaleSwitch(1);
                } else {
                    tmp.getBaseProfile().setLocaleSwitch(0);
                }
                if (propertiesJO.has("company")) {
                    tmp.getBaseProfile().setCompany(HttpUtil.getString(propertiesJO, "company"));
                    tmp.getBaseProfile().setCompanySwitch(1);
                } else {
                    tmp.getBaseProfile().setCompanySwitch(0);
                }
                if (propertiesJO.has("education")) {
                    tmp.getBaseProfile().setEducation(HttpUtil.getString(propertiesJO, "education"));
                    tmp.getBaseProfile().setEducationSwitch(1);
                } else {
                    tmp.getBaseProfile().setEducationSwitch(0);
                }
                if (propertiesJO.has("interest")) {
                    tmp.getBaseProfile().setInterest(HttpUtil.getString(propertiesJO, "interest"));
                    tmp.getBaseProfile().setInterestSwitch(1);
                } else {
                    tmp.getBaseProfile().setInterestSwitch(0);
                }
                if (propertiesJO.has("gender")) {
                    tmp.getBaseProfile().setGender(HttpUtil.getString(propertiesJO, "gender"));
                    tmp.getBaseProfile().setGenderSwitch(1);
                } else {
                    tmp.getBaseProfile().setGenderSwitch(0);
                }
                // idx has no switch. When it is absent, index keeps its earlier value.
                if (propertiesJO.has("idx")) {
                    tmp.setIndex(HttpUtil.getInt(propertiesJO, "idx"));
                }


            }
        }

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
        return "ProfileChange";
    }
}
