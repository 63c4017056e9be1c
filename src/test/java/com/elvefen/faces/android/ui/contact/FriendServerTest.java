/*
 * Drives the app's contact features end to end under Robolectric, against a local server whose
 * store the tests read and write directly. Each test signs up peer accounts and logs in through
 * ServerSession, opens screens with StartScreens, types and clicks as a user would, then polls
 * with waitFor until the server's store or the app's managers show the outcome. The server is
 * started once for the class and stopped after it, while the app is started before each test and
 * its pending replies are let finish after each, so server and database state carry over between
 * tests. Private helpers build the intents that a search result, the invitation list or a friend's
 * profile would pass.
 */
package com.elvefen.faces.android.ui.contact;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.elvefen.faces.android.ui.contact.ServerSession.logInAsMe;
import static com.elvefen.faces.android.ui.contact.ServerSession.server;
import static com.elvefen.faces.android.ui.contact.ServerSession.signUp;
import static com.elvefen.faces.android.ui.contact.ServerSession.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.db.dao.LocalContactDao;
import com.elvefen.faces.android.entity.Contact;
import com.elvefen.faces.android.entity.ContactData;
import com.elvefen.faces.android.manager.ContactManager;
import com.elvefen.faces.android.ui.NavigatorBroadcast;
import com.elvefen.faces.android.entity.nim.AgentProfile;
import com.elvefen.faces.android.entity.nim.FriendProfile;
import com.elvefen.faces.android.entity.nim.Group;
import com.elvefen.faces.android.manager.nim.GroupManager;
import com.elvefen.faces.android.manager.nim.AvatarManager;
import com.elvefen.faces.android.manager.nim.NIMFriendManager;
import com.elvefen.faces.android.http.command.UploadFile;
import com.elvefen.faces.android.start.StartScreens;
import com.elvefen.faces.android.ui.mms.MsgListActivity;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.CCodeUtil;

import java.time.Duration;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/** The contact jobs that go through the server (the stand-in backend on localhost), from their screens. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS talks to the stand-in
public class FriendServerTest {
    /**
     * Runs once before any test; the static server imported from ServerSession is what every test
     * reaches through server.store() afterwards.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        ServerSession.startServer();
    }

    /**
     * Runs after each test and before the next startTheApp, so work the app started in one test is
     * given its chance to end before the next test begins.
     */
    @After
    public void letTheAppsAnswersFinish() throws Exception {
        ServerSession.letTheAppsAnswersFinish();
    }

    /**
     * Stops the shared server only after all tests of the class have run, so accounts, friendships
     * and groups made by earlier tests are still present for later ones.
     */
    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Every test begins with a freshly started app; logging in is left to the test, because one
     * test logs in as a peer before logging in as itself.
     */
    @Before
    public void startTheApp() throws Exception {
        ServerSession.startTheApp();
    }

    /** The friend invitation screen as a search result opens it, for this profile. */
    private static Activity invitationScreen(String pid, String name) throws Exception {
        // Only pid and name are set, the fields this helper's callers know.
        FriendProfile found = new FriendProfile();
        found.setPid(pid);
        found.setName(name);
        // The same extras a name search passes: method "search", sourceType "nickname" and the
        // profile under REMOTE_PROFILE.
        Intent intent = new Intent().putExtra("method", "search").putExtra("sourceType", "nickname")
                .putExtra(FriendInvitationActivity.REMOTE_PROFILE, found);
        // Waits up to one second for the screen to be opened.
        return StartScreens.open(FriendInvitationActivity.class.getName(), intent, Duration.ofSeconds(1));
    }

    /** Opens the received invitations and the one from this profile; returns its detail screen. */
    private static Activity invitationFrom(String pid) throws Exception {
        // The received-invitations list is opened with no intent extras.
        Activity requests = StartScreens.open(InvitationRequestActivity.class.getName(), null, Duration.ofSeconds(1));
        ListView list = (ListView) requests.findViewById(R.id.invite_req_listview);
        // The list fills from the server after the screen opens, so clicking earlier could find no
        // row.
        waitFor(() -> list.getAdapter().getCount() > 0);
        // Called before the click so that the intent read after it is the one the click started.
        StartScreens.nextStartedActivity();
        // Takes the first row; the assertion below then checks that it carries the expected pid,
        // so a different invitation at the top fails the test instead of opening the wrong detail.
        list.performItemClick(null, 0, 0);
        Intent detail = StartScreens.nextStartedActivityIntent();
        assertEquals(pid, detail.getStringExtra(FriendGetInvitationDetailActivity.INTENT_PROFILE));
        // The detail screen is opened with the intent the list itself produced, so it receives
        // exactly the extras the app passes.
        return StartScreens.open(FriendGetInvitationDetailActivity.class.getName(), detail, Duration.ofSeconds(1));
    }

    @Test
    public void searchingAFriendByNameListsTheServersMatchAndOpensTheInvitation() throws Exception {
        // signUp returns the new account's pid, which the opened invitation must carry at the end.
        String carol = signUp("Carol");
        logInAsMe();
        Activity search = StartScreens.open(FriendSearchInviteActivity.class.getName(), null, Duration.ofSeconds(1));
        ((EditText) search.findViewById(R.id.editText_name)).setText("Carol");
        // The search runs against the server once the name has been typed.
        search.findViewById(R.id.btn_search).performClick();
        ListView results = (ListView) search.findViewById(R.id.searchview_listview);
        // Results arrive asynchronously; the click below needs a first row.
        waitFor(() -> results.getAdapter().getCount() > 0);

        StartScreens.nextStartedActivity();
        results.performItemClick(null, 0, 0);
        Intent invitation = StartScreens.nextStartedActivityIntent();
        // The row click must start the invitation screen, not just any activity, with the found
        // profile read back under the literal key "remoteProfile".
        assertEquals(FriendInvitationActivity.class.getName(), invitation.getComponent().getClassName());
        assertEquals(carol, ((FriendProfile) invitation.getParcelableExtra("remoteProfile")).getPid());
    }

    @Test
    public void searchingByTheIdTheProfileScreenShowsFindsThatPerson() throws Exception {
        String hana = signUp("Hana");
        logInAsMe();
        Activity search = StartScreens.open(FriendSearchInviteActivity.class.getName(), null, Duration.ofSeconds(1));
        // Tapping tv_id puts the screen in id mode, so the id field typed next is the one
        // searched.
        search.findViewById(R.id.tv_id).performClick();
        ((EditText) search.findViewById(R.id.editText_id)).setText(ServerSession.numberOf(hana));
        // The id typed is the number ServerSession reports for the peer, as the peer's profile
        // screen would show it.
        search.findViewById(R.id.btn_search).performClick();
        ListView results = (ListView) search.findViewById(R.id.searchview_listview);
        waitFor(() -> results.getAdapter().getCount() > 0);

        StartScreens.nextStartedActivity();
        results.performItemClick(null, 0, 0);
        assertEquals(hana, ((FriendProfile) StartScreens.nextStartedActivityIntent().getParcelableExtra("remoteProfile")).getPid());
    }

    @Test
    public void searchingByPhoneNumberFindsThePersonWhoseProfileHasNoPicture() throws Exception {
        String ines = signUp("Ines");
        logInAsMe();
        // Sets the country index in the app's config before the search screen is opened; the index
        // is looked up from "886" through CCodeUtil.
        Freepp.getConfig().put("key.register.country.index", CCodeUtil.getIndexByCc("886"));
        Activity search = StartScreens.open(FriendSearchInviteActivity.class.getName(), null, Duration.ofSeconds(1));
        // Phone mode; the field then gets the peer's number with its first three characters
        // dropped.
        search.findViewById(R.id.tv_mobile).performClick();
        ((EditText) search.findViewById(R.id.editText_phone)).setText(ServerSession.numberOf(ines).substring(3));
        search.findViewById(R.id.btn_search).performClick();
        ListView results = (ListView) search.findViewById(R.id.searchview_listview);
        waitFor(() -> results.getAdapter().getCount() > 0);

        StartScreens.nextStartedActivity();
        results.performItemClick(null, 0, 0);
        assertEquals(ines, ((FriendProfile) StartScreens.nextStartedActivityIntent().getParcelableExtra("remoteProfile")).getPid());
    }

    @Test
    public void aPhoneNumberNobodyHasEndsTheSearchWithNoResults() throws Exception {
        // No account is signed up here, so the typed number should match nobody.
        logInAsMe();
        Freepp.getConfig().put("key.register.country.index", CCodeUtil.getIndexByCc("886"));
        Activity search = StartScreens.open(FriendSearchInviteActivity.class.getName(), null, Duration.ofSeconds(1));
        search.findViewById(R.id.tv_mobile).performClick();
        ((EditText) search.findViewById(R.id.editText_phone)).setText("900000001");
        // The search for the unmatched number starts here.
        search.findViewById(R.id.btn_search).performClick();
        android.view.View empty = search.findViewById(R.id.rl_empty);
        // The empty panel turning visible is the sign that the search ended; its text must then be
        // the STRID_055_068 string.
        waitFor(() -> empty.getVisibility() == android.view.View.VISIBLE);
        assertEquals(search.getString(R.string.STRID_055_068),
                ((android.widget.TextView) search.findViewById(android.R.id.empty)).getText().toString());
    }

    @Test
    public void anInviteFromTheInvitationScreenReachesThePeer() throws Exception {
        String dave = signUp("Dave");
        String me = logInAsMe();
        // The invitation screen is opened as a name search result would open it.
        Activity invite = invitationScreen(dave, "Dave");
        ((EditText) invite.findViewById(R.id.tv_message)).setText("hi Dave, it's me");
        // tv_invitation sends the typed message; the screen finishes afterwards, which is what the
        // wait below looks for.
        invite.findViewById(R.id.tv_invitation).performClick();
        waitFor(invite::isFinishing);
        // invitationsTo maps each inviter's pid to the message, so the entry under my pid must
        // hold the exact text typed.
        assertEquals("hi Dave, it's me", server.store().invitationsTo(dave).get(me));
    }

    @Test
    public void anInviteFromThePhoneNumberSearchsInvitationReachesThePeer() throws Exception {
        String fay = signUp("Fay");
        String me = logInAsMe();
        // The phone-number search path passes only method "searchPhoneNo" and the peer's pid under
        // "sid", with no profile object.
        Activity invite = StartScreens.open(FriendInvitationActivity.class.getName(),
                new Intent().putExtra("method", "searchPhoneNo").putExtra("sid", fay), Duration.ofSeconds(1));
        ((EditText) invite.findViewById(R.id.tv_message)).setText("hi Fay");
        invite.findViewById(R.id.tv_invitation).performClick();
        waitFor(invite::isFinishing);
        assertEquals("hi Fay", server.store().invitationsTo(fay).get(me));
    }

    @Test
    public void anInviteFromTheAgentScreenSendsTheTypedMessage() throws Exception {
        String gus = signUp("Gus");
        String me = logInAsMe();
        // The agent profile is built from the peer's stored profile, turned into org.json through
        // its string form, with "agid" set to the same pid.
        Activity invite = StartScreens.open(FriendAgentActivity.class.getName(), new Intent().putExtra("method", "agent").putExtra(FriendAgentActivity.AGENT_PROFILE,
                AgentProfile.build(new org.json.JSONObject(server.store().profile(gus).toString()).put("agid", gus))), Duration.ofSeconds(1));
        ((EditText) invite.findViewById(R.id.tv_message)).setText("hi Gus");
        invite.findViewById(R.id.tv_invitation).performClick();
        waitFor(invite::isFinishing);
        // The server must record the typed message as coming from my pid.
        assertEquals("hi Gus", server.store().invitationsTo(gus).get(me));
    }

    @Test
    public void acceptingAnInvitationMakesFriendsOnTheServerAndInTheContacts() throws Exception {
        String erin = signUp("Erin");
        String me = logInAsMe();
        // The invitation is put straight into the store, from the peer to me, so no screen is
        // needed to send it.
        server.store().invite(erin, me, "hello");

        Activity detail = invitationFrom(erin);
        // ButtonConfirm accepts; the screen finishes once the answer is handled.
        detail.findViewById(R.id.ButtonConfirm).performClick();
        waitFor(detail::isFinishing);
        // Acceptance is checked both on the server and in the app's friend list for my pid.
        assertTrue(server.store().friendsOf(me).containsKey(erin));
        assertTrue(NIMFriendManager.getInstance().getCurrentFriendPidList(me).contains(erin));
    }

    @Test
    public void rejectingAnInvitationRemovesItWithoutMakingFriends() throws Exception {
        String finn = signUp("Finn");
        String me = logInAsMe();
        server.store().invite(finn, me, "hello");

        Activity detail = invitationFrom(finn);
        // ButtonReject declines the invitation.
        detail.findViewById(R.id.ButtonReject).performClick();
        waitFor(detail::isFinishing);
        // Rejection must clear the invitation from my received list and leave no friendship.
        assertFalse(server.store().invitationsTo(me).containsKey(finn));
        assertFalse(server.store().friendsOf(me).containsKey(finn));
    }

    /** Me, logged in, with a friend the server and the app's contacts both hold. */
    private static String[] meAndAFriend(String name) throws Exception {
        // Returns {me, friend}: index 0 is my pid and index 1 the friend's.
        String friend = signUp(name);
        String me = logInAsMe();
        // Makes the friendship on the server only; the lines below mirror it in the app without
        // running a sync.
        server.store().befriend(me, friend);
        // as the friend list sync leaves the contacts
        FriendProfile profile = new FriendProfile();
        // The local friend gets a FriendSetting pairing my pid with the friend's pid.
        profile.setPid(friend);
        profile.setName(name);
        profile.setFriendSetting(new com.elvefen.faces.android.entity.nim.FriendSetting(me, friend));
        NIMFriendManager.getInstance().addFriend(profile);
        return new String[]{me, friend};
    }

    private static Activity screenOf(Class<? extends Activity> screen, String friend) throws Exception {
        FriendProfile profile = new FriendProfile();
        profile.setPid(friend);
        // The name comes from the server's stored profile, so the screen shows the name given at
        // sign-up.
        profile.setName(server.store().profile(friend).get("name").getAsString());
        // Friend screens read the profile under the "Profile" key.
        return StartScreens.open(screen.getName(), new Intent().putExtra("Profile", profile), Duration.ofSeconds(1));
    }

    @Test
    public void anAliasSetInMoreInfoIsKeptByTheServer() throws Exception {
        String[] ids = meAndAFriend("Gina");
        Activity more = screenOf(FriendMoreInfoActivity.class, ids[1]);
        // Tapping rl_alias opens an android.app.AlertDialog, which getLatestAlertDialog then
        // returns.
        more.findViewById(R.id.rl_alias).performClick();
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edit_alias)).setText("Aunt G");
        // Saving sends the alias to the server asynchronously.
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until the friend's entry on the server has an "alias" member at all, so the read
        // below cannot miss it.
        waitFor(() -> server.store().friendsOf(ids[0]).get(ids[1]).has("alias"));
        assertEquals("Aunt G", server.store().friendsOf(ids[0]).get(ids[1]).get("alias").getAsString());
    }

    @Test
    public void deletingAFriendInMoreInfoAsksSoAndPutsItOnTheServersBlackList() throws Exception {
        String[] ids = meAndAFriend("Hal");
        Activity more = screenOf(FriendMoreInfoActivity.class, ids[1]);
        // btn_block_friend asks before deleting; the dialog is a support AlertDialog, so it is
        // fetched through ShadowDialog.getLatestDialog and cast.
        more.findViewById(R.id.btn_block_friend).performClick();
        android.support.v7.app.AlertDialog asked = (android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // the words all four callers of this confirmation show (a friend, a recording, a post's recording, call logs)
        assertTrue(((TextView) asked.findViewById(android.R.id.message)).getText().toString().contains("delete"));
        // Confirming is what sends the request; the server should then hold the friend as blocked.
        asked.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> server.store().blockedBy(ids[0]).contains(ids[1]));
        // After the block the friend must be gone from my friends on the server too.
        assertFalse(server.store().friendsOf(ids[0]).containsKey(ids[1]));
    }

    @Test
    public void unblockingAndDeletingABlockedProfile() throws Exception {
        String[] ids = meAndAFriend("Ivy");
        // The friend is blocked through the manager directly rather than from a screen.
        NIMFriendManager.getInstance().requestBlockFriend(ids[0], ids[1]);
        waitFor(() -> server.store().blockedBy(ids[0]).contains(ids[1]));

        Activity blocked = screenOf(BlockFriendInfoActivity.class, ids[1]);
        // ButtonUnblock sends the unblock and closes the screen.
        blocked.findViewById(R.id.ButtonUnblock).performClick();
        waitFor(blocked::isFinishing);
        assertFalse(server.store().blockedBy(ids[0]).contains(ids[1]));

        // Unblocking cleared the block, so it is made again before testing delete.
        NIMFriendManager.getInstance().requestBlockFriend(ids[0], ids[1]);
        waitFor(() -> server.store().blockedBy(ids[0]).contains(ids[1]));
        Activity again = screenOf(BlockFriendInfoActivity.class, ids[1]);
        // ButtonDelete on a blocked profile must also take it off my blocked list.
        again.findViewById(R.id.ButtonDelete).performClick();
        waitFor(again::isFinishing);
        assertFalse(server.store().blockedBy(ids[0]).contains(ids[1]));
    }

    @Test
    public void theAvatarAFriendUploadsOnTheirPhoneReachesMineWithTheFriendList() throws Exception {
        String lea = signUp("Lea");
        // Lea's phone uploads her picture as her Me screen does (UploadFile "avatar"; SetProfile carries none)
        ServerSession.logIn(lea);
        java.io.File picture = new java.io.File(Freepp.context.getCacheDir(), "lea.png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(picture)) {
            // A blank 64 by 64 bitmap saved as a lossless PNG, so its bytes can be compared after
            // the download.
            android.graphics.Bitmap.createBitmap(64, 64, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        // The upload is built with the peer's pid, the file path, the "avatar" kind and size
        // "Large", then sent directly through ServerSession.
        UploadFile upload = new UploadFile(lea, picture.getPath(), "avatar", "Large", picture);
        ServerSession.send(upload, upload.getApiType());
        // Switching to my account; the friendship is then made on the server only.
        String me = logInAsMe();
        server.store().befriend(me, lea);
        // An explicit friend list sync, which is what fetches the friend's avatar.
        NIMFriendManager.getInstance().requestGetFriendList(me); // the log-in's sync
        // The app keeps the friend's avatar at the path AvatarManager gives for that pid.
        java.io.File kept = new java.io.File(AvatarManager.getAvatarPath(lea));
        waitFor(kept::exists);
        // The kept file must match the uploaded PNG byte for byte.
        assertArrayEquals(java.nio.file.Files.readAllBytes(picture.toPath()), java.nio.file.Files.readAllBytes(kept.toPath()));
    }

    @Test
    public void aPhoneContactWithTheNumberOfAFriendFromTheLogInsListGetsCallAndMessage() throws Exception {
        String jo = signUp("Jo");
        String me = logInAsMe();
        server.store().befriend(me, jo);
        // The two-argument sync with an empty string is the form used here.
        NIMFriendManager.getInstance().requestGetFriendList(me, ""); // as the log-in's loader and the Friends tab's pull-down ask
        // My friend list must hold the first friend before the second friend is added.
        waitFor(() -> NIMFriendManager.getInstance().getCurrentFriendProfiles(me).containsKey(jo));
        // a new friend taken afterwards: the app reads its friends from its database again
        String kim = signUp("Kim");
        server.store().invite(kim, me, "hello");
        Activity invitation = invitationFrom(kim);
        invitation.findViewById(R.id.ButtonConfirm).performClick();
        waitFor(invitation::isFinishing);
        // Jo's number in the phone's contacts, as the contact sync stores it
        Contact phoneJo = new Contact(9L, "k9", "Jo", 0L, false, "Jo");
        phoneJo.setType(ContactManager.SynToDb.SynType.ADD);
        // Its one phone entry is "+" followed by the friend's number, with type 2 and the phone
        // content item type.
        phoneJo.setContactData(java.util.Arrays.asList(new ContactData(9L, "k9", "+" + ServerSession.numberOf(jo), 2, null,
                android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)));
        // Stored under id 9, the same id the detail screen is opened with below.
        new LocalContactDao(Freepp.context).updateLocalDbContact(java.util.Collections.singletonMap(9L, phoneJo));

        // Opens the contact tab of the detail screen for contact 9, waiting up to 100 ms.
        Activity detail = StartScreens.open(ContactDetailCallLogActivity.class.getName(), new Intent()
                .putExtra(ContactDetailCallLogActivity.KEY_ID, 9L)
                .putExtra(ContactDetailCallLogActivity.KEY_TAB, ContactDetailCallLogActivity.TAB_CONTACT), Duration.ofMillis(100));
        android.view.View message = detail.findViewById(R.id.button_freePPMSG);
        // The message button turns enabled once the contact's number is matched to a friend; the
        // call button must be enabled too.
        waitFor(message::isEnabled);
        assertTrue(detail.findViewById(R.id.button_freePPCall).isEnabled());
        message.performClick();
        // The message click must open a conversation whose id is the friend's pid.
        assertEquals(jo, StartScreens.nextStartedActivityIntent().getStringExtra(NavigatorBroadcast.KEY_NAVI_CONVERSATION_ID));
    }

    @Test
    public void theFriendListOfOneProfileKeepsTheFriendsOfTheAccountsOtherProfile() throws Exception {
        String jo = signUp("Jo");
        String me = logInAsMe();
        // A setting for another profile of the account is written straight into the database
        // before my friend list is synced.
        NIMFriendManager.getInstance().getFriendSettingDao().insertFriendSetting(
                new com.elvefen.faces.android.entity.nim.FriendSetting("my-other-profile", "their-friend"));
        server.store().befriend(me, jo);
        NIMFriendManager.getInstance().requestGetFriendList(me, "");
        waitFor(() -> NIMFriendManager.getInstance().getCurrentFriendProfiles(me).containsKey(jo));
        // After syncing my friend list, the other profile's setting must still be there.
        assertTrue(NIMFriendManager.getInstance().getFriendSettings("my-other-profile").containsKey("their-friend"));
    }

    @Test
    public void theAccountsDevicesOnTheServerAreListedInTheContacts() throws Exception {
        logInAsMe();
        // Worked example: a random low half whose top byte is 0xFF keeps only its top two bits,
        // giving 0xC0, and OR-ing 17 there gives 0xD1.
        java.util.UUID any = java.util.UUID.randomUUID(); // a device id, of kind 17 as the app reads ids
        String did = new java.util.UUID(any.getMostSignificantBits(),
                (any.getLeastSignificantBits() & ~(0x3fL << 56)) | (17L << 56)).toString();
        // The device is registered on the server under the user id from the app's config, with a
        // display name, type, model and serial.
        server.store().addDevice(Freepp.getConfig().getString("key.user.id", ""), did, "Porch camera", "cam", "WSMM-100", "porch-01");
        Freepp.getConfig().remove("refreshflag"); // the contacts' first opening syncs the devices; an earlier test's friend list sync set it

        // Opening the contacts should sync the devices, since refreshflag was removed above.
        Activity contacts = StartScreens.open(FriendActivity.class.getName(), null, Duration.ofSeconds(1));
        android.widget.Adapter list = ((ListView) contacts.findViewById(R.id.contact_list)).getAdapter();
        // Polls the contact list until some row is a BaseDevice with the registered id.
        waitFor(() -> {
            for (int i = 0; i < list.getCount(); i++) {
                if (list.getItem(i) instanceof com.elvefen.faces.android.entity.nim.BaseDevice
                        && did.equals(((com.elvefen.faces.android.entity.nim.BaseDevice) list.getItem(i)).getDid())) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void aFriendsAndAnAgentsChatsAreTitledWithTheirNames() throws Exception {
        String friend = signUp("Ferdinand"); // the name given after sign-up (the profile's nick stays the first one)
        String me = logInAsMe();
        server.store().befriend(me, friend);
        // A recommended agent with its name, a description and a picture served from the server.
        server.store().addRecommendedAgent("ag-tutor", "Math Tutor", "sums", server.fileUrl("tutor.png"));
        NIMFriendManager.getInstance().requestGetFriendList(me); // the log-in's sync
        waitFor(() -> NIMFriendManager.getInstance().getCurrentFriendProfiles(me).containsKey(friend));
        // The chat is opened by conversation id alone, so its title must come from the synced
        // friend.
        Activity chat = StartScreens.open(MsgListActivity.class.getName(), new Intent().putExtra(MsgListActivity.INTENT_CONV_ID, friend), Duration.ofSeconds(1));
        TextView title = (TextView) chat.findViewById(R.id.title);
        waitFor(() -> "Ferdinand".contentEquals(title.getText()));

        // the agent store's invitation: the agent takes it at once and its chat opens
        Activity store = StartScreens.open(FriendAgentActivity.class.getName(), new Intent().putExtra("method", "agent").putExtra(FriendAgentActivity.AGENT_PROFILE,
                AgentProfile.build(new org.json.JSONObject(server.store().profile("ag-tutor").toString()).put("agid", "ag-tutor"))), Duration.ofSeconds(1));
        // No message is typed before sending the agent's invitation.
        store.findViewById(R.id.tv_invitation).performClick();
        waitFor(store::isFinishing);
        // The agent's chat is opened by the agent's id; its title must be the agent's name.
        Activity agent = StartScreens.open(MsgListActivity.class.getName(), new Intent().putExtra(MsgListActivity.INTENT_CONV_ID, "ag-tutor"), Duration.ofSeconds(1));
        TextView agentTitle = (TextView) agent.findViewById(R.id.title);
        waitFor(() -> "Math Tutor".contentEquals(agentTitle.getText()));
    }

    @Test
    public void aGroupFromTheGroupsListOpensAsItsGroupChatTitledWithItsName() throws Exception {
        String ann = signUp("Ann");
        String bob = signUp("Bob");
        String me = logInAsMe();
        // Ann creates the group with Bob and me as members; the returned id is the group's.
        String gid = server.store().addGroup(ann, "Book Circle", bob, me);
        GroupManager.getInstance().requestGetAllGroupInfos(me); // the log-in's sync: the group comes with no conversation
        // The sync must put the group among the app's current groups before the screens are used.
        waitFor(() -> GroupManager.getInstance().getCurrentGroups().containsKey(gid));
        Activity contacts = StartScreens.open(FriendActivity.class.getName(), null, Duration.ofSeconds(1));
        // ll_group_item on the contacts screen starts the group list, whose intent is taken from
        // the contacts activity's shadow.
        contacts.findViewById(R.id.ll_group_item).performClick();
        Activity groups = StartScreens.open(GroupListActivity.class.getName(), org.robolectric.Shadows.shadowOf(contacts).getNextStartedActivity(), Duration.ofSeconds(1));
        ListView list = (ListView) groups.findViewById(R.id.group_listview);
        int row = 0; // the database outlives a test: other tests' groups may be listed too
        while (!gid.equals(((Group) list.getAdapter().getItem(row)).getGroupId())) row++;
        list.performItemClick(null, row, row);
        // The chat opens from the intent the group list started for that row.
        Activity chat = StartScreens.open(MsgListActivity.class.getName(), org.robolectric.Shadows.shadowOf(groups).getNextStartedActivity(), Duration.ofSeconds(1));
        TextView title = (TextView) chat.findViewById(R.id.title);
        // The title is the group name followed by its member count: Ann, Bob and me make three, so
        // "Book Circle(3)".
        waitFor(() -> "Book Circle(3)".contentEquals(title.getText()));
    }
}
