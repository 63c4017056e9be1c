/*
 * Abstract facade for the calling, messaging, conference and group chat SDK. Callers get the entry
 * point from getInstance, which delegates to FreeppStreamSDKImpl, and then call initialize with an
 * EventListener. Many requests return an int code or an id string at once, while outcomes such as
 * call state changes and message delivery arrive later through that listener. Tuning goes through
 * setParameter and getParameter, using keys from ParametersNames.
 */
package com.quarovex.freeppsdk;

import android.content.Context;
import android.view.View;

import com.quarovex.freeppstreamsdk.impl.FreeppStreamSDKImpl;

import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class FreeppSDK {

    public abstract boolean initialize(Context context, String applicationID, EventListener notifyHandler);

    public abstract void setNickName(String name);

    /**
     * This method is implemented natively rather than in a subclass. Its native library must
     * already be loaded, or the JVM throws UnsatisfiedLinkError when it is called.
     */
    public native void DisableModule(int iEm);

    /**
     * A static accessor on the abstract type, so callers never name the implementation class.
     * FreeppStreamSDKImpl.getInstance decides what is returned and whether it is shared.
     */
    public static FreeppSDK getInstance() {
        return FreeppStreamSDKImpl.getInstance();
    }

    /**
     * Also native, like DisableModule, and it reports through an int return value rather than by
     * throwing.
     */
    public native int SetPemPath(String strPem);

    /**
     * 函数名：setParameter
     * 参数：
     * key -- 参数名 value -- 参数值
     * 说明：参数列表见ParametersNames定义
     */
    public abstract int setParameter(String key, String value);

    /**
     * 函数名：getParameter
     * 参数：
     * key -- 参数名
     * 返回值：参数值
     * 说明：参数列表见 ParametersNames 定义
     */
    public abstract String getParameter(String key);

    /**
     * 类型：功能函数
     * 功能：用户发起呼叫
     * 输入：
     * 主叫、被叫用户的号码
     * 媒体类型：参见 MediaType
     * 说明：
     */

    public abstract String makeCall(String callerId, String calleeId, int mediaType);

    /**
     * Unlike makeCall, it takes a plain number and a display name, with no media type argument.
     */
    public abstract String makeOutboundCall(String callerId, String calleeNumber, String displayName);

    /**
     * 类型：功能函数
     * 功能：接听呼叫
     * 输入：
     * 1)strCallID呼叫ID
     * 说明：
     */

    public abstract int answerCall(String callId);

    /**
     * 类型：功能函数
     * 功能：通话静音
     * 输入：呼叫ID
     * on:1; off:0
     * 说明：
     */

    public abstract int muteCall(String callId, int mute);


    public abstract void setUserProfile(String appAccount, String nickName);

    public abstract UserProfile GetUserProfile(String appAccount);


    /**
     * Because it takes a Set, duplicate accounts are collapsed before the request is made.
     */
    public abstract List<UserProfile> GetUserProfiles(Set<String> appAccounts);

    public abstract int RegisterRS(String gm, String strGM);

    public abstract int UnregisterRS();

    public abstract int hangupCall(String callID);

    public abstract String sendMessage(String messageID, String receiverID, String receiverNickName, String remoteID, String content);

    public abstract int downloadMessageAttachment(String messageID, int messageType, String messageFolder);

    public abstract int logoutAppAccount();

    /**
     * Both lookups take an array of ids and answer with a Map of string pairs in a single call.
     */
    public abstract Map<String, String> queryFreePPIDByAppAccount(String[] appAccountList);

    public abstract Map<String, String> queryAppAccountByFreePPID(String[] freePPIDList);

    public abstract String sendGroupMessage(String messageID, String groupID, String groupName, String remoteID, String content);

    public abstract int reportMessageStatus(String messageID, String senderID, int newStatus);

    public abstract String MakeForwardCall(String calleeId, String calledId, String forwardId, int mediaType);

    public abstract void checkNewMessage();

    public abstract int getCallQualityLevel(String callId);

    public abstract String getUUID();


    /**
     * setAudioOutput and setCamera take bare ints, and no constants for their values appear in
     * this package.
     */
    public abstract int setAudioOutput(int audioDevice);

    public abstract int setCamera(int camMode);

    public abstract View getVideoRemoteDisplay();

    public abstract View getVideoLocalDisplay();

    public abstract int setVideoDisplay(View localView, View remoteView);

    public abstract int sendDTMF(String callId, String dtmf, int type, int timeout);

    public abstract int holdCall(String callId, int hold_flag);

    public abstract String getServerCallID(String callId);

    public abstract int subConferenceVideo(String conferenceId, String destUser);

    public abstract int stopVideoSend(String strCallID, int nError);

    public abstract int startVideoSend(String strCallID);

    public abstract String joinConference(String[] senderIDs, String receiverID, String callID, int reasonID, String account, String[] inviteList, String string);

    //conference control function
    public abstract int listConference(String conferenceId);

    public abstract int hangupConference(String conferenceId);

    public abstract int ctrlConference(String conferenceId, int reasonID, String destUser);

    /**
     * Answers with a FreePPCallInfo holder, the only call-detail type in this package, for the
     * given call id.
     */
    public abstract FreePPCallInfo getCallInfo(String callId);

    public abstract int hangupCallAll();


    public abstract int getLastErrorCode();

    // group chat
    public abstract String createGroupChat(String message, String[] invitedList);

    public abstract int joinGroupChat(String message, String[] invitedList);

    public abstract int leaveGroupChat(String message);

    public abstract List<Group> getGroupChatInfoList();

    public abstract Group getGroupChatInfo(String groupID);

    public abstract int receiveCallNotification(String callId);


    public abstract void clearMessage(String[] appAccountList);

    public abstract String bindAppAccount(String sessionID, boolean saveSession, String appType, String token);

}
