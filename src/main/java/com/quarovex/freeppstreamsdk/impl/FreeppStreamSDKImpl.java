/*
 * Bridges an app-facing calling and messaging SDK to a native engine held in the inherited m_sdk
 * field, which the constructor creates. Calls from the app are checked, most call-ID methods
 * returning -11 for a null or empty ID. Calls with video media first retry camera setup and
 * prepare video views, then pass through to the engine. In the other direction, the engine calls
 * the StatusListener callbacks with JSON strings, which are parsed and forwarded as typed values
 * or message objects to m_freeppSdkEventListener. One static instance serves the process, with a
 * static network receiver and phone-state listener. initialize must run before anything that uses
 * m_context or the listener.
 */
package com.quarovex.freeppstreamsdk.impl;

import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.quarovex.freeppmobile.device.adapter.AudioModeAdapterManager;
import com.quarovex.freeppmobile.device.adapter.DeviceAdaptation;
import com.quarovex.freeppmobile.device.adapter.LocalAudioCapabilityFactory;
import com.quarovex.freeppmobile.jni.FreePPJNI;
import com.quarovex.freeppmobile.jni.ViERenderer;
import com.quarovex.freeppsdk.EventListener;
import com.quarovex.freeppsdk.FreePPCallInfo;
import com.quarovex.freeppsdk.FreeppSDK;
import com.quarovex.freeppsdk.Group;
import com.quarovex.freeppsdk.GroupMessage;
import com.quarovex.freeppsdk.JoinGroupMessage;
import com.quarovex.freeppsdk.LeaveGroupMessage;
import com.quarovex.freeppsdk.MessageOfRead;
import com.quarovex.freeppsdk.MessageOfReciver;
import com.quarovex.freeppsdk.MimeType;
import com.quarovex.freeppsdk.OneToOneMessage;
import com.quarovex.freeppsdk.receiver.NetworkReceiver;
import com.quarovex.freeppsdk.util.Print;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton reached through getInstance or getInstanceInternalUse. It also receives
 * engine status callbacks and network-change notifications.
 */
public class FreeppStreamSDKImpl extends FreeppSDKImpl implements
        FreePPJNI.StatusListener, NetworkReceiver.NetWorkListener {

    private static final String TAG = FreeppStreamSDKImpl.class
            .getSimpleName();

    // freepp SDK instance;
    private static final FreeppStreamSDKImpl SINGLE = new FreeppStreamSDKImpl();
    protected int m_callType;
    /**
     * Static, so every registration goes to the same receiver object. registerRecevier sets its
     * listener to this instance before registering it for connectivity broadcasts.
     */
    private static final NetworkReceiver m_network = new NetworkReceiver();
    /**
     * Registered in registerPhoneStateReceiver for call-state changes only.
     */
    private static final FreeppPhoneState m_phoneState = new FreeppPhoneState();
    private String m_subFreeppId = "";
    /**
     * Holds the result of the last cameraInitialize call. While it is false, video calls, incoming
     * calls and call-state events retry the setup, so a failed first attempt is not final.
     */
    private boolean bCameraInit = false;

    /**
     * Protected, so outside code normally uses the SINGLE instance rather than building its own
     * engine bridge.
     */
    protected FreeppStreamSDKImpl() {
        m_sdk = new FreePPJNI();
    }

    /**
     * Stores the context and listener before starting the engine, so callbacks arriving during or
     * after engine start find them set. The network receiver, phone-state listener, device info
     * and camera are set up even if engine init fails, and only the engine's result is returned.
     */
    @Override
    public synchronized boolean initialize(Context context, // 上下文
            String appAccount, // 应用用户APP账号
            EventListener listener // 事件监听器
    ) {

        this.m_context = context; // 使用全局context
        this.m_freeppSdkEventListener = listener; // 事件监听器
        // 声音能力
        final DeviceAdaptation da = LocalAudioCapabilityFactory.create().get();
        int av = da.getCapability();
        int audioSelect = da.getAudioSelect();
        boolean bInitialize = m_sdk.initialize(this, // freepp事件接受组件
                context, // 安卓上下文
                av,// 支持本地声音能力
                audioSelect,// 声音能力选择
                appAccount, // 用户App账号
                "4.0.0.44"); // 版本号
        // 注册状态接受器
        this.registerRecevier();
        // 注册电话状态接受
        this.registerPhoneStateReceiver();

        String phoneType = Build.MANUFACTURER;// 手机厂商"
        String model = Build.MODEL; // "手机型号信息"
        String version = Build.VERSION.RELEASE;// "操作系统版本信息"
        int sdkVersion = Build.VERSION.SDK_INT; // "操作系统SDK版本"
        String platform = "android";
        // Platform is fixed to "android"; the other fields come from android.os.Build for this
        // device.
        m_sdk.setDeviceInfo(platform, phoneType, model, version, sdkVersion);

        // 初始化摄像头
        bCameraInit = m_sdk.cameraInitialize(m_context);

        return bInitialize;

    }


    /**
     * Takes ANDROID_ID, falling back to the telephony device ID when ANDROID_ID is null or empty.
     * The result is hashed into a name-based UUID over its default-charset bytes, so the same
     * source ID always gives the same UUID. Any exception, such as a null device ID reaching
     * getBytes, yields "".
     */
    @Override
    public String getUUID() {
        String myType="";
        try {
            myType = Settings.Secure.getString(m_context
                    .getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
            if (myType == null || "".equals(myType)) {
                TelephonyManager tm = (TelephonyManager) m_context
                        .getSystemService(Context.TELEPHONY_SERVICE);
                myType = tm.getDeviceId();
            }
            myType = (UUID.nameUUIDFromBytes(myType.getBytes()))
                    .toString();
            if (myType == null) {
                myType = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
            myType = "";
        }
        return myType;
    }


    /**
     * The receiver gets this instance as its listener first, so connectivity broadcasts delivered
     * after registration already have a target; onStatusChange then passes them to the engine.
     */
    private void registerRecevier() {

        m_freeppSdkNetWorkListener = this;
        m_network.registListener(m_freeppSdkNetWorkListener);
        IntentFilter mFilter = new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION);
        m_context.registerReceiver(m_network, mFilter);
    }

    /**
     * The telephony service has no null check here, unlike IsGSMCalling.
     */
    private void registerPhoneStateReceiver() {

        TelephonyManager tm = (TelephonyManager) m_context
                .getSystemService(Context.TELEPHONY_SERVICE);
        tm.listen(m_phoneState, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * Passes the media value straight to the engine's hold of the current call; no call ID is
     * needed.
     */
    public void holdCurCall(int media) {

        Print.i(TAG,
                "hangUpCurCall *******************************************");
        m_sdk.holdCurCall(media);
    }

    /**
     * Returns the singleton typed as the public SDK interface.
     */
    public static FreeppSDK getInstance() {

        return SINGLE;
    }

    /**
     * Returns the same object as getInstance, typed as the implementation for internal callers
     * that need its extra methods.
     */
    public static FreeppStreamSDKImpl getInstanceInternalUse() {

        return SINGLE;
    }



    @Override
    public String makeOutboundCall(String callNumber, String dstFreeID,
                               String appAccount) {
        // An empty string from the engine becomes null, so callers only need to test for null.
        String callId = (String) m_sdk.makeOutboundCall(callNumber, dstFreeID, appAccount);
        if (callId == null || callId.length() <= 0)
            callId = null;
        return callId;
    }

    @Override
    public void setUserProfile(String userName, String sipPassword) {
        // Empty strings are ignored silently; a null argument throws NullPointerException at
        // length().
        if (userName.length() == 0 || sipPassword.length() == 0)
            return;
        m_sdk.setUserProfile(userName, sipPassword);
    }

    @Override
    public int receiveCallNotification(String callerName) {
     
        // Empty name returns -1 without calling the engine; null throws NullPointerException.
        if (callerName.length() == 0)
            return -1;
        return m_sdk.receiveCallNotification(callerName);
    }

    @Override
    public String makeCall(String callName, String caller, int media) {
        Print.i(TAG, "makeCall dstID = " + callName + ", callType = "
                + media);

        // Media 1 or 2 treats the call as video. The camera is retried and video views are
        // prepared before the null check below, so this happens even when the call is then refused
        // with null.
        if (media == 1
                || media == 2) {

            if (!bCameraInit) {
                bCameraInit = m_sdk.cameraInitialize(m_context);
            }
            newCallcreateVideoView();

        }
        if (callName == null || caller == null)
            return null;
        // An empty call ID from the engine is normalized to null, so makeCall("a", "b", 0) either
        // returns a real ID or null.
        String callID = m_sdk.makeCall(callName, caller, media);
        if (callID == null || callID.length() <= 0)
            callID = null;
        return callID;
    }

    @Override
    public int hangupCall(String callId) {
        // -11 is the argument-error code shared by the call and conference methods; other values
        // are the engine's own result.
        if (callId == null || callId.length() == 0){
            Print.d(TAG, "========call==hangupCall============ callId is null or  callId.length() = 0");            
            return -11;
        }
        int ret = m_sdk.hangupCall(callId);
        return ret;
    }


    @Override
    public int getCallQualityLevel(String callId) {

        // Validated like hangupCall; a valid ID returns the engine's level unchanged.
        if (callId == null || callId.length() == 0){
            Print.d(TAG, "========call==GetNetworkQuality============ callId is null or  callId.length() = 0");            
            return -11;
        }
        int level = m_sdk.getCallQualityLevel(callId);
        Print.d("ffff", "========call==GetNetworkQuality============ level = "
                + level);
        return level;
    }




    /**
     * With flag true, the adapter's configured mode is used unless the engine parameter
     * key.audio.mode parses as an integer. That value is then mapped through
     * getAudiomodeByConfigMode. For example, "3" gives MODE_IN_COMMUNICATION, while "abc" only
     * logs a warning and keeps the adapter's value. setMode is skipped when the mode already
     * matches. With flag false, normal mode is restored and the speaker is turned off.
     */
    protected void setAudioMode(boolean flag) {
        final AudioManager audioManager = (AudioManager) m_context
                .getSystemService(Context.AUDIO_SERVICE);

        if (flag) {
            int configMode = AudioModeAdapterManager.getInstance()
                    .getAudioMode();
            String strMode = m_sdk.getParameter("key.audio.mode");
            if (!TextUtils.isEmpty(strMode)) {
                try {
                    configMode = Integer.parseInt(strMode);
                } catch (NumberFormatException e) {
                    Print.w(TAG, "setAudioMode", e);
                }
            }
            int mode = getAudiomodeByConfigMode(configMode);
            Print.d(TAG, "========call Start==SetAudioMode============ mode = "
                    + mode);
            if (mode == audioManager.getMode()) {
                Print.w(TAG, "current mode is " + mode + ", so not set.");
            } else {
                Print.d(TAG, "Start setMode.");
                audioManager.setMode(mode);
                Print.d(TAG, "End setMode.");
            }
        } else {
            Print.d(TAG, "===========callEnd========");
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(false);
        }
    }

    @Override
    public int answerCall(String callID) {
        
        // Same null or empty check and -11 code as the other call-ID methods; the engine result is
        // returned as is.
        if (callID == null || callID.length() == 0){
            Print.d(TAG, "========call==answerCall============ callId is null or  callId.length() = 0");           
            return -11;
        }

        return m_sdk.answerCall(callID);
    }

    @Override
    public int holdCall(String callId, int action) {
        if (callId == null || callId.length() == 0){
            Print.d(TAG, "========call==holdCall============ callId is null or  callId.length() = 0");            
            return -11;
        }
      
        // action is passed to the engine unchanged; its meaning is defined there.
        int ret = m_sdk.holdCall(callId, action);
        return ret;
    }

    @Override
    public int muteCall(String callId, int action) {
        if (callId == null || callId.length() == 0){
            Print.d(TAG, "========call==muteCall============ callId is null or  callId.length() = 0");            
            return -11;
        }
        // As with holdCall, only the call ID is checked here.
        int ret = m_sdk.muteCall(callId, action);
        return ret;
    }

    @Override
    public int setCamera(int action) {

        // No range check here; the engine decides what each action value does.
        return m_sdk.setCamera(action);
    }




    @Override
    public int setAudioOutput(int way) {

        Print.e(TAG, "setAudioOutput device = " + way);
        // 0: 听筒, 1: 扬声器, 2: 蓝牙
        if (way == 1 || 0 == way
                || 2 == way) {
            AudioManager mAudioRouteMgr = (AudioManager) m_context
                    .getSystemService(Context.AUDIO_SERVICE);
            if (1 == way) {
                Print.e(TAG, "setAudioOutput setSpeakerphoneOn = true");
                mAudioRouteMgr.setSpeakerphoneOn(true);
            }
            else if (way == 0) {
                Print.e(TAG, "setAudioOutput setSpeakerphoneOn = false");
               
                mAudioRouteMgr.setSpeakerphoneOn(false);
            }
            else if (2 == way) {
                mAudioRouteMgr.setBluetoothScoOn(true);
            }
        } else {
            Print.w(TAG, "setAudioOutput paramert error device = " + way);
            return -11;
        }
        return 0;
    }

    @Override
    public View getVideoLocalDisplay() {

        // Views come from the renderer's static state, not from this instance.
        View preview = ViERenderer.GetLocalView();
        return preview;
    }

    @Override
    public View getVideoRemoteDisplay() {
        // Like the local view, taken from ViERenderer on each call.
        View preview = ViERenderer.GetRemoteView();
        return preview;
    }


    /*********************************************** conference method *******************************************/
    /**
     * 返回当前通话类型 m_callType
     */
    public int getCallType() {

        return m_callType;
    }


    @Override
    public int hangupConference(String conferenceId) {
        // Rejects a null or empty conference ID with -11 before reaching the engine.
        if (conferenceId == null || conferenceId.length() == 0) {
            Print.d(TAG, "hangupConference============ conferenceId is null or  conferenceId.length() = 0");            
            return -11;
        }
        int rst = m_sdk.hangupConference(conferenceId);
        return rst;
    }
   

    @Override
    public int listConference(String conferenceId) {
        // Same -11 check as hangupConference; the engine result is returned unchanged.
        if (conferenceId == null || conferenceId.length() == 0) {
            Print.d(TAG, "listConference============ conferenceId is null or  conferenceId.length() = 0");            
            return -11;
        }
        int rst = m_sdk.listConference(conferenceId);
        return rst;
    }


    @Override
    public String joinConference(String[] inviters, String callID,
            String groupID, int media, String account, String[] audioPtNums,
            String PPTGroupID) {
        // Inviters are serialized to a JSON array string for the engine; for example, {"a","b"}
        // becomes ["a","b"]. A null array throws NullPointerException in the loop below.
        JSONArray invitersJson = new JSONArray();
        JSONArray audioPtNumsJson = new JSONArray();

        for (String string : inviters) {
            invitersJson.put(string);
        }
        for (String string : audioPtNums) {
            audioPtNumsJson.put(string);
        }
        // For conferences, media 4 or 6 counts as video and triggers camera retry and view setup
        // before joining.
        if (media == 4
                || media == 6) {
            if (!bCameraInit) {
                bCameraInit = m_sdk.cameraInitialize(m_context);
            }
            newCallcreateVideoView();
        }
        String confID = (String) m_sdk.joinConference(invitersJson.toString(),
                callID, groupID, media, account, null, null);
        // An empty conference ID is turned into null, as in makeCall.
        if (confID == null || confID.length() <= 0)
            confID = null;
        return confID;
    }


    @Override
    public String MakeForwardCall(String callId, String callNumber,
            String dstFreeID, int media) {

        // Only media 2 prepares video here. The engine's result is returned without the
        // empty-to-null step that makeCall applies.
        if (media == 2) {
            if (!bCameraInit) {
                bCameraInit = m_sdk.cameraInitialize(m_context);
            }
            newCallcreateVideoView();
        }

        return m_sdk.MakeForwardCall(callId, callNumber, dstFreeID, media);
    }
    

    @Override
    public int subConferenceVideo(String conferenceId, String freeppID) {
    
        // No argument checks; the engine handles a missing conference or ID.
        int ret = m_sdk.subConferenceVideo(conferenceId, freeppID);
        return ret;
    }
    


    @Override
    public int startVideoSend(String callId) {

        // Passes the call ID to the engine without checking it.
        int ret = m_sdk.startVideoSend(callId);
        return ret;

    }

    @Override
    public int stopVideoSend(String callId, int action ) {
        // Forwards the call ID and action to the engine as given.
        int ret = m_sdk.stopVideoSend(callId, action);
        return ret;
    }

    @Override
    public int sendDTMF(String callId, String key, int millisSecond, int mode) {

        // Key, duration and mode are forwarded unchanged to the engine.
        int ret = m_sdk.sendDTMF(callId, key, millisSecond, mode);
        return ret;
    }

    @Override
    public int ctrlConference(String conferenceID, int mode, String freeppid) {

        // mode and freeppid go to the engine as given.
        int ret = m_sdk.ctrlConference(conferenceID, mode, freeppid);

        return ret;
    }


    // ***************************************方法分割 *********************************************//

    @Override
    public void onSendMessageEvent(String result) {

        // opt getters give "" or 0 for missing keys, so the listener still fires. Only malformed
        // JSON is logged and skipped.
        try {
            JSONObject obj = new JSONObject(result);
            String messageId = obj.optString("messageID");
            int resultType = obj.optInt("result");
            m_freeppSdkEventListener.onSendMessageEvent(messageId, resultType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return;
    }

    /**
     * The JSON "type" picks the message kind: 0 for chat, 1 for join, 2 for leave and 3 for a
     * receipt. The same code is passed to the listener as its first argument. Any other type
     * produces no callback.
     */
    @Override
    public void onReceiveMessageEvent(String result) {

        try {
            JSONObject obj = new JSONObject(result);
            int type = obj.optInt("type");
            switch (type) {
            case 0:
                String mimeType = obj.optString("mimeType");
                String freeppID = obj.optString("srcFreeppID");
                String dstfreeppID = obj.optString("dstFreePPID");
                String textContent = obj.optString("textContent");
                String messageID = obj.optString("messageID");
                String filepath = obj.optString("filePath");
                int createTime = obj.optInt("createTime");
                int chatType = obj.optInt("sessionType");
                String mediaInfo = obj.optString("mediainfo");
                String groupID = obj.optString("groupID");
                String groupName = obj.optString("groupName");
                String grpFreeppID = obj.optString("ownerFreePPID");
                String memberFreeppIDArray = obj
                        .optString("arrayMemberFreePPID");
                String momentID = obj.optString("momentid");
                if (momentID == null)
                    momentID = "";
                String grpTime = obj.optString("grpCreateTime");
                int grpCreateTime = 0;
                if (grpTime != null) {
                    grpCreateTime = obj.optInt("grpCreateTime");
                }
                // sessionType 0 builds a one-to-one message and 1 a group message that also
                // carries groupID and momentID. Other session types are dropped without a
                // callback.
                if (chatType == 0) { // 点对点
                    OneToOneMessage oneToOneMessage = new OneToOneMessage(
                            MimeType.buildMimeType(mimeType), freeppID,
                            messageID, textContent, createTime, filepath,
                            mediaInfo);

                    m_freeppSdkEventListener.onReceiveMessageEvent(0,
                            oneToOneMessage);

                } else if (chatType == 1) { // 组信息
                    GroupMessage groupMessage = new GroupMessage(groupID,
                            momentID, MimeType.buildMimeType(mimeType),
                            freeppID, messageID, textContent, createTime,
                            filepath, mediaInfo);
                    m_freeppSdkEventListener.onReceiveMessageEvent(0,
                            groupMessage);

                }

                break;
            case 1:
                // join
                String groupID1 = obj.optString("groupID");
                String groupName1 = obj.optString("groupName");
                String joinFreeppID = obj.optString("invitorFreePPID");
                String leaveJoinFreeppIDArray = obj
                        .optString("arrayJoinFreePPID");
                // The comma-separated ID list becomes a set, so "a,b,a" gives {a, b}. An empty
                // field gives a set holding one empty string, since split returns [""].
                Set<String> leaveJoinFreeppIDArrays = new HashSet<String>();
                String[] joinFreeppIDs = leaveJoinFreeppIDArray.split(",");
                for (String joinFreepp : joinFreeppIDs) {
                    Print.i(TAG, joinFreepp);
                    if (joinFreeppIDs.length > 0)
                        leaveJoinFreeppIDArrays.add(joinFreepp);
                }

                // createTime is read as a string and parsed. A missing or non-numeric value throws
                // NumberFormatException, which the JSONException handler does not catch.
                int createTime1 = Integer.parseInt(obj
                        .optString("createTime"));
                JoinGroupMessage joinGroupMsg = new JoinGroupMessage(groupID1,
                        groupName1, joinFreeppID, leaveJoinFreeppIDArrays,
                        createTime1);
                m_freeppSdkEventListener.onReceiveMessageEvent(1, joinGroupMsg);

                break;
            case 2:
                String groupID2 = obj.optString("groupID");
                // The whole field is stored as one set element without splitting, so "a,b" becomes
                // the single entry "a,b".
                String leaveFreeppID = obj.optString("arrayLeaveFreePPID");

                Set<String> freeppIDData = new HashSet<String>();
                freeppIDData.add(leaveFreeppID);

                int leaveReason = obj.optInt("leaveReason");
                int createTime2 = obj.optInt("createTime");
                LeaveGroupMessage leaveGroupMsg = new LeaveGroupMessage(
                        groupID2, freeppIDData, leaveReason, createTime2);

                m_freeppSdkEventListener.onReceiveMessageEvent(2, leaveGroupMsg);

                break;
            case 3:
                int messageStatus = obj.optInt("messageStatus");
                String msgID = obj.optString("messageID");
                int msgTime = obj.optInt("createTime");
                // Only status 1 (delivered) and 2 (read) produce a callback, both under type 3.
                // Other statuses are ignored.
                if (1 == messageStatus) { // 送达状态
                    MessageOfReciver messageOfRecieve = new MessageOfReciver(
                            msgTime);
                    messageOfRecieve.setMessageId(msgID);
                    m_freeppSdkEventListener.onReceiveMessageEvent(3,
                            messageOfRecieve);
                } else if (2 == messageStatus) { // 阅读状态
                    MessageOfRead messageOfRead = new MessageOfRead(msgTime);
                    messageOfRead.setMessageId(msgID);
                    m_freeppSdkEventListener.onReceiveMessageEvent(3,
                            messageOfRead);
                }
                break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDownloadMessageAttachmentEvent(String result) {

        try {
            // Forwards the message ID and result code; missing keys become "" and 0.
            JSONObject obj = new JSONObject(result);
            String messageID = obj.optString("messageID");
            int resultType = obj.optInt("result");
            m_freeppSdkEventListener.onDownloadMessageAttachmentEvent(
                    messageID, resultType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return;
    }

    @Override
    public void onDownloadMessageAttachmentProgressEvent(String result) {

        try {
            // The "progress" value is passed as the second listener argument.
            JSONObject obj = new JSONObject(result);
            String messageID = obj.optString("messageID");
            int resultType = obj.optInt("progress");
            m_freeppSdkEventListener
                    .onDownloadMessageAttachmentProgressEvent(messageID,
                            resultType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return;
    }

    @Override
    public void onUploadMessageAttachmentProgressEvent(String result) {

        try {
            // Mirrors the download-progress handler for uploads.
            JSONObject obj = new JSONObject(result);
            String messageID = obj.optString("messageID");
            int resultType = obj.optInt("progress");
            m_freeppSdkEventListener
                    .onUploadMessageAttachmentProgressEvent(messageID,
                            resultType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return;
    }

    @Override
    public void onDownloadThumbnailImageEvent(String result) {

        // Thumbnail events are consumed here and never reach the app listener.
        return;
    }

    @Override
    public void onDownloadThumbnailImageProgressEvent(String result) {

        return;
    }

    @Override
    public void onSystemEvent(String result) {

        // Event type 1 logs the account out of the engine before the listener hears of it. Every
        // event type, 1 included, is still forwarded.
        try {
            JSONObject obj = new JSONObject(result);
            int eventType = obj.optInt("eventType");
            if (1 == eventType) {
 
                m_sdk.logoutAppAccount();

            }
            m_freeppSdkEventListener.onSystemEvent(eventType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return;
    }

    @Override
    public void onSendSignal(String result) {

        // Key casing differs between fields (targetId, srcID, coreServerCallID) and must match the
        // engine's JSON exactly, or the value arrives as "".
        try {
            JSONObject obj = new JSONObject(result);
            String targetID = obj.optString("targetId");
            String excludeDstID = obj.optString("excludeDstId");
            String srcID = obj.optString("srcID");
            String jsonContent = obj.optString("jsonContent");
            String signalType = obj.optString("signalType");
            String signalCause = obj.optString("signalCause");
            String coreServerCallID = obj.optString("coreServerCallID");
            m_freeppSdkEventListener
                    .onSendSignal(targetID, excludeDstID, srcID, jsonContent, 
                            signalType, signalCause, coreServerCallID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return;
    }

    @Override
    public void onPTTStateEvent(String result) {

        return;
    }

    /**
     * Any state other than idle, ringing or off-hook, counts as busy. A missing service or any
     * exception gives false.
     */
    @Override
    public boolean IsGSMCalling() {

        boolean isGSM = false;
        try {
            TelephonyManager telephony = (TelephonyManager) m_context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (telephony == null)
                return false;

            isGSM = (telephony.getCallState() != TelephonyManager.CALL_STATE_IDLE);

            return isGSM;
        } catch (Exception e) {
            Print.i("IsGSMCalling", "IsGSMCalling failed: "
                    + e.getMessage());
            return false;
        }
    }

    @Override
    public void onReceiveCallEvent(String result) {

        // The camera is retried before the app is told of the call, so an answer with video has an
        // initialized camera. The JSON "callType" is forwarded in the isForward position.
        try {
            JSONObject obj = new JSONObject(result);
            String cId = obj.optString("callId");
            String callerId = obj.optString("callerId");
            String calleeId = obj.optString("calleeId");
            String callerName = obj.optString("callerName");
            int media = obj.optInt("media");
            int isForward = obj.optInt("callType");
            if (!bCameraInit) {
                bCameraInit = m_sdk.cameraInitialize(m_context);
            }
            m_freeppSdkEventListener.onReceiveCallEvent(cId, callerId, calleeId, callerName, media, isForward);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return;
    }

    @Override
    public void onCallStateEvent(String result) {
        // The app is notified first. Then, for states other than 4 and 5, the thread sleeps 500 ms
        // and prepares video views; state 5 with reason 20 waits 200 ms instead. For example,
        // state 2 waits 500 ms, while state 5 with reason 3 does nothing more. The sleeps block
        // the callback thread. An interrupt skips the view setup because sleep throws first.
        try {
            JSONObject obj = new JSONObject(result);
            String cId = obj.optString("callID");
            int status = obj.optInt("state");
            int reason = obj.optInt("reason");
            if (!bCameraInit) {
                bCameraInit = m_sdk.cameraInitialize(m_context);
            }
            m_freeppSdkEventListener.onCallStateEvent(cId, status, reason);
            if (status != 5 
                    && status != 4) {
                try {
                    Thread.sleep(500);
                    newCallcreateVideoView();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                if (status == 5 
                        && reason == 20) {
                    try {
                        Thread.sleep(200);
                        newCallcreateVideoView();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConferenceStateEvent(String result) {
        // Forwards all six fields; missing keys arrive as "" or 0.
        try {
            JSONObject obj = new JSONObject(result);
            String confID = obj.optString("conferenceId");
            String groupID = obj.optString("groupId");
            String cID = obj.optString("callId");
            String account = obj.optString("callerId");
            int status = obj.optInt("state");
            int reason = obj.optInt("reason");
            m_freeppSdkEventListener.onConferenceStateEvent(confID, groupID,
                    cID, account, status, reason);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return;
    }

    @Override
    public void onRemoteVideoStateEvent(String result) {

        // Passes the call ID and remote video state to the listener.
        try {
            JSONObject obj = new JSONObject(result);
            String cId = obj.optString("callId");
            int status = obj.optInt("state");
            m_freeppSdkEventListener.onRemoteVideoStateEvent(cId, status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return;
    }

    /**
     * Engine log events are ignored.
     */
    @Override
    public void onSDKLogEvent(String arg0) {

    }

   
    @Override
    public int setVideoDisplay(View localView,
            View remoteView) {

        // Views are handed to the engine, and its result code is returned.
        return m_sdk.setVideoDisplay(localView, remoteView);
    }

    /**
     * Reached on connectivity changes through the network listener; the engine re-checks the
     * network each time.
     */
    @Override
    public void onStatusChange() {

        Log.e("ffff", "ffffff*********************changeNetStatus");
        m_sdk.changeNetStatus();
    }


    /**
     * Null from the engine returns null, an empty string returns an empty list, and otherwise each
     * entry under "groups" becomes a Group. A JSONException partway through returns the groups
     * parsed so far.
     */
    @Override
    public List<Group> getGroupChatInfoList() {
        List<Group> groupList = new ArrayList<Group>();
        String json = m_sdk.getGroupChatInfoList();
        if (json == null)
            return null;
        if (json.length() == 0)
            return groupList;
        try {
            JSONObject obj = new JSONObject(json);
            JSONArray array = obj.getJSONArray("groups");
            int len = array.length();
            for (int i = 0; i < len; i++) {
               
                Group grp = new Group();
                JSONObject groupobj = array.getJSONObject(i);
                // createtime must be a JSON string. A numeric JSON value fails the cast, and
                // non-digits fail parseLong; neither error is caught here.
                grp.setCreateTime(Long.parseLong((String)groupobj.get("createtime")));
                grp.setGroupId((String)groupobj.get("mmsgroupid"));
                String grpName = (String)groupobj.get("groupname");
                if (!TextUtils.isEmpty(grpName)) {
                    try {
                        // Names are URL-decoded as UTF-8, so "a%20b" becomes "a b".
                        grpName = URLDecoder.decode(grpName, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                grp.setGroupName(grpName);
                grp.setOwner((String)groupobj.get("owner"));
                JSONArray memberArray =  groupobj.getJSONArray("attendee");
                // The attendee array is flattened by text. ["a","b"] has its brackets trimmed and
                // quotes removed to give a,b, which parseNumbers then splits.
                String toStr = memberArray.toString();
                toStr = toStr.substring(1, toStr.length() - 1);
                grp.setMemberList(
                        parseNumbers(toStr.replace("\"", "")));
                groupList.add(grp);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
     
        Print.i(TAG, "groupList = " + groupList.size());
        return groupList;
    }

    @Override
    public FreePPCallInfo getCallInfo(String callId) {
       
        // The engine fills the passed object in place. It is returned even if the engine fills
        // nothing.
        FreePPCallInfo info = new FreePPCallInfo();
        m_sdk.getCallInfo(callId, 
                info);
        
        return info;
    }

    @Override
    public String getServerCallID(String callId) {
        // Direct engine lookup; no ID check.
        return m_sdk.getServerCallID(callId);
    }

    @Override
    public int RegisterRS(String sipDomain, String phoneNum) {
       // Both values pass straight to the engine.
       return m_sdk.RegisterRS(sipDomain, phoneNum);
    }

    @Override
    public int UnregisterRS()
    {
        // Returns the engine's code unchanged.
        return m_sdk.UnregisterRS();
    }

    @Override
    public int hangupCallAll() {
        // Ends all calls in the engine without a per-call ID.
        return m_sdk.hangupCallAll();
    }


    /**
     * Config 2 maps to MODE_IN_CALL and 3 to MODE_IN_COMMUNICATION. Any other value is used as an
     * AudioManager mode directly, so 0 stays MODE_NORMAL.
     */
    private int getAudiomodeByConfigMode(int configMode) {
        int mode = configMode;
        if (configMode == 2) {
            mode = AudioManager.MODE_IN_CALL;
        } else if (configMode == 3) {
            mode = AudioManager.MODE_IN_COMMUNICATION;
        }

        return mode;
    }

}
