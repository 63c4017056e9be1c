package com.elvefen.faces.android.push.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.manager.CallManager;
import com.elvefen.faces.android.start.StartScreens;
import com.elvefen.faces.android.ui.mms.MsgListActivity;
import com.neovisionaries.ws.client.WebSocket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.Arrays;

/** A group call that rings my phone: the instigator's phone is a push socket client of the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GroupCallAnswerTest extends FriendClientRig {
    /** The next PFL event of the given type the friend's phone gets (its other frames passed over): its value. */
    private JSONObject nextEvent(String type) throws Exception {
        // A holder letting the lambda return its find.
        JSONObject[] event = {null};
        pumpUntil("the friend's phone hears " + type, () -> {
            for (JSONObject frame; event[0] == null && (frame = friendFrames.poll()) != null; ) {
                JSONObject evt = frame.optJSONObject("value").optJSONObject("evt");
                // Each polled frame is either taken, when it is a PFL event of the wanted type, or
                // dropped; dropped frames, SIG ones included, are gone for later calls.
                event[0] = "PFL".equals(frame.optString("type")) && type.equals(evt.optString("type")) ? evt.optJSONObject("value") : null;
            }
            return event[0] != null;
        });
        return event[0];
    }

    @Test
    public void aRungMemberAnswersAndTheLastHangUpEndsTheCall() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0)); // the ring tone lasts a second
        String[] hedda = register();
        String[] ivar = register();
        String[] me = register();
        WebSocket heddasPhone = friendSocket(hedda);
        // Hedda owns the group. Her socket is opened before my log-in, because friendSocket logs
        // the app out.
        String gid = logInToAGroup(me, hedda, ivar, hedda[1]);
        // The chat is set up before the call rings, so the texts checked at the end arrive while
        // it is already open.
        ActivityController<MsgListActivity> chat = Robolectric.buildActivity(MsgListActivity.class, new Intent().putExtra(MsgListActivity.INTENT_CONV_ID, gid)).setup();
        // Hedda's engine rings me with the group's call, as her app sends it
        String conferenceId = "ve00000000000000000068";
        // The group call's info: type NCL and call type 3, with the conference id used as callid,
        // tag and conferenceId. It also carries the group id, a meetingId made of Hedda's pid and
        // her client id, and me and Ivar as participants.
        JSONObject info = new JSONObject().put("type", "NCL").put("callid", conferenceId).put("calltype", "3").put("conferenceId", conferenceId)
                .put("meetingId", hedda[1] + "+" + friendCid).put("groupId", gid).put("participants", new JSONArray().put(me[1]).put(ivar[1]));
        // The same SIG and TxSignal nesting as a one-to-one Ringing, addressed with tag 3 to my
        // pid, with the group info inside event.value.info.
        heddasPhone.sendText(new JSONObject().put("type", "SIG").put("value", new JSONObject().put("evt", new JSONObject().put("type", "TxSignal")
                .put("value", new JSONObject().put("sig", new JSONObject().put("sig", new JSONObject().put("tag", 3).put("pid", me[1])
                        .put("event", new JSONObject().put("type", "Ringing").put("value", new JSONObject().put("fromPid", hedda[1])
                                .put("tag", conferenceId).put("calltype", "3").put("info", info)))))))).toString());
        // The server answers by sending MeetingStart back to Hedda's device, naming her as
        // instigator.
        assertEquals(hedda[1], nextEvent("MeetingStart").getString("instigator"));
        pumpUntil("my phone rings", () -> CallManager.getInstance().getCurrentCallState() == CallManager.CallState.INCOMING_GROUP);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        Activity ringing = StartScreens.open(".ui.call.IncomingCallConferenceActivity", StartScreens.nextStartedActivityIntent(), Duration.ZERO);
        // The incoming screen shows both other members by the names set in logInToAGroup.
        assertTrue(StartScreens.visibleTexts(ringing).containsAll(Arrays.asList("Hedda", "Ivar")));
        ringing.findViewById(R.id.layout_accept).performClick();
        // Accepting moves CallManager to ANSWERED_GROUP at once, before the talking screen is
        // opened.
        assertEquals(CallManager.CallState.ANSWERED_GROUP, CallManager.getInstance().getCurrentCallState());
        Activity talking = StartScreens.open(".ui.call.TalkingConferenceActivity", StartScreens.nextStartedActivityIntent(), Duration.ZERO);
        assertEquals(new JSONArray().put(hedda[1]).put(me[1]).toString(), nextEvent("MeetingUpdate").getJSONArray("members").toString());

        // Hedda hangs up, then I do: the call ends on every phone, and my chat, open all along, tells that it started and ended
        friendCommand(hedda, "SIG", "HangUpConferenceState", new JSONObject().put("groupId", gid));
        // Hedda leaves through a server command rather than her socket. My hang-up then leaves no
        // one in the call, so MeetingStop follows with the group id.
        talking.findViewById(R.id.btn_hangup).performClick();
        assertEquals(gid, nextEvent("MeetingStop").getString("gid"));
        pumpUntil("the call ends on my phone", () -> CallManager.getInstance().getCurrentCallState() == CallManager.CallState.IDLE);
        // The chat must show Hedda's name joined to STRID_050_158, and the text STRID_083_015.
        pumpUntil("my open chat tells that the group call started and ended", () -> StartScreens.visibleTexts(chat.get()).containsAll(
                Arrays.asList("Hedda" + app.getString(R.string.STRID_050_158), app.getString(R.string.STRID_083_015))));
        // The chat activity is taken through pause, stop and destroy before Hedda's socket is
        // closed.
        chat.pause().stop().destroy();
        heddasPhone.disconnect();
    }
}
