package com.elvefen.faces.android.push.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.call.CurrentCall;
import com.elvefen.faces.android.entity.nim.BaseProfile;
import com.elvefen.faces.android.manager.CallManager;
import com.elvefen.faces.android.http.command.LoginLoaderProcess;
import com.elvefen.faces.android.manager.nim.CommandManager;
import com.elvefen.faces.android.manager.nim.NIMAccountManager;
import com.elvefen.faces.android.manager.nim.NIMFriendManager;
import com.elvefen.faces.android.manager.nim.NIMProfileManager;
import com.elvefen.faces.android.push.message.CallIDMap;
import com.elvefen.faces.android.start.StartScreens;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.mms.MsgListActivity;
import com.neovisionaries.ws.client.WebSocket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;

/**
 * A voice call between two users of the stand-in, the friend's phone a second push socket client: the app's
 * engine sends its own signals (Ringing, Connected, Cancel) through the app to the friend's phone, and takes the
 * friend's (Ringing, Connected, NoAnswer) from the push socket; each call's log on the server ends. My first call is
 * placed from our chat's call button.
 */
@RunWith(RobolectricTestRunner.class)
public class CallSignalPushTest extends FriendClientRig {
    /**
     * My pair from register: index 0 is the uid and index 1 is the pid. The friend's signals
     * target the pid, and it is compared with fromPid later. It is set before friendSends is first
     * called.
     */
    private String[] me;
    /**
     * The friend's second device, opened by friendSocket. Every frame it gets lands in
     * friendFrames, and it is closed at the end of the test.
     */
    private WebSocket friendSocket;

    /** The friend's phone sends a call signal for my profile. */
    private void friendSends(String type, JSONObject value) throws Exception {
        // Builds the same nesting that nextSignal unwraps on the way back: SIG, then evt TxSignal,
        // then sig.sig. That inner object carries tag 3, my pid as the target, and the event's
        // type and value.
        friendSocket.sendText(new JSONObject().put("type", "SIG").put("value", new JSONObject().put("evt", new JSONObject()
                .put("type", "TxSignal").put("value", new JSONObject().put("sig", new JSONObject().put("sig", new JSONObject()
                        .put("tag", 3).put("pid", me[1]).put("event", new JSONObject().put("type", type).put("value", value))))))).toString());
    }

    /** The next SIG frame the friend's phone gets (its other frames passed over), as {sig: ...} or {ack: ...}. */
    private JSONObject nextSignal(String what) throws Exception {
        // A one-element holder, so the lambda passed to pumpUntil can hand its find back out.
        JSONObject[] sig = {null};
        pumpUntil(what, () -> {
            // Polls without blocking and stops at the first SIG frame. Frames of other types are
            // dropped for good, so later calls never see them. An empty queue just returns false,
            // and pumpUntil tries again.
            for (JSONObject frame; sig[0] == null && (frame = friendFrames.poll()) != null; ) {
                if ("SIG".equals(frame.optString("type"))) {
                    // Returns the object under value.evt.value.sig. It holds either sig, an event
                    // relayed from the app, or ack, the server's answer to the friend's own
                    // signal; the callers pick which.
                    sig[0] = frame.optJSONObject("value").optJSONObject("evt").optJSONObject("value").optJSONObject("sig");
                }
            }
            return sig[0] != null;
        });
        return sig[0];
    }

    /** The states of a call in the friend's call log on the server. */
    private String friendsLogOf(String[] friend, String callId) throws Exception {
        // Asks the server as the friend, so the log is the friend's side of the call.
        JSONArray calls = friendCommand(friend, "SIG", "GetCallHistories", new JSONObject()).getJSONObject("value").getJSONArray("callLogs");
        for (int c = 0; c < calls.length(); c++) {
            if (callId.equals(calls.getJSONObject(c).getString("callId"))) {
                JSONArray log = calls.getJSONObject(c).getJSONArray("log");
                // Gives the states as one list string, for example [NewCall, Talking, Cancelled],
                // so a single assertEquals can compare them.
                return java.util.stream.IntStream.range(0, log.length()).mapToObj(i -> log.optJSONObject(i).optString("state")).toList().toString();
            }
        }
        // Null when the call id is not among the returned logs, which makes the caller's
        // assertEquals fail.
        return null;
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void twoUsersCallEachOther() throws Exception {
        // the ring tones play through MediaPlayer: any tone lasts a second
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        String[] friend = register();
        me = register();
        friendSocket = friendSocket(friend);
        // The friendship is written straight into the server's store, so no friend request runs.
        server.store().befriend(me[1], friend[1]);
        NIMAccountManager.getInstance().deleteAllAccountData(); // as the log-in screens do before they store the account
        logInAndConnect(me);
        // as after logging in: the log-in's loader stores my profile and my friends, and the service token the call
        // engine signs in with unlocks calls
        CommandManager.getInstance().pushCommand(new LoginLoaderProcess());
        // The call steps below start only once all four hold: the token lock reads "unlock", my
        // profile is stored, its service token is non-empty, and the friend is in my friend list.
        pumpUntil("the service token arrives", () -> "unlock".equals(Freepp.getConfig().getString("key.req.token.lock", ""))
                && NIMProfileManager.getInstance().getCurrentLocalProfiles().get(me[1]) != null
                && !TextUtils.isEmpty(NIMProfileManager.getInstance().getCurrentLocalProfiles().get(me[1]).getServiceToken())
                && NIMFriendManager.getInstance().getCurrentFriendProfiles(me[1]).containsKey(friend[1]));

        // the friend's call rings my phone; I answer on the incoming call screen, the call screen it opens shows the
        // call talking, then I hang up
        friendSends("Ringing", new JSONObject().put("fromPid", friend[1]).put("tag", "friendcall01").put("calltype", "1"));
        // The server answers the friend's Ringing with an ack carrying the call id it assigned.
        // The friend's own tag friendcall01 comes back later, in the Cancel's info.
        String callId = nextSignal("the server takes the call").getJSONObject("ack").getString("callId");
        pumpUntil("my phone rings", () -> CallManager.getInstance().getCurrentCallState() == CallManager.CallState.INCOMING);

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        // The incoming screen is opened by hand with CallManager's incoming call action. Accepting
        // then starts the talking screen, whose intent nextStartedActivityIntent hands back.
        Activity screen = StartScreens.open(".ui.call.IncomingCallActivity", new Intent(CallManager.INTENT_INCOMING_CALL), Duration.ZERO);
        screen.findViewById(R.id.layout_accept).performClick();
        Activity answered = StartScreens.open(".ui.call.TalkingActivity", StartScreens.nextStartedActivityIntent(), Duration.ZERO);
        // Answering sends the friend a Connected event for the server's call id, with info type
        // RCA.
        JSONObject connected = nextSignal("the friend's phone hears the answer").getJSONObject("sig").getJSONObject("event");
        assertEquals("Connected", connected.getString("type"));
        assertEquals(callId, connected.getJSONObject("value").getString("callId"));
        assertEquals("RCA", connected.getJSONObject("value").getJSONObject("info").getString("type"));
        TextView answeredStatus = answered.findViewById(R.id.txt_callStatus);
        // STRID_083_004 is the status shown while talking. contentEquals compares it with the
        // CharSequence in the view.
        pumpUntil("the answered call shows talking", () -> app.getString(R.string.STRID_083_004).contentEquals(answeredStatus.getText()));
        // a phone shows the call screen's parts whole: the friend, the status, the timer and the controls
        assertEquals(new ArrayList<String>(), StartScreens.unseenViews(answered));

        // Hanging up this answered call sends Cancel. Its info carries the friend's tag
        // friendcall01 as callid, while the server's id is not checked here.
        CallManager.getInstance().hangupCall(CurrentCall.getCallId());
        JSONObject hangUp = nextSignal("the friend's phone hears the hang-up").getJSONObject("sig").getJSONObject("event");
        assertEquals("Cancel", hangUp.getString("type"));
        assertEquals("friendcall01", hangUp.getJSONObject("value").getJSONObject("info").getString("callid"));
        pumpUntil("the call ends", () -> CallManager.getInstance().getCurrentCallState() == CallManager.CallState.IDLE);
        // The first entry of the friend's logs, asked for with limit 10, is taken as this call. It
        // starts with Calling because the friend placed it.
        JSONArray log = friendCommand(friend, "SIG", "GetCallHistories", new JSONObject().put("limit", 10))
                .getJSONObject("value").getJSONArray("callLogs").getJSONObject(0).getJSONArray("log");
        assertEquals("[Calling, Talking, Cancelled]", java.util.stream.IntStream.range(0, log.length())
                .mapToObj(i -> log.optJSONObject(i).optString("state")).toList().toString());

        // and back: the call button of our chat rings the friend's phone, which answers
        Activity chat = StartScreens.open(".ui.mms.MsgListActivity", new Intent().putExtra(MsgListActivity.INTENT_CONV_ID, friend[1]), Duration.ofSeconds(1));
        chat.findViewById(R.id.iv_dial).performClick();
        Intent outgoing = StartScreens.nextStartedActivityIntent();
        assertEquals(CallManager.INTENT_OUTGOING_CALL, outgoing.getAction());
        Activity talking = StartScreens.open(".ui.call.TalkingActivity", outgoing, Duration.ZERO);
        assertEquals(new ArrayList<String>(), StartScreens.unseenViews(talking)); // and while it rings
        JSONObject ringing = nextSignal("the friend's phone rings").getJSONObject("sig").getJSONObject("event");
        assertEquals("Ringing", ringing.getString("type"));
        // The Ringing value carries both the server's callId and my tag. The friend's answer below
        // echoes each: callId at the top, and tag as info.callid.
        JSONObject call = ringing.getJSONObject("value");
        assertEquals(me[1], call.getString("fromPid"));

        friendSends("Connected", new JSONObject().put("callId", call.getString("callId")).put("toCid", friendCid).put("info",
                new JSONObject().put("type", "RCA").put("callid", call.getString("tag")).put("calltype", "1")));
        TextView status = talking.findViewById(R.id.txt_callStatus);
        // Once the friend's Connected arrives, my screen shows the same talking status and
        // CallManager moves to ANSWERED.
        pumpUntil("my call screen shows the call talking", () -> app.getString(R.string.STRID_083_004).contentEquals(status.getText()));
        assertEquals(CallManager.CallState.ANSWERED, CallManager.getInstance().getCurrentCallState());
        CallManager.getInstance().hangupCall(CurrentCall.getCallId());
        JSONObject myHangUp = nextSignal("the friend's phone hears my hang-up").getJSONObject("sig").getJSONObject("event");
        assertEquals(call.getString("callId"), myHangUp.getJSONObject("value").getString("callId"));
        pumpUntil("the call ends", () -> CallManager.getInstance().getCurrentCallState() == CallManager.CallState.IDLE);
        // This time the friend's log starts with NewCall, the state of a call it receives, where
        // the first call began with Calling.
        assertEquals("[NewCall, Talking, Cancelled]", friendsLogOf(friend, call.getString("callId")));

        // my next call I cancel while it rings
        BaseProfile profile = new BaseProfile();
        // A bare profile with just pid and name lets makeCall place the call without the chat
        // screen. Its start intent stays queued and is skipped during the fourth call.
        profile.setPid(friend[1]);
        profile.setName("Friend");
        CallManager.getInstance().makeCall("Me", me[1], profile, 1);
        String second = nextSignal("the friend's phone rings again").getJSONObject("sig").getJSONObject("event").getJSONObject("value").getString("callId");
        // the friend's ring may come before the server's acknowledgement reaches my phone
        pumpUntil("my phone learns the call's id", () -> second.equals(CallIDMap.getCSCallIdBySDKId(CurrentCall.getCallId())));
        // The hang-up waits until the app maps its own call id to the server's, so the Cancel
        // carries the server id. The log then shows no Talking state.
        CallManager.getInstance().hangupCall(CurrentCall.getCallId());
        JSONObject cancel = nextSignal("the friend's phone hears my cancel").getJSONObject("sig").getJSONObject("event");
        assertEquals(second, cancel.getJSONObject("value").getString("callId"));
        pumpUntil("the call ends", () -> CallManager.getInstance().getCurrentCallState() == CallManager.CallState.IDLE);
        assertEquals("[NewCall, Cancelled]", friendsLogOf(friend, second));

        // and my next call from our chat the friend turns down: my call screen tells why
        chat.findViewById(R.id.iv_dial).performClick();
        Intent placed = null;
        // Drains every queued start intent and keeps the last one, which belongs to this dial.
        for (Intent started; (started = StartScreens.nextStartedActivityIntent()) != null; ) {
            placed = started; // the last: the screen of the call I placed through CallManager was not opened
        }
        Activity turnedDown = StartScreens.open(".ui.call.TalkingActivity", placed, Duration.ZERO);
        // The Ringing value, holding the server's callId and my tag.
        JSONObject third = nextSignal("the friend's phone rings a third time").getJSONObject("sig").getJSONObject("event").getJSONObject("value");
        // The friend rejects with NoAnswer, reason Reject, and info type RCK echoing my tag as
        // callid.
        friendSends("NoAnswer", new JSONObject().put("callId", third.getString("callId")).put("toCid", friendCid)
                .put("reason", new JSONObject().put("type", "Reject")).put("info", new JSONObject()
                        .put("type", "RCK").put("callid", third.getString("tag")).put("calltype", "1").put("cause", "reject")));
        TextView why = turnedDown.findViewById(R.id.txt_error);
        // STRID_083_024 is the text expected in txt_error after the rejection.
        pumpUntil("my call screen tells that the friend is not available", () -> app.getString(R.string.STRID_083_024).contentEquals(why.getText()));
        // Nothing else closes the friend's second device, so the test closes it here.
        friendSocket.disconnect();
    }
}
