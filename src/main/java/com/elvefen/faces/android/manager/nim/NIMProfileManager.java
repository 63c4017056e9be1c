/*
 * Caches and stores the current account's own profiles and the profiles of friends and invitation
 * partners, turns server profile JSON into profile objects, and runs the profile-related server
 * requests. Each request method pushes a command through CommandManager and records its tag in
 * currentRequestId; callBackListener then accepts only the reply with that tag and sends it by
 * type to a handle*Response method. The create, set and delete replies act on the profile or pid
 * saved by the matching request, so each of those replies depends on the fields its request set.
 * Handlers post a Message with a result Bundle to the NIM profile topic, and some of them first
 * store profiles through addProfile and the DAO. The pid-keyed caches load lazily from the DAO and
 * are dropped by handleMessage on logout, friend, invitation and profile-change events.
 */
package com.elvefen.faces.android.manager.nim;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.elvefen.faces.android.bean.SearchIdentityListBean;
import com.elvefen.faces.android.db.nimdao.NIMProfilesDao;
import com.elvefen.faces.android.entity.nim.BaseProfile;
import com.elvefen.faces.android.entity.nim.FriendProfile;
import com.elvefen.faces.android.entity.nim.InvitationReceivedProfile;
import com.elvefen.faces.android.entity.nim.InvitationSentProfile;
import com.elvefen.faces.android.entity.nim.MyProfile;
import com.elvefen.faces.android.entity.nim.NIMAccount;
import com.elvefen.faces.android.entity.nim.Setting;
import com.elvefen.faces.android.entity.nim.UserInvitationReceivedProfile;
import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.http.HttpUtil;
import com.elvefen.faces.android.http.NIMHttpCallbackListener;
import com.elvefen.faces.android.http.NIMReqResponse;
import com.elvefen.faces.android.http.command.Command;
import com.elvefen.faces.android.http.command.CreateProfile;
import com.elvefen.faces.android.http.command.DeleteProfile;
import com.elvefen.faces.android.http.command.ForgetPassword;
import com.elvefen.faces.android.http.command.GetFriendList;
import com.elvefen.faces.android.http.command.GetProfile;
import com.elvefen.faces.android.http.command.GetProfileList;
import com.elvefen.faces.android.http.command.SearchIdentityList;
import com.elvefen.faces.android.http.command.SearchProfile;
import com.elvefen.faces.android.http.command.SearchProfileByPidForMoment;
import com.elvefen.faces.android.http.command.SetProfile;
import com.elvefen.faces.android.http.command.SimpleParallelCommands;
import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.manager.message.SystemNotificationMessage;
import com.elvefen.faces.android.manager.message.nim.InvitationUiMessage;
import com.elvefen.faces.android.manager.message.nim.NIMFriendUiMessage;
import com.elvefen.faces.android.manager.message.nim.NIMProfileUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.DateUtil;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.Util;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single instance serves two roles: as NIMHttpCallbackListener it receives command replies in
 * callBackListener, and as Handler.Callback it receives the topic messages it subscribed to in
 * handleMessage.
 */
public class NIMProfileManager implements NIMHttpCallbackListener, Handler.Callback {

    public final static String TAG = NIMProfileManager.class.getSimpleName();
    /**
     * Passed as the id of the parallel friend-list batch that handleGetProfileListResponse builds;
     * callBackListener meets this value as the apiType of the batch's reply, while the batch's own
     * listener handles each friend-list reply.
     */
    public static final int GET_FRIEND_LIST_PARALLEL = 0x1901;

    /**
     * This class neither sets nor reads the flag except through the two accessors below.
     */
    private boolean isServerLocalProfilesChange;
    /**
     * Pid given to the latest requestDeleteProfile; handleDeleteProfileResponse reads it to know
     * which profile the reply is about.
     */
    private String pid;
    /**
     * Own-profile cache, pid to MyProfile, in the iteration order of the account's profile id set;
     * null means not loaded yet, and a value is null when the DAO had no row for that id.
     */
    private Map<String, MyProfile> myProfiles;

    /**
     * Created on first use by getProfileDao.
     */
    private NIMProfilesDao mProfileDao;
    /**
     * Lazy caches keyed by pid for the current profile's friends and for received, sent and
     * user-received invitations; each stays null until its getter loads it from the DAO, and
     * returns to null when cleanData or cleanDataWhenChangeProfile runs.
     */
    private Map<String, BaseProfile> friendBaseProfiles;
    private Map<String, BaseProfile> invitationSentBaseProfiles;
    private Map<String, BaseProfile> invitationReceivedBaseProfiles;
    private Map<String, BaseProfile> userInvitationReceivedBaseProfiles;
    /**
     * MyProfile handed to the latest requestCreateProfile or requestSetProfile; the matching
     * response handler fills in or merges this same object.
     */
    private MyProfile profile;
    /**
     * Tag of the latest pushed command; callBackListener drops every reply carrying another tag,
     * so only the most recent request of this manager gets handled.
     */
    private int currentRequestId;
    private static NIMProfileManager instance;
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock(false);
    private final Lock writeLock = lock.writeLock();
    /**
     * In-memory copies of two stored settings; an empty array or object means not loaded, which
     * makes the getters below read the setting again.
     */
    private JSONArray relayList = new JSONArray();
    private JSONObject serviceInfo = new JSONObject();

    /**
     * Creates the instance on the first call; creation also subscribes it to four topics, so event
     * handling starts only once something has asked for the manager.
     */
    public static NIMProfileManager getInstance() {
        if (instance == null) {
            instance = new NIMProfileManager();
        }
        return instance;
    }

    private NIMProfileManager() {
        // From here on handleMessage receives what is posted to these topics; the profile topic is
        // also where this manager posts its own results.
        UiEventCenter.subscribe("NIM_PROFILE_TOPIC", this);
        UiEventCenter.subscribe("NIM_FRIEND_TOPIC", this);
        UiEventCenter.subscribe("NIM_INVITATION_TOPIC", this);
        UiEventCenter.subscribe("SYSTEM_NOTIFICATION_TOPIC", this);
    }

    /**
     * Creates the DAO on the first call and hands back the same one on later calls.
     */
    public NIMProfilesDao getProfileDao() {
        if (mProfileDao == null)
            this.mProfileDao = new NIMProfilesDao();
        return mProfileDao;
    }

    public boolean isServerLocalProfilesChange() {
        return isServerLocalProfilesChange;
    }

    public void setIsServerLocalProfilesChange(
            boolean isServerLocalProfilesChange) {
        this.isServerLocalProfilesChange = isServerLocalProfilesChange;
    }

    /**
     * Builds a MyProfile from a full profile object: base fields from its basic object when
     * present (otherwise an empty MyProfile), colour index, creation time, the given uid, a
     * comma-joined identity list, user properties and the public-field switches. createtime is
     * required and a missing one throws JSONException; every other section is optional. Missing
     * user properties and switches keep MyProfile's defaults, and the server group-list change
     * flag is set on every result.
     */
    public MyProfile buildProfileItem(String resoure, JSONObject profileJo) throws JSONException {
        MyProfile profile = new MyProfile();

        // buildBasicInfoProfile replaces the empty profile made above, so pid and name become
        // required inside basic.
        if(profileJo.has("basic")){
            profile = buildBasicInfoProfile(profileJo.getJSONObject("basic"));
        }
        if (profileJo.has("profileProperties") && profileJo.getJSONObject("profileProperties").has("idx")) {
            // idx arrives here as a string and is parsed with Integer.valueOf; a non-numeric value
            // throws NumberFormatException, which is not a JSONException and reaches the caller
            // unchanged.
            int index = Integer.valueOf(profileJo.getJSONObject("profileProperties").getString("idx"));
            profile.setColorIndex(index);
        }
        // The createtime text goes through DateUtil into epoch milliseconds;
        // handleGetProfileListResponse compares these values to pick the earliest profile.
        long timestamp = DateUtil.covertTimestamp(profileJo.getString("createtime")).getTime();
        profile.setCreateTime(timestamp);
        // The uid comes from the caller, never from the JSON.
        profile.setUid(resoure);

        // Identity stays null when there is no id array, and becomes an empty string when the
        // array is empty.
        String identity = null;
        if (profileJo.has("id")) {
            identity = "";
            JSONArray jsonArray = profileJo.getJSONArray("id");
            int length = jsonArray.length();
            for (int i = 0; i < length; i++) {
                String id = jsonArray.getJSONObject(i).getString("id");
                // Only the last id gets no trailing comma: ids a, b, c give a,b,c, and a single id
                // x gives x.
                if (i == length - 1) {
                    identity += id;
                } else {
                    identity += id + ",";
                }
            }
        }

        /**********Parse UserProperties********************/
        if (profileJo.has("userProperties")) {
            // Each property is copied only when its key is present; the enclosing userProperties
            // object is looked up again for every check.
            if (profileJo.getJSONObject("userProperties").has("marriage"))
                profile.setMarriage(profileJo.getJSONObject(
                        "userProperties").getString("marriage"));
            if (profileJo.getJSONObject("userProperties").has("locale"))
                profile.setLocale(profileJo.getJSONObject("userProperties")
                        .getString("locale"));
            if (profileJo.getJSONObject("userProperties").has("company"))
                profile.setCompany(profileJo.getJSONObject("userProperties")
                        .getString("company"));
            if (profileJo.getJSONObject("userProperties").has("education"))
                profile.setEducation(profileJo.getJSONObject("userProperties")
                        .getString("education"));
            if (profileJo.getJSONObject("userProperties").has("interest"))
                profile.setInterest(profileJo.getJSONObject("userProperties")
                        .getString("interest"));
            if (profileJo.getJSONObject("userProperties").has("birthday"))
                profile.setBirthday(profileJo.getJSONObject("userProperties")
                        .getString("birthday"));
            if (profileJo.getJSONObject("userProperties").has("gender"))
                profile.setGender(profileJo.getJSONObject("userProperties")
                        .getString("gender"));
        }
        /***************************************************/

        /************Parse DisplayUserSet******************/

        if (profileJo.has("displayUserSet")) {
            // The map only serves as a set of the listed field names; the value 1 is never read.
            Map<String, Integer> map = new HashMap<String, Integer>();
            JSONArray jsonArray = profileJo.getJSONArray("displayUserSet");
            for (int i = 0; i < jsonArray.length(); i++) {

                Print.d(TAG,
                        "displayjsonArray.getString(i)="
                                + jsonArray.getString(i));
                map.put(jsonArray.getString(i), 1);
            }
            // A listed name turns its switch on (1), an unlisted one off (0): displayUserSet
            // [gender, locale] gives genderSwitch 1 and localeSwitch 1, and the other five 0.
            profile.setGenderSwitch(map.containsKey("gender") ? 1 : 0);
            profile.setBirthdaySwitch(map.containsKey("birthday") ? 1 : 0);
            profile.setInterestSwitch(map.containsKey("interest") ? 1 : 0);
            profile.setEducationSwitch(map.containsKey("education") ? 1 : 0);
            profile.setLocaleSwitch(map.containsKey("locale") ? 1 : 0);
            profile.setMarriageSwitch(map.containsKey("marriage") ? 1 : 0);
            profile.setCompanySwitch(map.containsKey("company") ? 1 : 0);
        }
        /***************************************************/

        profile.setIdentity(identity);
        // Set on every profile built here, whatever the JSON holds.
        profile.setServerGroupListChange(true);

        return profile;
    }

    /**
     * Picks the parser by shape: an object with basic is parsed in full with basic.uid as the uid,
     * and null is returned when basic has no uid; an object without basic is read as a flat
     * basic-info object, so no creation time, uid, identity or properties are set.
     */
    public MyProfile buildProfileItem(JSONObject profileJo) throws JSONException {
        MyProfile profile;

            if(profileJo.has("basic")){
                JSONObject basicJo = profileJo.getJSONObject("basic");
                if(basicJo.has("uid")){
                    String uid = basicJo.getString("uid");
                    return buildProfileItem(uid,profileJo);
                }else{
                    return null;
                }
            }else{
                profile = buildBasicInfoProfile(profileJo);
            }


        return profile;
    }

    /**
     * Reads the basic fields into a new MyProfile. pid and name are required and throw
     * JSONException when absent; idx, nick, locale, avatar and cover are optional. The avatar keys
     * s, m, l and xl are checked in that order and each one found overwrites the url, so the
     * largest size present wins: an avatar with s and l ends with the l url.
     */
    public MyProfile buildBasicInfoProfile(JSONObject profileJo) throws JSONException {
        MyProfile profile = new MyProfile();
        profile.setPid(profileJo.getString("pid"));
        profile.setName(profileJo.getString("name"));

        String str = profile.getName();
        Print.d(TAG, "SearchProfile.Success 成功之后  存储数据库 :  " + str);
        // idx is read with getInt here, unlike the string parsing in buildProfileItem.
        if (profileJo.has("idx")) {
            profile.setColorIndex(profileJo.getInt("idx"));
        }
        if( profileJo.has("nick")){
            profile.setNickname(profileJo.getString("nick"));
        }
        if(profileJo.has("locale")){
            profile.setLocale(profileJo.getString("locale"));
        }
        if(profileJo.has("avatar")){
            JSONObject avatarJo = profileJo.getJSONObject("avatar");
            if(avatarJo.has("s")){
                String url = avatarJo.getString("s");
                profile.setAvatarUrl(url);
            }
            if(avatarJo.has("m")){
                String url = avatarJo.getString("m");
                profile.setAvatarUrl(url);
            }
            if(avatarJo.has("l")){
                String url = avatarJo.getString("l");
                profile.setAvatarUrl(url);
            }
            if(avatarJo.has("xl")){
                String url = avatarJo.getString("xl");
                profile.setAvatarUrl(url);
            }
            // Read without a has check, so an avatar object lacking ver throws JSONException and
            // the whole profile fails to build.
            String version = avatarJo.getString("ver");
            profile.setAvatarVersion(version);
        }
        if(profileJo.has("cover")){
            String cover = profileJo.getString("cover");
            profile.setMomentCoverUrl(cover);
        }
        return profile;
    }

    /**
     * Same field mapping as buildBasicInfoProfile without idx, but into a plain BaseProfile, which
     * matches none of addProfile's cache branches.
     */
    public BaseProfile buildBaseProfile(JSONObject profileJo) throws JSONException {
        BaseProfile profile = new BaseProfile();
        profile.setPid(profileJo.getString("pid"));
        profile.setName(profileJo.getString("name"));
        if( profileJo.has("nick")){
            profile.setNickname(profileJo.getString("nick"));
        }
        if(profileJo.has("locale")){
            profile.setLocale(profileJo.getString("locale"));
        }
        if(profileJo.has("avatar")){
            JSONObject avatarJo = profileJo.getJSONObject("avatar");
            if(avatarJo.has("s")){
                String url = avatarJo.getString("s");
                profile.setAvatarUrl(url);
            }
            if(avatarJo.has("m")){
                String url = avatarJo.getString("m");
                profile.setAvatarUrl(url);
            }
            if(avatarJo.has("l")){
                String url = avatarJo.getString("l");
                profile.setAvatarUrl(url);
            }
            if(avatarJo.has("xl")){
                String url = avatarJo.getString("xl");
                profile.setAvatarUrl(url);
            }
            String version = avatarJo.getString("ver");
            profile.setAvatarVersion(version);
        }
        if(profileJo.has("cover")){
            String cover = profileJo.getString("cover");
            profile.setMomentCoverUrl(cover);
        }
        return profile;
    }
    /**
     * Puts a profile into the cache matching its runtime type and stores it with insertProfile,
     * returning the DAO's insert result. A MyProfile always receives the current account's seven
     * user properties; any other type receives them only when its pid is among the account's
     * profile ids. A plain BaseProfile joins no cache but is still stored. A current account must
     * exist, since its properties are read without a null check.
     */
    public boolean addProfile(BaseProfile profile) {
        if (profile instanceof MyProfile) {
            NIMAccount account = NIMAccountManager.getInstance().getCurrentAccount();
            Print.d(TAG, "locale : " + account.getLocale());
            profile.setProperties(account.getGender(), account.getBirthday(), account.getInterest(), account.getEducation(), account.getLocale(), account.getMarriage(), account.getCompany());
            // The getter loads the cache from the DAO first if needed; put then replaces any entry
            // with the same pid, so the cached object and the row stored below are the same
            // updated profile.
            getCurrentLocalProfiles().put(profile.getPid(), (MyProfile) profile);

            Print.e(TAG, "测试加入一笔数据到数据库" + account.getGender());
        } else {
            // Each getter loads its cache before the put, so the new entry joins the data already
            // stored rather than an empty map.
            if (profile instanceof FriendProfile) {
                getCurrentFriendBaseProfiles().put(profile.getPid(), profile);
            } else if (profile instanceof InvitationReceivedProfile) {
                getCurrentInvitationReceivedBaseProfiles().put(profile.getPid(), profile);
            } else if (profile instanceof InvitationSentProfile) {
                getCurrentInvitationSentBaseProfiles().put(profile.getPid(), profile);
            } else if (profile instanceof UserInvitationReceivedProfile) {
                getCurrentUserInvitationReceivedBaseProfiles().put(profile.getPid(), profile);
            }

            // Update BaseProfile properties when the profile belongs to the current account
            if (NIMAccountManager.getInstance().getCurrentAccount().getProfileIdList() != null) {
                // Reached only when the id list is non-null, so a null list skips the property
                // copy instead of failing.
                if (NIMAccountManager.getInstance().getCurrentAccount().getProfileIdList().contains(profile.getPid())) {
                    NIMAccount account = NIMAccountManager.getInstance().getCurrentAccount();
                    profile.setProperties(account.getGender(), account.getBirthday(), account.getInterest(), account.getEducation(), account.getLocale(), account.getMarriage(), account.getCompany());
                }
            }
        }
        // Storing happens for every type, cached or not.
        return insertProfile(profile);
    }

    /**
     * Stores a profile and starts its avatar download. The stored avatar version is read before
     * the insert because afterwards the row would already hold the new version; AvatarManager gets
     * null when the pid has no row yet. Returns the DAO's insert result.
     */
    public boolean insertProfile(BaseProfile profile) {
        // get old avatar version and then insert.
        NIMProfilesDao mProfilesDao = getProfileDao();
        BaseProfile oldProfile = mProfilesDao.getBaseProfile(profile.getPid());
        String oldVersion = oldProfile == null ? null : oldProfile.getAvatarVersion();
        // download avatar.
        AvatarManager.getInstance().downloadAvatar(profile, oldVersion);
        // insert database.
        return getProfileDao().insertProfile(profile);
    }

    /**
     * Copies the non-empty fields of the given profile into the current local profile and saves it.
     */
    public boolean updateLocalProfile(MyProfile profile) {

        // The current profile must already be cached; a missing one gives null here and the first
        // setter throws. Example: an input with name B and an empty nickname renames the cached
        // profile to B and keeps its nickname.
        MyProfile cureentProfile = getCurrentLocalProfiles().get(Util.getCurrentProfileId());
        if (!TextUtils.isEmpty(profile.getPid()))
            cureentProfile.setPid(profile.getPid());
        if (!TextUtils.isEmpty(profile.getName()))
            cureentProfile.setName(profile.getName());
        if (!TextUtils.isEmpty(profile.getFriendType()))
            cureentProfile.setFriendType(profile.getFriendType());
        if (!TextUtils.isEmpty(profile.getNickname()))
            cureentProfile.setNickname(profile.getNickname());
        if (!TextUtils.isEmpty(profile.getIdentity()))
            cureentProfile.setIdentity(profile.getIdentity());
        if (!TextUtils.isEmpty(profile.getAvatarUrl()))
            cureentProfile.setAvatarUrl(profile.getAvatarUrl());
        if (!TextUtils.isEmpty(profile.getAvatarVersion()))
            cureentProfile.setAvatarVersion(profile.getAvatarVersion());
        if (!TextUtils.isEmpty(profile.getMomentCoverUrl()))
            cureentProfile.setMomentCoverUrl(profile.getMomentCoverUrl());
        // Unlike the text fields, the two change flags are copied even when false, and so are the
        // public-setting switches, which SetProfile always sends whole (the page may hold an
        // earlier copy of the cached profile).
        cureentProfile.setPropertySwitchies(profile.isGenderSwitch(), profile.isBirthdaySwitch(), profile.isInterestSwitch(),
                profile.isEducationSwitch(), profile.isLocaleSwitch(), profile.isMarriageSwitch(), profile.isCompanySwitch());
        cureentProfile.setServerFriendListChange(profile.isServerFriendListChange());
        cureentProfile.setServerGroupListChange(profile.isServerGroupListChange());
        // addProfile copies the account's properties again and stores the merged profile, which
        // also compares the avatar version for a download.
        return addProfile(cureentProfile);
    }

    /**
     * Writes each pid's service token to the cached profile and to the DAO. When the number of
     * tokens differs from the number of cached own profiles it changes nothing and returns false:
     * two cached profiles with three tokens give false. Otherwise it returns true, even when the
     * check below skipped some pids.
     */
    public boolean updateServiceToken(Map<String, String> pidToServiceToken) {
        Map<String, MyProfile> myProfiles = getCurrentLocalProfiles();
        // The keys are copied into an array before the size check, and the loop walks this copy.
        String[] pids = new String[pidToServiceToken.keySet().size()];
        pidToServiceToken.keySet().toArray(pids);
        int local = myProfiles.keySet().size();
        int current = pidToServiceToken.keySet().size();
        if (local != current) {
            return false;
        }
        for (String pid : pids) {
            // A pid missing from the cache, or whose profile is not stored yet (a null value), is
            // skipped silently even though the sizes matched.
            if (myProfiles.get(pid) != null && pidToServiceToken.containsKey(pid)) {
                myProfiles.get(pid).setServiceToken(pidToServiceToken.get(pid));
                getProfileDao().updateServiceToken(pid, pidToServiceToken.get(pid));
            }
        }
        return true;
    }

    /**
     * Returns the own profiles sorted by MyProfile's natural ordering, or null when there is no
     * current account. Sorting a new LinkedList leaves the cache's own order untouched.
     */
    public List<MyProfile> getAllLocalProfiles() {
        if (getCurrentLocalProfiles() == null)
            return null;
        List<MyProfile> currentProfiles = new LinkedList<MyProfile>(getCurrentLocalProfiles()
                .values());
        Collections.sort(currentProfiles);
        return currentProfiles;
    }

    /**
     * Loads the own-profile cache on first use from the account's profile id set and the DAO.
     * Without a current account it returns null and keeps the field null, so a later call tries
     * again. Every id gets an entry, in the set's iteration order; an id the DAO has no row for
     * maps to null, which callers such as updatePropertiesToLocalProfiles skip.
     */
    public Map<String, MyProfile> getCurrentLocalProfiles() {
        if (myProfiles == null) {
            if (NIMAccountManager.getInstance().getCurrentAccount() == null)
                return null;
            Set<String> profileIds = NIMAccountManager.getInstance().getCurrentAccount().getProfileIdList();
            Map<String, MyProfile> uidProfiles = (Map<String, MyProfile>) getProfileDao().getProfiles(profileIds);
            myProfiles = new LinkedHashMap<String, MyProfile>();
            for (String pid : profileIds) {
                myProfiles.put(pid, uidProfiles.get(pid));
            }
        }
        return myProfiles;
    }

    /**
     * Loaded once from the friend pid list of the profile current at that moment, and kept until a
     * handled message drops the cache.
     */
    public Map<String, BaseProfile> getCurrentFriendBaseProfiles() {
        if (friendBaseProfiles == null) {
            Set<String> friendPidList = NIMFriendManager.getInstance().getCurrentFriendPidList(Util.getCurrentProfileId());
            friendBaseProfiles = (Map<String, BaseProfile>) getProfileDao().getBaseProfiles(friendPidList);
        }
        return friendBaseProfiles;
    }

    /**
     * Unlike the cached getters, reads the DAO afresh for the given profile id on each call and
     * caches nothing.
     */
    public Map<String, BaseProfile> getFriendBaseProfiles(String currentProfilie) {
        Set<String> friendPidList = NIMFriendManager.getInstance().getFriendPidList(currentProfilie);
        return (Map<String, BaseProfile>) getProfileDao().getBaseProfiles(friendPidList);
    }

    /**
     * Loaded on first use from InvitationManager's received pid list; the two getters below follow
     * the same pattern for user-received and sent invitations.
     */
    public Map<String, BaseProfile> getCurrentInvitationReceivedBaseProfiles() {
        if (invitationReceivedBaseProfiles == null) {
            Set<String> invitationReceivedPidList = InvitationManager.getInstance().getCurrentInvitationReceivedPidLsit();
            invitationReceivedBaseProfiles = getProfileDao().getBaseProfiles(invitationReceivedPidList);
        }
        return invitationReceivedBaseProfiles;
    }

    public boolean isProfileExist(BaseProfile baseProfile){
        return mProfileDao.isProfileExist(baseProfile);
    }

    public Map<String, BaseProfile> getCurrentUserInvitationReceivedBaseProfiles() {
        if (userInvitationReceivedBaseProfiles == null) {
            Set<String> useInvitationReceivedPidList = InvitationManager.getInstance().getCurrentUserInvitationReceivedPidLsit();
            userInvitationReceivedBaseProfiles = getProfileDao().getBaseProfiles(useInvitationReceivedPidList);
        }
        return userInvitationReceivedBaseProfiles;
    }

    public Map<String, BaseProfile> getCurrentInvitationSentBaseProfiles() {
        if (invitationSentBaseProfiles == null) {
            Set<String> invitationSentPidList = InvitationManager.getInstance().getCurrentInvitationSentPidLsit();
            invitationSentBaseProfiles = getProfileDao().getBaseProfiles(invitationSentPidList);
        }
        return invitationSentBaseProfiles;
    }

    /**
     * Appends one identity to the cached profile and writes the whole resulting identity string to
     * the DAO, returning its int result. Unlike removeIdentity it has no null check, so the
     * profile must be cached.
     */
    public int addIdentity(String profileID, String identity) {
        getCurrentLocalProfiles().get(profileID).addOneIdentity(identity);
        return getProfileDao().updateIdentity(profileID, getCurrentLocalProfiles().get(profileID).getIdentity());
    }

    /**
     * Returns 0 and leaves the DAO untouched when the profile is not cached; otherwise returns the
     * DAO's update result.
     */
    public int removeIdentity(String profileID, String identity) {
        MyProfile profile = getCurrentLocalProfiles().get(profileID);
        if (profile != null) {
            getCurrentLocalProfiles().get(profileID).removeOneIdentity(identity);
            return getProfileDao().updateIdentity(profileID,
                    getCurrentLocalProfiles().get(profileID).getIdentity());
        }
        return 0;
    }

    /**
     * Removes a profile everywhere: from the account's id list, from all five caches and from the
     * DAO, and also has MessageManager delete dummy messages. A cache still null is loaded from
     * the DAO just so the pid can be removed from it. Returns the DAO's delete result.
     */
    public boolean deleteProfileData(String pid) {
        NIMAccountManager.getInstance().removeProfileId(pid);
        getCurrentLocalProfiles().remove(pid);
        getCurrentFriendBaseProfiles().remove(pid);
        getCurrentInvitationReceivedBaseProfiles().remove(pid);
        getCurrentInvitationSentBaseProfiles().remove(pid);
        getCurrentUserInvitationReceivedBaseProfiles().remove(pid);

        MessageManager.getInstance().deleteDummyMsgs();
        return getProfileDao().deleteProfileByPid(pid);
    }

    /**
     * Clears only the database; the in-memory caches keep their entries until a handled message
     * drops them.
     */
    public boolean deleteAllProfileData() {
        return getProfileDao().deleteAllData();
    }

    /**
     * The reply comes back to handleGetProfileListResponse, which stores the profiles and queues
     * the friend-list requests.
     */
    public void requestSyncProfilesData() {// SyncAllLocalProfiles
        currentRequestId = CommandManager.getInstance().pushCommand(new GetProfileList(10, 0));
    }

    /**
     * The profile is kept so the create reply can set its new pid and uid on this same object.
     */
    public void requestCreateProfile(MyProfile profile) {
        this.profile = profile;
        currentRequestId = CommandManager.getInstance().pushCommand(new CreateProfile(profile));
    }

    /**
     * The pid is kept for handleDeleteProfileResponse, which the reply reaches only if no other
     * request was pushed in the meantime.
     */
    public void requestDeleteProfile(String pid) {
        this.pid = pid;
        currentRequestId = CommandManager.getInstance().pushCommand(new DeleteProfile(pid));
    }

    /**
     * Handled by handleGetProfileResponse, which only logs the profile and reports the type.
     */
    public void requestGetProfile(String pid) {
        currentRequestId = CommandManager.getInstance().pushCommand(
                new GetProfile(pid));
    }

    /**
     * Only on success does handleSetProfileResponse merge this profile into the cached current
     * one, so the cache keeps its old values after a failed set.
     */
    public void requestSetProfile(String pid, MyProfile profile) {
        this.profile = profile;
        currentRequestId = CommandManager.getInstance().pushCommand(new SetProfile(pid, profile));
    }

    /**
     * Profile搜寻<p>
     * Nick
     *
     * @param start   搜寻起始
     * @param max     筆數上限
     * @param keyword 设定搜寻的Profile的名称
     */
    public void requestSearchProfileNickname(int start, int max, String keyword) {
        // Searches within the current profile by the nick field; like every request method it
        // replaces currentRequestId, so the reply to an earlier pending request is dropped.
        Print.d(TAG, "searchProfileByNickname !!!");
        currentRequestId = CommandManager.getInstance().pushCommand(new SearchProfile(Util.getCurrentProfileId(), start, max, "nick", keyword));
    }

    /**
     * Profile搜寻<p>
     * Name
     *
     * @param start   搜寻起始
     * @param max     筆數上限
     * @param keyword 设定搜寻的Profile的名称
     */
    public void requestSearchProfileName(int start, int max, String keyword) {
        // Same as the nickname search but on the name field.
        Print.d(TAG, "searchProfileByName !!!");
        currentRequestId = CommandManager.getInstance().pushCommand(new SearchProfile(Util.getCurrentProfileId(), start, max, "name", keyword));
    }

    /**
     * Profile搜寻<p>
     * Identity
     *
     * @param start   搜寻起始
     * @param max     筆數上限
     * @param keyword 设定搜寻的Profile的ID
     */
    public void requestSearchId(int start, int max, String keyword) {
        Print.d(TAG, "searchProfileById !!!");
        // Searches the id field and passes name as an extra argument; a SuccessFoundId reply
        // delivers a sid string instead of a profile list.
        currentRequestId = CommandManager.getInstance().pushCommand(new SearchProfile(Util.getCurrentProfileId(), start, max, "id", keyword, "name"));
    }

    /**
     * Profile搜寻<p>
     * 是以pid搜寻
     *
     * @param start   搜寻起始
     * @param max     筆數上限
     * @param keyword 设定搜寻的Profile的ID
     */
    public void requestSearchProfileId(int start, int max, String keyword) {
        Print.d(TAG, "searchProfileByPid !!!");
        // Searches the pid field; results come back as MyProfile objects that are not stored.
        currentRequestId = CommandManager.getInstance().pushCommand(new SearchProfile(Util.getCurrentProfileId(), start, max, "pid", keyword));
    }

    // 查询单个用户并更新资料
    public void requestSearchProfileIdForMoment(int start, int max, String keyword) {
        // The reply goes to handleSearchProfileForMomentResponse, which, unlike the other
        // searches, stores each profile it finds.
        currentRequestId = CommandManager.getInstance().pushCommand(new SearchProfileByPidForMoment(Util.getCurrentProfileId(), start, max, keyword));
    }

    // 即时搜寻功能
    public void requestSearchIdentityList(String keyword) {
        // The reply carries the first match's pid and large avatar url alongside the profile list.
        currentRequestId = CommandManager.getInstance().pushCommand(new SearchIdentityList(Util.getCurrentProfileId(), keyword));
    }

    // 忘记密码
    public void requestForgetPassword(String account) {
        // The reply is reported to the UI by its type only.
        currentRequestId = CommandManager.getInstance().pushCommand(new ForgetPassword(account));
    }

    /**
     * Handles a command reply: a null reply and one whose tag is not the latest request's are
     * ignored, then the reply's request id selects the handler; unlisted ids are ignored.
     */
    @Override
    public void callBackListener(NIMReqResponse responseResult) {
        if (responseResult == null) return;

        if (currentRequestId != responseResult.getTag()) return;

        // The request id names the API that produced the reply; the parallel friend-list batch
        // reports GET_FRIEND_LIST_PARALLEL here.
        int apiType = Integer.valueOf(responseResult.getRequestId());

        Print.d(TAG, "tag : " + responseResult.getTag() + " apiType : " + apiType);
        switch (apiType) {
            case GET_FRIEND_LIST_PARALLEL: {
                // The batch's friend-list replies go through its own listener, so this case only
                // stores a config flag.
                Freepp.getConfig().put("key.need.add.time.for.insert.friend", true);
                break;
            }
            case HttpUiMessage.TYPE_CREATE_PROFILE:
                handleCreateProfileResponse(responseResult);
                break;
            case HttpUiMessage.TYPE_DELETE_PROFILE:
                handleDeleteProfileResponse(responseResult);
                break;
            case HttpUiMessage.TYPE_GET_PROFILE:
                handleGetProfileResponse(responseResult);
                break;
            case HttpUiMessage.TYPE_SET_PROFILE:
                handleSetProfileResponse(responseResult);
                break;
            case HttpUiMessage.TYPE_SEARCH_PROFILE:
                handleSearchProfileResponse(responseResult);
                break;
            case HttpUiMessage.TYPE_SEARCH_PROFILE_FOR_MOMENT:
                handleSearchProfileForMomentResponse(responseResult);
                break;
            case HttpUiMessage.TYPE_SEARCH_ID_LIST:
                handleSearchIdentityListResponse(responseResult);
                break;
            case HttpUiMessage.TYPE_GET_PROFILE_LIST:
                handleGetProfileListResponse(responseResult);
                break;
            case HttpUiMessage.TYPE_FORGET_PWD:
                handleForgetPasswordResponse(responseResult);
                break;
            default:
                break;
        }
    }

    /**
     * Syncs own profiles from the server. On success each returned profile is stored, the earliest
     * created one becomes the current profile, local profiles the server no longer returns are
     * deleted, and one friend-list request per profile goes out as a parallel batch. The UI then
     * gets the result type, Parsing Error when processing fails, or Server Error when profiles is
     * missing. Reply types not listed below post nothing.
     */
    private void handleGetProfileListResponse(NIMReqResponse responseResult) {
        try {
            // Invalid JSON in the reply jumps to the outer catch, which reports the server's type
            // or Parsing Error.
            JSONObject responseJson = new JSONObject(responseResult.getResult()
                    .getValue());
            Print.d(TAG, "tag : " + responseResult.getTag());
            String result = responseResult.getResult().getType();
            switch (result) {
                case "GetProfileList.Success":
                    if (responseJson.has("profiles")) {
                        JSONArray jsonArray = responseJson
                                .getJSONArray("profiles");
                        NIMAccount account = NIMAccountManager.getInstance()
                                .getCurrentAccount();
                        try {
                            int length = jsonArray.length();
                            // stays true only when no profile was returned
                            boolean bool = true;
                            if (length > 0) {

                                // Every returned pid is removed from this set inside the loop, so
                                // what remains afterwards are local profiles the server no longer
                                // has.
                                Set<String> oldProfilesIds = NIMAccountManager
                                        .getInstance().getCurrentAccount()
                                        .getProfileIdList();
                                String allProfileId = "";
                                List<Command> commands = new ArrayList<Command>();
                                MyProfile profile;
                                // Zero means no profile chosen yet, so the first profile becomes
                                // current before later ones are compared.
                                long currentCreateTime = 0;
                                for (int i = 0; i < length; i++) {
                                    profile = buildProfileItem(
                                            account.getUid(),
                                            jsonArray.getJSONObject(i));
                                    // ids left in the old set afterwards are deleted
                                    oldProfilesIds.remove(profile.getPid());
                                    // Only the first profile's user properties and locale are
                                    // pushed to the account and to the config; later profiles
                                    // don't change them.
                                    if (i == 0) {
                                        Map<String, Object> propertiesMap = Util.generateUserSettingMap(
                                                profile.getGender(), profile.getBirthday(),
                                                profile.getInterest(), profile.getEducation(), profile.getLocale(),
                                                profile.getMarriage(), profile.getCompany());
                                        String locale = profile.getLocale();
                                        Print.e(TAG, "handleGetProfileListResponse: " + locale);
                                        Freepp.getConfig().put("key.cur.locale",locale);
                                        NIMAccountManager.getInstance().updateUserProperties(propertiesMap);
                                        Freepp.getConfig().put("key.update.account.properties",1);
                                    }
                                    // addProfile copies the account's properties onto the profile,
                                    // caches it and stores it.
                                    NIMProfileManager.getInstance().addProfile(profile);
                                    Print.e(TAG, "测试profile.getPid() = " + profile.getPid());
                                    long createTime = profile.getCreateTime();
                                    // the earliest created profile becomes the current one
                                    if (currentCreateTime == 0 || createTime < currentCreateTime) {
                                        account.setProfileId(profile.getPid());
                                        Freepp.getConfig().put("key.current.profile.id", profile.getPid());
                                        Print.i(TAG,
                                                "profile.getPid() = " +
                                                        profile.getPid());
                                        // Example: creation times 300, 100, 200 in that order make
                                        // the first profile current, then the second; the third is
                                        // not earlier, so the second stays current.
                                        currentCreateTime = createTime;
                                    }
                                    // Builds the comma list: pids p1 and p2 give p1,p2.
                                    allProfileId += (i == length - 1) ? profile
                                            .getPid() : (profile.getPid() + ",");
                                    commands.add(new GetFriendList(profile.getPid(), Integer.MAX_VALUE, 0));
                                    bool = false;

                                }
                                // Inside this branch length is positive, so at least one command
                                // was queued.
                                if (commands.size() > 0) {
                                    SimpleParallelCommands parallelCommands = new SimpleParallelCommands(GET_FRIEND_LIST_PARALLEL, commands);
                                    // The listener gets each sub-reply of the batch; friend-list
                                    // replies go to NIMFriendManager, and every reply returns
                                    // true.
                                    parallelCommands.setHandleResponseListener(new SimpleParallelCommands.HandleResponseListener() {
                                        @Override
                                        public boolean onHandleResponse(NIMReqResponse responseResult) {
                                            Print.d(TAG, "[123Friend]");
                                            switch (responseResult.getRequestId()) {
                                                case HttpUiMessage.TYPE_GET_FRIEND_LIST:
                                                    NIMFriendManager.getInstance().handleGetFriendListResponse(responseResult);
                                                    return true;
                                            }
                                            return true;
                                        }
                                    });
                                    // The batch's tag becomes the current request before the push,
                                    // so callBackListener accepts the batch's reply rather than
                                    // dropping it.
                                    currentRequestId = parallelCommands.getTag();
                                    CommandManager.getInstance().pushCommand(parallelCommands);
                                }
                                // Deletes the local data of every profile left in the old id set.
                                for (String oldProfileId : oldProfilesIds) {
                                    NIMProfileManager.getInstance().deleteProfileData(oldProfileId);
                                }
                                // The account is saved after the loop, with the comma list of all
                                // returned pids and the current profile chosen above.
                                account.setAllProfileId(allProfileId);
                                NIMAccountManager.getInstance().saveAccount(account);
                            }

                            // Get Friend List
                            if (HttpUtil.isInternetAvailable()) {
                                // bool is still true only when no profile came back; then no batch
                                // was queued, so the friend list of the current profile is
                                // requested directly. Without network only a toast is shown and
                                // the result is still posted.
                                if (bool)
                                    NIMFriendManager.getInstance().requestGetFriendList(Util.getCurrentProfileId());
                            } else {
                                Print.toast("No Network");
                            }
                            Print.e(TAG, "测试type = " + result);
                            createSyncResultBundleAndNotify(
                                    NIMProfileUiMessage.MSG_GET_PROFILE_LIST_WHAT,
                                    result);

                        } catch (Exception e) {
                            e.printStackTrace();
                            createSyncResultBundleAndNotify(
                                    NIMProfileUiMessage.MSG_GET_PROFILE_LIST_WHAT,
                                    "Parsing Error");
                        }
                    } else {
                        createSyncResultBundleAndNotify(
                                NIMProfileUiMessage.MSG_GET_PROFILE_LIST_WHAT,
                                "Server Error");
                    }
                    break;
                case "GetProfileList.IndexOutOfRange":
                    // total is read without a has check; when it is missing, the outer catch
                    // reports the failure.
                    Print.d(TAG, "total : " + responseJson.getInt("total"));
                    createSyncResultBundleAndNotify(
                            NIMProfileUiMessage.MSG_GET_PROFILE_LIST_WHAT, result);
                    Print.toast(result);
                    break;
                case "GetProfileList.Denied":
                    createSyncResultBundleAndNotify(
                            NIMProfileUiMessage.MSG_GET_PROFILE_LIST_WHAT, result);
                    Print.toast(result);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            checkServerErrorAndSendMessage(
                    NIMProfileUiMessage.MSG_GET_PROFILE_LIST_WHAT,
                    responseResult.getResult(), "GetProfileList");
        }
    }

    /**
     * Finishes requestCreateProfile: on success the new pid and the reply's uid are set on the
     * saved profile, which is stored and added to the account, and the pid is posted as data. The
     * listed failures post the type and show a toast; any other type posts nothing.
     */
    private void handleCreateProfileResponse(NIMReqResponse responseResult) {
        String result = responseResult.getResult().getType();
        try {
            JSONObject responseJson = new JSONObject(responseResult.getResult()
                    .getValue());
            switch (result) {
                case "CreateProfile.Success":
                    String pid = responseJson.getString("pid");
                    Print.d(TAG, "pid : " + pid);
                    // profile is the object saved by requestCreateProfile; a later create or set
                    // request would also have replaced currentRequestId, so this reply would not
                    // have reached here.
                    profile.setPid(pid);
                    profile.setUid(responseResult.getUid());
                    addProfile(profile);
                    NIMAccountManager.getInstance().addProfileId(pid);

                    createSyncResultBundleAndNotify(
                            NIMProfileUiMessage.MSG_CREATE_PROFILE_WHAT, result, pid);
                    break;
                case "CreateProfile.ReachLimit":
                case "CreateProfile.InvalidFormat":
                case "CreateProfile.Denied":
                    createSyncResultBundleAndNotify(
                            NIMProfileUiMessage.MSG_CREATE_PROFILE_WHAT, result);
                    Print.toast(result);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            checkServerErrorAndSendMessage(
                    NIMProfileUiMessage.MSG_CREATE_PROFILE_WHAT,
                    responseResult.getResult(), "CreateProfile");
        }
    }

    /**
     * Finishes requestDeleteProfile for the saved pid: the profile's uid is cleared, all its data
     * is deleted, and the uid-less profile is stored again with insertProfile, which puts it in no
     * cache. Its friend data is deleted next. Every result type, success or not, is posted. If the
     * pid is no longer cached, the lookup gives null and the exception path reports the reply.
     */
    private void handleDeleteProfileResponse(NIMReqResponse responseResult) {
        try {
            String result = responseResult.getResult().getType();
            switch (result) {
                case "DeleteProfile.Success":
                    MyProfile deleteProfile = getCurrentLocalProfiles().get(pid);
                    deleteProfile.setUid(null);
                    deleteProfileData(pid);//Delete Profile From DB
                    // Must follow deleteProfileData, which deletes the row and the cache entries;
                    // in the other order the new row would be deleted again.
                    insertProfile(deleteProfile);

                    // Delete Friend Data and then update Friend UI
                    NIMFriendManager.getInstance().deleteFriendData(pid);
                    createSyncResultBundleAndNotify(
                            NIMProfileUiMessage.MSG_DELETE_PROFILE_WHAT,
                            responseResult.getResult().getType());
                    break;
                case "DeleteProfile.Denied":
                case "DeleteProfile.ProfileNotFound":
                case "DeleteProfile.DefaultProfile":
                default:
                    createSyncResultBundleAndNotify(
                            NIMProfileUiMessage.MSG_DELETE_PROFILE_WHAT,
                            responseResult.getResult().getType());
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
            checkServerErrorAndSendMessage(
                    NIMProfileUiMessage.MSG_DELETE_PROFILE_WHAT,
                    responseResult.getResult(), "DeleteProfile");
        }
    }

    /**
     * The built profile is only logged; nothing is stored and the UI gets just the result type. A
     * failed type also shows a toast.
     */
    private void handleGetProfileResponse(NIMReqResponse responseResult) {
        try {
            JSONObject responseJson = new JSONObject(responseResult.getResult()
                    .getValue());
            Print.d(TAG, "pid : " + responseResult.getPid());
            if (responseResult.getResult().getType()
                    .equals("GetProfile.Success")) {
                MyProfile profile = buildProfileItem(responseJson.getJSONObject("profile"));
                Print.d(TAG, "Get Profile : " + profile.toString());
            } else {
                Print.toastForHttpCallback(responseResult.getResult()
                        .getType(), "GetProfile");
            }
            createSyncResultBundleAndNotify(
                    NIMProfileUiMessage.MSG_GET_PROFILE_WHAT,
                    responseResult.getResult().getType());
        } catch (Exception e) {
            e.printStackTrace();
            checkServerErrorAndSendMessage(
                    NIMProfileUiMessage.MSG_GET_PROFILE_WHAT,
                    responseResult.getResult(), "GetProfile");
        }
    }

    /**
     * On success merges the profile saved by requestSetProfile into the cached current profile;
     * any other type posts the type and shows a toast.
     */
    private void handleSetProfileResponse(NIMReqResponse responseResult) {
        try {
            String result = responseResult.getResult().getType();
            switch (result) {
                case "SetProfile.Success":
                    updateLocalProfile(profile);
                    createSyncResultBundleAndNotify(
                            NIMProfileUiMessage.MSG_SET_PROFILE_WHAT, responseResult
                                    .getResult().getType());
                    break;
                case "SetProfile.Denied":
                case "SetProfile.InvalidFormat":
                default:
                    createSyncResultBundleAndNotify(
                            NIMProfileUiMessage.MSG_SET_PROFILE_WHAT, responseResult
                                    .getResult().getType());
                    Print.toastForHttpCallback(responseResult.getResult()
                            .getType(), "SetProfile");
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            checkServerErrorAndSendMessage(
                    NIMProfileUiMessage.MSG_SET_PROFILE_WHAT, responseResult
                            .getResult(), "SetProfile");
        }
    }

    /**
     * Profile搜寻
     *
     * @param responseResult
     */
    private void handleSearchProfileResponse(NIMReqResponse responseResult) {
        try {
            // Results are built with buildBasicInfoProfile and posted as a list of MyProfile
            // without being stored; a success without result posts an empty list.
            JSONObject responseJson = new JSONObject(responseResult.getResult().getValue());
            String result = responseResult.getResult().getType();
            switch (result) {
                case "SearchProfile.Success":

                    ArrayList<MyProfile> profileList = new ArrayList<MyProfile>();

                    if (responseJson.has("result")) {
                        JSONArray jsonArray = responseJson.getJSONArray("result");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            profileList.add(buildBasicInfoProfile(jsonArray.getJSONObject(i)));
                        }
                    }
                    createSyncResultBundleAndNotify(NIMProfileUiMessage.MSG_SEARCH_PROFILE_WHAT, responseResult.getResult().getType(), profileList);

                    break;
                case "SearchProfile.IndexOutOfRange":
                    // No break: IndexOutOfRange logs total and then falls through to post its type
                    // like Denied and ProfileNotFound.
                    Print.d(TAG, "total : " + responseJson.getInt("total"));
                case "SearchProfile.Denied":
                case "SearchProfile.ProfileNotFound":
                    createSyncResultBundleAndNotify(NIMProfileUiMessage.MSG_SEARCH_PROFILE_WHAT, responseResult.getResult().getType());
                    break;
                case "SearchProfile.SuccessFoundId":
                    // SuccessFoundId posts the sid string as data instead of a profile list.
                    String sid = responseJson.getString("sid");
                    Print.d(TAG, "sid : " + sid);
                    createSyncResultBundleAndNotify(NIMProfileUiMessage.MSG_SEARCH_PROFILE_WHAT, responseResult.getResult().getType(), sid);
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
            checkServerErrorAndSendMessage(NIMProfileUiMessage.MSG_SEARCH_PROFILE_WHAT, responseResult.getResult(), "SearchProfile");
        }
    }

    // 查询单个用户并更新资料
    public void handleSearchProfileForMomentResponse(NIMReqResponse responseResult) {
        // Works like handleSearchProfileResponse but builds plain BaseProfile objects and stores
        // each with addProfile, which puts them in no cache, copies account properties only onto
        // the account's own pids, inserts them and starts avatar downloads.
        try {
            JSONObject responseJson = new JSONObject(responseResult.getResult().getValue());
            String result = responseResult.getResult().getType();
            switch (result) {
                case "SearchProfile.Success":

                    ArrayList<BaseProfile> profileList = new ArrayList<BaseProfile>();

                    if (responseJson.has("result")) {
                        JSONArray jsonArray = responseJson.getJSONArray("result");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            BaseProfile baseProfile = buildBaseProfile(jsonArray.getJSONObject(i));
                            addProfile(baseProfile);
                            profileList.add(baseProfile);
                        }
                    }
                    // The list holds BaseProfile objects, so the ForMoment variant is used.
                    createSyncResultBundleAndNotifyForMoment(NIMProfileUiMessage.MSG_SEARCH_PROFILE_FOR_MOMENT_WHAT, responseResult.getResult().getType(), profileList);

                    break;
                case "SearchProfile.IndexOutOfRange":
                    Print.d(TAG, "total : " + responseJson.getInt("total"));
                case "SearchProfile.Denied":
                case "SearchProfile.ProfileNotFound":
                    // IndexOutOfRange reaches this post too, after logging total, as in
                    // handleSearchProfileResponse.
                    createSyncResultBundleAndNotify(NIMProfileUiMessage.MSG_SEARCH_PROFILE_FOR_MOMENT_WHAT, responseResult.getResult().getType());
                    break;
                case "SearchProfile.SuccessFoundId":
                    String sid = responseJson.getString("sid");
                    Print.d(TAG, "sid : " + sid);
                    createSyncResultBundleAndNotify(NIMProfileUiMessage.MSG_SEARCH_PROFILE_FOR_MOMENT_WHAT, responseResult.getResult().getType(), sid);
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
            checkServerErrorAndSendMessage(NIMProfileUiMessage.MSG_SEARCH_PROFILE_FOR_MOMENT_WHAT, responseResult.getResult(), "SearchProfile");
        }
    }

    // 即时搜寻功能
    private void handleSearchIdentityListResponse(NIMReqResponse responseResult) {
        // Posts three things on success: the first match's pid, its large avatar url, and a
        // profile list built from the first entry of each id's profile array.
        try {
            JSONObject responseJson = new JSONObject(responseResult.getResult().getValue());
            String result = responseResult.getResult().getType();
            switch (result) {
                case "SearchIdentityList.Success":

                    ArrayList<BaseProfile> profileList = new ArrayList<>();

                    if (responseJson.has("ids")) {
                        JSONArray idsArray = responseJson.getJSONArray("ids");
                        int length = idsArray.length();

                        for (int i = 0; i < length; i++) {
                            JSONObject resultJsonObject = idsArray.getJSONObject(i);

                            // sid is only logged.
                            if (resultJsonObject.has("sid")) {
                                String sid = resultJsonObject.getString("sid");
                                Print.d(TAG, " result sid=" + sid);
                            }
                            if (resultJsonObject.has("profile")) {
                                JSONArray profileArray = resultJsonObject.getJSONArray("profile");
                                // Only the first profile of each id entry is used; an empty
                                // profile array throws JSONException, which the catch turns into
                                // Parsing Error.
                                JSONObject idJsonObject = profileArray.getJSONObject(0);
                                BaseProfile baseProfile = buildBaseProfile(idJsonObject);
                                profileList.add(baseProfile);
                            }
                        }
                    }
                    String pid = null;
                    String url = null;
                    Gson gson = new Gson();
                    // Parses the same reply a second time with Gson to read the first id's pid and
                    // large avatar url; an empty "ids" list (no match) sends the empty profile list.
                    SearchIdentityListBean searchIdentityListBean = gson.fromJson(responseResult.getResult().getValue(), SearchIdentityListBean.class);
                    List<SearchIdentityListBean.IdsBean> ids = searchIdentityListBean.getIds();
                    List<SearchIdentityListBean.IdsBean.ProfileBean> profileBeans = ids == null || ids.isEmpty() ? null : ids.get(0).getProfile();
                    if (profileBeans != null) {
                        pid = profileBeans.get(0).getPid();
                        url = profileBeans.get(0).getAvatar().getL();
                    }

                    if(TextUtils.isEmpty(pid)) {
                        createSyncResultBundleAndNotify(NIMProfileUiMessage.MSG_SEARCH_IDENTITY_LIST_WHAT, responseResult.getResult().getType(),pid,url,profileList);
                    }else {
                        createSyncResultBundleAndNotify(NIMProfileUiMessage.MSG_SEARCH_IDENTITY_LIST_WHAT, responseResult.getResult().getType(),pid,url,profileList);
                    }

                    break;
                // Denied posts just the type, without pid, url or list.
                case "SearchIdentityList.Denied":
                    createSyncResultBundleAndNotify(NIMProfileUiMessage.MSG_SEARCH_IDENTITY_LIST_WHAT, responseResult.getResult().getType());
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
            // A reply that can't be read is answered as a failed search with no profiles.
            createSyncResultBundleAndNotify(NIMProfileUiMessage.MSG_SEARCH_IDENTITY_LIST_WHAT, "Parsing Error", null, null, new ArrayList<BaseProfile>());
        }
    }

    // 忘记密码
    private void handleForgetPasswordResponse(NIMReqResponse responseResult) {

        // The type is read before any parsing; only the success branch parses the value, and only
        // to log it. Every other type posts just the type.
        String resultType = responseResult.getResult().getType();
        switch (resultType) {
            case "ForgetPassword.Success":
                try {
                    JSONObject responseJson = new JSONObject(responseResult.getResult()
                            .getValue());
                    Print.d(TAG, " handleForgetPasswordResponse() responseJson = " + responseJson);

                    createSyncResultBundleAndNotify(
                            NIMProfileUiMessage.MSG_FORGET_PWD_WHAT, resultType);
                } catch (Exception e) {
                    e.printStackTrace();
                    // A success whose value is not valid JSON is reported through
                    // checkServerErrorAndSendMessage with this numeric event code.
                    checkServerErrorAndSendMessage(
                            9120009, responseResult.getResult(), "ForgetPassword");
                }
                break;
            case "ForgetPassword.Denied":
            case "ForgetPassword.IdentityNotFound":
            case "ForgetPassword.NoVerifiedIdentity":
            default:
                createSyncResultBundleAndNotify(NIMProfileUiMessage.MSG_FORGET_PWD_WHAT, resultType);
                break;
        }

    }

    /**
     * The variants below all put the result type under key.request.code and differ only in the
     * extra data they attach.
     */
    private void createSyncResultBundleAndNotify(int eventType, String errorType) {
        Bundle bundle = new Bundle();
        bundle.putString("key.request.code", errorType);
        notifyProfileSynResult(eventType, bundle);
    }

    private void createSyncResultBundleAndNotify(int eventType,
                                                 String errorType, ArrayList<MyProfile> profileList) {
        Bundle bundle = new Bundle();
        bundle.putString("key.request.code", errorType);
        bundle.putParcelableArrayList("key.data", profileList);
        notifyProfileSynResult(eventType, bundle);
    }
    /**
     * Needs its own name because ArrayList<MyProfile> and ArrayList<BaseProfile> erase to the same
     * type, so it cannot be an overload.
     */
    private void createSyncResultBundleAndNotifyForMoment(int eventType,
                                                   String errorType, ArrayList<BaseProfile> profileList) {
        Bundle bundle = new Bundle();
        bundle.putString("key.request.code", errorType);
        bundle.putParcelableArrayList("key.data", profileList);
        notifyProfileSynResult(eventType, bundle);
    }

    private void createSyncResultBundleAndNotify(int eventType, String errorType, String data) {
        Bundle bundle = new Bundle();
        bundle.putString("key.request.code", errorType);
        bundle.putString("key.data", data);
        notifyProfileSynResult(eventType, bundle);
    }
    /**
     * Extra keys: key.data carries the pid, key.url the avatar url and profile the list; pid and
     * url may be null.
     */
    private void createSyncResultBundleAndNotify(int eventType, String errorType,String data,String url, ArrayList<BaseProfile> profileList) {
        Bundle bundle = new Bundle();
        bundle.putString("key.request.code", errorType);
        bundle.putString("key.data", data);
        bundle.putString("key.url", url);
        bundle.putParcelableArrayList("profile",profileList);
        notifyProfileSynResult(eventType, bundle);
    }

    private void notifyProfileSynResult(int eventType, Bundle bundle) {
        // Takes a Message from Android's pool; the event type goes into what and the bundle into
        // its data.
        Message message = Message.obtain();
        message.what = eventType;
        message.setData(bundle);
        sendMessage(message);
    }

    private void sendMessage(Message message) {
        // Every result goes to the profile topic, which this manager also subscribes to.
        UiEventCenter.post("NIM_PROFILE_TOPIC", message);
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case SystemNotificationMessage.USER_LOGOUT:
            case NIMFriendUiMessage.MSG_ADD_FRIEND_WHAT:
            case NIMFriendUiMessage.MSG_DELETE_FRIEND_WHAT:
            case NIMFriendUiMessage.MSG_DELETE_BLACKLIST_ENTRY_WHAT:
            case InvitationUiMessage.MSG_ACCEPT_INVITATION_WHAT:
            case InvitationUiMessage.MSG_REJECT_INVITATION_WHAT:
            case InvitationUiMessage.MSG_BLOCK_INVITATION_WHAT:
                cleanData();
                break;
            case NIMProfileUiMessage.MSG_CHANGE_PROFILE_WHAT:
                cleanDataWhenChangeProfile();
                break;
            default:
                break;
        }
        return false;
    }

    private void cleanData() {
        // clear() first also empties the map for any caller still holding a reference a getter
        // returned; setting null then makes the getter reload.
        if (myProfiles != null) {
            myProfiles.clear();
            myProfiles = null;
        }
        if (friendBaseProfiles != null) {
            friendBaseProfiles.clear();
            friendBaseProfiles = null;
        }
        if (invitationReceivedBaseProfiles != null) {
            invitationReceivedBaseProfiles.clear();
            invitationReceivedBaseProfiles = null;
        }
        if (invitationSentBaseProfiles != null) {
            invitationSentBaseProfiles.clear();
            invitationSentBaseProfiles = null;
        }
        if (userInvitationReceivedBaseProfiles != null) {
            userInvitationReceivedBaseProfiles.clear();
            userInvitationReceivedBaseProfiles = null;
        }
    }

    private void cleanDataWhenChangeProfile() {
        // Performs the same steps as cleanData, for the profile-change event.
        if (myProfiles != null) {
            myProfiles.clear();
            myProfiles = null;
        }
        if (friendBaseProfiles != null) {
            friendBaseProfiles.clear();
            friendBaseProfiles = null;
        }
        if (invitationReceivedBaseProfiles != null) {
            invitationReceivedBaseProfiles.clear();
            invitationReceivedBaseProfiles = null;
        }
        if (invitationSentBaseProfiles != null) {
            invitationSentBaseProfiles.clear();
            invitationSentBaseProfiles = null;
        }
        if (userInvitationReceivedBaseProfiles != null) {
            userInvitationReceivedBaseProfiles.clear();
            userInvitationReceivedBaseProfiles = null;
        }
    }

    /**
     * Posts Parsing Error when there is no result, otherwise the result's type, and then always
     * hands the result, null included, to HttpUtil.showError.
     */
    private void checkServerErrorAndSendMessage(int syncResultState,
                                                NIMReqResponse.Result result, String apiName) {
        if (result == null)
            createSyncResultBundleAndNotify(syncResultState, "Parsing Error");
        else
            createSyncResultBundleAndNotify(syncResultState, result.getType());
        HttpUtil.showError(result, apiName);
    }

    /**
     * Re-stores every cached own profile through addProfile, which copies the current account's
     * properties into each. It expects a current account, since without one getAllLocalProfiles
     * returns null.
     */
    public void updatePropertiesToLocalProfiles() {
        List<MyProfile> profiles = getAllLocalProfiles();
        Print.d(TAG, "profile size : " + profiles.size());
        for (int i = 0; i < profiles.size(); i++) {
            // an id of the account whose profile is not stored yet maps to null (getCurrentLocalProfiles):
            // the log-in's loader stores it right after
            if (profiles.get(i) != null) {
                addProfile(profiles.get(i));
            }
        }
    }

    /**
     * Returns the stored profile for pid, or a new unstored BaseProfile made from pid and name
     * when the DAO has none, so the result is never null.
     */
    public BaseProfile getProfileByPid(String pid, String name) {
        BaseProfile profile = getProfileDao().getBaseProfile(pid);
        if (profile == null) {
            profile = new BaseProfile(pid, name, "", "", "", "");
        }
        return profile;
    }

    /**
     * Returns the cached relay list, loading it from the stored setting when the cache is empty.
     * Any failure, such as a missing setting or text that is not a JSON array, leaves an empty
     * array, so the next call reads the setting again; a stored empty array likewise reloads on
     * every call.
     */
    public JSONArray getRelayList() {
        if (relayList.length() > 0) {
            return relayList;
        } else {
            try {
                Setting setting = NIMSettingManager.quickGetSetting("key.multimedia.relaylist");
                String relayListSettingValue = setting.getValue();
                JSONArray relayArray = new JSONArray(relayListSettingValue);
                relayList = relayArray;
            } catch (Exception e) {
                //ignore
                relayList = new JSONArray();
            }
        }
        return relayList;
    }

    public void setRelayList(JSONArray relayList) {
        // A null or empty list is ignored, leaving both setting and cache as they were; otherwise
        // the setting stores its text and the cache keeps this same object.
        if (relayList != null && relayList.length() > 0) {
            NIMSettingManager.quickAddSetting(new Setting("key.multimedia.relaylist", relayList.toString()));
            this.relayList = relayList;
        }
    }

    /**
     * Same caching and fallback as getRelayList, for a JSON object: an empty object means not
     * loaded.
     */
    public JSONObject getServiceInfo() {
        if (serviceInfo.length() > 0) {
            return serviceInfo;
        } else {
            try {
                Setting setting = NIMSettingManager.quickGetSetting("key.multimedia.service_info");
                String relayListSettingValue = setting.getValue();
                JSONObject relayArray = new JSONObject(relayListSettingValue);
                serviceInfo = relayArray;
            } catch (Exception e) {
                //ignore
                serviceInfo = new JSONObject();
            }
        }
        return serviceInfo;
    }

    public void setServiceInfo(JSONObject serviceInfo) {
        // Ignores a null or empty object; otherwise stores its text in the settings and keeps the
        // object itself as the cache.
        if (serviceInfo != null && serviceInfo.length() > 0) {
            NIMSettingManager.quickAddSetting(new Setting("key.multimedia.service_info", serviceInfo.toString()));
            this.serviceInfo = serviceInfo;
        }
    }

}
