/*
 * Keeps the local record of bound devices, their robots and each robot's components, and runs the
 * server requests and push messages that change that record. Each request method builds a Command,
 * queues it on CommandManager and records it in mRequestCommandMap by tag. callBackListener
 * accepts only responses whose tag is still in that map and routes them by request id to a
 * handler. The handler parses the JSON, writes the DAOs and notifies the UI through
 * DevicePushMessage. Push batches enter through processMsgs and split into user events (binding
 * added or removed, settings) and signal events (command acks and results). Property commands go
 * over the websocket daemon, and each one races a timeout thread so the UI receives either a
 * result or a NO_RESPONSE error, never both.
 */
package com.elvefen.faces.android.manager.nim;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.bean.LiveStremBean;
import com.elvefen.faces.android.bean.MessageMenu.ReviceBean;
import com.elvefen.faces.android.bean.MessageMenu.SendBean;
import com.elvefen.faces.android.db.nimdao.ComponentDao;
import com.elvefen.faces.android.db.nimdao.DeviceDao;
import com.elvefen.faces.android.db.nimdao.DeviceDataDao;
import com.elvefen.faces.android.db.nimdao.DeviceRobotMappingDao;
import com.elvefen.faces.android.db.nimdao.ModelAgentMappingDao;
import com.elvefen.faces.android.db.nimdao.RobotDao;
import com.elvefen.faces.android.entity.component.BaseComponent;
import com.elvefen.faces.android.entity.component.BaseComponents;
import com.elvefen.faces.android.entity.component.ButtonComponent;
import com.elvefen.faces.android.entity.component.CameraComponents;
import com.elvefen.faces.android.entity.component.SwitchComponent;
import com.elvefen.faces.android.entity.nim.AgentProfile;
import com.elvefen.faces.android.entity.nim.BaseDevice;
import com.elvefen.faces.android.entity.nim.BaseProfile;
import com.elvefen.faces.android.entity.nim.BaseRobot;
import com.elvefen.faces.android.entity.nim.MessageOfText;
import com.elvefen.faces.android.entity.nim.RobotMenu;
import com.elvefen.faces.android.entity.nim.SimpleDevice;
import com.elvefen.faces.android.entity.nim.WifiParam;
import com.elvefen.faces.android.entity.nim.ZmerDevice;
import com.elvefen.faces.android.entity.nim.ZmerRobot;
import com.elvefen.faces.android.entity.nim.menu.SimpleMenuAction;
import com.elvefen.faces.android.entity.propcommand.BasePropCommand;
import com.elvefen.faces.android.entity.propcommand.ButtonPropCommand;
import com.elvefen.faces.android.entity.propcommand.SwitchPropCommand;
import com.elvefen.faces.android.http.HttpApi;
import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.http.HttpUtil;
import com.elvefen.faces.android.http.NIMHttpCallbackListener;
import com.elvefen.faces.android.http.NIMReqResponse;
import com.elvefen.faces.android.http.ProcessMessageListener;
import com.elvefen.faces.android.http.command.Command;
import com.elvefen.faces.android.http.command.Commands;
import com.elvefen.faces.android.http.command.FetchWifiPwd;
import com.elvefen.faces.android.http.command.GetAgentInfo;
import com.elvefen.faces.android.http.command.GetAvailableAgents;
import com.elvefen.faces.android.http.command.GetDevLiveStream;
import com.elvefen.faces.android.http.command.GetDeviceInfo;
import com.elvefen.faces.android.http.command.GetDeviceInfoAndRobotSequentially;
import com.elvefen.faces.android.http.command.GetDeviceList;
import com.elvefen.faces.android.http.command.GetGroupMenuInfo;
import com.elvefen.faces.android.http.command.GetMenu;
import com.elvefen.faces.android.http.command.GetRecommendAgents;
import com.elvefen.faces.android.http.command.GetRobotInfo;
import com.elvefen.faces.android.http.command.GetRobotInfoForMemberJoin;
import com.elvefen.faces.android.http.command.PollingDevices;
import com.elvefen.faces.android.http.command.RemoveDevice;
import com.elvefen.faces.android.http.command.SetDevLiveStream;
import com.elvefen.faces.android.http.command.StoreWifiPwd;
import com.elvefen.faces.android.http.command.SyncDevices;
import com.elvefen.faces.android.manager.JscManager;
import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.manager.message.nim.DevicePushMessage;
import com.elvefen.faces.android.push.message.AddDeviceBinding;
import com.elvefen.faces.android.push.message.DeviceSettingNotify;
import com.elvefen.faces.android.push.message.PushMessage;
import com.elvefen.faces.android.push.message.RemoveDeviceBinding;
import com.elvefen.faces.android.push.message.RxSignal;
import com.elvefen.faces.android.push.service.WebSocketOperateMessage;
import com.elvefen.faces.android.push.service.WebSocketOperator;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.system.SystemInfo;
import com.elvefen.faces.android.ui.mms.MsgListActivity;
import com.elvefen.faces.android.ui.mms.mass.MassActivity;
import com.elvefen.faces.android.ui.notification.NotificationReceiver;
import com.elvefen.faces.android.ui.smartconfig.DetailActivity;
import com.elvefen.faces.android.utility.FileLog;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.Util;
import com.elvefen.faces.android.utility.nim.NIMDeviceUtil;
import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements NIMHttpCallbackListener so request results arrive in callBackListener, and
 * ProcessMessageListener so push batches arrive in processMsgs. All state lives in the single
 * instance returned by getInstance.
 */
public class DeviceManager implements NIMHttpCallbackListener, ProcessMessageListener {
    public static final String KEY_TITLE = "title";
    public static final String KEY_URL = "url";
    private static final String TAG = DeviceManager.class.getSimpleName();
    /**
     * Created eagerly when the class loads, and the constructor is private, so every caller shares
     * the same maps, DAOs and polling fields.
     */
    private static DeviceManager ourInstance = new DeviceManager();
    /**
     * A result whose type equals this string is forwarded as a success by processReceivedRlt.
     * Every other result type for a tracked tag is reported as EXECUTE_FAILED.
     */
    private static final String PROP_COMMAND_SUCCESS = "PropCommand.Success";
    /**
     * 10 * 1000 * 2 = 20000 ms, so a property command that gets no "rlt" signal within 20 seconds
     * is reported as PropCommandError.NO_RESPONSE.
     */
    private static final int PROP_COMMAND_TIMEOUT = 10 * 1000 * 2;

    /**
     * The DAOs are created once with the singleton and reached through the getters below, so every
     * caller reads and writes through the same objects.
     */
    private DeviceDao mDeviceDao = new DeviceDao();
    private RobotDao mRobotDao = new RobotDao();
    private DeviceRobotMappingDao mDeviceRobotMappingDao = new DeviceRobotMappingDao();
    /**
     * Holds the last accepted detection time in milliseconds for each device id, for
     * checkScanedDevice. It lives only in memory, so it starts empty whenever the process starts.
     */
    private Map<String, Long> mDeviceDetectRecordMap = new HashMap<>();
    private DeviceDataDao mDeviceDataDao = new DeviceDataDao();
    private ComponentDao mComponentDao = new ComponentDao();
    private ModelAgentMappingDao mModelAgentMappingDao = new ModelAgentMappingDao();

    /**
     * The thread started by pollingDevice. stopPollingDevice interrupts it, which ends its loop.
     */
    private Thread mPollingThread;

    /**
     * Subscribed to "NIM_DEVICE_TOPIC" while polling runs, and set back to null by
     * stopPollingDevice.
     */
    private DeviceCallbackHandler mDeviceCallbackHandler;
    /**
     * Commands still waiting for a response, keyed by tag. callBackListener drops any response
     * whose tag is missing here and removes the tag on the first response, so each request is
     * handled at most once.
     */
    private Map<Integer, Command> mRequestCommandMap = new HashMap<>();
    /**
     * The type name of each property command in flight, keyed by the command's tag. It is filled
     * by insertPropCommandName and cleared by removePropCommandName together with
     * mPropCommandStatus.
     */
    private Map<Integer, String> mPropCommandNameMap = new HashMap<>();
    /**
     * Per-tag flags that decide whether the result signal or the timeout reports first. Entries
     * are added only alongside a name in insertPropCommandName.
     */
    private Map<Integer, PropCommandStatus> mPropCommandStatus = new HashMap<>();

    public static DeviceManager getInstance() {
        return ourInstance;
    }

    private DeviceManager() {
    }

    public DeviceDao getDeviceDao() {
        return mDeviceDao;
    }

    public RobotDao getRobotDao() {
        return mRobotDao;
    }

    public DeviceRobotMappingDao getDeviceRobotMappingDao() {
        return mDeviceRobotMappingDao;
    }

    public DeviceDataDao getDeviceDataDao() {
        return mDeviceDataDao;
    }

    public ModelAgentMappingDao getModelAgentMappingDao() {
        return mModelAgentMappingDao;
    }

    /**
     * Stores the flag in the persisted config. Binding changes and successful polling set it to
     * true; a sync response sets it to false.
     */
    public void setIsDeviceListChanged(boolean isChanged) {
        Freepp.getConfig().put("key.is.device.list.changed", isChanged);
    }

    /**
     * Defaults to true when the key was never stored, so the first read on a fresh install reports
     * the list as changed.
     */
    public boolean isDeviceListChanged() {
        return Freepp.getConfig().getBoolean("key.is.device.list.changed", true);
    }

    /***********************************************************************************************
     *
     * DEVICE DATA ACCESS
     *
     **********************************************************************************************/
    public List<BaseDevice> getDeviceListWithRobot() {
        // Loads every stored device, then appends robots found through the device-robot mapping.
        // Robots are added to each device's existing list rather than replacing it. queryRobot's
        // result is added without a check, whereas getRobot treats a null from it as "no robot".
        List<BaseDevice> deviceList = new ArrayList<>();
        deviceList.addAll(getDeviceDao().queryAllDevices().values());
        for (BaseDevice device : deviceList) {
            for (String robotId : getDeviceRobotMappingDao().queryRobotIdsByDeviceId(device.getDid())) {
                BaseRobot robot = getRobotDao().queryRobot(robotId);
                device.getRobotList().add(robot);
            }
        }
        return deviceList;
    }

    /**
     * Each device arrives with its robots already attached by getDeviceListWithRobot, keyed by
     * did.
     */
    public Map<String, BaseDevice> getDeviceMapWithDeviceId() {
        Map<String, BaseDevice> deviceMap = new HashMap<>();
        for (BaseDevice device : getDeviceListWithRobot()) {
            deviceMap.put(device.getDid(), device);
        }
        return deviceMap;
    }

    /**
     * Keys each device by its main robot's rid. Devices without a main robot are left out. If two
     * devices share a main robot id, the one iterated last stays in the map.
     */
    public Map<String, BaseDevice> getDeviceMapWithRobotId() {
        Map<String, BaseDevice> deviceMap = new HashMap<>();
        for (BaseDevice device : getDeviceListWithRobot()) {
            BaseRobot robot = device.getMainRobot();
            if (robot != null) {
                deviceMap.put(robot.getRid(), device);
            }
        }
        return deviceMap;
    }

    public BaseDevice getDevice(String deviceId) {
        // Returns null for an unknown device id. Unlike getDeviceListWithRobot, it replaces the
        // device's robot list with a fresh one, and a null or empty mapping result leaves that
        // list empty.
        BaseDevice device = getDeviceDao().queryDevice(deviceId);
        if (device == null) {
            return null;
        }
        List<String> robotsIds = getDeviceRobotMappingDao().queryRobotIdsByDeviceId(device.getDid());
        List<BaseRobot> robotList = new ArrayList<>();
        if (robotsIds != null && !robotsIds.isEmpty()) {
            for (String robotId : robotsIds) {
                robotList.add(getRobotDao().queryRobot(robotId));
            }
        }
        device.setRobotList(robotList);
        return device;
    }

    /**
     * 由于旧版设备聊天界面也使用了设备接口, 这里配合走旧版设备逻辑, 返回设备为SimpleDevice.
     */
    public BaseDevice getRobot(String robotId) {
        // Wraps one stored robot in a SimpleDevice whose did is taken from the mapping table.
        // getRobotName and getRobotType read the robot back through getMainRobot.
        BaseRobot robot = getRobotDao().queryRobot(robotId);
        if (robot == null) {
            return null;
        }
        SimpleDevice device = new SimpleDevice(robot);
        device.setDid(getDeviceRobotMappingDao().getMappingDeviceIdByRobotId(robotId));
        return device;
    }

    /**
     * Lists every stored robot, whether or not any device maps to it.
     */
    public List<String> getAllRobotIds() {
        List<String> allRobotIds = new ArrayList<>();
        for (BaseRobot robot : mRobotDao.queryAllRobots().values()) {
            allRobotIds.add(robot.getRid());
        }
        return allRobotIds;
    }

    public String getRobotName(String robotId, String defaultName) {
        // Falls back to defaultName when the robot id is unknown or the wrapper has no main robot.
        BaseDevice base = getRobot(robotId);
        return base != null && base.getMainRobot() != null ? base.getMainRobot().getName() : defaultName;
    }

    public String getRobotType(String robotId) {
        // Falls back to RobotModel.MODEL_UNKNOWN under the same conditions as getRobotName.
        BaseDevice base = getRobot(robotId);
        return base != null && base.getMainRobot() != null ? base.getMainRobot().getType() : RobotModel.MODEL_UNKNOWN;
    }

    public boolean isRobotExist(String robotId) {
        return getRobotDao().isRobotExist(robotId);
    }

    /**
     * For each id, deletes the device row, its device data and every device-robot mapping. Robot
     * rows and component rows are kept. No change flag is set and no UI message is sent here,
     * unlike in processReceivedRemoveDeviceBinding.
     */
    public void removeAllInfoAboutDevices(List<String> deviceIdList) {
        for (String deviceId : deviceIdList) {
            getDeviceDao().deleteDevice(deviceId);
            getDeviceDataDao().deleteData(deviceId);
            for (String robotId : getDeviceRobotMappingDao().queryRobotIdsByDeviceId(deviceId)) {
                getDeviceRobotMappingDao().delete(deviceId, robotId);
            }
        }
    }

    public List<BaseDevice> getDeviceListByGroupId(String groupId) {
        List<BaseDevice> deviceList = new ArrayList<>();
        // Group member keys are treated as profile ids. Only ids of the robot id type become
        // devices, and each goes through getRobot, so a member robot not in the local robot table
        // is skipped.
        Map<String, ?> members = GroupManager.getInstance().getGroupMemberDao().getGroupMembersByMyGid(groupId);
        List<String> profileIds = new ArrayList<>(members.keySet());
        for (String profileId : profileIds) {
            int type = Util.getIDType(profileId);
            // 13 is the robot id type
            if (type == 13) {
                // The SimpleDevice wrapper from getRobot carries the mapped did, if any, next to
                // the robot.
                BaseDevice device = DeviceManager.getInstance().getRobot(profileId);
                if (device != null) {
                    deviceList.add(device);
                }
            }

        }
        return deviceList;
    }
    public List<BaseDevice> getZmerListByGroupId(String groupId) {
        List<BaseDevice> deviceList = new ArrayList<>();
        // Same group scan as getDeviceListByGroupId, narrowed to robots whose type equals
        // RobotModel.MODEL_ZMER.
        Map<String, ?> members = GroupManager.getInstance().getGroupMemberDao().getGroupMembersByMyGid(groupId);
        List<String> profileIds = new ArrayList<>(members.keySet());
        for (String profileId : profileIds) {
            int type = Util.getIDType(profileId);
            if (type == 13) {
                BaseDevice device = DeviceManager.getInstance().getRobot(profileId);
                if (device != null  && TextUtils.equals(RobotModel.MODEL_ZMER, device.getMainRobot().getType())) {
                        deviceList.add(device);
                }
            }

        }
        return deviceList;
    }

    public List<BaseDevice> getBuzziListByGroupId(String groupId) {
        List<BaseDevice> deviceList = new ArrayList<>();
        // Same group scan as getDeviceListByGroupId, narrowed to robots whose type equals
        // RobotModel.MODEL_BUZZI.
        Map<String, ?> members = GroupManager.getInstance().getGroupMemberDao().getGroupMembersByMyGid(groupId);
        List<String> profileIds = new ArrayList<>(members.keySet());
        for (String profileId : profileIds) {
            int type = Util.getIDType(profileId);
            if (type == 13) {
                BaseDevice device = DeviceManager.getInstance().getRobot(profileId);
                if (device != null  && TextUtils.equals(RobotModel.MODEL_BUZZI, device.getMainRobot().getType())) {
                        deviceList.add(device);
                }
            }

        }
        return deviceList;
    }

    public String getAgidByModel(String modelId) {
        // The mapping from model to agid is written by handleGetRobotInfoResponse when a robot
        // info result carries an agid.
        return getModelAgentMappingDao().getMappingAgidByModel(modelId);
    }

    public String getAgidByRid(String robotId) {
        return getModelAgentMappingDao().getMappingAgidByRid(robotId);
    }

    public void updateRobots() {
        // Sends at most one robot info request per model that has no agent mapping yet. For
        // example, three robots of models A, A and B with no mappings send two requests, one for A
        // and one for B. Because the mapping is written only when a response arrives, a second
        // call before then sends the same requests again.
        Map<String, BaseRobot> robotMap = getRobotDao().queryAllRobots();
        Set<String> modelSet = new HashSet<>();
        for (Map.Entry<String, BaseRobot> entry : robotMap.entrySet()) {
            BaseRobot robot = entry.getValue();
            if (getModelAgentMappingDao().isExist(robot.getType()) || modelSet.contains(robot.getType())) {
                continue;
            }
            requestGetRobotInfo(robot.getRid());
            modelSet.add(robot.getType());
        }
    }

    /***********************************************************************************************
     *
     * PROCESS RECEIVED MESSAGES
     *
     **********************************************************************************************/

    @Override
    public void processMsgs(String messageType, List<PushMessage> msgList) {
        // A null or empty batch returns at once. messageType applies to the whole batch, so every
        // message in it goes to the same branch, and unknown types are ignored.
        Print.i(TAG, "processMsgs");
        if (msgList == null || msgList.size() == 0) {
            return;
        }
        for (PushMessage msg : msgList) {
            switch (messageType) {
                case "USR":
                    processUsrMsg(msg);
                    break;
                case "SIG":
                    processSigMsg(msg);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Only the batch path in processMsgs handles messages, so a push delivered through this
     * single-message method has no effect.
     */
    @Override
    public void processMsg(String type, PushMessage msg) {
    }

    private void processUsrMsg(PushMessage msg) {
        // Each cast relies on the event type string matching the message's concrete class. Event
        // types not listed are ignored.
        String msgType = msg.getEventType();
        switch (msgType) {
            case "AddDeviceBinding":
                processReceivedAddDeviceBinding((AddDeviceBinding) msg);
                break;
            case "DeviceBindingRemoved":
                processReceivedRemoveDeviceBinding((RemoveDeviceBinding) msg);
                break;
            case "DeviceSettingNotify":
                processReceivedDeviceSettingNotify((DeviceSettingNotify) msg);
                break;
        }
    }

    private void processSigMsg(PushMessage msg) {
        String msgType = msg.getEventType();
        switch (msgType) {
            case "RxSignal":
                processRxSignalMsg((RxSignal) msg);
                break;
        }
    }

    private void processRxSignalMsg(RxSignal msg) {
        // "CmdAck" payloads go straight to the UI. "rlt" payloads pass through the per-tag status
        // check first.
        String msgType = msg.getCmdType();
        switch (msgType) {
            case "CmdAck":
                processReceivedCmdAck(msg.getCmdAck());
                break;
            case "rlt":
                processReceivedRlt(msg.getRlt());
                break;
        }
    }

    private void processReceivedAddDeviceBinding(AddDeviceBinding msg) {
        // Stores the pushed device locally before notifying the UI, so listeners already see it.
        // It then marks the list changed and requests a sync, whose response clears the flag
        // again.
        Print.d(TAG, "processReceivedAddDeviceBinding: " + msg.getJson());
        getDeviceDao().insertDevice(msg.getDevice());
        DevicePushMessage.sendAddDeviceBindingUiMessage(msg);
        setIsDeviceListChanged(true);
        DeviceManager.getInstance().requestSyncDevices();
        NIMFriendManager.getInstance().setFriendListChange(true);
    }

    private void processReceivedRemoveDeviceBinding(RemoveDeviceBinding msg) {
        // The device is looked up before deletion because its name is needed for the notification.
        // For an unknown id the method returns without sending any UI message.
        Print.d(TAG, "processReceivedRemoveDeviceBinding: " + msg.getJson());
        String deviceId = msg.getDid();
        String reason = msg.getReason();
        BaseDevice device = getDevice(deviceId);
        if (device == null) {
            return;
        }
        String deviceName = device.getAlias();
        Print.e(TAG, "通知     设备名称 alias:    " + deviceName);
        // Name fallback order is alias, then item name when the device has an id, then the did.
        // For example, an empty alias and empty id give the did.
        if (TextUtils.isEmpty(deviceName)) {
            if (TextUtils.isEmpty(device.getId())) {
                deviceName = device.getDid();
            } else {
                deviceName = device.getItemName();
            }
        }
        // Data cleanup, change flags and the system notification happen only when the device row
        // was actually deleted. Whenever the device was found, the UI message below is sent either
        // way.
        if (getDeviceDao().deleteDevice(deviceId)) {
            getDeviceDataDao().deleteData(deviceId);
            List<String> robotIds = getDeviceRobotMappingDao().queryRobotIdsByDeviceId(deviceId);
            if (robotIds != null && !robotIds.isEmpty()) {
                for (String robotId : robotIds) {
                    getDeviceRobotMappingDao().delete(deviceId, robotId);
                }
            }
            setIsDeviceListChanged(true);
            NIMFriendManager.getInstance().setFriendListChange(true);
            showUnbindNotify(deviceName, reason);
        }
        DevicePushMessage.sendRemoveDeviceBindingUiMessage(true);
    }

    private void processReceivedDeviceSettingNotify(DeviceSettingNotify msg) {
        Print.d(TAG, "processReceivedDeviceSettingNotify: " + msg.getJson());
        // Carries no payload; UI listeners get only the signal that a device setting changed.
        DevicePushMessage.sendDeviceSettingNotifyUiMessage();
    }

    private void processReceivedCmdAck(RxSignal.CmdAck msg) {
        Print.d(TAG, "processReceivedCmdAck");
        // The ack is forwarded unchanged; it does not touch mPropCommandStatus.
        DevicePushMessage.sendCmdAckUiMessage(msg);
    }

    private void processReceivedRlt(RxSignal.Rlt msg) {
        // A result for a tag with no status entry is dropped. If the timeout already flagged the
        // command as failed, a late result is ignored, so the UI gets exactly one outcome per
        // command.
        PropCommandStatus status = mPropCommandStatus.get(msg.getTag());
        if (status != null) {
            Print.d(TAG, String.format("isPropCommandError:%b, isReceiveCommandResponse:%b", status.isPropCommandError, status.isReceiveCommandResponse));
            if (status.isPropCommandError == false) {
                // Set before reporting so that the timer thread, when it runs
                // checkReceivedCommandResponse, sees the response and stays silent. The status
                // entry itself stays until removePropCommandName.
                status.isReceiveCommandResponse = true;
                if (PROP_COMMAND_SUCCESS.equals(msg.getCmdResultType())) {
                    DevicePushMessage.sendResultUiMessage(msg);
                } else {
                    DevicePushMessage.sendErrorUiMessage(msg.getTag(), PropCommandError.EXECUTE_FAILED);
                }
            }

        }

    }

    /***********************************************************************************************
     *
     * REQUEST
     *
     **********************************************************************************************/
    public void requestGetDeviceList() {
        Print.d(TAG, "getDeviceList !!!");
        // The device list reply goes to handleGetDeviceListResponse. pollingDevice also calls this
        // method every 10 seconds.
        Command command = new GetDeviceList(Integer.MAX_VALUE);
        CommandManager.getInstance().pushCommand(command);
        mRequestCommandMap.put(command.getTag(), command);
    }

    /**
     * Returns the command tag so the caller can match the reply. The handler stores the robot and
     * its model-to-agent mapping.
     */
    public int requestGetRobotInfo(String robotId) {
        Print.d(TAG, "getRobotInfo !!!");
        Command command = new GetRobotInfo(robotId);
        CommandManager.getInstance().pushCommand(command);
        mRequestCommandMap.put(command.getTag(), command);
        return command.getTag();
    }

    public void requestGetRobotInfoForMemberJoin(String groupId, String memberId, String memberName, String memberAvatarUrl, long memberAvatarVersion) {
        Print.d(TAG, "getRobotInfoForMemberJoin !!!");
        // The member details travel inside the command. The tag is registered here so
        // callBackListener will accept the reply.
        Command command = new GetRobotInfoForMemberJoin(groupId, memberId, memberName, memberAvatarUrl, memberAvatarVersion);
        CommandManager.getInstance().pushCommand(command);
        mRequestCommandMap.put(command.getTag(), command);
    }

    public void requestGetDeviceInfo(String deviceId) {
        Print.d(TAG, "getDeviceInfo !!!");
        // The parsed reply goes to buildDeviceInfo; pollingDevice requests this once the awaited
        // device shows up in a list.
        Command command = new GetDeviceInfo(deviceId);
        CommandManager.getInstance().pushCommand(command);
        mRequestCommandMap.put(command.getTag(), command);
    }

    public void requestSyncDevices() {
        // The tag is registered before the command is queued, so even an immediate response finds
        // its entry. The reply clears the device-list-changed flag.
        Command command = new SyncDevices();
        mRequestCommandMap.put(command.getTag(), command);
        CommandManager.getInstance().pushCommand(command);
    }

    public void requestPollingDevices(String deviceId) {
        // The reply sends a success or failure polling message, and on success also marks the
        // device list changed.
        Command command = new PollingDevices(deviceId);
        mRequestCommandMap.put(command.getTag(), command);
        CommandManager.getInstance().pushCommand(command);
    }

    public void requestSetDevLiveStream(String did, String cid, String mode, String bitRate, boolean sba) {
        Print.d(TAG, "setDevLiveStream !!!");
        // handleSetDevLiveStream parses the reply but sends no UI message for any result type.
        Command command = new SetDevLiveStream(did, cid, mode, bitRate, sba);
        CommandManager.getInstance().pushCommand(command);
        mRequestCommandMap.put(command.getTag(), command);
    }

    public int requestGetDevLiveStream(String did) {
        Print.d(TAG, "getDevLiveStream");
        // Returns the tag so the caller can match the live stream reply.
        Command command = new GetDevLiveStream(did);
        CommandManager.getInstance().pushCommand(command);
        mRequestCommandMap.put(command.getTag(), command);
        return command.getTag();
    }

    public void requestGetDeviceInfoAndRobots(String deviceId) {
        Print.d(TAG, "getDeviceInfoAndRobots !!!");
        // The reply is reduced to a single success or failure boolean for the UI.
        Command command = new GetDeviceInfoAndRobotSequentially(deviceId);
        CommandManager.getInstance().pushCommand(command);
        mRequestCommandMap.put(command.getTag(), command);
    }

    public void requestRemoveDevice(String deviceId) {
        Print.d(TAG, "requestRemoveDevice");
        // A successful removal does nothing here. Failure types close DetailActivity's progress
        // dialog and show a toast.
        Command command = new RemoveDevice(deviceId);
        CommandManager.getInstance().pushCommand(command);
        mRequestCommandMap.put(command.getTag(), command);
    }

    public void requestStoreWifiPwd(String deviceId, String macId, String wifiPwd) {
        Print.d(TAG, "requestRemoveDevice");
        // Stores a Wi-Fi password on the server keyed by device and MAC. Only
        // "StoreAPWifiPwd.Success" reports true to the UI.
        Command command = new StoreWifiPwd(deviceId, macId, wifiPwd);
        CommandManager.getInstance().pushCommand(command);
        mRequestCommandMap.put(command.getTag(), command);
    }

    public void requestFetchWifiPwd(String macId) {
        Print.d(TAG, "requestRemoveDevice");
        // The reply becomes a WifiParam on success and null on any other result.
        Command command = new FetchWifiPwd(macId);
        CommandManager.getInstance().pushCommand(command);
        mRequestCommandMap.put(command.getTag(), command);
    }

    public void requestMenu(String profileId, String menuId) {
        Print.d(TAG, "requestMenu");
        // Goes through CommandManager. The menu items are parsed in handleGetMenuResponse and
        // reach the UI through sendGetMenuMessage.
        Command command = new GetMenu(profileId, menuId);
        CommandManager.getInstance().pushCommand(command);
        mRequestCommandMap.put(command.getTag(), command);
    }

    public void requestMsgMenu(String profileId, String menuId) {
        // Bypasses CommandManager and mRequestCommandMap: it builds the request body by hand and
        // posts it with OkGo. It reports through the same sendGetMenuMessage as requestMenu, with
        // null meaning failure. The nested beans are created first and linked below.
        SendBean sendBean = new SendBean();
        SendBean.ReqBean reqBean = new SendBean.ReqBean();
        SendBean.ReqBean.ValueBeanX valueBeanX = new SendBean.ReqBean.ValueBeanX();
        SendBean.ReqBean.ValueBeanX.CmdBean cmdBean = new SendBean.ReqBean.ValueBeanX.CmdBean();
        SendBean.ReqBean.ValueBeanX.CmdBean.ValueBean valueBean = new SendBean.ReqBean.ValueBeanX.CmdBean.ValueBean();

        // 封装send bean
        sendBean.setTok(Freepp.getConfig().getString("key.token", ""));
        sendBean.setReq(reqBean);
        // Token and user id fall back to empty strings when not stored, so the request is still
        // sent.
        sendBean.setUid(Freepp.getConfig().getString("key.user.id", ""));
        reqBean.setType("PFL");
        reqBean.setValue(valueBeanX);
        valueBeanX.setCid(Util.getClientID(Freepp.context));
        valueBeanX.setCmd(cmdBean);
        // The tag comes from MassActivity.generateNextTag rather than from a Command, because no
        // Command is created on this path.
        valueBeanX.setTag(MassActivity.generateNextTag());
        valueBeanX.setPid(profileId);
        cmdBean.setType("GetMenu");
        cmdBean.setValue(valueBean);
        valueBean.setId(menuId);
        // The locale is the system language code in lower case.
        valueBean.setLocale(SystemInfo.getLanguageCodes().toLowerCase());

        String json = new Gson().toJson(sendBean);

        // The OkGo request is tagged with this instance, which is the key OkGo uses to cancel
        // requests by tag.
        OkGo.<String>post(Freepp.convertUrlByForceUseHttp(HttpApi.ROOT_REQUEST)).tag(this).upJson(json).execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                try {
                    ReviceBean reviceBean = new Gson().fromJson(response.body(), ReviceBean.class);
                    // 返回结果判空
                    if (reviceBean.getRsp().getValue() == null || reviceBean.getRsp().getValue().getRlt() == null) {
                        DevicePushMessage.sendGetMenuMessage(null);
                        FileLog.log(TAG, "GetMenu异常2:  " + response.getException());
                        return;
                    }
                    // 返回状态判断
                    if (reviceBean.getRsp().getValue().getRlt().getType().equals("GetMenu.Success")) {
                        // Only "GetMenu.Success" builds items; every other type sends null.
                        ReviceBean.RspBean.ValueBeanX.RltBean.ValueBean menuResult = reviceBean.getRsp().getValue().getRlt().getValue();
                        ArrayList<RobotMenu> items = new ArrayList<>();
                        // The Gson bean is serialized back to JSON and reopened with org.json
                        // because RobotMenu.build takes a JSONObject. Items keep the server's
                        // order.
                        String menuJson = new Gson().toJson(menuResult);
                        JSONArray menuArray = new JSONObject(menuJson).optJSONArray("menu");
                        for (int i = 0; i < menuArray.length(); i++) {
                            RobotMenu bean = RobotMenu.build(menuArray.optJSONObject(i));
                            items.add(bean);
                        }
                        DevicePushMessage.sendGetMenuMessage(items);
                    } else {
                        DevicePushMessage.sendGetMenuMessage(null);
                        FileLog.log(TAG, "GetMenu异常1:  " + response.getException());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    DevicePushMessage.sendGetMenuMessage(null);
                    FileLog.log(TAG, "GetMenu异常3:  " + response.getException());
                }
            }

            @Override
            public void onError(Response<String> response) {
                // Network or HTTP errors also report null, so the UI has a single failure signal.
                DevicePushMessage.sendGetMenuMessage(null);
                FileLog.log(TAG, "GetMenu失败:  " + response.getException());
            }
        });
    }

    public void requestGetAgentInfo(String agentId) {
        Print.d(TAG, "requestGetAgentInfo");
        // On success the agent profile is added through NIMProfileManager. Every outcome sends a
        // boolean UI message.
        Command command = new GetAgentInfo(agentId);
        CommandManager.getInstance().pushCommand(command);
        mRequestCommandMap.put(command.getTag(), command);
    }

    public void requestGetGroupMenuInfo(String groupId, String profileId) {
        Print.d(TAG, "requestGetGroupMenuInfo");
        // Only a success reply is forwarded, carrying the command's transmission value.
        Command command = new GetGroupMenuInfo(groupId, profileId);
        CommandManager.getInstance().pushCommand(command);
        mRequestCommandMap.put(command.getTag(), command);
    }

    public void requestGetAvailableAgents(String userId, int start, int limit) {
        Print.d(TAG, "requestGetAvailableAgents");
        // start and limit page through the user's available agents. The results arrive as
        // AgentProfile lists.
        Command command = new GetAvailableAgents(userId, start, limit);
        CommandManager.getInstance().pushCommand(command);
        mRequestCommandMap.put(command.getTag(), command);
    }

    public void requestGetRecommendAgent(String lang, int start, int limit) {
        Print.d(TAG, "requestGetAvailableAgents");
        // the command takes (pid, limit, start) and sends the locale itself
        Command command = new GetRecommendAgents(Util.getCurrentProfileId(), limit, start);
        CommandManager.getInstance().pushCommand(command);
        mRequestCommandMap.put(command.getTag(), command);
    }

    /***********************************************************************************************
     *
     * RESPONSE
     *
     **********************************************************************************************/
    @Override
    public void callBackListener(NIMReqResponse response) {
        // Responses for tags this class never registered are ignored.
        if (response == null) {
            return;
        }
        if (mRequestCommandMap.containsKey(response.getTag()) == false) {
            return;
        }
        // The tag is removed before dispatch, so a repeated response with the same tag is dropped.
        // A response whose request id has no case below still uses up its tag.
        mRequestCommandMap.remove(response.getTag());
        int requestID = response.getRequestId();
        Print.d(TAG, "tag : " + response.getTag());
        switch (requestID) {
            case HttpUiMessage.TYPE_GET_DEVICE_LIST:
                handleGetDeviceListResponse(response);
                break;
            case HttpUiMessage.TYPE_GET_DEVICE_INFO:
                handleGetDeviceInfoResponse(response);
                break;
            case Commands.API_TYPE_SYNC_DEVICES:
                handleSyncDevicesResponse(response);
                break;
            case Commands.API_TYPE_POLLING_DEVICES:
                handlePollingDevicesResponse(response);
                break;
            case Commands.API_TYPE_GET_DEVICE_INFO_AND_ROBOTS:
                handleGetDeviceInfoAndRobots(response);
                break;
            case HttpUiMessage.TYPE_SET_DEV_LIVE_STREAM:
                handleSetDevLiveStream(response);
                break;
            case HttpUiMessage.TYPE_GET_ROBOT_INFO:
                handleGetRobotInfoResponse(response);
                break;
            case HttpUiMessage.TYPE_REMOVE_DEVICE:
                handleRemoveDeviceResponse(response);
                break;
            case HttpUiMessage.TYPE_STORE_WIFI_PWD:
                handleStoreWifiPwdResponse(response);
                break;
            case HttpUiMessage.TYPE_FETCH_WIFI_PWD:
                handleFetchWifiPwdResponse(response);
                break;
            case HttpUiMessage.TYPE_GET_MENU:
                handleGetMenuResponse(response);
                break;
            case HttpUiMessage.TYPE_GET_AGENT_INFO:
                handleGetAgentInfoResponse(response);
                break;
            case Commands.API_TYPE_GET_GROUP_MENU_INFO:
                handleGetGroupMenuInfoResponse(response);
                break;
            case HttpUiMessage.TYPE_GET_AVAILABLE_AGENTS:
                handleGetAvailableAgentsResponse(response);
                break;
            default:
                break;
        }
    }

    private void handleGetDeviceListResponse(NIMReqResponse response) {
        Print.d(TAG, "handleGetDeviceListResponse");
        // Starts from an empty object so that a parse failure still reaches the switch. With an
        // empty object, buildDevice finds no "devices" and returns an empty list.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject = new JSONObject(response.getResult().getValue());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        switch (response.getResult().getType()) {
            case "GetDeviceList.Success":
                buildDevice(jsonObject);
                break;
            case "GetDeviceList.IndexOutOfRange":
                break;
            case "GetDeviceList.Denied":
                break;
        }
    }

    private void handleGetDeviceInfoResponse(NIMReqResponse response) {
        Print.d(TAG, "handleGetDeviceInfoResponse");
        // Same empty-object fallback as the device list. buildDeviceInfo returns null when
        // "device" is missing.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject = new JSONObject(response.getResult().getValue());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        switch (response.getResult().getType()) {
            case "GetDeviceInfo.Success":
                buildDeviceInfo(jsonObject);
                break;
            case "GetDeviceInfo.DeviceNotFound":
                break;
            case "GetDeviceInfo.Denied":
                break;
        }
    }

    private void handleSyncDevicesResponse(NIMReqResponse response) {
        Print.d(TAG, "handleSyncDeviceResponse");
        // Any result type counts here. The UI is told the sync finished, then the change flag is
        // cleared.
        DevicePushMessage.sendSyncDevicesUiMessage();
        setIsDeviceListChanged(false);
    }

    private void handlePollingDevicesResponse(NIMReqResponse response) {
        Print.d(TAG, "handlePollingDevicesResponse");
        String type = response.getResult().getType();
        Print.d(TAG, type);
        // Only "PollingDevices.Fail" counts as failure. Every other type, including ones not
        // listed, is a success and marks the list changed.
        if (TextUtils.equals(type, "PollingDevices.Fail")) {
            DevicePushMessage.sendPollingDeviceMessage(false);
        } else {
            DevicePushMessage.sendPollingDeviceMessage(true);
            setIsDeviceListChanged(true);
        }
    }

    private void handleGetDeviceInfoAndRobots(NIMReqResponse response) {
        Print.d(TAG, "handleGetDeviceInfoAndRobots");
        String type = response.getResult().getType();
        Print.d(TAG, type);
        // Only "GetDeviceInfoAndRobots.Fail" is a failure. Any other type reports true.
        if (TextUtils.equals(type, "GetDeviceInfoAndRobots.Fail")) {
            DevicePushMessage.sendGetDeviceInfoAndRobotsUiMessage(false);
        } else {
            DevicePushMessage.sendGetDeviceInfoAndRobotsUiMessage(true);
        }
    }

    private void handleSetDevLiveStream(NIMReqResponse response) {
        Print.d(TAG, "handleSetDevLiveStream");
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject = new JSONObject(response.getResult().getValue());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        switch (response.getResult().getType()) {
            case "SetDevLiveStream.Success":
                break;
            case "SetDevLiveStream.Denied":
                break;
            case "SetDevLiveStream.DeviceNotBinded":
                break;
        }
    }

    public boolean handleGetRobotInfoResponse(NIMReqResponse response) {
        // Returns true only for "GetRobotInfo.Success". On success the robot is inserted. If the
        // payload's info carries an agid, the model-to-agid mapping is stored and the agent
        // profile is requested unless it is already stored. For example, a new robot of model A
        // with agid X stores A→X and then fetches X.
        Print.d(TAG, "handleGetRobotInfoResponse");
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject = new JSONObject(response.getResult().getValue());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        switch (response.getResult().getType()) {
            case "GetRobotInfo.Success":
                Print.d(TAG, "handleGetRobotInfoResponse: ");
                // buildRobotInfo also writes each component to ComponentDao, so component rows
                // exist before the robot row is inserted.
                BaseRobot robot = buildRobotInfo(jsonObject);
                getRobotDao().insertRobot(robot);

                // Reads the same info object that buildRobotInfo used.
                JSONObject infoJson = HttpUtil.getJsonObject(jsonObject, "info");
                String agid = HttpUtil.getString(infoJson, "agid");
                if (!TextUtils.isEmpty(agid)) {
                    // 机器人型号和对应的agid关系表
                    getModelAgentMappingDao().insert(robot.getType(), agid);
                    // 智能助理列表保存agent的profile
                    if (!NIMProfileManager.getInstance().getProfileDao().isProfileExist(agid)
                            ) {
                        requestGetAgentInfo(agid);
                    }

                }
                return true;
            case "GetRobotInfo.RobotNotFound":
                return false;
            case "GetRobotInfo.Denied":
                return false;
            default:
                return false;
        }
    }

    private void handleGetAgentInfoResponse(NIMReqResponse response) {
        Print.d(TAG, "handleGetAgentInfoResponse");
        // Only "GetAgentInfo.Success" adds a profile. A JSONException, such as a missing name or a
        // missing avatar ver, and every other type report false.
        switch (response.getResult().getType()) {
            case "GetAgentInfo.Success":
                try {
                    JSONObject object = new JSONObject(response.getResult().getValue());
                    JSONObject infoObj = object.getJSONObject("info");
                    BaseProfile agent = buildAgentProfile(infoObj);
                    NIMProfileManager.getInstance().addProfile(agent);

                    DevicePushMessage.sendGetAgentInfoMessage(true);
                } catch (JSONException e) {
                    e.printStackTrace();
                    DevicePushMessage.sendGetAgentInfoMessage(false);
                }
                break;
            case "GetAgentInfo.InvalidAgid":
            case "GetAgentInfo.Denied":
            default:
                DevicePushMessage.sendGetAgentInfoMessage(false);
                break;
        }
    }

    private void handleGetGroupMenuInfoResponse(NIMReqResponse response) {
        String type = response.getResult().getType();
        Print.d(TAG, "handleGetGroupMenuInfoResponse type : " + type);
        switch (type) {
            case "GetGroupMenuInfo.Success":
                // Other result types send nothing, so the UI gets no failure message for this
                // request.
                DevicePushMessage.sendGetGroupMenuInfoMessage((HashMap) response.getTransmissionValue());
                break;
        }
    }

    private void handleGetAvailableAgentsResponse(NIMReqResponse response) {
        Print.d(TAG, "handleGetAvailableAgentsResponse");
        // Both success types build the same AgentProfile list from "rlt". Every other type,
        // including denial and out-of-range, sends null, so the UI treats null as failure.
        switch (response.getResult().getType()) {
            case "GetRecommendAgents.Success":
                try {
                    JSONObject object = new JSONObject(response.getResult().getValue());
                    JSONArray rltArray = object.getJSONArray("rlt");
                    ArrayList<AgentProfile> recommendAgentList = new ArrayList<>();
                    for (int i = 0; i < rltArray.length(); i++) {
                        AgentProfile agentProfile = AgentProfile.build(rltArray.getJSONObject(i));
                        recommendAgentList.add(agentProfile);
                    }
                    DevicePushMessage.sendGetAvailableAgentsMessage(recommendAgentList);
                } catch (JSONException e) {
                    e.printStackTrace();
                    DevicePushMessage.sendGetAvailableAgentsMessage(null);
                }
                break;
            case "GetAvailableAgents.Success":
                try {
                    JSONObject object = new JSONObject(response.getResult().getValue());
                    JSONArray rltArray = object.getJSONArray("rlt");
                    ArrayList<AgentProfile> availableAgents = new ArrayList<>();
                    for (int i = 0; i < rltArray.length(); i++) {
                        AgentProfile agentProfile = AgentProfile.build(rltArray.getJSONObject(i));
                        availableAgents.add(agentProfile);
                    }
                    DevicePushMessage.sendGetAvailableAgentsMessage(availableAgents);
                } catch (JSONException e) {
                    e.printStackTrace();
                    DevicePushMessage.sendGetAvailableAgentsMessage(null);
                }
                break;
            case "GetAvailableAgents.Denied":
            case "GetAvailableAgents.IndexOutOfRange":
            default:
                DevicePushMessage.sendGetAvailableAgentsMessage(null);
                break;
        }
    }

    private void handleRemoveDeviceResponse(NIMReqResponse response) {
        Print.d(TAG, "handleRemoveDeviceResponse");
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject = new JSONObject(response.getResult().getValue());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Success needs no action here. The three failure types close DetailActivity's progress
        // dialog and show a toast. Unknown types do nothing.
        switch (response.getResult().getType()) {
            case "RemoveDevice.Success":
                break;
            case "RemoveDevice.DeviceNotFound":
            case "RemoveDevice.Denied":
            case "RemoveDevice.Rejected":
                DetailActivity.hideProDlg();
                Print.toast(Freepp.context.getString(R.string.STRID_999_102));
                break;
            default:
                break;
        }
    }

    private void handleStoreWifiPwdResponse(NIMReqResponse response) {
        Print.d(TAG, "handleStoreWifiPwdResponse");
        // Denied, invalid MAC and unknown types all report false.
        switch (response.getResult().getType()) {
            case "StoreAPWifiPwd.Success":
                DevicePushMessage.sendStoreWifiPwdUiMessage(true);
                break;
            case "StoreAPWifiPwd.Denied":
                DevicePushMessage.sendStoreWifiPwdUiMessage(false);
                break;
            case "StoreAPWifiPwd.InvalidMacAddress":
                DevicePushMessage.sendStoreWifiPwdUiMessage(false);
                break;
            default:
                DevicePushMessage.sendStoreWifiPwdUiMessage(false);
                break;
        }

    }

    private void handleFetchWifiPwdResponse(NIMReqResponse response) {
        Print.d(TAG, "handleFetchWifiPwdResponse");
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject = new JSONObject(response.getResult().getValue());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        switch (response.getResult().getType()) {
            case "FetchAPWifiPwd.Success":
                // The WifiParam is built from the parsed payload's "SSID" and "pwd" keys.
                DevicePushMessage.sendFetchWifiPwdUiMessage(buildWifiParam(jsonObject));
                break;
            default:
                DevicePushMessage.sendFetchWifiPwdUiMessage(null);
                break;
        }
    }

    private void handleGetMenuResponse(NIMReqResponse response) {
        String type = response.getResult().getType();
        Print.d(TAG, "handleGetMenuResponse, type : " + type);
        switch (type) {
            case "GetMenu.Success":
                try {
                    ArrayList<RobotMenu> items = new ArrayList<>();
                    String menuJson = response.getResult().getValue();
                    // Unlike requestMsgMenu, the raw value string is parsed directly, since it is
                    // already JSON. A JSONException reports null.
                    JSONArray menuArray = new JSONObject(response.getResult().getValue()).optJSONArray("menu");
                    for (int i = 0; i < menuArray.length(); i++) {
                        RobotMenu bean = RobotMenu.build(menuArray.optJSONObject(i));
                        items.add(bean);
                    }
                    DevicePushMessage.sendGetMenuMessage(items);
                } catch (JSONException e) {
                    e.printStackTrace();
                    DevicePushMessage.sendGetMenuMessage(null);
                }
                break;
            default:
                DevicePushMessage.sendGetMenuMessage(null);
                break;
        }
    }


    /***********************************************************************************************
     *
     * BUILDER
     *
     **********************************************************************************************/
    public ArrayList<BaseDevice> buildDevice(JSONObject deviceInfo) {
        String did, group, model, id, alias;
        // Builds a ZmerDevice for each entry without touching any DAO. A JSONException partway
        // through returns the devices parsed so far. For example, with three entries where the
        // second is not an object, only the first is returned.
        ArrayList<BaseDevice> deviceList = new ArrayList<>();
        try {
            JSONArray devicesJsonArray = deviceInfo.getJSONArray("devices");
            for (int i = 0; i < devicesJsonArray.length(); i++) {
                JSONObject deviceJson = devicesJsonArray.getJSONObject(i);
                did = HttpUtil.getString(deviceJson, "did");
                alias = HttpUtil.getString(deviceJson, "alias");
                // The nested "id" object holds the group, model and id fields passed to
                // ZmerDevice.
                JSONObject idJson = HttpUtil.getJsonObject(deviceJson, "id");
                group = HttpUtil.getString(idJson, "group");
                model = HttpUtil.getString(idJson, "model");
                id = HttpUtil.getString(idJson, "id");
                BaseDevice device = new ZmerDevice(did, group, model, id, alias);
                deviceList.add(device);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return deviceList;
    }

    public BaseDevice buildDeviceInfo(JSONObject deviceInfo) {
        String did, group, model, id;
        // Stays null when "device" is missing or parsing throws, so callers must handle a null
        // return.
        BaseDevice device = null;
        try {
            JSONObject deviceJson = deviceInfo.getJSONObject("device");
            did = HttpUtil.getString(deviceJson, "did");
            JSONObject idJson = HttpUtil.getJsonObject(deviceJson, "id");
            group = HttpUtil.getString(idJson, "group");
            model = HttpUtil.getString(idJson, "model");
            id = HttpUtil.getString(idJson, "id");

            JSONArray robotsJsonArray = HttpUtil.getJsonArray(deviceJson, "robots");
            List<BaseRobot> robotList = new ArrayList<>();
            // A missing "robots" array leaves an empty robot list. Each robot carries only its
            // rid.
            if (robotsJsonArray != null) {
                for (int i = 0; i < robotsJsonArray.length(); i++) {
                    JSONObject robotJson = robotsJsonArray.getJSONObject(i);
                    String rid = HttpUtil.getString(robotJson, "rid");
                    BaseRobot robot = new ZmerRobot(rid);
                    robotList.add(robot);
                }
            }
            device = new ZmerDevice(did, group, model, id, HttpUtil.getString(deviceJson, "alias"));
            device.setRobotList(robotList);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return device;
    }

    public BaseRobot buildRobotInfo(JSONObject robotInfo) {
        // Reads info.basic for names, cover, pid and avatar, and info.id.model for the type. The
        // pid becomes the robot id and also keys the components. Of the avatar fields, only xl and
        // ver reach the robot.
        JSONObject infoJson = HttpUtil.getJsonObject(robotInfo, "info");
        JSONObject basicJson = HttpUtil.getJsonObject(infoJson, "basic");
        String name = HttpUtil.getString(basicJson, "name");
        String nick = HttpUtil.getString(basicJson, "nick");
        String cover = HttpUtil.getString(basicJson, "cover");
        String pid = HttpUtil.getString(basicJson, "pid");

        JSONObject avatarJson = HttpUtil.getJsonObject(basicJson, "avatar");
        String s = HttpUtil.getString(avatarJson, "s");
        String m = HttpUtil.getString(avatarJson, "m");
        String l = HttpUtil.getString(avatarJson, "l");
        String xl = HttpUtil.getString(avatarJson, "xl");
        String ver = HttpUtil.getString(avatarJson, "ver");

        JSONObject idJson = HttpUtil.getJsonObject(infoJson, "id");
        String type = HttpUtil.getString(idJson, "model");
        // Building the components also persists them through buildComponentList.
        List<BaseComponents> componentsList = buildComponentsList(pid, HttpUtil.getJsonArray(infoJson, "comps"));
        BaseRobot robot = new ZmerRobot(pid, type, nick, name, xl, ver, cover, "", componentsList, new SimpleMenuAction(""));
        return robot;
    }

    public WifiParam buildWifiParam(JSONObject wifiParamJson) {
        // Keys are case sensitive: "SSID" in upper case, "pwd" in lower case.
        String ssid = HttpUtil.getString(wifiParamJson, "SSID");
        String pwd = HttpUtil.getString(wifiParamJson, "pwd");
        WifiParam param = new WifiParam(ssid, pwd);
        return param;
    }

    private List<BaseComponents> buildComponentsList(String rid, JSONArray componentsJson) {
        // A missing comps array gives null, not an empty list. Every entry becomes a
        // CameraComponents whatever its "type" field says.
        if (componentsJson == null) {
            return null;
        }
        List<BaseComponents> componentsList = new ArrayList<>();
        for (int i = 0; i < componentsJson.length(); i++) {
            BaseComponents components = new CameraComponents(rid);
            JSONObject compsJson = HttpUtil.getJsonObject(componentsJson, i);
            Print.d(TAG, "compsJson : " + compsJson.toString());
            JSONObject compVerJson = HttpUtil.getJsonObject(compsJson, "compVer");
            int verMajor = HttpUtil.getInt(compVerJson, "major");
            int verMinor = HttpUtil.getInt(compVerJson, "minor");
            // The major and minor version numbers are stored on the container and passed down with
            // each component written to the DAO.
            components.setCompVer(verMajor, verMinor);
            int compId = HttpUtil.getInt(compsJson, "compId");
            components.setCompId(compId);
            String compType = HttpUtil.getString(compsJson, "type");
            components.setType(compType);

            // The "state" object lists component names with their value types. "props" gives the
            // control type for the same names.
            JSONObject stateJsonObject = HttpUtil.getJsonObject(compsJson, "state");
            JSONObject propsJsonObject = HttpUtil.getJsonObject(compsJson, "props");
            components.setBaseComponentList(buildComponentList(rid, compId, compType, verMajor, verMinor, stateJsonObject, propsJsonObject));
            componentsList.add(components);
        }
        return componentsList;
    }

    private List<BaseComponent> buildComponentList(String rid, int compId, String compType, int verMajor, int verMinor, JSONObject stateJson, JSONObject propsJson) {
        List<BaseComponent> componentList = new ArrayList<>();
        // Each key in "state" is one component. Its type and value come from "state", and its
        // control type from "props" under the same name.
        Iterator<String> typeSet = stateJson.keys();
        while (typeSet.hasNext()) {
            String componentName = typeSet.next();
            JSONObject componentDetail = HttpUtil.getJsonObject(stateJson, componentName);
            JSONObject componentDetailProps = HttpUtil.getJsonObject(propsJson, componentName);
            String componentType = HttpUtil.getString(componentDetail, "type");
            String controlType = HttpUtil.getString(componentDetailProps, "control");
            String componentValue = NIMDeviceUtil.getValueByType(componentDetail, componentType);
            Print.d(TAG, "componentType : " + componentType + " controlType : " + controlType + " componentValue : " + componentValue);
            BaseComponent component = buildComponent(componentName, componentType, componentValue, controlType);
            componentList.add(component);
            // Each component is written to ComponentDao as soon as it is built, tagged with its
            // parent's comp id, type and version. getComponentsId later finds the comp id here.
            mComponentDao.insertComponent(rid, compId, compType, verMajor, verMinor, component);
        }
        return componentList;
    }

    private BaseComponent buildComponent(String componentName, String componentType, String componentValue, String controlType) {
        BaseComponent component;
        // Switch controls become SwitchComponent. Button and any other control type become
        // ButtonComponent.
        switch (controlType) {
            case ControlType.SWITCH:
                component = new SwitchComponent(componentName, componentType, componentValue, controlType);
                break;
            case ControlType.BUTTON:
                component = new ButtonComponent(componentName, componentType, componentValue, controlType);
                break;
            default:
                component = new ButtonComponent(componentName, componentType, componentValue, controlType);
                break;
        }
        return component;
    }

    private BaseProfile buildAgentProfile(JSONObject infoObj) throws JSONException {
        BaseProfile agent = new BaseProfile();
        // agid becomes the profile id. agid and name are required; a missing key throws
        // JSONException to the caller.
        agent.setPid(infoObj.getString("agid"));
        agent.setName(infoObj.getString("name"));
        if (infoObj.has("avatar")) {
            JSONObject avatarObj = infoObj.getJSONObject("avatar");
            // The avatar keys are checked from smallest to largest and each one overwrites the
            // last, so the largest present wins. For example, with s and l present, the l URL is
            // kept. Once avatar exists, ver is required.
            if (avatarObj.has("s")) {
                agent.setAvatarUrl(avatarObj.getString("s"));
            }
            if (avatarObj.has("m")) {
                agent.setAvatarUrl(avatarObj.getString("m"));
            }
            if (avatarObj.has("l")) {
                agent.setAvatarUrl(avatarObj.getString("l"));
            }
            if (avatarObj.has("xl")) {
                agent.setAvatarUrl(avatarObj.getString("xl"));
            }
            agent.setAvatarVersion(avatarObj.getString("ver"));
        }
        return agent;
    }


    public Map<String, BaseComponents> getComponents(String robotId) {
        // Returns the components stored by buildComponentList for this robot.
        return mComponentDao.queryAllComponents(robotId);
    }

    public BaseComponent getComponent(String robotId, String componentName) {
        return mComponentDao.queryCompoentValue(robotId, componentName);
    }

    private int getComponentsId(String robotId, String componentName) {
        // Looks up the comp id of the container holding the named component. sendButtonCommand and
        // sendSwitchCommand pass it into the command.
        return mComponentDao.queryCompoentsId(robotId, componentName);
    }

    public int getSnapshotComponentsId(String robotId) {
        return getComponentsId(robotId, PropCommandKey.SNAPSHOT);
    }

    public int getMicrophoneComponentsId(String robotId) {
        return getComponentsId(robotId, PropCommandKey.MICROPHONE);
    }

    public boolean getSpeakerState(String robotId) {
        // An empty robot id or a missing component gives false. The value is stored as a string,
        // and Boolean.parseBoolean returns true only for "true", ignoring case.
        if (TextUtils.isEmpty(robotId)) return false;
        BaseComponent speakerState = mComponentDao.queryCompoentValue(robotId, PropCommandKey.SPEAKER);
        if (speakerState != null) {
            return Boolean.parseBoolean((String) speakerState.getComponentResult().getValue());
        }
        return false;
    }

    public void setSpeakerState(String robotId, boolean ifOpen) {
        // Writes String.valueOf(ifOpen), which is "true" or "false", so getSpeakerState can parse
        // it back.
        mComponentDao.updateComponentValue(robotId, PropCommandKey.SPEAKER, String.valueOf(ifOpen));
    }

    public boolean getMicrophoneState(String robotId) {
        // Same rules as getSpeakerState, applied to the microphone component.
        if (TextUtils.isEmpty(robotId)) return false;
        BaseComponent microphoneState = mComponentDao.queryCompoentValue(robotId, PropCommandKey.MICROPHONE);
        if (microphoneState != null) {
            return Boolean.parseBoolean((String) microphoneState.getComponentResult().getValue());
        }
        return false;
    }

    public void setMicrophoneState(String robotId, boolean ifOpen) {
        // Stored as "true" or "false" text, matching what getMicrophoneState parses.
        mComponentDao.updateComponentValue(robotId, PropCommandKey.MICROPHONE, String.valueOf(ifOpen));
    }

    public void pollingDevice(String deviceId) {
        // Subscribes a handler, requests the list at once, then every 10 seconds. The handler
        // stops polling when the device appears or after three replies. For example, a match in
        // the second reply triggers one GetDeviceInfo request and stops; no match in three replies
        // stops and sends a null list to the UI.
        mDeviceCallbackHandler = new DeviceCallbackHandler(deviceId);
        UiEventCenter.subscribeNonUi("NIM_DEVICE_TOPIC", mDeviceCallbackHandler);
        requestGetDeviceList();
        mPollingThread = new Thread() {
            private boolean isRunning = true;

            @Override
            public void run() {
                super.run();
                while (isRunning) {
                    try {
                        // Sleeps before each request. An interrupt during the sleep ends the loop.
                        // An interrupt that lands between sleeps leaves the interrupt status set,
                        // so the next sleep throws at once and still ends it.
                        Thread.sleep(10000);
                        Print.d(TAG, "Current Thread:" + Thread.currentThread().getName());
                        requestGetDeviceList();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        isRunning = false;
                    }
                }
            }
        };
        mPollingThread.start();
    }

    public void stopPollingDevice() {
        // Must follow pollingDevice, since mPollingThread is only assigned there. After this call
        // the handler field is null until polling starts again.
        mPollingThread.interrupt();
        UiEventCenter.unSubscribeNonUiCallBack("NIM_DEVICE_TOPIC", mDeviceCallbackHandler);
        mDeviceCallbackHandler = null;
    }

    /**
     * Counts device list replies for one awaited device id during a single polling run.
     */
    private class DeviceCallbackHandler implements Handler.Callback {
        private String mDid;
        private int mBackTimes;

        public DeviceCallbackHandler(String did) {
            mDid = did;
            mBackTimes = 0;
        }

        @Override
        public boolean handleMessage(Message msg) {
            // Only device list messages count. Returning false leaves the message unmarked as
            // handled under Handler.Callback.
            if (msg.what == DevicePushMessage.GET_DEVICE_LIST) {
                Print.d(TAG, "GetDeviceList back. Current Thread:" + Thread.currentThread().getName());
                // The device list arrives as parcelables under "key.value", each cast to
                // BaseDevice.
                ArrayList<Parcelable> list = msg.getData().getParcelableArrayList("key.value");
                if (list != null) {
                    for (Parcelable parcelable : list) {
                        BaseDevice device = (BaseDevice) parcelable;
                        if (TextUtils.equals(device.getDid(), mDid)) {
                            requestGetDeviceInfo(mDid);
                            // Stops polling from inside the callback. The field is nulled, but
                            // this handler finishes the current call normally.
                            stopPollingDevice();
                            return false;
                        }
                    }
                }
                // A reply with a null list or without the device still counts toward the limit of
                // three.
                mBackTimes++;
                if (mBackTimes >= 3) {
                    stopPollingDevice();
                    DevicePushMessage.sendGetDeviceListUiMessage(null);
                }
            }
            return false;
        }
    }

    public boolean checkScanedDevice(String did) {
        // Returns true on the first detection and again once at least 3 * 60 * 1000 = 180000 ms
        // have passed since the last accepted one. The time is refreshed only when true is
        // returned. For example, detections at 0 s, 100 s and 180 s give true, false, true.
        if (mDeviceDetectRecordMap.containsKey(did)) {
            long deleteAllTs = mDeviceDetectRecordMap.get(did);
            long currentTs = System.currentTimeMillis();
            if (currentTs - deleteAllTs >= 3 * 60 * 1000) {
                mDeviceDetectRecordMap.put(did, currentTs);
                return true;
            } else {
                return false;
            }
        } else {
            mDeviceDetectRecordMap.put(did, System.currentTimeMillis());
            return true;
        }
    }

    /***********************************************************************************************
     *
     * PropCommand
     *
     **********************************************************************************************/
    public int sendButtonCommand(String deviceId, String robotId, String msgId, boolean isGroup, String componentName, Object value) {
        // The components id found for the component is passed into the command. An empty msgId
        // sets the command's fourth flag to true. The returned value is the command's own tag, the
        // key for the status maps and result messages.
        int cmdTag = getComponentsId(robotId, componentName);
        BasePropCommand command = new ButtonPropCommand(deviceId, robotId, msgId, TextUtils.isEmpty(msgId), isGroup, cmdTag, componentName, value);
        sendPropCommand(command);
        return command.getTag();
    }

    public int sendSwitchCommand(String deviceId, String robotId, String msgId, boolean isGroup, String componentName, Object value) {
        int cmdTag = getComponentsId(robotId, componentName);
        BasePropCommand command = new SwitchPropCommand(deviceId, robotId, msgId, TextUtils.isEmpty(msgId), isGroup, cmdTag, componentName, value);
        sendPropCommand(command);
        return command.getTag();
    }

    private void sendPropCommand(BasePropCommand command) {
        // Order matters: an empty command text throws before any state changes. The name and
        // status are registered before sending, so a fast "rlt" finds its entry, and the timer
        // starts only after the send.
        int tag = command.getTag();
        String propCommandName = command.getType();
        if (TextUtils.isEmpty(command.generatePropCommand())) {
            throw new RuntimeException("Empty PropCommand!!");
        }
        insertPropCommandName(tag, propCommandName);
        Bundle data = new Bundle();
        data.putString("key.message", command.generatePropCommand());
        // Sent as a SIG message through the daemon service, with the tag as the message argument.
        WebSocketOperator.sendMsgByDaemonService(WebSocketOperateMessage.MSG_SEND_SIG, tag, data);
        setPropCommandTimer(tag);
    }

    private void setPropCommandTimer(int tag) {
        Print.d(TAG, "set prop command timer tag : " + tag);
        // Starts one thread per command. Any exception, interruption included, runs the check
        // early instead of after the full timeout.
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    Thread.sleep(PROP_COMMAND_TIMEOUT);
                    checkReceivedCommandResponse(tag);
                } catch (Exception e) {
                    e.printStackTrace();
                    checkReceivedCommandResponse(tag);
                }
            }
        }.start();
    }

    private void checkReceivedCommandResponse(int tag) {
        // Does nothing when the status was already removed through removePropCommandName.
        // Otherwise, if no result has arrived, it marks the error so a late result is ignored,
        // then reports NO_RESPONSE.
        PropCommandStatus status = mPropCommandStatus.get(tag);
        if (status != null) {
            if (status.isReceiveCommandResponse == false) {
                status.isPropCommandError = true;
                DevicePushMessage.sendErrorUiMessage(tag, PropCommandError.NO_RESPONSE);
            }
        }
    }

    public void insertPropCommandName(int tag, String propCommandName) {
        // Reusing a tag overwrites both the name and the status with a fresh one, both flags
        // false.
        mPropCommandNameMap.put(tag, propCommandName);
        mPropCommandStatus.put(tag, new PropCommandStatus());
    }

    public String getPropCommandName(int tag) {
        return mPropCommandNameMap.get(tag);
    }

    public boolean removePropCommandName(int tag) {
        // Returns false when no name is stored, and then leaves mPropCommandStatus untouched.
        if (mPropCommandNameMap.containsKey(tag) == false) {
            return false;
        }
        mPropCommandNameMap.remove(tag);
        mPropCommandStatus.remove(tag);
        return true;
    }

    public String getAndRemovePropCommandName(int tag) {
        String result = mPropCommandNameMap.get(tag);
        // A missing or empty name gives "" and removes nothing. Otherwise both the name and its
        // status are removed.
        if (!TextUtils.isEmpty(result)) {
            removePropCommandName(tag);
        } else {
            result = "";
        }
        return result;
    }

    /**
     * Action keys and menu entries for device actions; Snapshot and Power also appear as component
     * names in PropCommandKey.
     */
    public class DeviceActionKey {
        public final static String MESSAGE = "Message";
        public final static String CREATE_RULE = "create.rule";
        public final static String RECOMMEND_RULE = "recommend.rule";

        public final static String SNAPSHOT = "Snapshot";
        public final static String SHOW_LIVE_STREAM = "ShowLiveStream";
        public final static String POWER = "Power";
        public final static String POWER_ON = "PowerOn";
        public final static String POWER_OFF = "PowerOff";
        public final static String DETAIL = "Detail";
        public final static String MORE = "More";
    }

    /**
     * Compared against a robot's type string. MODEL_UNKNOWN is what getRobotType returns when no
     * robot is found.
     */
    public interface RobotModel {
        String MODEL_ZMER = "WIPCG-216N";
        String MODEL_BUZZI = "WSMM-109";
        String MODEL_ZG = "WSMM-109A";
        String MODEL_UNKNOWN = "unknown";
    }

    /**
     * The action types dispatched by executeRobotAction. Any other value only triggers a debug
     * toast.
     */
    public interface RobotActionType {
        String POSTBACK = "Postback";
        String MESSAGE = "Message";
        String URI = "Uri";
        String THRID_API_GET = "ThirdApiGet";
        String Macro = "Macro";

    }

    /**
     * Device type names; each value is a plain string for comparisons.
     */
    public class DeviceType {
        public final static String CAMERA = "Camera";
        public final static String SMART_PLUG = "SmartPlug";
        public final static String ZG_ROBOT = "Robot";

    }

    public class ComponentsType {
        public final static String CAMERA = "Camera";

    }

    /**
     * Value types a component can declare. The component's "type" field selects how NIMDeviceUtil
     * extracts its value.
     */
    public class ComponentType {
        public final static String STRING = "String";
        public final static String BOOLEAN = "Boolean";
        public final static String INTEGER = "Integer";
        public final static String NONE = "None";
    }

    /**
     * Chooses the component class in buildComponent; a missing or unknown control falls through to
     * ButtonComponent.
     */
    public class ControlType {
        public final static String SWITCH = "Switch";
        public final static String BUTTON = "Button";
    }

    /**
     * Component names used as lookup keys in ComponentDao. SPEAKER, MICROPHONE and SNAPSHOT are
     * queried directly in this class.
     */
    public class PropCommandKey {
        public final static String LEFT = "Left";
        public final static String RIGHT = "Right";
        public final static String FORWARD = "Forward";
        public final static String BACKWARD = "Backward";
        public final static String BACK_X = "Back";
        public final static String STOP = "Stop";
        public final static String FORWARD_F = "forward";
        public final static String BACK_B = "back";
        public final static String BACKWARD_B = "backward";
        public final static String LEFT_L = "left";
        public final static String RIGHT_R = "right";
        public final static String STOP_S = "stop";
        public final static String SPEAKER = "Speaker";
        public final static String SNAPSHOT = "Snapshot";
        public final static String VIDEO_STREAM = "VideoStream";
        public final static String RECORDING = "Recording";
        public final static String MICROPHONE = "Microphone";
        public final static String CAMERA = "Camera";
        public final static String POWER = "Power";
    }

    /**
     * Codes passed to sendErrorUiMessage: NO_RESPONSE from the timeout thread and EXECUTE_FAILED
     * from a non-success result.
     */
    public class PropCommandError {
        public final static int NO_RESPONSE = -991;
        public final static int EXECUTE_FAILED = -992;
    }

    /**
     * Both flags start false. Whichever of processReceivedRlt or checkReceivedCommandResponse
     * flips its flag first decides the single outcome reported.
     */
    public class PropCommandStatus {
        boolean isReceiveCommandResponse = false;
        boolean isPropCommandError = false;

        PropCommandStatus() {
            isReceiveCommandResponse = false;
            isPropCommandError = false;
        }
    }

    private void showUnbindNotify(String deviceName, String reason) {
        // Broadcasts to NotificationReceiver with the device name, the unbind reason and the
        // current profile id, which is "" when there is no current account.
        Intent intent = new Intent(new Intent(Freepp.context, NotificationReceiver.class));
        intent.setAction("com.quarovex.freeppmobile.android.show.unbind.device.notification");
        intent.putExtra("com.elvefen.faces.key.unbind.device.notification.name", deviceName);
        intent.putExtra("com.elvefen.faces.key.unbind.device.notification.reason", reason);
        String profileId = "";
        if (NIMAccountManager.getInstance().getCurrentAccount() != null) {
            profileId = NIMAccountManager.getInstance().getCurrentAccount().getProfileId();
        }
        intent.putExtra("com.elvefen.faces.key.mms.notification.profile.id", profileId);
        Freepp.context.sendBroadcast(intent);
    }

    public void executeRobotAction(Context context,String chatId,String actionType, String actionKey, String actionValue, String profileId) {
        // POSTBACK and MESSAGE send through MessageManager, and URI goes to JscManager.
        // THRID_API_GET fetches a URL, then calls this method again as a POSTBACK keyed "Text"
        // with the body, or with "ThirdApiGet=NoData" on error. Macro requires context to be a
        // MsgListActivity, since it is cast directly.
        switch (actionType) {
            case RobotActionType.POSTBACK:
                MessageManager.getInstance().sendMmsPostback(
                        Util.getCurrentProfileId(),
                        "",
                        chatId,
                        actionKey,
                        actionValue,
                        profileId);
                break;
            case RobotActionType.MESSAGE:
                // chatId is passed both as the first and the third argument of buildSendTextMsg.
                MessageOfText text = MessageOfText.buildSendTextMsg(chatId, actionValue, chatId, Util.getCurrentProfileId());
                MessageManager.getInstance().sendMms(text, "");
                break;
            case RobotActionType.URI:
                JscManager.getInstance().requestGetUrl(actionValue, actionKey);
                break;
            case RobotActionType.THRID_API_GET:
                // actionValue must be the JSON form of a MacroBean. Its value's URL is the target
                // of the GET.
                LiveStremBean.ActionsBean.MacroBean macroBean1 = new Gson().fromJson(actionValue, LiveStremBean.ActionsBean.MacroBean.class);
                String type = macroBean1.getType();
                OkGo.<String>get(Freepp.convertUrlByForceUseHttp(macroBean1.getValue().getUrl())).tag(this).execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        Print.i(TAG  , "response ： " + response.body());
                        // The callback calls back through getInstance and reuses the captured
                        // context, chatId and profileId.
                        DeviceManager.getInstance().executeRobotAction(context,chatId,DeviceManager.RobotActionType.POSTBACK,"Text",response.body(),profileId);
                    }

                    @Override
                    public void onError(Response<String> response) {
                        Print.e(TAG,"fail to query  => " +response.getException());
                        DeviceManager.getInstance().executeRobotAction(context,chatId,DeviceManager.RobotActionType.POSTBACK,"Text","ThirdApiGet=NoData",profileId);
                    }
                });
                break;
            case RobotActionType.Macro:
                LiveStremBean.ActionsBean.MacroBean macroBean = new Gson().fromJson(actionValue, LiveStremBean.ActionsBean.MacroBean.class);
                String url = macroBean.getValue().getUrl();
                type = macroBean.getType();
                 ((MsgListActivity) context).onPlayerItemClickss(url);
                break;
            default:
                Print.toastForDebug("type : " + actionType);
                break;
        }

    }

}
