/*
 * Forwards several messages to the same peers, one sub-command after another, and stores the
 * copies that the server creates. The constructor makes one ForwardMessage per message and records
 * each message in MessageManager's waiting-ack map under that sub-command's tag. When a reply
 * arrives, handleCommandResponse checks that the tag belongs to this sequence.
 * handleForwardMsgResponse then takes the original message back out of the map, builds and saves a
 * local copy for each peer in the results, updates the conversation and the UI, and starts the
 * next sub-command.
 */
package com.elvefen.faces.android.http.command;

import android.text.TextUtils;

import com.elvefen.faces.android.entity.nim.BaseMessage;
import com.elvefen.faces.android.entity.nim.Conversation;
import com.elvefen.faces.android.entity.nim.Group;
import com.elvefen.faces.android.entity.nim.MessageOfAnyFile;
import com.elvefen.faces.android.entity.nim.MessageOfAudio;
import com.elvefen.faces.android.entity.nim.MessageOfContact;
import com.elvefen.faces.android.entity.nim.MessageOfImage;
import com.elvefen.faces.android.entity.nim.MessageOfRule;
import com.elvefen.faces.android.entity.nim.MessageOfText;
import com.elvefen.faces.android.entity.nim.MessageOfVideo;
import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.http.NIMReqResponse;
import com.elvefen.faces.android.manager.message.nim.MessageUiMessage;
import com.elvefen.faces.android.manager.nim.GroupManager;
import com.elvefen.faces.android.manager.nim.MessageManager;
import com.elvefen.faces.android.ui.mms.MsgListActivity;
import com.elvefen.faces.android.utility.FileLog;
import com.elvefen.faces.android.utility.Print;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForwardMsgs extends SequenceCommands {

    public ForwardMsgs(List<BaseMessage> msgs, List<String> peers) {
        super();

        // Each message is stored under its sub-command's own tag so the reply handler can fetch it
        // by response.getTag(); an empty msgs list adds no sub-commands.
        for (BaseMessage msg : msgs) {
            Command sub = new ForwardMessage(msg, peers);
            MessageManager.getInstance().putMsgToWaitingAckMap(sub.getTag(), msg);
            addCommand(sub);
        }
    }

    @Override
    public int getApiType() {
        return API_TYPE_FORWARD_MSGS;
    }

    @Override
    protected boolean handleCommandResponse(NIMReqResponse response) {
        // The response's request id is read as the api type; only TYPE_FORWARD_MESSAGE replies are
        // handled, and others fall through.
        int apiType = response.getRequestId();
        FileLog.log(TAG, "tag : " + response.getTag() + " apiType : " + apiType);
        // Replies whose tag is not one of this sequence's sub-commands are ignored.
        if (!getCommandMap().containsKey(response.getTag())) {
            return false;
        }

        switch (apiType) {
            case HttpUiMessage.TYPE_FORWARD_MESSAGE:
                handleForwardMsgResponse(response);

                break;

            default:
                break;
        }

        // The result is false on every path, including after a forward reply has been handled.
        return false;
    }

    private void handleForwardMsgResponse(NIMReqResponse response) {
        int tag = response.getTag();
        // Reading and then removing the entry means each tag's original message is taken out once.
        BaseMessage waitingAck = MessageManager.getInstance().getMsgFromWaitingAckMap(tag);
        MessageManager.getInstance().removeMsgFromWaitingAckMap(tag);

        // 0 means success, any other value is a failure
        int errorCode;
        JSONObject objResults = null;
        // Result types map to codes: "ForwardMsg.Success" gives 0 and parses the value as JSON,
        // "ForwardMsg.MsgNotFound" gives 1, "ForwardMsg.Denied" gives 2, and any other type gives
        // -1.
        switch (response.getResult().getType()) {
            case "ForwardMsg.Success":
                errorCode = 0;
                try {
                    objResults = new JSONObject(response.getResult().getValue());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case "ForwardMsg.Denied":
                errorCode = 2;
                break;

            case "ForwardMsg.MsgNotFound":
                errorCode = 1;
                break;

            default:
                errorCode = -1;
                break;
        }

        // A failure only shows a toast named after the result type; no local messages are written,
        // but the next command still runs.
        if (errorCode != 0) {
            // show the error info
            Print.toastForHttpCallback(response.getResult().getType(), "ForwardMsg");
        } else {
            Print.d(TAG, "[FORWARD SUCCESS]" + objResults);
            // Each element of "results" describes one peer, for example
            // {"peer":"p1","result":{"type":...,"value":{"mid":"m9"}}}, and is handled on its own.
            JSONArray array = objResults.optJSONArray("results");
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = null;
                try {
                    obj = array.getJSONObject(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // peer
                String chatIntendPid = obj.optString("peer");
                // An entry without a peer, or later without a mid, shows a parsing toast and is
                // skipped, and the loop goes on to the other peers.
                if (TextUtils.isEmpty(chatIntendPid)) {
                    Print.toastForHttpCallback("Parsing Error", "ForwardMsg");
                    continue;
                }
                JSONObject objResult = obj.optJSONObject("result");
                // type : "success" ...
                objResult.optString("type");
                // 返回分发对象的消息ID
                JSONObject value = objResult.optJSONObject("value");
                String mid = value.optString("mid");
                if (TextUtils.isEmpty(mid)) {
                    Print.toastForHttpCallback("Parsing Error", "ForwardMsg");
                    continue;
                }
                // A peer counts as a group when it is a key in the current groups map; otherwise
                // it is treated as a single chat.
                boolean isGroup = GroupManager.getInstance().getCurrentGroups().get(chatIntendPid) != null;
                // insert the new conv first
                if (!isGroup) {
                    // A conversation between this peer and the reply's pid is created only if none
                    // exists yet, and this happens before the copy is stored.
                    if (!MessageManager.getInstance().isExistConv(chatIntendPid, response.getPid())) {
                        // insert
                        MessageManager.getInstance().addSingleConv(chatIntendPid, response.getPid());
                    }
                } else {
                    // For a group, the first conversation is built from the group entry and added
                    // under the profile id that this conversation reports.
                    if (!MessageManager.getInstance().isExistConv(chatIntendPid, response.getPid())) {
                        Group groupItem = GroupManager.getInstance().getCurrentGroups().get(chatIntendPid);
                        Conversation groupConv = GroupManager.getInstance().buildGroupFirstConv(groupItem);
                        MessageManager.getInstance().addGroupConv(groupConv, groupConv.getMyProfileId());
                    }
                }
                BaseMessage msgSend = null;
                // The local copy is rebuilt from the original message's subtype and addressed to
                // the peer, with the reply's pid as the sender.
                if (waitingAck instanceof MessageOfText) {
                    // When the list screen's translate mode is 1, the text copy is built from
                    // isTranslate() instead of getContent().
                    if (MsgListActivity.instance.istranslate() == 1) {
                        msgSend = MessageOfText.buildSendTextMsg(chatIntendPid, waitingAck.isTranslate(), chatIntendPid, response.getPid());
                    } else {
                        msgSend = MessageOfText.buildSendTextMsg(chatIntendPid, waitingAck.getContent(), chatIntendPid, response.getPid());
                    }
                } else if (waitingAck instanceof MessageOfContact) {
                    msgSend = MessageOfContact.buildSendContactMsg(chatIntendPid, waitingAck.getContent(), chatIntendPid, response.getPid(), waitingAck.getThumbPath(), waitingAck.getFilePath());
                } else if (waitingAck instanceof MessageOfImage) {
                    msgSend = MessageOfImage.buildSendImageMsg(chatIntendPid, waitingAck.getFileLocal(), chatIntendPid, response.getPid());
                    if (!TextUtils.isEmpty(waitingAck.getFilePath())) {
                        msgSend.setFilePath(waitingAck.getFilePath());
                    }
                    if (!TextUtils.isEmpty(waitingAck.getThumbPath())) {
                        msgSend.setThumbPath(waitingAck.getThumbPath());
                    }
                    msgSend.setFileDownloadStatus(0);
                } else if (waitingAck instanceof MessageOfAudio) {
                    msgSend = MessageOfAudio.buildSendAudioMsg(chatIntendPid, waitingAck.getFileLocal(), waitingAck.getDuration(), chatIntendPid, response.getPid());
                    // An audio copy without a local file takes the remote path and download status
                    // 0; an audio copy that has a local file keeps the values set by its builder.
                    if (TextUtils.isEmpty(waitingAck.getFileLocal())) {
                        msgSend.setFilePath(waitingAck.getFilePath());
                        msgSend.setFileDownloadStatus(0);
                    }
                } else if (waitingAck instanceof MessageOfAnyFile) {
                    msgSend = MessageOfAnyFile.buildSendAnyFileMsg(chatIntendPid, waitingAck.getFileLocal(), chatIntendPid, response.getPid(), waitingAck.getLength(), waitingAck.getFilePath(), waitingAck.getFileName());
                    // For generic files, and for videos below, the remote path and status 0 are
                    // applied only when a remote path exists.
                    if (!TextUtils.isEmpty(waitingAck.getFilePath())) {
                        msgSend.setFilePath(waitingAck.getFilePath());
                        msgSend.setFileDownloadStatus(0);
                    }
                } else if (waitingAck instanceof MessageOfVideo) {
                    msgSend = MessageOfVideo.buildSendVideoMsg(chatIntendPid, waitingAck.getFileLocal(), chatIntendPid, response.getPid(), waitingAck.getLength(), waitingAck.getFilePath(), waitingAck.getFileName(), waitingAck.getThumbLocal(), waitingAck.getDuration());
                    if (!TextUtils.isEmpty(waitingAck.getFilePath())) {
                        msgSend.setFilePath(waitingAck.getFilePath());
                        msgSend.setFileDownloadStatus(0);
                    }
                } else if (waitingAck instanceof MessageOfRule) {
                    msgSend = MessageOfRule.buildSendRuleMsg(chatIntendPid, waitingAck.getRule().getId(), chatIntendPid, response.getPid(), waitingAck.getRule());
                } else {
                    // Thrown inside the loop, this stops handling of the reply before any later
                    // peer is processed.
                    throw new RuntimeException("Unsupported Message Type");
                }
                // status
                msgSend.setSenderStatus(2);
                // 分发对象的消息ID
                msgSend.setMsgSerialNum(mid);
                // do not generate a new message serial number!!!!!
                long rowId = MessageManager.getInstance().getMessageDao().addMsg(msgSend);
                // do not update the ui!!!
                if (rowId <= 0) {
                    // A non-positive row id means the copy was not stored; the handler returns
                    // here, so the remaining peers and doNextCommand are not reached for this
                    // reply.
                    return;
                }

                // update the conv info
                MessageManager.getInstance().updateConvLastMsgInfo(chatIntendPid, response.getPid(), msgSend, rowId, msgSend.getMsgTime());

                // show the tick and notify the update the list view info
                MessageManager.getInstance().sendHandlerMsg(MessageUiMessage.MSG_SEND_MMS, 0, msgSend.getConvId(), msgSend.getMsgSerialNum(), msgSend, msgSend.getMyProfileId());
            }
        }

        // do next sub command
        doNextCommand();
    }

}
