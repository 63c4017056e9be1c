/*
 * Loads one peer's timeline of moments as a chain of queued sub-commands. The constructor queues
 * either a profile search or the first timeline-index page. Each response is routed by request id
 * to a handler, which queues the next step before `doNextCommand` runs. Index pages are fetched
 * until enough ids are gathered, and then one object query fetches them. State shared across
 * steps: `totalDataList` collects [type, id] pairs over all pages, `lastTimeMap` keeps each id's
 * last event time, and `lastMntTime` serves as the paging cursor and as the value handed back on
 * the final response.
 */
package com.elvefen.faces.android.http.command;

import android.text.TextUtils;

import com.elvefen.faces.android.entity.moment.Moment;
import com.elvefen.faces.android.entity.nim.BaseProfile;
import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.http.HttpUtil;
import com.elvefen.faces.android.http.NIMReqResponse;
import com.elvefen.faces.android.manager.impl.MomentsManager;
import com.elvefen.faces.android.manager.nim.NIMProfileManager;
import com.elvefen.faces.android.utility.DateUtil;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QueryTimelines extends SequenceCommands {
    private static final String TAG = QueryTimelines.class.getSimpleName();
    private String mPid;
    private String mPeerId;
    private String mTime;
    private String mOnlyAfter;
    private String timelineType;
    private int mLimit = 0;
    private String authorName;
    private boolean isFriend;

    /**
     * Gathers [type, id] pairs across every index page, so one object query at the end can cover
     * all pages.
     */
    private List<List<String>> totalDataList = new ArrayList<List<String>>();
    public static final String QUERY_TIMELINE_INDEX_FAIL = "QueryTimelineIndex.Fail";
    /**
     * Maps moment id to its lastEventTime from the index, used later as each parsed moment's
     * last-modify time.
     */
    private HashMap<String, String> lastTimeMap = new HashMap<String, String>();
    
    /**
     * Paging cursor: reset on each index parse, and reported back to the caller after the object
     * query.
     */
    private String lastMntTime = null;

    /**
     * Only one first command is queued here. The profile lookup runs at construction, so
     * `authorName` is fixed before any response arrives.
     */
    public QueryTimelines(String pid, String peerId, String timelineType,
                          boolean isFriend, String time, String onlyAfter, int limit, boolean sendSearchProfile) {
        mPid = pid;
        mPeerId = peerId;
        mTime = time;
        mOnlyAfter = onlyAfter;
        mLimit = limit;
        this.isFriend = isFriend;

        // Friends get the "all" timeline type, and everyone else gets "open".
        if (isFriend) {
            this.timelineType = "all";
        } else {
            this.timelineType = "open";
        }
        BaseProfile user = NIMProfileManager.getInstance().getProfileByPid(peerId, "");
        authorName = user.getName();

        // With `sendSearchProfile`, the index query is deferred until the search succeeds, in the
        // search handler.
        if (sendSearchProfile) {
            requestSearchProfileByPidForMoment(pid, 1, 0, peerId);
        } else {
            requestQueryTimelineIndex(mPid, mPeerId, this.timelineType, mTime, mOnlyAfter, mLimit);
        }
    }

    private void requestSearchProfileByPidForMoment(String pid, int limit, int index, String peerId) {
        Print.d(TAG, "SearchProfileByPidForMoment !!!");
        addCommand(new SearchProfileByPidForMoment(pid, limit, index, peerId));
    }

    private void requestQueryTimelineIndex(String pid, String peerId,
                                           String timelineType, String time, String onlyAfter, int limit) {
        Print.d(TAG, "QueryTimelineIndex !!!");
        addCommand(new QueryTimelineIndex(pid, peerId, timelineType, time, onlyAfter, limit));
    }

    /**
     * Returns without queuing anything when no ids were gathered, so the sequence ends with no
     * object query.
     */
    private void requestQueryObjects(List<List<String>> queryList, String pid) {
        if (queryList == null || queryList.size() == 0) {
            return;
        }
        Print.d(TAG, "QueryObjects !!!");
        Set<String> tagSet = new HashSet<String>();
        tagSet.add("Like");
        addCommand(new QueryObjects(pid, pid, queryList, tagSet, 1000, 1000));
    }

    @Override
    protected boolean handleCommandResponse(NIMReqResponse reqResponse) {
        // Ignores responses that belong to a command other than the one currently running.
        if (reqResponse.getTag() != getCurrentCommand().getTag()) {
            return false;
        }

        int responseType = reqResponse.getRequestId();
        // Copies each sub-response's result onto the aggregate response, so the caller sees the
        // result of the last step that ran.
        this.reqResponse.setResult(reqResponse.getResult());
        switch (responseType) {
            case HttpUiMessage.TYPE_SEARCH_PROFILE_FOR_MOMENT:
                handleSearchProfileForMomentResponse(reqResponse);
                break;
            case HttpUiMessage.TYPE_QUERY_TIMELINE_INDEX:
                handleQueryTimelineIndexResponse(reqResponse);
                break;
            case HttpUiMessage.TYPE_QUERY_OBJ:
                handleQueryObjecstResponse(reqResponse);
                break;
            default:
                break;
        }
        // Handlers must queue their follow-up command before this call, or the sequence has
        // nothing left to run.
        doNextCommand();
        return false;
    }

    @Override
    protected void handleCommandError(int errorCode) {
        super.handleCommandError(errorCode);
        if (errorCode > 0) {
            return;
        }
        removeAllCommands();
        reqResponse.setErrorType(QUERY_TIMELINE_INDEX_FAIL);
    }

    /**
     * On success, every returned profile is built and cached before the timeline-index query is
     * queued. `JSON` or lookup errors are printed and swallowed, so no next command is queued.
     */
    public void handleSearchProfileForMomentResponse(NIMReqResponse reqResponse) {
        Print.d(TAG, "handleSearchProfileForMomentResponse");
        try {
            JSONObject object = new JSONObject(reqResponse.getResult().getValue());

            switch (reqResponse.getResult().getType()) {
                case "SearchProfile.Success":
                    ArrayList<BaseProfile> momentItemList = new ArrayList<BaseProfile>();
                    if (object.has("result")) {
                        JSONArray momentArray = object.getJSONArray("result");
                        for (int i = 0; i < momentArray.length(); i++) {
                            JSONObject momentJson = momentArray.getJSONObject(i);
                            BaseProfile item = NIMProfileManager.getInstance().buildBaseProfile(momentJson);
                            NIMProfileManager.getInstance().addProfile(item);
                            momentItemList.add(item);
                        }
                    }
                    requestQueryTimelineIndex(mPid, mPeerId, timelineType, mTime, mOnlyAfter, mLimit);
                    break;
                // Only logs the sid and queues nothing further.
                case "SearchProfile.SuccessFoundId":
                    String sid = object.getString("sid");
                    Print.d(TAG, "sid : " + sid);
                    break;
                // Logs the total and then falls through into the error cases below.
                case "SearchProfile.IndexOutOfRange":
                    int total = object.getInt("total");
                    Print.d(TAG, "total : " + total);
                case "SearchProfile.ProfileNotFound":
                case "SearchProfile.Denied":
                    handleCommandError(Command.COMMAND_ERROR_QUERY_TIMELINES);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deleted ids from the page are purged locally first, then the page is parsed. The handler
     * either queues another page or moves on to the object query.
     */
    private void handleQueryTimelineIndexResponse(NIMReqResponse reqResponse) {
        Print.d(TAG, "handleQueryTimelineIndexResponse");
        switch (reqResponse.getResult().getType()) {
            case "QueryTimelineIndex.Success":
                try {
                    JSONObject jObject = new JSONObject(reqResponse.getResult().getValue());
                    JSONArray jArray = HttpUtil.getJsonArray(jObject,
                            "deletedMomentIdList");
                    ArrayList<String> idList = new ArrayList<String>();
                    if (jArray != null) {
                        for (int i = 0; i < jArray.length(); i++) {
                            try {
                                idList.add(jArray.getString(i));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Removes local data for moments the server reports as deleted, but only when
                    // there are any.
                    if (idList.size() > 0) {
                        MomentsManager.getInstance().getMomentsDao().deleteAllDataAboutMnt(idList);
                    }
                    List<List<String>> queryIds = parseQueryTimelineIndexResponse(reqResponse);
                    // A null result means the page failed to parse, and this is treated as a
                    // sequence error.
                    if (queryIds == null) {
                        handleCommandError(Command.COMMAND_ERROR_QUERY_TIMELINES);
                        break;
                    }
                    
					// A non-empty oldestMomentTime from the server overrides the cursor chosen
					// while parsing.
					String oldestMomentTime = HttpUtil.getString(jObject,
							"oldestMomentTime");
					if (!TextUtils.isEmpty(oldestMomentTime)) {
						lastMntTime = oldestMomentTime;
					}
					
                    totalDataList.addAll(queryIds);
                    // Asks for another page only when this page looks full and the total is still
                    // short. Example with `mLimit` 20: 15 ids plus 5 deleted gives 20 ≥ 20, and
                    // the total of 15 < 20, so another page is queued from `lastMntTime`. With 10
                    // ids and 0 deleted, 10 < 20, so the objects are queried instead.
                    if ((queryIds.size() + idList.size()) >= mLimit && totalDataList.size() < mLimit) {
                        requestQueryTimelineIndex(mPid, mPeerId, timelineType,
                                lastMntTime,
                                mOnlyAfter,
                                mLimit);
                    } else {
                        // The pid of the index response is reused as the pid for the object query.
                        requestQueryObjects(totalDataList, reqResponse.getPid());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            default:
                Print.e(TAG, reqResponse.getResult().getType());
                handleCommandError(Command.COMMAND_ERROR_QUERY_TIMELINES);
                break;
        }
    }

    private void handleQueryObjecstResponse(NIMReqResponse reqResponse) {
        Print.d(TAG, "handleQueryObjecstResponse");
        String type = reqResponse.getResult().getType();
        if (type.equalsIgnoreCase("QueryObjects.Success")) {
            try {
                List<Moment> queryMoments = parseMoments(reqResponse.getResult().getValue(), reqResponse.getPid());
                // With more moments than `mLimit`, the create time of the `mLimit`-th moment is
                // passed back. Example: `mLimit` 20 and 25 moments gives index 19's create time.
                // Otherwise a non-empty `lastMntTime` is used.
                if (queryMoments.size() > mLimit) {
                    Moment temp = queryMoments.get(mLimit - 1);
                    String tempTime = temp.getCreateTime();

                    Map<String, Object> value = new HashMap<String, Object>();
                    value.put("value", tempTime);
                    this.reqResponse.setTransmissionValue(value);
                } else if (!TextUtils.isEmpty(lastMntTime)) {
                	Map<String, Object> value = new HashMap<String, Object>();
                    value.put("value", lastMntTime);
                    this.reqResponse.setTransmissionValue(value);
				}
            } catch (JSONException e) {
                Print.e(TAG, "parse friend moment json an error");
                e.printStackTrace();
            }
        } else {
            Print.toastForHttpCallback(type, "QueryObjects");
            handleCommandError(Command.COMMAND_ERROR_QUERY_TIMELINES);
        }
    }

    /**
     * Returns null on any `JSONException`, so a single malformed entry fails the whole page.
     */
    private List<List<String>> parseQueryTimelineIndexResponse(NIMReqResponse reqResponse) {
        lastMntTime = null;
        try {
            JSONObject arrayObj = new JSONObject(reqResponse.getResult().getValue());

            List<List<String>> list = new LinkedList<List<String>>();
            JSONArray timelineArray = arrayObj.getJSONArray("timeline");
            for (int i = 0; i < timelineArray.length(); i++) {
                JSONObject timeLineItem = timelineArray.getJSONObject(i);
                JSONObject rootJObj = timeLineItem.getJSONObject("root");
                String typeJObj = rootJObj.getString("type");
                JSONObject valueJObj = rootJObj.getJSONObject("value");
                String idJObj = valueJObj.getString("id");
                // These values are discarded, but a missing author or public key still throws and
                // fails the parse.
                valueJObj.getString("author");
                valueJObj.getBoolean("public");
                String updateJObj = timeLineItem.getString("lastEventTime");

                lastTimeMap.put(idJObj, updateJObj);
                // Only the `mLimit`-th entry sets the cursor. Example: with `mLimit` 20, the entry
                // at index 19 does; a page shorter than 20 leaves the cursor null.
                if (i == (mLimit - 1)) {
					lastMntTime = updateJObj;
				}
                List<String> itemlist = new LinkedList<String>();
                itemlist.add(typeJObj);
                itemlist.add(idJObj);
                list.add(itemlist);
            }
            return list;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Parses the objects into moments and fills in author, friend flag and last-modify time. It
     * then restores translations stored locally and saves the batch.
     */
    public List<Moment> parseMoments(String strMoment, String pid) throws JSONException {
        List<Moment> mntDbList = MomentsManager.getInstance().getMoments(Util.getCurrentProfileId(), "", "friend");
        List<Moment> mntList = new ArrayList<>();
        JSONArray jarray = new JSONObject(strMoment).getJSONArray("objects");
        for (int i = 0; i < jarray.length(); i++) {
            JSONObject object = jarray.getJSONObject(i);
            Moment mnt = Moment.parseMoment(mPid, pid, object);
            mnt.setAuthorName(authorName);
            mnt.setFriend(isFriend);
            mnt.setMsgTranslate("");
            // An empty public type defaults to "friend" for friends and "all" otherwise.
            if (mnt.getPublicType().isEmpty()) {
                if (this.isFriend) {
                    mnt.setPublicType("friend");
                } else {
                    mnt.setPublicType("all");
                }
            }
            if (mnt != null) {
                // Moments absent from the index map get the current time as their last-modify
                // time.
                if (lastTimeMap.containsKey(mnt.getMomentId())) {
                    mnt.setLastModify(lastTimeMap.get(mnt.getMomentId()));
                } else {
                    mnt.setLastModify(DateUtil.getCurrentTime());
                }
                mntList.add(mnt);
            }
        }

        for (int i = 0; i < mntList.size(); i++) {
            Moment localMnt = mntList.get(i);
            // keep the translation already stored locally for the same moment
            for (int j = 0; j < mntDbList.size(); j++) {
                Moment tempMnt = mntDbList.get(j);
                if (localMnt.getMomentId().equals(tempMnt.getMomentId())) {
                    localMnt.setMsgTranslate((tempMnt.getMsgTranslate()));
                }
            }
        }

        // Saves only when at least one moment was parsed.
        if (mntList.size() > 0) {
            MomentsManager.getInstance().saveMoment(mntList);
        }
        return mntList;
    }

    @Override
    public int getApiType() {
        return API_TYPE_QUERY_TIMELINES;
    }
}
