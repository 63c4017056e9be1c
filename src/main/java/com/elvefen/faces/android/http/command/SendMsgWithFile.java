/*
 * Sends one or more file messages as a chain of commands: an optional RequestMsgId first, then one
 * SendMsg per message, with the messages list kept in the same order as the SendMsg commands. Each
 * message is written to the local message store before sending. A message with no serial gets its
 * command tag as a temporary serial, and the UI is told of each change through posts on the
 * message topic. When server ids arrive, rows keyed by the temporary serial are re-keyed to the
 * server id, and each SendMsg outcome sets the message's sender status. Cancelled sends are
 * skipped while walking the chain, and the listener is unregistered once a send response leaves
 * the command map empty.
 */
package com.elvefen.faces.android.http.command;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.elvefen.faces.android.entity.nim.BaseMessage;
import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.http.NIMHttpCallbackManager;
import com.elvefen.faces.android.http.NIMReqResponse;
import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.manager.message.nim.MessageUiMessage;
import com.elvefen.faces.android.manager.nim.FileManager;
import com.elvefen.faces.android.manager.nim.MessageManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.DateUtil;
import com.elvefen.faces.android.utility.FileLog;
import com.elvefen.faces.android.utility.FileUtil;
import com.elvefen.faces.android.utility.ImageUtil;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.SDCardUtil;
import com.roryhool.commonvideolibrary.MediaHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A group of OpenAPI commands which send message with file
 */
public class SendMsgWithFile extends SequenceCommands {

    /**
     * The pid used for store lookups and deletes, and passed to RequestMsgId.
     */
    String pid;
    /**
     * Messages in command order; the i-th entry is paired with the i-th id returned by
     * RequestMsgId, so this order must match the order of the SendMsg commands.
     */
    List<BaseMessage> messages;

    boolean isResend = false;

    /**
     * send message command for send message action
     *
     * @param sendMessageCmds should send message
     */
    public SendMsgWithFile(String pid, List<SendMsg> sendMessageCmds) {
        super();
        this.pid = pid;
        isResend = false;
        // RequestMsgId is added ahead of every SendMsg and asks for one id per message; its reply
        // swaps in server ids and then continues the chain through doNextCommand.
        this.addCommand(new RequestMsgId(pid, sendMessageCmds.size()));

        messages = new ArrayList<>();
        for (SendMsg cmd : sendMessageCmds) {
            BaseMessage msg = cmd.getMessage();
            messages.add(msg);
            this.addCommand(cmd);
            // Uses the command's tag, so a message with no serial takes that tag as its temporary
            // serial, e.g. tag 42 gives serial "42".
            preProcessMessage(msg, cmd.getTag());
        }
    }

    /**
     * send message command for resend message action
     *
     * @param checkMsgSerialFormat if message serial is temporary, need retrieve msg ids
     */
    public SendMsgWithFile(String pid, List<BaseMessage> messages, boolean checkMsgSerialFormat) {
        super();
        this.pid = pid;
        this.isResend = false;
        boolean isRetrieveMsgIds = true;
        // Only a single message is checked. A serial that parses as an int is tag-based, so ids
        // are still requested; a non-numeric or null serial makes parseInt throw, which skips
        // RequestMsgId.
        if (checkMsgSerialFormat && messages.size() == 1) {
            String msgId = messages.get(0).getMsgSerialNum();
            try {
                Integer.parseInt(msgId);
            } catch (NumberFormatException e) {
                isRetrieveMsgIds = false;
            }
        }

        if (isRetrieveMsgIds) {
            this.addCommand(new RequestMsgId(pid, messages.size()));
        }

        this.messages = messages;
        for (BaseMessage msg : messages) {
            SendMsg sendMsgCmd = new SendMsg(msg);
            this.addCommand(sendMsgCmd);
            if (!isRetrieveMsgIds) {
                // Without an id request, the existing serial is linked to this command's tag in
                // FileManager, the link the success handler later drops by tag.
                FileManager.getInstance().addMsgDownloadTag(msg.getMsgSerialNum(), sendMsgCmd.getTag());
            }
            preProcessMessage(msg, sendMsgCmd.getTag());
        }
    }

    @Override
    protected int doNextCommand() {
        // Follows the chain through each visited command's nextCommandTag, dispatching each
        // uncancelled command in turn, and returns this sequence's tag when the chain ends at -1.
        while (true) {
            this.setNextCommandTag(getCurrentCommand().nextCommandTag());
            if (nextCommandTag() == -1) {
                return tag;
            }
            currentCommand = (Command) getCommandMap().get(nextCommandTag());
            // A cancelled tag is consumed and its command removed instead of run; the cast assumes
            // cancelled tags belong to SendMsg commands.
            if (FileManager.getInstance().isCancel(nextCommandTag())) {
                FileManager.getInstance().removeCancelTag(nextCommandTag());
                SendMsg sendMsg = (SendMsg) getCommandMap().get(nextCommandTag());
                BaseMessage msg = sendMsg.getMessage();
                // Status 5 is the same value the failure branch of handleSendMsgWithFileResponse
                // sets. If the update matches no row and the message has no serial, the row is
                // inserted instead.
                msg.setSenderStatus(5);
                long insertId = MessageManager.getInstance().getMessageDao().updateMsg(msg);
                if (insertId == 0 && TextUtils.isEmpty(msg.getMsgSerialNum())) {
                    insertId = MessageManager.getInstance().getMessageDao().addMsg(msg);
                }
                if (insertId > 0) {
                    // modify sending status to SENDING_CANCEL
                    sendHandlerMsg(MessageUiMessage.MSG_STATE_CHANGE, 0,
                            msg.getConvId(), msg.getMsgSerialNum(), msg, msg.getMyProfileId());
                }
                removeCommand(nextCommandTag());
            } else {
                FileLog.log(TAG, "[DoNext]" + nextCommandTag());
                doCommand();
            }

            // The RequestMsgId command leaves the map once dispatched, so the map then holds only
            // SendMsg commands, which the send handler casts and counts.
            if (currentCommand.getApiType() == HttpUiMessage.TYPE_REQUEST_MSG_IDS) {
                removeCommand(currentCommand.getTag());
            }
        }
    }

    /**
     * A message that already has a serial replaces any stored copy, which is deleted with a UI
     * notice; a new one takes the command tag as serial. The message is then inserted, and a
     * positive row id refreshes the conversation's last-message info and posts MSG_SEND_MMS.
     */
    private void preProcessMessage(BaseMessage msg, int tag) {
        if (!TextUtils.isEmpty(msg.getMsgSerialNum())) {
            BaseMessage alreadyExisted = MessageManager.getInstance().querySingleMsg(msg.getMsgSerialNum(), pid);
            if (alreadyExisted != null) {
                MessageManager.getInstance().getMessageDao().deleteSingleMsg(msg.getMsgSerialNum(), pid);
                sendHandlerMsg(MessageUiMessage.MSG_DELETE_SINGLE, 0,
                        msg.getConvId(), msg.getMsgSerialNum(), msg, msg.getMyProfileId());
            }
        } else {
            msg.setMsgSerialNum(String.valueOf(tag));
        }

        long uri = MessageManager.getInstance().getMessageDao().addMsg(msg);
        if (uri > 0) {
            FileLog.log(TAG, "[Pre Process Message]" + msg.getMsgSerialNum());

            // update the conversation's last message information
            MessageManager.getInstance().updateConvLastMsgInfo(msg.getConvId(), msg.getMyProfileId(), msg, uri, msg.getMsgTime());
            sendHandlerMsg(MessageUiMessage.MSG_SEND_MMS, 0, msg.getConvId(), msg.getMsgSerialNum(), msg, msg.getMyProfileId());
        }
    }

    @Override
    protected boolean handleCommandResponse(NIMReqResponse response) {
        // The request id carries the API type as a decimal string, and a non-numeric one makes
        // Integer.valueOf throw; responses for tags no longer in the map are ignored.
        int apiType = Integer.valueOf(response.getRequestId());
        FileLog.log(TAG, "tag : " + response.getTag() + " apiType : " + apiType);

        if (!getCommandMap().containsKey(response.getTag())) {
            return false;
        }

        switch (apiType) {
            case HttpUiMessage.TYPE_REQUEST_MSG_IDS:
                handleRequestMsgIdsResponse(response);
                break;
            case HttpUiMessage.TYPE_SEND_MSG_WITH_FILE:
                handleSendMsgWithFileResponse(response);
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Ids are paired with messages by index, so the mids array must be no longer than messages. A
     * result type other than success skips the pairing, but the chain still continues through
     * doNextCommand.
     */
    private void handleRequestMsgIdsResponse(NIMReqResponse response) {
        String type = response.getResult().getType();

        switch (type) {
            case "RequestMsgIds.Success":
                JSONObject jobj = null;
                try {
                    jobj = new JSONObject(response.getResult().getValue());
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                JSONArray jarray = jobj.optJSONArray("mids");

                for (int i = 0; i < jarray.length(); i++) {
                    String remoteMsgId = jarray.optString(i);
                    BaseMessage msg = messages.get(i);
                    String localMsgId = msg.getMsgSerialNum();

                    // A message that already has a server id (its serial is no command tag)
                    // keeps it.
                    if (TextUtils.isDigitsOnly(localMsgId) && MessageManager.getInstance().querySingleMsg(localMsgId, pid) != null) {
                        // A digits-only serial found in the store is tag-based. The server id is
                        // linked to that tag in FileManager and replaces the serial, and the
                        // message time is the id's UUID timestamp divided by 1000.
                        FileManager.getInstance().addMsgDownloadTag(remoteMsgId, Integer.parseInt(localMsgId));
                        FileManager.getInstance().addMsgDownloadTag(remoteMsgId, Integer.valueOf(localMsgId));
                        msg.setMsgSerialNum(remoteMsgId);
                        msg.setMsgTime(DateUtil.getTimeFromUUID(UUID.fromString(remoteMsgId)) / 1000);
                        if (msg.getType() == 6) { // send video, process thumb
                            // For type 6 the thumbnail is the frame at time 0 of the local file.
                            // It is halved when AnalyzeResolutionType is nonzero, e.g. 1280x720
                            // becomes 640x360, and saved as a PNG named after the new server id.
                            Bitmap bitmap = MediaHelper.getFrameAtTime(Uri.parse(msg.getFileLocal()), 0);
                            if (MediaHelper.AnalyzeResolutionType(Uri.parse(msg.getFileLocal())) != 0) { // halve the frame size for other resolution types
                                bitmap = ImageUtil.resize(bitmap, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
                            }

                            String thumbnail = SDCardUtil.THUMBNAIL_PATH + msg.getMsgSerialNum() + ".png";
                            ImageUtil.saveBitmap(thumbnail, bitmap, true);
                            msg.setThumbLocal(thumbnail);
                            msg.setThumbnailDownloadStatus(2);
                        }

                        // The row is found by the old local id, and that old id is posted so the
                        // UI can locate the entry it shows.
                        long uri = MessageManager.getInstance().getMessageDao().updateMsgSerialNum(msg, localMsgId);

                        if (uri > 0) {
                            sendHandlerMsg(MessageUiMessage.MSG_STATE_CHANGE, 0, msg.getConvId(), localMsgId, msg, msg.getMyProfileId());
                            Print.e(TAG, "handleRequestMsgIdsResponse:  " + msg.getSenderStatus());
                        }
                    }
                }
                break;
        }

        doNextCommand();
    }

    /**
     * Settles one SendMsg by the response tag, stores the outcome and removes the command; the
     * listener is unregistered when no command remains.
     */
    private void handleSendMsgWithFileResponse(NIMReqResponse response) {
        String type = response.getResult().getType();

        Print.e(TAG, "handleSendMsgWithFileResponse: " + type);
        int tag = response.getTag();
        switch (type) {
            case "SendMsg.Success": {
                JSONObject jobj = null;
                try {
                    jobj = new JSONObject(response.getResult().getValue());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (jobj != null && jobj.has("mid")) {
                    FileLog.log(TAG, "SendMsg.Success mid:" + jobj.optString("mid"));
                    String remoteId = jobj.optString("mid");
                    // The tag's download link is dropped, the server id replaces the serial and
                    // status becomes 2. Characters 4 to 7 of the id are saved as the last message
                    // sequence, so the id must be at least 8 characters long.
                    FileManager.getInstance().removeMsgDownloadTag(tag);
                    BaseMessage msg = ((SendMsg) getCommandMap().get(tag)).baseMessage;
                    String localId = msg.getMsgSerialNum();
                    msg.setMsgSerialNum(remoteId);
                    msg.setSenderStatus(2);
                    // save last message seq
                    Freepp.getConfig().put("key.last.message.seq", remoteId.substring(4, 8));

                    long uri = MessageManager.getInstance().getMessageDao().updateMsgSerialNum(msg, localId);
                    if (uri == 0 && TextUtils.isEmpty(msg.getMsgSerialNum())) {
                        uri = MessageManager.getInstance().getMessageDao().addMsg(msg);
                    }
                    if (uri > 0) {
                        sendHandlerMsg(MessageUiMessage.MSG_STATE_CHANGE, 0, msg.getConvId(), localId, msg,
                                msg.getMyProfileId());
                    }
                }
            }
            break;
            // A rejection also sets status 2 but keeps the existing serial.
            case "SendMsg.Rejected": {
                BaseMessage msg = ((SendMsg) getCommandMap().get(tag)).baseMessage;
                String localId = msg.getMsgSerialNum();
                msg.setSenderStatus(2);

                long uri = MessageManager.getInstance().getMessageDao().updateMsgSerialNum(msg, localId);
                if (uri == 0 && TextUtils.isEmpty(msg.getMsgSerialNum())) {
                    uri = MessageManager.getInstance().getMessageDao().addMsg(msg);
                }
                if (uri > 0) {
                    sendHandlerMsg(MessageUiMessage.MSG_STATE_CHANGE, 0, msg.getConvId(), localId, msg,
                            msg.getMyProfileId());
                }
            }
            break;
            case "SendMsg.Denied":
            case "SendMsg.TransmitTimeout":
            default: {
                BaseMessage msg;
                // When the chain has finished, the message comes from the response's own command;
                // otherwise it comes from the current command, which need not be the tag being
                // settled. Status 5 is then stored.
                if (nextCommandTag() == -1) {
                    msg = ((SendMsg) getCommandMap().get(response.getTag())).baseMessage;
                } else {
                    msg = ((SendMsg) this.getCurrentCommand()).baseMessage;
                }
                if (msg == null) {
                    return;
                }
                msg.setSenderStatus(5);
                long updateId = MessageManager.getInstance().getMessageDao().updateMsg(msg);
                if (updateId > 0) {
                    sendHandlerMsg(MessageUiMessage.MSG_STATE_CHANGE, 0, msg.getConvId(), msg.getMsgSerialNum(), msg, msg.getMyProfileId());
                }
            }
            break;
        }
        BaseMessage msg = ((SendMsg) getCommandMap().get(tag)).baseMessage;
        if (msg != null) {
            msg.getType();
        }

        // The command is removed whatever the outcome, which lets the map reach zero.
        removeCommand(tag);

        if (getCommandMap().size() == 0) {
            NIMHttpCallbackManager.getInstance().unRegistListener(this);
        }
    }

    /**
     * Deletes the encoded temporary copy of the message's local file, found by its file name and
     * MIME type; a null message is ignored.
     */
    private void deleteTempFile(BaseMessage msg) {
        if (msg != null) {
            FileUtil.deleteFile(SDCardUtil.getTempFileWithEncode(new File(msg.getFileLocal()).getName(), msg.getMime()));
        }
    }

    /**
     * Wraps the ids in the bundle of a pooled android.os.Message and posts it to the NIM message
     * topic through UiEventCenter; the six-argument overload passes a null member id.
     */
    private void sendHandlerMsg(int what, int arg1, String convId, String msgId, Object obj, String userId, String memberId) {
        Message msg = Message.obtain();
        msg.what = what;
        msg.arg1 = arg1;
        msg.obj = obj;
        Bundle bundle = new Bundle();
        bundle.putString("key.message.id", msgId);
        bundle.putString("key.conversation.id", convId);
        bundle.putString("key.profile.id", userId);
        bundle.putString("key.member.id", memberId);
        msg.setData(bundle);
        UiEventCenter.post("NIM_MESSAGE_TOPIC", msg);
    }

    private void sendHandlerMsg(int what, int arg1, String convId, String msgId, Object obj, String userId) {
        sendHandlerMsg(what, arg1, convId, msgId, obj, userId, null);
    }

    @Override
    public int getApiType() {
        return API_TYPE_SEND_MSG_FILES;
    }
}
