/*
 * Keeps the current profile's received invitations, received user invitations and sent
 * invitations, each as a setting row stored through a DAO and joined on demand with base profiles
 * held by NIMProfileManager. Request methods build a Command, record it in mRequestCommandMap
 * under its tag and push it to CommandManager. callBackListener later handles only responses whose
 * tag was recorded and dispatches on the request id to a handler. Each handler updates the stored
 * data and posts a Message on the NIM_INVITATION_TOPIC carrying the server's result type. The pid
 * named in the latest accept, reject or block request is kept in currentFriendPid so the handler
 * knows which invitation to act on, and logout or profile-change events drop the cached maps.
 */
package com.elvefen.faces.android.manager.nim;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.elvefen.faces.android.db.nimdao.InvitationReceivedDao;
import com.elvefen.faces.android.db.nimdao.InvitationSentDao;
import com.elvefen.faces.android.db.nimdao.UserInvitationReceivedDao;
import com.elvefen.faces.android.entity.nim.BaseProfile;
import com.elvefen.faces.android.entity.nim.FriendProfile;
import com.elvefen.faces.android.entity.nim.InvitationReceivedProfile;
import com.elvefen.faces.android.entity.nim.InvitationReceivedSetting;
import com.elvefen.faces.android.entity.nim.InvitationSentProfile;
import com.elvefen.faces.android.entity.nim.InvitationSentSetting;
import com.elvefen.faces.android.entity.nim.UserInvitationReceivedProfile;
import com.elvefen.faces.android.entity.nim.UserInvitationReceivedSetting;
import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.http.HttpUtil;
import com.elvefen.faces.android.http.NIMHttpCallbackListener;
import com.elvefen.faces.android.http.NIMReqResponse;
import com.elvefen.faces.android.http.command.AcceptInvitation;
import com.elvefen.faces.android.http.command.AcceptUserInvitation;
import com.elvefen.faces.android.http.command.BlockInvitation;
import com.elvefen.faces.android.http.command.Command;
import com.elvefen.faces.android.http.command.GetInvitations;
import com.elvefen.faces.android.http.command.GetUserInvitations;
import com.elvefen.faces.android.http.command.RejectInvitation;
import com.elvefen.faces.android.http.command.RejectUserInvitation;
import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.manager.message.SystemNotificationMessage;
import com.elvefen.faces.android.manager.message.nim.InvitationUiMessage;
import com.elvefen.faces.android.manager.message.nim.NIMProfileUiMessage;
import com.elvefen.faces.android.push.message.Invitation;
import com.elvefen.faces.android.push.message.UserInvitation;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.Util;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InvitationManager implements NIMHttpCallbackListener, Handler.Callback {
    private static final String TAG = InvitationManager.class.getSimpleName();
    /**
     * Single shared instance, created by the first getInstance call and returned by every later
     * one.
     */
    private static InvitationManager instance;
    /**
     * Received-invitation settings keyed by friend pid; replaced with a fresh map read from the
     * DAO on every getCurrentInvitationReceivedSettings call, and nulled by cleanData.
     */
    private Map<String, InvitationReceivedSetting> invitationReceivedSettings;
    /**
     * Sent-invitation settings keyed by friend pid; unlike the two received maps, it is read from
     * the DAO only while null and then kept, so adds and deletes edit it in place until cleanData
     * drops it.
     */
    private Map<String, InvitationSentSetting> invitationSentSettings;
    /**
     * User-invitation counterpart of invitationReceivedSettings, rebuilt from its DAO on each read
     * in the same way.
     */
    private Map<String, UserInvitationReceivedSetting> userInvitationReceivedSettings;
    private InvitationReceivedDao mInvitationReceivedDao;
    private UserInvitationReceivedDao mUserInvitationReceivedDao;
    private InvitationSentDao mInvitationSentDao;
    /**
     * Separate DAO instances used only by the unread-count methods, created lazily like the main
     * DAOs.
     */
    private InvitationReceivedDao mUnReadInvitationReceivedDao;
    private UserInvitationReceivedDao mUnReadUserInvitationReceivedDao;
    /**
     * Pid named in the latest accept, reject or block request; each such request overwrites it,
     * and the response handlers read it to find which invitation to update or remove.
     */
    private String currentFriendPid;
    /**
     * Starts true, is set false after either invitation list is fetched successfully, and is set
     * back to true by cleanData.
     */
    private boolean isServerInvitationReceivedListChange = true;
    /**
     * Own pid passed to the latest user-invitation accept; it becomes the first argument of the
     * setting built when that accept succeeds.
     */
    private String currentUserAcceptPid;

    /**
     * Only stored and read through isUpdateContactDot and setisUpdateContactDot in this class.
     */
    private boolean mUpdateContactDot = false;

    /**
     * Commands awaiting a response, keyed by tag. callBackListener drops responses whose tag is
     * absent and removes the tag of each one it handles, so a second response with the same tag is
     * ignored.
     */
    private Map<Integer, Command> mRequestCommandMap = new HashMap<Integer, Command>();

    /**
     * Fourteen days in milliseconds: 14 × 24 × 60 × 60 = 1,209,600 seconds, times 1000 gives
     * 1,209,600,000; the trailing l makes the last factor a long.
     */
    public final long IGNORE_EXPIRATION_DURATION = 14 * 24 * 60 * 60 * 1000l;

    /**
     * Subscribes to the profile and system-notification topics so that handleMessage receives the
     * events that trigger cleanData.
     */
    private InvitationManager() {
        UiEventCenter.subscribe("NIM_PROFILE_TOPIC", this);
        UiEventCenter.subscribe("SYSTEM_NOTIFICATION_TOPIC", this);
    }

    public static InvitationManager getInstance() {
        if (instance == null) {
            instance = new InvitationManager();
        }
        return instance;
    }

    /**
     * Created on first use and then kept for the life of the instance; the other DAO getters
     * follow the same pattern.
     */
    public InvitationReceivedDao getInvitationReceivedDao() {
        if (mInvitationReceivedDao == null) {
            mInvitationReceivedDao = new InvitationReceivedDao();
        }
        return mInvitationReceivedDao;
    }

    public UserInvitationReceivedDao getUserInvitationReceivedDao() {
        if (mUserInvitationReceivedDao == null) {
            mUserInvitationReceivedDao = new UserInvitationReceivedDao();
        }
        return mUserInvitationReceivedDao;
    }

    public InvitationSentDao getInvitationSentDao() {
        if (mInvitationSentDao == null) {
            mInvitationSentDao = new InvitationSentDao();
        }
        return mInvitationSentDao;
    }

    public boolean isServerInvitationReceivedListChange() {
        return isServerInvitationReceivedListChange;
    }

    public void setIsServerInvitationReceivedListChange(
            boolean isServerInvitationReceivedListChange) {
        this.isServerInvitationReceivedListChange = isServerInvitationReceivedListChange;
    }

    /**
     * Builds a received-invitation profile from one server JSON entry and stores it through
     * addInvitationReceivedProfile. Inside "basic", the "name" and "pid" values are read with
     * getString, so a missing one throws JSONException and nothing is stored; every other field is
     * optional. The setting's own pid comes from the config value, and its friend pid is the same
     * "pid" given to the profile.
     */
    public void buildAndAddInviationRevceivedProfileItem(JSONObject json) throws JSONException {
        InvitationReceivedProfile item = new InvitationReceivedProfile();
        item.getInvitationReceivedSetting().setMyProfileId(getCurrentProfileId());
        if (json.has("basic")) {
            JSONObject basic = json.getJSONObject("basic");
            if (basic.has("nick")) {
                item.setNickname(basic.getString("nick"));
            }
            item.setName(basic.getString("name"));
            if (basic.has("avatar")) {
                // Each of the s, m, l and xl keys overwrites the avatar URL in turn, so the last
                // one present wins: with only s and l present, the URL ends up as l's value.
                JSONObject avatar = basic.getJSONObject("avatar");
                if (avatar.has("ver")) {
                    item.setAvatarVersion(avatar.getString("ver"));
                }
                if (avatar.has("s")) {
                    item.setAvatarUrl(avatar.getString("s"));
                }
                if (avatar.has("m")) {
                    item.setAvatarUrl(avatar.getString("m"));
                }
                if (avatar.has("l")) {
                    item.setAvatarUrl(avatar.getString("l"));
                }
                if (avatar.has("xl")) {
                    item.setAvatarUrl(avatar.getString("xl"));
                }
            }
            if (basic.has("cover")) {
                item.setMomentCoverUrl(basic.getString("cover"));
            }
            item.setPid(basic.getString("pid"));
            // The idx value is read but never stored.
            if (basic.has("idx")) {
                basic.getInt("idx");
            }
            item.getInvitationReceivedSetting().setFriendProfileId(basic.getString("pid"));
        }

        if (json.has("msg")) {
            item.getInvitationReceivedSetting().setMsg(json.getString("msg"));
        }

        if (json.has("sourceType")) {
            item.getInvitationReceivedSetting().setSourceType(json.getString("sourceType"));
        }
        // Each property that is present sets its value and its switch to 1, and each absent one
        // sets the switch to 0; with no "properties" object at all, none of the switches is
        // touched here.
        if (json.has("properties")) {
            JSONObject properties = json.getJSONObject("properties");
            if (properties.has("birthday")) {
                item.setBirthday(properties.getString("birthday"));
                item.setBirthdaySwitch(1);
            } else {
                item.setBirthdaySwitch(0);
            }
            if (properties.has("marriage")) {
                item.setMarriage(properties.getString("marriage"));
                item.setMarriageSwitch(1);
            } else {
                item.setMarriageSwitch(0);
            }
            if (properties.has("locale")) {
                item.setLocale(properties.getString("locale"));
                item.setLocaleSwitch(1);
            } else {
                item.setLocaleSwitch(0);
            }
            if (properties.has("company")) {
                item.setCompany(properties.getString("company"));
                item.setCompanySwitch(1);
            } else {
                item.setCompanySwitch(0);
            }
            if (properties.has("education")) {
                item.setEducation(properties.getString("education"));
                item.setEducationSwitch(1);
            } else {
                item.setEducationSwitch(0);
            }
            if (properties.has("interest")) {
                item.setInterest(properties.getString("interest"));
                item.setInterestSwitch(1);
            } else {
                item.setInterestSwitch(0);
            }
            if (properties.has("gender")) {
                item.setGender(properties.getString("gender"));
                item.setGenderSwitch(1);
            } else {
                item.setGenderSwitch(0);
            }
        }
        addInvitationReceivedProfile(item);
    }

    /**
     * Copies the profile carried by a pushed Invitation and stores it the same way as an entry
     * fetched from the server.
     */
    public void buildAndAddInviationRevceivedProfileItem(Invitation invitation) {
        InvitationReceivedProfile item = new InvitationReceivedProfile(invitation.getInvitationReceivedProfile());
        addInvitationReceivedProfile(item);
    }

    /**
     * Always inserts through the DAO and returns that insert's result. The map put happens only
     * when the setting's own pid equals Util.getCurrentProfileId(), and it lands in a map freshly
     * rebuilt from the DAO before the insert, so later reads see the setting through the DAO row.
     */
    public boolean addInvitationReceivedSetting(InvitationReceivedSetting setting) {
        if (setting.getMyProfileId().equals(Util.getCurrentProfileId())) {
            String key = setting.getFriendProfileId();
            getCurrentInvitationReceivedSettings().put(key, setting);
        }
        return getInvitationReceivedDao().insertInvitation(setting);
    }

    /**
     * Registers the profile data with NIMProfileManager first, then stores the invitation setting.
     */
    public void addInvitationReceivedProfile(InvitationReceivedProfile item) {
        NIMProfileManager.getInstance().addProfile(item);
        addInvitationReceivedSetting(item.getInvitationReceivedSetting());
    }

    /**
     * Reads every setting for the current profile from the DAO into a new insertion-ordered map
     * keyed by friend pid and replaces the field with it on each call. When two rows share a
     * friend pid, the one later in the DAO list overwrites the earlier.
     */
    public Map<String, InvitationReceivedSetting> getCurrentInvitationReceivedSettings() {
        List<InvitationReceivedSetting> list = getInvitationReceivedDao().getInvitationSettingByMyPid(getCurrentProfileId());
        invitationReceivedSettings = new LinkedHashMap<String, InvitationReceivedSetting>();
        for (InvitationReceivedSetting setting : list) {
            invitationReceivedSettings.put(setting.getFriendProfileId(), setting);
        }
        return invitationReceivedSettings;
    }

    /**
     * Joins each setting with the base profile of the same pid, keeping the setting map's order. A
     * setting whose pid has no base profile is left out, so the result can hold fewer entries than
     * the setting map.
     */
    public Map<String, InvitationReceivedProfile> getCurrentInvitationReceivedProfiles() {
        Map<String, InvitationReceivedProfile> itemList = new LinkedHashMap<String, InvitationReceivedProfile>();
        Map<String, BaseProfile> baseProfileList = NIMProfileManager.getInstance()
                .getCurrentInvitationReceivedBaseProfiles();
        Map<String, InvitationReceivedSetting> map = getCurrentInvitationReceivedSettings();

        for (Map.Entry<String, InvitationReceivedSetting> entry : map.entrySet()) {
            String key = entry.getKey();
            InvitationReceivedSetting setting = entry.getValue();
            BaseProfile baseProfile = baseProfileList.get(key);
            if (baseProfile != null) {
                itemList.put(key, new InvitationReceivedProfile(baseProfile, setting));
            }
        }
        return itemList;
    }

    /**
     * Friend pids of the current received invitations, in the same order as the setting map.
     */
    public Set<String> getCurrentInvitationReceivedPidLsit() {
        Set<String> set = new LinkedHashSet<String>();
        Map<String, InvitationReceivedSetting> map = getCurrentInvitationReceivedSettings();
        for (Map.Entry<String, InvitationReceivedSetting> entry : map.entrySet()) {
            set.add(entry.getKey());
        }
        return set;
    }

    /**
     * Collects pids whose setting has isChecked equal to 0; any other value counts as checked and
     * is skipped.
     */
    public Set<String> getCurrentInvitationReceivedUncheckLsit() {
        Set<String> set = new LinkedHashSet<String>();
        Map<String, InvitationReceivedSetting> map = getCurrentInvitationReceivedSettings();
        for (Map.Entry<String, InvitationReceivedSetting> entry : map.entrySet()) {
            if (entry.getValue().getIsChecked() == 0) {
                set.add(entry.getKey());
            }
        }
        return set;
    }

    /**
     * Removes the entry from the map and the DAO, then deletes the shared profile data only when
     * isNotExistInOther finds the pid nowhere else. The DAO delete has to come before that check,
     * because the DAO's isExist would otherwise still find this row and keep the profile. When the
     * DAO delete fails, the method returns false and leaves the profile alone.
     */
    public boolean deleteInvitationReceivedData(String myPid, String friendPid) {
        Map<String, InvitationReceivedSetting> invitationSettings = getCurrentInvitationReceivedSettings();
        invitationSettings.remove(friendPid);
        if (getInvitationReceivedDao().deleteInvitationById(myPid, friendPid)) {
            if (isNotExistInOther(friendPid)) {
                NIMProfileManager.getInstance().deleteProfileData(friendPid);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * User-invitation version of the JSON builder; the own pid comes from the current account
     * rather than from the config. Although "pid" is first read only when present, the later
     * getString on it throws JSONException when it is missing, and "name" is likewise required.
     * Properties are only logged, and "key" is kept in the setting.
     */
    public void buildAndAddUserInviationRevceivedProfileItem(JSONObject json) throws JSONException {
        UserInvitationReceivedProfile item = new UserInvitationReceivedProfile();
        item.getUserInvitationReceivedSetting().setMyProfileId(
                NIMAccountManager.getInstance().getCurrentAccount().getProfileId());

        if (json.has("basic")) {
            JSONObject basic = json.getJSONObject("basic");
            if (basic.has("pid")) {
                item.setPid(basic.getString("pid"));
            }
            if (basic.has("nick")) {
                item.setNickname(basic.getString("nick"));
            }
            item.setName(basic.getString("name"));
            if (basic.has("avatar")) {
                JSONObject avatar = basic.getJSONObject("avatar");
                if (avatar.has("ver")) {
                    item.setAvatarVersion(avatar.getString("ver"));
                }
                if (avatar.has("s")) {
                    item.setAvatarUrl(avatar.getString("s"));
                }
                if (avatar.has("m")) {
                    item.setAvatarUrl(avatar.getString("m"));
                }
                if (avatar.has("l")) {
                    item.setAvatarUrl(avatar.getString("l"));
                }
                if (avatar.has("xl")) {
                    item.setAvatarUrl(avatar.getString("xl"));
                }
            }
            if (basic.has("cover")) {
                item.setMomentCoverUrl(basic.getString("cover"));
            }
            item.getUserInvitationReceivedSetting().setFriendProfileId(basic.getString("pid"));
        }

        if (json.has("msg")) {
            item.getUserInvitationReceivedSetting().setMsg(json.getString("msg"));
        }

        // These property values go to the log only; none of them reach the profile or the setting.
        if (json.has("properties")) {
            JSONObject properties = json.getJSONObject("properties");
            if (properties.has("idx")) {
                Print.d(TAG, "idx = " + properties.getString("idx"));
            }
            if (properties.has("locale")) {
                Print.d(TAG, "locale = " + properties.getString("locale"));
            }
            if (properties.has("gender")) {
                Print.d(TAG, " gender = " + properties.getString("gender"));
            }
            if (properties.has("birthday")) {
                Print.d(TAG, "birthday = " + properties.getString("birthday"));
            }
        }
        if (json.has("key")) {
            item.getUserInvitationReceivedSetting().setKey(json.getString("key"));
        }
        addUserInvitationReceivedProfile(item);
    }


    /**
     * Copies the profile carried by a pushed UserInvitation and stores it like a fetched entry.
     */
    public void buildAndAddUserInviationRevceivedProfileItem(UserInvitation userInvitation) {
        UserInvitationReceivedProfile item = new UserInvitationReceivedProfile(userInvitation.getUserInvitationReceivedProfile());
        addUserInvitationReceivedProfile(item);
    }

    /**
     * Same rule as addInvitationReceivedSetting: the map put happens only for the current profile,
     * the DAO insert always happens, and the insert's result is returned.
     */
    public boolean addUserInvitationReceivedSetting(UserInvitationReceivedSetting setting) {
        if (setting.getMyProfileId().equals(Util.getCurrentProfileId())) {
            String key = setting.getFriendProfileId();
            getCurrentUserInvitationReceivedSettings().put(key, setting);
        }
        return getUserInvitationReceivedDao().insertUserInvitation(setting);
    }

    /**
     * Profile data goes to NIMProfileManager before the setting is stored.
     */
    public void addUserInvitationReceivedProfile(UserInvitationReceivedProfile item) {
        NIMProfileManager.getInstance().addProfile(item);
        addUserInvitationReceivedSetting(item.getUserInvitationReceivedSetting());
    }

    /**
     * Rebuilt from the DAO on every call, exactly like the received-invitation map.
     */
    public Map<String, UserInvitationReceivedSetting> getCurrentUserInvitationReceivedSettings() {
        List<UserInvitationReceivedSetting> list = getUserInvitationReceivedDao()
                .getUserInvitationSettingByMyPid(getCurrentProfileId());
        userInvitationReceivedSettings = new LinkedHashMap<String, UserInvitationReceivedSetting>();
        for (UserInvitationReceivedSetting setting : list) {
            userInvitationReceivedSettings.put(setting.getFriendProfileId(), setting);
        }
        return userInvitationReceivedSettings;
    }

    /**
     * Same join as getCurrentInvitationReceivedProfiles; a setting with no matching base profile
     * is dropped.
     */
    public Map<String, UserInvitationReceivedProfile> getCurrentUserInvitationReceivedProfiles() {
        Map<String, UserInvitationReceivedProfile> itemList = new LinkedHashMap<String, UserInvitationReceivedProfile>();
        Map<String, BaseProfile> baseProfileList = NIMProfileManager.getInstance()
                .getCurrentUserInvitationReceivedBaseProfiles();
        Map<String, UserInvitationReceivedSetting> map = getCurrentUserInvitationReceivedSettings();

        for (Map.Entry<String, UserInvitationReceivedSetting> entry : map.entrySet()) {
            String key = entry.getKey();
            UserInvitationReceivedSetting setting = entry.getValue();
            BaseProfile baseProfile = baseProfileList.get(key);
            if (baseProfile != null) {
                itemList.put(key, new UserInvitationReceivedProfile(baseProfile, setting));
            }
        }
        return itemList;
    }

    public Set<String> getCurrentUserInvitationReceivedPidLsit() {
        Set<String> set = new LinkedHashSet<String>();
        Map<String, UserInvitationReceivedSetting> map = getCurrentUserInvitationReceivedSettings();
        for (Map.Entry<String, UserInvitationReceivedSetting> entry : map.entrySet()) {
            set.add(entry.getKey());
        }
        return set;
    }

    /**
     * Pids whose user-invitation setting has isChecked equal to 0.
     */
    public Set<String> getCurrentUserInvitationReceivedUncheckLsit() {
        Set<String> set = new LinkedHashSet<String>();
        Map<String, UserInvitationReceivedSetting> map = getCurrentUserInvitationReceivedSettings();
        for (Map.Entry<String, UserInvitationReceivedSetting> entry : map.entrySet()) {
            if (entry.getValue().getIsChecked() == 0) {
                set.add(entry.getKey());
            }
        }
        return set;
    }

    /**
     * Same order as deleteInvitationReceivedData: the DAO row goes first, so isNotExistInOther no
     * longer sees it when deciding whether to delete the profile data.
     */
    public boolean deleteUserInvitationReceivedData(String myPid, String friendPid) {
        Map<String, UserInvitationReceivedSetting> invitationSettings = getCurrentUserInvitationReceivedSettings();
        invitationSettings.remove(friendPid);
        if (getUserInvitationReceivedDao().deleteUserInvitationById(myPid, friendPid)) {
            if (isNotExistInOther(friendPid)) {
                NIMProfileManager.getInstance().deleteProfileData(friendPid);
            }
            return true;
        } else {
            return false;
        }
    }

    public boolean isUpdateContactDot() {
        return mUpdateContactDot;
    }

    public void setisUpdateContactDot(boolean update) {
        mUpdateContactDot = update;
    }

    /**
     * Unlike the received variants, puts into the cached sent map without checking the setting's
     * own pid, then inserts through the DAO and returns that result.
     */
    public boolean addInvitationSentSetting(InvitationSentSetting setting) {
        String key = setting.getFriendProfileId();
        getCurrentInvitationSentSettings().put(key, setting);
        return getInvitationSentDao().insertInvitation(setting);
    }

    public void addInvitationSentProfile(InvitationSentProfile item) {
        NIMProfileManager.getInstance().addProfile(item);
        addInvitationSentSetting(item.getInvitationSentSetting());
    }

    /**
     * Loads from the DAO only while the cache is null; later calls return the same map object, so
     * DAO rows added without going through addInvitationSentSetting are not seen until cleanData
     * resets it.
     */
    public Map<String, InvitationSentSetting> getCurrentInvitationSentSettings() {
        if (invitationSentSettings == null) {
            List<InvitationSentSetting> list = getInvitationSentDao()
                    .getInvitationSettingByMyPid(getCurrentProfileId());
            invitationSentSettings = new LinkedHashMap<String, InvitationSentSetting>();
            for (InvitationSentSetting setting : list) {
                invitationSentSettings.put(setting.getFriendProfileId(), setting);
            }
        }
        return invitationSentSettings;
    }

    /**
     * Same join as the received variant, keeping only settings whose pid has a base profile.
     */
    public Map<String, InvitationSentProfile> getCurrentInvitationSentProfiles() {
        Map<String, InvitationSentProfile> itemList = new LinkedHashMap<String, InvitationSentProfile>();
        Map<String, BaseProfile> baseProfileList = NIMProfileManager.getInstance()
                .getCurrentInvitationSentBaseProfiles();
        Map<String, InvitationSentSetting> map = getCurrentInvitationSentSettings();

        for (Map.Entry<String, InvitationSentSetting> entry : map.entrySet()) {
            String key = entry.getKey();
            InvitationSentSetting setting = entry.getValue();
            BaseProfile baseProfile = baseProfileList.get(key);
            if (baseProfile != null) {
                itemList.put(key, new InvitationSentProfile(baseProfile, setting));
            }
        }
        return itemList;
    }

    public Set<String> getCurrentInvitationSentPidLsit() {
        Set<String> set = new LinkedHashSet<String>();
        Map<String, InvitationSentSetting> map = getCurrentInvitationSentSettings();
        for (Map.Entry<String, InvitationSentSetting> entry : map.entrySet()) {
            set.add(entry.getKey());
        }
        return set;
    }

    /**
     * Here the remove edits the cached map itself, so the entry is gone from later reads even when
     * the DAO delete that follows returns false.
     */
    public boolean deleteInvitationSentData(String myPid, String friendPid) {
        Map<String, InvitationSentSetting> invitationSettings = getCurrentInvitationSentSettings();
        invitationSettings.remove(friendPid);
        if (getInvitationSentDao().deleteInvitationById(myPid, friendPid)) {
            if (isNotExistInOther(friendPid)) {
                NIMProfileManager.getInstance().deleteProfileData(friendPid);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Each request method records the command's tag before pushing it, since callBackListener
     * handles only responses whose tag is in mRequestCommandMap; GetInvitations is given
     * Integer.MAX_VALUE and 0 as its last two arguments.
     */
    public void requestInvitationList(String pid) {
        Print.d(TAG, "getInvitations !!!");
        Command command = new GetInvitations(pid, Integer.MAX_VALUE, 0);
        mRequestCommandMap.put(command.getTag(), command);
        CommandManager.getInstance().pushCommand(command);
    }

    /**
     * Stores friendPid for handleAcceptInvitationResponse; any later accept, reject or block
     * request replaces it before that response is handled.
     */
    public void requestInvitationAccept(String pid, String friendPid) {
        Print.d(TAG, "acceptInvitation !!!");
        currentFriendPid = friendPid;
        Command command = new AcceptInvitation(pid, friendPid);
        mRequestCommandMap.put(command.getTag(), command);
        CommandManager.getInstance().pushCommand(command);
    }

    /**
     * Also sent by handleAcceptInvitationResponse when the server answers that the two are already
     * friends.
     */
    public void requestInvitationReject(String pid, String friendPid) {
        Print.d(TAG, "rejectInvitation !!!");
        currentFriendPid = friendPid;
        Command command = new RejectInvitation(pid, friendPid);
        mRequestCommandMap.put(command.getTag(), command);
        CommandManager.getInstance().pushCommand(command);
    }

    /**
     * blockPid goes into currentFriendPid, where handleBlockInvitationResponse looks it up.
     */
    public void requestInvitationBlock(String pid, String blockPid) {
        Print.d(TAG, "blockInvitation !!!");
        currentFriendPid = blockPid;
        Command command = new BlockInvitation(pid, blockPid);
        mRequestCommandMap.put(command.getTag(), command);
        CommandManager.getInstance().pushCommand(command);
    }

    public void requestUserInvitationList() {
        Print.d(TAG, "getUserInvitations");
        Command command = new GetUserInvitations(Integer.MAX_VALUE, 0);
        mRequestCommandMap.put(command.getTag(), command);
        CommandManager.getInstance().pushCommand(command);
    }

    /**
     * Records both the own pid and the friend pid, which handleAcceptUserInvitationResponse uses
     * to build the new friend's setting; the key is passed straight to the command.
     */
    public void requestUserInvitationAccept(String selfPid, String friendPid, String key) {
        Print.d(TAG, "acceptUserInvitation");
        currentUserAcceptPid = selfPid;
        currentFriendPid = friendPid;
        AcceptUserInvitation c = new AcceptUserInvitation(selfPid, friendPid, key);
        mRequestCommandMap.put(c.getTag(), c);
        CommandManager.getInstance().pushCommand(c);
    }

    /**
     * This command is put in mRequestCommandMap before it is pushed.
     */
    public void requestUserInvitationReject(String friendPid, String key) {
        // Only the friend pid is recorded; the handler takes the own pid from the stored setting
        // or from Util.getCurrentProfileId().
        Print.d(TAG, "rejectUserInvitation");
        currentFriendPid = friendPid;
        RejectUserInvitation c = new RejectUserInvitation(friendPid, key);
        mRequestCommandMap.put(c.getTag(), c);
        CommandManager.getInstance().pushCommand(c);
    }

    /**
     * Ignores a null response and any response whose tag is not recorded, and removes a matching
     * tag before dispatch. The request id then picks the handler; an id with no case here is
     * consumed without further action.
     */
    @Override
    public void callBackListener(NIMReqResponse response) {

        if (response == null) {
            return;
        }
        if (!mRequestCommandMap.containsKey(response.getTag())) {
            return;
        } else {
            mRequestCommandMap.remove(response.getTag());
        }

        int requestId = response.getRequestId();
        Print.d(TAG, "tag : " + response.getTag());

        switch (requestId) {
            // get invitations
            case HttpUiMessage.TYPE_GET_INVITATIONS:
                handleGetInvitationsResponse(response);
                break;
            // accept invitation
            case HttpUiMessage.TYPE_ACCEPT_INVITATION:
                handleAcceptInvitationResponse(response);
                break;
            // reject invitation
            case HttpUiMessage.TYPE_REJECT_INVITATION:
                handleRejectInvitationResponse(response);
                break;
            // block invitation
            case HttpUiMessage.TYPE_BLOCK_INVITATION:
                handleBlockInvitationResponse(response);
                break;

            case HttpUiMessage.TYPE_GET_USER_INVITATIONS:
                Print.d(TAG, "[dev] >>> InviationManager.java TYPE_GET_USER_INVITATIONS");
                handleGetUserInvitationsResponse(response);
                break;
            case HttpUiMessage.TYPE_ACCEPT_USER_INVITATION:
                Print.d(TAG, "[dev] >>> InviationManager.java TYPE_ACCEPT_USER_INVITATION");
                handleAcceptUserInvitationResponse(response);
                break;
            case HttpUiMessage.TYPE_REJECT_USER_INVITATION:
                Print.d(TAG, "[dev] >>> InviationManager.java TYPE_REJECT_USER_INVITATION");
                handleRejectUserInvitationResponse(response);
                break;
        }
    }

    /**
     * On success each entry is built and stored, the total is only logged, the refresh flag is
     * cleared and the UI is notified with the result type. Any other type notifies with that type
     * and shows a toast. Only JSONException is caught; it is reported through
     * checkServerErrorAndSendMessage.
     */
    private void handleGetInvitationsResponse(NIMReqResponse response) {
        try {
            String responseType = response.getResult().getType();
            switch (responseType) {
                case "GetInvitations.Success":
                    JSONObject json = new JSONObject(response.getResult().getValue());
                    if (json.has("invitations")) {
                        JSONArray jarray = json.getJSONArray("invitations");
                        for (int i = 0; i < jarray.length(); i++) {
                            JSONObject item = jarray.getJSONObject(i);
                            getInstance().buildAndAddInviationRevceivedProfileItem(item);
                        }
                    }
                    if (json.has("total")) {
                        Print.d(TAG, "total : " + json.getInt("total"));
                    }
                    setIsServerInvitationReceivedListChange(false);
                    createSyncResultBundleAndNotify(InvitationUiMessage.MSG_GET_INVITATION_WHAT, responseType);
                    return;

                default:
                    createSyncResultBundleAndNotify(InvitationUiMessage.MSG_GET_INVITATION_WHAT, responseType);
                    Print.toastForHttpCallback(responseType, "GetInvitations");
                    return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            checkServerErrorAndSendMessage(InvitationUiMessage.MSG_GET_INVITATION_WHAT, response.getResult(),
                    "GetInvitations");
        }
    }

    /**
     * On success the stored invitation for currentFriendPid becomes a FriendProfile, the friend
     * list is marked as changed and the invitation is removed. The not-found results remove any
     * local copy. AlreadyFriend sends a reject for the same pid instead of notifying, so the UI
     * then hears from the reject's own message. Any exception goes to
     * checkServerErrorAndSendMessage.
     */
    private void handleAcceptInvitationResponse(NIMReqResponse response) {
        try {
            String responseType = response.getResult().getType();
            switch (responseType) {
                case "InvitationAccept.Success":
                    // With no stored invitation for this pid the lookup gives null, and the
                    // getInvitationReceivedSetting call below then throws into the catch block.
                    InvitationReceivedProfile invitationProfile = getCurrentInvitationReceivedProfiles().get(currentFriendPid);
                    FriendProfile friendProfile = new FriendProfile(invitationProfile);
                    NIMFriendManager.getInstance().addFriend(friendProfile);
                    NIMFriendManager.getInstance().setIsServerFriendListChange(Util.getCurrentProfileId(), true);
                    InvitationReceivedSetting invitationReceivedSetting = invitationProfile.getInvitationReceivedSetting();
                    deleteInvitationReceivedData(invitationReceivedSetting.getMyProfileId(), invitationReceivedSetting.getFriendProfileId());
                    createSyncResultBundleAndNotify(InvitationUiMessage.MSG_ACCEPT_INVITATION_WHAT, responseType);
                    break;
                case "InvitationAccept.InvitationNotFound":
                    // The check uses the joined profile map, so a setting with no base profile is
                    // not deleted here.
                    if (getCurrentInvitationReceivedProfiles().containsKey(currentFriendPid)) {
                        deleteInvitationReceivedData(Util.getCurrentProfileId(), currentFriendPid);
                    }
                    createSyncResultBundleAndNotify(InvitationUiMessage.MSG_ACCEPT_INVITATION_WHAT, responseType);
                    Print.toast(responseType);
                    break;
                case "InvitationAccept.ProfileNotFound":
                    if (getCurrentInvitationReceivedProfiles().containsKey(currentFriendPid)) {
                        deleteInvitationReceivedData(Util.getCurrentProfileId(), currentFriendPid);
                    }
                    createSyncResultBundleAndNotify(InvitationUiMessage.MSG_ACCEPT_INVITATION_WHAT, responseType);
                    break;
                case "InvitationAccept.AlreadyFriend":
                    requestInvitationReject(Util.getCurrentProfileId(), currentFriendPid);
                    break;
                default:
                    createSyncResultBundleAndNotify(InvitationUiMessage.MSG_ACCEPT_INVITATION_WHAT, responseType);
                    Print.toastForHttpCallback(responseType, "InvitationAccept");
            }
        } catch (Exception e) {
            e.printStackTrace();
            checkServerErrorAndSendMessage(InvitationUiMessage.MSG_ACCEPT_INVITATION_WHAT, response.getResult(),
                    "InvitationAccept");
        }
    }

    /**
     * Success looks the setting up in a freshly rebuilt map; if none is stored for
     * currentFriendPid the NullPointerException is caught below and reported with the result type.
     */
    private void handleRejectInvitationResponse(NIMReqResponse response) {
        try {
            String responseType = response.getResult().getType();
            switch (responseType) {
                case "InvitationReject.Success":
                    InvitationReceivedSetting setting = getCurrentInvitationReceivedSettings().get(currentFriendPid);
                    deleteInvitationReceivedData(setting.getMyProfileId(), setting.getFriendProfileId());
                    createSyncResultBundleAndNotify(InvitationUiMessage.MSG_REJECT_INVITATION_WHAT, responseType);
                    break;
                case "InvitationReject.InvitationNotFound":
                    if (getCurrentInvitationReceivedProfiles().containsKey(currentFriendPid)) {
                        deleteInvitationReceivedData(Util.getCurrentProfileId(), currentFriendPid);
                    }
                    createSyncResultBundleAndNotify(InvitationUiMessage.MSG_REJECT_INVITATION_WHAT, responseType);
                    Print.toast(responseType);
                    break;
                default:
                    createSyncResultBundleAndNotify(InvitationUiMessage.MSG_REJECT_INVITATION_WHAT, responseType);
                    Print.toastForHttpCallback(responseType, "InvitationReject");
            }
        } catch (Exception e) {
            e.printStackTrace();
            checkServerErrorAndSendMessage(InvitationUiMessage.MSG_REJECT_INVITATION_WHAT, response.getResult(),
                    "InvitationReject");
        }
    }

    /**
     * Only a success changes stored data, using the same lookup as the reject handler; every other
     * type is just reported.
     */
    private void handleBlockInvitationResponse(NIMReqResponse response) {
        try {
            String responseType = response.getResult().getType();
            switch (responseType) {
                case "InvitationBlock.Success":
                    InvitationReceivedSetting setting = getCurrentInvitationReceivedSettings().get(currentFriendPid);
                    deleteInvitationReceivedData(setting.getMyProfileId(), setting.getFriendProfileId());
                    createSyncResultBundleAndNotify(InvitationUiMessage.MSG_BLOCK_INVITATION_WHAT, responseType);
                    break;

                default:
                    createSyncResultBundleAndNotify(InvitationUiMessage.MSG_BLOCK_INVITATION_WHAT, responseType);
                    Print.toastForHttpCallback(responseType, "InvitationReject");
            }
        } catch (Exception e) {
            e.printStackTrace();
            checkServerErrorAndSendMessage(InvitationUiMessage.MSG_BLOCK_INVITATION_WHAT, response.getResult(),
                    "InvitationReject");
        }
    }

    /**
     * Same flow as handleGetInvitationsResponse for user invitations, and it clears the same
     * isServerInvitationReceivedListChange flag, which both received lists share.
     */
    private void handleGetUserInvitationsResponse(NIMReqResponse response) {
        try {
            String responseType = response.getResult().getType();
            switch (responseType) {
                case "UserGetInvitations.Success":
                    JSONObject json = new JSONObject(response.getResult().getValue());
                    if (json.has("invitations")) {
                        JSONArray jarray = json.getJSONArray("invitations");
                        for (int i = 0; i < jarray.length(); i++) {
                            JSONObject item = jarray.getJSONObject(i);
                            getInstance().buildAndAddUserInviationRevceivedProfileItem(item);
                        }
                    }
                    if (json.has("total")) {
                        Print.d(TAG, "total : " + json.getInt("total"));
                    }
                    setIsServerInvitationReceivedListChange(false);
                    createSyncResultBundleAndNotify(InvitationUiMessage.MSG_USER_GET_INVITATION_WHAT,
                            responseType);
                    break;
                default:
                    createSyncResultBundleAndNotify(InvitationUiMessage.MSG_USER_GET_INVITATION_WHAT,
                            responseType);
                    Print.toastForHttpCallback(responseType, "UserGetInvitations");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            checkServerErrorAndSendMessage(InvitationUiMessage.MSG_USER_GET_INVITATION_WHAT,
                    response.getResult(), "UserGetInvitations");
        }
    }

    /**
     * On success the friend is built from a copy carrying a new setting, then the user invitation
     * is removed, along with any ordinary received invitation from the same pid, so both lists
     * drop that pid. Not-found results remove any local user-invitation setting.
     */
    private void handleAcceptUserInvitationResponse(NIMReqResponse response) {
        try {
            String responseType = response.getResult().getType();
            switch (responseType) {
                case "UserInvitationAccept.Success":
                    UserInvitationReceivedProfile userInvitationProfile = getCurrentUserInvitationReceivedProfiles().get(
                            currentFriendPid);
                    // The new setting replaces the stored one in the copy, so the friend profile
                    // carries the own pid that was passed to requestUserInvitationAccept.
                    UserInvitationReceivedProfile temp = new UserInvitationReceivedProfile(userInvitationProfile,
                            new UserInvitationReceivedSetting(currentUserAcceptPid, currentFriendPid, "", "",
                                    0L, 0, 0L));
                    FriendProfile friendProfile = new FriendProfile(temp);
                    NIMFriendManager.getInstance().addFriend(friendProfile);
                    UserInvitationReceivedSetting UserinvitationReceivedSetting = userInvitationProfile
                            .getUserInvitationReceivedSetting();
                    // Deleting the user invitation first means isNotExistInOther here still sees
                    // any ordinary invitation row for this pid; the shared profile data can then
                    // only be removed by the second delete below.
                    deleteUserInvitationReceivedData(UserinvitationReceivedSetting.getMyProfileId(),
                            UserinvitationReceivedSetting.getFriendProfileId());
                    InvitationReceivedProfile invitationProfile = getCurrentInvitationReceivedProfiles().get(
                            currentFriendPid);
                    if (invitationProfile != null) {
                        InvitationReceivedSetting invitationReceivedSetting = invitationProfile
                                .getInvitationReceivedSetting();
                        deleteInvitationReceivedData(invitationReceivedSetting.getMyProfileId(),
                                invitationReceivedSetting.getFriendProfileId());
                    }
                    createSyncResultBundleAndNotify(InvitationUiMessage.MSG_USER_ACCEPT_INVITATION_WHAT, responseType);
                    break;
                case "UserInvitationAccept.InvitationNotFound":
                    // These not-found checks test the settings map, not the joined profile map
                    // used by the ordinary-invitation handlers.
                    if (getCurrentUserInvitationReceivedSettings().containsKey(currentFriendPid)) {
                        deleteUserInvitationReceivedData(Util.getCurrentProfileId(), currentFriendPid);
                    }
                    createSyncResultBundleAndNotify(InvitationUiMessage.MSG_USER_ACCEPT_INVITATION_WHAT, responseType);
                    Print.toastForHttpCallback(responseType, "UserInvitationAccept");
                    break;
                case "UserInvitationAccept.ProfileNotFound":
                    if (getCurrentUserInvitationReceivedSettings().containsKey(currentFriendPid)) {
                        deleteUserInvitationReceivedData(Util.getCurrentProfileId(), currentFriendPid);
                    }
                    createSyncResultBundleAndNotify(InvitationUiMessage.MSG_USER_ACCEPT_INVITATION_WHAT, responseType);
                    Print.toastForHttpCallback(responseType, "UserInvitationAccept");
                    break;
                default:
                    createSyncResultBundleAndNotify(InvitationUiMessage.MSG_USER_ACCEPT_INVITATION_WHAT, responseType);
                    Print.toastForHttpCallback(responseType, "UserInvitationAccept");
            }
        } catch (Exception e) {
            e.printStackTrace();
            checkServerErrorAndSendMessage(InvitationUiMessage.MSG_USER_ACCEPT_INVITATION_WHAT, response.getResult(),
                    "UserInvitationAccept");
        }
    }

    /**
     * Same shape as handleRejectInvitationResponse for user invitations; a missing setting on
     * success throws into the catch block.
     */
    private void handleRejectUserInvitationResponse(NIMReqResponse response) {
        try {
            String responseType = response.getResult().getType();
            switch (responseType) {
                case "UserInvitationReject.Success":
                    UserInvitationReceivedSetting setting = getCurrentUserInvitationReceivedSettings().get(
                            currentFriendPid);
                    deleteUserInvitationReceivedData(setting.getMyProfileId(), setting.getFriendProfileId());
                    createSyncResultBundleAndNotify(InvitationUiMessage.MSG_USER_REJECT_INVITATION_WHAT, responseType);
                    break;
                case "UserInvitationReject.InvitationNotFound":
                    if (getCurrentUserInvitationReceivedSettings().containsKey(currentFriendPid)) {
                        deleteUserInvitationReceivedData(Util.getCurrentProfileId(), currentFriendPid);
                    }
                    createSyncResultBundleAndNotify(InvitationUiMessage.MSG_USER_REJECT_INVITATION_WHAT, responseType);
                    Print.toastForHttpCallback(responseType, "UserInvitationReject");
                    break;
                default:
                    createSyncResultBundleAndNotify(InvitationUiMessage.MSG_USER_REJECT_INVITATION_WHAT, responseType);
                    Print.toastForHttpCallback(responseType, "UserInvitationReject");
            }
        } catch (Exception e) {
            e.printStackTrace();
            checkServerErrorAndSendMessage(InvitationUiMessage.MSG_USER_REJECT_INVITATION_WHAT, response.getResult(),
                    "UserInvitationReject");
        }
    }

    /**
     * Wraps the result type under "key.request.code" and sends it with the route as the message's
     * what.
     */
    private void createSyncResultBundleAndNotify(int route, String responseType) {
        Bundle bundle = new Bundle();
        bundle.putString("key.request.code", responseType);
        notifyProfileSynResult(route, bundle);
    }

    private void notifyProfileSynResult(int arg1, Bundle bundle) {
        // Takes a Message from Android's shared pool instead of allocating a new one.
        Message msg = Message.obtain();
        msg.what = arg1;
        msg.setData(bundle);
        sendMessage(msg);
    }

    /**
     * A null result is reported to the UI as "Parsing Error", otherwise its own type is used;
     * HttpUtil.showError is called in both cases with the raw result, including null.
     */
    private void checkServerErrorAndSendMessage(int routeCode, NIMReqResponse.Result responseResult,
                                                String callbackHint) {
        if (responseResult == null) {
            createSyncResultBundleAndNotify(routeCode, "Parsing Error");
        } else {
            createSyncResultBundleAndNotify(routeCode, responseResult.getType());
        }
        HttpUtil.showError(responseResult, callbackHint);
    }

    /**
     * Every UI notification from this class goes out on this one topic, told apart by the
     * message's what.
     */
    private void sendMessage(Message msg) {
        UiEventCenter.post("NIM_INVITATION_TOPIC", msg);
    }

    /**
     * Reads the current profile pid from the config, giving "" when none is set; other methods
     * here use Util.getCurrentProfileId() instead.
     */
    private String getCurrentProfileId() {
        return Freepp.getConfig().getString("key.current.profile.id", "");
    }

    /**
     * True only when the pid is not one of the account's own profiles, not a friend and not in any
     * of the three invitation DAOs, with the checks run in that order. The delete methods remove
     * profile data only then, because that data may be shared with the other lists.
     */
    public boolean isNotExistInOther(String profileId) {
        return !NIMAccountManager.getInstance().getCurrentAccount().getProfileIdList().contains(profileId)
                && !NIMFriendManager.getInstance().getFriendSettingDao().isFriendExist(profileId)
                && !getInstance().getInvitationReceivedDao().isExist(profileId)
                && !getInstance().getUserInvitationReceivedDao().isExist(profileId)
                && !getInstance().getInvitationSentDao().isExist(profileId);
    }

    /**
     * Logout has no break and falls through into the profile-change case, so both events run
     * cleanData; always returns false.
     */
    @Override
    public boolean handleMessage(Message msg) {
        int topicCode = msg.what;

        switch (topicCode) {
            case SystemNotificationMessage.USER_LOGOUT:

            case NIMProfileUiMessage.MSG_CHANGE_PROFILE_WHAT:
                cleanData();
                break;
        }
        return false;
    }

    /**
     * Clears and nulls all three maps, so the sent map is read again from the DAO on its next
     * access, and resets the received-list flag to true.
     */
    private void cleanData() {
        if (invitationReceivedSettings != null) {
            invitationReceivedSettings.clear();
            invitationReceivedSettings = null;
        }

        if (invitationSentSettings != null) {
            invitationSentSettings.clear();
            invitationSentSettings = null;
        }

        if (userInvitationReceivedSettings != null) {
            userInvitationReceivedSettings.clear();
            userInvitationReceivedSettings = null;
        }
        setIsServerInvitationReceivedListChange(true);
    }

    /**
     * Counts come from the separate unread DAO instances rather than the main ones.
     */
    public int getUnReadInvitationCount(String profileId) {
        return getUnReadInvitationDao().getUnReadInvitationCount(profileId);
    }

    public int getUnReadUserInvitationCount(String profileId) {
        return getUnReadUserInvitationDao().getUnReadUserInvitationCount(profileId);
    }

    /**
     * A distinct instance from getInvitationReceivedDao's, though of the same type; likewise for
     * the user-invitation DAO below.
     */
    public InvitationReceivedDao getUnReadInvitationDao() {
        if (mUnReadInvitationReceivedDao == null) {
            mUnReadInvitationReceivedDao = new InvitationReceivedDao();
        }
        return mUnReadInvitationReceivedDao;
    }


    public UserInvitationReceivedDao getUnReadUserInvitationDao() {
        if (mUnReadUserInvitationReceivedDao == null) {
            mUnReadUserInvitationReceivedDao = new UserInvitationReceivedDao();
        }
        return mUnReadUserInvitationReceivedDao;
    }

}
