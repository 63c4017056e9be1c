/*
 * Builds a PFL request that updates the current user's profile: nickname, name, the color index
 * and the list of profile fields chosen for display. These are wrapped with the pid, client id,
 * this command's tag, and the stored user id and token.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.entity.nim.MyProfile;
import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Util;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A set profile command for OpenAPI, to update current user profile information
 */
public class SetProfile extends Command {

    private String pid;
    private MyProfile myProfile;

    public SetProfile(String pid, MyProfile myProfile) {
        super();
        this.pid = pid;
        this.myProfile = myProfile;
    }

    @Override
    public JSONObject buildCommand() {
        try {
            JSONObject result = new JSONObject();
            result.put("uid", Freepp.getConfig().getString("key.user.id", ""));
            result.put("tok", Freepp.getConfig().getString("key.token", ""));

            JSONObject profileProperties = new JSONObject();
            // The index is sent as a string, e.g. 3 becomes "3".
            profileProperties.put("idx", Integer.toString(myProfile.getColorIndex()));

            // A field is listed only when its switch equals exactly 1, in the fixed order gender,
            // birthday, interest, education, locale, marriage, company. For example, only gender
            // and locale switched on gives ["gender","locale"], and all off gives an empty array.
            JSONArray displayUserSet = new JSONArray();
            if (myProfile.isGenderSwitch() == 1) {
                displayUserSet.put("gender");
            }
            if (myProfile.isBirthdaySwitch() == 1) {
                displayUserSet.put("birthday");
            }
            if (myProfile.isInterestSwitch() == 1) {
                displayUserSet.put("interest");
            }
            if (myProfile.isEducationSwitch() == 1) {
                displayUserSet.put("education");
            }
            if (myProfile.isLocaleSwitch() == 1) {
                displayUserSet.put("locale");
            }
            if (myProfile.isMarriageSwitch() == 1) {
                displayUserSet.put("marriage");
            }
            if (myProfile.isCompanySwitch() == 1) {
                displayUserSet.put("company");
            }

            JSONObject profile = new JSONObject();
            profile.put("nick", myProfile.getNickname());
            profile.put("name", myProfile.getName());
            profile.put("profileProperties", profileProperties);
            profile.put("displayUserSet", displayUserSet);

            // The command value holds only a setting object wrapping the profile.
            JSONObject setting = new JSONObject();
            setting.put("setting", profile);

            JSONObject cmd = new JSONObject();
            cmd.put("type", "SetProfile");
            cmd.put("value", setting);

            JSONObject req_value = new JSONObject();
            req_value.put("cid", Util.getClientID(Freepp.context));
            req_value.put("tag", this.getTag());
            req_value.put("pid", pid);
            req_value.put("cmd", cmd);

            JSONObject req = new JSONObject();
            req.put("type", "PFL");
            req.put("value", req_value);
            result.put("req", req);

            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String getType() {
        return SetProfile.class.getSimpleName();
    }

    @Override
    public int getApiType() {
        return HttpUiMessage.TYPE_SET_PROFILE;
    }
}
