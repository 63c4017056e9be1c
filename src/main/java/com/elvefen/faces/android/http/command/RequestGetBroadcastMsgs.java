/*
 * Fetches broadcast messages within a time window and stores them locally. The constructor queues
 * one GetBroadcastMsgs request, using the before time as the starting point. Its response is
 * routed back by tag and api type, parsed into broadcasters and messages that are registered with
 * BroadcastManager, and then the sequence advances. The response is grouped by own profile id,
 * then by broadcaster, then by message.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.entity.nim.BaseMessage;
import com.elvefen.faces.android.entity.nim.Broadcaster;
import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.http.NIMReqResponse;
import com.elvefen.faces.android.manager.nim.BroadcastManager;
import com.elvefen.faces.android.push.message.UserBroadcast;
import com.elvefen.faces.android.utility.DateUtil;
import com.elvefen.faces.android.utility.FileLog;
import com.elvefen.faces.android.utility.Print;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestGetBroadcastMsgs extends SequenceCommands {

    /**
     * The default 50 is always replaced by the constructor argument.
     */
    private int  limit = 50;
    private long beforeTime;
    private long afterTime;
    private long currentTime;

    public RequestGetBroadcastMsgs(int limit, long beforeTime, long afterTime) {
        this.limit = limit;
        this.beforeTime = beforeTime;
        this.afterTime = afterTime;
        // currentTime starts at beforeTime and is the reference point for maxTime in the parser.
        this.currentTime = this.beforeTime;
        addCommand(new GetBroadcastMsgs(this.limit,
                                        DateUtil.convertTimestampToTime(currentTime),
                                        DateUtil.convertTimestampToTime(this.afterTime)));
    }

    @Override
    protected boolean handleCommandResponse(NIMReqResponse response) {

        int responseTag = response.getTag();
        // Responses for other commands, or any arriving when there is no current command, are
        // ignored. false is returned either way.
        if (getCurrentCommand() != null && responseTag == getCurrentCommand().getTag()) {
            int apiType = Integer.valueOf(response.getRequestId());
            Print.d(TAG, "RequestGetBroadcastMsgs apiType : " + apiType);
            switch (apiType) {
            case HttpUiMessage.TYPE_GET_BROADCAST_MSG:
                handleGetBroadcastMsgResponse(response);
                break;
            default:
                break;
            }
            return false;
        }

        return false;
    }

    private void handleGetBroadcastMsgResponse(NIMReqResponse response) {

        try {
            String type = response.getResult().getType();
            switch (type) {
            case "GetBroadcastMsgs.Success":
                JSONObject msgJson = new JSONObject(response.getResult().getValue());
                JSONArray listArray = msgJson.optJSONArray("msgs");
                long maxTime = currentTime;
                int maxCount = 0;
                int length = 0;
                if (listArray != null) {
                    length = listArray.length();
                }
                for (int i = 0; i < listArray.length(); i++) {
                    // Each element is a two-item array: index 0 is the own profile id and index 1
                    // the list of broadcasters.
                    JSONArray jsonArray = listArray.optJSONArray(i);
                    String mypid = jsonArray.optString(0);
                    JSONArray broadcastList = jsonArray.optJSONArray(1);
                    for (int j = 0; j < broadcastList.length(); j++) {
                        maxCount++;
                        JSONObject broadcastJson = broadcastList.optJSONObject(j);
                        String pmid = broadcastJson.optString("pmid");
                        String name = broadcastJson.optString("name");
                        String logo = broadcastJson.optString("logo");
                        // Each broadcaster is registered with its name and with its logo as the
                        // avatar.
                        Broadcaster broadcaster = new Broadcaster();
                        if (logo == null) logo = " ";
                        broadcaster.setAvatar(logo);
                        broadcaster.setName(name);
                        BroadcastManager.getInstance().addBroadcaster(broadcaster);
                        JSONArray msgJsonArray = broadcastJson.optJSONArray("msgs");
                        for (int k = 0; k < msgJsonArray.length(); k++) {
                            JSONObject msgObject = msgJsonArray.optJSONObject(k);
                            // The time comes from the broadcaster entry's "pmid" UUID, not from
                            // the message, so every message under one broadcaster gets the same
                            // time. UUID.fromString throws on a malformed pmid, which stops the
                            // rest of the response from being stored.
                            long msgTime = DateUtil.getTimeFromUUID(UUID.fromString(pmid));
                            Print.d(TAG, "[msg]cnt=" + maxCount + ", time=" + DateUtil.convertTimestampToTime(msgTime));

                            // maxTime moves only for messages older than currentTime and ends as
                            // the last such time seen. It is used only in the log line.
                            if (msgTime < currentTime) {
                                maxTime = msgTime;
                            }

                            BaseMessage baseMessage = UserBroadcast.convertToBaseMessage(msgObject);
                            // Serial numbers combine pmid and index; for example, the third
                            // message under pmid P gets "P-2", keeping messages under one pmid
                            // distinct.
                            baseMessage.setMsgSerialNum(pmid + "-" + k);
                            // The broadcaster's name serves as both the conversation id and the
                            // peer profile id.
                            baseMessage.setConvId(name);
                            baseMessage.setAnotherProfileId(name);
                            baseMessage.setDirection(2);
                            baseMessage.setReceiveStatus(0);
                            // Creation time is the local clock at parse time. Message time is the
                            // pmid time converted from milliseconds to seconds by integer
                            // division; for example, 1500 ms becomes 1 s.
                            baseMessage.setMsgCreateTime(System.currentTimeMillis());
                            baseMessage.setMsgTime(msgTime / 1000);// millisecond => second
                            baseMessage.setMyProfileId(mypid);
                            BroadcastManager.getInstance().addBroadcastMsg(baseMessage);
                        }
                    }
                }

                FileLog.log(TAG, "total get broadcast count=" + maxCount + ", last broadcast time=" + DateUtil.convertTimestampToTime(maxTime));
                break;
            default:
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs whether parsing succeeded, threw or the type was not a success, so the sequence
        // always advances.
        doNextCommand();
    }

    @Override
    public int getApiType() {

        return API_TYPE_REQUEST_GET_BROADCAST_MSGS;
    }
}
