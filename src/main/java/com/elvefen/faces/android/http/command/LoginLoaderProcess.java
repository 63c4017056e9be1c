/*
 * Runs the login loading sequence: device sync first, then a profile-list request, then, once
 * profiles arrive, a parallel batch of friend and group commands for each profile id. The
 * constructor locks reconnects and queues the first two commands. handleCommandResponse receives
 * each reply and lets handleGetProfileListResponse store the profiles and pick the current one.
 * That handler can append the parallel batch before the sequence moves on with doNextCommand.
 * Offline-data sync is pushed separately to CommandManager rather than onto this sequence, and
 * handleCommandError clears the remaining queue to abort on non-positive error types.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.entity.nim.MyProfile;
import com.elvefen.faces.android.entity.nim.NIMAccount;
import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.http.HttpUtil;
import com.elvefen.faces.android.http.NIMReqResponse;
import com.elvefen.faces.android.manager.impl.TokenManager;
import com.elvefen.faces.android.manager.message.nim.ProgressUpdateUiMessage;
import com.elvefen.faces.android.manager.nim.CommandManager;
import com.elvefen.faces.android.manager.nim.NIMAccountManager;
import com.elvefen.faces.android.manager.nim.NIMFriendManager;
import com.elvefen.faces.android.manager.nim.NIMProfileManager;
import com.elvefen.faces.android.manager.nim.SyncMessageManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.DateUtil;
import com.elvefen.faces.android.utility.FileLog;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginLoaderProcess extends SequenceCommands{
    
    /**
     * Error type stored on the shared response when handleCommandError aborts the sequence.
     */
    public static final String LOGIN_LOADER_PROCESS_FAIL = "LoginLoaderProcess.Fail";
    
    /**
     * 14 * 24 * 3600 is computed as int (1,209,600), then multiplied by the long 1000L, giving
     * 1,209,600,000 ms without int overflow.
     */
    public static final long TIME_PERIOD = 14 * 24 * 3600 * 1000L; // two weeks
    /**
     * Passed as the first argument of GetProfileList and also used as the step sent to the login
     * progress bar after the profile list is handled.
     */
    public static final int QUANTUM_OF_GET_PROFILE = 10;
    public static final int QUANTUM_OF_SYNC_OFFLINE = 20;
    public static final int TOTAL = 100;

    /**
     * Runs as soon as the object is built: the reconnect lock is set and syncInitFlag is set to 1
     * on the SyncMessageManager singleton. SyncDevices is added before GetProfileList, so it runs
     * first.
     */
    public LoginLoaderProcess() {
        SyncMessageManager.getInstance().setReconnectLock(true);
        SyncMessageManager.getInstance().syncInitFlag = 1;
        SyncDevices syncDevices = new SyncDevices();
        addCommand(syncDevices);
        GetProfileList getProfileList = new GetProfileList(QUANTUM_OF_GET_PROFILE, 0);
        addCommand(getProfileList);
    }
    
    @Override
    protected int doNextCommand() {
        return super.doNextCommand();
    }

    @Override
    protected boolean handleCommandResponse(NIMReqResponse response) {
        
        if (response.getTag() != getCurrentCommand().getTag())
            return false;
        int type = response.getRequestId();
        Print.d(TAG, "LoginLoaderProcess apiType:" + type);
        switch (type) {
        case API_TYPE_SYNC_OFFLINE_DATA:
            Print.d(TAG, "LoginLoaderProcess [API_TYPE_SYNC_OFFLINE_DATA]");
            break;
        case ParallelCommands.PARALLEL_GET_FRIENDS_AND_GROUPS:
            Print.d(TAG, "LoginLoaderProcess [PARALLEL_GET_FRIENDS_AND_GROUPS]");
            break;
        case HttpUiMessage.TYPE_GET_PROFILE_LIST:
            Print.d(TAG, "LoginLoaderProcess [TYPE_GET_PROFILE_LIST]");
            // Runs before doNextCommand below, so any parallel command that addFollowingCommand
            // appends is already queued when the sequence advances.
            handleGetProfileListResponse(response);
            ProgressUpdateUiMessage.sendProgressUpdateMessage(ProgressUpdateUiMessage.LOGIN_HORIZONTAL_PROGRESS, QUANTUM_OF_GET_PROFILE);
            break;
        default:
            break;
        }
        // A null result leaves the previously stored result on reqResponse in place, so the last
        // non-null result is what the sequence reports.
        if(response.getResult() != null)
            reqResponse.setResult(response.getResult());
        doNextCommand();
        return false;
    }

    @Override
    public String getType() {
        return LoginLoaderProcess.class.getSimpleName();
    }
    
    @Override
    protected void beforeCompleteCommand() {
        super.beforeCompleteCommand();
        Print.d(TAG, "LoginLoaderProcess beforeCompleteCommand");
        FileLog.log(TAG, "syncOfflineDatas：全部完成");
        Freepp.getConfig().put("key.need.add.time.for.insert.friend", true);
    }
    
    @Override
    protected void handleCommandError(int type) {
        super.handleCommandError(type);
        if (type > 0) {
            return;
        }
        removeAllCommands();
        reqResponse.setErrorType(LOGIN_LOADER_PROCESS_FAIL);
        doNextCommand();
    }

    /**
     * Parses the reply and branches on its result type. On success it stores each profile and
     * saves the account with a comma-joined id list. It then queues per-profile follow-up
     * commands, or asks for the friend list directly when the array is empty. IndexOutOfRange and
     * Denied abort through handleCommandError, and unknown types do nothing.
     */
    private void handleGetProfileListResponse(NIMReqResponse response) {

        JSONObject jsonObject = new JSONObject();

        // If parsing fails, jsonObject stays empty, so a Success reply then has no "profiles" key
        // and takes the error branch further down.
        try {
            jsonObject = new JSONObject(response.getResult().getValue());
        } catch (JSONException e) {
            Print.e(TAG, "LoginLoaderProcess handleGetProfileListResponse JSONException: " + e.toString());
        }
        Print.d(TAG, "tag : " + response.getTag());

        String resultType = response.getResult().getType();
        switch (resultType) {
        case "GetProfileList.Success":
            if (jsonObject.has("profiles")) {
                
                JSONArray jsonArray = null;
                try {
                    
                    jsonArray = jsonObject.getJSONArray("profiles");
                    Print.e(TAG, "测试profiles:" + jsonArray);
                } catch (JSONException e) {
                    Print.e(TAG, "LoginLoaderProcess handleGetProfileListResponse getJSONArray(\"profiles\") JSONException: " + e.toString());
                }

                NIMAccount account = NIMAccountManager.getInstance().getCurrentAccount();
                // With no current account, the branch exits without reporting an error.
                // handleCommandResponse still advances the sequence, with no profiles stored.
                if (account != null) {
                    Print.e(TAG, "测试创建表");
                    Print.e(TAG, "测试创建表" + account.getAllProfileId());
                } else {
                    Print.toast(account);
                    break;
                }
                
                try {
                    int size = 0;
                    if (jsonArray != null) {
                        size = jsonArray.length();
                    }
                    
                    // the friend list is requested directly only when no profile came back
                    boolean needRequestFriendList;
                    if (size > 0) {
                        String currentIds = "";
                        long currentCreateTime = 0;
                        for (int i = 0; i < size; i++) {

                            // Each profile is built for the current account's uid from its own
                            // array element. A malformed element throws, and the outer catch turns
                            // that into a known error.
                            MyProfile profile = NIMProfileManager.getInstance().buildProfileItem(account.getUid(),
                                    jsonArray.getJSONObject(i));
                            // Only the first profile's personal fields feed the account-wide user
                            // properties.
                            if (i == 0) {
                                Map propertiesMap = Util.generateUserSettingMap(profile.getGender(),
                                        profile.getBirthday(), profile.getInterest(), profile.getEducation(),
                                        profile.getLocale(), profile.getMarriage(), profile.getCompany());
                                NIMAccountManager.getInstance().updateUserProperties(propertiesMap);
                                Freepp.getConfig().put("key.update.account.properties", 1);
                            }

                            NIMProfileManager.getInstance().addProfile(profile);
                            Print.e(TAG, "测试存入数据库文件" + profile);
                            long createTime = profile.getCreateTime();
                            // A create time of 0 marks "none chosen yet", so the earliest profile
                            // wins. For create times 500, 300, 400, the first sets 500, the second
                            // replaces it with 300, and the third is ignored, so the profile
                            // created at 300 becomes current in both the account and the config.
                            if (currentCreateTime == 0 || createTime < currentCreateTime) {
                                currentCreateTime = createTime;
                                account.setProfileId(profile.getPid());
                                Freepp.getConfig().put("key.current.profile.id", profile.getPid());
                            }

                            // No separator is added after the last id, so ids a, b, c give
                            // "a,b,c".
                            if (i == size - 1) {
                                currentIds = currentIds + profile.getPid();
                            } else {
                                currentIds = currentIds + profile.getPid() + ",";
                            }
                        }

                        account.setAllProfileId(currentIds);
                        NIMAccountManager.getInstance().saveAccount(account);
                        Print.e(TAG, "测试保存到数据库");
                        
                        // add the parallel friend/group commands for every profile
                        addFollowingCommand();
                        needRequestFriendList = false;
                    } else {
                        needRequestFriendList = true;
                    }
                    // The friend-list request is skipped when offline; a toast is shown instead.
                    // The service token is refreshed in either case.
                    if (HttpUtil.isInternetAvailable()){
                        if (needRequestFriendList) {
                            Print.e(TAG, "FreePP查询好友");
                            NIMFriendManager.getInstance().requestGetFriendList(Util.getCurrentProfileId());
                        }
                    } else {
                        Print.toast("No Network");
                    }
                    TokenManager.getInstance().updateServiceToken();
                    Print.e(TAG, "FreePP更新serviceToken");
                    
                } catch (Exception e) {
                    e.printStackTrace();
                    handleCommandError(Command.COMMAND_ERROR_KNOWN_ERROR);
                }
            } else {
                handleCommandError(Command.COMMAND_ERROR_KNOWN_ERROR);
            }
            break;
        case "GetProfileList.IndexOutOfRange":
            // The total is only logged; a missing "total" key is logged and does not stop the
            // error handling below.
            try {
                Print.d(TAG, "LoginLoaderProcess profileList total : " + jsonObject.getInt("total"));
            } catch (JSONException e) {
                Print.e(TAG, "LoginLoaderProcess handleGetProfileListResponse getInt(\"total\") JSONException: " + e.toString());
            }
            handleCommandError(Command.COMMAND_ERROR_KNOWN_ERROR);
            Print.toast(resultType);
            break;
        case "GetProfileList.Denied":
            handleCommandError(Command.COMMAND_ERROR_KNOWN_ERROR);
            Print.toast(resultType);
            break;
        default:
            break;
        }
    }
    
    /**
     * An empty id list returns before either the parallel batch or the offline sync is created.
     * Otherwise there is one GetFriendsAndGroupsCommands per profile id, grouped into a single
     * SimpleParallelCommands that is added to this sequence.
     */
    private void addFollowingCommand() {
        NIMAccount currentAccount = NIMAccountManager.getInstance().getCurrentAccount();
        Object[] objects = currentAccount.getProfileIdList().toArray();
        if (objects.length == 0)
            return;
        // 并行分支
        List cmdList = new ArrayList<>();
        for (Object id2use : objects) {
            cmdList.add(new GetFriendsAndGroupsCommands(id2use.toString()));
        }
        if (cmdList.size() > 0) {
            Print.d(TAG, "parallelGetFriendsAndGroups cmdList size:" + cmdList.size());
            SimpleParallelCommands parallelCmd = new SimpleParallelCommands(ParallelCommands.PARALLEL_GET_FRIENDS_AND_GROUPS,
                    cmdList);
            addCommand(parallelCmd);
        }
        // 同步离线数据
        long curTimeStamp = System.currentTimeMillis();
        // With dayNumber at 0, both time arguments of SyncOfflineDatas come from the same instant.
        long dayNumber = 0L;
        SyncOfflineDatas syncOfflineDatasForLoop = new SyncOfflineDatas(objects, DateUtil.convertTimestampToTime(curTimeStamp), DateUtil.convertTimestampToTime(curTimeStamp - dayNumber));
        // The sync command goes to CommandManager, not to this sequence, so its progress does not
        // hold up or get cleared by this sequence.
        CommandManager.getInstance().pushCommand(syncOfflineDatasForLoop);
    }

    @Override
    public int getApiType() {
        return API_TYPE_LOGIN_LOADER_PROCESS;
    }

}
