/*
 * Keeps the local account record: user id, password, current profile id, a comma-separated list of
 * all profile ids, identity and seven personal details. The id list is stored as one string;
 * getProfileIdList splits it into an ordered set, and addOneProfileId and removeOneProfileId
 * rewrite the string. toString serializes everything to JSON, and getSession reads the current
 * session string from app configuration.
 */
package com.elvefen.faces.android.entity.nim;

import android.text.TextUtils;

import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.base.ResizeLayout;
import com.elvefen.faces.android.utility.Print;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class NIMAccount {

    /**
     * Key names toString uses for the account fields; the personal details use literal keys
     * instead.
     */
    public static final String KEY_USER_ID = "uid";
    public static final String KEY_PASSWORD = "password";
    public static final String KEY_PROFILE_ID = "profile_id";
    public static final String KEY_ALL_PROFILE_ID = "all_profile_id";
    public static final String KEY_IDENTITY_ID = "identity";

    private String uid = null;
    private String password = null;
    private String profileId = null;
    private String allProfileId = null;
    private String identity = null;
    /**
     * Birthday, interest and company start as "Unfilled" and the rest as empty strings. The
     * five-argument constructor leaves these starting values in place.
     */
    private String gender = "";
    private String birthday = "Unfilled";
    private String interest = "Unfilled";
    private String education = "";
    private String locale = "";
    private String marriage = "";
    private String company = "Unfilled";

    public NIMAccount() {

    }

    public NIMAccount(String uid, String password, String profileId, String allProfileId, String identity) {
        this.uid = uid;
        this.password = password;
        this.profileId = profileId;
        this.allProfileId = allProfileId;
        this.identity = identity;
    }

    public NIMAccount(String uid, String password, String profileId, String allProfileId, String identity,
                      String gender, String birthday, String interest, String education, String locale,
                      String marriage, String company) {
        this.uid = uid;
        this.password = password;
        this.profileId = profileId;
        this.allProfileId = allProfileId;
        this.identity = identity;
        this.gender = gender;
        this.birthday = birthday;
        this.interest = interest;
        this.education = education;
        this.locale = locale;
        this.marriage = marriage;
        this.company = company;
        // Logs at error level under ResizeLayout's tag every time this full constructor runs.
        Print.e(ResizeLayout.TAG,"获取数据成功，准备保存数据3");
    }

    public void setProperties(String gender, String birthday, String interest, String education, String locale,
                              String marriage, String company) {
        this.gender = gender;
        this.birthday = birthday;
        this.interest = interest;
        this.education = education;
        this.locale = locale;
        this.marriage = marriage;
        this.company = company;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }

    public void setProfileId(String profileId) {
        this.profileId = profileId;
    }

    public String getProfileId() {
        return profileId;
    }

    /**
     * Replaces the whole comma-separated list; nothing is split or checked for duplicates here.
     */
    public void setAllProfileId(String pidList) {
        this.allProfileId = pidList;
    }

    public String getAllProfileId() {
        return allProfileId;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    public String getIdentity() {
        return identity;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getInterest() {
        return interest;
    }

    public void setInterest(String interest) {
        this.interest = interest;
    }

    public String getEducation() {
        return education;
    }

    public void setEducation(String education) {
        this.education = education;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public String getMarriage() {
        return marriage;
    }

    public void setMarriage(String marriage) {
        this.marriage = marriage;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public Set<String> getProfileIdList() {

        // LinkedHashSet keeps first-seen order and drops repeats: "p1,p2,p1" yields p1 then p2.
        // Null or empty input gives an empty set, and String.split drops trailing empty pieces, so
        // "p1,p2," also yields two entries.
        Set<String> profileIdSet = new LinkedHashSet<>();

        if (!TextUtils.isEmpty(allProfileId)) {
            profileIdSet.addAll(Arrays.asList(allProfileId.split(",")));
        }

        return profileIdSet;
    }

    public void addOneProfileId(String profileId) {

        // An empty list is replaced rather than appended to, so no leading comma appears.
        // Otherwise the id is appended without a duplicate check: adding p1 to "p1" gives "p1,p1",
        // which getProfileIdList reads as one entry.
        if (getProfileIdList().size() == 0) {
            allProfileId = profileId;
        } else {
            allProfileId += ("," + profileId);
        }
    }

    public void removeOneProfileId(String profileId) {

        // Rebuilding from the set also collapses duplicates: removing p2 from "p1,p2,p1,p3" gives
        // "p1,p3".
        Set<String> profileIdList = getProfileIdList();

        profileIdList.remove(profileId);

        StringBuilder resultBuilder = new StringBuilder();

        for (String item : profileIdList) {

            resultBuilder.append(item).append(",");

        }

        // Drops the trailing comma the loop leaves behind. Removing the only id leaves an empty
        // string, not null.
        if (resultBuilder.length() != 0) {
            resultBuilder.deleteCharAt(resultBuilder.length() - 1);
        }

        allProfileId = resultBuilder.toString();
    }

    @Override
    public String toString() {

        JSONObject accountObject = new JSONObject();

        try {
            // org.json removes a key whose value is null, so unset ids are left out of the output
            // rather than written as null.
            accountObject.put(KEY_USER_ID, uid);
            accountObject.put(KEY_PASSWORD, password);
            accountObject.put(KEY_PROFILE_ID, profileId);
            accountObject.put(KEY_ALL_PROFILE_ID, allProfileId);
            accountObject.put(KEY_IDENTITY_ID, identity);
            accountObject.put("gender", gender);
            accountObject.put("birthday", birthday);
            accountObject.put("interest", interest);
            accountObject.put("education", education);
            accountObject.put("locale", locale);
            accountObject.put("marriage", marriage);
            accountObject.put("company", company);
        } catch (JSONException jsone) {
            // After logging, the object is still returned, possibly incomplete.
            Print.e("Account", "data error");
        }

        return accountObject.toString();
    }

    public static String getSession() {
        // Returns null when nothing is stored under this key, after logging a warning, so callers
        // must handle null.
        String session = Freepp.getConfig().getString("key.cur.account.css", null);
        if (session == null) Print.w(ResizeLayout.TAG, "Session is null!");
        return session;
    }
}
