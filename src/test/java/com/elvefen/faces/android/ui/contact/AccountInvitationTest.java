/*
 * Drives the friend-request screen against the test server through FriendClientRig. Three named
 * users and the app's user are registered. One user invites through its own client's AddFriend
 * command, and the server pushes two account invitations. The test waits until the invitation
 * manager holds one profile invitation and two account invitations. It then taps one account
 * inviter's row and declines, reopens the list, and taps the other and accepts. The server's
 * friend list, the local friend list and the remaining invitations are checked afterwards.
 * tapTheRowOf finds a row by its shown name and opens the screen the tap would start.
 */
package com.elvefen.faces.android.ui.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.BaseProfile;
import com.elvefen.faces.android.http.command.LoginLoaderProcess;
import com.elvefen.faces.android.manager.nim.CommandManager;
import com.elvefen.faces.android.manager.nim.InvitationManager;
import com.elvefen.faces.android.manager.nim.NIMFriendManager;
import com.elvefen.faces.android.manager.nim.NIMProfileManager;
import com.elvefen.faces.android.push.service.FriendClientRig;
import com.elvefen.faces.android.start.StartScreens;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * Invitations to my account (the stand-in's operator makes them) beside a profile's invitation, in the
 * friend requests: the row tapped opens that inviter, who is declined or accepted (one test per JVM).
 */
@RunWith(RobolectricTestRunner.class)
public class AccountInvitationTest extends FriendClientRig {

    /**
     * Registers a user and sets its profile name on the server, so its row can later be found by
     * that name. Element 1 of the returned array is used throughout as the profile id.
     */
    private static String[] named(String name) throws Exception {
        String[] user = register();
        server.store().profile(user[1]).addProperty("name", name);
        return user;
    }

    /** Friend requests -> the row of this inviter: the screen it opens. */
    private Activity tapTheRowOf(String name, int rows) throws Exception {
        Activity requests = StartScreens.open(InvitationRequestActivity.class.getName(), null, Duration.ZERO);
        ListView list = requests.findViewById(R.id.invite_req_listview);
        // Waits for exactly the given row count: the caller passes 3 before the decline and 2
        // after it, because the declined row is gone.
        pumpUntil("the requests are listed", () -> list.getAdapter().getCount() == rows);
        int row = 0;
        while (!name.equals(((BaseProfile) list.getAdapter().getItem(row)).getName())) row++;
        // Drops any already started activity, so the intent read at the end is the one started by
        // this click.
        StartScreens.nextStartedActivity();
        list.performItemClick(null, row, row);
        // Under Robolectric the click only records the intent, so the inviter's screen is opened
        // from that intent here.
        return StartScreens.open(FriendAddByProfileActivity.class.getName(), StartScreens.nextStartedActivityIntent(), Duration.ZERO);
    }

    @Test
    public void anAccountInvitationTappedShowsThatInviterWhoIsDeclinedOrAccepted() throws Exception {
        String[] yann = named("Yann Berg");
        String[] wolf = named("Wolf Reiter");
        String[] xenia = named("Xenia Moor");
        String[] me = register();
        // Connects the first inviter's own client, so it can send the AddFriend command further
        // down.
        friendSocket(yann);
        logInAndConnect(me);
        // The test waits until my profile is in the local profiles before any invitation is sent.
        CommandManager.getInstance().pushCommand(new LoginLoaderProcess()); // as after logging in: my profile is stored
        pumpUntil("my profile is stored", () -> NIMProfileManager.getInstance().getCurrentLocalProfiles().get(me[1]) != null);
        friendCommand(yann, "PFL", "AddFriend", new JSONObject().put("pid", me[1]).put("msg", "hi, Yann"));
        assertTrue(server.push().inviteAccount(me[1], wolf[1], "hi, Wolf"));
        assertTrue(server.push().inviteAccount(me[1], xenia[1], "hi, Xenia"));
        InvitationManager invitations = InvitationManager.getInstance();
        // The two maps are separate: the AddFriend request lands among the profile invitations and
        // the pushed ones among the account invitations. Their sizes, 1 + 2, give the 3 rows
        // expected next.
        pumpUntil("the three invitations arrive", () -> invitations.getCurrentInvitationReceivedProfiles().size() == 1
                && invitations.getCurrentUserInvitationReceivedProfiles().size() == 2);

        Activity xeniaScreen = tapTheRowOf("Xenia Moor", 3);
        assertEquals("Xenia Moor", ((TextView) xeniaScreen.findViewById(R.id.prof_detail_name)).getText().toString());
        assertEquals("hi, Xenia", ((TextView) xeniaScreen.findViewById(R.id.msg_text)).getText().toString());
        xeniaScreen.findViewById(R.id.ButtonReject).performClick();
        // Declining removes the invitation locally at once, so this check needs no pumping; only
        // the other account inviter is left.
        assertEquals(java.util.Collections.singleton(wolf[1]), invitations.getCurrentUserInvitationReceivedProfiles().keySet());

        Activity wolfScreen = tapTheRowOf("Wolf Reiter", 2);
        assertEquals("hi, Wolf", ((TextView) wolfScreen.findViewById(R.id.msg_text)).getText().toString());
        wolfScreen.findViewById(R.id.ButtonConfirm).performClick();
        // Accepting goes through the server, and the screen finishes once the answer is handled.
        // Only then are the server's friends, the local friend list and the leftover invitation
        // checked.
        pumpUntil("Wolf and I are friends", wolfScreen::isFinishing);
        assertTrue(server.store().friendsOf(me[1]).containsKey(wolf[1]));
        assertTrue(NIMFriendManager.getInstance().getCurrentFriendPidList(me[1]).contains(wolf[1]));
        assertFalse(invitations.getCurrentUserInvitationReceivedProfiles().containsKey(wolf[1]));
    }
}
