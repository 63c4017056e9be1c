/*
 * Builds Android Messages that report device-related results and posts them to UiEventCenter under
 * the "NIM_DEVICE_TOPIC" topic. Each send method sets one of the int constants as the message's
 * what. Most methods put their payload in a Bundle under KEY_VALUE or KEY_RESULT, while the
 * command ack, result and error methods use the obj and arg fields instead. Only the device-list
 * path has a second variant, which goes through postNonUi instead of post. Receivers must switch
 * on what before reading, because the same key holds a boolean for some codes and a list, map or
 * Parcelable for others.
 */
package com.elvefen.faces.android.manager.message.nim;

import android.os.Bundle;
import android.os.Message;

import com.elvefen.faces.android.entity.nim.AgentProfile;
import com.elvefen.faces.android.entity.nim.BaseDevice;
import com.elvefen.faces.android.entity.nim.GroupMenu;
import com.elvefen.faces.android.entity.nim.GroupShortcut;
import com.elvefen.faces.android.entity.nim.RobotMenu;
import com.elvefen.faces.android.entity.nim.WifiParam;
import com.elvefen.faces.android.entity.nim.menu.macro.atquickcmd.AgentInfo;
import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.push.message.AddDeviceBinding;
import com.elvefen.faces.android.push.message.RxSignal;
import com.elvefen.faces.android.utility.Print;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DevicePushMessage {
    /**
     * The codes run from 9200001 to 9200019 in declaration order, and PROP_COMMANDS_ERROR sits
     * apart at 9200099; none of them match the 9140000, 9150000, 9170000, 9210001 or 9220000
     * ranges used by the sibling message classes.
     */
    public static final int GET_DEVICE_LIST = 9200001;
    public static final int GET_DEVICE_INFO = 9200002;
    public static final int SYNC_DEVICES = 9200003;
    public static final int POLLING_DEVICES = 9200004;
    public static final int PROP_COMMANDS_ACK = 9200005;
    public static final int PROP_COMMANDS_RESULT = 9200006;
    public static final int ADD_DEVICE_BINDING = 9200007;
    public static final int REMOVE_DEVICE_BINDING = 9200008;
    public static final int DEVICE_SETTING_NOTIFY = 9200009;
    public static final int GET_DEVICE_INFO_AND_ROBOTS = 9200010;
    public static final int STORE_WIFI_PWD = 9200011;
    public static final int FETCH_WIFI_PWD = 9200012;
    public static final int GET_MENU = 9200013;
    public static final int GET_AGENT_INFO = 9200014;
    public static final int GET_GROUP_MENU = 9200015;
    public static final int GET_GROUP_SHORTCUT = 9200016;
    public static final int GET_AVAILABLE_AGENTS = 9200017;
    public static final int GET_GROUP_MENU_INFO = 9200018;
    public static final int GET_ROBOT_INFO = 9200019;

    /**
     * KEY_VALUE holds device lists, single devices and the robot command list. KEY_RESULT holds
     * booleans for the polling, binding-removal, info-and-robots, WiFi-store and agent-info codes,
     * and a WifiParam, list or HashMap for the other codes.
     */
    public static final String KEY_VALUE = "key.value";
    public static final String KEY_RESULT = "key.result";
    public static final int PROP_COMMANDS_ERROR = 9200099;

    /**
     * Message.obtain reuses an instance from Android's global message pool; the list is stored
     * with putParcelableArrayList, so BaseDevice has to be Parcelable for this call to compile.
     */
    public static void sendGetDeviceListUiMessage(ArrayList<BaseDevice> value) {
        Message message = Message.obtain();
        message.what = GET_DEVICE_LIST;
        Bundle data = new Bundle();
        data.putParcelableArrayList(KEY_VALUE, value);
        message.setData(data);
        UiEventCenter.post("NIM_DEVICE_TOPIC", message);
    }

    /**
     * Uses the same code and payload as sendGetDeviceListUiMessage and differs only in the
     * UiEventCenter entry point, postNonUi, so listeners on both paths see the same what value.
     */
    public static void sendGetDeviceListNonUiMessage(ArrayList<BaseDevice> value) {
        Message message = Message.obtain();
        message.what = GET_DEVICE_LIST;
        Bundle data = new Bundle();
        data.putParcelableArrayList(KEY_VALUE, value);
        message.setData(data);
        UiEventCenter.postNonUi("NIM_DEVICE_TOPIC", message);
    }

    public static void sendGetDeviceInfoUiMessage(BaseDevice value) {
        Message message = Message.obtain();
        message.what = GET_DEVICE_INFO;
        Bundle data = new Bundle();
        data.putParcelable(KEY_VALUE, value);
        message.setData(data);
        UiEventCenter.post("NIM_DEVICE_TOPIC", message);
    }

    /**
     * Sets no Bundle, so receivers act on the what code alone; on such a message, getData returns
     * an empty Bundle rather than null.
     */
    public static void sendSyncDevicesUiMessage() {
        Message message = Message.obtain();
        message.what = SYNC_DEVICES;
        UiEventCenter.post("NIM_DEVICE_TOPIC", message);
    }

    public static void sendPollingDeviceMessage(boolean result) {
        Message message = Message.obtain();
        message.what = POLLING_DEVICES;
        Bundle data = new Bundle();
        data.putBoolean(KEY_RESULT, result);
        message.setData(data);
        UiEventCenter.post("NIM_DEVICE_TOPIC", message);
    }

    /**
     * Unlike the Bundle-based senders, this builds a fresh Message instead of taking one from the
     * pool and assigns the ack object to obj directly; receivers cast obj back to RxSignal.CmdAck.
     */
    public static void sendCmdAckUiMessage(RxSignal.CmdAck result) {
        Message message = new Message();
        message.what = PROP_COMMANDS_ACK;
        message.obj = result;
        UiEventCenter.post("NIM_DEVICE_TOPIC", message);
    }

    public static void sendResultUiMessage(RxSignal.Rlt value) {
        Message message = new Message();
        message.what = PROP_COMMANDS_RESULT;
        message.obj = value;
        UiEventCenter.post("NIM_DEVICE_TOPIC", message);
    }

    /**
     * The parameter order is swapped relative to the fields: rlt goes into arg1 and arg2 goes into
     * arg2, so sendErrorUiMessage(3, 7) yields arg1 7 and arg2 3.
     */
    public static void sendErrorUiMessage(int arg2, int rlt) {
        Message message = new Message();
        message.what = PROP_COMMANDS_ERROR;
        message.arg1 = rlt;
        message.arg2 = arg2;
        UiEventCenter.post("NIM_DEVICE_TOPIC", message);
    }

    /**
     * Only the bound device's id string is forwarded; value and value.getDevice() must be
     * non-null, or a NullPointerException is thrown before anything is posted.
     */
    public static void sendAddDeviceBindingUiMessage(AddDeviceBinding value) {
        Message message = Message.obtain();
        message.what = ADD_DEVICE_BINDING;
        Bundle data = new Bundle();
        data.putString(KEY_VALUE, value.getDevice().getId());
        message.setData(data);
        UiEventCenter.post("NIM_DEVICE_TOPIC", message);
    }

    public static void sendRemoveDeviceBindingUiMessage(boolean result) {
        Message message = Message.obtain();
        message.what = REMOVE_DEVICE_BINDING;
        Bundle data = new Bundle();
        data.putBoolean(KEY_RESULT, result);
        message.setData(data);
        UiEventCenter.post("NIM_DEVICE_TOPIC", message);
    }

    public static void sendDeviceSettingNotifyUiMessage() {
        Message message = Message.obtain();
        message.what = DEVICE_SETTING_NOTIFY;
        UiEventCenter.post("NIM_DEVICE_TOPIC", message);
    }

    public static void sendGetDeviceInfoAndRobotsUiMessage(boolean result) {
        Message message = Message.obtain();
        message.what = GET_DEVICE_INFO_AND_ROBOTS;
        Bundle data = new Bundle();
        data.putBoolean(KEY_RESULT, result);
        message.setData(data);
        UiEventCenter.post("NIM_DEVICE_TOPIC", message);
    }

    public static void sendStoreWifiPwdUiMessage(boolean result) {
        Message message = Message.obtain();
        message.what = STORE_WIFI_PWD;
        Bundle data = new Bundle();
        data.putBoolean(KEY_RESULT, result);
        message.setData(data);
        UiEventCenter.post("NIM_DEVICE_TOPIC", message);
    }

    /**
     * Unlike the boolean KEY_RESULT senders around it, this stores a Parcelable WifiParam, so
     * receivers read it with getParcelable.
     */
    public static void sendFetchWifiPwdUiMessage(WifiParam result) {
        Message message = Message.obtain();
        message.what = FETCH_WIFI_PWD;
        Bundle data = new Bundle();
        data.putParcelable(KEY_RESULT, result);
        message.setData(data);
        UiEventCenter.post("NIM_DEVICE_TOPIC", message);
    }

    public static void sendGetMenuMessage(ArrayList<RobotMenu> result) {
        Message message = Message.obtain();
        message.what = GET_MENU;
        Bundle data = new Bundle();
        data.putParcelableArrayList(KEY_RESULT, result);
        message.setData(data);
        UiEventCenter.post("NIM_DEVICE_TOPIC", message);
    }

    public static void sendGetAgentInfoMessage(boolean result) {
        Message message = Message.obtain();
        message.what = GET_AGENT_INFO;
        Bundle data = new Bundle();
        data.putBoolean(KEY_RESULT, result);
        message.setData(data);
        UiEventCenter.post("NIM_DEVICE_TOPIC", message);
    }

    /**
     * Logs the command list first, then stores both the success flag and the list. The raw cast
     * throws ClassCastException when the List is not an ArrayList, and a null list is stored as
     * null.
     */
    public static void sendGetRobotInfoMessage(boolean result, List<AgentInfo.InfoBean.CommandsBean> value) {
        Print.e("checkCommand","sendGetRobotInfoMessage:"+value);
        Message message = Message.obtain();
        message.what = GET_ROBOT_INFO;
        Bundle data = new Bundle();
        data.putBoolean(KEY_RESULT, result);
        data.putParcelableArrayList(KEY_VALUE, (ArrayList) value);
        message.setData(data);
        UiEventCenter.post("NIM_DEVICE_TOPIC", message);
    }


    /**
     * HashMap implements Serializable, so the whole map goes in through putSerializable; receivers
     * get it back with getSerializable and cast it to the map type.
     */
    public static void sendGetGroupMenuMessage(HashMap<String, GroupMenu> result) {
        Message message = Message.obtain();
        message.what = GET_GROUP_MENU;
        Bundle data = new Bundle();
        data.putSerializable(KEY_RESULT, result);
        message.setData(data);
        UiEventCenter.post("NIM_DEVICE_TOPIC", message);
    }

    public static void sendGetGroupShortcutMessage(HashMap<String, GroupShortcut> result) {
        Message message = Message.obtain();
        message.what = GET_GROUP_SHORTCUT;
        Bundle data = new Bundle();
        data.putSerializable(KEY_RESULT, result);
        message.setData(data);
        UiEventCenter.post("NIM_DEVICE_TOPIC", message);
    }

    public static void sendGetAvailableAgentsMessage(ArrayList<AgentProfile> result) {
        Message message = Message.obtain();
        message.what = GET_AVAILABLE_AGENTS;
        Bundle data = new Bundle();
        data.putParcelableArrayList(KEY_RESULT, result);
        message.setData(data);
        UiEventCenter.post("NIM_DEVICE_TOPIC", message);
    }

    /**
     * Uses the same Serializable route as the group-menu sender; the values are typed Object, so
     * each must itself be serializable when the Bundle is parceled.
     */
    public static void sendGetGroupMenuInfoMessage(HashMap<String, Object> result) {
        Message message = Message.obtain();
        message.what = GET_GROUP_MENU_INFO;
        Bundle data = new Bundle();
        data.putSerializable(KEY_RESULT, result);
        message.setData(data);
        UiEventCenter.post("NIM_DEVICE_TOPIC", message);
    }
}
