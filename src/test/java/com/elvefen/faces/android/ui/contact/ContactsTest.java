/*
 * Tests the contact screens under Robolectric: friend info, the friend list's order, invitation
 * answers, contact and call-log details, the phone and e-mail pickers, number search, and dial-pad
 * search. Before each test it stores a logged-in account, profile and device id, and points the
 * contact manager singleton at this test's application. After each test, ServerSession drains work
 * the app left on other threads. Friends are added through NIMFriendManager, and phone contacts
 * either go straight into LocalContactDao or come from a test contacts provider followed by the
 * app's two sync steps. Calls go in through CallLogManager, whose rows outlive a test, so tests
 * find their own rows by number or by age.
 */
package com.elvefen.faces.android.ui.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.elvefen.faces.android.ui.contact.ServerSession.waitFor;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.View;
import android.widget.Adapter;
import android.widget.TextView;
import android.widget.EditText;
import android.widget.ListView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.call.CurrentCall;
import com.elvefen.faces.android.db.dao.LocalContactDao;
import com.elvefen.faces.android.entity.Calllog;
import com.elvefen.faces.android.entity.Contact;
import com.elvefen.faces.android.entity.ContactData;
import com.elvefen.faces.android.manager.CallManager;
import com.elvefen.faces.android.manager.ContactManager;
import com.elvefen.faces.android.manager.impl.ContactManagerImpl;
import com.elvefen.faces.android.manager.impl.SynToDbImpl;
import com.elvefen.faces.android.manager.impl.SynToServerImpl;
import com.elvefen.faces.android.entity.nim.FriendProfile;
import com.elvefen.faces.android.entity.nim.FriendSetting;
import com.elvefen.faces.android.entity.nim.UserInvitationReceivedProfile;
import com.elvefen.faces.android.entity.nim.UserInvitationReceivedSetting;
import com.elvefen.faces.android.manager.nim.InvitationManager;
import com.elvefen.faces.android.manager.nim.NIMAccountManager;
import com.elvefen.faces.android.manager.nim.NIMFriendManager;
import com.elvefen.faces.android.manager.nim.NIMProfileManager;
import com.elvefen.faces.android.entity.nim.MyProfile;
import com.elvefen.faces.android.system.DaemonService;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.start.StartScreens;
import com.elvefen.faces.android.ui.NavigatorBroadcast;
import com.elvefen.faces.android.ui.outbound.CallLogDialpadActivity;
import com.elvefen.faces.android.ui.outbound.CallLogManager;
import com.elvefen.faces.android.ui.outbound.OutBoundMainActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The contact jobs a user does from the contact screens. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    /** A call placed here saves its log and shows its notice on threads of its own, later: the test ends after them. */
    @After
    public void letTheAppsAnswersFinish() throws Exception {
        ServerSession.letTheAppsAnswersFinish();
    }

    /** The user's account and profile P100, as the app keeps them after logging in. */
    @Before
    public void loggedIn() {
        // The stored account holds profile P100, the owner every FriendSetting below refers to.
        NIMAccountManager.getInstance().saveAccount("U100", "secret", "SN1", "P100", "me@example.com");
        NIMProfileManager.getInstance().addProfile(new MyProfile("P100", "U100", "me@example.com", "Me", "Me", "", "", "", 0L, 0, ""));
        // Marks P100 as the current profile, which friend and invitation lookups use.
        Freepp.getConfig().put("key.current.profile.id", "P100");
        // A device has an ANDROID_ID, which the app's client id is made from.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60708");
        // The contact manager keeps the application it was made with; a device has one, each test here its own.
        org.robolectric.util.ReflectionHelpers.setField(ContactManagerImpl.getInstance(), "mContext", RuntimeEnvironment.getApplication());
    }

    /**
     * Adds a friend of P100 with the given profile id and name, tied to P100 by a FriendSetting,
     * and returns it so tests can pass it to screens or change its settings.
     */
    private static FriendProfile befriend(String pid, String name) {
        FriendProfile friend = new FriendProfile();
        friend.setPid(pid);
        friend.setName(name);
        friend.setFriendSetting(new FriendSetting("P100", pid));
        NIMFriendManager.getInstance().addFriend(friend);
        return friend;
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void friendInfoShowsTheAliasAboveTheNameAndLeadsToMoreInfo() throws Exception {
        FriendProfile carol = befriend("P301", "Carol");
        // The friend settings map is keyed by owner and then by friend id; the alias set here is
        // what the info screen must show as the nickname.
        NIMFriendManager.getInstance().getCurrentFriendSettings("P100").get("P301").setAlias("Aunt C");

        Activity info = StartScreens.open(FriendInfoActivity.class.getName(),
                new Intent().putExtra(FriendInfoActivity.INTENT_PROFILE, carol), Duration.ofSeconds(1));

        // unseenViews must return an empty list for this screen at the 360dp by 640dp size the
        // Config qualifier sets.
        assertEquals(new ArrayList<String>(), StartScreens.unseenViews(info));
        assertEquals("Aunt C", ((TextView) info.findViewById(R.id.tv_profile_nick_name)).getText().toString());
        TextView name = (TextView) info.findViewById(R.id.tv_profile_name);
        assertEquals(View.VISIBLE, name.getVisibility());
        assertTrue(name.getText().toString().contains("Carol"));
        // Clears a start recorded while the screen opened, so the check below sees only the
        // more-info click.
        StartScreens.nextStartedActivity();
        assertTrue(info.findViewById(R.id.rl_more_info).isShown()); // Carol shares no detail: alias and block stay reachable
        info.findViewById(R.id.rl_more_info).performClick();
        assertEquals(FriendMoreInfoActivity.class.getName(), StartScreens.nextStartedActivity());
    }

    @Test
    public void theContactListShowsFriendsByNameWithNumbersLast() throws Exception {
        // Names in mixed case and one starting with a digit, to check the list's ordering rule.
        befriend("P201", "zoe");
        befriend("P202", "7eleven");
        befriend("P203", "Adam");
        befriend("P204", "bob");

        Activity contacts = StartScreens.open(FriendActivity.class.getName(), null, Duration.ofSeconds(2));

        List<String> shown = new ArrayList<String>();
        Adapter list = ((ListView) contacts.findViewById(R.id.contact_list)).getAdapter();
        for (int i = 0; i < list.getCount(); i++) {
            // Keeps only FriendProfile rows whose ids start with P20, skipping other row types and
            // any other friends.
            if (list.getItem(i) instanceof FriendProfile && ((FriendProfile) list.getItem(i)).getPid().startsWith("P20")) {
                shown.add(((FriendProfile) list.getItem(i)).getItemName());
            }
        }
        // Letters come first without regard to case (Adam, bob, zoe), and the name starting with a
        // digit comes last.
        assertEquals(Arrays.asList("Adam", "bob", "zoe", "7eleven"), shown);
    }

    @Test
    public void theContactListShowsTheFreePPAgentAmongTheFriends() throws Exception {
        befriend("1f7b1ad7-4af4-4ac6-975e-56f06ac1bdca", "FreePP"); // the app's agent: a profile id of type 23

        Activity contacts = StartScreens.open(FriendActivity.class.getName(), null, Duration.ofSeconds(2));

        assertTrue(StartScreens.visibleTexts(contacts).contains("FreePP"));
    }

    @Test
    public void acceptingAnAccountInvitationOfflineTellsThereIsNoNetwork() throws Exception {
        FriendProfile wolf = new FriendProfile();
        wolf.setPid("P401");
        wolf.setName("Wolf");
        // An invitation from P401 to P100 is stored with the manager, then passed to the answer
        // screen in the Profile extra.
        UserInvitationReceivedProfile invitation = new UserInvitationReceivedProfile(wolf,
                new UserInvitationReceivedSetting("P100", "P401", "hi", "K1", System.currentTimeMillis(), 1, 0));
        InvitationManager.getInstance().addUserInvitationReceivedProfile(invitation);
        Activity answer = StartScreens.open(FriendAddByProfileActivity.class.getName(),
                new Intent().putExtra("Profile", invitation), Duration.ofSeconds(1));
        // The active network is removed only after the screen has opened, so the accept click runs
        // offline.
        shadowOf((ConnectivityManager) Freepp.context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        ((ListView) answer.findViewById(R.id.profilelistview)).getChildAt(0).findViewById(R.id.btn_req_normal).performClick();

        // The no-network notice is a dialog that is showing.
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void anInvitationScreenLeftGetsNoMoreImageResults() throws Exception {
        FriendProfile wolf = new FriendProfile();
        wolf.setPid("P401");
        wolf.setName("Wolf");
        UserInvitationReceivedProfile invitation = new UserInvitationReceivedProfile(wolf,
                new UserInvitationReceivedSetting("P100", "P401", "hi", "K1", System.currentTimeMillis(), 1, 0));
        InvitationManager.getInstance().addUserInvitationReceivedProfile(invitation);
        // Built with the invitation, then taken through its whole life cycle on the next line.
        ActivityController<FriendAddByProfileActivity> answer = Robolectric.buildActivity(FriendAddByProfileActivity.class,
                new Intent().putExtra("Profile", invitation)).setup();
        answer.pause().stop().destroy();
        // ImageAsyncLoader's static listener field is read by reflection; it holds a Reference.
        java.lang.reflect.Field slot = com.elvefen.faces.android.utility.ImageAsyncLoader.class.getDeclaredField("listener");
        slot.setAccessible(true);
        java.lang.ref.Reference<?> held = (java.lang.ref.Reference<?>) slot.get(null);
        // Passes when the field is empty or refers to anything other than the destroyed activity.
        assertTrue(held == null || held.get() != answer.get());
    }

    @Test
    public void theContactDetailsMessageButtonOpensTheChatWithTheFriendWhoHasTheNumber() throws Exception {
        FriendProfile dana = new FriendProfile();
        dana.setPid("P401");
        dana.setName("Dana");
        // The friend's identity is the number without a plus; the phone contact below holds it
        // with a leading +1, so finding the friend has to bridge the two forms.
        dana.setIdentity("15550101");
        dana.setFriendSetting(new FriendSetting("P100", "P401"));
        NIMFriendManager.getInstance().addFriend(dana);
        // Dana in the phone's contacts, as the contact sync stores her.
        Contact phoneDana = new Contact(7L, "k7", "Dana", 0L, false, "Dana");
        phoneDana.setType(ContactManager.SynToDb.SynType.ADD);
        phoneDana.setContactData(Arrays.asList(new ContactData(7L, "k7", "+15550101", 2, null,
                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)));
        // The contact is written straight to the local contact table under id 7, which KEY_ID
        // points to below.
        new LocalContactDao(RuntimeEnvironment.getApplication()).updateLocalDbContact(Collections.singletonMap(7L, phoneDana));

        Activity detail = StartScreens.open(ContactDetailCallLogActivity.class.getName(), new Intent()
                .putExtra(ContactDetailCallLogActivity.KEY_ID, 7L)
                .putExtra(ContactDetailCallLogActivity.KEY_TAB, ContactDetailCallLogActivity.TAB_CONTACT), Duration.ofMillis(100));
        View message = detail.findViewById(R.id.button_freePPMSG);
        // The click is made only once the message button is enabled.
        waitFor(message::isEnabled);
        message.performClick();

        Intent chat = StartScreens.nextStartedActivityIntent();
        // The chat opens as a navigation to messages whose conversation id is the friend's profile
        // id.
        assertEquals(NavigatorBroadcast.ACTION_NAVI_TO_MESSAGE, chat.getAction());
        assertEquals("P401", chat.getStringExtra(NavigatorBroadcast.KEY_NAVI_CONVERSATION_ID));
    }

    @Test
    public void anUnknownNumbersDetailOffersToAddTheNumberToTheContacts() throws Exception {
        Freepp.getConfig().put("key.cur.account.ccode", "1"); // as the log-in screen keeps it
        // KEY_ID of -1 and a bare number open the detail for a number that is in no contact.
        Activity detail = StartScreens.open(ContactDetailCallLogActivity.class.getName(), new Intent()
                .putExtra(ContactDetailCallLogActivity.KEY_ID, -1L)
                .putExtra(ContactDetailCallLogActivity.KEY_NUMBER, "15550199")
                .putExtra(ContactDetailCallLogActivity.KEY_TAB, ContactDetailCallLogActivity.TAB_CONTACT), Duration.ofMillis(100));
        View call = detail.findViewById(R.id.button_freePPCall);
        // The call button turning disabled is taken as the end of the number's lookup.
        waitFor(() -> !call.isEnabled());
        assertEquals(detail.getString(R.string.STR_UNKNOW_CONTACT),
                ((TextView) detail.findViewById(R.id.textView_contextname)).getText().toString());

        detail.findViewById(R.id.Edit_contact_btn).performClick();
        // The first item of the edit menu is chosen; the intent it starts carries the number in
        // the contacts insert PHONE extra.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("15550199", StartScreens.nextStartedActivityIntent().getStringExtra(ContactsContract.Intents.Insert.PHONE));
    }

    @Test
    public void aCallLogRowsDetailsOpensTheNumbersDetailForAKnownAndAnUnknownNumber() throws Exception {
        Freepp.getConfig().put("key.cur.account.ccode", "886"); // as the log-in screen keeps it
        // Kim Bauer in the phone book, brought in by the contact sync as the loader service and the main screen run it
        Robolectric.setupContentProvider(KimsPhoneBook.class, ContactsContract.AUTHORITY);
        SynToDbImpl.getInstance().requestSyn(false);
        SynToServerImpl.getInstance().requestSynContact(true);
        // calls to her number in both forms, and one with an unknown number
        CallLogManager.getInstance().addFreeppCallLog(new Calllog("0937437694", null, Calllog.OUTBOUND_TYPE, Calllog.FROM_FREEPP, null, null, 0, 3000L, 3, "c1"));
        // Times 3000, 2000 and 1000 order these rows newest first, and the expected list below
        // follows that order.
        CallLogManager.getInstance().addFreeppCallLog(new Calllog("+886937437694", null, Calllog.OUTBOUND_TYPE, Calllog.FROM_FREEPP, null, null, 0, 2000L, 3, "c2"));
        CallLogManager.getInstance().addFreeppCallLog(new Calllog("0912000111", null, Calllog.OUTBOUND_TYPE, Calllog.FROM_FREEPP, null, null, 0, 1000L, 5, "c3"));
        // and the latest, dialled in local form to Lena, a friend (held in E.164 form) not in the phone book
        FriendProfile lena = new FriendProfile();
        // A friend with an E.164 identity and no phone-book entry, reached by a call dialled in
        // local form.
        lena.setPid("P601");
        lena.setNickname("Lena");
        lena.setIdentity("886934210898");
        lena.setFriendSetting(new FriendSetting("P100", "P601"));
        NIMFriendManager.getInstance().addFriend(lena);
        // Time 4000 makes this the top row.
        CallLogManager.getInstance().addFreeppCallLog(new Calllog("0934210898", null, Calllog.OUTBOUND_TYPE, Calllog.FROM_FREEPP, null, null, 0, 4000L, 3, "c6"));

        // the call log under the dial pad (a tab: made with its parent, as TabHost does)
        Activity main = StartScreens.open(OutBoundMainActivity.class.getName(), null, Duration.ofSeconds(1));
        // The tab is built unattached, given the main activity as parent, then set up.
        ActivityController<CallLogDialpadActivity> tab = Robolectric.buildActivity(CallLogDialpadActivity.class);
        shadowOf(tab.get()).setParent(main);
        tab.setup();
        StartScreens.idle(Duration.ofSeconds(1));
        ListView log = tab.get().getListView();
        // Drains a start recorded while the screens opened, so each detail click below is read on
        // its own.
        StartScreens.nextStartedActivity();
        String[] shown = new String[4];
        for (int row = 0; row < 4; row++) {
            // Each row's detail button starts the detail screen; its intent is then used to build
            // that screen directly.
            log.getAdapter().getView(row, null, log).findViewById(R.id.detailButton).performClick();
            Intent details = StartScreens.nextStartedActivityIntent();
            assertEquals(ContactDetailCallLogActivity.class.getName(), details.getComponent().getClassName());
            ActivityController<ContactDetailCallLogActivity> detail = Robolectric.buildActivity(ContactDetailCallLogActivity.class, details).setup();
            TextView name = (TextView) detail.get().findViewById(R.id.textView_contextname);
            // The name field fills in after a lookup, so it is read only once it is no longer
            // empty.
            waitFor(() -> name.getText().length() > 0);
            // Each row becomes the number and the shown name, plus " call" and " message" for the
            // buttons that are enabled. Example: "0934210898 Lena call message".
            shown[row] = details.getStringExtra(ContactDetailCallLogActivity.KEY_NUMBER) + " " + name.getText()
                    + (detail.get().findViewById(R.id.button_freePPCall).isEnabled() ? " call" : "")
                    + (detail.get().findViewById(R.id.button_freePPMSG).isEnabled() ? " message" : "");
            // Each detail is destroyed before the next row is opened.
            detail.pause().stop().destroy();
        }

        // With country code 886, the local and the +886 form of the phone-book number both show
        // that contact's name, without call or message. The friend's local-form number shows the
        // friend with both buttons. The unknown number shows the unknown-contact string.
        assertEquals(Arrays.asList("0934210898 Lena call message", "0937437694 Kim Bauer", "+886937437694 Kim Bauer",
                "0912000111 " + main.getString(R.string.STR_UNKNOW_CONTACT)), Arrays.asList(shown));
    }

    /** The phone's address book (the contacts provider), with two people and a number-less entry. */
    public static class PhoneBook extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Answers every query with the same three rows (id, name and number, in that order),
         * whatever the uri, projection or selection. The second row has an empty number.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor rows = new MatrixCursor(projection);
            rows.addRow(new Object[]{"1", "Dana", "+15550101"});
            rows.addRow(new Object[]{"2", "Eli", ""});
            rows.addRow(new Object[]{"3", "Fay", "+15550303"});
            return rows;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** A phone book holding Kim Bauer's mobile number and Bruno Falk's (saved in local form), answering the contact sync's queries by column. */
    public static class KimsPhoneBook extends PhoneBook {
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor rows = new MatrixCursor(projection);
            // E-mail queries get no rows; any other uri gets the two phone rows.
            if (!ContactsContract.CommonDataKinds.Email.CONTENT_URI.equals(uri)) {
                // Each map is keyed by the column names the sync asks for; values are looked up by
                // name, not by position.
                Map<String, Object> kim = Map.of("_id", 9L, "contact_id", 9L, "lookup", "k9", "display_name", "Kim Bauer",
                        "sort_key", "Kim Bauer", "version", 1, "data1", "+886937437694", "data2", 2,
                        "mimetype", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                // The second row copies the first and overrides its ids, lookup key, names and
                // number (a local-form number), keeping version, type and mimetype.
                Map<String, Object> bruno = new java.util.HashMap<String, Object>(kim);
                bruno.putAll(Map.of("_id", 10L, "contact_id", 10L, "lookup", "k10", "display_name", "Bruno Falk", "sort_key", "Bruno Falk", "data1", "0935656029"));
                // Values are laid out in the order of the requested projection; a column that is
                // not in the map becomes null.
                rows.addRow(Arrays.stream(projection).map(kim::get).toArray());
                rows.addRow(Arrays.stream(projection).map(bruno::get).toArray());
            }
            return rows;
        }
    }

    @Test
    public void selectingAPhoneContactReturnsItsNumber() throws Exception {
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        Activity select = StartScreens.open(SelectContactsActivity.class.getName(),
                new Intent().putExtra("mode", SelectContactsActivity.CONTACT_MODE_PHONE), Duration.ofSeconds(1));
        ListView list = (ListView) select.findViewById(R.id.searchview_listview);
        // Polls up to 50 times at 100 ms each, until the list has loaded from the provider.
        for (int i = 0; i < 50 && list.getAdapter().getCount() == 0; i++) {
            Thread.sleep(100);
            StartScreens.idle(Duration.ofMillis(100));
        }
        // Two of the three entries are listed; the entry with an empty number is left out.
        assertEquals(2, list.getAdapter().getCount());

        // Position 1 is the third phone-book entry once the number-less one is dropped, so its
        // number is returned in the target extra.
        list.performItemClick(null, 1, 1);
        select.findViewById(R.id.inviteBtn).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        assertEquals("+15550303", shadowOf(select).getResultIntent().getStringExtra("target"));
        assertTrue(select.isFinishing());
    }

    /** A phone book holding two people's e-mail addresses, with no label of their own (data4), answering by column. */
    public static class MailBook extends PhoneBook {
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor rows = new MatrixCursor(projection);
            // Rows are laid out by projection column, as in the phone-book provider; data4 is not
            // in either map, so it reads as null.
            for (Map<String, Object> row : Arrays.asList(Map.<String, Object>of("_id", 1L, "display_name", "Nora Quinn", "data1", "nora@example.com"),
                    Map.<String, Object>of("_id", 2L, "display_name", "Otto Berg", "data1", "otto@example.com"))) {
                rows.addRow(Arrays.stream(projection).map(row::get).toArray());
            }
            return rows;
        }
    }

    @Test
    public void theEmailInviteListsNamesAndFindsAContactByName() throws Exception {
        Robolectric.setupContentProvider(MailBook.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_CONTACTS);
        Activity invite = StartScreens.open(FriendSearchInviteActivity.class.getName(), null, Duration.ofSeconds(1));
        ((android.support.v4.view.ViewPager) invite.findViewById(R.id.pager)).setCurrentItem(2); // the Invite tab
        // Lets the pager's page change settle before the e-mail invite is clicked.
        StartScreens.idle(Duration.ofMillis(100));
        invite.findViewById(R.id.rl_invite_email).performClick();
        // The picker the invite started for a result is opened here with that same intent.
        Activity select = StartScreens.open(SelectContactsActivity.class.getName(), shadowOf(invite).getNextStartedActivityForResult().intent, Duration.ofSeconds(1));
        ListView list = (ListView) select.findViewById(R.id.searchview_listview);
        // Waits until both addresses are listed; the first row shows the first name in the
        // provider's order.
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("Nora Quinn", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.name)).getText().toString());

        ((EditText) select.findViewById(R.id.searchview_edittext)).setText("otto");
        // Typing the lower-case search leaves one row, so the search matches names without regard
        // to case.
        waitFor(() -> list.getAdapter().getCount() == 1);
        list.performItemClick(null, 0, 0);
        select.findViewById(R.id.inviteBtn).performClick();
        // The address of the contact found by name comes back in the target extra.
        assertEquals("otto@example.com", shadowOf(select).getResultIntent().getStringExtra("target"));
    }

    @Test
    public void aTooLongOrEmptySearchIsNotSent() throws Exception {
        Activity screen = StartScreens.open(PhoneNoSearchActivity.class.getName(), null, Duration.ofSeconds(1));
        EditText search = (EditText) screen.findViewById(R.id.searchphonenoview_edittext);

        // 21 characters, one past the limit, and the error appears as soon as the text is set.
        search.setText("123456789012345678901");
        assertEquals("The id length must less than 20 characters.", String.valueOf(search.getError()));

        // Emptying the field clears the error, shows no results and starts nothing.
        search.setText("");
        StartScreens.idle(Duration.ofSeconds(1));
        assertNull(search.getError());
        assertEquals(0, ((ListView) screen.findViewById(R.id.searchphonenoview_listview)).getAdapter().getCount());
        assertNull(StartScreens.nextStartedActivity());
    }

    @Test
    public void aFriendSavedInLocalFormGetsCallAfterTheSync() throws Exception {
        Freepp.getConfig().put("key.cur.account.ccode", "886"); // as the log-in screen keeps it
        FriendProfile bruno = new FriendProfile();
        bruno.setPid("P501");
        bruno.setIdentity("886935656029"); // a friend's number is held in E.164 form
        bruno.setFriendSetting(new FriendSetting("P100", "P501"));
        NIMFriendManager.getInstance().addFriend(bruno);
        // signed in to the call engine, as the service token's answer leaves it after logging in; the daemon answers its bind
        NIMProfileManager.getInstance().getCurrentLocalProfiles().get("P100").setServiceToken("t100");
        // Makes bindService for DaemonService return the binder of a service set up here.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(RuntimeEnvironment.getApplication(),
                DaemonService.class), Robolectric.setupService(DaemonService.class).onBind(new Intent()));
        // Bruno Falk (saved as 0935656029) and Kim Bauer (no account) in the phone book, brought in by the app's own sync
        Robolectric.setupContentProvider(KimsPhoneBook.class, ContactsContract.AUTHORITY);
        // The phone book with one contact saved in local form and one without an account is synced
        // in by the app's own two steps.
        SynToDbImpl.getInstance().requestSyn(false);
        SynToServerImpl.getInstance().requestSynContact(true);
        // Times 2000 and 1000 give the two calls; their rows are found by number below, not by
        // position.
        CallLogManager.getInstance().addFreeppCallLog(new Calllog("0935656029", null, Calllog.OUTBOUND_TYPE, Calllog.FROM_FREEPP, null, null, 0, 2000L, 3, "c4"));
        CallLogManager.getInstance().addFreeppCallLog(new Calllog("0937437694", null, Calllog.OUTBOUND_TYPE, Calllog.FROM_FREEPP, null, null, 0, 1000L, 3, "c5"));

        Activity main = StartScreens.open(OutBoundMainActivity.class.getName(), null, Duration.ofSeconds(1));
        ActivityController<CallLogDialpadActivity> tab = Robolectric.buildActivity(CallLogDialpadActivity.class);
        shadowOf(tab.get()).setParent(main);
        tab.setup();
        StartScreens.idle(Duration.ofSeconds(1));
        ListView log = tab.get().getListView();
        StartScreens.nextStartedActivity();
        List<String> shown = new ArrayList<String>();
        for (String number : new String[] { "0935656029", "0937437694" }) {
            int row = 0; // the database outlives a test: other tests' calls may be in the log too
            while (!number.equals(((Calllog) log.getAdapter().getItem(row)).number)) row++;
            log.getAdapter().getView(row, null, log).findViewById(R.id.detailButton).performClick();
            ActivityController<ContactDetailCallLogActivity> detail = Robolectric.buildActivity(ContactDetailCallLogActivity.class, StartScreens.nextStartedActivityIntent()).setup();
            TextView name = (TextView) detail.get().findViewById(R.id.textView_contextname);
            waitFor(() -> name.getText().length() > 0);
            // Each detail becomes the name followed by the enabled state of call and message and
            // whether invite is shown.
            shown.add(name.getText() + " call " + detail.get().findViewById(R.id.button_freePPCall).isEnabled() + " message "
                    + detail.get().findViewById(R.id.button_freePPMSG).isEnabled() + " invite " + detail.get().findViewById(R.id.btn_invite).isShown());
            if (number.equals("0935656029")) { // Bruno's Send message opens his chat, his Call calls him
                detail.get().findViewById(R.id.button_freePPMSG).performClick();
                // Null when the click starts nothing, which is recorded as "no chat".
                Intent chat = StartScreens.nextStartedActivityIntent();
                shown.add(chat == null ? "no chat" : chat.getAction() + " " + chat.getStringExtra(NavigatorBroadcast.KEY_NAVI_CONVERSATION_ID));
                Freepp.getConfig().put("key.req.token.lock", "unlock"); // the token the start asked for has come
                detail.get().findViewById(R.id.button_freePPCall).performClick();
                // Records the call state and the callee's profile id, then hangs up so no call
                // carries over.
                shown.add(CallManager.getInstance().getCurrentCallState() + " " + CurrentCall.getCalleeFreePPId());
                CallManager.getInstance().hangupCall(CurrentCall.getCallId());
            }
            detail.pause().stop().destroy();
        }
        // The friend matched through the local-form number gets call and message and no invite;
        // the contact without an account gets only invite.
        assertEquals(Arrays.asList("Bruno Falk call true message true invite false", NavigatorBroadcast.ACTION_NAVI_TO_MESSAGE + " P501",
                CallManager.CallState.OUTGOING + " P501", "Kim Bauer call false message false invite true"), shown);
    }

    @Test
    public void tappingTheSecondRowOfAContactWithTwoNumbersInTheDialpadsSearchDialsTheSecondNumber() throws Exception {
        // Gil in the phone's contacts with two numbers, the only contact whose numbers hold 77880
        Contact gil = new Contact(8L, "k8", "Gil", 0L, false, "Gil");
        // A contact with two numbers written straight to the local table; both contain 77880.
        gil.setType(ContactManager.SynToDb.SynType.ADD);
        gil.setContactData(Arrays.asList(
                new ContactData(8L, "k8", "15557788001", 2, null, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE),
                new ContactData(8L, "k8", "15557788002", 2, null, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)));
        new LocalContactDao(RuntimeEnvironment.getApplication()).updateLocalDbContact(Collections.singletonMap(8L, gil));
        Freepp.getConfig().put("key.outbound.routid", "15550000:1795"); // outbound calling is on

        Activity main = StartScreens.open(OutBoundMainActivity.class.getName(), null, Duration.ofSeconds(1));
        ActivityController<CallLogDialpadActivity> tab = Robolectric.buildActivity(CallLogDialpadActivity.class);
        shadowOf(tab.get()).setParent(main);
        tab.setup();
        // Types 7, 7, 8, 8 and 0 on the dial pad.
        for (int key : new int[]{R.id.seven, R.id.seven, R.id.eight, R.id.eight, R.id.zero}) {
            tab.get().findViewById(key).performClick();
        }
        ListView results = tab.get().getListView();
        // Waits for exactly two result rows, footers not counted.
        waitFor(() -> results.getAdapter().getCount() - results.getFooterViewsCount() == 2);
        // Row 1 is the contact's second number.
        results.performItemClick(results.getAdapter().getView(1, null, results), 1, 1);

        // Reads CallManager's private outboundTo field by reflection; the dialled number is
        // expected with a leading +1.
        assertEquals("+15557788002", org.robolectric.util.ReflectionHelpers.getField(CallManager.getInstance(), "outboundTo"));
        // Hangs up, waits for the app's work to finish, then removes this call's row so later
        // tests do not see it in the log.
        CallManager.getInstance().hangupCall(CurrentCall.getCallId());
        // the call's row goes from the call log, which outlives a test
        ServerSession.letTheAppsAnswersFinish();
        for (Calllog row : CallLogManager.getInstance().queryAllFreePPCallLog()) {
            if ("+15557788002".equals(row.number)) {
                CallLogManager.getInstance().delCallLog(row.id);
            }
        }
    }

    @Test
    public void aContactsDetailListsTheCallsWithIt() throws Exception {
        Freepp.getConfig().put("key.cur.account.ccode", "886"); // as the log-in screen keeps it
        Robolectric.setupContentProvider(KimsPhoneBook.class, ContactsContract.AUTHORITY);
        SynToDbImpl.getInstance().requestSyn(false);
        SynToServerImpl.getInstance().requestSynContact(true);
        // a call placed to Kim in the international form, and one with an unknown number (the oldest calls: the log outlives a test)
        CallLogManager.getInstance().addFreeppCallLog(new Calllog("+886937437694", null, 2, Calllog.FROM_FREEPP, null, null, 0, 500L, 3, "c51"));
        // Times 500 and 400 make these the oldest calls, so each is the last row of its detail's
        // list.
        CallLogManager.getInstance().addFreeppCallLog(new Calllog("0912000111", null, 2, Calllog.FROM_FREEPP, null, null, 0, 400L, 5, "c52"));

        for (String number : new String[]{"+886937437694", "0912000111"}) {
            // opened as a call's row opens it: its number, on the call-log tab
            Activity detail = StartScreens.open(ContactDetailCallLogActivity.class.getName(), new Intent()
                    .putExtra(ContactDetailCallLogActivity.KEY_NUMBER, number)
                    .putExtra(ContactDetailCallLogActivity.KEY_TAB, ContactDetailCallLogActivity.TAB_CALLLOG), Duration.ofSeconds(1));
            // Waits until the call-log list view exists.
            waitFor(() -> detail.findViewById(R.id.list_calllog) != null);
            ListView calls = (ListView) detail.findViewById(R.id.list_calllog);
            waitFor(() -> calls.getAdapter() != null && calls.getAdapter().getCount() > 0);
            // The last adapter row is the oldest call, which is this test's own.
            View oldest = calls.getAdapter().getView(calls.getAdapter().getCount() - 1, null, calls);
            assertEquals(number, ((TextView) oldest.findViewById(R.id.num)).getText().toString());
        }
    }

    /** A phone book holding Ida Roth's mobile number, saved with the international 00 prefix. */
    public static class IdasPhoneBook extends PhoneBook {
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor rows = new MatrixCursor(projection);
            if (!ContactsContract.CommonDataKinds.Email.CONTENT_URI.equals(uri)) {
                // The number is saved with the 00 international prefix, not with a plus.
                Map<String, Object> ida = Map.of("_id", 11L, "contact_id", 11L, "lookup", "k11", "display_name", "Ida Roth",
                        "sort_key", "Ida Roth", "version", 1, "data1", "00886937400069", "data2", 2,
                        "mimetype", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                rows.addRow(Arrays.stream(projection).map(ida::get).toArray());
            }
            return rows;
        }
    }

    @Test
    public void aNumberSavedWithThe00PrefixShowsItsContactsName() throws Exception {
        Freepp.getConfig().put("key.cur.account.ccode", "886"); // as the log-in screen keeps it
        Robolectric.setupContentProvider(IdasPhoneBook.class, ContactsContract.AUTHORITY);
        SynToDbImpl.getInstance().requestSyn(false);
        SynToServerImpl.getInstance().requestSynContact(true);
        Activity detail = StartScreens.open(ContactDetailCallLogActivity.class.getName(), new Intent()
                .putExtra(ContactDetailCallLogActivity.KEY_NUMBER, "+886937400069")
                .putExtra(ContactDetailCallLogActivity.KEY_TAB, ContactDetailCallLogActivity.TAB_CALLLOG), Duration.ofSeconds(1));
        TextView name = (TextView) detail.findViewById(R.id.textView_contextname);
        waitFor(() -> name.getText().length() > 0);
        // With country code 886, the +886 number finds the contact saved as 00886.
        assertEquals("Ida Roth", name.getText().toString());
        // Finishes the detail screen once the name has been checked.
        detail.finish();
    }
}
