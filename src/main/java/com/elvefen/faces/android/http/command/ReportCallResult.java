/*
 * Builds the report sent after a call. It combines the data passed in with values read when the
 * request is built: the account phone number and country code from config, the peer profile looked
 * up by the message's destination, the current local profile, and the current call id from
 * CurrentCall. The nested "result" object mixes the CallResult fields with message and profile
 * details. It is sent in a "ReportCallResult" command inside a "SIG" envelope with the profile id.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.call.CallResult;
import com.elvefen.faces.android.call.CurrentCall;
import com.elvefen.faces.android.entity.nim.BaseProfile;
import com.elvefen.faces.android.entity.nim.MyProfile;
import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.manager.nim.NIMProfileManager;
import com.elvefen.faces.android.push.message.Msg;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Util;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportCallResult extends Command{

    protected String     pid;
    protected String callId;
    protected int        duration;
    protected CallResult callResult;
    protected Msg msg;

    public ReportCallResult(String pid, String callId, int duration, CallResult callResult, Msg msg) {
        this.pid = pid;
        this.callId = callId;
        this.duration = duration;
        this.callResult = callResult;
        this.msg = msg;
    }

    @Override
    public JSONObject buildCommand() {

        try {
            String acc = Freepp.getConfig().getString("key.cur.account.mobile", "");
            String ccode = Freepp.getConfig().getString("key.cur.account.ccode", "");
            // The peer profile comes from the message info's destination, and the current profile
            // from the local profile map by the current id. If either lookup yields null, the
            // later getName or getPid call throws and the method returns null.
            BaseProfile callerProfile = NIMProfileManager.getInstance().getProfileDao().getBaseProfile(msg.getInfo().getDst());
            MyProfile calleeProfile = (MyProfile) NIMProfileManager.getInstance().getCurrentLocalProfiles().get(Util.getCurrentProfileId());
            JSONObject req = new JSONObject();
            req.put("uid", Freepp.getConfig().getString("key.user.id", ""));
            req.put("tok", Freepp.getConfig().getString("key.token", ""));

            JSONObject objContent = new JSONObject();
            // callId is left out of the content when it is null or empty rather than sent as "".
            // "score" is always sent empty.
            if ((null != callId) && !callId.isEmpty()) {
                objContent.put("callId", callId);
            }
            objContent.put("duration", duration);
            objContent.put("score", "");

            JSONObject result = new JSONObject();
            result.put("statics", new JSONArray());
            result.put("duration", callResult.getDuration());
            result.put("start_time", callResult.getStartTime());
            result.put("server_ip_port", callResult.getServerIpPort());
            result.put("call_time", callResult.getCallTime());
            result.put("relay_token", callResult.getRelayToken());
            result.put("freepp", callResult.getFreepp());
            result.put("callid", callResult.getCallid());
            result.put("is_caller", callResult.isIs_caller());

            // This overwrites the "duration" just taken from callResult, because JSONObject.put
            // replaces an existing key. The value actually sent is the message body's duration.
            result.put("duration", msg.getBody().getDuration());
            // The current profile goes under the "caller" keys and the looked-up peer under the
            // "callee" keys. The phone number is the country code followed directly by the number;
            // for example, "44" and "7700900000" give "447700900000".
            result.put("callerPid", Util.getCurrentProfileId());
            result.put("callerName", calleeProfile.getName());
            result.put("callerPhone", ccode + acc);

            result.put("calleePid", callerProfile.getPid());
            result.put("calleeName", callerProfile.getName());
            // This "callId" comes from CurrentCall, not from the constructor's callId, which sits
            // in the outer content.
            result.put("callId", CurrentCall.getCallId());
            objContent.put("result", result);


            JSONObject objCommand = new JSONObject();
            objCommand.put("type", "ReportCallResult");
            objCommand.put("value", objContent);

            JSONObject objCommandPack = new JSONObject();
            objCommandPack.put("cid", Util.getClientID(Freepp.context));
            objCommandPack.put("tag", getTag());
            objCommandPack.put("pid", pid);
            objCommandPack.put("cmd", objCommand);

            JSONObject objReqPack = new JSONObject();
            objReqPack.put("type", "SIG");
            objReqPack.put("value", objCommandPack);

            req.put("req", objReqPack);

            return req;

        } catch (Exception e) {
            e.printStackTrace();

            return null;
        }
    }

    @Override
    public String getType() {
        return ReportCallResult.class.getSimpleName();
    }

    @Override
    public int getApiType() {
        return HttpUiMessage.TYPE_REPORT_CALL_RESULT;
    }
}
