/*
 * Callback interface that the SDK reports to. initialize receives an implementation, and call,
 * message, attachment, conference and PTT events then come back through these methods as plain
 * ids, strings and integer codes.
 */
package com.quarovex.freeppsdk;

public interface EventListener {

    public void onSendSignal(String iccID, String number, String szSignal, String callerNumber, String szInviteType, String sessionID, String szInviteMessage);

    public void onReceiveCallEvent(String szInviteType, String sessionID, String callerNumber, String szInviteMessage, int mediaType, int callType);

    /**
     * 类型：回调函数
     * 说明：电话呼叫状态事件
     */
    public void onCallStateEvent(String szInviteType, int TypeID, int ReleaseCause);

    public void onRemoteVideoStateEvent(String sessionID, int showState);
    //视频数据开关状态变化

    /**
     * 类型：回调函数
     * 说明：系统事件
     */
    public void onSystemEvent(int systemErrorReason);

    public void onSendMessageEvent(String messageId, int sendMessageResult);

    /**
     * The parameter has the Message base type, so subclasses such as JoinGroupMessage,
     * LeaveGroupMessage or MessageState may arrive here, and a handler must cast to reach their
     * fields.
     */
    public void onReceiveMessageEvent(int messageType, Message message);

    /**
     * Progress arrives per messageID, so one handler can track several attachments at once.
     */
    public void onUploadMessageAttachmentProgressEvent(String messageID, int progress);

    public void onDownloadMessageAttachmentEvent(String messageID, int result);

    public void onDownloadMessageAttachmentProgressEvent(String messageID, int progress);


    // conference
    public void onConferenceStateEvent(String message, String to, String from, String callID, int direction, int type);
    // PTT

    public void onPTTChannelStateEvent(int ptyChannelloyee, int chanIndex, String to, int status);

}
