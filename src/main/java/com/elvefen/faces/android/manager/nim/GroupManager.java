/*
 * Keeps the signed-in profile's groups and group members in local DAOs, sends group commands to
 * the server and applies their replies. Each request method pushes a Command to CommandManager and
 * records it by tag in mRequestCommandMap. callBackListener accepts only registered tags and
 * dispatches on the request id to a handler that updates the database and posts a Message on the
 * "NIM_GROUP_TOPIC" topic. The instance subscribes to that topic, so handleMessage also receives
 * those results and uses them to step through a chain of single invites or dismissals. Several
 * handlers read currentGroupId, currentMemberId or currentGroup, which the most recent request of
 * any kind overwrote.
 */
package com.elvefen.faces.android.manager.nim;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.widget.Toast;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.db.dao.IndexedList;
import com.elvefen.faces.android.db.nimdao.GroupDao;
import com.elvefen.faces.android.db.nimdao.GroupMemberDao;
import com.elvefen.faces.android.db.nimdao.GroupMemberInfoDao;
import com.elvefen.faces.android.entity.nim.BaseProfile;
import com.elvefen.faces.android.entity.nim.Conversation;
import com.elvefen.faces.android.entity.nim.Group;
import com.elvefen.faces.android.entity.nim.GroupMemberProfile;
import com.elvefen.faces.android.entity.nim.GroupMemberSetting;
import com.elvefen.faces.android.http.HttpApi;
import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.http.HttpUtil;
import com.elvefen.faces.android.http.NIMHttpCallbackListener;
import com.elvefen.faces.android.http.NIMReqResponse;
import com.elvefen.faces.android.http.command.BatchDismiss;
import com.elvefen.faces.android.http.command.Command;
import com.elvefen.faces.android.http.command.CreateGroup;
import com.elvefen.faces.android.http.command.DeleteGroup;
import com.elvefen.faces.android.http.command.Dismiss;
import com.elvefen.faces.android.http.command.GetGroupEntries;
import com.elvefen.faces.android.http.command.GetGroupInfo;
import com.elvefen.faces.android.http.command.GetGroupList;
import com.elvefen.faces.android.http.command.GetGroupMember;
import com.elvefen.faces.android.http.command.GroupCommands;
import com.elvefen.faces.android.http.command.Invite;
import com.elvefen.faces.android.http.command.InviteMultiMember;
import com.elvefen.faces.android.http.command.InviteNewMember;
import com.elvefen.faces.android.http.command.Join;
import com.elvefen.faces.android.http.command.Leave;
import com.elvefen.faces.android.http.command.RequestGetAllGroups;
import com.elvefen.faces.android.http.command.RequestGetGroup;
import com.elvefen.faces.android.http.command.SearchProfileByPidTool;
import com.elvefen.faces.android.http.command.SetGroup;
import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.manager.message.SystemNotificationMessage;
import com.elvefen.faces.android.manager.message.nim.GroupUiMessage;
import com.elvefen.faces.android.manager.message.nim.NIMProfileUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.ui.becomes.GetGroupInfoWithMemberQrcode;
import com.elvefen.faces.android.ui.dialog.DialogFactory;
import com.elvefen.faces.android.ui.mms.conv.SelectContactListActivity;
import com.elvefen.faces.android.ui.mms.conv.SelectGroupMemberListActivity;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.Util;
import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import zl.view.activity.CaptureActivity;

/**
 * Implements NIMHttpCallbackListener to receive replies for the commands it pushed, and
 * Handler.Callback to receive Messages posted on the topics its constructor subscribes to; both
 * entry points read and write the same instance fields.
 */
public class GroupManager implements NIMHttpCallbackListener, Handler.Callback {
    private static final String TAG = "GroupManager";

    /**
     * Single shared instance, created on the first getInstance call; nothing in this class resets
     * it.
     */
    private static GroupManager instance;

    /**
     * Each DAO is built by its getter on first use, and code in this class reaches the DAOs only
     * through those getters, never through these fields directly.
     */
    private GroupDao mGroupDao;
    private GroupMemberDao mGroupMemberDao;
    private GroupMemberInfoDao mGroupMemberInfoDao;

    private boolean isServerGroupListChange;

    /**
     * Cache of the current profile's groups keyed by gid. getCurrentGroups replaces it with a
     * fresh map read from the database on every call, so a put or remove made on the returned map
     * lasts only until the next call. cleanData sets it to null.
     */
    private ConcurrentHashMap<String, Group> groups;
    /**
     * Reply context: request methods store the group, gid and member pid they were called with,
     * and the invite, dismiss, delete, set and leave-candidate handlers read them back when the
     * reply arrives. The values therefore reflect the latest request, not necessarily the one
     * being answered.
     */
    private Group currentGroup;
    private String currentGroupId;
    private String currentMemberId;
    /**
     * State for stepping through a list of member pids one request at a time. handleMessage moves
     * the index forward or drops a failed pid, and handleInviteNewMemberMessage or
     * handleDismissMemberMessage then sends the next request for currentRequestGid.
     */
    private String currentRequestGid;
    private int currentIndexOfRequestProfileId;
    private List<String> currentRequestProfileIds = new LinkedList<>();
    /**
     * Per-gid maps of member pid to setting or to profile. They are filled by
     * getCurrentGroupMemberSettings and getCurrentGroupMemberProfiles, emptied by cleanData, and
     * reached through the private getters near the end of the class.
     */
    private ConcurrentHashMap<String, ConcurrentHashMap<String, GroupMemberSetting>> groupMemberSettings = new ConcurrentHashMap<>();
    private ConcurrentHashMap<String, ConcurrentHashMap<String, GroupMemberProfile>> groupMemberProfiles = new ConcurrentHashMap<>();

    /**
     * Pending commands keyed by tag. A reply reaches a handler only if its tag is here, and
     * callBackListener removes the tag before dispatching, so each tag is handled at most once.
     */
    private Map<Integer, Command> mRequestCommandMap = new HashMap<Integer, Command>();
    /**
     * Gid of each pending Leave command, keyed by tag, so that handleLeaveResponse removes the
     * group its reply belongs to rather than whatever currentGroupId holds by then.
     */
    private Map<Integer, String> mLeaveGroupIds = new HashMap<Integer, String>();

    /**
     * Subscribes to the profile, system notification and group topics. The group topic is the one
     * sendMessage posts to, so results posted by this class come back into handleMessage.
     */
    private GroupManager() {
        UiEventCenter.subscribe("NIM_PROFILE_TOPIC", this);
        UiEventCenter.subscribe("SYSTEM_NOTIFICATION_TOPIC", this);
        UiEventCenter.subscribe("NIM_GROUP_TOPIC", this);
    }

    /**
     * The constructor runs on the first call only, so the three topic subscriptions are made once
     * per instance.
     */
    public static GroupManager getInstance() {
        if (instance == null) {
            instance = new GroupManager();
        }
        return instance;
    }

    public GroupDao getGroupDao() {
        if (mGroupDao == null)
            mGroupDao = new GroupDao();
        return mGroupDao;
    }

    public GroupMemberDao getGroupMemberDao() {
        if (mGroupMemberDao == null)
            mGroupMemberDao = new GroupMemberDao();
        return mGroupMemberDao;
    }

    public GroupMemberInfoDao getGroupMemberInfoDao() {
        if (mGroupMemberInfoDao == null)
            mGroupMemberInfoDao = new GroupMemberInfoDao();
        return mGroupMemberInfoDao;
    }

    // /////////////////
    // Local
    // /////////////////

    public Map<String, Group> getCurrentGroups() {
        // Reads every stored group whose owner pid is the current profile and rebuilds the cached
        // map from those rows; an empty result gives an empty map. A gid that appears twice keeps
        // the later row.
        List<Group> groupList = getGroupDao().getGroupsByMyPid(Util.getCurrentProfileId());
        groups = new ConcurrentHashMap<String, Group>();
        for (Group group : groupList) {
            groups.put(group.getGroupId(), group);
        }
        return groups;
    }

    public Map<String, Group> getGroups(String myPid) {
        // Same lookup for an arbitrary owner pid, but into a local map, so the groups cache is
        // left untouched.
        List<Group> groupList = getGroupDao().getGroupsByMyPid(myPid);
        Map<String, Group> groups = new ConcurrentHashMap<String, Group>();
        for (Group group : groupList) {
            groups.put(group.getGroupId(), group);
        }
        return groups;
    }

    public List<BaseProfile> getGroupMembers(String groupId) {
        // Builds the member list from the stored settings of groupId. Members of id type 13 are
        // skipped, and members with no stored member info are left out, so the result can be
        // shorter than the setting count. Order follows the settings map's values.
        Map<String, GroupMemberSetting> data = getGroupMemberDao().getGroupMembersByMyGid(groupId);
        List<GroupMemberSetting> values = new ArrayList<GroupMemberSetting>(data.values());
        List<BaseProfile> profiles = new ArrayList<BaseProfile>();
        BaseProfile baseProfile = null;
        for (GroupMemberSetting groupMemberSetting : values) {
            int idtype = Util.getIDType(groupMemberSetting.getMemberProfileId());
            if (idtype == 13)
                continue;
            baseProfile = getSingleMemberProfileFromDb(groupMemberSetting.getMemberProfileId());
            if (baseProfile != null)
                profiles.add(baseProfile);
        }

        return profiles;
    }

    public synchronized Map<String, ConcurrentHashMap<String, GroupMemberSetting>> getCurrentGroupMemberSettings() {
        // Synchronized together with getCurrentGroupMemberProfiles, which calls it. For each
        // current group it replaces that gid's entry with the DAO's setting map. Entries for gids
        // that are no longer returned stay in the shared map until cleanData runs.
        Map<String, Group> groups = getCurrentGroups();
        for (String groupId : groups.keySet()) {
            ConcurrentHashMap<String, GroupMemberSetting> data = getGroupMemberDao().getGroupMembersByMyGid(groupId);
            getGroupMemberSettings().put(groupId, data);
        }
        return getGroupMemberSettings();
    }

    public ConcurrentHashMap<String, GroupMemberProfile> getCurrentGroupMemberProfilesByGid(String gid) {
        // Returns null when gid is not among the current profile's groups, which includes a null
        // gid. Otherwise it loads the member pids from the settings, fetches their stored info
        // rows, and pairs each row with a new GroupMemberSetting holding only pid and gid; pids
        // without an info row get no entry. The map it returns is new and is not stored in
        // groupMemberProfiles. The key scan also rebuilds the groups cache as a side effect.
        Map<String, Group> groups = getCurrentGroups();
        for (String groupId : groups.keySet()) {
            if (groupId.equals(gid)) {
                ConcurrentHashMap<String, GroupMemberSetting> data = getGroupMemberDao().getGroupMembersByMyGid(groupId);
                List<String> memberProfileIds = new LinkedList<String>();
                memberProfileIds.addAll(data.keySet());
                List<BaseProfile> profiles = getGroupMemberInfoDao().getGroupMemberInfos(memberProfileIds);
                ConcurrentHashMap<String, GroupMemberProfile> groupMemberProfiles = new ConcurrentHashMap<String, GroupMemberProfile>();
                GroupMemberSetting groupMemberSetting = null;
                for (BaseProfile baseProfile : profiles) {
                    groupMemberSetting = new GroupMemberSetting(baseProfile.getPid(), groupId);
                    GroupMemberProfile groupMemberProfile = new GroupMemberProfile(groupMemberSetting, baseProfile);
                    groupMemberProfiles.put(groupMemberProfile.getGroupMemberSetting().getMemberProfileId(), groupMemberProfile);
                }
                return groupMemberProfiles;
            }
        }
        return null;
    }

    public ConcurrentHashMap<String, GroupMemberSetting> getCurrentGroupMemberSettingsByGid(String gid) {
        // Returns the DAO's setting map for gid, or null when gid is not one of the current
        // profile's groups. getGroupMemberPidsByGid, deleteGroupMemberSetting and
        // handleGetGroupInfoResponse all test for that null.
        Map<String, Group> groups = getCurrentGroups();
        for (String groupId : groups.keySet()) {
            if (groupId.equals(gid)) {
                ConcurrentHashMap<String, GroupMemberSetting> data = getGroupMemberDao().getGroupMembersByMyGid(groupId);
                return data;
            }
        }
        return null;
    }

    public synchronized Map<String, ConcurrentHashMap<String, GroupMemberProfile>> getCurrentGroupMemberProfiles() {
        // Refreshes every group's settings through getCurrentGroupMemberSettings. It then rebuilds
        // each gid's profile map from the stored member info, pairing each BaseProfile with a
        // setting keyed by its pid. Each gid's entry is replaced as a whole, and the shared map
        // itself is returned.
        Map<String, ConcurrentHashMap<String, GroupMemberSetting>> groupMemberSettings = getCurrentGroupMemberSettings();
        for (Map.Entry<String, ConcurrentHashMap<String, GroupMemberSetting>> entry : groupMemberSettings.entrySet()) {
            String gid = entry.getKey();
            Map<String, GroupMemberSetting> groupMemberSetting = entry.getValue();
            List<String> memberProfileIds = new LinkedList<String>();
            memberProfileIds.addAll(groupMemberSetting.keySet());
            List<BaseProfile> profiles = getGroupMemberInfoDao().getGroupMemberInfos(memberProfileIds);
            ConcurrentHashMap<String, GroupMemberProfile> groupMemberProfiles = new ConcurrentHashMap<String, GroupMemberProfile>();
            GroupMemberSetting groupMemSetting = null;
            for (BaseProfile baseProfile : profiles) {
                groupMemSetting = new GroupMemberSetting(baseProfile.getPid(), gid);
                GroupMemberProfile groupMemberProfile = new GroupMemberProfile(groupMemSetting, baseProfile);
                groupMemberProfiles.put(groupMemberProfile.getGroupMemberSetting().getMemberProfileId(), groupMemberProfile);
            }
            getGroupMemberProfiles().put(gid, groupMemberProfiles);
        }
        return getGroupMemberProfiles();
    }

    public IndexedList queryGroupList() {
        // Wraps the freshly read groups in an IndexedList; the order follows the map's values.
        IndexedList groups = new IndexedList();
        groups.addAll(getCurrentGroups().values());
        return groups;
    }

    public GroupMemberProfile getGroupMemberProfile(String groupId, String memberId) {
        // Starts from an empty profile, so an unknown group yields an object rather than null. For
        // a known group the map lookup replaces it, which gives null when memberId has no stored
        // info row.
        GroupMemberProfile profile = new GroupMemberProfile();
        Map<String, GroupMemberProfile> groupMemberProfiles = getCurrentGroupMemberProfilesByGid(groupId);
        if (groupMemberProfiles != null)
            profile = (GroupMemberProfile) groupMemberProfiles.get(memberId);
        return profile;
    }

    public BaseProfile getSingleMemberProfileFromDb(String memberProfileId) {
        // An empty or null pid returns null without a DAO call.
        if (TextUtils.isEmpty(memberProfileId))
            return null;
        BaseProfile baseProfile = getGroupMemberInfoDao().getSingleMemberProfile(memberProfileId);
        return baseProfile;
    }

    // /////////////////
    // Local DB
    // /////////////////

    public boolean addGroup(Group group) {
        // Only groups owned by the current profile enter the cache. The row is written whoever the
        // owner is, and the DAO's result is returned.
        if (group.getMyPid().equals(Util.getCurrentProfileId())) {
            getCurrentGroups().put(group.getGroupId(), group);
        }
        return getGroupDao().insertGroup(group);
    }

    public boolean addGroupMemberSetting(GroupMemberSetting group) {
        return getGroupMemberDao().insertGroupMemberSetting(group);
    }

    public boolean addGroupMember(GroupMemberProfile groupMemberProfile) {
        // Writes the setting first and ignores its result; the value returned is the result of the
        // member info insert.
        addGroupMemberSetting(groupMemberProfile.getGroupMemberSetting());
        return insertGroupMemberInfo(groupMemberProfile);
    }

    /**
     * Reads the stored avatar version before the insert overwrites the row, so that AvatarManager
     * is given the old version to compare with. A member seen for the first time passes null.
     */
    public boolean insertGroupMemberInfo(BaseProfile profile) {
        // Get profile info.
        BaseProfile oldProfile = getSingleMemberProfileFromDb(profile.getPid());
        String oldAvatarVersion = oldProfile == null ? null : oldProfile.getAvatarVersion();
        AvatarManager.getInstance().downloadAvatar(profile, oldAvatarVersion);
        return getGroupMemberInfoDao().insertGroupMemberInfo(profile);
    }

    public boolean deleteGroupMemberSetting(GroupMemberSetting groupMemberSetting) {
        // Drops the member from the map returned for the group, when the group is current and
        // lists the member. It then deletes the row by gid and member pid. The DAO's result is
        // returned even when the map held nothing.
        String groupId = groupMemberSetting.getGroupId();
        String memberProfileId = groupMemberSetting.getMemberProfileId();
        Map<String, GroupMemberSetting> member = getCurrentGroupMemberSettingsByGid(groupId);
        if (member != null && member.containsKey(memberProfileId)) {
            member.remove(memberProfileId);
        }
        return getGroupMemberDao().deleteGroupMember(groupMemberSetting.getGroupId(), groupMemberSetting.getMemberProfileId());
    }

    public void deleteGroupMember(GroupMemberProfile groupMemberProfile) {
        // Delegates to deleteGroupMemberSetting, so only the setting row is removed; the member's
        // info row stays.
        String groupId = groupMemberProfile.getGroupMemberSetting().getGroupId();
        deleteGroupMemberSetting(groupMemberProfile.getGroupMemberSetting());
    }

    public boolean leaveGroup(Group group) {
        // Removes the group from the cache, deletes its row for its owner pid and posts
        // MSG_LEAVE_WHAT with an empty request code. handleLeaveResponse calls this and then posts
        // MSG_LEAVE_WHAT again with the server code, so listeners see two posts for one successful
        // leave.
        if (group != null) {
            getCurrentGroups().remove(group.getGroupId());
        }
        boolean result = getGroupDao().deleteGroup(group.getGroupId(), group.getMyPid());
        createSyncResultBundleAndNotify(GroupUiMessage.MSG_LEAVE_WHAT, "");
        return result;
    }

    private boolean deleteGroup(Group group) {
        return deleteGroup(group.getGroupId(), group.getMyPid());
    }

    public boolean deleteGroup(String groupId, String myPid) {
        // Deletes each member that has a stored info row, then the group row. The member lookup
        // goes through getCurrentGroups, which rereads the database, so it has to run while the
        // group row still exists; with the row already gone, the lookup would return null.
        getCurrentGroups().remove(groupId);
        Map<String, GroupMemberProfile> currentGroupMemberProfiles = getCurrentGroupMemberProfilesByGid(groupId);
        for (Map.Entry<String, GroupMemberProfile> entry : currentGroupMemberProfiles.entrySet()) {
            deleteGroupMember(entry.getValue());
        }
        return getGroupDao().deleteGroup(groupId, myPid);
    }

    public boolean deleteNotExistGroup(String myPid, List<String> groupsFromServer) {
        // Delegates to the DAO, passing the gids the server still reports for myPid.
        Print.d(TAG, "To delete groups not exist in server.");
        return getGroupDao().deleteNotExistGroup(myPid, groupsFromServer);
    }

    public List<String> getGroupMemberPidsByGid(String gid) {
        // An empty gid, or a gid outside the current groups, gives an empty list rather than null.
        List<String> groupMemberPids = new LinkedList<String>();
        if (TextUtils.isEmpty(gid)) {
            return groupMemberPids;
        }
        Map<String, GroupMemberSetting> currentGroupMemberSettings = getCurrentGroupMemberSettingsByGid(gid);
        if (currentGroupMemberSettings != null) {
            for (Map.Entry<String, GroupMemberSetting> item : currentGroupMemberSettings.entrySet()) {
                groupMemberPids.add(item.getKey());
            }
        }
        return groupMemberPids;
    }

    public boolean isGroupExist(String myPid, String groupId) {
        return getGroupDao().isGroupExist(myPid, groupId);
    }

    public Conversation buildGroupFirstConv(Group group) {
        // The group's member pids minus the owner's own pid become the conversation's users; for
        // example, members [me, a, b] give [a, b]. The conversation id is the gid, and the
        // creation time is in seconds.
        String myPid = group.getMyPid();
        String gid = group.getGroupId();
        ArrayList<String> pids = new ArrayList<String>();
        pids.addAll(getInstance().getGroupMemberPidsByGid(gid));
        pids.remove(myPid);
        Conversation cv = new Conversation();
        cv.setConvId((group == null ? "" : gid));
        cv.setMyProfileId(myPid);
        cv.setConvName(group != null ? group.getGroupName() : "");
        cv.setConvType(2);
        cv.setCreateTime(System.currentTimeMillis() / 1000);
        cv.setIsRemind(1);
        cv.setConvUserPids(pids);
        return cv;
    }

    private boolean isMemberExistInCurrnetOtherGroup(String memberId) {
        Map<String, GroupMemberSetting> currentGroupMemberSettings = getCurrentGroupMemberSettingsByGid(memberId);
        return (currentGroupMemberSettings != null);
    }

    private boolean isMemberExistInOtherGroup(String memberId) {
        return getGroupMemberDao().isMemberExistInOtherGroup(memberId);
    }

    public boolean isServerGroupListChange(String pid) {
        // Reads a per-pid flag from config. It defaults to true, so a pid that has never finished
        // a GetGroupEntries sync counts as changed; handleGetGroupEntriesResponse sets it to
        // false.
        return Freepp.getConfig().getBoolean("key.is.group.changed_" + pid, true);
    }

    public void setIsServerGroupListChange(String pid, boolean isChange) {
        // Writes under the same per-pid key that isServerGroupListChange reads.
        Freepp.getConfig().put("key.is.group.changed_" + pid, isChange);
    }

    // /////////////////
    // Json
    // /////////////////

    private String buildAndAddGroupItem(JSONObject value, int number) throws JSONException {
        // Fills a Group from a CreateGroup reply. Each field is set only when its key is present,
        // the member count falls back to the caller's number when the reply has none, and the
        // owner is the current profile. The group is stored before its gid is returned.
        Group group = new Group();
        if (value.has("gid")) {
            group.setGroupId(value.getString("gid"));
        }
        if (value.has("info")) {
            JSONObject info = value.getJSONObject("info");
            if (info.has("name")) {
                group.setGroupName(info.getString("name"));
            }
            if (info.has("adminPid")) {
                group.setAdminPid(info.getString("adminPid"));
            }
            if (info.has("public")) {
                group.setIsPublic(info.getBoolean("public"));
            }
            if (info.has("groupType")) {
                group.setGroupType(info.getString("groupType"));
            }
            if (info.has("groupTags")) {
                group.setGroupTags(info.getString("groupTags"));
            }
            if (info.has("gtid")) {
                group.setGtid(info.getString("gtid"));
            }
        }
        if (value.has("number")) {
            group.setMemberNumber(value.getInt("number"));
        } else {
            group.setMemberNumber(number);
        }
        group.setMyPid(Util.getCurrentProfileId());
        addGroup(group);
        return group.getGroupId();
    }

    public void buildAndAddGroupItemForGetGroupInfo(JSONObject value, String myPid, String gid) throws JSONException {
        // Variant for GetGroupInfo replies. The owner pid and the gid come from the arguments, and
        // the gid argument overrides any gid in the JSON because it is set last. Without a number
        // key, the member count keeps the Group default.
        Group group = new Group();
        if (value.has("gid")) {
            group.setGroupId(value.getString("gid"));
        }
        if (value.has("info")) {
            JSONObject info = value.getJSONObject("info");
            if (info.has("name")) {
                group.setGroupName(info.getString("name"));
            }
            if (info.has("adminPid")) {
                group.setAdminPid(info.getString("adminPid"));
            }
            if (info.has("public")) {
                group.setIsPublic(info.getBoolean("public"));
            }
            if (info.has("groupType")) {
                group.setGroupType(info.getString("groupType"));
            }
            if (info.has("groupTags")) {
                group.setGroupTags(info.getString("groupTags"));
            }
            if (info.has("gtid")) {
                group.setGtid(info.getString("gtid"));
            }
        }
        if (value.has("number")) {
            group.setMemberNumber(value.getInt("number"));
        }
        group.setMyPid(myPid);
        group.setGroupId(gid);
        addGroup(group);
    }

    public void buildAndAddGroupMemberProfile(JSONObject value, String gid) throws JSONException {
        // Parses one profile from a search reply. pid and name are required: getString throws
        // JSONException when either is missing, and that reaches the caller's catch. The avatar
        // URL ends up as the last present of s, m, l and xl, since each overwrites the one before;
        // for example, {s, m} stores m. ver is then required. The profile and a setting for gid
        // are stored together through addGroupMember.
        BaseProfile baseProfile = new BaseProfile();
        baseProfile.setPid(value.getString("pid"));
        baseProfile.setName(value.getString("name"));
        String name = value.getString("name");
        Print.d(TAG, "群组SearchProfile.Success 成功之后  存储数据库 -----服务器拿到的名字 ：   " + name);
        Print.d(TAG, "群组SearchProfile.Success 成功之后  存储数据库 -----存储成功的名字 ：   " + baseProfile.getName());

        if (value.has("nick")) {
            baseProfile.setNickname(value.getString("nick"));
        }
        if (value.has("locale")) {
            baseProfile.setLocale(value.getString("locale"));
        }
        if (value.has("avatar")) {
            JSONObject avatar = value.getJSONObject("avatar");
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
        if (value.has("cover")) {
            baseProfile.setMomentCoverUrl(value.getString("cover"));
        }
        addGroupMember(new GroupMemberProfile(new GroupMemberSetting(baseProfile.getPid(), gid), baseProfile));
    }

    public String getGroupConvNameWithMemberNum(String convId, Conversation conv) {
        // Builds the group's display title. A current group gives its name followed by the count
        // of stored member rows; for example, "Team" with 3 rows gives "Team(3)", and the server's
        // member number is not used. A missing group falls back to the conversation name with
        // STRID_051_018 in parentheses, or to STRID_050_067 when conv is null too.
        String name = Freepp.context.getString(R.string.STRID_050_067);
        Group group = getInstance().getCurrentGroups().get(convId);
        if (group == null) {
            if (conv != null) {
                String initName = conv.getConvName();
                name = String.format(Locale.getDefault(), "%s(%s)", initName, Freepp.context.getString(R.string.STRID_051_018));
            }
        } else {
            int originMemberCount = group.getMemberNumber();
            int memberCount = getInstance().getGroupMemberDao().getGroupMembersByMyGid(convId).size();

            name = String.format(Locale.getDefault(), "%s(%d)", group.getGroupName(), memberCount);
        }
        return name;
    }

    public void searchAndAddGroupMember(String myPid, String memberPid, String gid) {
        // Stores the member right away. If no profile is known yet, the stored profile is a blank
        // one carrying only the pid, and the search reply later overwrites it through
        // buildAndAddGroupMemberProfile.
        GroupMemberSetting groupMemberSetting = new GroupMemberSetting(memberPid, gid);
        BaseProfile profile = null;
        profile = getMemberProfileForGetGroupMember(myPid, memberPid, gid);
        addGroupMember(new GroupMemberProfile(groupMemberSetting, profile));

    }

    public void searchAndAddGroupRobot(String myPid, String memberPid, String gid) {
        // Stores the setting row only, with no member info row, unlike searchAndAddGroupMember.
        GroupMemberSetting groupMemberSetting = new GroupMemberSetting(memberPid, gid);
        // Robot info is requested only when DeviceManager has no robot under this pid yet.
        getInstance().getGroupMemberDao().insertGroupMemberSetting(groupMemberSetting);
        if (DeviceManager.getInstance().getRobot(memberPid) == null) {
            DeviceManager.getInstance().requestGetRobotInfo(memberPid);
        }
    }

    // Looks the member up in the profile DB first, then in the group member DB.
    public BaseProfile checkMemberProfileExist(String memberId, String gid) {
        BaseProfile baseProfile = NIMProfileManager.getInstance().getProfileDao().getBaseProfile(memberId);
        if (baseProfile == null) {
            baseProfile = getSingleMemberProfileFromDb(memberId);
            // A row with an empty pid is logged as a miss but is still returned to the caller.
            if (baseProfile == null || TextUtils.isEmpty(baseProfile.getPid())) {
                Print.d(TAG, "[CheckMemberProfile]MISS");
            } else {
                Print.d(TAG, "[CheckMemberProfile]HIT from MemberProfile DB");
            }
        } else {
            Print.d(TAG, "[CheckMemberProfile]HIT from Profile DB");
        }
        if (baseProfile == null) {
            Print.d(TAG, "[CheckMemberProfile]MISS");
        }
        return baseProfile;
    }

    private BaseProfile getMemberProfileForGetGroupMember(String myPid, String memberPid, String gid) {
        // Lookup order: first the profile DB; then the member info DB, but only when a setting row
        // for gid and pid exists; otherwise a blank profile plus a search request for it. The pid
        // is set on every returned profile, including the blank one, so the caller's insert is
        // keyed by the right pid.
        BaseProfile profile = NIMProfileManager.getInstance().getProfileDao().getBaseProfile(memberPid);
        if (profile == null) {
            if (getGroupMemberDao().isGroupMemberExist(gid, memberPid)) {
                profile = getSingleMemberProfileFromDb(memberPid);
            }
            if (profile == null) {
                profile = new BaseProfile();
                requestSearchByPidForGroup(myPid, memberPid, gid);
            }
        }
        profile.setPid(memberPid);
        return profile;
    }

    // /////////////////
    // Request
    // /////////////////

    public void inviteNewMember(List<String> invitedProfiles, String gid) {
        // Sends one batch command for the whole list instead of the one-by-one chain that
        // handleMessage drives.
        requestInviteMultiMember(gid, invitedProfiles);
    }

    public void deleteMember(List<String> deletedProfiles, String gid) {
        // Batch counterpart of the dismiss chain; handleBatchDismissResponse only posts the result
        // and removes no local member rows.
        requestBatchDismiss(gid, deletedProfiles);
    }

    public void requestCreateGroup(Group group, int tag) {
        // Every request method follows this pattern: push the command, then register its tag so
        // that callBackListener accepts the reply. A reply whose tag is not registered is ignored.
        Print.d(TAG, "createGroup !!!");
        Command command = new CreateGroup(Util.getCurrentProfileId(), group, tag, null);
        CommandManager.getInstance().pushCommand(command);
        mRequestCommandMap.put(command.getTag(), command);
    }

    public void requestCreateGroupWithMember(String myPid, Group group, int tag, List<String> memberPidList) {
        Print.d(TAG, "createGroup !!!");
        Command command = new CreateGroup(myPid, group, tag, memberPidList);
        CommandManager.getInstance().pushCommand(command);
        mRequestCommandMap.put(command.getTag(), command);
    }

    public void requestDeleteGroup(String groupId) {
        Print.d(TAG, "deleteGroup !!!");
        Command command = new DeleteGroup(Util.getCurrentProfileId(), groupId);
        CommandManager.getInstance().pushCommand(command);
        mRequestCommandMap.put(command.getTag(), command);
    }

    public void requestGetGroupList() {
        // The reply only fans out one GetGroupInfo request per gid; see
        // handleGetGroupListResponse.
        Print.d(TAG, "getGroupList !!!");
        Command command = new GetGroupList(Util.getCurrentProfileId(), 10, 0);
        CommandManager.getInstance().pushCommand(command);
        mRequestCommandMap.put(command.getTag(), command);
    }

    public void requestGetGroupEntries() {
        // Starts the full sync. The reply issues one GetGroupInfo per entry without a member
        // fetch, then clears the per-pid changed flag.
        Print.d(TAG, "getGroupEntries !!!");
        Command command = new GetGroupEntries(Util.getCurrentProfileId(), Integer.MAX_VALUE, 0);
        CommandManager.getInstance().pushCommand(command);
        mRequestCommandMap.put(command.getTag(), command);
    }

    public void requestGetAllGroupInfos() {
        Print.d(TAG, "requestGetAllGroupInfos !!!");
        Command command = new RequestGetAllGroups(Util.getCurrentProfileId(), Integer.MAX_VALUE, 0);
        CommandManager.getInstance().pushCommand(command);
        mRequestCommandMap.put(command.getTag(), command);
    }

    public void requestGetAllGroupInfos(String myPid) {
        Print.d(TAG, "requestGetAllGroupInfos !!!");
        Command command = new RequestGetAllGroups(myPid, Integer.MAX_VALUE, 0);
        CommandManager.getInstance().pushCommand(command);
        mRequestCommandMap.put(command.getTag(), command);
    }

    public void requestGetGroupInfo(String groupId) {
        // Passes true for the member fetch, so a successful online reply also requests the member
        // list for this gid.
        this.currentGroupId = groupId;
        Print.d(TAG, "getGroupInfo !!!");
        Command command = new GetGroupInfo(Util.getCurrentProfileId(), groupId, true);
        CommandManager.getInstance().pushCommand(command);
        mRequestCommandMap.put(command.getTag(), command);
    }

    public void requestGetGroup(String groupId) {
        // The reply is not parsed; handleRequestGetGroupResponse only posts the gid for listeners.
        this.currentGroupId = groupId;
        Command command = new RequestGetGroup(Util.getCurrentProfileId(), groupId, true, true);
        CommandManager.getInstance().pushCommand(command);
        mRequestCommandMap.put(command.getTag(), command);
    }

    public void requestGetGroupInfo(String myPid, String groupId, boolean isNeedGetMember) {
        // With isNeedGetMember false, the reply fetches members only when the group already has
        // stored member rows.
        this.currentGroupId = groupId;
        Print.d(TAG, "getGroupInfo !!!");
        Command command = new GetGroupInfo(myPid, groupId, isNeedGetMember);
        CommandManager.getInstance().pushCommand(command);
        mRequestCommandMap.put(command.getTag(), command);
    }

    public void requestGetGroupMember(String myPid, String groupId, int number) {
        // number is passed to the command as given; handleGetGroupInfoResponse supplies the
        // reply's number, or 100 when it has none.
        this.currentGroupId = groupId;
        Print.d(TAG, "getGroupMember !!!");
        Command command = new GetGroupMember(myPid, groupId, number);
        CommandManager.getInstance().pushCommand(command);
        mRequestCommandMap.put(command.getTag(), command);
    }

    public void requestSetGroup(Group group) {
        // The group waits in currentGroup and is stored only when SetGroup.Success arrives; a
        // second call before then replaces it.
        this.currentGroup = group;
        Print.d(TAG, "setGroup !!!");
        Command command = new SetGroup(Util.getCurrentProfileId(), group);
        CommandManager.getInstance().pushCommand(command);
        mRequestCommandMap.put(command.getTag(), command);
    }

    public void requestInvite(String groupId, String guestPid) {
        // Sets both context fields read by handleInviteResponse, which adds currentMemberId to
        // currentGroupId on success.
        this.currentGroupId = groupId;
        this.currentMemberId = guestPid;
        Print.d(TAG, "invite !!!");
        Command command = new Invite(Util.getCurrentProfileId(), groupId, guestPid);
        CommandManager.getInstance().pushCommand(command);
        mRequestCommandMap.put(command.getTag(), command);
    }

    public void requestInviteNewMember(String groupId, String guestPid) {
        // Used for each step of the invite chain. Its reply handler posts
        // MSG_INVITE_NEW_MEMBER_WHAT, which handleMessage turns into the next request.
        this.currentGroupId = groupId;
        this.currentMemberId = guestPid;
        Print.d(TAG, "invite new member!!!");
        Command command = new InviteNewMember(Util.getCurrentProfileId(), groupId, guestPid);
        CommandManager.getInstance().pushCommand(command);
        mRequestCommandMap.put(command.getTag(), command);
    }

    public void requestDismiss(String groupId, String memberPid) {
        // Used for each step of the dismiss chain. Its reply handler posts MSG_DISMISS_WHAT, which
        // handleMessage turns into the next request.
        this.currentGroupId = groupId;
        this.currentMemberId = memberPid;
        Print.d(TAG, "dismiss !!!");
        Command command = new Dismiss(Util.getCurrentProfileId(), groupId, memberPid);
        CommandManager.getInstance().pushCommand(command);
        mRequestCommandMap.put(command.getTag(), command);
    }

    public void requestJoin(String groupId) {
        // A Join success only posts MSG_JOIN_WHAT; nothing is stored locally.
        this.currentGroupId = groupId;
        Print.d(TAG, "join !!!");
        Command command = new Join(Util.getCurrentProfileId(), groupId);
        CommandManager.getInstance().pushCommand(command);
        mRequestCommandMap.put(command.getTag(), command);
    }

    public void requestLeave(String groupId, String memberPid) {
        // The gid is also recorded per tag, because handleLeaveResponse needs the gid of this
        // particular reply. currentGroupId is still set for the Leave.NeedCandidate case, which
        // reads it.
        this.currentGroupId = groupId;
        Print.d(TAG, "leave !!!");
        Command command = new Leave(Util.getCurrentProfileId(), groupId, memberPid);
        CommandManager.getInstance().pushCommand(command);
        mRequestCommandMap.put(command.getTag(), command);
        mLeaveGroupIds.put(command.getTag(), groupId);
    }

    public void requestSearchByPidForGroup(String myPid, String pid, String gid) {
        // handleSearchProfileByPid reads gid and pid back from the response's transmission values
        // to store the profile under that group.
        Print.d(TAG, "searchProfileByPidForGroup !!!");
        Command command = new SearchProfileByPidTool(myPid, 1, 0, pid, gid, "", 0L, HttpUiMessage.TYPE_SEARCH_PROFILE_FOR_GROUP);
        CommandManager.getInstance().pushCommand(command);
        mRequestCommandMap.put(command.getTag(), command);
    }

    public void requestSearchByPidForMemberJoined(String myPid, String pid, String groupId, String memberId, long time) {
        Print.d(TAG, "searchProfileByPidForMemberJoined !!!");
        Command command = new SearchProfileByPidTool(myPid, 1, 0, pid, groupId, memberId, time, HttpUiMessage.TYPE_SEARCH_PROFILE_FOR_MEMBER_JOINED);
        CommandManager.getInstance().pushCommand(command);
        mRequestCommandMap.put(command.getTag(), command);
    }

    // /////////////////
    // Response
    // /////////////////

    @Override
    public void callBackListener(NIMReqResponse response) {
        // Ignores null responses and tags not registered here. The tag is removed before dispatch,
        // so a repeated reply for the same tag is dropped. The request id has to parse as an int,
        // otherwise Integer.valueOf throws out of this method. An id that matches no case is
        // consumed with no action.
        if (response == null) {
            return;
        }
        if (mRequestCommandMap.containsKey(response.getTag())) {

            mRequestCommandMap.remove(response.getTag());

            int requestCode = Integer.valueOf(response.getRequestId());

            Print.d(TAG, "tag : " + response.getTag());
            switch (requestCode) {
                case HttpUiMessage.TYPE_CREATE_GROUP:
                    handleCreateGroupResponse(response);
                    break;
                case HttpUiMessage.TYPE_DELETE_GROUP:
                    handleDeleteGroupResponse(response);
                    break;
                case HttpUiMessage.TYPE_GET_GROUP_LIST:
                    handleGetGroupListResponse(response);
                    break;
                case HttpUiMessage.TYPE_GET_GROUP_ENTRIES:
                    handleGetGroupEntriesResponse(response);
                    break;
                case HttpUiMessage.TYPE_GET_GROUP_INFO:
                    handleGetGroupInfoResponse(response);
                    break;
                case HttpUiMessage.TYPE_GET_GROUP_MEMBER:
                    handleGetGroupMemberResponse(response);
                    break;
                case HttpUiMessage.TYPE_SET_GROUP:
                    handleSetGroupResponse(response);
                    break;
                case HttpUiMessage.TYPE_INVITE:
                    handleInviteResponse(response);
                    break;
                case HttpUiMessage.TYPE_INVITE_NEW_MEMBER:
                    handleInviteNewMemberResponse(response);
                    break;
                case HttpUiMessage.TYPE_DISMISS:
                    handleDismissResponse(response);
                    break;
                case HttpUiMessage.TYPE_JOIN:
                    handleJoinResponse(response);
                    break;
                case HttpUiMessage.TYPE_LEAVE:
                    handleLeaveResponse(response);
                    break;
                case HttpUiMessage.TYPE_SEARCH_PROFILE_FOR_GROUP:
                    handleSearchProfileByPid(response);
                    break;
                case HttpUiMessage.TYPE_SEARCH_PROFILE_FOR_MEMBER_JOINED:
                    handleSearchProfileByPidForMemberJoined(response);
                    break;
                case GroupCommands.REQUEST_GET_GROUP:
                    handleRequestGetGroupResponse(response);
                    break;
                case HttpUiMessage.TYPE_INVITE_MULTI_MEMBER:
                    handleInviteMultiMemberResponse(response);
                    break;
                case HttpUiMessage.TYPE_BATCH_DISMISS:
                    handleBatchDismissResponse(response);
                    break;
            }
        }
    }

    private void handleSearchProfileByPid(NIMReqResponse response) {
        // Only the first element of result is stored. A success posts MSG_SEARCH_PROFILE_WHAT with
        // gid and pid even when result is absent, and any other type posts nothing. A parse
        // failure posts the server type, or "Parsing Error" when there is no result.
        try {
            String responseCode = response.getResult().getType();
            String gid = (String) response.getTransmissionValue().get("gid");
            String pid = (String) response.getTransmissionValue().get("pid");

            switch (responseCode) {
                case "SearchProfile.Success":
                    JSONObject jsonObj = new JSONObject(response.getResult().getValue());
                    if (jsonObj.has("result")) {
                        JSONArray result = jsonObj.getJSONArray("result");
                        JSONObject value = result.getJSONObject(0);
                        buildAndAddGroupMemberProfile(value, gid);
                    }
                    createBundleAndNotifyForSearch(GroupUiMessage.MSG_SEARCH_PROFILE_WHAT, responseCode, gid, pid);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            checkServerErrorAndSendMessage(GroupUiMessage.MSG_SEARCH_PROFILE_WHAT, response.getResult(), "SearchProfile");
        }
    }

    private void handleSearchProfileByPidForMemberJoined(NIMReqResponse response) {
        // Casting time to long needs a boxed Long in the transmission values; anything else throws
        // and takes the catch path, which reports all nulls and 0. A success without a result key
        // reports nothing, and other types report with a null pid.
        Print.d(TAG, "handleSearchProfileByPidForMemberJoined");
        try {
            String responseCode = response.getResult().getType();
            String groupId = (String) response.getTransmissionValue().get("gid");
            String memberId = (String) response.getTransmissionValue().get("pid");
            String proposerId = (String) response.getTransmissionValue().get("value");
            long time = (long) response.getTransmissionValue().get("time");

            switch (responseCode) {
                case "SearchProfile.Success":

                    JSONObject jsonObj = new JSONObject(response.getResult().getValue());
                    if (jsonObj.has("result")) {
                        JSONArray result = jsonObj.getJSONArray("result");
                        JSONObject value = result.getJSONObject(0);
                        buildAndAddGroupMemberProfile(value, groupId);
                        String pid = value.getString("pid");
                        MessageManager.getInstance().handleSearchForMemberJoinedResponse(groupId, memberId, pid, proposerId, time);
                    }
                    break;
                default:
                    MessageManager.getInstance().handleSearchForMemberJoinedResponse(groupId, memberId, null, proposerId, time);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            MessageManager.getInstance().handleSearchForMemberJoinedResponse(null, null, null, null, 0);
        }
    }

    private void handleCreateGroupResponse(NIMReqResponse response) {
        // The member count comes from the transmission value "value". On success the group is
        // stored, then the current profile is added as its first member with its own local
        // profile. When the reply has info, the array info.info and the response pid go to
        // MessageManager as the member list. If that inner array is missing, the lookup throws
        // into the catch, which reports null codes after the group is already stored.
        try {
            String responseCode = response.getResult().getType();
            int memberNumber = (int) response.getTransmissionValue().get("value");
            switch (responseCode) {
                case "CreateGroup.Success":
                    JSONObject groupItem = new JSONObject(response.getResult().getValue());
                    buildAndAddGroupItem(groupItem, memberNumber);
                    String gid = groupItem.getString("gid");
                    GroupMemberSetting groupMemberSetting = new GroupMemberSetting(Util.getCurrentProfileId(), gid);
                    addGroupMember(new GroupMemberProfile(groupMemberSetting, (BaseProfile) NIMProfileManager.getInstance().getCurrentLocalProfiles().get(
                            groupMemberSetting.getMemberProfileId())));

                    if (groupItem.has("info")) {
                        String commitId = response.getPid();
                        JSONArray memberList = groupItem.getJSONObject("info").getJSONArray("info");
                        MessageManager.getInstance().handleCreateGroupResponse(responseCode, gid, commitId, memberList);
                    } else {
                        MessageManager.getInstance().handleCreateGroupResponse(responseCode, gid);
                    }
                    break;
                default:
                    MessageManager.getInstance().handleCreateGroupResponse(responseCode, null);
                    Print.toastForHttpCallback(responseCode, "CreateGroup");
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            MessageManager.getInstance().handleCreateGroupResponse(null, null);
        }
    }

    private void handleDeleteGroupResponse(NIMReqResponse response) {
        // On success, removes the group found under currentGroupId, together with its members,
        // then posts the result. Any other type posts the code and shows a toast.
        try {
            String responseCode = response.getResult().getType();
            switch (responseCode) {
                case "DeleteGroup.Success":
                    deleteGroup(getCurrentGroups().get(currentGroupId));
                    createSyncResultBundleAndNotify(GroupUiMessage.MSG_DELETE_GROUP_WHAT, responseCode);
                    break;
                default:
                    createSyncResultBundleAndNotify(GroupUiMessage.MSG_DELETE_GROUP_WHAT, responseCode);
                    Print.toastForHttpCallback(responseCode, "DeleteGroup");
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            checkServerErrorAndSendMessage(GroupUiMessage.MSG_DELETE_GROUP_WHAT, response.getResult(), "DeleteGroup");
        }
    }

    private void handleGetGroupListResponse(NIMReqResponse response) {
        // A success only fans out one GetGroupInfo per gid, and only when online. No
        // MSG_GET_GROUP_LIST_WHAT is posted for it, because the info replies post their own
        // results. Offline, the list is dropped after a toast.
        try {
            String responseCode = response.getResult().getType();
            switch (responseCode) {
                case "GetGroupList.Success":
                    JSONObject jsonObj = new JSONObject(response.getResult().getValue());
                    if (jsonObj.has("groupList")) {
                        JSONArray groupList = jsonObj.getJSONArray("groupList");
                        if (HttpUtil.isInternetAvailable()) {
                            for (int i = 0; i < groupList.length(); i++) {
                                GroupManager.getInstance().requestGetGroupInfo(groupList.get(i).toString());
                            }
                        } else {
                            Print.toast("No Network");
                        }
                    }
                    break;
                default:

                    createSyncResultBundleAndNotify(GroupUiMessage.MSG_GET_GROUP_LIST_WHAT, responseCode);
                    Print.toastForHttpCallback(responseCode, "GetGroupList");
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            checkServerErrorAndSendMessage(GroupUiMessage.MSG_GET_GROUP_LIST_WHAT, response.getResult(), "GetGroupList");
        }
    }

    private void handleGetGroupEntriesResponse(NIMReqResponse response) {
        // A missing gid becomes an empty string and is still requested. The changed flag is
        // cleared once all requests are queued, not after their replies, and only when the entries
        // key exists.
        try {
            String responseCode = response.getResult().getType();
            switch (responseCode) {
                case "GetGroupEntries.Success": {
                    JSONObject jsonObj = new JSONObject(response.getResult().getValue());
                    if (jsonObj.has("entries")) {
                        JSONArray entries = jsonObj.getJSONArray("entries");

                        for (int i = 0; i < entries.length(); i++) {
                            String gid = "";
                            if (entries.getJSONObject(i).has("gid"))
                                gid = entries.getJSONObject(i).getString("gid");
                            requestGetGroupInfo(response.getPid(), gid, false);
                        }
                        setIsServerGroupListChange(response.getPid(), false);
                    }
                    break;
                }
                default: {

                    createSyncResultBundleAndNotify(GroupUiMessage.MSG_GET_GROUP_LIST_WHAT, responseCode);
                    Print.toastForHttpCallback(responseCode, "GetGroupEntries");
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            checkServerErrorAndSendMessage(GroupUiMessage.MSG_GET_GROUP_LIST_WHAT, response.getResult(), "GetGroupEntries");
        }
    }

    private void handleGetGroupInfoResponse(NIMReqResponse response) {
        // Stores the group only when online, then decides on a member fetch: always when
        // isNeedGetMember is set, otherwise only when the group already has stored member rows.
        // number defaults to 100 when the reply has none. Any non-success type deletes the gid's
        // messages if no conversation exists for it, refreshes the unread count and posts the
        // code.
        try {
            String responseCode = response.getResult().getType();
            String gid = (String) response.getTransmissionValue().get("gid");
            String pid = (String) response.getTransmissionValue().get("pid");
            boolean isNeedGetMember = (boolean) response.getTransmissionValue().get("is_need_get_member");
            switch (responseCode) {
                case "GetGroupInfo.Success":
                    if (HttpUtil.isInternetAvailable()) {
                        JSONObject jsonObj = new JSONObject(response.getResult().getValue());
                        Print.e(TAG, "群成员所有数据  ：  " + jsonObj);
                        buildAndAddGroupItemForGetGroupInfo(jsonObj, pid, gid);
                        int number = 100;
                        if (jsonObj.has("number")) {
                            number = jsonObj.getInt("number");
                        }
                        if (isNeedGetMember) {
                            requestGetGroupMember(pid, gid, number);
                        } else {
                            Map<String, GroupMemberSetting> groupMemberSettings = getCurrentGroupMemberSettingsByGid(gid);
                            if (((groupMemberSettings != null) && (groupMemberSettings.size() != 0))) {
                                requestGetGroupMember(pid, gid, number);
                            }
                        }
                        // Notify the UI
                        createSyncResultBundleAndNotify(GroupUiMessage.MSG_GET_GROUP_INFO_WHAT, responseCode);
                    } else {
                        Print.toastForHttpCallback(responseCode, "No Network");
                    }
                    break;
                default:
                    Conversation conv = MessageManager.getInstance().querySingleConv(gid, pid);
                    if (conv == null) {
                        MessageManager.getInstance().getMessageDao().deleteMsgsByConvId(gid, pid);
                    }
                    MessageManager.getInstance().notifyUpdateAllUnreadMsgCount();
                    createSyncResultBundleAndNotify(GroupUiMessage.MSG_GET_GROUP_INFO_WHAT, responseCode);
                    Print.toastForHttpCallback(responseCode, "GetGroupInfo");
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            checkServerErrorAndSendMessage(GroupUiMessage.MSG_GET_GROUP_INFO_WHAT, response.getResult(), "GetGroupInfo");
        }
    }

    private void handleGetGroupMemberResponse(NIMReqResponse response) {
        // Each member id is routed by Util.getIDType: types 5 and 23 go through
        // searchAndAddGroupMember, 13 through searchAndAddGroupRobot, and any other type is
        // skipped. MessageManager is told once, after the loop. The pid comes from the response
        // itself, and a success without memberList reports nothing.
        try {
            String responseCode = response.getResult().getType();
            String pid = response.getPid();
            String gid = (String) response.getTransmissionValue().get("gid");

            switch (responseCode) {
                case "GetGroupMember.Success":
                    JSONObject jsonObj = new JSONObject(response.getResult().getValue());
                    Print.e(TAG, "群组成员的所有资料：  " + jsonObj);
                    if (jsonObj.has("memberList")) {
                        JSONArray memberList = jsonObj.getJSONArray("memberList");
                        for (int i = 0; i < memberList.length(); i++) {
                            String memeber = memberList.get(i).toString();
                            int idtype = Util.getIDType(memeber);
                            if (idtype == 5 || idtype == 23) {
                                searchAndAddGroupMember(pid, memeber, gid);
                            } else if (idtype == 13) {
                                searchAndAddGroupRobot(pid, memeber, gid);
                            }
                        }
                        MessageManager.getInstance().handleGetGroupMemberResponse(responseCode, gid, pid);
                    }
                    break;
                default:
                    MessageManager.getInstance().handleGetGroupMemberResponse(responseCode, gid, pid);
                    Print.toastForHttpCallback(responseCode, "GetGroupMember");
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
            MessageManager.getInstance().handleGetGroupMemberResponse(null, null, null);
        }
    }

    private void handleRequestGetGroupResponse(NIMReqResponse response) {
        // Does not parse the result. Any reply carrying a non-empty gid is posted with an empty
        // code, with the gid under both the group key and the conversation key.
        String myPid = response.getPid();
        String gid = (String) response.getTransmissionValue().get("gid");
        if (!TextUtils.isEmpty(gid)) {
            createBundleAndNotifyForGetGroupMember(GroupCommands.REQUEST_GET_GROUP, "", myPid, gid);
        }
    }

    private void handleSetGroupResponse(NIMReqResponse response) {
        // Stores currentGroup, the group held since requestSetGroup, only after the server accepts
        // it.
        try {
            String responseCode = response.getResult().getType();
            switch (responseCode) {
                case "SetGroup.Success":
                    addGroup(currentGroup);
                    createSyncResultBundleAndNotify(GroupUiMessage.MSG_SET_GROUP_WHAT, responseCode);
                    break;
                default:
                    createSyncResultBundleAndNotify(GroupUiMessage.MSG_SET_GROUP_WHAT, responseCode);
                    Print.toastForHttpCallback(responseCode, "SetGroup");
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            checkServerErrorAndSendMessage(GroupUiMessage.MSG_SET_GROUP_WHAT, response.getResult(), "SetGroup");
        }
    }

    private void handleInviteResponse(NIMReqResponse response) {
        // On success, pairs currentMemberId with its friend profile from NIMProfileManager; a pid
        // that is not a friend gives the stored member a null profile.
        try {
            String responseCode = response.getResult().getType();
            switch (responseCode) {
                case "Invite.Success": {
                    GroupMemberSetting groupMemberSetting = new GroupMemberSetting(currentMemberId, currentGroupId);
                    addGroupMember(new GroupMemberProfile(groupMemberSetting, (BaseProfile) NIMProfileManager.getInstance().getCurrentFriendBaseProfiles().get(currentMemberId)));
                    MessageManager.getInstance().handleInviteResponse(responseCode, currentGroupId);
                    break;
                }
                default: {
                    MessageManager.getInstance().handleInviteResponse(responseCode, currentGroupId);
                    Print.toastForHttpCallback(responseCode, "Invite");
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            MessageManager.getInstance().handleInviteResponse(null, currentGroupId);
        }
    }

    private void handleInviteNewMemberResponse(NIMReqResponse response) {
        // A null or empty result value is handled before the type is checked: the progress dialog
        // is hidden and a toast shown, with no post, so an invite chain stops at that member. On
        // success, an id of type 5 is stored with its friend profile, and any other type gets only
        // a setting row.
        Print.d(TAG, "[handleInviteNewMemberResponse]");
        try {
            String responseCode = response.getResult().getType();
            if (response.getResult().getValue() != null && !"".equals(response.getResult().getValue())) {
                switch (responseCode) {
                    case "Invite.Success": {
                        GroupMemberSetting groupMemberSetting = new GroupMemberSetting(currentMemberId, currentGroupId);
                        if (Util.getIDType(currentMemberId) == 5) {
                            addGroupMember(new GroupMemberProfile(groupMemberSetting, (BaseProfile) NIMProfileManager.getInstance().getCurrentFriendBaseProfiles().get(
                                    currentMemberId)));
                        } else {
                            addGroupMemberSetting(groupMemberSetting);
                        }
                        createBundleAndNotifyForInvite(GroupUiMessage.MSG_INVITE_NEW_MEMBER_WHAT, responseCode, currentGroupId, currentMemberId);
                        break;
                    }
                    default: {
                        createBundleAndNotifyForInvite(GroupUiMessage.MSG_INVITE_NEW_MEMBER_WHAT, responseCode, currentGroupId, currentMemberId);
                        Print.toastForHttpCallback(responseCode, "Invite");
                        break;
                    }
                }
            } else {
                Print.d(TAG, "邀请失败");
                BaseActivity.hideProDlg();
                Print.toast("Server Error");
            }
        } catch (Exception e) {
            e.printStackTrace();
            checkServerErrorAndSendMessage(GroupUiMessage.MSG_INVITE_NEW_MEMBER_WHAT, response.getResult(), "Invite");
        }
    }

    private void handleDismissResponse(NIMReqResponse response) {
        // Success removes the member's setting row and posts gid and pid. Failure posts only the
        // code, which handleMessage still uses to drop that pid from the chain.
        try {
            String responseCode = response.getResult().getType();
            switch (responseCode) {
                case "Dismiss.Success": {
                    deleteGroupMemberSetting(new GroupMemberSetting(currentMemberId, currentGroupId));
                    createBundleAndNotifyForDismiss(GroupUiMessage.MSG_DISMISS_WHAT, responseCode, currentGroupId, currentMemberId);
                    break;
                }
                default: {
                    createSyncResultBundleAndNotify(GroupUiMessage.MSG_DISMISS_WHAT, responseCode);
                    Print.toastForHttpCallback(responseCode, "Dismiss");
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            checkServerErrorAndSendMessage(GroupUiMessage.MSG_DISMISS_WHAT, response.getResult(), "Dismiss");
        }
    }

    private void handleJoinResponse(NIMReqResponse response) {
        // An empty result value only shows a toast, with no post. A success posts only when
        // online.
        try {
            String responseCode = response.getResult().getType();
            if (response.getResult().getValue() != null && !"".equals(response.getResult().getValue())) {
                switch (responseCode) {
                    case "Join.Success": {
                        if (HttpUtil.isInternetAvailable()) {
                            createSyncResultBundleAndNotify(GroupUiMessage.MSG_JOIN_WHAT, responseCode);

                        } else {
                            Print.toast("No Network");
                        }

                        break;
                    }
                    default: {
                        createSyncResultBundleAndNotify(GroupUiMessage.MSG_JOIN_WHAT, responseCode);
                        Print.toastForHttpCallback(responseCode, "Join");
                        break;
                    }
                }
            } else {
                Print.toast("Timeout Error");
            }
        } catch (Exception e) {
            e.printStackTrace();
            checkServerErrorAndSendMessage(GroupUiMessage.MSG_JOIN_WHAT, response.getResult(), "Join");
        }
    }

    private void handleLeaveResponse(NIMReqResponse response) {
        // The gid is taken out of mLeaveGroupIds before the switch, so the entry is freed whatever
        // the outcome. The four success-like codes are handled alike: leaveGroup runs if the group
        // is cached, the own setting row and the conversation are removed, then the code is
        // posted. Leave.NeedCandidate posts currentGroupId instead.
        try {
            String responseCode = response.getResult().getType();
            String locPid = response.getPid();
            String leaveGid = mLeaveGroupIds.remove(response.getTag());
            switch (responseCode) {
                case "Leave.Success":
                case "Leave.GroupDisbandment":
                case "Leave.AdminHandoverSuccess":
                case "Leave.MemberOnly": {
                    Group group = getCurrentGroups().get(leaveGid);
                    if (group != null) {
                        leaveGroup(group);
                    }
                    deleteGroupMemberSetting(new GroupMemberSetting(locPid, leaveGid));
                    MessageManager.getInstance().deleteConv(leaveGid, locPid);
                    createSyncResultBundleAndNotify(GroupUiMessage.MSG_LEAVE_WHAT, responseCode);
                    break;
                }
                case "Leave.NeedCandidate":
                    createBundleAndNotifyForLeaveNeedCandidate(GroupUiMessage.MSG_LEAVE_WHAT, responseCode, currentGroupId);
                    break;
                default: {
                    createSyncResultBundleAndNotify(GroupUiMessage.MSG_LEAVE_WHAT, responseCode);
                    Print.toastForHttpCallback(responseCode, "Leave");
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            checkServerErrorAndSendMessage(GroupUiMessage.MSG_LEAVE_WHAT, response.getResult(), "Leave");
        }
    }

    /**
     * Notify methods.
     */
    private void createBundleAndNotifyForCreateGroup(int registerCode, String responseCode, String gid) {
        Bundle bundle = new Bundle();
        bundle.putString("key.request.code", responseCode);
        bundle.putString("key.group.id", gid);
        notifyProfileSynResult(registerCode, bundle);
    }

    private void createBundleAndNotifyForInvite(int registerCode, String responseCode, String gid, String pid) {
        // Each bundle helper puts the response type under key.request.code and differs only in the
        // ids it adds; notifyProfileSynResult wraps the bundle and posts it.
        Bundle bundle = new Bundle();
        bundle.putString("key.request.code", responseCode);
        bundle.putString("key.group.id", gid);
        bundle.putString("key.member.id", pid);
        notifyProfileSynResult(registerCode, bundle);
    }

    private void createBundleAndNotifyForDismiss(int registerCode, String responseCode, String gid, String pid) {
        Bundle bundle = new Bundle();
        bundle.putString("key.request.code", responseCode);
        bundle.putString("key.group.id", gid);
        bundle.putString("key.member.id", pid);
        notifyProfileSynResult(registerCode, bundle);
    }

    private void createBundleAndNotifyForSearch(int registerCode, String responseCode, String gid, String pid) {
        Bundle bundle = new Bundle();
        bundle.putString("key.request.code", responseCode);
        bundle.putString("key.group.id", gid);
        bundle.putString("key.profile.id", pid);
        notifyProfileSynResult(registerCode, bundle);
    }

    private void createBundleAndNotifyForMemberJoined(int registerCode, String responseCode, String groupId, String memberId, String memberPid,
                                                      String proposerId) {
        Bundle bundle = new Bundle();
        bundle.putString("key.request.code", responseCode);
        bundle.putString("key.group.id", groupId);
        bundle.putString("key.profile.id", memberId);
        bundle.putString("key.member.id", memberPid);
        bundle.putString("key.proposer.id", proposerId);
        notifyProfileSynResult(registerCode, bundle);
    }

    public void createBundleAndNotifyForGetGroupMember(int registerCode, String responseCode, String profileId, String convId) {
        // Public so that other classes can post a get-group-member result; convId is written under
        // both key.conversation.id and key.group.id.
        Bundle bundle = new Bundle();
        bundle.putString("key.request.code", responseCode);
        bundle.putString("key.profile.id", profileId);
        bundle.putString("key.conversation.id", convId);
        bundle.putString("key.group.id", convId);
        notifyProfileSynResult(registerCode, bundle);
    }

    private void createBundleAndNotifyForLeaveNeedCandidate(int registerCode, String responseCode, String gid) {
        Bundle bundle = new Bundle();
        bundle.putString("key.group.id", gid);
        bundle.putString("key.request.code", responseCode);
        notifyProfileSynResult(registerCode, bundle);
    }

    private void createSyncResultBundleAndNotify(int registerCode, String responseCode) {
        Bundle bundle = new Bundle();
        bundle.putString("key.request.code", responseCode);
        notifyProfileSynResult(registerCode, bundle);
    }

    private void notifyProfileSynResult(int registerCode, Bundle bundle) {
        // Takes a pooled Message from Message.obtain. The bundle may be null, as in the completion
        // posts that handleMessage makes.
        Message msg = Message.obtain();
        msg.what = registerCode;
        msg.setData(bundle);
        sendMessage(msg);
    }

    private void checkServerErrorAndSendMessage(int registerCode, NIMReqResponse.Result response, String name) {
        // A null result posts "Parsing Error" in place of a type. HttpUtil.showError then receives
        // the same result and name for display.
        if (response == null) {
            createSyncResultBundleAndNotify(registerCode, "Parsing Error");
        } else {
            createSyncResultBundleAndNotify(registerCode, response.getType());
        }
        HttpUtil.showError(response, name);
    }

    private void sendMessage(Message msg) {
        // Every result in this class leaves through here onto NIM_GROUP_TOPIC, the topic this
        // instance also listens on.
        UiEventCenter.post("NIM_GROUP_TOPIC", msg);
    }

    /**
     * Receives Messages from the subscribed topics. Message.getData creates an empty Bundle when
     * none was set, so posts with a null bundle read a null code. Logout and profile change clear
     * the cached group data. Invite and dismiss results advance the chain, and multi-invite and
     * batch-dismiss results close the selection screen whatever the code. Returns false in every
     * case.
     */
    @Override
    public boolean handleMessage(Message msg) {
        int registerCode = msg.what;
        String responseCode = msg.getData().getString("key.request.code");
        switch (registerCode) {
            case SystemNotificationMessage.USER_LOGOUT:
            case NIMProfileUiMessage.MSG_CHANGE_PROFILE_WHAT:
                cleanData();
                break;
            case GroupUiMessage.MSG_INVITE_NEW_MEMBER_WHAT:
                if ("Invite.Success".equals(responseCode)) {
                    currentIndexOfRequestProfileId++;
                } else if (currentRequestProfileIds.size() > currentIndexOfRequestProfileId) {
                    // Removing the failed id of a chain shifts the next id down into the current
                    // index, so the index stays where it is. On success the index moves forward
                    // instead. A single invite (requestInviteNewMember alone) has no chain list.
                    currentRequestProfileIds.remove(currentIndexOfRequestProfileId);
                }
                // Sends the next invite, or ends the chain once the index has reached the list
                // size.
                handleInviteNewMemberMessage(msg);
                break;
            // Example of dismissing [a, b, c]: success on a moves the index to 1 and b is sent.
            // Failure on b removes it, leaving [a, c] with the index still at 1, so c is sent.
            // Success on c moves the index to 2, equal to the size, and the chain ends.
            case GroupUiMessage.MSG_DISMISS_WHAT:
                if ("Dismiss.Success".equals(responseCode)) {
                    currentIndexOfRequestProfileId++;
                } else if (currentRequestProfileIds.size() > currentIndexOfRequestProfileId) {
                    currentRequestProfileIds.remove(currentIndexOfRequestProfileId);
                }
                handleDismissMemberMessage(msg);
                break;
            case GroupUiMessage.MSG_INVITE_MULTI_MEMBER_WHAT:
                // Closes the contact picker whatever the response code: posts
                // MSG_INVITE_NEW_MEMBER with no bundle, dismisses the dialog DialogFactory returns
                // for that activity, then finishes the activity.
                notifyProfileSynResult(GroupUiMessage.MSG_INVITE_NEW_MEMBER, null);
                if (SelectContactListActivity.instance != null) {
                    AlertDialog dialog = DialogFactory.createProgressDlg(SelectContactListActivity.instance, null);
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    SelectContactListActivity.instance.finish();
                }
                break;
            case GroupUiMessage.MSG_BATCH_DISMISS_WHAT:
                // Same closing steps for the member picker after a batch dismissal, posting
                // MSG_INVITE_DISMISS.
                notifyProfileSynResult(GroupUiMessage.MSG_INVITE_DISMISS, null);
                if (SelectGroupMemberListActivity.instance != null) {
                    AlertDialog dialog = DialogFactory.createProgressDlg(SelectGroupMemberListActivity.instance, null);
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    SelectGroupMemberListActivity.instance.finish();
                }
                break;
        }
        return false;
    }

    private void handleInviteNewMemberMessage(Message msg) {
        // While pids remain, sends an invite for the pid at the current index to
        // currentRequestGid. Offline it only shows a toast, so the chain stops there with no
        // completion post and the picker stays open. Once the list is used up, it posts completion
        // and closes the contact picker.
        if (currentRequestProfileIds.size() > currentIndexOfRequestProfileId) {
            if (HttpUtil.isInternetAvailable()) {
                requestInviteNewMember(currentRequestGid, currentRequestProfileIds.get(currentIndexOfRequestProfileId));
            } else {
                Print.toast("No Network");
            }
        } else {
            notifyProfileSynResult(GroupUiMessage.MSG_INVITE_NEW_MEMBER, null);
            if (SelectContactListActivity.instance != null) {
                AlertDialog dialog = DialogFactory.createProgressDlg(SelectContactListActivity.instance, null);
                if (dialog != null) {
                    dialog.dismiss();
                }
                SelectContactListActivity.instance.finish();
            }
        }
    }

    private void handleDismissMemberMessage(Message msg) {
        // Mirror of handleInviteNewMemberMessage for dismissals, ending with MSG_INVITE_DISMISS
        // and the member picker.
        if (currentRequestProfileIds.size() > currentIndexOfRequestProfileId) {
            if (HttpUtil.isInternetAvailable()) {
                requestDismiss(currentRequestGid, currentRequestProfileIds.get(currentIndexOfRequestProfileId));
            } else {
                Print.toast("No Network");
            }
        } else {
            notifyProfileSynResult(GroupUiMessage.MSG_INVITE_DISMISS, null);
            if (SelectGroupMemberListActivity.instance != null) {
                AlertDialog dialog = DialogFactory.createProgressDlg(SelectGroupMemberListActivity.instance, null);
                if (dialog != null) {
                    dialog.dismiss();
                }
                SelectGroupMemberListActivity.instance.finish();
            }
        }
    }

    private void cleanData() {
        // Drops the cached groups and the per-group member maps; nothing in the database is
        // touched. getCurrentGroups recreates the groups map on its next call.
        if (groups != null) {
            groups.clear();
            groups = null;
        }

        if (getGroupMemberSettings() != null) {
            getGroupMemberSettings().clear();
        }

        if (getGroupMemberProfiles() != null) {
            getGroupMemberProfiles().clear();
        }
    }

    private Map<String, ConcurrentHashMap<String, GroupMemberSetting>> getGroupMemberSettings() {
        // The lock is held only while the field is read. Puts and clears made by callers happen
        // after it is released and rely on ConcurrentHashMap itself.
        synchronized (groupMemberSettings) {
            return groupMemberSettings;
        }
    }

    private Map<String, ConcurrentHashMap<String, GroupMemberProfile>> getGroupMemberProfiles() {
        synchronized (groupMemberProfiles) {
            return groupMemberProfiles;
        }
    }

    public void checkAndDeleteGroupMemberSetting(JSONArray jsonArray, String gid) {
        // Treats the array as the server's full member list for gid and deletes every stored
        // member row whose pid is not in it. Elements that fail to read, or are empty, are left
        // out of the set. Example: server [a, b] and stored [a, b, c] delete c, while an empty
        // array deletes every stored row for gid.
        String tmpString = "";
        Map<String, String> tmpmap = new HashMap<String, String>();
        for (int i = 0; i < jsonArray.length(); i++) {
            tmpString = "";
            try {
                tmpString = jsonArray.get(i).toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (!TextUtils.isEmpty(tmpString))
                tmpmap.put(tmpString, tmpString);
        }
        Map<String, GroupMemberSetting> groupMemberSettings = getGroupMemberDao().getGroupMembersByMyGid(gid);
        for (String memPid : groupMemberSettings.keySet()) {
            if (TextUtils.isEmpty(tmpmap.get(memPid))) {
                GroupMemberSetting groupMemberSetting = new GroupMemberSetting(memPid, gid);
                deleteGroupMemberSetting(groupMemberSetting);
            }
        }
    }

    public void checkAndDeleteGroupMemberSetting(Set<String> memberList, String gid, Set<String> memberSet) {
        // Set variant. memberSet, the locally known pids, is changed in place to hold only the
        // pids absent from memberList, and each of those is deleted. Example: memberList {a, b}
        // and memberSet {a, b, c} leave memberSet as {c} and delete c.
        memberSet.removeAll(memberList);
        for (String memberID : memberSet) {
            deleteGroupMemberSetting(new GroupMemberSetting(memberID, gid));
        }
    }

    public void requestCreateGroup(Group group, int tag, List<String> memberPidList) {
        // Same as requestCreateGroupWithMember, with the current profile as the owner.
        Print.d(TAG, "createGroup !!!");
        Command command = new CreateGroup(Util.getCurrentProfileId(), group, tag, memberPidList);
        CommandManager.getInstance().pushCommand(command);
        mRequestCommandMap.put(command.getTag(), command);
    }

    public void requestInviteMultiMember(String gid, List<String> guestPids) {
        // One command for all guests; its reply goes to handleInviteMultiMemberResponse, not to
        // the one-by-one chain.
        Command command = new InviteMultiMember(Util.getCurrentProfileId(), gid, guestPids);
        CommandManager.getInstance().pushCommand(command);
        mRequestCommandMap.put(command.getTag(), command);
    }

    public void requestBatchDismiss(String gid, List<String> memberPids) {
        Command command = new BatchDismiss(Util.getCurrentProfileId(), gid, memberPids);
        CommandManager.getInstance().pushCommand(command);
        mRequestCommandMap.put(command.getTag(), command);
    }

    private void handleInviteMultiMemberResponse(NIMReqResponse response) {
        // An empty result value hides the dialog and shows a toast without posting, so
        // handleMessage does not close the contact picker for it. A success posts with
        // currentGroupId and currentMemberId as other requests last set them.
        Print.d(TAG, "[handleInviteNewMemberResponse]");
        try {
            String responseCode = response.getResult().getType();
            if (response.getResult().getValue() != null && !"".equals(response.getResult().getValue())) {
                switch (responseCode) {
                    case "InviteMultiMember.Success": {
                        createBundleAndNotifyForInvite(GroupUiMessage.MSG_INVITE_MULTI_MEMBER_WHAT, responseCode, currentGroupId, currentMemberId);
                        break;
                    }
                    default:
                        createSyncResultBundleAndNotify(GroupUiMessage.MSG_INVITE_MULTI_MEMBER_WHAT, responseCode);
                        break;
                }
            } else {
                Print.d(TAG, "邀请失败");
                BaseActivity.hideProDlg();
                Print.toast("Server Error");
            }
        } catch (Exception e) {
            e.printStackTrace();
            checkServerErrorAndSendMessage(GroupUiMessage.MSG_INVITE_MULTI_MEMBER_WHAT, response.getResult(), "InviteMultiMember");
        }

    }

    private void handleBatchDismissResponse(NIMReqResponse response) {
        // Both branches post MSG_BATCH_DISMISS_WHAT, so handleMessage closes the member picker on
        // failure too; only a failure also shows a toast.
        try {
            String responseCode = response.getResult().getType();
            switch (responseCode) {
                case "BatchDismiss.Success":
                    createSyncResultBundleAndNotify(GroupUiMessage.MSG_BATCH_DISMISS_WHAT, responseCode);
                    break;
                default:
                    createSyncResultBundleAndNotify(GroupUiMessage.MSG_BATCH_DISMISS_WHAT, responseCode);
                    Print.toastForHttpCallback(responseCode, "BatchDismiss");
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            checkServerErrorAndSendMessage(GroupUiMessage.MSG_BATCH_DISMISS_WHAT, response.getResult(), "BatchDismiss");
        }
    }

    public void requestGetGroupInfoQrCode(String myPid, String groupId, boolean isNeedGetMember, final CaptureActivity captureActivity) {
        // Builds the request by hand and sends it through request() instead of CommandManager, so
        // callBackListener never sees it. The envelope holds uid, tok and req. req has type PFL
        // and a value holding the client id, tag 1, pid and cmd, and cmd's value carries the gid.
        // JSON errors are printed and no request goes out.
        try {
            JSONObject jsonOject = new JSONObject();
            jsonOject.put("uid", Freepp.getConfig().getString("key.user.id", ""));
            jsonOject.put("tok", Freepp.getConfig().getString("key.token", ""));
            JSONObject gidJsonOject = new JSONObject();
            gidJsonOject.put("gid", groupId);
            JSONObject cmdJsonOject = new JSONObject();
            cmdJsonOject.put("type", "GetGroupInfoWithMembers");
            cmdJsonOject.put("value", gidJsonOject);
            JSONObject reqValuJsonOject = new JSONObject();
            reqValuJsonOject.put("cid", Util.getClientID(Freepp.context));
            reqValuJsonOject.put("tag", 1);
            reqValuJsonOject.put("pid", myPid);
            reqValuJsonOject.put("cmd", cmdJsonOject);
            JSONObject reqJsonOject = new JSONObject();
            reqJsonOject.put("type", "PFL");
            reqJsonOject.put("value", reqValuJsonOject);
            jsonOject.put("req", reqJsonOject);
            final String groupID = groupId;
            request(jsonOject.toString(), groupID, captureActivity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void request(String jSONObject, final String groupID, final CaptureActivity captureActivity) {
        // Posts the JSON to HttpApi.ROOT_REQUEST through OkGo, tagged with this manager. Both
        // callbacks hide the progress dialog and tell the capture screen the lookup ended before
        // doing anything else.
        String url = HttpApi.ROOT_REQUEST;
        OkGo.<String>post(Freepp.convertUrlByForceUseHttp(url)).tag(this).upJson(jSONObject).execute(new StringCallback() {
            // Parses the body with Gson, and only a reply whose outer type is PFL is examined
            // further. A success posts MSG_GET_GROUPINFO_WHAT with the member number as text, the
            // group name, the gid, and whether the current profile is in memberPidList.
            // GroupNotFound shows a toast, and other types post nothing.
            @Override
            public void onSuccess(Response<String> response) {
                BaseActivity.hideProDlg();
                if (captureActivity != null) {
                    captureActivity.groupLookUpEnded();
                }
                Gson gson = new Gson();
                GetGroupInfoWithMemberQrcode qrcode = gson.fromJson(response.body(), GetGroupInfoWithMemberQrcode.class);
                String type = qrcode.getRsp().getType();
                if ("PFL".equals(type)) {
                    String type2 = qrcode.getRsp().getValue().getRlt().getType();
                    if (type2.equals("GetGroupInfoWithMembers.Success")) {
                        String name;
                        String number;
                        GetGroupInfoWithMemberQrcode.RspBean.ValueBeanX.RltBean.ValueBean mValueBean = qrcode.getRsp().getValue().getRlt().getValue();
                        GetGroupInfoWithMemberQrcode.RspBean.ValueBeanX.RltBean.ValueBean.InfoBean infoBean
                                = mValueBean.getInfo();
                        number = mValueBean.getNumber();
                        name = mValueBean.getInfo().getName();
                        List<String> memberPidList = infoBean.getMemberPidList();
                        String myPid = Util.getCurrentProfileId();
                        boolean isExist = memberPidList.contains(myPid);

                        createSyncResultBundleAndNotify(GroupUiMessage.MSG_GET_GROUPINFO_WHAT, type2, "" + number, name, groupID,
                                isExist);
                    } else if (type2.equals("GetGroupInfoWithMembers.GroupNotFound")) {
                        Toast.makeText(captureActivity, R.string.STRID_081_067, Toast.LENGTH_SHORT).show();
                    }

                }
            }

            // A failed request posts no message; only the dialog and the capture screen are
            // updated.
            @Override
            public void onError(Response<String> response) {
                BaseActivity.hideProDlg();
                if (captureActivity != null) {
                    captureActivity.groupLookUpEnded();
                }
            }
        });
    }

    private void createSyncResultBundleAndNotify(int registerCode, String responseCode, String number, String name, String gid, boolean isExist) {
        // Bundle for the QR lookup result: number arrives as text, and isExist goes under
        // key.group.exist as a boolean.
        Bundle bundle = new Bundle();

        bundle.putString("key.group.number", number);
        bundle.putString("key.group.name", name);
        bundle.putString("key.group.id", gid);

        bundle.putString("key.request.code", responseCode);
        bundle.putBoolean("key.group.exist", isExist);
        notifyProfileSynResult(registerCode, bundle);
    }
}
