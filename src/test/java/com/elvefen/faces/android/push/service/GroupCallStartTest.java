/*
 * Drives a group call from start to hang-up: three accounts are registered, two of them get their
 * own push sockets, and the third logs into the app with a group chat of all three. The test
 * starts a conference from the chat, picks both members in the picker and waits for the conference
 * screen's intent while the call manager reports ANSWERED_GROUP. It then drains the frames the two
 * sockets receive until each phone has had one ring for the group, and hangs up, waiting for IDLE
 * before tearing the chat and sockets down. Every wait goes through pumpUntil, which runs the main
 * looper and the services the app starts.
 */
package com.elvefen.faces.android.push.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.manager.CallManager;
import com.elvefen.faces.android.start.StartScreens;
import com.elvefen.faces.android.ui.mms.MsgListActivity;
import com.neovisionaries.ws.client.WebSocket;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** A group call started from the group chat: the members' phones are push socket clients of the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GroupCallStartTest extends FriendClientRig {
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void bothMembersPickedAndStartedOpenTheConferenceAndRingBothPhones() throws Exception {
        // register returns {uid, pid, number}; index 1, the pid, is what group membership and the
        // ring's participants are compared against.
        String[] hedda = register();
        String[] ivar = register();
        String[] me = register();
        // Both member sockets are open before the call starts, so the rings sent to them are among
        // the frames the check below drains.
        WebSocket heddasPhone = friendSocket(hedda);
        WebSocket ivarsPhone = friendSocket(ivar);
        String gid = logInToAGroup(me, hedda, ivar, me[1]);
        ActivityController<MsgListActivity> chat = Robolectric.buildActivity(MsgListActivity.class, new Intent().putExtra(MsgListActivity.INTENT_CONV_ID, gid)).setup();
        chat.get().startConferen(); // what the group chat's group-call cell (MsgFragmentItem) calls
        // Under Robolectric the picker's intent is only recorded, not launched, so it is taken
        // here and opened by hand.
        Intent pick = shadowOf(chat.get()).getNextStartedActivity();
        Activity picker = StartScreens.open(pick.getComponent().getClassName(), pick, Duration.ofSeconds(1));
        ListView members = picker.findViewById(R.id.list);
        // The picker fills its adapter later; a count of exactly 2 shows that the logged-in user
        // is not offered as a candidate.
        pumpUntil("the picker lists both members", () -> members.getAdapter() != null && members.getAdapter().getCount() == 2);
        for (int i = 0; i < 2; i++) {
            // Each row is clicked with a freshly made view and its position passed as both
            // position and id, which picks that member.
            members.performItemClick(members.getAdapter().getView(i, null, members), i, i);
        }
        picker.findViewById(R.id.mms_add_newsession).performClick();
        Intent[] opened = {null};
        // The one-cell array lets the lambda keep the last intent it polled; intents with any
        // other action are passed over and polling goes on.
        pumpUntil("the conference screen opens", () -> (opened[0] = StartScreens.nextStartedActivityIntent()) != null
                && CallManager.INTENT_ANSWER_MANYPEOPLE_ACTIVITY.equals(opened[0].getAction()));
        assertEquals(CallManager.CallState.ANSWERED_GROUP, CallManager.getInstance().getCurrentCallState());
        Activity conference = StartScreens.open(".ui.call.TalkingConferenceActivity", opened[0], Duration.ZERO);
        pumpUntil("the conference screen names both members", () -> StartScreens.visibleTexts(conference).containsAll(Arrays.asList("Hedda", "Ivar")));
        // a phone shows the members, the call's status and its controls whole
        assertEquals(new ArrayList<String>(), StartScreens.unseenViews(conference));

        // each phone gets the ring that RxSignal's conference branch reads: the group, its participants, no callId
        Set<String> rung = new HashSet<>();
        // poll consumes the frames, so each one is looked at only once across pump rounds, and the
        // set keyed on the ring's pid counts a repeated ring to the same phone once.
        pumpUntil("both members' phones ring with the group's call", () -> {
            for (JSONObject frame; (frame = friendFrames.poll()) != null; ) {
                // The ring sits at value.evt.value.sig.sig, and its payload at event.value under
                // that.
                JSONObject ring = frame.optJSONObject("value").optJSONObject("evt").optJSONObject("value").optJSONObject("sig");
                ring = ring == null ? null : ring.optJSONObject("sig");
                JSONObject value = ring == null ? null : ring.optJSONObject("event").optJSONObject("value");
                // The callId test is on the whole frame's text, so a callId at any depth rules the
                // frame out.
                if (value != null && gid.equals(value.optString("groupId")) && !frame.toString().contains("callId")) {
                    assertEquals(new HashSet<>(Arrays.asList(hedda[1], ivar[1])),
                            new HashSet<>(Arrays.asList(value.optJSONArray("participants").toString().replaceAll("[\\[\\]\"]", "").split(","))));
                    rung.add(ring.optString("pid"));
                }
            }
            return rung.size() == 2;
        });
        conference.findViewById(R.id.btn_hangup).performClick();
        // The call manager must be back at IDLE before the chat activity is destroyed.
        pumpUntil("the call ends", () -> CallManager.getInstance().getCurrentCallState() == CallManager.CallState.IDLE);
        chat.pause().stop().destroy();
        heddasPhone.disconnect();
        ivarsPhone.disconnect();
    }
}
