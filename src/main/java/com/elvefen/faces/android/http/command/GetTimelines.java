/*
 * Loads a page of timeline moments in two stages run as one command sequence. First, index
 * requests return moment type and id pairs plus a list of deleted ids. Once enough ids are
 * gathered, a GetObjects request fetches the full moments, which are merged with locally stored
 * translations and saved. Index pages are requested again from the oldest time seen until the
 * gathered count reaches the limit or the server returns a short page. The fields carry state
 * between these responses, and the oldest time is handed back to the caller so it can ask for the
 * next page.
 */
package com.elvefen.faces.android.http.command;

import android.text.TextUtils;

import com.elvefen.faces.android.entity.moment.Moment;
import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.http.HttpUtil;
import com.elvefen.faces.android.http.NIMReqResponse;
import com.elvefen.faces.android.manager.impl.MomentsManager;
import com.elvefen.faces.android.utility.DateUtil;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//parseGetTimelineIndexDetailResponse : 获取包含所有的 momentId 列表

//getObjects : 获取 moment 的详细信息

public class GetTimelines extends SequenceCommands {
    private static final String TAG = GetTimelines.class.getSimpleName();

    public static final String GET_TIMELINE_INDEX_DETAIL_FAIL = "GetTimelineIndexDetail.Fail";

    /**
     * Maps each root moment id to its lastEventTime, across every index page parsed in this run.
     * parseMoments reads it to set each moment's last-modified time.
     */
    private HashMap<String, String> lastTimeMap = new HashMap<String, String>();

    /**
     * Paging cursor. It is set for each parsed entry and then overridden by the server's
     * oldestMomentTime. It starts the next index request and is returned to the caller after
     * GetObjects succeeds.
     */
    private String lastMntTime = null;

    private String currentPid; // owner id

    /**
     * Holds the [type, id] pairs gathered from all index pages of this run. Its size is compared
     * with limit to decide whether to keep paging.
     */
    private List<List<String>> totalDataList = new ArrayList<List<String>>();
    private String timelineType;
    private int limit;

    /**
     * Event times of the first and last entries of the most recently parsed page. Both are reset
     * to null at the start of each parse.
     */
    private String indexLateTime;
    private String indexEarlyTime;



    /**
     * Only the first index request is queued here, with index passed through as its starting
     * point. Later pages are queued from the response handler.
     */
    public GetTimelines(String pid, String timelineType, String index, int limit) {
        this.currentPid = pid;
        this.limit = limit;
        this.timelineType = timelineType;

        Print.d(TAG, "GetTimelineIndexDetail");
        addCommand(new GetTimelineIndexDetail(pid, timelineType, index, limit));
    }

    @Override
    protected boolean handleCommandResponse(NIMReqResponse response) {
        // Responses that carry another command's tag are ignored, so they cannot advance this
        // sequence.
        if (response.getTag() != getCurrentCommand().getTag()) {
            return false;
        }
        int requestID = response.getRequestId();
        // Each step's result is copied into the sequence result, so the caller sees the outcome of
        // whichever step ran last.
        reqResponse.setResult(response.getResult());
        switch (requestID) {

            case HttpUiMessage.TYPE_GET_TIMELINE_INDEX_DETAIL :
                handleGetTimelineIndexDetailResponse(response);
                break;
            case HttpUiMessage.TYPE_GET_OBJS :
                handleGetObjectsResponse(response);
                break;
        }
        // Called after every handled response, so a command the handlers just queued, such as the
        // next index page or GetObjects, runs next.
        doNextCommand();
        return false;
    }

    @Override
    protected void handleCommandError(int errorCode) {
        super.handleCommandError(errorCode);
        // Only non-positive codes abort: the remaining queued commands are dropped and the result
        // is marked with the fail type. Positive codes get only the base handling.
        if (errorCode > 0) {
            return;
        }
        removeAllCommands();
        reqResponse.setErrorType(GET_TIMELINE_INDEX_DETAIL_FAIL);
    }

    private void handleGetTimelineIndexDetailResponse(NIMReqResponse response) {
        Print.d(TAG, "handleGetTimelineIndexDetailResponse");
        String type = response.getResult().getType();
        switch (type) {
            case "GetTimelineIndexDetail.Success" :
                try {
                    JSONObject jsonObject = new JSONObject(response.getResult().getValue());
                    // Deleted ids are purged from the local store before the new ids are used. An
                    // entry that cannot be read as a string is logged and skipped.
                    JSONArray deletedMomentIdList = HttpUtil.getJsonArray(jsonObject, "deletedMomentIdList");
                    ArrayList<String> list = new ArrayList<String>();
                    if (deletedMomentIdList != null) {
                        for (int i = 0; i < deletedMomentIdList.length(); i++) {
                            try {
                                list.add(deletedMomentIdList.getString(i));
                            } catch (JSONException e) {

                                e.printStackTrace();
                            }
                        }
                    }

                    if (list.size() > 0) {
                        MomentsManager.getInstance().getMomentsDao().deleteAllDataAboutMnt(list);
                    }

                    // Parsing resets lastMntTime to the last entry's time. Reading
                    // oldestMomentTime afterwards lets the server's value take precedence whenever
                    // it is non-empty.
                    List<List<String>> result = parseGetTimelineIndexDetailResponse(response);
                    String olderMomentTime = HttpUtil.getString(jsonObject, "oldestMomentTime");
                    if (!TextUtils.isEmpty(olderMomentTime)) {
                        lastMntTime = olderMomentTime;
                    }
                    // A parse failure returns null; it is reported the same way as the other
                    // failure types.
                    if (result == null) {
                        handleCommandError(Command.COMMAND_ERROR_GET_TIMELINES);
                        break;
                    }
                    totalDataList.addAll(result);
                    // Paging stops on a short page or once enough ids are gathered. With limit 20,
                    // 5 deleted plus 10 entries makes 15 < 20, so GetObjects runs for the 10. With
                    // 2 deleted plus 18 entries the page is full and only 18 < 20 are gathered, so
                    // another index page is requested from lastMntTime.
                    if (list.size() + result.size() < limit || totalDataList.size() >= limit) {
                        getObjects(response.getPid(), totalDataList);
                    } else {
                        addCommand(new GetTimelineIndexDetail(currentPid, timelineType, lastMntTime, limit));
                    }
                } catch (JSONException e) {

                    // A body that is not valid JSON is only logged: no error is reported and
                    // nothing further is queued.
                    e.printStackTrace();
                }
                break;
            // Every non-success type, including unknown ones, ends the sequence with the same
            // timeline error.
            case "GetTimelineIndexDetail.InvalidInterval" : {
                handleCommandError(Command.COMMAND_ERROR_GET_TIMELINES);
            }
                break;
            case "GetTimelineIndexDetail.Denied" : {
                handleCommandError(Command.COMMAND_ERROR_GET_TIMELINES);

            }
                break;
            case "GetTimelineIndexDetail.OverLimit" : {
                handleCommandError(Command.COMMAND_ERROR_GET_TIMELINES);
            }
                break;

            default :
                handleCommandError(Command.COMMAND_ERROR_GET_TIMELINES);
                break;
        }
    }

    // 删除的moment 的id 列表
    public List<String> getdeletedMomentIdListInTimeline(NIMReqResponse response) {
        try {
            JSONObject jsonObject = new JSONObject(response.getResult().getValue());

            JSONArray deletedMomentIdList = HttpUtil.getJsonArray(jsonObject, "deletedMomentIdList");
            ArrayList<String> list = new ArrayList<String>();
            if (deletedMomentIdList != null) {
                for (int i = 0; i < deletedMomentIdList.length(); i++) {
                    try {
                        list.add(deletedMomentIdList.getString(i));
                    } catch (JSONException e) {

                        e.printStackTrace();
                    }
                }

            }
            return list;
        } catch (JSONException e) {

            e.printStackTrace();
        }
        return null;

    }

    // 获取包含所有的 momentId 列表
    public List<List<String>> parseGetTimelineIndexDetailResponse(NIMReqResponse response) {
        // Cleared first, so a page that fails to parse leaves no times from the previous page.
        indexEarlyTime = indexLateTime = lastMntTime = null;
        try {
            JSONObject jsonObject = new JSONObject(response.getResult().getValue());
            List<List<String>> result = new LinkedList<List<String>>();
            JSONArray jsonArray = jsonObject.getJSONArray("timeline");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);

                JSONObject jsonObject2 = obj.getJSONObject("root");
                String type = jsonObject2.getString("type");
                JSONObject jsonObject3 = jsonObject2.getJSONObject("value");
                String root_id = jsonObject3.getString("id");
                jsonObject3.getString("author");
                jsonObject3.getBoolean("public");
                Iterator<String> keys = obj.getJSONObject("actionMap").keys();

                while (keys.hasNext()) {
                    String next = keys.next();

                    JSONObject actionJsonobject = obj.getJSONObject("actionMap").getJSONObject(next);
                    actionJsonobject.getString("author");
                    actionJsonobject.getString("action");
                }
                String lastEventTime = obj.getString("lastEventTime");
                // indexLateTime takes the first entry's time, while indexEarlyTime and lastMntTime
                // end with the last entry's time.
                if (i == 0) {
                    indexLateTime = lastEventTime;
                }
                indexEarlyTime = lastEventTime;
                lastMntTime = lastEventTime;
                // Kept across pages, so moments from any page of this run get their event time in
                // parseMoments.
                lastTimeMap.put(root_id, lastEventTime);

                List<String> momentIdModel = new LinkedList<String>();
                momentIdModel.add(type);
                momentIdModel.add(root_id);
                result.add(momentIdModel);
            }
            Print.d(TAG, "from server timelines size : " + result.size());
            return result;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    private void getObjects(String respPid, List<List<String>> parseResponse) {
        // When no ids were gathered, no GetObjects command is queued.
        if (parseResponse != null && parseResponse.size() != 0) {
            Print.d(TAG, "GetObjects");
            Set<String> set = new HashSet<String>();
            // The object request is sent with a one-element set holding "Like".
            set.add("Like");
            addCommand(new GetObjects(respPid, parseResponse, set, 1000, 1000));
        }
    }

    // 获取 moment 的详细信息
    private void handleGetObjectsResponse(NIMReqResponse response) {
        String type = response.getResult().getType();

        switch (type) {
            case "GetObjects.Success" :
                try {
                    parseMoments(response.getResult().getValue(), response.getPid());
                    // The paging time is returned under "value" only when known. An empty last
                    // page with no oldestMomentTime leaves the transmission value unset.
                    if (!TextUtils.isEmpty(lastMntTime)) {
                        Map<String, Object> map = new HashMap<String, Object>();
                        map.put("value", lastMntTime);
                        reqResponse.setTransmissionValue(map);
                    }
                } catch (JSONException e) {
                    Print.e(TAG, "parse friend moment json an error");
                    e.printStackTrace();
                }
                break;

            default : {
                // Any other result type is shown to the user and ends the sequence with the
                // timeline error.
                Print.toastForHttpCallback(type, "GetObjects");
                handleCommandError(Command.COMMAND_ERROR_GET_TIMELINES);
            }
                break;
        }

    }

    /**
     * Moments that parse to null are dropped. Each kept moment's last-modified time comes from
     * lastTimeMap, or is the current time when its id never appeared in an index page. Throws
     * JSONException when the body has no "objects" array.
     */
    public List<Moment> parseMoments(String jsonStr, String respPid) throws JSONException {
        List<Moment> moments = new ArrayList<Moment>();
        JSONObject jsonObject = new JSONObject(jsonStr);
        JSONArray jsonArray = jsonObject.getJSONArray("objects");
        for (int i = 0; i < jsonArray.length(); i++) {
            Moment moment = Moment.parseMoment(currentPid, respPid, jsonArray.getJSONObject(i));
            if (moment != null) {
                if (lastTimeMap.containsKey(moment.getMomentId())) {
                    moment.setLastModify(lastTimeMap.get(moment.getMomentId()));
                } else {
                    moment.setLastModify(DateUtil.getCurrentTime());
                }
                moments.add(moment);
            }
        }
        // The current profile's stored friend moments are loaded so their saved translations can
        // be copied onto the fresh copies before those overwrite them. Every new moment is
        // compared with every stored one.
        List<Moment> momentlist = MomentsManager.getInstance().getMoments(Util.getCurrentProfileId(), "", "friend");

        for (int i = 0; i < moments.size(); i++) {
            Moment currentMoment = moments.get(i);
            for (int j = 0; j < momentlist.size(); j++) {
                if (currentMoment.getMomentId().equals(momentlist.get(j).getMomentId())) {
                    currentMoment.setMsgTranslate(momentlist.get(j).getMsgTranslate());
                }
            }
        }

        // Nothing is saved when no moment parsed.
        if (moments.size() > 0) {
            MomentsManager.getInstance().saveMoment(moments);
        }

        Print.d(TAG, "from server getObject size : " + moments.size());
        return moments;
    }


    private void cleanDB() {
        ArrayList<String> momentList = new ArrayList<String>();
        momentList = MomentsManager.getInstance().getMomentsDao().queryPeriodMomentId(indexLateTime, indexEarlyTime);
        MomentsManager.getInstance().getMomentsDao().deleteAllDataAboutMnt(momentList);
    }

    @Override
    public int getApiType() {

        return API_TYPE_GET_TIMELINES;
    }

}
