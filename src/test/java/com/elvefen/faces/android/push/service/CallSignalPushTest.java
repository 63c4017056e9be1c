package com.elvefen.faces.android.push.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.call.CurrentCall;
import com.elvefen.faces.android.manager.CallManager;
import com.elvefen.faces.android.manager.impl.TokenManager;
import com.elvefen.faces.android.start.StartScreens;
import com.elvefen.faces.android.system.Freepp;
import com.quarovex.freeppstreamsdk.impl.FreeppStreamSDKImpl;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

/**
 * A voice call between two users of the stand-in: the friend's phone rings the app's user (SIG Ringing), who
 * answers on the incoming call screen; the answer reaches the friend's phone (SIG Connected); the user hangs up,
 * and the call is in the friend's call history. The engine stand-in has no network: the test gives the answer
 * signal it would hand the app (onSendSignal RCA), as CallFlowTest gives its state events.
 */
@RunWith(RobolectricTestRunner.class)
public class CallSignalPushTest extends FriendClientRig {
    /** The next SIG frame the friend's phone got (its other frames passed over), as {sig: ...} or {ack: ...}. */
    private JSONObject nextSignal() throws Exception {
        for (JSONObject frame; (frame = friendFrames.poll(30, TimeUnit.SECONDS)) != null; ) {
            if ("SIG".equals(frame.getString("type"))) {
                return frame.getJSONObject("value").getJSONObject("evt").getJSONObject("value").getJSONObject("sig");
            }
        }
        throw new AssertionError("no signal");
    }

    @Test
    public void aVoiceCallIsAnsweredAndHungUp() throws Exception {
        // the ring tone plays through MediaPlayer: any tone lasts a second
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        String[] friend = register();
        String[] me = register();
        com.neovisionaries.ws.client.WebSocket friendSocket = friendSocket(friend);
        logInAndConnect(me);
        String myCid = Freepp.getConfig().getString("key.client.id", "");
        // as after logging in: the service token the call engine signs in with unlocks calls
        TokenManager.getInstance().updateServiceToken();
        pumpUntil("the service token arrives", () -> "unlock".equals(Freepp.getConfig().getString("key.req.token.lock", "")));

        friendSocket.sendText(new JSONObject().put("type", "SIG").put("value", new JSONObject().put("evt", new JSONObject()
                .put("type", "TxSignal").put("value", new JSONObject().put("sig", new JSONObject().put("sig", new JSONObject()
                        .put("tag", 3).put("pid", me[1]).put("event", new JSONObject().put("type", "Ringing").put("value",
                                new JSONObject().put("fromPid", friend[1]).put("tag", "friendcall01").put("calltype", "0")))))))).toString());
        String callId = nextSignal().getJSONObject("ack").getString("callId");
        pumpUntil("my phone rings", () -> CallManager.getInstance().getCurrentCallState() == CallManager.CallState.INCOMING);

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        Activity screen = StartScreens.open(".ui.call.IncomingCallActivity", new Intent(CallManager.INTENT_INCOMING_CALL), Duration.ZERO);
        screen.findViewById(R.id.layout_accept).performClick();
        assertEquals(CallManager.CallState.ANSWERED, CallManager.getInstance().getCurrentCallState());

        // the engine's answer: the app sends it to the caller's phone
        FreeppStreamSDKImpl.getInstanceInternalUse().onSendSignal(new JSONObject().put("targetId", CurrentCall.getCallId())
                .put("excludeDstId", me[1] + "+" + myCid).put("srcID", friend[1] + "+" + friendCid)
                .put("jsonContent", new JSONObject().put("type", "RCA").put("callid", "friendcall01").put("calltype", "0").toString())
                .put("signalType", "RCA").put("coreServerCallID", callId).toString());
        pumpUntil("the friend's phone hears the answer", () -> !friendFrames.isEmpty());
        JSONObject connected = nextSignal().getJSONObject("sig").getJSONObject("event");
        assertEquals("Connected", connected.getString("type"));
        assertEquals("RCA", connected.getJSONObject("value").getJSONObject("info").getString("type"));

        CallManager.getInstance().hangupCall(CurrentCall.getCallId());
        pumpUntil("the call ends", () -> CallManager.getInstance().getCurrentCallState() == CallManager.CallState.IDLE);
        JSONObject history = friendCommand(friend, "SIG", "GetCallHistories", new JSONObject().put("limit", 10))
                .getJSONObject("value").getJSONArray("callLogs").getJSONObject(0);
        assertEquals(me[1], history.getString("peer"));
        JSONArray log = history.getJSONArray("log");
        assertEquals("Calling", log.getJSONObject(0).getString("state"));
        assertEquals("Talking", log.getJSONObject(1).getString("state"));
        friendSocket.disconnect();
    }
}
