/*
 * Loads one group's details and keeps local group data in step with the server, as a queue of
 * commands run one after another. The group-info reply stores the group and queues a member-list
 * request when one was asked for or when the stored member count differs from the server's number.
 * The member reply reconciles stored member settings and queues one parallel lookup for members
 * with no known profile or device. Each handler ends with doNextCommand so the queue advances, and
 * at completion a group icon is drawn if none is saved and the gid is handed back. ProfileCache is
 * static and shared by every instance.
 */
package com.elvefen.faces.android.http.command;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.elvefen.faces.android.entity.nim.BaseDevice;
import com.elvefen.faces.android.entity.nim.BaseProfile;
import com.elvefen.faces.android.entity.nim.Group;
import com.elvefen.faces.android.entity.nim.GroupMemberProfile;
import com.elvefen.faces.android.entity.nim.GroupMemberSetting;
import com.elvefen.faces.android.http.HttpUtil;
import com.elvefen.faces.android.http.NIMReqResponse;
import com.elvefen.faces.android.manager.message.nim.GroupUiMessage;
import com.elvefen.faces.android.manager.nim.AvatarManager;
import com.elvefen.faces.android.manager.nim.DeviceManager;
import com.elvefen.faces.android.manager.nim.GroupManager;
import com.elvefen.faces.android.manager.nim.MessageManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.utility.ImageUtil;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.Util;

import java.io.File;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestGetGroup extends GroupCommands
{
    /**
     * Lazily created singleton holding a pid-to-profile map; because the map is static, a profile
     * found while loading one group is a cache hit when later groups list the same member. Entries
     * are added only by checkGroupMember, and only for profiles with a non-empty pid; clearAll is
     * the only removal shown.
     */
    static class ProfileCache
    {
        private static ProfileCache _instance;
        private static Map<String, BaseProfile> profileCacheMap;

        /**
         * Replaces the static map, but runs only once, from getInstance while _instance is still
         * null.
         */
        private ProfileCache()
        {
            profileCacheMap = new HashMap<String, BaseProfile>();
        }

        /**
         * Creates the instance on first use; later calls return the same object.
         */
        public static ProfileCache getInstance()
        {
            if (_instance == null)
            {
                _instance = new ProfileCache();
            }
            return _instance;
        }

        public void put(String key, BaseProfile profile)
        {
            profileCacheMap.put(key, profile);
        }

        public BaseProfile get(String key)
        {
            return profileCacheMap.get(key);
        }

        public void clearAll()
        {
            profileCacheMap.clear();
        }
    }

    /**
     * 获得当群详情的请求
     */
    private class RequestGetGroupInfo extends GetGroupInfo
    {
        /**
         * isNeedGetMember goes to the base request; handleGetGroupInfoResponse later reads an
         * "is_need_get_member" flag from the reply's transmission map to decide on the member
         * fetch.
         */
        public RequestGetGroupInfo(String pid, String gid,
                boolean isNeedGetMember)
        {
            super(pid, gid, isNeedGetMember);
        }

        /**
         * Returns the constant that handleCommandResponse matches against the request id to route
         * this reply.
         */
        @Override
        public int getApiType()
        {
            return COMMANDS_GET_GROUP_INFO;
        }
    }

    /**
     * 获取群成员的列表
     */
    private class RequestGetGroupMembers extends GetGroupMember
    {
        /**
         * numberAllowed receives the group size from the info reply, 100 when the server sends no
         * "number".
         */
        public RequestGetGroupMembers(String pid, String gid,
                int numberAllowed)
        {
            super(pid, gid, numberAllowed);
        }

        @Override
        public int getApiType()
        {
            return COMMANDS_GET_GROUP_MEMBERS;
        }
    }

    /**
     * gid and pid are the group and the current user; beforeCompleteCommand and processGroupIcons
     * read them, while the response handlers use values carried in each reply instead.
     */
    private String gid;
    private String pid;
    /**
     * When false, the map handed back at completion stays empty, so no gid reaches the callback.
     */
    private boolean doCallback = true;

    /**
     * Info request only, with callback on; members are still fetched if the stored member count
     * does not match the server's.
     */
    public RequestGetGroup(String pid, String gid)
    {
        this.pid = pid;
        this.gid = gid;
        addCommand(new RequestGetGroupInfo(pid, gid, false));
    }

    public RequestGetGroup(String pid, String gid, boolean doCallback,
            boolean isNeedGetMember)
    {
        this.pid = pid;
        this.gid = gid;
        this.doCallback = doCallback;
        addCommand(new RequestGetGroupInfo(pid, gid, isNeedGetMember));
    }

    @Override
    public int getApiType()
    {
        return REQUEST_GET_GROUP;
    }

    /**
     * Draws the icon before the response is filled in. The transmission map is always set, and it
     * holds "gid" only when doCallback is true. The base class runs last.
     */
    @Override
    protected void beforeCompleteCommand()
    {
        processGroupIcons();
        reqResponse.setPid(pid);
        Map<String, Object> returnMap = new HashMap<String, Object>();
        if (doCallback)
        {
            returnMap.put("gid", gid);
        }
        reqResponse.setTransmissionValue(returnMap);
        super.beforeCompleteCommand();
    }

    /**
     * Returns at once when a thumbnail file already exists at the gid's avatar path. Otherwise it
     * composes an icon from the member pids that GroupManager currently holds and the admin pid,
     * writes it to that path and drops the image loader's cached copy, so the new file is shown
     * instead of a stale image.
     */
    private void processGroupIcons()
    {
        Print.d(TAG, "[processGroupIcon]" + gid);

        String iconPath = AvatarManager.getAvatarThumbPath(gid);
        if (new File(iconPath).exists())
        {
            Print.d(TAG, "[processGroupIcon]Already exist");
            return;
        }

        // 获取群组的成员信息
        List<BaseProfile> gmps = GroupManager.getInstance().getGroupMembers(
                gid);
        List<String> pidList = new ArrayList<String>();
        for (BaseProfile gmp : gmps)
        {
            pidList.add(gmp.getPid());
        }

        // 获取群组的群主
        Map<String, Group> groups = GroupManager.getInstance().getGroups(pid);
        Group group = groups.get(gid);
        // A group missing from the user's group map gives an empty owner pid rather than a null.
        String ownerPid = group == null ? "" : group.getAdminPid();

        Drawable d = AvatarManager.getInstance().createGroupIcon(
                Freepp.context, pid, ownerPid, pidList);
        Bitmap b = ImageUtil.drawableToBitmap(d);

        ImageUtil.saveBitmap(AvatarManager.getAvatarThumbPath(gid), b, true);
        ImageUtil.cleanImageLoaderCache("file://"
                + AvatarManager.getAvatarThumbPath(gid));

        // The bitmap is recycled only after it has been saved, because the saved file is all that
        // is kept.
        if (b != null)
        {
            if (!b.isRecycled())
            {
                b.recycle();
            }
        }
    }

    /**
     * Ignores replies whose tag is not the current command's tag, so late replies from earlier
     * commands are dropped. The request id picks the handler, and a finished parallel profile
     * search only advances the queue. Returns false on every path.
     */
    @Override
    protected boolean handleCommandResponse(NIMReqResponse response)
    {
        int cmdTag = response.getTag();
        int cmd = Integer.valueOf(response.getRequestId());
        if (getCurrentCommand() != null && cmdTag == getCurrentCommand().getTag())
        {
            switch (cmd)
            {
                case COMMANDS_GET_GROUP_INFO:
                    Print.d(TAG, "[COMMANDS_GET_GROUP_INFO]");
                    handleGetGroupInfoResponse(response);
                    break;
                case COMMANDS_GET_GROUP_MEMBERS:
                    Print.d(TAG, "[COMMANDS_GET_GROUP_MEMBERS]");
                    handleGetGroupMemberResponse(response);
                    break;
                case ParallelCommands.PARALLEL_SEARCH_PROFILES:
                    Print.d(TAG, "[PARALLEL_SEARCH_PROFILES]");
                    doNextCommand();
                    break;
                default:
                    break;
            }

            return false;
        }
        return false;
    }

    /**
     * gid and pid here come from the reply's transmission map and shadow the fields. An empty or
     * null value counts as a timeout: the progress dialog is hidden and a toast is shown. Whatever
     * happens, including an exception, doNextCommand runs once at the end.
     */
    private void handleGetGroupInfoResponse(NIMReqResponse response)
    {
        try
        {
            String responseType = response.getResult().getType();
            String gid = (String) response.getTransmissionValue().get("gid");
            String pid = (String) response.getTransmissionValue().get("pid");
            boolean isNeedGetMember = (Boolean) response.getTransmissionValue()
                    .get("is_need_get_member");

            if (response.getResult().getValue() == null
                    || "".equals(response.getResult().getValue()))
            {
                Print.d(TAG, "获取群组详情异常");
                BaseActivity.hideProDlg();
                Print.toast("Timeout Error");
            }
            else
            {
                switch (responseType)
                {
                    case "GetGroupInfo.Success":
                        // Network availability is checked when the reply is handled; if it is
                        // down, nothing is stored or queued and only a toast is shown.
                        if (HttpUtil.isInternetAvailable())
                        {
                            JSONObject value = new JSONObject(response
                                    .getResult().getValue());

                            GroupManager.getInstance()
                                    .buildAndAddGroupItemForGetGroupInfo(value,
                                            pid, gid);

                            // 如果该群组没有指定群多人数我们默认设置为100人
                            int size = 100;
                            // Server size wins over the default of 100; for example "number": 12
                            // makes size 12.
                            if (value.has("number"))
                            {
                                size = value.getInt("number");
                            }

                            Map<String, GroupMemberSetting> settingMap = GroupManager
                                    .getInstance().getCurrentGroupMemberSettingsByGid(
                                            gid);

                            // Forces a member fetch when the stored settings disagree with the
                            // server. For example, with 10 stored settings and number 12, 10 != 12
                            // sets the flag. A null map or an empty one (size 0) never forces it,
                            // so a group with no stored members is not refreshed here.
                            if (!isNeedGetMember && null != settingMap)
                            {
                                int settingSize = settingMap.size();
                                if (settingSize != 0 && size != settingSize)
                                {
                                    isNeedGetMember = true;
                                }
                            }

                            if (isNeedGetMember)
                            {
                                // 获取群组的群组成员
                                addCommand(new RequestGetGroupMembers(pid, gid,
                                        size));
                            }

                            // The UI is told the info loaded before any member list arrives.
                            createSyncResultBundleAndNotify(
                                    GroupUiMessage.MSG_GET_GROUP_INFO_WHAT, responseType);
                        }
                        else
                        {
                            Print.toastForHttpCallback(responseType,
                                    "No Network");
                        }
                        break;
                    case "GetGroupInfo.PrivateGroup":
                    case "GetGroupInfo.Denied":
                    case "GetGroupInfo.GroupNotFound":
                    default:
                        // Every type other than Success lands here, including the three named
                        // ones. Messages for gid and pid are deleted only when querySingleConv
                        // finds no conversation, and the unread count is recomputed after that.
                        if (null == MessageManager.getInstance().querySingleConv(gid, pid))
                        {
                            MessageManager.getInstance().getMessageDao().deleteMsgsByConvId(gid, pid);
                        }
                        MessageManager.getInstance().notifyUpdateAllUnreadMsgCount();
                        createSyncResultBundleAndNotify(GroupUiMessage.MSG_GET_GROUP_INFO_WHAT,
                                responseType);
                        Print.toastForHttpCallback(responseType,
                                "GetGroupInfo");
                        break;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // A parse or cast failure is reported through the server-error path under the same UI
            // message, and then doNextCommand still runs.
            checkServerErrorAndSendMessage(GroupUiMessage.MSG_GET_GROUP_INFO_WHAT,
                    response.getResult(), "GetGroupInfo");
        }
        doNextCommand();
    }

    /**
     * pid comes from response.getPid() and gid from the transmission map. Entries are turned into
     * strings, and empty ones are skipped. getGroupCommand runs for each entry inside the loop, so
     * its local writes (member records and settings) happen before the check that the user is
     * still a member.
     */
    private void handleGetGroupMemberResponse(NIMReqResponse response)
    {
        try
        {
            String responseType = response.getResult().getType();
            String pid = response.getPid();
            String gid = (String) response.getTransmissionValue().get("gid");
            if (response.getResult().getValue() == null
                    || "".equals(response.getResult().getValue()))
            {
                Print.d(TAG, "添加群组的成员数量请求异常处理");
                BaseActivity.hideProDlg();
                Print.toast("Timeout Error");
            }
            else
            {
                switch (responseType)
                {
                    case "GetGroupMember.Success":
                        JSONObject jsonObject = new JSONObject(response
                                .getResult().getValue());
                        Print.d(TAG, "[COMMANDS_GET_GROUP_MEMBERS]"
                                + jsonObject.toString());
                        if (jsonObject.has("memberList")) // 取得群组成员列表
                        {
                            JSONArray memberList = jsonObject
                                    .getJSONArray("memberList");

                            // The set collects the member pids used both for the membership check
                            // and for pruning stored settings.
                            Set<String> groupMemberPidList = new HashSet<String>();
                            List<Command> commandList = new ArrayList<Command>();
                            for (int i = 0; i < memberList.length(); ++i)
                            {
                                String memberPid = memberList.get(i)
                                        .toString();
                                if (!TextUtils.isEmpty(memberPid))
                                {
                                    // 创建群组成员ID列表
                                    groupMemberPidList.add(memberPid);

                                    Command command = getGroupCommand(
                                            memberPid, pid);
                                    if (command != null)
                                    {
                                        commandList.add(command);
                                    }
                                }
                            }
                            // 判断我是否在群组成员里，如果不存在则抛弃
                            // 群组以及该群组下的信息都删除
                            if (!groupMemberPidList.contains(pid))
                            {
                                // Current user not listed: the member details for every listed pid
                                // and the group row are deleted, and the lookups already built are
                                // dropped, so nothing more is fetched for this group.
                                List<String> pids = new ArrayList<String>();
                                pids.addAll(groupMemberPidList);
                                // 删除群组成员详情信息以及该群组
                                GroupManager.getInstance().deleteMember(pids,
                                        gid);
                                GroupManager.getInstance().getGroupDao()
                                        .deleteGroup(gid, pid);
                                commandList.clear();
                            }
                            else
                            {
                                // The stored settings' key set is compared with the server's pid
                                // set so that settings for members who left are removed.
                                ConcurrentHashMap<String, GroupMemberSetting> groupMemberList = GroupManager
                                        .getInstance().getGroupMemberDao()
                                        .getGroupMembersByMyGid(gid);
                                // 删除不是群组内的成员
                                GroupManager
                                        .getInstance()
                                        .checkAndDeleteGroupMemberSetting(
                                                groupMemberPidList, gid,
                                                ((AbstractMap<String, GroupMemberSetting>) groupMemberList).keySet());

                                // The parallel lookup is queued only when some member needs one;
                                // its reply arrives as PARALLEL_SEARCH_PROFILES, which just
                                // advances the queue.
                                if (commandList.size() > 0)
                                {
                                    addCommand(new ParallelSearchProfiles(
                                            commandList));
                                }
                            }
                        }
                        break;
                    // Error types only toast, and stored group data is left as it was.
                    case "GetGroupMember.MemberOnly":
                    case "GetGroupMember.Denied":
                    case "GetGroupMember.GroupNotFound":
                    default:
                        Print.d(TAG, "[GET_GROUP_MEMBER_ERROR]");
                        Print.toastForHttpCallback(responseType,
                                "GetGroupMember");
                        break;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // On an exception, MessageManager is called with all null arguments before the queue
            // advances.
            MessageManager.getInstance().handleGetGroupMemberResponse(null, null, null);
        }

        doNextCommand();
    }

    /**
     * Looks in ProfileCache first and then asks GroupManager. A profile with a non-empty pid is
     * cached, stored as a group member under the gid field, and null is returned. Otherwise a
     * search command is returned for the caller to batch into the parallel lookup.
     */
    private Command checkGroupMember(String memberPid, String pid)
    {
        GroupMemberSetting setting = new GroupMemberSetting(memberPid, gid);
        BaseProfile profile = ProfileCache.getInstance().get(memberPid);
        if (profile == null)
        {
            profile = GroupManager.getInstance().checkMemberProfileExist(
                    memberPid, gid);
        }
        else
        {
            Print.d(TAG, "[CheckMemberProfile]HIT from Cache");
        }

        if (profile != null && !TextUtils.isEmpty(profile.getPid()))
        {
            ProfileCache.getInstance().put(memberPid, profile);
            GroupMemberProfile groupMemberProfile = new GroupMemberProfile(setting,
                    profile);
            GroupManager.getInstance().addGroupMember(groupMemberProfile);
        }
        else
        {
            Print.d(TAG, "[SearchProfile]" + memberPid);
            BaseProfile baseProfile = new BaseProfile();
            baseProfile.setPid(memberPid);
            // The search carries the user's pid, the member pid, gid and
            // REQUEST_SEARCH_GROUP_MEMBER.
            SearchProfileByPidTool searchProfileByPidTool = new SearchProfileByPidTool(
                    pid, 1, 0, memberPid, gid, "", 0L, REQUEST_SEARCH_GROUP_MEMBER);
            return searchProfileByPidTool;
        }
        return null;
    }

    /**
     * The member setting is inserted whether or not the device is known. A GetRobotInfo command is
     * returned only when DeviceManager has no entry for this pid.
     */
    private Command checkGroupRobot(String memberPid, String gid)
    {
        GroupMemberSetting setting = new GroupMemberSetting(memberPid, gid);
        BaseDevice robot = DeviceManager.getInstance().getRobot(memberPid);
        GroupManager.getInstance().getGroupMemberDao()
                .insertGroupMemberSetting(setting);
        if (robot == null)
        {
            Print.d(TAG, "[GetRobotInfo]" + memberPid);
            GetRobotInfo getRobotInfo = new GetRobotInfo(memberPid);
            return getRobotInfo;
        }
        return null;
    }

    /**
     * Branches on the ID type from Util.getIDType. Two types go through the profile check, one
     * through the device check, and any other type returns null, so that member counts toward
     * membership but gets no lookup.
     */
    public Command getGroupCommand(String memberPid, String pid)
    {
        int idType = Util.getIDType(memberPid);
        Print.d(TAG, "[COMMANDS_GET_GROUP_MEMBERS]pid=" + pid
                + ", memberPid=" + memberPid + ", memberIDType=" + idType
                + ", gid=" + gid);
        switch (idType)
        {
            case 5:
            case 23:
            {
                return checkGroupMember(memberPid, pid);
            }
            case 13:
                return checkGroupRobot(memberPid, gid);
        }
        return null;
    }
}
