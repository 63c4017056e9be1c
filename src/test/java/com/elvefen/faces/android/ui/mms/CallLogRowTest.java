/*
 * Drives two real calls from the app to a friend whose phone is a second push socket client, then
 * checks the chat shows a call row for each. friendRings drains the friend's queued frames until a
 * Ringing signal appears. The test answers the first call by sending Connected back over the
 * friend's socket, lets 3 s pass on the main looper, and hangs up. It hangs the second call up
 * while it still rings. It then waits for two stored rows and reads the chat screen's texts. The
 * steps must run in this order: each makeCall needs the previous call back at IDLE.
 */
package com.elvefen.faces.android.ui.mms;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.call.CurrentCall;
import com.elvefen.faces.android.entity.nim.BaseProfile;
import com.elvefen.faces.android.manager.CallManager;
import com.elvefen.faces.android.manager.impl.TokenManager;
import com.elvefen.faces.android.manager.nim.MessageManager;
import com.elvefen.faces.android.push.service.FriendClientRig;
import com.elvefen.faces.android.start.StartScreens;
import com.elvefen.faces.android.system.Freepp;
import com.neovisionaries.ws.client.WebSocket;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Each call with a friend shows as a row of the chat (the call log the app keeps after each call), with its own
 * length and kind: the friend's phone a second push socket client of the stand-in (one test per JVM).
 */
@RunWith(RobolectricTestRunner.class)
public class CallLogRowTest extends FriendClientRig {

    /** The friend's phone rings: the Ringing signal it gets (its other frames passed over). */
    private JSONObject friendRings() throws Exception {
        // A one-slot array, since the lambda below can only capture effectively final locals but
        // must hand the found value out.
        JSONObject[] ringing = {null};
        pumpUntil("the friend's phone rings", () -> {
            // Polls until the queue is empty or a Ringing event was found. Frames polled before
            // it, and the non-matching ones, are dropped for good. A later call to this method
            // only sees frames queued after that point.
            for (JSONObject frame; ringing[0] == null && (frame = friendFrames.poll()) != null; ) {
                // Only SIG frames are unwrapped, along value.evt.value.sig; any other frame type
                // yields null and is skipped.
                JSONObject sig = "SIG".equals(frame.optString("type")) ? frame.optJSONObject("value").optJSONObject("evt").optJSONObject("value").optJSONObject("sig") : null;
                // The event sits one level deeper, under a second "sig" key; a sig without it
                // yields null.
                JSONObject event = sig == null || !sig.has("sig") ? null : sig.optJSONObject("sig").optJSONObject("event");
                if (event != null && "Ringing".equals(event.optString("type"))) {
                    ringing[0] = event.optJSONObject("value");
                }
            }
            return ringing[0] != null;
        });
        return ringing[0];
    }

    @Test
    public void twoCallsWithAFriendShowTwoRowsEachWithItsLengthAndKind() throws Exception {
        // Every media source reports a 1000 ms length and no preparation delay, so Robolectric's
        // MediaPlayer can prepare the ring tones instead of rejecting an unknown source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0)); // the ring tones
        // Index 0 of each registration is the user id used in socket paths; index 1 is the profile
        // id used as pid.
        String[] friend = register();
        String[] me = register();
        // The friend's socket is connected before the app logs in, so the friend's Ringing frames
        // are queued from the first call.
        WebSocket friendSocket = friendSocket(friend);
        logInAndConnect(me);
        TokenManager.getInstance().updateServiceToken(); // as after logging in: the token the call engine signs in with
        // Waits until the token request releases its lock, marked by the config key reading
        // "unlock"; only then is a call placed.
        pumpUntil("the service token arrives", () -> "unlock".equals(Freepp.getConfig().getString("key.req.token.lock", "")));
        BaseProfile profile = new BaseProfile();
        profile.setPid(friend[1]);
        profile.setName("Friend");

        // a call the friend answers, 3 s long, then one I hang up while it rings
        CallManager.getInstance().makeCall("Me", me[1], profile, 1);
        // The Ringing value carries the callId and the tag that the answer below must echo.
        JSONObject call = friendRings();
        // The friend's answer as a TxSignal: a Connected event for my pid, holding the Ringing
        // value's callId and the friend's cid. Its info echoes the Ringing tag as callid, with
        // calltype "1" to match the call made with kind 1.
        friendSocket.sendText(new JSONObject().put("type", "SIG").put("value", new JSONObject().put("evt", new JSONObject()
                .put("type", "TxSignal").put("value", new JSONObject().put("sig", new JSONObject().put("sig", new JSONObject()
                        .put("tag", 3).put("pid", me[1]).put("event", new JSONObject().put("type", "Connected").put("value", new JSONObject()
                                .put("callId", call.getString("callId")).put("toCid", friendCid).put("info", new JSONObject()
                                        .put("type", "RCA").put("callid", call.getString("tag")).put("calltype", "1"))))))))).toString());
        pumpUntil("the call is answered", () -> CallManager.getInstance().getCurrentCallState() == CallManager.CallState.ANSWERED);
        // Moves the main looper's clock 3 s while the call is up; this is the length the first row
        // must show as "0:03".
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        CallManager.getInstance().hangupCall(CurrentCall.getCallId());
        pumpUntil("the call ends", () -> CallManager.getInstance().getCurrentCallState() == CallManager.CallState.IDLE);
        CallManager.getInstance().makeCall("Me", me[1], profile, 1);
        friendRings();
        // Hung up before any answer, so the second row shows R.string.STRID_050_124 instead of a
        // length.
        CallManager.getInstance().hangupCall(CurrentCall.getCallId());
        pumpUntil("the second call ends", () -> CallManager.getInstance().getCurrentCallState() == CallManager.CallState.IDLE);

        // Rows are read from the database, not the screen; the chat is opened only once both
        // exist.
        pumpUntil("a row for each call", () -> MessageManager.getInstance().queryHistoryMmsList(friend[1], me[1], null, 0, 20, "").size() == 2);
        Activity chat = StartScreens.open(".ui.mms.MsgListActivity", new Intent().putExtra(MsgListActivity.INTENT_CONV_ID, friend[1]), Duration.ofSeconds(1));
        List<String> texts = StartScreens.visibleTexts(chat);
        // The list itself is the failure message, so a failed run prints what the screen showed.
        assertTrue(texts.toString(), texts.contains("0:03") && texts.contains(chat.getString(R.string.STRID_050_124)));
        friendSocket.disconnect();
    }
}
