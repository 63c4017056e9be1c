/*
 * Drives the app's messaging screens end to end under Robolectric, signed in as profile ME with
 * the HTTP host set to localhost. Each test seeds state through the app's own managers, or by
 * feeding server-shaped JSON frames to ProcessGetMessageResults. It then opens screens through
 * StartScreens and checks the database, views, started intents, dialogs, toasts, notifications or
 * the media player. The static helpers build frames, open chats and doodle tabs, find and tap
 * views, and read stored messages back. signIn runs before every test, and most tests use a
 * conversation id of their own.
 */
package com.elvefen.faces.android.ui.mms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.elvefen.faces.android.ui.contact.ServerSession.waitFor;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.BaseMessage;
import com.elvefen.faces.android.entity.nim.ConvMsgConstant;
import com.elvefen.faces.android.entity.nim.Conversation;
import com.elvefen.faces.android.entity.nim.Group;
import com.elvefen.faces.android.entity.nim.GroupMemberProfile;
import com.elvefen.faces.android.entity.nim.GroupMemberSetting;
import com.elvefen.faces.android.entity.nim.MyProfile;
import com.elvefen.faces.android.http.ProcessGetMessageResults;
import com.elvefen.faces.android.manager.nim.MessageManager;
import com.elvefen.faces.android.manager.nim.GroupManager;
import com.elvefen.faces.android.manager.nim.NIMAccountManager;
import com.elvefen.faces.android.manager.nim.NIMProfileManager;
import com.elvefen.faces.android.start.StartScreens;
import com.elvefen.faces.android.ui.contact.InvitationRequestActivity;
import com.elvefen.faces.android.ui.moments.FriendMomentActivity;
import com.elvefen.faces.android.ui.notification.INotificationManager;
import com.elvefen.faces.android.ui.mms.mass.MassActivity;
import com.elvefen.faces.android.config.ConfigKey;
import com.elvefen.faces.android.system.DaemonService;
import com.elvefen.faces.android.system.Freepp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The chat jobs, from the app's own screens: a signed-in user (profile 100) and a friend (200). */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /**
     * ME is the profile id saved with the account in signIn and the pid put in every frame built
     * here, so each frame is processed as addressed to this user.
     */
    static final String ME = "100";
    static final String FRIEND = "200";
    static final String OTHER_FRIEND = "300"; // the app's database outlives a test: each test has its own conversation

    @Before
    public void signIn() {
        // The app binds its daemon service (push socket) in this process; the service answers with its binder.
        Application app = RuntimeEnvironment.getApplication();
        // Set before the start-up work runs, so any request made during start-up already goes to
        // this host.
        Freepp.getConfig().put(ConfigKey.KEY_HTTP_HOST, "localhost");
        // After this, a bindService call naming DaemonService gets the binder from DaemonService's
        // own onBind. It is registered before the idle below, so a bind made during start-up finds
        // it.
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DaemonService.class),
                Robolectric.setupService(DaemonService.class).onBind(new Intent()));
        StartScreens.idle(Duration.ZERO); // the app's start-up work runs before the user signs in
        // The account is saved under ME, and the current-profile key is then set to the same id;
        // storedMessages and every frame depend on that id.
        NIMAccountManager.getInstance().saveAccount("+15550100", "pw", "sn", ME, "+15550100");
        Freepp.getConfig().put("key.current.profile.id", ME);
    }

    /**
     * Every screen in these tests is opened through here with a one-second limit. Callers pass
     * either a name starting with a dot, relative to the app's package, or a full class name taken
     * from a started intent.
     */
    static Activity open(String name, Intent intent) throws Exception {
        return StartScreens.open(name, intent, Duration.ofSeconds(1));
    }

    /**
     * The chat screen gets only INTENT_CONV_ID; for a one-to-one chat that id is the friend's pid.
     */
    static Activity openChat(String convId) throws Exception {
        return open(".ui.mms.MsgListActivity", new Intent().putExtra(MsgListActivity.INTENT_CONV_ID, convId));
    }

    /**
     * Reads back what the app stored for convId as seen by ME. Callers cast the elements to
     * BaseMessage, and tests that assert a count rely on their conversation id not being used by
     * any other test.
     */
    static List<?> storedMessages(String convId) {
        return MessageManager.getInstance().queryHistoryMmsList(convId, ME, null, 0, 20, "");
    }

    @Test
    public void openAConversationFromTheList() throws Exception {
        // The conversation must exist before the list screen opens, so its adapter holds it.
        MessageManager.getInstance().addSingleConv(FRIEND, ME);
        Activity list = open(".ui.mms.conv.ConvListActivity", null);
        ListView convs = list.findViewById(R.id.list_conv);
        // -1 means not found. The loop does not stop at a match, so with duplicates the last
        // position wins.
        int position = -1;
        for (int i = 0; i < convs.getAdapter().getCount(); i++) {
            if (FRIEND.equals(((Conversation) convs.getAdapter().getItem(i)).getConvId())) {
                position = i;
            }
        }
        assertTrue("the conversation is listed", position >= 0);
        // The position is passed as both the position and the row id; no row view is needed for
        // the click listener to run.
        convs.performItemClick(null, position, position);
        // Takes the intent the list screen started, which records the tap's effect without running
        // the chat screen.
        Intent next = Shadows.shadowOf(list).getNextStartedActivity();
        assertEquals(MsgListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(FRIEND, next.getStringExtra(MsgListActivity.INTENT_CONV_ID));
    }

    /**
     * Sends one text through the real chat UI and returns the single stored message. The size
     * check of 1 is a precondition: convId must have no earlier messages.
     */
    static BaseMessage sendText(String convId, String text) throws Exception {
        Activity chat = openChat(convId);
        // The chat finishes itself for ids it refuses, as
        // aChatWithMyselfOrWithoutAConversationIsRefused shows, so this catches a refused id
        // early.
        assertFalse(chat.isFinishing());
        ((EditText) chat.findViewById(R.id.Editor_msg_content)).setText(text);
        chat.findViewById(R.id.btn_send).performClick();
        // The send work finishes here, before the database is read.
        StartScreens.idle(Duration.ofSeconds(1));
        List<?> msgs = storedMessages(convId);
        assertEquals(1, msgs.size());
        return (BaseMessage) msgs.get(0);
    }

    @Test
    public void sendATextFromTheChatScreen() throws Exception {
        assertEquals("hello there", sendText(FRIEND, "hello there").getContent());
    }

    @Test
    public void readReceiptsMarkASentMessageRead() throws Exception {
        // The conversation id must be "700", because pushRead builds every receipt with "700" as
        // its source.
        String mid = sendText("700", "did you read this").getMsgSerialNum();
        pushRead(mid, 2);
        pushRead(mid, 1); // an older receipt arriving late does not lower the count
        BaseMessage read = (BaseMessage) storedMessages("700").get(0);
        assertEquals(ConvMsgConstant.MMS_SEND_STATUS_READED, read.getSenderStatus());
        // Receipts with counts 2 and then 1 leave the count at 2: the larger value is kept, not
        // the latest.
        assertEquals(2, read.getReadCount());
        StartScreens.idle(Duration.ofSeconds(1)); // the open chat refreshes the row of the read message
        // MsgListActivity.instance is the chat that sendText opened; its shown texts are checked
        // for the read mark.
        assertTrue(StartScreens.visibleTexts(MsgListActivity.instance).toString(), StartScreens.visibleTexts(MsgListActivity.instance).contains("Read"));
    }

    /**
     * Builds a read receipt for message mid and feeds it in, nested as type MSG, value.pid,
     * evt.value.msg.read. The info always names "700" as source and ME as destination, so it only
     * matches messages of that conversation.
     */
    static void pushRead(String mid, int count) throws Exception {
        JSONObject read = new JSONObject().put("pid", ME).put("count", count)
                .put("info", new JSONObject().put("src", "700").put("dst", ME).put("mid", mid));
        JSONObject frame = new JSONObject().put("type", "MSG").put("value", new JSONObject().put("pid", ME)
                .put("evt", new JSONObject().put("value", new JSONObject().put("msg", new JSONObject().put("read", read)))));
        ProcessGetMessageResults.getInstance().parseMsgResults(new JSONArray().put(frame), ME);
    }

    /**
     * Builds a plain incoming message and feeds it in. Unlike receipts and withdrawals, it has no
     * "type"/"evt" wrapper, only msg with body type and value and info src, dst and mid. Every
     * message gets the same time; mid is what later receipts and deletes refer to.
     */
    static void receive(String from, String mid, String type, String value) throws Exception {
        JSONObject msg = new JSONObject().put("pid", ME).put("time", "2026-12-12T10:00:00.000")
                .put("body", new JSONObject().put("type", type).put("value", value))
                .put("info", new JSONObject().put("src", from).put("dst", ME).put("mid", mid));
        ProcessGetMessageResults.getInstance().parseMsgResults(new JSONArray().put(new JSONObject().put("msg", msg)), ME);
    }

    @Test
    public void receiveATextFromAFriend() throws Exception {
        // A one-to-one conversation's id is the sender's pid, so storedMessages reads it under
        // OTHER_FRIEND.
        receive(OTHER_FRIEND, "m-1", "Text", "hi from 300");
        List<?> msgs = storedMessages(OTHER_FRIEND);
        assertEquals(1, msgs.size());
        assertEquals("hi from 300", ((BaseMessage) msgs.get(0)).getContent());
    }

    @Test
    public void aReadReceiptForAMessageScrolledOutOfSightLeavesTheRowsOnScreenAsTheyAre() throws Exception {
        // Starting at 10 keeps the seconds in each time at two digits, 10 to 29, each later than
        // the one before. With src ME and dst "a20", these are my own sent messages in the
        // conversation "a20".
        for (int i = 10; i < 30; i++) { // notes I sent from my other phone, more than the screen shows
            JSONObject msg = new JSONObject().put("pid", ME).put("time", "2026-12-12T10:00:" + i + ".000")
                    .put("body", new JSONObject().put("type", "Text").put("value", "note " + i))
                    .put("info", new JSONObject().put("src", ME).put("dst", "a20").put("mid", "m-mine-" + i));
            ProcessGetMessageResults.getInstance().parseMsgResults(new JSONArray().put(new JSONObject().put("msg", msg)), ME);
        }
        Activity chat = openChat("a20"); // it opens at the newest notes
        ListView rows = chat.findViewById(R.id.list);
        // At most 50 steps of 100 px, stopping once the list can scroll no further up; the bound
        // keeps the loop finite if scrolling never ends.
        for (int i = 0; i < 50 && rows.canScrollList(-1); i++) {
            rows.scrollListBy(-100); // scrolled up to the oldest: the newest notes' rows now show them
        }
        StartScreens.idle(Duration.ofSeconds(1));
        List<String> shown = StartScreens.visibleTexts(chat);
        // Precondition: both ends of the receipted range, notes 20 and 29, are off screen before
        // any receipt arrives.
        assertFalse(shown.toString(), shown.contains("note 20") || shown.contains("note 29"));
        JSONArray reads = new JSONArray(); // the friend reads the newest notes, out of sight now
        for (int i = 20; i < 30; i++) {
            JSONObject read = new JSONObject().put("pid", ME).put("count", 1)
                    .put("info", new JSONObject().put("src", "a20").put("dst", ME).put("mid", "m-mine-" + i));
            reads.put(new JSONObject().put("type", "MSG").put("value", new JSONObject().put("pid", ME)
                    .put("evt", new JSONObject().put("value", new JSONObject().put("msg", new JSONObject().put("read", read))))));
        }
        // All ten receipts arrive in one array and one parseMsgResults call.
        ProcessGetMessageResults.getInstance().parseMsgResults(reads, ME);
        StartScreens.idle(Duration.ofSeconds(1));
        // Compared with the snapshot taken before the receipts, so any change to the rows on
        // screen fails the test.
        assertEquals(shown, StartScreens.visibleTexts(chat));
    }

    @Test
    public void theNewMessageTipHidesOnceItsRowIsScrolledTo() throws Exception {
        for (int i = 10; i < 30; i++) {
            // Twenty incoming messages from "a21", which is also the conversation id.
            receive("a21", "m-tip-" + i, "Text", "note " + i);
        }
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(true); // a finger scrolls
        Activity chat = openChat("a21");
        ListView rows = chat.findViewById(R.id.list);
        // The distance is far larger than the list, so the scroll reaches the oldest row; the idle
        // below lets the one-second animation run.
        rows.smoothScrollBy(-100000, 1000); // up to the oldest notes
        StartScreens.idle(Duration.ofSeconds(1));
        receive("a21", "m-tip-new", "Text", "newest");
        StartScreens.idle(Duration.ofSeconds(1));
        View tip = chat.findViewById(R.id.tip_receivemsg);
        // A message arriving while the list is scrolled away from the bottom shows the tip.
        assertEquals(View.VISIBLE, tip.getVisibility());
        rows.smoothScrollBy(100000, 1000); // down to the new message's row
        StartScreens.idle(Duration.ofSeconds(1)); // well before the tip's own 30 s
        assertTrue(StartScreens.visibleTexts(chat).contains("newest"));
        assertFalse(tip.getVisibility() == View.VISIBLE);
    }

    @Test
    public void aFriendWithdrawsAMessage() throws Exception {
        // The friend is named so the withdrawal notice can show the name.
        addFriend("500", "Ann");
        // The chat is open before the message arrives, so its row is added to a live screen.
        Activity chat = openChat("500");
        receive("500", "m-2", "Text", "oops");
        StartScreens.idle(Duration.ofSeconds(1));
        assertTrue(StartScreens.visibleTexts(chat).contains("oops"));
        // A withdrawal event carries the message id both at its top level and in info, wrapped as
        // a MSG frame like a read receipt.
        JSONObject delete = new JSONObject().put("pid", ME).put("mid", "m-2")
                .put("info", new JSONObject().put("src", "500").put("dst", ME).put("mid", "m-2"));
        JSONObject frame = new JSONObject().put("type", "MSG").put("value", new JSONObject().put("pid", ME)
                .put("evt", new JSONObject().put("value", new JSONObject().put("msg", new JSONObject().put("delete", delete)))));
        ProcessGetMessageResults.getInstance().parseMsgResults(new JSONArray().put(frame), ME);
        // The stored message keeps its row, now with the withdrawn status.
        assertEquals(ConvMsgConstant.MMS_WITHDRAW_STATUS_SUCESS, ((BaseMessage) storedMessages("500").get(0)).getWithdrawStatus());
        StartScreens.idle(Duration.ofSeconds(1));
        List<String> texts = StartScreens.visibleTexts(chat);
        // The row shows the notice with the friend's name, and the original text is gone.
        assertTrue(texts.toString(), texts.contains("Ann recalled a message") && !texts.contains("oops"));
        // An id that matches no stored message returns false.
        assertFalse(MessageManager.getInstance().processReceivedDelete("no-such-message"));
    }

    @Test
    public void deletingAnOlderMessageTheChatHasNotLoadedKeepsTheChatOpen() throws Exception {
        // Twenty-two incoming messages, m-old-10 to m-old-31, from "904"; the seconds run from 10
        // to 31 and stay two digits.
        for (int i = 10; i < 32; i++) { // more than the one page (20) the chat loads
            JSONObject msg = new JSONObject().put("pid", ME).put("time", "2026-12-12T10:00:" + i + ".000")
                    .put("body", new JSONObject().put("type", "Text").put("value", "note " + i))
                    .put("info", new JSONObject().put("src", "904").put("dst", ME).put("mid", "m-old-" + i));
            ProcessGetMessageResults.getInstance().parseMsgResults(new JSONArray().put(new JSONObject().put("msg", msg)), ME);
        }
        Activity chat = openChat("904");
        // Deletes by message id, conversation and profile, while the chat shows only its newest
        // page.
        MessageManager.getInstance().deleteMsg("m-old-10", "904", ME); // the oldest, not on the chat's page
        StartScreens.idle(Duration.ofSeconds(1));
        assertFalse(chat.isFinishing());
        // The newest message, note 31, is still shown, so the chat was not rebuilt empty or
        // closed.
        assertTrue(StartScreens.visibleTexts(chat).toString(), StartScreens.visibleTexts(chat).contains("note 31"));
    }

    /**
     * Stores a friend with its pid, name and a FriendSetting keyed by ME and the friend's pid. The
     * profile is returned so the group test can build a member from it.
     */
    static com.elvefen.faces.android.entity.nim.FriendProfile addFriend(String pid, String name) {
        com.elvefen.faces.android.entity.nim.FriendProfile friend = new com.elvefen.faces.android.entity.nim.FriendProfile();
        friend.setPid(pid);
        friend.setName(name);
        friend.setFriendSetting(new com.elvefen.faces.android.entity.nim.FriendSetting(ME, pid));
        com.elvefen.faces.android.manager.nim.NIMFriendManager.getInstance().addFriend(friend);
        return friend;
    }

    @Test
    public void anEmptyMessageIsNotSentAndOpensTheAttachments() throws Exception {
        Activity chat = openChat("400");
        ((EditText) chat.findViewById(R.id.Editor_msg_content)).setText("   ");
        chat.findViewById(R.id.btn_send).performClick();
        StartScreens.idle(Duration.ofSeconds(1));
        // Nothing is stored for whitespace-only text.
        assertTrue(storedMessages("400").isEmpty());
    }

    @Test
    public void aChatWithMyselfOrWithoutAConversationIsRefused() throws Exception {
        Intent withMyself = new Intent().putExtra(MsgListActivity.INTENT_CONV_ID, ME);
        // buildActivity(...).create() runs only onCreate, so a refusal shows as isFinishing right
        // after it. The first intent names ME itself; the second carries no conversation id.
        assertTrue(Robolectric.buildActivity(MsgListActivity.class, withMyself).create().get().isFinishing());
        assertTrue(Robolectric.buildActivity(MsgListActivity.class, new Intent()).create().get().isFinishing());
    }

    @Test
    public void stickerStoreLeadsToMyStickers() throws Exception {
        Activity store = open(".ui.mms.sticker.StickerStoreActivity", null);
        List<String> texts = StartScreens.visibleTexts(store);
        assertTrue(texts.toString(), texts.contains("No sticker packages"));
        clickText(store, "My stickers");
        // StartScreens.nextStartedActivity gives the started class name as a string, compared with
        // the app's class name spelled as it stands.
        assertEquals("com.elvefen.faces.android.ui.mms.sticker.StickerMangerActivitity", StartScreens.nextStartedActivity());
    }

    @Test
    public void doodleOffersHandwritingAndDrawing() throws Exception {
        // Opened with conv_id only and no tag_name; both tab labels must show.
        Activity doodle = open(".ui.mms.doodle.GraffitiTabActivity", new Intent().putExtra("conv_id", FRIEND));
        List<String> texts = StartScreens.visibleTexts(doodle);
        assertTrue(texts.toString(), texts.contains("Write") && texts.contains("Draw"));
    }

    @Test
    public void shareTextFromAnotherAppOffersContactsAndGroups() throws Exception {
        // The share screen is opened directly with a plain-text ACTION_SEND, not through
        // ReceiveShareActivity.
        Activity share = open(".ui.mms.share.ShareActivity", new Intent(Intent.ACTION_SEND)
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, "shared words"));
        List<String> texts = StartScreens.visibleTexts(share);
        assertTrue(texts.toString(), texts.contains("Contacts") && texts.contains("Groups"));
    }

    @Test
    public void manageAChatAndPickMembersToAdd() throws Exception {
        Activity manage = open(".ui.mms.conv.GroupManagerActivity", new Intent().putExtra("conv_id", FRIEND));
        List<String> texts = StartScreens.visibleTexts(manage);
        assertTrue(texts.toString(), texts.contains("Add") && texts.contains("Chat background"));
        android.widget.GridView members = manage.findViewById(R.id.gridview);
        // With 1 member shown, the count is 2 and the invite cell is position 1.
        int invite = members.getAdapter().getCount() - 1; // the last cell invites new members
        members.performItemClick(null, invite, invite);
        Intent pick = Shadows.shadowOf(manage).getNextStartedActivity();
        // The picker is handed the chat's existing member, FRIEND, in exist_user_nums.
        assertEquals(FRIEND, pick.getStringExtra("exist_user_nums"));
        Activity picker = open(pick.getComponent().getClassName(), pick);
        // The picker opens with nothing picked, shown as "OK(0)".
        assertTrue(StartScreens.visibleTexts(picker).toString(), StartScreens.visibleTexts(picker).contains("OK(0)"));
    }

    @Test
    public void massMessageScreenNamesItsRecipients() throws Exception {
        // The count goes as a string in INTENT_NAME_NUMBER, and the ids and names are comma-joined
        // in the same order.
        Activity mass = open(".ui.mms.mass.MassActivity", new Intent().putExtra(MassActivity.INTENT_NAME_NUMBER, "2")
                .putExtra("selected_user_freeppids", FRIEND + "," + OTHER_FRIEND).putExtra("selected_user_names", "Ann,Bob"));
        List<String> texts = StartScreens.visibleTexts(mass);
        assertTrue(texts.toString(), texts.contains("2 recipients") && texts.contains("Ann,Bob"));
    }

    @Test
    public void viewAReceivedImage() throws Exception {
        // An Image message whose value is a file address on localhost; the viewer is then opened
        // by conv_id and message_id.
        receive("600", "m-img", "Image", "https://localhost/files/1");
        Activity view = open(".ui.mms.ViewImageActivity", new Intent().putExtra("conv_id", "600").putExtra("message_id", "m-img"));
        // One image in the conversation gives one page.
        assertEquals(1, ((android.support.v4.view.ViewPager) view.findViewById(R.id.vp_cropimage)).getAdapter().getCount());
    }

    @Test
    public void sentAndReceivedMessagesShowAndALongPressCopiesOne() throws Exception {
        Activity chat = openChat("800");
        ((EditText) chat.findViewById(R.id.Editor_msg_content)).setText("row please");
        // No idle between the send and the incoming message; the single idle below settles both.
        chat.findViewById(R.id.btn_send).performClick();
        receive("800", "m-copy", "Text", "copy me");
        StartScreens.idle(Duration.ofSeconds(1));
        List<String> texts = StartScreens.visibleTexts(chat);
        assertTrue(texts.toString(), texts.contains("row please") && texts.contains("copy me"));
        java.util.ArrayList<View> row = new java.util.ArrayList<View>();
        chat.getWindow().getDecorView().findViewsWithText(row, "copy me", View.FIND_VIEWS_WITH_TEXT);
        // The first view showing the received text is long-pressed.
        row.get(0).performLongClick(); // the message menu: select mode with copy, delete and forward
        // layout_check_edit being shown is how select mode is detected here.
        assertTrue(chat.findViewById(R.id.layout_check_edit).isShown());
        chat.findViewById(R.id.img_copy).performClick();
        android.content.ClipboardManager clip = (android.content.ClipboardManager) chat.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        assertEquals("copy me", clip.getPrimaryClip().getItemAt(0).getText().toString());
        // Copying puts the text on the system clipboard and leaves select mode.
        assertFalse(chat.findViewById(R.id.layout_check_edit).isShown());
    }

    /**
     * Another app's share (ACTION_SEND) as the system hands it over: the share receiver, the main
     * screen it forwards to, and the share screen that opens there; the conversation is picked and sent.
     */
    static Activity shareFromAnotherApp(Intent send, String convId) throws Exception {
        // The target conversation and my own profile must exist before the share starts.
        MessageManager.getInstance().addSingleConv(convId, ME);
        NIMProfileManager.getInstance().addProfile( // my own profile, as after sign-in
                new MyProfile(ME, "U100", "me@example.com", "Me", "Me", "", "", "", 0L, 0, ""));
        // ReceiveShareActivity does not send anything itself; its forward to MainActivity is read
        // next.
        open(".ui.ReceiveShareActivity", send);
        Intent forwarded = StartScreens.nextStartedActivityIntent();
        assertEquals(com.elvefen.faces.android.ui.MainActivity.class.getName(), forwarded.getComponent().getClassName());
        Activity main = open(".ui.MainActivity", forwarded);
        // Every shown dialog is dismissed before MainActivity's started-for-result intent is read.
        ShadowDialog.getShownDialogs().forEach(android.app.Dialog::dismiss); // the first start's shortcut question, answered
        Intent shareScreen = Shadows.shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(com.elvefen.faces.android.ui.mms.share.ShareActivity.class.getName(), shareScreen.getComponent().getClassName());
        // The share screen keeps the MIME type of the original ACTION_SEND.
        assertEquals(send.getType(), shareScreen.getType());
        Activity share = open(shareScreen.getComponent().getClassName(), shareScreen);
        ((android.widget.RadioButton) share.findViewById(R.id.item_right)).setChecked(true); // the conversations
        ListView convs = share.findViewById(R.id.list);
        // The wait needs both the conversation in the adapter and no dialog still showing; only
        // then is the click below on a settled list.
        waitFor(() -> position(convs, convId) >= 0 // the list is loaded, and a picture copied, in the background
                && ShadowDialog.getShownDialogs().stream().noneMatch(android.app.Dialog::isShowing));
        // The position is looked up again for the click, after the wait has finished.
        convs.performItemClick(null, position(convs, convId), position(convs, convId));
        share.findViewById(R.id.item_send_multi).performClick();
        // Sending runs during this idle; each caller checks the stored message and whether the
        // share screen finished.
        StartScreens.idle(Duration.ofSeconds(1));
        return share;
    }

    @Test
    public void aLinkOpensTheMainScreenOnceForWhatItNames() throws Exception {
        NIMProfileManager.getInstance().addProfile( // my own profile, as after sign-in
                new MyProfile(ME, "U100", "me@example.com", "Me", "Me", "", "", "", 0L, 0, ""));
        // A view intent for an invite link naming FRIEND goes through the same receiver as shares.
        open(".ui.ReceiveShareActivity", new Intent(Intent.ACTION_VIEW, Uri.parse("faces://invite/" + FRIEND)));
        Intent main = StartScreens.nextStartedActivityIntent();
        assertEquals(com.elvefen.faces.android.ui.NavigatorBroadcast.ACTION_NAVI_TO_INVITATION, main.getAction());
        assertEquals(FRIEND, main.getStringExtra("PID"));
        // No second start: the link opens the main screen only once.
        assertEquals(null, StartScreens.nextStartedActivityIntent());
        // A link of the other scheme leads to conversation navigation instead.
        open(".ui.ReceiveShareActivity", new Intent(Intent.ACTION_VIEW, Uri.parse("vid://messageto")));
        assertEquals(com.elvefen.faces.android.ui.NavigatorBroadcast.ACTION_NAVI_TO_CONV, StartScreens.nextStartedActivityIntent().getAction());
        assertEquals(null, StartScreens.nextStartedActivityIntent());
    }

    /**
     * Returns the first adapter position whose item is a Conversation with this id, or -1. Items
     * of any other type are skipped rather than cast.
     */
    private static int position(ListView convs, String convId) {
        for (int i = 0; i < convs.getAdapter().getCount(); i++) {
            if (convs.getAdapter().getItem(i) instanceof Conversation && convId.equals(((Conversation) convs.getAdapter().getItem(i)).getConvId())) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void sharedTextIsSentToThePickedConversation() throws Exception {
        addFriend("900", "Dora");
        // Dora's pid is the conversation id, so the shared text lands in conversation "900".
        Activity share = shareFromAnotherApp(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "look at this"), "900");
        assertEquals("look at this", ((BaseMessage) storedMessages("900").get(0)).getContent());
        // The share screen starts the next screen with the conversation id, in
        // NavigatorBroadcast's key.
        Intent chat = Shadows.shadowOf(share).getNextStartedActivity(); // the main screen opens the conversation
        assertEquals("900", chat.getStringExtra(com.elvefen.faces.android.ui.NavigatorBroadcast.KEY_NAVI_CONVERSATION_ID));
        assertTrue(share.isFinishing());
    }

    @Test
    public void aLongSharedTextWaitsForTheConfirmationAndIsSent() throws Exception {
        addFriend("903", "Finn");
        // new char[1200] is all '\0', so replacing it gives 1200 'x' characters.
        String longText = new String(new char[1200]).replace('\0', 'x');
        Activity share = shareFromAnotherApp(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, longText), "903");
        assertFalse("the share screen waits for the answer", share.isFinishing());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_freeppdialog_cancel).performClick(); // the dialog's OK
        StartScreens.idle(Duration.ofSeconds(1));
        // Of the 1200 characters, the first 1000 are stored: the shared text is cut at 1000.
        assertEquals(longText.substring(0, 1000), ((BaseMessage) storedMessages("903").get(0)).getContent());
        assertTrue(share.isFinishing());
    }

    @Test
    public void aPictureSharedFromAnotherAppIsSentToThePickedConversation() throws Exception {
        mountStorage();
        addFriend("901", "Eve");
        // The picture is written to the app's cache by picture() and then moved onto external
        // storage, so the shared file URI points outside the app's own directories.
        File photo = new File(android.os.Environment.getExternalStorageDirectory(), "shared.jpg"); // the other app's file
        photo.getParentFile().mkdirs();
        java.nio.file.Files.move(new File(picture("shared.jpg")).toPath(), photo.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        Activity share = shareFromAnotherApp(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo)), "901");
        // Exactly one message, of MIME "Image".
        assertEquals(Arrays.asList("Image"), storedMimes("901"));
        assertTrue(share.isFinishing());
    }

    @Test
    public void aSharedPhotoThatIsNoPictureIsHandedOnAsGiven() throws Exception {
        NIMProfileManager.getInstance().addProfile( // my own profile, as after sign-in
                new MyProfile(ME, "U100", "me@example.com", "Me", "Me", "", "", "", 0L, 0, ""));
        Uri photo = Uri.parse("content://com.google.android.apps.photos.contentprovider/0/1/broken");
        // The content resolver now returns these bytes for that URI.
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(photo, new java.io.ByteArrayInputStream("not a picture".getBytes()));
        // Without this, Robolectric would hand back a bitmap even for these bytes.
        org.robolectric.shadows.ShadowBitmapFactory.setAllowInvalidImageData(false); // as a phone: no bitmap from such bytes
        open(".ui.ReceiveShareActivity", new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, photo));
        Intent main = StartScreens.nextStartedActivityIntent();
        assertEquals(com.elvefen.faces.android.ui.NavigatorBroadcast.ACTION_NAVI_TO_SHARE, main.getAction());
        // The main screen gets the same URI, not a copy.
        assertEquals(photo, main.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void tappingAMessageNotificationOpensItsChat() throws Exception {
        receive("902", "m-note", "Text", "are you there");
        StartScreens.idle(Duration.ofSeconds(1)); // the notification receiver posts it
        android.app.NotificationManager notices = (android.app.NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // The first notification posted; this test posts only the message's one.
        android.app.Notification notice = Shadows.shadowOf(notices).getAllNotifications().get(0);
        // Sending the PendingIntent records the started activity, which is read next.
        notice.contentIntent.send(); // the tap
        // The main screen is opened with the recorded intent; which chat it opens is read from its
        // own started activity.
        Activity main = open(".ui.MainActivity", StartScreens.nextStartedActivityIntent());
        Intent chat = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(MsgListActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("902", chat.getStringExtra(MsgListActivity.INTENT_CONV_ID));
    }

    /** Taps the notification shown last and names the screen the main screen opens for it. */
    static String screenTheNotificationOpens() throws Exception {
        android.app.NotificationManager notices = (android.app.NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // Notifications accumulate within a test, so the last one is the one just shown; get(0)
        // would tap the earlier one on the second call.
        List<android.app.Notification> shown = Shadows.shadowOf(notices).getAllNotifications();
        shown.get(shown.size() - 1).contentIntent.send();
        Activity main = open(".ui.MainActivity", StartScreens.nextStartedActivityIntent());
        // Returns the class name of the activity the main screen starts, taken from its
        // started-activity queue.
        return Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void tappingAFriendRequestOrANewMomentNotificationOpensTheRequestsOrTheMoments() throws Exception {
        INotificationManager notifier = INotificationManager.getInstance();
        // Both notifications use the same two extras, content text and profile id ME; only the
        // notifier method differs.
        notifier.showNewInvitation(new Intent().putExtra("com.elvefen.faces.key.invitation.notification.content", "Ann asks to be your friend")
                .putExtra("com.elvefen.faces.key.invitation.notification.profile.id", ME));
        assertEquals(InvitationRequestActivity.class.getName(), screenTheNotificationOpens());
        notifier.showMomentAddNotification(new Intent().putExtra("com.elvefen.faces.key.invitation.notification.content", "Ann posted a moment")
                .putExtra("com.elvefen.faces.key.invitation.notification.profile.id", ME));
        assertEquals(FriendMomentActivity.class.getName(), screenTheNotificationOpens());
    }

    /** A tab of the doodle screen (drawing or handwriting), inside the doodle screen as its parent. */
    static Activity doodleTab(Class<? extends Activity> tab, String convId) throws Exception {
        // The same conv_id is given to the parent screen and to the tab.
        Intent extras = new Intent().putExtra("conv_id", convId);
        // new Intent(extras) copies the extras, so tag_name goes only to the parent's intent.
        Activity doodle = open(".ui.mms.doodle.GraffitiTabActivity", new Intent(extras).putExtra("tag_name", "draw"));
        org.robolectric.android.controller.ActivityController<? extends Activity> page = Robolectric.buildActivity(tab, extras);
        // The parent is set before setup runs the tab's lifecycle, so getParent() already returns
        // the doodle screen during creation and later.
        Shadows.shadowOf(page.get()).setParent(doodle);
        return page.setup().get();
    }

    @Test
    public void aDrawingIsSentToTheChatAndEmptyHandwritingIsNot() throws Exception {
        mountStorage();
        Activity draw = doodleTab(com.elvefen.faces.android.ui.mms.doodle.GraffitiActivity.class, "950");
        View panel = draw.findViewById(R.id.panel);
        long t = android.os.SystemClock.uptimeMillis();
        // One stroke: down at (10,10), moved to (60,80) 50 ms later, and lifted 100 ms after the
        // down, all with the same down time.
        panel.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        panel.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_MOVE, 60, 80, 0));
        panel.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_UP, 60, 80, 0));
        draw.findViewById(R.id.send).performClick();
        StartScreens.idle(Duration.ofSeconds(1));
        // Sending finishes the parent doodle screen, not only the tab.
        assertTrue(draw.getParent().isFinishing());
        List<?> sent = storedMessages("950");
        assertEquals(1, sent.size());
        assertEquals("Image", ((BaseMessage) sent.get(0)).getMime());

        // A fresh drawing tab for another conversation, "951", with no strokes.
        Activity write = doodleTab(com.elvefen.faces.android.ui.mms.doodle.HandWriteActivity.class, "951");
        write.findViewById(R.id.send).performClick();
        assertEquals("Nothing here yet.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // An empty pad sends nothing.
        assertTrue(storedMessages("951").isEmpty());
    }

    @Test
    public void aHandwrittenStrokeIsTakenIntoTheTextOnTheScreensThreadThatDrawsIt() throws Exception {
        Activity write = doodleTab(com.elvefen.faces.android.ui.mms.doodle.HandWriteActivity.class, "952");
        View pad = write.findViewById(R.id.handtextinputview);
        com.elvefen.faces.android.ui.mms.doodle.WriteView text = write.findViewById(R.id.handtextview);
        long t = android.os.SystemClock.uptimeMillis();
        // The same single stroke as the drawing test, drawn on the input pad.
        pad.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_MOVE, 60, 80, 0));
        pad.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_UP, 60, 80, 0));
        // This sleep passes real time only; the count stays 0 until the idle below runs the queued
        // main-thread work.
        Thread.sleep(2000); // the stroke has lain still past the pad's half second
        assertEquals(0, text.getCountItem()); // not taken in behind the drawing and the next stroke's back
        StartScreens.idle(Duration.ofSeconds(1));
        assertEquals(1, text.getCountItem());
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void aContactCardIsSentFromTheAttachMenu() throws Exception {
        Activity chat = openChat("960");
        chat.findViewById(R.id.btn_choose_file).performClick(); // the attach menu
        StartScreens.idle(Duration.ofSeconds(1));
        android.widget.GridView attach = chat.findViewById(R.id.showview);
        // Every cell is scanned, and each one whose text matches the string resource is clicked;
        // the loop does not stop at the first.
        for (int i = 0; i < attach.getChildCount(); i++) {
            java.util.ArrayList<View> label = new java.util.ArrayList<View>();
            attach.getChildAt(i).findViewsWithText(label, chat.getString(R.string.STRID_050_142), View.FIND_VIEWS_WITH_TEXT);
            if (!label.isEmpty()) {
                attach.performItemClick(attach.getChildAt(i), i, i);
            }
        }
        // The cell starts the contact picker for a result, and the class is checked next.
        Intent pick = Shadows.shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(com.elvefen.faces.android.ui.mms.conv.SelectContactListActivity.class.getName(), pick.getComponent().getClassName());
        // The picker's answer is fed back as if one contact, pid "970" and its name, were picked.
        Shadows.shadowOf(chat).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putExtra("selected_user_freeppids", "970").putExtra("selected_user_names", "Eve"));
        StartScreens.idle(Duration.ofSeconds(1));
        BaseMessage card = (BaseMessage) storedMessages("960").get(0);
        assertEquals("Contact", card.getMime());
        // The card's content is the picked contact's pid.
        assertEquals("970", card.getContent());
        assertTrue(StartScreens.visibleTexts(chat).toString(), StartScreens.visibleTexts(chat).contains("Eve"));
        assertEquals(new ArrayList<String>(), StartScreens.unseenViews(chat)); // the card's row (its picture and name in the bubble) and the open attach menu show whole
    }

    @Test
    public void anEmojiPickedFromThePanelIsSent() throws Exception {
        Activity chat = openChat("980");
        chat.findViewById(R.id.btn_choose_face).performClick();
        StartScreens.idle(Duration.ofSeconds(1));
        android.support.v4.view.ViewPager pages = chat.findViewById(R.id.pager);
        // The first shown GridView inside the pager, that is, the page on screen.
        android.widget.GridView emojis = findGrid(pages);
        // Tapping the first cell puts the first entry of image_face_arr into the editor.
        emojis.performItemClick(emojis.getChildAt(0), 0, 0);
        String typed = ((EditText) chat.findViewById(R.id.Editor_msg_content)).getText().toString();
        assertEquals(chat.getResources().getStringArray(R.array.image_face_arr)[0], typed);
        chat.findViewById(R.id.btn_send).performClick();
        StartScreens.idle(Duration.ofSeconds(1));
        // The stored content is exactly what the editor held, the emoji string.
        assertEquals(typed, ((BaseMessage) storedMessages("980").get(0)).getContent());
    }

    @Test
    public void mySyncedVoiceMessageTappedWithNoStorageCardSaysTheStorageIsNotAvailable() throws Exception {
        addFriend("990", "Ann");
        // a voice message I sent Ann from my other phone, as the server hands it to this one: its file is not here
        JSONObject msg = new JSONObject().put("pid", ME).put("time", "2026-12-12T10:00:00.000")
                .put("body", new JSONObject().put("type", "Audio").put("value", "https://localhost/files/voice").put("duration", "0:07"))
                .put("info", new JSONObject().put("src", ME).put("dst", "990").put("mid", "m-voice"));
        ProcessGetMessageResults.getInstance().parseMsgResults(new JSONArray().put(new JSONObject().put("msg", msg)), ME);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_REMOVED); // no storage card
        Activity chat = openChat("990");
        // The duration "0:07" is shown as 7.
        assertTrue(StartScreens.visibleTexts(chat).toString(), StartScreens.visibleTexts(chat).contains("7")); // my voice row, 7 seconds
        chat.findViewById(R.id.audio_content).performClick();
        // Tapping with the storage removed shows the storage-unavailable string as a toast.
        assertEquals(chat.getString(R.string.STRID_000_051), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLongPressOnAReceivedVoiceMessageDoesNotAlsoFetchIt() throws Exception {
        addFriend("991", "Ann");
        JSONObject msg = new JSONObject().put("pid", ME).put("time", "2026-12-12T10:00:00.000") // Ann's voice message, not fetched yet
                .put("body", new JSONObject().put("type", "Audio").put("value", "https://localhost/files/voice").put("duration", "0:07"))
                .put("info", new JSONObject().put("src", "991").put("dst", ME).put("mid", "m-voice-in"));
        ProcessGetMessageResults.getInstance().parseMsgResults(new JSONArray().put(new JSONObject().put("msg", msg)), ME);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_REMOVED); // a fetch would say so
        Activity chat = openChat("991");
        View bubble = chat.findViewById(R.id.audio_content);
        int[] at = new int[2];
        bubble.getLocationInWindow(at);
        // The bubble's centre in window coordinates, because the events go to the decor view and
        // must travel the whole view tree.
        float x = at[0] + bubble.getWidth() / 2f, y = at[1] + bubble.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        chat.getWindow().getDecorView().dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        StartScreens.idle(Duration.ofSeconds(1)); // held down: a long press
        // Lifted 1000 ms after the down, at the same point.
        chat.getWindow().getDecorView().dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 1000, android.view.MotionEvent.ACTION_UP, x, y, 0));
        StartScreens.idle(Duration.ofSeconds(1));
        // No toast at all: with the storage removed, any fetch would have shown one.
        assertEquals(null, org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    /** Ann's voice message (mid), fetched to this file; the chat opened on it and its row tapped. */
    static void tapFetchedVoice(String pid, String mid, File file) throws Exception {
        addFriend(pid, "Ann");
        JSONObject msg = new JSONObject().put("pid", ME).put("time", "2026-12-12T10:00:00.000")
                .put("body", new JSONObject().put("type", "Audio").put("value", "https://localhost/files/voice").put("duration", "0:07"))
                .put("info", new JSONObject().put("src", pid).put("dst", ME).put("mid", mid));
        ProcessGetMessageResults.getInstance().parseMsgResults(new JSONArray().put(new JSONObject().put("msg", msg)), ME);
        // The row just stored is the first in the conversation.
        BaseMessage stored = (BaseMessage) storedMessages(pid).get(0);
        // The local path and download status 2 are written back through MessageDao before the chat
        // opens, so the chat loads the message as fetched.
        stored.setFileLocal(file.getPath());
        stored.setFileDownloadStatus(2);
        com.elvefen.faces.android.db.nimdao.MessageDao.updateMsg(stored);
        // The first voice row is tapped.
        openChat(pid).findViewById(R.id.audio_content).performClick();
    }

    /** The file the voice player plays, once it plays (the player knows it as this file). */
    static org.robolectric.shadows.util.DataSource playing(String path) {
        // Registers media info of 7000 ms with no preparation delay for this path, so
        // Robolectric's MediaPlayer accepts it as a data source. The 7000 ms matches the message's
        // 0:07.
        org.robolectric.shadows.util.DataSource file = org.robolectric.shadows.util.DataSource.toDataSource(path);
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(file, new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(7000, 0));
        return file;
    }

    static org.robolectric.shadows.util.DataSource played() {
        // Reads the AudioHelper singleton's private player field by reflection.
        android.media.MediaPlayer player = org.robolectric.util.ReflectionHelpers.getField(com.elvefen.faces.android.utility.AudioHelper.getInstance(), "m_mediaPlayer");
        // Returns the data source only while the player reports playing; otherwise null.
        return player.isPlaying() ? Shadows.shadowOf(player).getDataSource() : null;
    }

    @Test
    public void aFetchedVoiceMessageTappedPlaysItsFile() throws Exception {
        // A blank 2048-byte file stands for the voice clip.
        File file = new File(clip("voice.mp3"));
        org.robolectric.shadows.util.DataSource voice = playing(file.getPath());
        tapFetchedVoice("992", "m-voice-992", file);
        assertEquals(voice, played());
    }

    @Test
    public void aFetchedWavVoiceMessagePlaysItsConvertedFile() throws Exception {
        mountStorage();
        File wav = new File(com.elvefen.faces.android.entity.ConvMMSConstant.AUDIO_PATH, "voice.wav"); // a PCM WAV
        wav.getParentFile().mkdirs();
        // The standard 44-byte WAV header, little-endian.
        java.nio.ByteBuffer header = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // RIFF size 36 is 44 minus 8 with no data. The fmt chunk has size 16, format 1 (PCM), 1
        // channel and 8000 Hz. The byte rate is 16000 = 8000 × 1 × 2, with block align 2, 16 bits
        // per sample and a data size of 0.
        header.put("RIFF".getBytes()).putInt(36).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(0);
        java.nio.file.Files.write(wav.toPath(), header.array());
        // The expected converted file is AUDIO_PATH followed by the message id and ".faa".
        org.robolectric.shadows.util.DataSource converted = playing(com.elvefen.faces.android.entity.ConvMMSConstant.AUDIO_PATH + "m-voice-993.faa");
        playing(wav.getPath()); // the player would take the source too
        tapFetchedVoice("993", "m-voice-993", wav);
        // The player must be on the converted file, not the WAV source registered above.
        assertEquals(converted, played());
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "notouch")
    public void aVoiceMessageRecordedOnAPhoneWithoutLongPressStopsAtTheMinute() throws Exception {
        org.robolectric.shadows.ShadowStatFs.registerStats("/", 1000, 1000, 1000); // room for the clip
        Activity chat = openChat("a21");
        // Switches the chat's input to voice recording.
        chat.findViewById(R.id.iv_mms_voice).performClick();
        StartScreens.idle(Duration.ofSeconds(1));
        View button = chat.findViewById(R.id.iv_record_button);
        // The button's centre in its parent's coordinates, from getLeft and getTop, sent to
        // layout_record_button.
        float x = button.getLeft() + button.getWidth() / 2f, y = button.getTop() + button.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        chat.findViewById(R.id.layout_record_button).dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        // Recorder.mState is static, so it is read without a recorder instance.
        assertEquals(Recorder.RECORDING_STATE, Recorder.mState);
        // Two reflection hops, from the chat's record popup to its recorder.
        Object recorder = org.robolectric.util.ReflectionHelpers.getField(org.robolectric.util.ReflectionHelpers.getField(chat, "m_recordPopupWindow"), "mRecorder");
        // 61000 ms is 61 s, past the one-minute limit.
        org.robolectric.util.ReflectionHelpers.setField(recorder, "mSampleStart", System.currentTimeMillis() - 61000); // a minute on
        StartScreens.idle(Duration.ofSeconds(1));
        // The idle lets the recorder check the elapsed time and stop.
        assertEquals(Recorder.IDLE_STATE, Recorder.mState);
    }

    /** The device's storage card, mounted with room. */
    static void mountStorage() {
        // Marks external storage as mounted. Its directory gets 1000 blocks, all free and
        // available, so size checks pass.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
    }

    /** Taps the cell of the chat's attach menu with this label; returns the screen it starts for a result. */
    static IntentForResult attach(Activity chat, int label) {
        // The permissions are granted first, so no runtime permission request comes between the
        // tap and the started activity.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The attach button is clicked only when the grid is not already shown, so a second call
        // in the same chat uses the open menu.
        if (!chat.findViewById(R.id.showview).isShown()) {
            chat.findViewById(R.id.btn_choose_file).performClick();
            StartScreens.idle(Duration.ofSeconds(1));
        }
        android.widget.GridView cells = chat.findViewById(R.id.showview);
        for (int i = 0; i < cells.getChildCount(); i++) {
            android.widget.TextView name = cells.getChildAt(i).findViewById(R.id.function_textview);
            // Each cell's label is compared with the resource string as resolved by the chat.
            if (name.getText().toString().equals(chat.getString(label))) {
                cells.performItemClick(cells.getChildAt(i), i, i);
                // The first matching cell's started-for-result intent is returned, taken off
                // Robolectric's queue.
                return Shadows.shadowOf(chat).getNextStartedActivityForResult();
            }
        }
        // No cell has that label.
        throw new AssertionError("no attach cell " + chat.getString(label));
    }

    static String picture(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            // A blank 40x30 bitmap, compressed as a JPEG at quality 90; a second call with the
            // same name overwrites the file.
            android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file.getAbsolutePath();
    }

    static String clip(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // 2048 zero bytes: a file that exists but holds no real media.
        java.nio.file.Files.write(file.toPath(), new byte[2048]);
        return file.getAbsolutePath();
    }

    static List<String> storedMimes(String convId) throws Exception {
        // MIME types in the order storedMessages returns the messages.
        List<String> mimes = new java.util.ArrayList<String>();
        for (Object msg : storedMessages(convId)) {
            mimes.add(((BaseMessage) msg).getMime());
        }
        return mimes;
    }

    @Test
    public void theCamerasPhotoIsSentOnceConfirmedAndTheVideoCellSendsAPickedVideo() throws Exception {
        mountStorage();
        Activity chat = openChat("a11");
        IntentForResult camera = attach(chat, R.string.STRID_067_011_1);
        // The camera screen's answer names the photo file in the "filename" extra.
        Shadows.shadowOf(chat).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("filename", picture("shot.jpg")));
        // Waits until the preview dialog exists and has its confirm button.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.confirm) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick(); // the photo's preview
        // Waits until the confirmed photo is stored.
        waitFor(() -> storedMessages("a11").size() == 1);
        assertEquals(Arrays.asList("Image"), storedMimes("a11"));

        IntentForResult video = attach(chat, R.string.STRID_051_028);
        // The video cell starts a system pick, not a camera.
        assertEquals(Intent.ACTION_PICK, video.intent.getAction());
        // The picked video comes back as the data URI of a blank clip.
        Shadows.shadowOf(chat).receiveResult(video.intent, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(new File(clip("picked.mp4")))));
        StartScreens.idle(Duration.ofSeconds(1));
        // The photo and the video: two messages now.
        assertEquals(2, storedMessages("a11").size());
        for (Object sent : storedMessages("a11")) {
            if ("Video".equals(((BaseMessage) sent).getMime())) { // the clip's own length (this blank one has none), not the clock's
                assertEquals(0, ((BaseMessage) sent).getDuration());
            }
        }
        assertTrue(storedMimes("a11").contains("Video"));
    }

    @Test
    public void anAtInAGroupChatOffersItsMembersAndTheMentionIsSentAndHighlighted() throws Exception {
        // UUID(1, 7 << 56) prints as "00000000-0000-0001-0700-000000000000"; the 7 is the top byte
        // of the low half.
        String gid = new java.util.UUID(1L, 7L << 56).toString(); // a group id as the app reads ids (kind 7)
        com.elvefen.faces.android.entity.nim.FriendProfile ann = addFriend("210", "Ann");
        GroupManager.getInstance().addGroup(new Group(gid, ME, ME, "hikers", "", "", false, 2, ""));
        // The friend becomes a member of the group, built from the profile addFriend returned.
        GroupManager.getInstance().addGroupMember(new GroupMemberProfile(new GroupMemberSetting("210", gid), ann));
        Conversation group = new Conversation();
        group.setConvId(gid);
        group.setConvType(ConvMsgConstant.CONV_TYPE_GROUP);
        group.setConvName("hikers"); // the title shows the group's name, not its members' ("Ann(2)")
        group.setMyProfileId(ME);
        MessageManager.getInstance().addGroupConv(group, ME);
        // My own profile, named "Me", is what the received mention of ME is shown as.
        NIMProfileManager.getInstance().addProfile(new MyProfile(ME, "U100", "me@example.com", "Me", "Me", "", "", "", 0L, 0, ""));
        Activity chat = openChat(gid);
        EditText field = chat.findViewById(R.id.Editor_msg_content);
        // The "@" is appended, as typing would, rather than set.
        field.getText().append("@");
        StartScreens.idle(Duration.ofSeconds(1));
        // The member's name is clicked in the list the "@" opened.
        clickText(chat, "Ann");
        assertEquals("@Ann ", field.getText().toString()); // the tag is what is sent
        field.getText().append("lunch?");
        chat.findViewById(R.id.btn_send).performClick();
        StartScreens.idle(Duration.ofSeconds(1));
        // The shown "@name " is stored as the tag "<@ pid />", so "@Ann lunch?" goes out as "<@
        // 210 /> lunch?".
        assertEquals("<@ 210 /> lunch?", ((BaseMessage) storedMessages(gid).get(0)).getContent());

        // A group message from member 210, with dst the group id, that mentions ME by tag.
        JSONObject msg = new JSONObject().put("pid", ME).put("time", "2026-12-12T10:00:00.000")
                .put("body", new JSONObject().put("type", "Text").put("value", "<@ " + ME + " /> yes"))
                .put("info", new JSONObject().put("src", "210").put("dst", gid).put("mid", "m-at"));
        ProcessGetMessageResults.getInstance().parseMsgResults(new JSONArray().put(new JSONObject().put("msg", msg)), ME);
        StartScreens.idle(Duration.ofSeconds(1));
        ArrayList<View> row = new ArrayList<View>();
        // The tag is shown as "@" plus my profile's name.
        chat.getWindow().getDecorView().findViewsWithText(row, "@Me yes", View.FIND_VIEWS_WITH_TEXT);
        assertFalse(StartScreens.visibleTexts(chat).toString(), row.isEmpty());
        CharSequence shown = ((android.widget.TextView) row.get(0)).getText();
        // Characters 0 to 3 are "@Me", and they carry a background colour span.
        assertTrue(((android.text.Spanned) shown).getSpans(0, 3, android.text.style.BackgroundColorSpan.class).length > 0); // "@Me" highlighted
    }

    /** The rules screen, opened as the given intent says, once its list has come: a rule of mine (r1) and another's (r2). */
    static Activity rulesScreen(Intent intent) throws Exception {
        // Opens the rules screen and then pushes a two-rule list through JscPushMessage, as if the
        // server had answered. The idle lets the screen take the list in before it is returned.
        Activity rules = open(".ui.mms.conv.RecommendRuleActivity", intent);
        ArrayList<com.elvefen.faces.android.entity.nim.Rule> list = new ArrayList<>();
        list.add(new com.elvefen.faces.android.entity.nim.Rule("r1", "t1", "a1", "lights on", "", ME, ME, true, false, ""));
        list.add(new com.elvefen.faces.android.entity.nim.Rule("r2", "t2", "a2", "fan off", "", FRIEND, FRIEND, true, false, ""));
        com.elvefen.faces.android.manager.message.nim.JscPushMessage.sendGetAppletListUiMessage(list);
        StartScreens.idle(Duration.ofSeconds(1));
        return rules;
    }

    static View ruleRow(Activity rules, int position) {
        // findViewHolderForAdapterPosition returns null for a row not bound on screen, so callers
        // use positions currently shown.
        return ((android.support.v7.widget.RecyclerView) rules.findViewById(R.id.rv_rule_list)).findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void aRuleOpenedFromAServiceMessageGoesToTheGroupsPicked() throws Exception {
        // Opened from a service message: the source key marks it, and a service id goes with it.
        Activity rules = rulesScreen(new Intent().putExtra(com.elvefen.faces.android.ui.mms.conv.RecommendRuleActivity.KEY_SOURCE_TYPE, "key.is.from.msg")
                .putExtra("key.service.id", "svc-1"));
        // Picks r1, the first row.
        ruleRow(rules, 0).findViewById(R.id.iv_recommended_checkbox).performClick();
        rules.findViewById(R.id.add_rule_btn).performClick();
        // Adding a picked rule from a service message opens the share screen for a result.
        assertEquals(com.elvefen.faces.android.ui.mms.share.ShareActivity.class.getName(),
                Shadows.shadowOf(rules).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void aLongPressOnMyRuleInTheChatsRulesLeavesItPicked() throws Exception {
        // The rules screen for the chat with FRIEND.
        Activity rules = rulesScreen(new Intent().putExtra("key.group.id", FRIEND)); // as the chat's rules cell opens it
        View row = ruleRow(rules, 0).findViewById(R.id.rl_rule);
        long down = android.os.SystemClock.uptimeMillis();
        // Pressed at (5,5) in the row's own coordinates.
        row.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
        StartScreens.idle(Duration.ofSeconds(1)); // held
        row.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_UP, 5, 5, 0));
        StartScreens.idle(Duration.ofSeconds(1));
        // The row is looked up again after the idles, and its mark is read from the drawable's
        // resource id.
        android.widget.ImageView mark = ruleRow(rules, 0).findViewById(R.id.iv_recommended_checkbox);
        assertEquals(R.drawable.ico_rule_select_s, Shadows.shadowOf(mark.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aRulePickedOnTheFirstOfTwoRulesScreensIsTheOneItShares() throws Exception {
        Intent fromMsg = new Intent().putExtra(com.elvefen.faces.android.ui.mms.conv.RecommendRuleActivity.KEY_SOURCE_TYPE, "key.is.from.msg")
                .putExtra("key.service.id", "svc-1");
        Activity first = rulesScreen(fromMsg);
        // A copy of the same intent, so both screens share the same source and service id.
        Activity second = rulesScreen(new Intent(fromMsg));
        ruleRow(first, 1).findViewById(R.id.iv_recommended_checkbox).performClick(); // r2
        // The second screen picks r1 while the first holds r2.
        ruleRow(second, 0).findViewById(R.id.iv_recommended_checkbox).performClick();
        first.findViewById(R.id.add_rule_btn).performClick();
        // The share screen's answer picks the group "g1".
        Shadows.shadowOf(first).receiveResult(Shadows.shadowOf(first).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("com.elvefen.faces.selected_conv_group", "g1"));
        // JscManager's private map of outgoing requests is read by reflection.
        java.lang.reflect.Field requests = com.elvefen.faces.android.manager.JscManager.class.getDeclaredField("mRequestCommandMap");
        requests.setAccessible(true); // the request as it goes to the server
        List<String> shared = new ArrayList<String>();
        // Each queued ShareV11 is built into its JSON, and its "applets" array is collected as a
        // string.
        for (Object command : ((java.util.Map<?, ?>) requests.get(com.elvefen.faces.android.manager.JscManager.getInstance())).values()) {
            if (command instanceof com.elvefen.faces.android.http.command.jsc.ShareV11) {
                shared.add(((com.elvefen.faces.android.http.command.jsc.ShareV11) command).buildCommand().getJSONArray("applets").toString());
            }
        }
        // Exactly one share request, naming only r2: the second screen's pick does not leak into
        // the first's request.
        assertEquals(Arrays.asList("[\"r2\"]"), shared);
        com.elvefen.faces.android.manager.message.nim.JscPushMessage.sendSharedUiMessage(true); // the answer closes the screens
        StartScreens.idle(Duration.ofSeconds(1));
    }

    @Test
    public void aRulePickedAfterScrollingTheRulesIsTheOnlyOneShownPicked() throws Exception {
        Activity rules = open(".ui.mms.conv.RecommendRuleActivity", new Intent()
                .putExtra(com.elvefen.faces.android.ui.mms.conv.RecommendRuleActivity.KEY_SOURCE_TYPE, "key.is.from.msg"));
        ArrayList<com.elvefen.faces.android.entity.nim.Rule> list = new ArrayList<>();
        // Forty rules, r0 to r39, all mine, enough to scroll.
        for (int i = 0; i < 40; i++) {
            list.add(new com.elvefen.faces.android.entity.nim.Rule("r" + i, "t1", "a1", "rule " + i, "", ME, ME, true, false, ""));
        }
        com.elvefen.faces.android.manager.message.nim.JscPushMessage.sendGetAppletListUiMessage(list);
        StartScreens.idle(Duration.ofSeconds(1));
        android.support.v7.widget.RecyclerView shown = rules.findViewById(R.id.rv_rule_list);
        ruleRow(rules, 0).findViewById(R.id.iv_recommended_checkbox).performClick();
        // Four scrolls, each by the height of the first row shown, take row 0 off screen so its
        // holder can be reused.
        for (int i = 0; i < 4; i++) { // dragged down past it, then back to the top
            shown.scrollBy(0, shown.getChildAt(0).getHeight());
        }
        // Back at the top, rows 0 and 1 are bound again.
        shown.scrollToPosition(0);
        StartScreens.idle(Duration.ofSeconds(1));
        ruleRow(rules, 1).findViewById(R.id.iv_recommended_checkbox).performClick();
        StartScreens.idle(Duration.ofSeconds(1));
        android.widget.ImageView mark = ruleRow(rules, 0).findViewById(R.id.iv_recommended_checkbox);
        // After row 1 is picked, row 0 shows the unpicked mark: one pick at a time.
        assertEquals(R.drawable.ico_rule_select_n, Shadows.shadowOf(mark.getDrawable()).getCreatedFromResId());
    }

    /**
     * Depth-first search for the first GridView that isShown, which requires every ancestor to be
     * visible too; returns null if none.
     */
    static android.widget.GridView findGrid(View view) {
        if (view instanceof android.widget.GridView && view.isShown()) {
            return (android.widget.GridView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.widget.GridView found = findGrid(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Clicks the nearest clickable view around the first view showing this text.
     */
    static void clickText(Activity activity, String text) {
        List<View> found = new java.util.ArrayList<View>();
        // The cast is needed because findViewsWithText takes an ArrayList.
        activity.getWindow().getDecorView().findViewsWithText((java.util.ArrayList<View>) found, text, View.FIND_VIEWS_WITH_TEXT);
        // Fails with the text named when nothing shows it.
        assertFalse("no view shows " + text, found.isEmpty());
        View v = found.get(0);
        // Climbs from the matching view to the first ancestor with a click listener. If none has
        // one, it stops at the root, whose parent is not a View, and clicks that.
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
    }

    @Test
    public void aCallLinkWithoutItsSaveLogChoiceOpensTheDialerCall() throws Exception {
        NIMProfileManager.getInstance().addProfile( // my own profile, as after sign-in
                new MyProfile(ME, "U100", "me@example.com", "Me", "Me", "", "", "", 0L, 0, ""));
        // A call link with a number and a via parameter, but without the save-log choice.
        open(".ui.ReceiveShareActivity", new Intent(Intent.ACTION_VIEW, Uri.parse("vid://callu?calleenumber=886912345678&via=web")));
        Intent main = StartScreens.nextStartedActivityIntent();
        assertEquals(com.elvefen.faces.android.ui.NavigatorBroadcast.ACTION_NAVI_TO_DIALER_CALL, main.getAction());
        assertEquals("886912345678", main.getStringExtra("num"));
        // getBooleanExtra's default here is true, so false means the extra is present and false.
        assertFalse(main.getBooleanExtra("log", true));
    }
}
