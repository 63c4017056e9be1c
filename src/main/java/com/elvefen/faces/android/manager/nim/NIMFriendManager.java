/*
 * Keeps the friend and black-list state of the signed-in profile, in memory and in the
 * friend-setting table, and keeps it in step with the server. Lists are read through one cached
 * map of FriendSetting keyed by friend pid, which is loaded from the DAO on first use and dropped
 * by cleanData; each setting is joined with a BaseProfile from NIMProfileManager to form a
 * FriendProfile. Each request method pushes a command through CommandManager and records its tag.
 * callBackListener then routes the matching reply by request id to a handler, which updates the
 * cache and the table and posts the result code on the friend topic. A second path fetches the
 * whole friend list as a JSON post through OkGo, and names from system contacts are sent back to
 * the server as friend aliases in one batch.
 */
package com.elvefen.faces.android.manager.nim;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.elvefen.faces.android.bean.deleteFriend.FriendListRequestBean;
import com.elvefen.faces.android.bean.deleteFriend.FriendListResponseBean;
import com.elvefen.faces.android.db.FreeppDb;
import com.elvefen.faces.android.db.nimdao.NIMFriendDao;
import com.elvefen.faces.android.entity.nim.BaseProfile;
import com.elvefen.faces.android.entity.nim.FriendProfile;
import com.elvefen.faces.android.entity.nim.FriendSetting;
import com.elvefen.faces.android.entity.nim.IItem;
import com.elvefen.faces.android.entity.nim.InvitationSentProfile;
import com.elvefen.faces.android.entity.nim.InvitationSentSetting;
import com.elvefen.faces.android.entity.nim.MyProfile;
import com.elvefen.faces.android.http.HttpApi;
import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.http.HttpUtil;
import com.elvefen.faces.android.http.NIMHttpCallbackListener;
import com.elvefen.faces.android.http.NIMReqResponse;
import com.elvefen.faces.android.http.command.AddFriend;
import com.elvefen.faces.android.http.command.BlockFriend;
import com.elvefen.faces.android.http.command.Command;
import com.elvefen.faces.android.http.command.Commands;
import com.elvefen.faces.android.http.command.DeleteBlackListEntry;
import com.elvefen.faces.android.http.command.DeleteFriend;
import com.elvefen.faces.android.http.command.DeleteFriendAndDeleteBlockEntry;
import com.elvefen.faces.android.http.command.GetBlackList;
import com.elvefen.faces.android.http.command.GetFriendList;
import com.elvefen.faces.android.http.command.SetFriend;
import com.elvefen.faces.android.http.command.SetFriends;
import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.manager.message.SystemNotificationMessage;
import com.elvefen.faces.android.manager.message.nim.NIMFriendUiMessage;
import com.elvefen.faces.android.manager.message.nim.NIMProfileUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.system.FreeppApplication;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.ui.mms.mass.MassActivity;
import com.elvefen.faces.android.utility.FileLog;
import com.elvefen.faces.android.utility.NetworkDetector;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.Util;
import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements NIMHttpCallbackListener so that command replies arrive in callBackListener.
 * Implements Handler.Callback so that messages from the two topics subscribed in the constructor
 * arrive in handleMessage. There is one instance, created by the first call to getInstance.
 */
public class NIMFriendManager implements NIMHttpCallbackListener, Handler.Callback {

    private static final String TAG = NIMFriendManager.class.getSimpleName();

    // ms = 7 * 24 * 60 * 60 * 1000
    public static final long NEW_FRIEND_DURATION = 604800000;

    /**
     * Values stored in FriendSetting's black-list field and written through updateBlackValue. A
     * setting holding NOT_IN_BLACK is listed by getCurrentFriendProfiles, and one holding IN_BLACK
     * is listed by getCurrentBlackProfiles.
     */
    private static final int NOT_IN_BLACK = 0;
    private static final int IN_BLACK = 1;
    /**
     * Cache keyed by friend pid, kept in the order the DAO returned the rows. It stays null until
     * getCurrentFriendSettings loads it, and cleanData sets it back to null so that the next read
     * reloads from the table.
     */
    private Map<String, FriendSetting> friendSettings;
    /**
     * Starts true, and cleanData sets it back to true; in this class only the setter changes it
     * otherwise.
     */
    private boolean contactShowDot = true;
    /**
     * Starts false. cleanData and a successful block or unblock set it to true, and a successful
     * GetBlackList reply sets it to false.
     */
    private boolean isServerBlackListChange;
    /**
     * Set to true whenever a friend is added or a friend row is deleted, and by
     * setIsServerFriendListChange. In this class only the setter can set it back to false.
     */
    private boolean isFriendListChange = false;


    /**
     * Created on demand by getFriendSettingDao; other members reach it through that getter, except
     * isFriendProfileExist, which reads the field directly.
     */
    private NIMFriendDao mFriendSettingDao;

    public boolean isFriendListChange() {
        return isFriendListChange;
    }

    public void setFriendListChange(boolean friendListChange) {
        isFriendListChange = friendListChange;
    }

    /**
     * Same life cycle as contactShowDot: it starts true, and cleanData sets it back to true.
     */
    private boolean phonecontactShowDot = true;

    private static NIMFriendManager instance;

    private NIMFriendManager() {
        // Subscribes this object to the profile and system-notification topics. handleMessage
        // clears the cache when it gets the logout code or the profile-change code.
        UiEventCenter.subscribe("NIM_PROFILE_TOPIC", this);
        UiEventCenter.subscribe("SYSTEM_NOTIFICATION_TOPIC", this);
    }

    public static NIMFriendManager getInstance() {
        if (instance == null) {
            instance = new NIMFriendManager();
        }
        return instance;
    }

    /**
     * Creates the DAO on first use and returns the same instance after that.
     */
    public NIMFriendDao getFriendSettingDao() {
        if (mFriendSettingDao == null) {
            mFriendSettingDao = new NIMFriendDao();
        }
        return mFriendSettingDao;
    }

    /**
     * The setting last passed to requestSetFriend. handleSetFriendResponse reads it when the reply
     * comes, so only the most recent request's setting is applied.
     */
    private FriendSetting friendSetting;

    /**
     * Reads the flag stored on the matching MyProfile held by NIMProfileManager. It returns false
     * when the local profile map is null or has no entry for profileId.
     */
    public boolean isServerFriendListChange(String profileId) {
        if (NIMProfileManager.getInstance().getCurrentLocalProfiles() != null) {
            MyProfile profile = NIMProfileManager.getInstance().getCurrentLocalProfiles().get(profileId);
            if (profile != null) {
                return profile.isServerFriendListChange();
            }
        }
        return false;
    }

    /**
     * Stores the flag on the MyProfile, marks the local friend list as changed, and writes the
     * profile back through the profile DAO. It does nothing when the profile is not in the local
     * map.
     */
    public void setIsServerFriendListChange(String profileId, boolean isServerFriendListChange) {
        MyProfile profile = NIMProfileManager.getInstance().getCurrentLocalProfiles().get(profileId);
        if (profile == null) {
            return;
        }
        profile.setServerFriendListChange(isServerFriendListChange);
        setFriendListChange(true);
        NIMProfileManager.getInstance().getProfileDao().updateProfile(profileId, profile);
    }

    public boolean isServerBlackListChange() {
        return isServerBlackListChange;
    }

    public void setIsServerBlackListChange(boolean isServerBlackListChange) {
        this.isServerBlackListChange = isServerBlackListChange;
    }

    public boolean isContactShowDot() {
        return contactShowDot;
    }

    public void setContactShowDot(boolean contactShowDot) {
        this.contactShowDot = contactShowDot;
    }

    /**
     * Asks the table directly; the cached map is not consulted.
     */
    public boolean isFriendProfileExist(String myProfileId, String friendProfileId) {
        return mFriendSettingDao.isFriendSettingExist(myProfileId, friendProfileId);
    }

    public boolean isPhoneContactShowDot() {
        return phonecontactShowDot;
    }

    public void setPhoneContactShowDot(boolean showDot) {
        this.phonecontactShowDot = showDot;
    }

    /**
     * Turns one friend object from the server into a FriendProfile made of a BaseProfile and a new
     * FriendSetting. The keys pid, name and friendType are read with getString, so a missing key
     * throws JSONException and stops the caller's loop. Every other field is optional.
     */
    public FriendProfile buildBasicFriendProfileItem(String myProfileId, JSONObject friendProfile) throws JSONException {
        BaseProfile baseProfile = new BaseProfile();
        baseProfile.setPid(friendProfile.getString("pid"));
        baseProfile.setName(friendProfile.getString("name"));
        baseProfile.setFriendType(friendProfile.getString("friendType"));

        if (friendProfile.has("idx")) {
            friendProfile.getInt("idx");
        }

        if (friendProfile.has("nick")) {
            baseProfile.setNickname(friendProfile.getString("nick"));
        }

        // This top-level locale is replaced if the properties object below also has a locale.
        if (friendProfile.has("locale")) {
            baseProfile.setLocale(friendProfile.getString("locale"));
        }

        // Each size that is present overwrites the URL set before it, so the last present key in
        // the order s, m, l, xl wins. For example, an avatar with only s and l ends with l's URL.
        // Once an avatar object exists, its ver key is required.
        if (friendProfile.has("avatar")) {
            JSONObject avatar = friendProfile.getJSONObject("avatar");
            if (avatar.has("s")) {
                baseProfile.setAvatarUrl(avatar.getString("s"));
            }
            if (avatar.has("m")) {
                baseProfile.setAvatarUrl(avatar.getString("m"));
            }
            if (avatar.has("l")) {
                baseProfile.setAvatarUrl(avatar.getString("l"));
            }
            if (avatar.has("xl")) {
                baseProfile.setAvatarUrl(avatar.getString("xl"));
            }
            baseProfile.setAvatarVersion(avatar.getString("ver"));
        }

        if (friendProfile.has("cover")) {
            baseProfile.setMomentCoverUrl(friendProfile.getString("cover"));
        }

        // The friend's ids (numbers, mails), read as buildProfileItem reads a profile's; a phone
        // contact is matched to the friend by them.
        if (friendProfile.has("id")) {
            JSONArray ids = friendProfile.getJSONArray("id");
            for (int i = 0; i < ids.length(); i++) {
                baseProfile.addOneIdentity(ids.getJSONObject(i).getString("id"));
            }
        }

        // Each property that is present sets its value and a switch of 1, and each absent one sets
        // its switch to 0. When there is no properties object at all, none of the switches is set
        // here.
        if (friendProfile.has("properties")) {
            JSONObject properties = friendProfile.getJSONObject("properties");
            if (properties.has("birthday")) {
                baseProfile.setBirthday(properties.getString("birthday"));
                baseProfile.setBirthdaySwitch(1);
            } else {
                baseProfile.setBirthdaySwitch(0);
            }

            if (properties.has("marriage")) {
                baseProfile.setMarriage(properties.getString("marriage"));
                baseProfile.setMarriageSwitch(1);
            } else {
                baseProfile.setMarriageSwitch(0);
            }

            if (properties.has("locale")) {
                baseProfile.setLocale(properties.getString("locale"));
                baseProfile.setLocaleSwitch(1);
            } else {
                baseProfile.setLocaleSwitch(0);
            }

            if (properties.has("company")) {
                baseProfile.setCompany(properties.getString("company"));
                baseProfile.setCompanySwitch(1);
            } else {
                baseProfile.setCompanySwitch(0);
            }

            if (properties.has("education")) {
                baseProfile.setEducation(properties.getString("education"));
                baseProfile.setEducationSwitch(1);
            } else {
                baseProfile.setEducationSwitch(0);
            }

            if (properties.has("interest")) {
                baseProfile.setInterest(properties.getString("interest"));
                baseProfile.setInterestSwitch(1);
            } else {
                baseProfile.setInterestSwitch(0);
            }
            if (properties.has("gender")) {
                baseProfile.setGender(properties.getString("gender"));
                baseProfile.setGenderSwitch(1);
            } else {
                baseProfile.setGenderSwitch(0);
            }
        }

        // A new setting is created for this pair of pids. Only the alias comes from the server
        // object; the privacy flags are set later by buildAndAddFriendProfileItem.
        FriendSetting friendSetting = new FriendSetting(myProfileId, baseProfile.getPid());
        if (friendProfile.has("alias")) {
            String alias = friendProfile.getString("alias");
            friendSetting.setAlias(alias);
        }

        return new FriendProfile(baseProfile, friendSetting);
    }

    /*phone number (without leading '+') to system contact name*/
    public static  Map<String, String> sysContactsTelToNameMap = new HashMap<>();

    /**
     * The alias check runs before addFriend because it may write a contact name into the setting,
     * which addFriend then stores. The alias is returned so that the caller can send all of them
     * in one SetFriends request.
     */
    public SetFriends.Alias buildAndAddBasicFriendProfileItem(String myProfileId, JSONObject friendProfile) throws JSONException {
        FriendProfile addFriendProfile = buildBasicFriendProfileItem(myProfileId, friendProfile);
        SetFriends.Alias alias = checkFriendProfileAlias(addFriendProfile);
        addFriend(addFriendProfile);
        return alias;
    }

    @Nullable
    public SetFriends.Alias checkFriendProfileAlias(FriendProfile addFriendProfile) {
        if (addFriendProfile != null &&
                sysContactsTelToNameMap != null &&
                sysContactsTelToNameMap.size() > 0) {
            FriendSetting friendSetting = addFriendProfile.getFriendSetting();
            if (friendSetting != null) {
                String freeppId = addFriendProfile.getName();
                String serverAlias = friendSetting.getAlias();
                if (!TextUtils.isEmpty(freeppId) &&
                        Pattern.matches("^\\+\\d+$", freeppId) &&
                        TextUtils.isEmpty(serverAlias)) {
                    String tel = freeppId.substring(1);// remove +
                    String sysName = sysContactsTelToNameMap.get(tel);
                    if (!TextUtils.isEmpty(sysName)) {
                        //synchronize contacts to server
                        friendSetting.setAlias(sysName);
                        return new SetFriends.Alias(friendSetting.getFriendProfileId(), sysName);
                    }
                }
            }
        }
        return null;
    }

    /*check local db alias*/
    public void checkDBAlias() {
        // Nothing to match against when no system contacts are loaded.
        if (sysContactsTelToNameMap == null || sysContactsTelToNameMap.size() < 1) {
            return;
        }
        // Uses the current profile's friends that are not blocked, as built from the cache.
        List<FriendProfile> friendProfiles = getInstance().queryAllFriendsProfile(Util.getCurrentProfileId());
        checkDBItemAlias(friendProfiles);
    }

    /*check local db alias operate*/
    public void checkDBItemAlias(List<FriendProfile> friendProfiles) {
        if (sysContactsTelToNameMap == null || sysContactsTelToNameMap.size() < 1) {
            return;
        }
        List<SetFriends.Alias> aliases = new ArrayList<>();
        for (FriendProfile profile : friendProfiles) {
            SetFriends.Alias alias = getInstance().checkFriendProfileAlias(profile);
            if (alias != null) {
                aliases.add(alias);
                NIMFriendManager.getInstance().getFriendSettingDao().insertFriendSetting(profile.getFriendSetting());
            }
        }
        if (aliases.size() > 0) {
            getInstance().requestSetFriends(aliases);
        }
    }

    /**
     * Black-list entries have the same JSON shape as friends, so the same builder is used; the
     * setting is then stored as blocked.
     */
    public void buildAndAddBlackListItem(String myProfileId, JSONObject blackProfile) throws JSONException {
        FriendProfile addBlackProfile = buildBasicFriendProfileItem(myProfileId, blackProfile);
        addBlackListFriend(addBlackProfile);
    }

    // add friend
    public void buildAndAddFriendProfileItem(String myProfileId, JSONObject addFriendProfile) throws JSONException {
        JSONObject basicProfile = addFriendProfile.getJSONObject("basic");
        FriendProfile addFriend = buildBasicFriendProfileItem(myProfileId, basicProfile);

        if (addFriendProfile.has("privacy")) {
            JSONArray privacys = addFriendProfile.getJSONArray("privacy");
            for (int i = 0; i < privacys.length(); i++) {
                String privacyMark = privacys.getString(i);
                switch (privacyMark) {
                    case "MSG":
                        addFriend.getFriendSetting().setMmsSendAvailable(1);
                        break;

                    case "INFO":
                        addFriend.getFriendSetting().setInfoAvailable(1);
                        break;

                    case "MMT":
                        addFriend.getFriendSetting().setMmtPushAvailable(1);
                        break;

                }
            }
        }
        addFriend(addFriend);
    }

    /**
     * Forces the setting to not-blocked before it is stored.
     */
    public boolean addFriendSetting(FriendSetting friendSetting) {
        String myProfileId = friendSetting.getMyProfileId();
        String friendProfileId = friendSetting.getFriendProfileId();

        friendSetting.setInBlackList(NOT_IN_BLACK);
        // The add time is stamped only when checkFriendDatabaseAndSetConfig found rows already in
        // the table. Otherwise the setting keeps whatever add time it already had, and
        // queryNewFriends treats an add time of 0 as not new.
        if (Freepp.getConfig().getBoolean("key.need.add.time.for.insert.friend", false)) {
            friendSetting.setAddTime(System.currentTimeMillis());
        }

        // The cache changes only for the current profile, and only when the pid is not already
        // there. An existing cached entry is kept even though the table gets the new setting.
        if (Util.getCurrentProfileId().equals(myProfileId)) {
            if (!getCurrentFriendSettings(myProfileId).containsKey(friendProfileId)) {
                getCurrentFriendSettings(myProfileId).put(friendProfileId, friendSetting);
            }
        }
        return getFriendSettingDao().insertFriendSetting(friendSetting);
    }

    /**
     * The base profile is stored through NIMProfileManager before the setting. Listing methods
     * join the two and skip any setting that has no base profile.
     */
    public void addFriend(FriendProfile friendProfile) {
        NIMProfileManager.getInstance().addProfile(friendProfile);
        addFriendSetting(friendProfile.getFriendSetting());
        setFriendListChange(true);
    }

    /**
     * Marks the setting as blocked. It adds the setting to the cache only if it is for the current
     * profile and not cached yet. It then updates the stored row's black-list value instead of
     * inserting a row, and returns the DAO's count.
     */
    public long addBlackSetting(FriendSetting friendSetting) {
        String myProfileId = friendSetting.getMyProfileId();
        String friendProfileId = friendSetting.getFriendProfileId();

        friendSetting.setInBlackList(IN_BLACK);
        if (Util.getCurrentProfileId().equals(myProfileId)) {
            if (!getCurrentFriendSettings(myProfileId).containsKey(friendProfileId)) {
                getCurrentFriendSettings(myProfileId).put(friendProfileId, friendSetting);
            }
        }
        return getFriendSettingDao().updateBlackValue(myProfileId, friendProfileId, IN_BLACK);
    }

    /**
     * Marks the setting as not blocked and puts it into the cache without checking which profile
     * is current. It then updates the stored row and returns the DAO's result.
     */
    public long modifyBlackSetting(FriendSetting friendSetting) {
        String myProfileId = friendSetting.getMyProfileId();
        String friendProfileId = friendSetting.getFriendProfileId();

        friendSetting.setInBlackList(NOT_IN_BLACK);
        getCurrentFriendSettings(myProfileId).put(friendProfileId, friendSetting);
        return getFriendSettingDao().updateBlackValue(myProfileId, friendProfileId, NOT_IN_BLACK);
    }

    public void addBlackListFriend(FriendProfile friendProfile) {
        NIMProfileManager.getInstance().addProfile(friendProfile);
        addBlackSetting(friendProfile.getFriendSetting());
    }

    /**
     * Returns a new list of the current profile's friends that are not blocked and have a base
     * profile, in cache order.
     */
    public List<FriendProfile> queryAllFriendsProfile(String myProfileId) {
        List<FriendProfile> friendsProfile = new LinkedList<>();
        for (FriendProfile friendProfile : getCurrentFriendProfiles(myProfileId).values()) {
            friendsProfile.add(friendProfile);
        }
        return friendsProfile;
    }

    /**
     * A friend counts as new when its add time is non-zero and at most seven days old. For
     * example, with an add time three days ago the gap is 259200000 ms, which is at most
     * 604800000, so the friend is flagged and listed. With eight days the friend is flagged false
     * and left out. The flags are set on FriendProfile objects that getCurrentFriendProfiles
     * builds fresh on each call.
     */
    public List<FriendProfile> queryNewFriends(String myProfileId) {
        List<FriendProfile> newFriendsProfile = new ArrayList<>();
        long currentTime = System.currentTimeMillis();
        for (FriendProfile friendProfile : queryAllFriendsProfile(myProfileId)) {
            long intervalTime = friendProfile.getFriendSetting().getAddTime();
            if (intervalTime == 0) {
                friendProfile.setNewFriend(false);
            } else {
                if (currentTime - intervalTime <= NEW_FRIEND_DURATION) {
                    friendProfile.setNewFriend(true);
                    newFriendsProfile.add(friendProfile);
                } else {
                    friendProfile.setNewFriend(false);
                }
            }
        }
        return newFriendsProfile;
    }

    /**
     * Maps each friend's pid to the alias or name that Util.getNameOrAlias picks for it.
     */
    public Map<String, String> queryDisplayName(String myProfileId) {
        Map<String, String> friendsDisplayNames = new HashMap<>();
        for (FriendProfile friendProfile : queryAllFriendsProfile(myProfileId)) {
            friendsDisplayNames.put(friendProfile.getPid(), Util.getNameOrAlias(friendProfile.getPid(), myProfileId));
        }
        return friendsDisplayNames;
    }

    /**
     * Pids of the friends that are not blocked.
     */
    public Set<String> queryFriendFreeppIds(String myProfileId) {
        Set<String> friendFreeppIds = new HashSet<>();
        for (FriendProfile friendProfile : queryAllFriendsProfile(myProfileId)) {
            friendFreeppIds.add(friendProfile.getPid());
        }
        return friendFreeppIds;
    }

    /**
     * Returns a new list of blocked entries that have a base profile.
     */
    public List<FriendProfile> queryAllBlackProfiles(String myProfileId) {
        List<FriendProfile> blackProfiles = new LinkedList<>();
        for (FriendProfile blackProfile : getCurrentBlackProfiles(myProfileId).values()) {
            blackProfiles.add(blackProfile);
        }
        return blackProfiles;
    }

    /**
     * Copies the cached settings into a new map first, so the loop runs over a copy and not over
     * the shared cache. Settings whose pid has no base profile in NIMProfileManager are left out
     * of the result.
     */
    public Map<String, FriendProfile> getCurrentFriendProfiles(String myProfileId) {
        Map<String, FriendProfile> currentFriendProfiles = new LinkedHashMap<>();
        Map<String, BaseProfile> currentFriendBaseProfiles = NIMProfileManager.getInstance().getCurrentFriendBaseProfiles();
        Map<String, FriendSetting> friendSettingConcurrentHashMap = new LinkedHashMap<>();
        for (Map.Entry<String, FriendSetting> entry : getCurrentFriendSettings(myProfileId).entrySet()) {
            friendSettingConcurrentHashMap.put(entry.getKey(), entry.getValue());
        }

        for (Map.Entry<String, FriendSetting> entry : friendSettingConcurrentHashMap.entrySet()) {
            FriendSetting friendSetting = entry.getValue();
            if (friendSetting.getInBlackList() == NOT_IN_BLACK) {
                String friendProfileId = entry.getKey();
                BaseProfile baseProfile = currentFriendBaseProfiles.get(friendProfileId);
                if (baseProfile != null) {
                    currentFriendProfiles.put(friendProfileId, new FriendProfile(baseProfile, friendSetting));
                }
            }
        }
        return currentFriendProfiles;
    }

    /**
     * Same join as getCurrentFriendProfiles, but it keeps only blocked settings and iterates the
     * cache directly.
     */
    public Map<String, FriendProfile> getCurrentBlackProfiles(String myProfileId) {
        Map<String, FriendProfile> currentBlackFriendProfiles = new LinkedHashMap<>();
        Map<String, BaseProfile> currentFriendBaseProfiles = NIMProfileManager.getInstance().getCurrentFriendBaseProfiles();

        for (Map.Entry<String, FriendSetting> entry : getCurrentFriendSettings(myProfileId).entrySet()) {
            FriendSetting friendSetting = entry.getValue();
            if (friendSetting.getInBlackList() == IN_BLACK) {
                String friendProfileId = entry.getKey();
                BaseProfile baseProfile = currentFriendBaseProfiles.get(friendProfileId);
                if (baseProfile != null) {
                    currentBlackFriendProfiles.put(friendProfileId, new FriendProfile(baseProfile, friendSetting));
                }
            }
        }
        return currentBlackFriendProfiles;
    }

    /**
     * myProfileId is used only when the cache is empty. Once the map is loaded, every call returns
     * that same map whatever id is passed, until cleanData drops it.
     */
    public Map<String, FriendSetting> getCurrentFriendSettings(String myProfileId) {
        if (friendSettings == null) {
            List<FriendSetting> friendSettingList = getFriendSettingDao().getFriendSettingsByMyPid(myProfileId);
            friendSettings = new LinkedHashMap<>();
            for (FriendSetting friendSetting : friendSettingList) {
                friendSettings.put(friendSetting.getFriendProfileId(), friendSetting);
            }
        }
        return friendSettings;
    }

    /**
     * Always reads the table and builds a new map; the cache is neither read nor filled.
     */
    public Map<String, FriendSetting> getFriendSettings(String myProfileId) {
        List<FriendSetting> friendSettingList = getFriendSettingDao().getFriendSettingsByMyPid(myProfileId);
        Map<String, FriendSetting> friendSettings = new LinkedHashMap<>();
        for (FriendSetting friendSetting : friendSettingList) {
            friendSettings.put(friendSetting.getFriendProfileId(), friendSetting);
        }
        return friendSettings;
    }

    /**
     * Includes blocked pids too, because no black-list check is made.
     */
    public Set<String> getCurrentFriendPidList(String myProfileId) {
        Set<String> friendPidList = new LinkedHashSet<>();
        for (Map.Entry<String, FriendSetting> entry : getCurrentFriendSettings(myProfileId).entrySet()) {
            friendPidList.add(entry.getKey());
        }
        return friendPidList;
    }

    /**
     * Reads the table instead of the cache; the friend-list reply uses it to find which rows to
     * delete.
     */
    public Set<String> getFriendPidList(String myProfileId) {
        Set<String> friendPidList = new LinkedHashSet<>();
        Map<String, FriendSetting> friendSettingConcurrentHashMap = getFriendSettings(myProfileId);
        for (Map.Entry<String, FriendSetting> entry : friendSettingConcurrentHashMap.entrySet()) {
            friendPidList.add(entry.getKey());
        }
        return friendPidList;
    }

    /**
     * Returns null unless both the base profile and the cached setting exist. Blocked entries are
     * returned as well.
     */
    public FriendProfile queryFriendsProfile(String myProfileId, String friendProfileId) {
        BaseProfile baseProfile = NIMProfileManager.getInstance().getCurrentFriendBaseProfiles().get(friendProfileId);
        FriendSetting friendSetting = getCurrentFriendSettings(myProfileId).get(friendProfileId);
        if (baseProfile != null && friendSetting != null) {
            return new FriendProfile(baseProfile, friendSetting);
        }

        return null;
    }

    /**
     * The cache entry is removed whether or not the table delete succeeds. The changed flag is
     * set, and true returned, only when the DAO reports a delete.
     */
    public boolean deleteFriendData(String myProfileId, String friendProfileId) {
        getCurrentFriendSettings(myProfileId).remove(friendProfileId);
        if (getFriendSettingDao().deleteFriendById(myProfileId, friendProfileId)) {
            setFriendListChange(true);
            return true;
        }

        return false;
    }

    /**
     * Removes the pid from the cache and deletes the rows through the DAO's one-argument delete,
     * which is not limited to a single owning profile id here.
     */
    public boolean deleteFriendData(String friendProfileId) {
        getCurrentFriendSettings(Util.getCurrentProfileId()).remove(friendProfileId);
        if (getFriendSettingDao().deleteFriendById(friendProfileId)) {
            setFriendListChange(true);
            return true;
        }
        return false;
    }

    /**
     * The current profile is answered from the cache and any other profile from the table.
     */
    public boolean isFriendSettingExist(String myProfileId, String friendProfileId) {
        if (TextUtils.equals(myProfileId, Util.getCurrentProfileId())) {
            return getCurrentFriendSettings(myProfileId).containsKey(friendProfileId);
        } else {
            return getFriendSettingDao().isFriendSettingExist(myProfileId, friendProfileId);
        }
    }

    /**
     * 判断一个freeppId是否不存在于其他地方
     */
    public boolean isNotExistInOther(String pid) {
        // The checks short-circuit, so the first place that holds the pid ends the search. The
        // result is true only when the pid is none of the account's own profiles and is in neither
        // the friend table nor any of the three invitation stores.
        Set<String> ownProfiles = NIMAccountManager.getInstance().getCurrentAccount().getProfileIdList();
        return !ownProfiles.contains(pid)
                && !NIMFriendManager.getInstance().getFriendSettingDao().isFriendExist(pid)
                && !InvitationManager.getInstance().getInvitationReceivedDao().isExist(pid)
                && !InvitationManager.getInstance().getUserInvitationReceivedDao().isExist(pid)
                && !InvitationManager.getInstance().getInvitationSentDao().isExist(pid);
    }

    /**
     * Clears the table only. The in-memory cache is left as it is until cleanData runs.
     */
    public boolean deleteAllFriendData() {
        return getFriendSettingDao().deleteAllData();
    }

    /**
     * Tags of commands sent by this manager and not yet answered. callBackListener ignores any
     * reply whose tag is not here and removes a tag once its reply is handled.
     */
    private Map<Integer, Command> mRequestCommandMap = new HashMap<>();
    /**
     * Pid of the friend in the last add, delete, block or unblock request. The reply handlers look
     * the setting up by this pid, so only the most recent request's pid is kept.
     */
    private String currentFriendPid;
    /**
     * Profile passed to the last requestAddFriends. It is stored as the friend, or as the
     * invitation target, when the AddFriend reply comes.
     */
    private BaseProfile currentBaseProfile;

    /**
     * A limit of Integer.MAX_VALUE from start 0 asks for the whole list in one page; the reply
     * goes to handleGetFriendListResponse.
     */
    public void requestGetFriendList(String pid) {
        Print.d(TAG, "getFriendList !!!");
        GetFriendList getFriendList = new GetFriendList(pid, Integer.MAX_VALUE, 0);
        mRequestCommandMap.put(getFriendList.getTag(), getFriendList);
        CommandManager.getInstance().pushCommand(getFriendList);
    }

    /**
     * Takes the direct HTTP path built by requesetFriendJson instead of the command queue.
     */
    public void requestGetFriendList(String myPid, String remotePid) {
        Print.d(TAG, "getFriendList !!!");
        requesetFriendJson(myPid);
    }

    /**
     * Builds the nested request bean: token and user id come from config, with "" as the default,
     * and the command asks for the whole list from index 0. It serializes the bean with Gson into
     * friendListBean. When the network is down, no request is sent; an empty result code is posted
     * and a toast shown instead.
     */
    private void requesetFriendJson(String myPid) {
        FriendListRequestBean friendlist = new FriendListRequestBean();
        FriendListRequestBean.ReqBean reqBean = new FriendListRequestBean.ReqBean();
        FriendListRequestBean.ReqBean.ValueBeanX valueBeanX = new FriendListRequestBean.ReqBean.ValueBeanX();
        FriendListRequestBean.ReqBean.ValueBeanX.CmdBean cmdBean = new FriendListRequestBean.ReqBean.ValueBeanX.CmdBean();
        FriendListRequestBean.ReqBean.ValueBeanX.CmdBean.ValueBean valueBean = new FriendListRequestBean.ReqBean.ValueBeanX.CmdBean.ValueBean();
        friendlist.setReq(reqBean);

        friendlist.setTok(Freepp.getConfig().getString("key.token", ""));
        friendlist.setUid(Freepp.getConfig().getString("key.user.id", ""));
        reqBean.setType("PFL");
        reqBean.setValue(valueBeanX);
        valueBeanX.setCid(Util.getClientID(Freepp.context));
        valueBeanX.setTag(MassActivity.generateNextTag());
        valueBeanX.setPid(myPid);
        valueBeanX.setCmd(cmdBean);
        cmdBean.setType("GetFriendList");
        cmdBean.setValue(valueBean);
        valueBean.setLimit(Integer.MAX_VALUE);
        valueBean.setLocale(Util.getDefaultLocale());
        valueBean.setStart(0);
        // Stored in a field because requestGetFriendHttp takes no arguments and reads the body
        // from here.
        friendListBean = new Gson().toJson(friendlist);

        if (NetworkDetector.isNetworkAvailable()) {
            requestGetFriendHttp();
        } else {
            createSyncResultBundleAndNotify(NIMFriendUiMessage.MSG_GET_FRIENDLIST_WHAT, "");
            Print.toastForHttpCallback("", "GetFriendList");
        }
    }

    private String friendListBean;

    /**
     * Posts friendListBean to the root request URL and tags the request with this manager, so OkGo
     * can cancel it by tag. The reply is parsed with Gson. A reply with no result part is reported
     * with an empty code, just like a network error.
     */
    private void requestGetFriendHttp() {
        OkGo.<String>post(Freepp.convertUrlByForceUseHttp(HttpApi.ROOT_REQUEST))
                .tag(this)
                .upJson(friendListBean)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        Print.e(TAG, "response ： " + response.body());
                        try {
                            FriendListResponseBean friendListResponseBean = new Gson().fromJson(response.body(), FriendListResponseBean.class);
                            if (friendListResponseBean.getRsp().getValue().getRlt() != null) {
                                String resultCode = friendListResponseBean.getRsp().getValue().getRlt().getType();

                                // On success the cache and this profile's friend rows are
                                // wiped before the new list is parsed, so the stored list matches
                                // the reply exactly. All of it runs in one transaction, so result
                                // and parse errors leave the stored data as it was.
                                if ("GetFriendList.Success".equals(resultCode)) {
                                    String myPid = friendListResponseBean.getRsp().getValue().getPid();
                                    SQLiteDatabase database = FreeppDb.getInstance().getSqlDateBase();
                                    database.beginTransaction();
                                    try {
                                        // Drops the cache inside the transaction, so the next read
                                        // reloads it from the rewritten table.
                                        getInstance().cleanData();
                                        for (String friendPid : getInstance().getFriendPidList(myPid)) {
                                            getInstance().getFriendSettingDao().deleteFriendById(myPid, friendPid);
                                        }
                                        List<FriendListResponseBean.RspBean.ValueBeanX.RltBean.ValueBean.FriendListBean> friendListBeans
                                                = friendListResponseBean.getRsp().getValue().getRlt().getValue().getFriendList();
                                        Gson gson = new Gson();
                                        // The Gson beans are turned back into a JSON string so
                                        // that the same JSONArray parser as the command path can
                                        // store them.
                                        String friendListArry = gson.toJson(friendListBeans);
                                        parseGetFriendListSuccess(new JSONArray(friendListArry), friendListResponseBean.getRsp().getValue().getPid());
                                        database.setTransactionSuccessful();
                                    } finally {
                                        database.endTransaction();
                                    }
                                    // Runs only after the commit. It clears the profile's stale
                                    // flag and, through the setter, also marks the local friend
                                    // list as changed.
                                    getInstance().setIsServerFriendListChange(friendListResponseBean.getRsp().getValue().getPid(), false);
                                    createSyncResultBundleAndNotify(NIMFriendUiMessage.MSG_GET_FRIENDLIST_WHAT, resultCode);
                                } else {
                                    createSyncResultBundleAndNotify(NIMFriendUiMessage.MSG_GET_FRIENDLIST_WHAT, resultCode);
                                    Print.toastForHttpCallback(resultCode, "GetFriendList");
                                }
                            } else {
                                createSyncResultBundleAndNotify(NIMFriendUiMessage.MSG_GET_FRIENDLIST_WHAT, "");
                                Print.toastForHttpCallback("", "GetFriendList");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            getInstance().cleanData();
                            createSyncResultBundleAndNotify(NIMFriendUiMessage.MSG_GET_FRIENDLIST_WHAT, "Parsing Error");
                        }
                    }

                    @Override
                    public void onError(Response<String> response) {
                        // Hides the progress dialog and posts an empty result code, so any screen
                        // waiting for this message is released.
                        BaseActivity.hideProDlg();
                        createSyncResultBundleAndNotify(NIMFriendUiMessage.MSG_GET_FRIENDLIST_WHAT, "");
                        Print.toastForHttpCallback("", "GetFriendList");
                    }

                });
    }

    /**
     * Records the profile and pid before the command is pushed, because handleAddFriendResponse
     * uses them to build the new friend.
     */
    public void requestAddFriends(String pid, String friendPid, BaseProfile baseProfile,
                                  String introduce, String sourceType) {
        Print.d(TAG, "addFriend !!!");
        Print.d(TAG, "addFriend !!!  + sourceType:    " + sourceType);
        currentBaseProfile = baseProfile;
        currentFriendPid = friendPid;
        AddFriend addFriend = new AddFriend(pid, friendPid, introduce, sourceType);
        mRequestCommandMap.put(addFriend.getTag(), addFriend);
        CommandManager.getInstance().pushCommand(addFriend);
    }

    /**
     * Records the pid so that handleDeleteFriendResponse knows which cached setting to remove.
     */
    public void requestDeleteFriend(String pid, String friendPid) {
        Print.d(TAG, "deleteFriend !!!");
        currentFriendPid = friendPid;
        DeleteFriend deleteFriend = new DeleteFriend(pid, friendPid, false);
        mRequestCommandMap.put(deleteFriend.getTag(), deleteFriend);
        CommandManager.getInstance().pushCommand(deleteFriend);
    }

    /**
     * Records the pid so that handleBlockFriendResponse can mark that setting as blocked.
     */
    public void requestBlockFriend(String pid, String friendPid) {
        Print.d(TAG, "blockFriend !!!");
        currentFriendPid = friendPid;
        BlockFriend blockFriend = new BlockFriend(pid, friendPid);
        mRequestCommandMap.put(blockFriend.getTag(), blockFriend);
        CommandManager.getInstance().pushCommand(blockFriend);
    }

    /**
     * Asks for the whole black list in one request; the reply goes to handleGetBlackListResponse.
     */
    public void requestGetBlackList(String pid) {
        Print.d(TAG, "getBlackList !!!");
        GetBlackList getBlackList = new GetBlackList(pid, Integer.MAX_VALUE);
        mRequestCommandMap.put(getBlackList.getTag(), getBlackList);
        CommandManager.getInstance().pushCommand(getBlackList);
    }

    /**
     * Records the pid so that handleDeleteBlackListEntryResponse can unblock that setting.
     */
    public void requestDeleteBlackListEntry(String pid, String friendPid) {
        Print.d(TAG, "deleteBlackListEntry !!!");
        currentFriendPid = friendPid;
        DeleteBlackListEntry deleteBlackListEntry = new DeleteBlackListEntry(pid, friendPid);
        mRequestCommandMap.put(deleteBlackListEntry.getTag(), deleteBlackListEntry);
        CommandManager.getInstance().pushCommand(deleteBlackListEntry);
    }

    /**
     * No pid is recorded, because the reply handler for this command only posts the result and
     * changes no local data.
     */
    public void requestDeleteFriendAndDeleteBlockEntry(String pid, String friendPid) {
        Print.d(TAG, "deleteFriendAndDeleteBlockEntry !!!");
        DeleteFriendAndDeleteBlockEntry deleteFriendAndDeleteBlockEntry = new DeleteFriendAndDeleteBlockEntry(pid, friendPid);
        mRequestCommandMap.put(deleteFriendAndDeleteBlockEntry.getTag(), deleteFriendAndDeleteBlockEntry);
        CommandManager.getInstance().pushCommand(deleteFriendAndDeleteBlockEntry);
    }

    /**
     * Keeps the setting, alias included, so that the reply handler can apply the same alias to the
     * cache and the table.
     */
    public void requestSetFriend(FriendSetting friendSetting) {
        Print.d(TAG, "setFriend !!!");
        this.friendSetting = friendSetting;
        SetFriend setFriend = new SetFriend(friendSetting.getMyProfileId(), friendSetting.getFriendProfileId(), friendSetting.getAlias());
        mRequestCommandMap.put(setFriend.getTag(), setFriend);
        CommandManager.getInstance().pushCommand(setFriend);
    }

    /**
     * Sends every alias in one SetFriends command under the current profile id.
     */
    public void requestSetFriends(List<SetFriends.Alias> aliases) {
        SetFriends setFriends = new SetFriends(Util.getCurrentProfileId(), aliases);
        mRequestCommandMap.put(setFriends.getTag(), setFriends);
        CommandManager.getInstance().pushCommand(setFriends);
    }

    @Override
    public void callBackListener(NIMReqResponse response) {
        if (response == null) {
            return;
        }

        if (!mRequestCommandMap.containsKey(response.getTag())) {
            return;
        }

        mRequestCommandMap.remove(response.getTag());
        int requestId = response.getRequestId();
        Print.d(TAG, "tag : " + response.getTag());
        switch (requestId) {
            case HttpUiMessage.TYPE_ADD_FRIEND:
                handleAddFriendResponse(response);
                break;

            case HttpUiMessage.TYPE_DELETE_FRIEND:
                handleDeleteFriendResponse(response);
                break;

            case HttpUiMessage.TYPE_GET_FRIEND_LIST:
                handleGetFriendListResponse(response);
                break;

            case HttpUiMessage.TYPE_GET_BLACK_LIST:
                handleGetBlackListResponse(response);
                break;

            case HttpUiMessage.TYPE_DELETE_BLACK_LIST_ENTRY:
                handleDeleteBlackListEntryResponse(response);
                break;

            case HttpUiMessage.TYPE_BLOCK_FRIEND:
                handleBlockFriendResponse(response);
                break;

            case Commands.API_TYPE_DELETE_FRIEND_AND_DELETE_BLOCK_ENTRY:
                handleDeleteFriendAndDelteBlockEntryResponse(response);
                break;

            case HttpUiMessage.TYPE_SET_FRIEND:
                handleSetFriendResponse(response);
                break;
        }
    }

    /**
     * Reply handler for the command path. Unlike the HTTP path, it does not delete the existing
     * rows first; it stores each returned friend on top of what is already there.
     */
    public void handleGetFriendListResponse(NIMReqResponse response) {
        try {
            String resultCode = response.getResult().getType();
            switch (resultCode) {
                // The braces close the success block only; the post below is still part of this
                // case, so success also posts its code.
                case "GetFriendList.Success": {
                    JSONObject friendListObject = new JSONObject(response.getResult().getValue());
                    if (friendListObject.has("friendList")) {
                        JSONArray friendListArray = friendListObject.getJSONArray("friendList");
                        parseGetFriendListSuccess(friendListArray, response.getPid());
                        // The config refresh flag is set only when the reply has a friendList
                        // array.
                        Freepp.getConfig().put("refreshflag", 1);
                    }

                    if (friendListObject.has("total")) {
                        int total = friendListObject.getInt("total");
                        Print.d(TAG, "total : " + total);
                    }
                    getInstance().setIsServerFriendListChange(response.getPid(), false);
                }
                createSyncResultBundleAndNotify(NIMFriendUiMessage.MSG_GET_FRIENDLIST_WHAT, resultCode);
                break;

                // These named codes get the same treatment as any unknown code: the result is
                // posted and a toast shown.
                case "GetFriendList.Denied":
                case "GetFriendList.IndexOutOfRange":
                default:
                    createSyncResultBundleAndNotify(NIMFriendUiMessage.MSG_GET_FRIENDLIST_WHAT, resultCode);
                    Print.toastForHttpCallback(resultCode, "GetFriendList");
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            checkServerErrorAndSendMessage(NIMFriendUiMessage.MSG_GET_FRIENDLIST_WHAT, response.getResult(), "GetFriendList");
        }
    }

    /**
     * Every friend is inserted inside one transaction so that a large list is written in a single
     * commit. When a JSONException is thrown mid-loop, the transaction is ended without being
     * marked successful, so it rolls back. The aliases are sent only after the commit.
     */
    public static void parseGetFriendListSuccess(JSONArray friendListArray, String mPid) throws JSONException {
        // Start time for the duration written to the file log at the end.
        long time = System.currentTimeMillis();
        SQLiteDatabase database = FreeppDb.getInstance().getSqlDateBase();
        database.beginTransaction();
        /*collect the result*/
        List<SetFriends.Alias> aliases = new ArrayList<>();
        try {
            for (int i = 0; i < friendListArray.length(); i++) {
                JSONObject friendProfile = friendListArray.getJSONObject(i);
                // A JSONException here leaves the loop and skips setTransactionSuccessful, so the
                // finally block ends the transaction without committing.
                SetFriends.Alias alias = getInstance().buildAndAddBasicFriendProfileItem(mPid, friendProfile);
                if (alias != null) {
                    aliases.add(alias);
                }
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        /*check contacts*/
        if (aliases.size() > 0) {
            getInstance().requestSetFriends(aliases);
        }
        FileLog.log(TAG, String.format("好友列表保存耗时(毫秒)： time=%s", (System.currentTimeMillis() - time)));
    }

    /**
     * On success the friend is stored from currentBaseProfile and currentFriendPid, and any
     * received invitation from that pid is deleted. InvitationSent and SearchTimeout both store a
     * sent invitation instead of a friend. Every exception, not only JSON errors, is caught and
     * reported through checkServerErrorAndSendMessage.
     */
    private void handleAddFriendResponse(NIMReqResponse response) {
        try {
            String resultCode = response.getResult().getType();
            switch (resultCode) {
                case "AddFriend.Success":
                    FriendSetting addSetting = new FriendSetting(response.getPid(), currentFriendPid);
                    FriendProfile addFriendProfile = new FriendProfile(currentBaseProfile, addSetting);
                    addFriend(addFriendProfile);
                    if (InvitationManager.getInstance().getCurrentInvitationReceivedProfiles().containsKey(addSetting.getFriendProfileId())) {
                        InvitationManager.getInstance().deleteInvitationReceivedData(addSetting.getMyProfileId(), addSetting.getFriendProfileId());
                    }
                    createSyncResultBundleAndNotify(NIMFriendUiMessage.MSG_ADD_FRIEND_WHAT, resultCode);
                    break;

                case "AddFriend.InvitationSent":
                case "AddFriend.SearchTimeout":
                    InvitationSentSetting invitationSentSetting = new InvitationSentSetting(response.getPid(), currentFriendPid);
                    InvitationSentProfile invitationSentProfile = new InvitationSentProfile(currentBaseProfile, invitationSentSetting);
                    InvitationManager.getInstance().addInvitationSentProfile(invitationSentProfile);
                    createSyncResultBundleAndNotify(NIMFriendUiMessage.MSG_ADD_FRIEND_WHAT, resultCode);
                    break;

                case "AddFriend.ProfileNotFound":
                    createSyncResultBundleAndNotify(NIMFriendUiMessage.MSG_ADD_FRIEND_WHAT, resultCode);
                    // ProfileNotFound shows the app's localized error text instead of the generic
                    // callback toast.
                    Print.toast(FreeppApplication.getInstance().getErrorString(resultCode));
                    break;

                case "AddFriend.AlreadyFriend":
                case "AddFriend.CannotAddSelf":
                case "AddFriend.BlockBySelf":
                case "AddFriend.Denied":
                default:
                    createSyncResultBundleAndNotify(NIMFriendUiMessage.MSG_ADD_FRIEND_WHAT, resultCode);
                    Print.toastForHttpCallback(resultCode, "AddFriend");
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            checkServerErrorAndSendMessage(NIMFriendUiMessage.MSG_ADD_FRIEND_WHAT, response.getResult(), "AddFriend");
        }
    }

    private void handleDeleteFriendResponse(NIMReqResponse response) {
        try {
            String resultCode = response.getResult().getType();
            switch (resultCode) {
                case "DeleteFriend.Success": {
                    // The cached setting for currentFriendPid must exist. If it does not, the
                    // exception is caught below and reported through
                    // checkServerErrorAndSendMessage.
                    FriendSetting deleteSetting = getCurrentFriendSettings(response.getPid()).get(currentFriendPid);
                    deleteFriendData(deleteSetting.getMyProfileId(), deleteSetting.getFriendProfileId());
                }
                createSyncResultBundleAndNotify(NIMFriendUiMessage.MSG_DELETE_FRIEND_WHAT, resultCode);
                break;

                case "DeleteFriend.Denied":
                case "DeleteFriend.FriendNotFound":
                default:
                    createSyncResultBundleAndNotify(NIMFriendUiMessage.MSG_DELETE_FRIEND_WHAT, resultCode);
                    Print.toastForHttpCallback(resultCode, "DeleteProfile");
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            checkServerErrorAndSendMessage(NIMFriendUiMessage.MSG_DELETE_FRIEND_WHAT, response.getResult(), "DeleteProfile");
        }
    }

    /**
     * Each black-list entry is stored as blocked through buildAndAddBlackListItem; existing rows
     * are not cleared first. The server black-list flag is cleared only on success, and "total" is
     * only logged.
     */
    private void handleGetBlackListResponse(NIMReqResponse response) {
        try {
            String resultCode = response.getResult().getType();
            switch (resultCode) {
                case "GetBlackList.Success": {
                    JSONObject blackListObject = new JSONObject(response.getResult().getValue());
                    if (blackListObject.has("blackList")) {
                        JSONArray blackListArray = blackListObject.getJSONArray("blackList");
                        for (int i = 0; i < blackListArray.length(); i++) {
                            JSONObject blackProfile = blackListArray.getJSONObject(i);
                            NIMFriendManager.getInstance().buildAndAddBlackListItem(response.getPid(), blackProfile);
                        }
                    }

                    if (blackListObject.has("total")) {
                        int total = blackListObject.getInt("total");
                        Print.d(TAG, "total : " + total);
                    }
                    getInstance().setIsServerBlackListChange(false);
                }
                createSyncResultBundleAndNotify(NIMFriendUiMessage.MSG_GET_BLACKLIST_WHAT, resultCode);
                break;

                case "GetBlackList.Denied":
                default:
                    createSyncResultBundleAndNotify(NIMFriendUiMessage.MSG_GET_BLACKLIST_WHAT, resultCode);
                    Print.toastForHttpCallback(resultCode, "GetBlackList");
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            checkServerErrorAndSendMessage(NIMFriendUiMessage.MSG_GET_BLACKLIST_WHAT, response.getResult(), "GetBlackList");
        }
    }

    private void handleDeleteBlackListEntryResponse(NIMReqResponse response) {
        try {
            String resultCode = response.getResult().getType();
            switch (resultCode) {
                case "DeleteBlackListEntry.Success": {
                    // The unblocked setting is taken from the cache by currentFriendPid and set
                    // back to not blocked in the cache and the table.
                    FriendSetting deleteFriendSetting = getCurrentFriendSettings(response.getPid()).get(currentFriendPid);
                    modifyBlackSetting(deleteFriendSetting);
                    //set flag for get the latest friendlist from the server;
                    getInstance().setIsServerFriendListChange(deleteFriendSetting.getMyProfileId(), true);
                    // The black list is marked stale as well, so both lists are fetched again on
                    // the next check.
                    getInstance().setIsServerBlackListChange(true);
                }
                createSyncResultBundleAndNotify(NIMFriendUiMessage.MSG_DELETE_BLACKLIST_ENTRY_WHAT, resultCode);
                break;

                case "DeleteBlackListEntry.EntryNotFound":
                case "DeleteBlackListEntry.Denied":
                default:
                    createSyncResultBundleAndNotify(NIMFriendUiMessage.MSG_DELETE_BLACKLIST_ENTRY_WHAT, resultCode);
                    Print.toastForHttpCallback(resultCode, "DeleteBlackListEntry");

                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            checkServerErrorAndSendMessage(NIMFriendUiMessage.MSG_DELETE_BLACKLIST_ENTRY_WHAT, response.getResult(), "DeleteBlackListEntry");
        }
    }

    private void handleBlockFriendResponse(NIMReqResponse response) {
        try {
            String resultCode = response.getResult().getType();
            switch (resultCode) {
                case "BlockFriend.Success": {
                    // The cached setting for currentFriendPid becomes blocked in the cache and the
                    // table, and the black list is marked stale.
                    FriendSetting blackSetting = getCurrentFriendSettings(response.getPid()).get(currentFriendPid);
                    addBlackSetting(blackSetting);
                    getInstance().setIsServerBlackListChange(true);
                }
                createSyncResultBundleAndNotify(NIMFriendUiMessage.MSG_BLOCK_FRIEND_WHAT, resultCode);
                break;

                default:
                    createSyncResultBundleAndNotify(NIMFriendUiMessage.MSG_BLOCK_FRIEND_WHAT, resultCode);
                    Print.toastForHttpCallback(resultCode, "BlockFriend");
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            checkServerErrorAndSendMessage(NIMFriendUiMessage.MSG_BLOCK_FRIEND_WHAT, response.getResult(), "BlockFriend");
        }

    }

    /**
     * Both branches post the same message with the reply's code, and no local data changes. Unlike
     * the other handlers, this one has no catch block.
     */
    private void handleDeleteFriendAndDelteBlockEntryResponse(NIMReqResponse response) {
        String resultCode = response.getResult().getType();
        switch (resultCode) {
            case "DeleteBlackListEntry.Success": {
                createSyncResultBundleAndNotify(NIMFriendUiMessage.MSG_DELETE_FRIEND_AND_DELETE_BLOCK_ENTRY_WHAT, resultCode);
            }
            break;

            default: {
                createSyncResultBundleAndNotify(NIMFriendUiMessage.MSG_DELETE_FRIEND_AND_DELETE_BLOCK_ENTRY_WHAT, resultCode);
                break;
            }
        }
    }

    /**
     * On success, when the stored setting belongs to the current profile, its alias is copied into
     * the cached entry. The setting is then written to the table for any profile. Exceptions are
     * only printed, so no message is posted when one occurs.
     */
    private void handleSetFriendResponse(NIMReqResponse response) {
        try {
            String resultCode = response.getResult().getType();
            switch (resultCode) {
                case "SetFriend.Success": {
                    if (friendSetting.getMyProfileId().equals(Util.getCurrentProfileId())) {
                        FriendSetting setFriendSetting = getCurrentFriendSettings(response.getPid()).get(friendSetting.getFriendProfileId());
                        setFriendSetting.setAlias(friendSetting.getAlias());
                    }

                    // update database
                    if (friendSetting.getMyProfileId().equals(Util.getCurrentProfileId())) {
                        getCurrentFriendSettings(response.getPid()).get(friendSetting.getFriendProfileId()).setAlias(friendSetting.getAlias());
                    }
                    // Written through insertFriendSetting, the same call checkDBItemAlias uses to
                    // store a changed alias.
                    getFriendSettingDao().insertFriendSetting(friendSetting);
                }
                createSyncResultBundleAndNotify(NIMFriendUiMessage.MSG_SET_FRIEND_ALIAS_WHAT, resultCode);
                break;

                default:
                    createSyncResultBundleAndNotify(NIMFriendUiMessage.MSG_SET_FRIEND_ALIAS_WHAT, resultCode);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps the result code in a Bundle under "key.request.code" and posts it with eventCode as
     * the message's what, so listeners can tell the operations apart.
     */
    public void createSyncResultBundleAndNotify(int eventCode, String resultCode) {
        Bundle data = new Bundle();
        data.putString("key.request.code", resultCode);
        notifyProfileSynResult(eventCode, data);
    }

    private void notifyProfileSynResult(int code, Bundle data) {
        // Message.obtain takes a message from Android's shared pool instead of allocating a new
        // one.
        Message msg = Message.obtain();
        msg.what = code;
        msg.setData(data);
        sendMessage(msg);
    }

    /**
     * A null result is posted as "Parsing Error"; otherwise the server's type is posted.
     * HttpUtil.showError is called in both cases.
     */
    private void checkServerErrorAndSendMessage(int eventCode, NIMReqResponse.Result result, String requestType) {
        if (result == null) {
            createSyncResultBundleAndNotify(eventCode, "Parsing Error");
        } else {
            createSyncResultBundleAndNotify(eventCode, result.getType());
        }
        HttpUtil.showError(result, requestType);
    }

    /**
     * Every result from this class goes out on the single friend topic.
     */
    private void sendMessage(Message msg) {
        UiEventCenter.post("NIM_FRIEND_TOPIC", msg);
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case SystemNotificationMessage.USER_LOGOUT:
            case NIMProfileUiMessage.MSG_CHANGE_PROFILE_WHAT:
                cleanData();
                break;
        }
        return false;
    }

    /**
     * Drops the cached settings and resets the dot flags to true and the black-list flag to true.
     * The table and isFriendListChange are not touched.
     */
    public void cleanData() {
        if (friendSettings != null) {
            friendSettings.clear();
            friendSettings = null;
        }
        setContactShowDot(true);
        setPhoneContactShowDot(true);
        setIsServerBlackListChange(true);
    }

    /**
     * Sets the config key that addFriendSetting reads: false when the friend table is empty, true
     * when it has any row. So friends stored into an empty table get no add-time stamp.
     */
    public void checkFriendDatabaseAndSetConfig() {
        List<FriendSetting> friendSettings = getFriendSettingDao().queryAllFriendSetting();
        if (friendSettings.size() == 0) {
            Freepp.getConfig().put("key.need.add.time.for.insert.friend", false);
        } else {
            Freepp.getConfig().put("key.need.add.time.for.insert.friend", true);
        }
    }

    /**
     * For the current profile, the cached setting must exist; its add time is updated and put back
     * under the same key. The table is updated for any profile, and the DAO's count is returned.
     */
    public int updateAddTime(String myProfileId, String profileId, long time) {
        FriendSetting friendSetting;
        if (myProfileId.equals(Util.getCurrentProfileId())) {
            friendSetting = getCurrentFriendSettings(myProfileId).get(profileId);
            friendSetting.setAddTime(time);
            getCurrentFriendSettings(myProfileId).put(profileId, friendSetting);
        }
        return getFriendSettingDao().updateAddTime(myProfileId, profileId, time);
    }

    /**
     * Util.getIDType code 5 looks the id up among the current friends and code 7 among
     * GroupManager's groups. Any other code returns null, and so does an id missing from the
     * chosen map.
     */
    public IItem getFriendItem(String id) {
        int idType = Util.getIDType(id);
        if (idType == 5) {
            return getCurrentFriendProfiles(Util.getCurrentProfileId()).get(id);
        } else if (idType == 7) {
            return GroupManager.getInstance().getCurrentGroups().get(id);
        }

        return null;
    }

    /**
     * Reads the table, not the cache, so it also works for a profile that is not current. A pid
     * with no setting is logged and reported as not blocked.
     */
    public boolean isBlockedFriend(String myProfileId , String friendProfileId) {
        FriendSetting friendSetting = getFriendSettingDao().getFriendSetting(myProfileId, friendProfileId);
        if (friendSetting == null) {
            Print.e(TAG, "isBlockedFriend() : not a friend yet!");
            return false;
        }

        boolean isBlocked = friendSetting.getInBlackList() == IN_BLACK;
        return isBlocked;
    }

    public void requestFriendAlias(String myProfileIdStr, String friendPidStr) {

    }
}
