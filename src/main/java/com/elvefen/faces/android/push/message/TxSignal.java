/*
 * Builds and sends an outgoing call signal. build turns the engine's status and cause into one
 * signal event and wraps it in nested "sig" and "evt" envelopes typed "TxSignal" and "SIG". It
 * then hands the JSON string to the daemon service through WebSocketOperator, using the current
 * proxy tag. The call id lives in the shared config under "key.voip.callid", so getCallId and
 * setCallId read and write that store as well as the field.
 */
package com.elvefen.faces.android.push.message;

import android.os.Bundle;

import com.elvefen.faces.android.push.service.WebSocketOperateMessage;
import com.elvefen.faces.android.push.service.WebSocketOperator;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.nim.ConvMsgUtil;

import org.json.JSONObject;

public class TxSignal {
	private static final String TAG = TxSignal.class.getSimpleName();
	private String myPid;
	private String CallId;
	private String key;

	public TxSignal() {
		String myClientID = Freepp.getConfig().getString("key.client.id", "");
		String access_token = Freepp.getConfig().getString("key.token", "");
		String userid = Freepp.getConfig().getString("key.user.id", "");
	}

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

	/**
	 * Reloads the field from config on every call, overwriting whatever was stored before; an
	 * absent entry gives an empty string.
	 */
	public String getCallId() {
		CallId = Freepp.getConfig().getString("key.voip.callid", "");
		return CallId;
	}

	/**
	 * Config is written before the field, so a getCallId on any other TxSignal instance sees the
	 * new value too.
	 */
	public void setCallId(String callId) {
		Freepp.getConfig().put("key.voip.callid", callId);
		CallId = callId;
	}

	public String getEventType() {
		return "TxSignal";
	}

	public String getType() {
		return "SIG";
	}

	public String getJson() {
		return null;
	}

	/**
	 * The status selects the event: NCL gives Ringing, RCK gives NoAnswer, RCA gives Connected, RCL
	 * gives Cancel, MLG with "in_gsm_call" gives a Busy NoAnswer, and VSRCK gives RandomNoAnswer. The pid values are
	 * "pid+cid" strings, and split("\\+")[1] throws when there is no '+'; the catch below then
	 * swallows the exception and nothing is sent.
	 */
	public void build(String callid, String myidentity, String myforwardppid,
			String callinfo, String status, String caller, String CS_callid) {
		// The same tag goes into the sig element as "tag" and is passed to sendMsgByDaemonService,
		// so the message and its send request carry matching numbers.
		int proxyTag = ConvMsgUtil.getCurrentTagNumber();
		Print.i(TAG, " TxSignal  build targetId=" + callid);
		Print.i(TAG, " TxSignal  build excludeDstId=" + myidentity);
		Print.i(TAG, " TxSignal  build srcID=" + myforwardppid);
		Print.i(TAG, " TxSignal  build jsonContent=" + callinfo);
		Print.i(TAG, " TxSignal  build signalType=" + status);
		Print.i(TAG, " TxSignal  build signalCause=" + caller);
		Print.i(TAG, " TxSignal  build CS_callid=" + CS_callid);

		TxSignal txSig = new TxSignal();

		try {
			JSONObject dataJson = new JSONObject();
			JSONObject sigElementJson = new JSONObject();
			// With null callinfo no branch runs and dataJson stays empty, so the string "{}" is
			// still bundled and sent.
			if (callinfo != null) {

				// Malformed callinfo throws a JSONException here, which lands in the catch below
				// and skips the send.
				JSONObject CallinfoDataJson = new JSONObject(callinfo);
				JSONObject reporteventstate = new JSONObject();
				JSONObject reporteventstateValueJson = new JSONObject();
				JSONObject reason = new JSONObject();
				JSONObject reasonValue = new JSONObject();

				if (status.equals("RCK")) {
					Print.i(TAG, " TxSignal  RCK !!!! ");
					// parts[0] becomes the sig pid and parts[1] the toCid; for example "p1+c1"
					// yields pid "p1" and toCid "c1".
					String parts[] = myforwardppid.split("\\+");

					// Both "timeout" and "not_user" report a Timeout reason, and the final else
					// reports Timeout for any other unrecognised cause as well.
					if (caller.equals("timeout") || caller.equals("not_user")) {

						Print.i(TAG, " TxSignal  RCK timeout !!!! ");
						Print.i(TAG, " TxSignal  case 9.3.1 !!!! ");

						reason.put("type", "Timeout");
						reason.put("value", reasonValue);

					}else if(caller.equals("busy")) {

						Print.i(TAG, " TxSignal  RCK busy !!!! ");
						Print.i(TAG, " TxSignal  case 9.3.2 !!!! ");

						reason.put("type", "Busy");
						reason.put("value", reasonValue);

					} else if (caller.equals("reject")) {

						Print.i(TAG, " TxSignal  RCK reject !!!! ");
						Print.i(TAG, " TxSignal  case 9.3.3 !!!! ");

						reason.put("type", "Reject");
						reason.put("value", reasonValue);

					} else {
						Print.i(TAG, " TxSignal  Other case !!!! ");

						reason.put("type", "Timeout");
						reason.put("value", reasonValue);
					}

					// getString throws when "calltype" is absent, which aborts the whole send.
					// Calltype "5" reports CS_callid as conferenceId; any other value reports the
					// server call id that CallIDMap holds for the engine's callid.
					String callType = CallinfoDataJson.getString("calltype");
					if ("5".equals(callType)) {
						reporteventstateValueJson.put("conferenceId", CS_callid);
					} else {
						reporteventstateValueJson.put("callId", CallIDMap
								.getCSCallIdBySDKId(callid));
					}
					reporteventstateValueJson.put("toCid", parts[1]);
					reporteventstateValueJson.put("reason", reason);
					reporteventstateValueJson.put("info", CallinfoDataJson);

					reporteventstate.put("type", "NoAnswer");
					reporteventstate.put("value", reporteventstateValueJson);

					sigElementJson.put("tag", proxyTag);
					sigElementJson.put("event", reporteventstate);
					sigElementJson.put("pid", parts[0]);
				} else if (status.equals("RCA")) {
					Print.i(TAG, " TxSignal  RCA !!!! ");
					Print.i(TAG, " TxSignal  case 9.3.4 !!!! ");

					// toCid comes from myidentity for ordinary calls but from myforwardppid for
					// calltype "5", while the pid always comes from myforwardppid. For example,
					// with myidentity "a+c1" and myforwardppid "b+c2", an ordinary call sends
					// toCid "c1" and a conference sends "c2"; both send pid "b".
					String parts[] = myidentity.split("\\+");

					String callType = CallinfoDataJson.getString("calltype");
					if ("5".equals(callType)) {
						reporteventstateValueJson.put("conferenceId", CS_callid);
						reporteventstateValueJson.put("toCid", myforwardppid.split("\\+")[1]);
					} else {
						reporteventstateValueJson.put("callId", CS_callid);
						reporteventstateValueJson.put("toCid", parts[1]);
					}
					reporteventstateValueJson.put("info", CallinfoDataJson);
					reporteventstate.put("type", "Connected");
					reporteventstate.put("value", reporteventstateValueJson);

					String mfdparts[] = myforwardppid.split("\\+");

					sigElementJson.put("tag", proxyTag);
					sigElementJson.put("event", reporteventstate);
					sigElementJson.put("pid", mfdparts[0]);

				} else if (status.equals("RCL")) {
					Print.i(TAG, " TxSignal  RCL !!!! ");
					Print.i(TAG, " TxSignal  case 9.3.5 !!!! ");

					// Only the pid part is used here; a Cancel carries neither toCid nor reason.
					String parts[] = myforwardppid.split("\\+");

					// The caller's engine tells no server call id: the one the server acknowledged
					// for this call (RxSignal) is taken by the engine's call id.
					reporteventstateValueJson.put("callId", CS_callid == null || CS_callid.isEmpty()
							? CallIDMap.getCSCallIdBySDKId(CallinfoDataJson.getString("callid")) : CS_callid);
					reporteventstateValueJson.put("info", CallinfoDataJson);

					reporteventstate.put("value", reporteventstateValueJson);

					reporteventstate.put("type", "Cancel");

					sigElementJson.put("tag", proxyTag);
					sigElementJson.put("event", reporteventstate);
					sigElementJson.put("pid", parts[0]);

				} else if (status.equals("MLG")) {

					// Any other MLG cause builds no event, so an empty sig element is still
					// wrapped and sent.
					if (caller.equals("in_gsm_call")) {
						Print.i(TAG, " TxSignal  MLG GSM call !!!! ");

						// The info's own "type" is rewritten to "RCK", so the receiver sees this
						// as an RCK NoAnswer. Unlike RCK, there is no conference branch and the
						// call id is always looked up by callid.
						CallinfoDataJson.put("type", "RCK");

						String parts[] = myforwardppid.split("\\+");

						reason.put("type", "Busy");
						reason.put("value", reasonValue);

						reporteventstateValueJson.put("callId", CallIDMap
								.getCSCallIdBySDKId(callid));
						reporteventstateValueJson.put("toCid", parts[1]);
						reporteventstateValueJson.put("reason", reason);
						reporteventstateValueJson.put("info", CallinfoDataJson);

						reporteventstate.put("type", "NoAnswer");
						reporteventstate.put("value", reporteventstateValueJson);

						sigElementJson.put("tag", proxyTag);
						sigElementJson.put("event", reporteventstate);
						sigElementJson.put("pid", parts[0]);
					}
				} else if (status.equals("NCL")) {
					// A call placed: Ringing to the callee (srcID), from this profile; the server
					// fills in the call id, the caller's cid, the relay and the time (a conference's
					// group, ids and participants it reads from the engine's info).
					reporteventstateValueJson.put("fromPid", myidentity.split("\\+")[0]);
					// The engine's callid goes in as the event's "tag", separate from the proxy
					// tag placed on the sig element.
					reporteventstateValueJson.put("tag", CallinfoDataJson.getString("callid"));
					reporteventstateValueJson.put("calltype", CallinfoDataJson.getString("calltype"));
					reporteventstateValueJson.put("info", CallinfoDataJson);

					reporteventstate.put("type", "Ringing");
					reporteventstate.put("value", reporteventstateValueJson);

					sigElementJson.put("tag", proxyTag);
					sigElementJson.put("event", reporteventstate);
					sigElementJson.put("pid", myforwardppid.split("\\+")[0]);
				}else if(status.equals("VSRCK")) {
					// The cause is only logged: VSRCK always reports a Timeout reason.
					Print.i(TAG, " TxSignal  VSRCK !!!!     type :"+caller);
					
					String parts[] = myforwardppid.split("\\+");

					reason.put("type", "Timeout");
					reason.put("value", reasonValue);

					reporteventstateValueJson.put("callId", CallIDMap
							.getCSCallIdBySDKId(callid));
					reporteventstateValueJson.put("toCid", parts[1]);
					reporteventstateValueJson.put("reason", reason);
					reporteventstateValueJson.put("info", CallinfoDataJson);

					reporteventstate.put("type", "RandomNoAnswer");
					reporteventstate.put("value", reporteventstateValueJson);

					sigElementJson.put("tag", proxyTag);
					sigElementJson.put("event", reporteventstate);
					sigElementJson.put("pid", parts[0]);
				}

				// The finished message nests as
				// {"type":"SIG","value":{"evt":{"type":"TxSignal","value":{"sig":{"sig":{tag,event,pid}}}}}},
				// with "sig" wrapped twice.
				JSONObject sigElementJson1 = new JSONObject();
				sigElementJson1.put("sig", sigElementJson);
				JSONObject sigElementCombine = new JSONObject();
				sigElementCombine.put("sig", sigElementJson1);

				JSONObject evtElementJson1 = new JSONObject();
				evtElementJson1.put("value", sigElementCombine);
				evtElementJson1.put("type", "TxSignal");
				JSONObject evtElementCombine = new JSONObject();
				evtElementCombine.put("evt", evtElementJson1);

				dataJson.put("value", evtElementCombine);
				dataJson.put("type", "SIG");

			}

			Print.i(TAG, "TxSignal  mainJson=" + dataJson);

			String data = dataJson.toString();

			Bundle mBundle = new Bundle();
			// The daemon service receives the JSON text under "key.message" together with
			// MSG_SEND_SIG and the proxy tag.
			mBundle.putString("key.message", data);

			WebSocketOperator.sendMsgByDaemonService(
					WebSocketOperateMessage.MSG_SEND_SIG, proxyTag, mBundle);

		} catch (Exception e) {
			// Lookup failures and JSON errors also land here; the stack trace is printed and build
			// returns without sending anything.
			e.printStackTrace();
		}

	}

}
