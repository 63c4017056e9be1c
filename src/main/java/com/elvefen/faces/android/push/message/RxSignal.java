/*
 * Turns a signaling push into an RxSignal, and acts at once on any call events found in it. build
 * looks inside the top-level "sig" object. A nested "sig" carries call events, which are passed on
 * as JSON text to CallManager.receiveCallNotification. A "cmdAck" or "rlt" is parsed into a CmdAck
 * or Rlt held on the returned signal. Anything else is read as an "ack" whose server call id is
 * recorded. Ids go into CallIDMap and random-call details into the app config, both outside this
 * object. Exceptions are caught, so build returns a signal even when parsing stops midway.
 */
package com.elvefen.faces.android.push.message;

import com.quarovex.freeppsdk.FreeppSDK;
import com.elvefen.faces.android.call.CurrentCall;
import com.elvefen.faces.android.entity.component.ComponentResult;
import com.elvefen.faces.android.http.HttpUtil;
import com.elvefen.faces.android.manager.CallManager;
import com.elvefen.faces.android.manager.nim.MessageManager;
import com.elvefen.faces.android.manager.nim.NIMProfileManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.mms.makefriend.Dao.RandomCallInfoDao;
import com.elvefen.faces.android.ui.mms.makefriend.Dao.RandomCallInfoManage;
import com.elvefen.faces.android.utility.DateUtil;
import com.elvefen.faces.android.utility.FileLog;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.Util;
import com.elvefen.faces.android.utility.nim.NIMDeviceUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class RxSignal extends PushMessage {
    private static final String TAG = RxSignal.class.getSimpleName();
    /**
     * Stays "" for call-event signals and for the ack branch; only the cmdAck and rlt branches
     * change it.
     */
    private String mCmdType = "";
    private String key;
    private String myPid;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getMyPid() {
        return myPid;
    }

    public void setMyPid(String myPid) {
        this.myPid = myPid;
    }

    public String getCallId() {
        return CallId;
    }

    public void setCallId(final String mCallId) {
    }

    private String CallId;

    public String getCmdType() {
        return mCmdType;
    }

    public void setCmdType(final String mCmdType) {
        this.mCmdType = mCmdType;
    }

    public CmdAck getCmdAck() {
        return mCmdAck;
    }

    public void setCmdAck(final CmdAck mCmdAck) {
        this.mCmdAck = mCmdAck;
    }

    /**
     * Starts as an empty CmdAck, so getCmdAck returns an object even when build took another
     * branch.
     */
    private CmdAck mCmdAck = new CmdAck();

    /**
     * Acknowledgement of a command, built from the cmdAck branch of build. It adds the url, tag
     * and forward count to the shared ids.
     */
    public static class CmdAck extends BaseCmd {
        String mUrl;
        int mTag;
        int mFwdCount;

        public String getUrl() {
            return mUrl;
        }

        public int getTag() {
            return mTag;

        }

        public int getFwdCount() {
            return mFwdCount;
        }

        public CmdAck() {
        }

        /**
         * The argument order differs from BaseCmd: rid comes first here but is passed second to
         * super, after pid.
         */
        public CmdAck(String rid, String url, String pid, int tag, String taskId, String cmdType, int fwdCount) {
            super(pid, rid, taskId, cmdType);
            this.mUrl = url;
            this.mTag = tag;
            this.mFwdCount = fwdCount;
        }
    }

    public Rlt getRlt() {
        return mRlt;
    }

    public void setRlt(final Rlt mRlt) {
        this.mRlt = mRlt;
    }

    /**
     * Starts as an Rlt holding an empty ComponentResult, so getRlt is non-null before any result
     * is parsed.
     */
    private Rlt mRlt = new Rlt();

    /**
     * Ids shared by CmdAck and Rlt. mCmdResultType holds the "type" read from the ack or from the
     * result object.
     */
    private static class BaseCmd {
        String mRid;
        String mPid;
        String mTaskId;
        String mCmdResultType;

        public BaseCmd() {
        }

        public BaseCmd(String pid, String rid, String taskId, String cmdResultType) {
            this.mPid = pid;
            this.mRid = rid;
            this.mTaskId = taskId;
            this.mCmdResultType = cmdResultType;
        }

        public String getRid() {
            return mRid;
        }

        public String getPid() {
            return mPid;
        }

        public String getTaskId() {
            return mTaskId;
        }

        public String getCmdResultType() {
            return mCmdResultType;
        }
    }

    /**
     * Result of a command, built from the rlt branch of build. It holds the decoded component
     * result and its tag.
     */
    public static class Rlt extends BaseCmd {
        ComponentResult mComponentResult;
        int mTag;

        public Rlt() {
            mComponentResult = new ComponentResult();
        }

        /**
         * componentResultType and the already-decoded value are wrapped together in a new
         * ComponentResult.
         */
        public Rlt(String pid, String rid, String taskId, String cmdResultType, String componentResultType, Object value, int tag) {
            super(pid, rid, taskId, cmdResultType);
            this.mTag = tag;
            mComponentResult = new ComponentResult(componentResultType, value);
        }

        public ComponentResult getComponentResult() {
            return mComponentResult;
        }

        public void setComponentResult(ComponentResult mComponentResult) {
            this.mComponentResult = mComponentResult;
        }

        public int getTag() {
            return mTag;
        }
    }

    @Override
    public String getEventType() {
        return "RxSignal";
    }

    @Override
    public String getType() {
        return "SIG";
    }

    @Override
    public String getJson() {
        return null;
    }

    /**
     * Only the "sig", "cmdAck" and "rlt" keys of the inner object are tested, in that order, and
     * the first present one decides the branch. Call events cause side effects here rather than
     * being stored on the returned signal.
     */
    public static RxSignal build(JSONObject sigJson) {
        RxSignal signal = new RxSignal();
        Print.i(TAG, "RxSignal start jsonObject=" + sigJson);

        try {
            JSONObject dataJson = HttpUtil.getJsonObject(sigJson, "sig");
            if (dataJson.has("sig")) {
                JSONObject json = HttpUtil.getJsonObject(dataJson, "sig");
                JSONObject eventJson = HttpUtil.getJsonObject(json, "event");
                String signalType = HttpUtil.getString(eventJson, "type");
                Print.i(TAG, " RxSignal  signalType=" + signalType);

                // A ringing call id is the caller's pid and client id joined by "+", so fromPid
                // "p1" and fromCid "c9" give "p1+c9".
                if (signalType.equals("Ringing")) {
                    JSONObject ringValJson = HttpUtil.getJsonObject(eventJson, "value");
                    Print.i(TAG, "RxSignal  Ringing ringValJson=" + ringValJson);
                    Print.i(TAG, "case 9.4.1");
                    String fromPid = ringValJson.getString("fromPid");
                    String tagId = ringValJson.getString("tag");
                    String fromCid = ringValJson.getString("fromCid");
                    String callId = fromPid + "+" + fromCid;

                    // The branch is chosen by a substring test on the whole message text. The word
                    // callId appearing anywhere in it selects this branch; otherwise the
                    // conference branch below reads participants, groupId, conferenceId and
                    // meetingId.
                    if (sigJson.toString().contains("callId")) {
                        String csCallId = ringValJson.getString("callId");
                        String receiveServer = ringValJson.getString("relay");
                        // Maps the local "pid+cid" id to the server's call id in CallIDMap before
                        // anything is delivered.
                        CallIDMap.addCallIdMap(callId, csCallId);
                        String datetime = ringValJson.getString("dateTime");
                        String callType = ringValJson.getString("calltype");

                        JSONObject params = new JSONObject();
                        params.put("type", "NCL");
                        // The caller's display name comes from the locally known profile for
                        // fromPid; the second argument is passed as given.
                        params.put("srcm", NIMProfileManager.getInstance().getProfileByPid(fromPid, "Unknow").getName());
                        params.put("src", callId);
                        params.put("rs", receiveServer);
                        params.put("callid", tagId);
                        params.put("cs_callid", csCallId);
                        String toPid = json.getString("pid");
                        String toDid = Util.getClientID(Freepp.context);
                        // dst is this side's id: the addressed pid joined by "+" to this device's
                        // client id.
                        String dstCallId = toPid + "+" + toDid;
                        params.put("dst", dstCallId);
                        params.put("time", datetime);
                        params.put("calltype", callType);
                        Print.i(TAG, "[sam] >>> RxSignal  Ringing mainJson=" + params);
                        // Ringing older than 45 seconds is only logged as a missed call
                        if (System.currentTimeMillis() > DateUtil.covertTimestamp(datetime).getTime() + 45 * 1000) {
                            FileLog.log(TAG, "ignore the ringing, callId=" + tagId);
                            MessageManager.getInstance().saveCallLog(false, callId, dstCallId, datetime, "0", tagId, 23, false);
                        } else {
                            // Fresh ringing is delivered only when it is addressed to the profile
                            // currently in use. Ringing for another profile is dropped without a
                            // call log.
                            if (toPid.equals(Util.getCurrentProfileId())) {
                                CallManager.getInstance().receiveCallNotification(params.toString());
                            }
                        }
                    } else {
                        JSONArray participants = ringValJson.getJSONArray("participants");
                        // The participants text and group id are written to the shared app config,
                        // where they replace any earlier values, for code outside this method to
                        // read.
                        Freepp.getConfig().put("participants", ringValJson.getString("participants"));
                        Freepp.getConfig().put("pushGroupId", ringValJson.getString("groupId"));
                        String localReceiveServer = ringValJson.getString("relay");
                        String datetime = ringValJson.getString("dateTime");
                        String callType = ringValJson.getString("calltype");
                        String conferenceId = ringValJson.getString("conferenceId");
                        // For conference ringing, the conference id takes the place of the server
                        // call id in CallIDMap.
                        CallIDMap.addCallIdMap(callId, conferenceId);
                        String meetingId = ringValJson.getString("meetingId");

                        JSONObject params = new JSONObject();
                        params.put("type", "NCL");
                        params.put("srcm", NIMProfileManager.getInstance().getProfileByPid(fromPid, "Unknow").getName());
                        params.put("src", callId);
                        params.put("rs", localReceiveServer);
                        params.put("callid", tagId);
                        String toPid = json.getString("pid");
                        String toDid = Util.getClientID(Freepp.context);
                        String dstCallId = toPid + "+" + toDid;
                        params.put("dst", dstCallId);
                        params.put("time", datetime);
                        params.put("calltype", callType);
                        params.put("conferenceId", conferenceId);
                        params.put("meetingId", meetingId);
                        params.put("participants", participants);
                        Print.i(TAG, "[sam] >>> RxSignal  Ringing mainJson=" + params);

                        // The same 45-second cut-off applies here. For example, dateTime at
                        // 10:00:00 and a current time of 10:00:46 is past 10:00:45, so the call is
                        // only logged with the code 23.
                        if (System.currentTimeMillis() > DateUtil.covertTimestamp(datetime).getTime() + 45 * 1000) {
                            FileLog.log(TAG, "ignore the ringing, callId=" + tagId);
                            MessageManager.getInstance().saveCallLog(false, callId, dstCallId, datetime, "0", tagId, 23, false);
                        } else {
                            if (toPid.equals(Util.getCurrentProfileId())) {
                                CallManager.getInstance().receiveCallNotification(params.toString());
                            }
                        }
                    }
                } else if (signalType.equals("RandomRinging")) {
                    // A random-match ring. Its role decides whether this device is treated as
                    // callee or caller, and its details are cached in config and in local storage.
                    JSONObject info = HttpUtil.getJsonObject(eventJson, "value");
                    Print.i(TAG, "RandomRinging  =" + info);
                    String fromPid = info.getString("fromPid");
                    String fromCid = info.getString("fromCid");
                    String fromName = info.getString("fromName");
                    String toPid = json.getString("pid");
                    String callId = info.getString("callId");
                    String receiveServer = info.getString("relay");
                    String datetime = info.getString("dateTime");
                    String role = info.getString("role");
                    String country = info.getString("country");
                    CallIDMap.addCallIdMap(fromPid + "+" + fromCid, callId);

                    Print.i(TAG, " RandomRinging   调用成功22222");
                    JSONObject fromAvatar = HttpUtil.getJsonObject(info, "fromAvatar");
                    Print.i(TAG, " RandomRinging   调用成功33333");
                    // Takes the first avatar size present, in the order l, xl, m, s. An avatar
                    // with only m and s gives the m URL, and one with none of them gives "".
                    String url = "";

                    if (fromAvatar.has("l")) {
                        url = fromAvatar.getString("l");
                    } else if (fromAvatar.has("xl")) {
                        url = fromAvatar.getString("xl");
                    } else if (fromAvatar.has("m")) {
                        url = fromAvatar.getString("m");
                    } else if (fromAvatar.has("s")) {
                        url = fromAvatar.getString("s");
                    }
                    Print.i(TAG, " RandomRinging   调用成功44444");
                    // Clears the seven keys, then rewrites them with this match's values, so
                    // config holds only the latest match.
                    Freepp.getConfig().remove("random_role");
                    Freepp.getConfig().remove("random_fromPid");
                    Freepp.getConfig().remove("random_cid");
                    Freepp.getConfig().remove("random_relay");
                    Freepp.getConfig().remove("random_name");
                    Freepp.getConfig().remove("random_url");
                    Freepp.getConfig().remove("country");
                    Freepp.getConfig().put("random_role", role);
                    Freepp.getConfig().put("random_fromPid", fromPid);
                    Freepp.getConfig().put("random_cid", fromCid);
                    Freepp.getConfig().put("random_relay", receiveServer);
                    Freepp.getConfig().put("random_name", fromName);
                    Freepp.getConfig().put("random_url", url);
                    Freepp.getConfig().put("country", country);

                    JSONObject params = new JSONObject();
                    // Callee puts the peer in src and this device in dst, and Caller reverses
                    // them. Any other role leaves type, src and dst unset, while the remaining
                    // keys are still added.
                    if (role.equals("Callee")) {
                        params.put("type", "NCLEE");
                        String src = fromPid + "+" + fromCid;
                        params.put("src", src);
                        String dstCallId = toPid + "+" + Util.getClientID(Freepp.context);
                        params.put("dst", dstCallId);
                    } else if (role.equals("Caller")) {
                        params.put("type", "NCLER");
                        String src = toPid + "+" + Util.getClientID(Freepp.context);
                        params.put("src", src);
                        String dstCallId = fromPid + "+" + fromCid;
                        params.put("dst", dstCallId);
                    }
                    params.put("srcm", fromName);
                    params.put("rs", receiveServer);
                    params.put("callid", callId);
                    // The server call id fills both callid and cs_callid, unlike normal ringing
                    // where callid is the tag.
                    params.put("cs_callid", callId);
                    params.put("time", datetime);

                    Print.i(TAG, "[sam] >>> RxSignal  RandomRinging mainJson=" + params);

                    // These engine parameters are set on every RandomRinging, even when the ring
                    // is not delivered to the current profile.
                    FreeppSDK.getInstance().setParameter("auto_send_video", "1");
                    FreeppSDK.getInstance().setParameter("match_timeout", "25");

                    String currentPid = Util.getCurrentProfileId();

                    if (toPid.equals(currentPid)) {
                        CallManager.getInstance().receiveCallNotification(params.toString());
                    }

                    // The match is stored whether or not it was delivered; gender is stored as an
                    // empty string.
                    RandomCallInfoDao callInfoDao = new RandomCallInfoDao();
                    callInfoDao.setCountry(country);
                    callInfoDao.setGender("");
                    callInfoDao.setName(fromName);
                    callInfoDao.setPid(fromPid);
                    callInfoDao.setUrl(url);
                    callInfoDao.setDateTime(datetime);
                    RandomCallInfoManage.insertCallInfo(callInfoDao);
                } else if (signalType.equals("RandomNoAnswer")) {
                    JSONObject info = HttpUtil.getJsonObject(eventJson, "value");
                    Print.i(TAG, "RandomNoAnswer  =" + info);
                    info.getString("reason");
                    info.getString("toCid");

                    // The inner "info" object's fields are copied into a fresh JSON object and
                    // delivered only when the event is addressed to the current profile.
                    JSONObject infoJson = HttpUtil.getJsonObject(info, "info");
                    String callid = infoJson.getString("callid");
                    String cause = infoJson.getString("cause");
                    String src = infoJson.getString("src");
                    String srcm = infoJson.getString("srcm");
                    String time = infoJson.getString("time");
                    String type = infoJson.getString("type");
                    String calltype = infoJson.getString("calltype");

                    String toPid = json.getString("pid");

                    JSONObject params = new JSONObject();

                    params.put("srcm", srcm);
                    params.put("type", type);
                    params.put("callid", callid);
                    params.put("cause", cause);
                    params.put("src", src);
                    params.put("time", time);
                    params.put("calltype", calltype);
                    params.put("type", type);

                    Print.i(TAG, "[sam] >>> RxSignal  RandomNoAnswer mainJson=" + params);

                    String currentPid = Util.getCurrentProfileId();
                    if (toPid.equals(currentPid)) {
                        CallManager.getInstance().receiveCallNotification(params.toString());
                    }
                } else if (signalType.equals("Connected")) {
                    // Connected passes its inner "info" object through unchanged, and only when
                    // its type is "RCA". There is no profile check here, unlike the ringing
                    // branches.
                    JSONObject info = HttpUtil.getJsonObject(eventJson, "value");
                    String callId = HttpUtil.getString(info, "callId");
                    String toCid = HttpUtil.getString(info, "toCid");
                    JSONObject connectInfoJson = HttpUtil.getJsonObject(info, "info");
                    String connectInfoType = HttpUtil.getString(connectInfoJson, "type");
                    Print.i(TAG, "RxSignal  Connected callId=" + callId);
                    Print.i(TAG, "RxSignal  Connected toCid=" + toCid);
                    Print.i(TAG, "RxSignal  Connected connectInfoJson=" + connectInfoJson);
                    Print.i(TAG, "RxSignal  Connected connectInfoType=" + connectInfoType);

                    if (connectInfoType.equals("RCA")) {
                        Print.i(TAG, "case 9.4.2");
                        CallManager.getInstance().receiveCallNotification(connectInfoJson.toString());
                    }
                } else if (signalType.equals("NoAnswer")) {
                    JSONObject NoAnswerValJson = HttpUtil.getJsonObject(eventJson, "value");
                    JSONObject noAnsReasonJson = HttpUtil.getJsonObject(NoAnswerValJson, "reason");
                    String noAnsType = HttpUtil.getString(noAnsReasonJson, "type");
                    Print.i(TAG, "RxSignal  NoAnswer NoAnsType=" + noAnsType);

                    // The reason type picks which info types are passed on. Timeout passes RCK,
                    // Busy passes RCK or MLG, and Reject passes RCK. A Timeout with no info is
                    // only logged, and any other reason type is ignored.
                    if (noAnsType.equals("Timeout")) {
                        JSONObject noansInfoJson;
                        String noAnsInfoType;

                        if (NoAnswerValJson.has("info")) {
                            noansInfoJson = HttpUtil.getJsonObject(NoAnswerValJson, "info");
                            Print.i(TAG, "RxSignal  NoAnswer Timeout noansInfoJson=" + noansInfoJson);
                            noAnsInfoType = HttpUtil.getString(noansInfoJson, "type");
                            Print.i(TAG, "RxSignal  NoAnswer Timeout NoAnsInfoType=" + noAnsInfoType);

                            if (noAnsInfoType.equals("RCK")) {
                                Print.i(TAG, "case 9.4.4");
                                CallManager.getInstance().receiveCallNotification(noansInfoJson.toString());
                            }
                        } else {
                            Print.i(TAG, "case 9.4.3");
                        }
                    } else if (noAnsType.equals("Busy")) {
                        JSONObject noansInfoJson = HttpUtil.getJsonObject(NoAnswerValJson, "info");
                        Print.i(TAG, "RxSignal  NoAnswer Busy noansInfoJson=" + noansInfoJson);
                        String noAnsInfoType = HttpUtil.getString(noansInfoJson, "type");
                        Print.i(TAG, "RxSignal  NoAnswer Busy NoAnsInfoType=" + noAnsInfoType);

                        if (noAnsInfoType.equals("RCK") || noAnsInfoType.equals("MLG")) {
                            Print.i(TAG, "case 9.4.5");
                            CallManager.getInstance().receiveCallNotification(noansInfoJson.toString());
                        }
                    } else if (noAnsType.equals("Reject")) {
                        JSONObject noansInfoJson = HttpUtil.getJsonObject(NoAnswerValJson, "info");
                        Print.i(TAG, "RxSignal  NoAnswer Reject noansInfoJson=" + noansInfoJson);
                        String noAnsInfoType = HttpUtil.getString(noansInfoJson, "type");
                        if (noAnsInfoType.equals("RCK")) {
                            Print.i(TAG, "case 9.4.6");
                            CallManager.getInstance().receiveCallNotification(noansInfoJson.toString());
                        }
                    }
                } else if (signalType.equals("Cancel")) {
                    // A cancel is forwarded only when its info type is "RCL".
                    JSONObject cancelEventJson = HttpUtil.getJsonObject(eventJson, "value");
                    JSONObject cancelInfoJson = HttpUtil.getJsonObject(cancelEventJson, "info");
                    String cancelInfoType = HttpUtil.getString(cancelInfoJson, "type");
                    Print.i(TAG, "RxSignal  Cancel cancelType=" + cancelInfoType);
                    if (cancelInfoType.equals("RCL")) {
                        Print.i(TAG, "[sam] >>>case 9.4.7");
                        CallManager.getInstance().receiveCallNotification(cancelInfoJson.toString());
                    }
                }
            } else if (dataJson.has("cmdAck")) {
                // getJSONObject throws if "cmdAck" is not an object, which ends parsing through
                // the catch below. ack.type becomes the result type, and ack.value supplies taskId
                // and fwdCount.
                JSONObject cmdAckJson = dataJson.getJSONObject("cmdAck");
                String rid = HttpUtil.getString(cmdAckJson, "rid");
                String url = HttpUtil.getString(cmdAckJson, "url");
                String pid = HttpUtil.getString(cmdAckJson, "pid");
                int tag = HttpUtil.getInt(cmdAckJson, "tag");
                JSONObject ackJson = HttpUtil.getJsonObject(cmdAckJson, "ack");
                String cmdType = HttpUtil.getString(ackJson, "type");
                JSONObject valueJson = HttpUtil.getJsonObject(ackJson, "value");
                String taskId = HttpUtil.getString(valueJson, "taskId");
                int fwdCount = HttpUtil.getInt(valueJson, "fwdCount");

                signal.setCmdAck(new CmdAck(rid, url, pid, tag, taskId, cmdType, fwdCount));
                signal.setCmdType("CmdAck");
            } else if (dataJson.has("rlt")) {
                // The result is nested under rlt, rlt, value, rlt. The second level's type is the
                // command type, and the innermost type tells NIMDeviceUtil how to read the value.
                JSONObject rltJson = dataJson.getJSONObject("rlt");
                String rid = HttpUtil.getString(rltJson, "rid");
                String pid = HttpUtil.getString(rltJson, "pid");
                String taskId = HttpUtil.getString(rltJson, "taskId");
                int tag = HttpUtil.getInt(rltJson, "tag");
                JSONObject componentJson = HttpUtil.getJsonObject(rltJson, "rlt");
                String cmdType = HttpUtil.getString(componentJson, "type");
                JSONObject valueJson = HttpUtil.getJsonObject(componentJson, "value");
                JSONObject rltJsonObject = HttpUtil.getJsonObject(valueJson, "rlt");
                String componentResultType = HttpUtil.getString(rltJsonObject, "type");
                Object value = NIMDeviceUtil.getValueByType(rltJsonObject, componentResultType);

                signal.setRlt(new Rlt(pid, rid, taskId, cmdType, componentResultType, value, tag));
                signal.setCmdType("rlt");
            } else {
                // The server's acknowledgement of this phone's Ringing: the id the server gave the
                // call, mapped from the engine's id of the call placed, for its later signals. The
                // signal is returned with an empty cmd type.
                JSONObject ackJson = HttpUtil.getJsonObject(dataJson, "ack");
                HttpUtil.getString(ackJson, "pid");
                String csCallId = HttpUtil.getString(ackJson, "callId");
                // The mapping is added only when both the server id and the engine's current call
                // id are non-null.
                if (csCallId != null && CurrentCall.getCallId() != null) {
                    CallIDMap.addCallIdMap(CurrentCall.getCallId(), csCallId);
                }
            }
        } catch (Exception e) {
            // Any exception, for example a JSONException from getString on a missing key, stops
            // parsing here. Notifications and config writes made before the failure are kept, and
            // the partly filled signal is still returned.
            e.printStackTrace();
        }
        return signal;
    }
}
