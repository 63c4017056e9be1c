/*
 * Builds a "CreateProfile" request from a MyProfile inside the usual uid/tok envelope with request
 * type USR. There is no doCommand override, so sending follows the inherited Command path:
 * buildCommand supplies the JSON and getApiType the message type.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.entity.nim.MyProfile;
import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Util;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreateProfile extends Command {
    private MyProfile myProfile;

    public CreateProfile(MyProfile myProfile) {
        this.myProfile = myProfile;
    }

    @Override
    public JSONObject buildCommand() {
        try {
            JSONObject reqDataObj = new JSONObject();
            reqDataObj
                    .put("uid",
                            Freepp.getConfig().getString("key.user.id", ""));
            reqDataObj
                    .put("tok",
                            Freepp.getConfig().getString("key.token", ""));

            JSONObject profileProperties = new JSONObject();
            // The colour index goes out as a string, so 5 is sent as "5".
            profileProperties.put("idx", Integer.toString(myProfile.getColorIndex()));

            // A field is listed only when its switch is exactly 1, and any other value such as 0
            // or 2 hides it. The order is fixed: gender, birthday, interest, education, locale,
            // marriage, company. With every switch off the array is sent empty.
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

            JSONObject value1 = new JSONObject();
            // org.json drops a key whose value is null, so a profile field that is null is left
            // out of the request.
            value1.put("birthday", myProfile.getBirthday());
            value1.put("nick", myProfile.getNickname());
            value1.put("name", myProfile.getName());
            value1.put("locale", myProfile.getLocale());
            value1.put("gender", myProfile.getGender());
            value1.put("profileProperties", profileProperties);
            value1.put("displayUserSet", displayUserSet);

            JSONObject value = new JSONObject();
            value.put("profile", value1);

            JSONObject cmd = new JSONObject();
            cmd.put("type", "CreateProfile");
            cmd.put("value", value);

            // No pid is added at packet level here, unlike the PFL commands.
            JSONObject validPacket = new JSONObject();
            validPacket.put("cid", Util.getClientID(Freepp.context));
            validPacket.put("tag", getTag());
            validPacket.put("cmd", cmd);

            JSONObject req = new JSONObject();
            req.put("type", "USR");
            req.put("value", validPacket);

            reqDataObj.put("req", req);

            return reqDataObj;

        } catch (Exception e) {
            // On any exception the stack trace is printed and null is returned to the caller.
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public String getType() {
        return CreateProfile.class.getSimpleName();
    }

    @Override
    public int getApiType() {
        return HttpUiMessage.TYPE_CREATE_PROFILE;
    }
}
