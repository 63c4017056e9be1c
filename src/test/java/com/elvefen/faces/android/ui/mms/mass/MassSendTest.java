/*
 * Drives the app's mass-message screens under Robolectric against one BackendServer that is
 * started for the whole class. The tests check three things: what the server stores for each
 * recipient, which frames each account's push socket receives, and what the app lists or shows.
 * Each test signs accounts up through GroupChatTest, opens screens through StartScreens and polls
 * with waitFor instead of sleeping. State shared between tests is the static server, the app's
 * MassDao table (emptied before each test) and timePassed, the server clock offset that teardown
 * rolls back. itsPhone reads the ids and token currently in the app config, so it must be called
 * right after the sign-up whose socket it opens.
 */
package com.elvefen.faces.android.ui.mms.mass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.manager.nim.MessageManager;
import com.elvefen.faces.android.push.service.WebSocketService;
import com.elvefen.faces.android.start.StartScreens;
import com.elvefen.faces.android.system.FreeppBroadcastProcessService;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.mms.MsgListActivity;
import com.elvefen.faces.android.ui.mms.mass.dao.MassDao;
import com.elvefen.faces.android.ui.mms.mass.dao.MassDaobean;
import com.elvefen.faces.android.ui.mms.conv.GroupChatTest;
import com.elvefen.faces.standin.backend.BackendServer;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.ConscryptMode;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** A mass message goes through the stand-in server to each picked friend. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS talks to the stand-in
public class MassSendTest {
    /**
     * Shared by every test. It is created and started once in startServer and stopped in
     * stopServer.
     */
    private static BackendServer server;
    /**
     * Milliseconds the server clock has been moved during the current test. For example, passTime
     * of two minutes adds 120000, and teardown then passes -120000 and resets this to 0.
     */
    private static long timePassed;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new BackendServer().start();
        server.trustItInThisJvm();
    }

    @Before
    public void aNewPhone() throws Exception {
        // Clears subscriptions left by the previous test's screens, so that they do not react to
        // this test's accounts.
        com.elvefen.faces.android.ui.contact.ServerSession.unsubscribeTheLastTestsScreens();
        MassDao.deleteAll(); // the app's database session outlives the test: its mass messages are the last test's
    }

    @After
    public void letTheAppsAnswersFinish() throws Exception {
        com.elvefen.faces.android.ui.contact.ServerSession.letTheAppsAnswersFinish();
        server.store().passTime(-timePassed); // the stand-in's clock back with the wall clock, by which the next test's phone schedules
        // Reset so that a test which never calls passTime rolls nothing back.
        timePassed = 0;
    }

    /** Moves the stand-in's clock on (BackendStore.passTime) for this test. */
    private static void passTime(Duration time) {
        server.store().passTime(time.toMillis());
        // Accumulated rather than assigned, so that several calls in one test are all undone by
        // the single rollback in teardown.
        timePassed += time.toMillis();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** The phone of the account just signed up: its push socket, opened with the sign-up's token; what it is pushed. */
    private static List<String> itsPhone() throws Exception {
        // A copy-on-write list, because the socket's listener thread appends frames while the test
        // thread streams over them inside waitFor lambdas.
        List<String> frames = new java.util.concurrent.CopyOnWriteArrayList<>();
        // The path is /msg/<user id>/<client id>/<token>, read from the app config as the latest
        // sign-up left it; a missing key becomes an empty segment. The 10000 is the connect
        // timeout in milliseconds.
        com.neovisionaries.ws.client.WebSocket socket = new com.neovisionaries.ws.client.WebSocketFactory().createSocket("wss://" + server.host()
                + ":" + server.push().getPort() + "/msg/" + Freepp.getConfig().getString("key.user.id", "") + "/"
                + Freepp.getConfig().getString("key.client.id", "") + "/" + Freepp.getConfig().getString("key.token", ""), 10000);
        // Records every text frame as it arrives, in arrival order, for the rest of the test.
        socket.addListener(new com.neovisionaries.ws.client.WebSocketAdapter() {
            @Override
            public void onTextMessage(com.neovisionaries.ws.client.WebSocket websocket, String text) {
                frames.add(text);
            }
        });
        // Connects before returning, so frames pushed from here on are captured; the returned list
        // keeps filling afterwards.
        socket.connect();
        return frames;
    }

    @Test
    public void aTextMassMessageReachesEachPickedFriend() throws Exception {
        // Ann and Bob each get a socket right after signing up, and "me" signs up last so that the
        // app config holds my session when MassActivity sends.
        GroupChatTest.pointTheAppAt(server);
        String ann = GroupChatTest.signUp();
        List<String> annsPhone = itsPhone();
        String bob = GroupChatTest.signUp();
        List<String> bobsPhone = itsPhone();
        String me = GroupChatTest.signUp();
        // The picked friends are passed as a count ("2"), comma-joined ids and comma-joined names
        // in the same order.
        Activity mass = StartScreens.open(".ui.mms.mass.MassActivity", new Intent().putExtra(MassActivity.INTENT_NAME_NUMBER, "2")
                .putExtra("selected_user_freeppids", ann + "," + bob).putExtra("selected_user_names", "Ann,Bob"), Duration.ofSeconds(1));
        ((EditText) mass.findViewById(R.id.Editor_msg_content)).setText("party at eight");
        mass.findViewById(R.id.btn_send).performClick();
        // Sending ends by starting GroupAssistantActivity, so the test polls the next started
        // activity until it is that class.
        GroupChatTest.waitFor("the sent mass messages are listed", () -> GroupAssistantActivity.class.getName().equals(StartScreens.nextStartedActivity()));
        for (String friend : new String[] {ann, bob}) {
            List<JsonObject> got = server.store().messagesOf(friend);
            // Exactly one stored message per friend, which shows the mass send made no duplicate.
            assertEquals(1, got.size());
            assertEquals("party at eight", got.get(0).getAsJsonObject("msg").getAsJsonObject("info").getAsJsonObject("body").get("value").getAsString());
        }
        // Row 0 is this test's message, because the table is emptied in aNewPhone.
        assertEquals("party at eight", MassDao.queryAll().get(0).getMasstext()); // kept for the group assistant list
        for (List<String> phone : Arrays.asList(annsPhone, bobsPhone)) {
            // A frame counts when it contains both the "RxMsg" marker and the text.
            GroupChatTest.waitFor("the phone gets it as a message", () -> phone.stream().anyMatch(f -> f.contains("\"RxMsg\"") && f.contains("party at eight")));
        }
        // each friend's app takes what her phone was pushed, as its push socket hands it over: it keeps it and shows it in her chat with me
        for (String friend : new String[] {ann, bob}) {
            // Switches the app's current profile to the friend, so the replayed frames are handled
            // as if on her phone.
            Freepp.getConfig().put("key.current.profile.id", friend);
            Freepp.getConfig().put("key.last.received.message.time", 0L); // her phone's own marks: nothing received on it yet
            Freepp.getConfig().put("key.last.message.seq", "");
            // Every recorded frame is replayed, not only the matching one, in the order received,
            // through the same action and extra that the push socket service uses.
            for (String frame : friend.equals(ann) ? annsPhone : bobsPhone) {
                Freepp.context.startService(new Intent(Freepp.context, FreeppBroadcastProcessService.class)
                        .setAction(WebSocketService.ACTION_WEBSOCK_RECV_MSG).putExtra("receive.message.content", frame));
            }
            // Polls the app's stored history between me and this friend (first 20 entries) until
            // the pushed message has been kept.
            GroupChatTest.waitForPushed("her app keeps it as it comes", () -> !MessageManager.getInstance().queryHistoryMmsList(me, friend, null, 0, 20, "").isEmpty());
            // The conversation is opened by my id, since from the friend's side the chat is the
            // one with me.
            Activity chat = StartScreens.open(".ui.mms.MsgListActivity", new Intent().putExtra(MsgListActivity.INTENT_CONV_ID, me), Duration.ofSeconds(1));
            assertTrue(StartScreens.visibleTexts(chat).contains("party at eight"));
        }
    }

    @Test
    public void theGroupAssistantsPickerListsMyFriends() throws Exception {
        GroupChatTest.pointTheAppAt(server);
        String ann = GroupChatTest.signUp();
        String bob = GroupChatTest.signUp();
        String me = GroupChatTest.signUp();
        // Friendship is made on the server only; the app learns of it through the sync requested
        // next.
        server.store().befriend(me, ann);
        server.store().befriend(me, bob);
        com.elvefen.faces.android.manager.nim.NIMFriendManager.getInstance().requestGetFriendList(me); // the friend list sync
        // Waits until both friends are in the app's local friend profiles before the picker reads
        // them.
        GroupChatTest.waitFor("the friends are synced", () -> com.elvefen.faces.android.manager.nim.NIMFriendManager.getInstance().queryAllFriendsProfile(me).size() == 2);
        Activity assistant = StartScreens.open(".ui.mms.mass.GroupAssistantActivity", null, Duration.ofSeconds(1));
        // This button starts another activity; the test opens whichever one was started, instead
        // of naming it.
        assistant.findViewById(R.id.btn_ctn).performClick();
        Activity picker = StartScreens.open(StartScreens.nextStartedActivity(), null, Duration.ofSeconds(1));
        android.widget.ListView friends = picker.findViewById(R.id.list);
        // Exactly two rows, one per friend; more would mean other accounts leak into the picker.
        GroupChatTest.waitFor("both friends are offered", () -> friends.getAdapter().getCount() == 2);
    }

    @Test
    public void aMassDoodleReachesEachPickedFriendAsAPictureTheyCanFetch() throws Exception {
        GroupChatTest.pointTheAppAt(server);
        String ann = GroupChatTest.signUp();
        String bob = GroupChatTest.signUp();
        GroupChatTest.signUp();
        // External storage is reported as mounted and given registered sizes, because the drawing
        // is saved as a file whose bytes are read back later.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        com.elvefen.faces.android.utility.SDCardUtil.createNomedioFile();
        StartScreens.open(".ui.mms.mass.MassActivity", new Intent().putExtra(MassActivity.INTENT_NAME_NUMBER, "2")
                .putExtra("selected_user_freeppids", ann + "," + bob).putExtra("selected_user_names", "Ann,Bob"), Duration.ofSeconds(1));
        // The tab host is opened on its "draw" tag, then its current tab's activity is opened to
        // reach the drawing panel.
        Activity tabs = StartScreens.open(".ui.mms.doodle.MassGraffitiTabActivity", new Intent().putExtra("tag_name", "draw"), Duration.ofMillis(100));
        Activity draw = StartScreens.openCurrentTab((android.app.TabActivity) tabs, Duration.ofMillis(100)); // Doodle
        android.view.View panel = draw.findViewById(R.id.panel);
        // One stroke: down at (10,10), a move to (60,80) 50 ms later, and up there at 100 ms, all
        // sharing down time t so they form a single gesture.
        long t = android.os.SystemClock.uptimeMillis();
        panel.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        panel.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_MOVE, 60, 80, 0));
        panel.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_UP, 60, 80, 0));
        draw.findViewById(R.id.send).performClick();
        GroupChatTest.waitFor("the sent mass messages are listed", () -> GroupAssistantActivity.class.getName().equals(StartScreens.nextStartedActivity()));
        // The path saved with the first MassDao row points at the drawn file; its bytes are what
        // each friend should be able to fetch.
        byte[] drawn = java.nio.file.Files.readAllBytes(new java.io.File(MassDao.queryAll().get(0).getMasspath()).toPath());
        for (String friend : new String[] {ann, bob}) {
            JsonObject body = server.store().messagesOf(friend).get(0).getAsJsonObject("msg").getAsJsonObject("info").getAsJsonObject("body");
            assertEquals("Image", body.get("type").getAsString());
            // The body's value is a URL; fetching it must return exactly the drawn bytes.
            try (java.io.InputStream picture = new java.net.URL(body.get("value").getAsString()).openStream()) {
                org.junit.Assert.assertArrayEquals(drawn, picture.readAllBytes());
            }
        }
    }

    @Test
    public void aMassMessageScheduledAheadReachesEachFriendAtItsTimeAndIsListedSentOnlyThen() throws Exception {
        GroupChatTest.pointTheAppAt(server);
        String ann = GroupChatTest.signUp();
        List<String> annsPhone = itsPhone();
        String bob = GroupChatTest.signUp();
        List<String> bobsPhone = itsPhone();
        GroupChatTest.signUp();
        List<String> myPhone = itsPhone();
        // Only my socket is opened after my sign-up, so myPhone carries the sender's
        // notifications.
        Activity list = scheduleTwoMinutesAhead(ann, bob, "choir practice in ten minutes");
        // Nothing has been delivered yet, since the server clock has not reached the scheduled
        // minute.
        assertTrue(server.store().messagesOf(ann).isEmpty() && server.store().messagesOf(bob).isEmpty());
        // Moving the server clock two minutes reaches the minute set on the picker's wheels.
        passTime(Duration.ofMinutes(2)); // its time comes
        for (List<String> phone : Arrays.asList(annsPhone, bobsPhone)) {
            GroupChatTest.waitFor("it reaches the phone at its time", () -> phone.stream().anyMatch(f -> f.contains("\"RxMsg\"") && f.contains("choir practice")));
        }
        // my phone is told it went out (as its push socket hands it over): the open list shows it sent
        GroupChatTest.waitFor("my phone is told", () -> myPhone.stream().anyMatch(f -> f.contains("UserBroadFinish")));
        // Every frame on my socket is replayed through the push service, so the open list can
        // update from the finish notice.
        for (String frame : myPhone) {
            Freepp.context.startService(new Intent(Freepp.context, FreeppBroadcastProcessService.class)
                    .setAction(WebSocketService.ACTION_WEBSOCK_RECV_MSG).putExtra("receive.message.content", frame));
        }
        // A row whose text starts with the resource STRID_000_076 marks the message as sent.
        GroupChatTest.waitForPushed("it is listed as sent", () -> StartScreens.visibleTexts(list).stream().anyMatch(s -> s.startsWith(list.getString(R.string.STRID_000_076))));
    }

    /** My mass message to Ann and Bob sent at a set time, the picker's wheels set two minutes ahead (it picks whole minutes); the list it opens. */
    private static Activity scheduleTwoMinutesAhead(String ann, String bob, String text) throws Exception {
        Activity mass = StartScreens.open(".ui.mms.mass.MassActivity", new Intent().putExtra(MassActivity.INTENT_NAME_NUMBER, "2")
                .putExtra("selected_user_freeppids", ann + "," + bob).putExtra("selected_user_names", "Ann,Bob"), Duration.ofSeconds(1));
        ((EditText) mass.findViewById(R.id.Editor_msg_content)).setText(text);
        // Send at a set time: the picker's wheels set two minutes ahead (it picks whole minutes)
        mass.findViewById(R.id.checkbox_fixed_time).performClick();
        android.app.AlertDialog picker = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's view is a row of NumberPickers whose children are taken in the order year,
        // month, day, hour, minute.
        LinearLayout wheels = (LinearLayout) Shadows.shadowOf(picker).getView();
        Calendar at = Calendar.getInstance();
        at.add(Calendar.MINUTE, 2);
        // Calendar.MONTH is zero-based, so 1 is added for the wheel. Calendar.add carries over, so
        // 23:59 on 31 December becomes 00:01 on 1 January of the next year.
        int[] fields = {at.get(Calendar.YEAR), at.get(Calendar.MONTH) + 1, at.get(Calendar.DAY_OF_MONTH), at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE)};
        for (int i = 0; i < fields.length; i++) ((NumberPicker) wheels.getChildAt(i)).setValue(fields[i]);
        // Confirming with the positive button applies the wheels' values as the send time.
        picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the confirm queued on the main looper before send is tapped.
        StartScreens.idle(Duration.ZERO);
        mass.findViewById(R.id.btn_send).performClick();
        // An AtomicReference lets the polling lambda hand the started intent out of itself.
        java.util.concurrent.atomic.AtomicReference<Intent> listed = new java.util.concurrent.atomic.AtomicReference<>();
        GroupChatTest.waitFor("the sent mass messages are listed", () -> {
            listed.set(StartScreens.nextStartedActivityIntent());
            return listed.get() != null;
        });
        // The list is opened with the exact intent the send started, so it gets whatever extras
        // the send passed.
        Activity list = StartScreens.open(GroupAssistantActivity.class.getName(), listed.get(), Duration.ofMillis(100));
        // A row whose text starts with the resource STRID_081_062 marks the message as scheduled
        // and not yet sent.
        GroupChatTest.waitFor("it is listed as scheduled", () -> StartScreens.visibleTexts(list).stream().anyMatch(s -> s.startsWith(list.getString(R.string.STRID_081_062))));
        return list;
    }

    @Test
    public void aScheduledMassMessageDeletedFromTheListIsGoneAndNeverSent() throws Exception {
        GroupChatTest.pointTheAppAt(server);
        String ann = GroupChatTest.signUp();
        String bob = GroupChatTest.signUp();
        GroupChatTest.signUp();
        Activity list = scheduleTwoMinutesAhead(ann, bob, "choir practice is off"); // the list's first opening loads it late
        list.findViewById(R.id.imgbnt).performClick(); // select, then tick the row to delete
        android.support.v7.widget.RecyclerView rows = list.findViewById(R.id.list_mass);
        // Only rows the RecyclerView has laid out are children here; the row with the text to
        // delete is ticked by its check view.
        for (int i = 0; i < rows.getChildCount(); i++) {
            android.view.View row = rows.getChildAt(i);
            if (((android.widget.TextView) row.findViewById(R.id.tv_template_send_text)).getText().toString().equals("choir practice is off")) {
                row.findViewById(R.id.iv_mass_check).performClick();
            }
        }
        // Delete asks for confirmation in a dialog whose positive button is tapped next.
        list.findViewById(R.id.btn_ctn_delete).performClick();
        ((android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        StartScreens.idle(Duration.ZERO); // the dialog hands the tap on: the request goes out
        okhttp3.Dispatcher calls = com.lzy.okgo.OkGo.getInstance().getOkHttpClient().dispatcher();
        // Waits until OkGo's HTTP dispatcher has neither running nor queued calls, which means the
        // delete request has been answered.
        GroupChatTest.waitFor("the server answers", () -> calls.runningCallsCount() == 0 && calls.queuedCallsCount() == 0);
        StartScreens.idle(Duration.ZERO); // its answer handed to the screen
        // The toast with resource STRID_999_101 must not have been shown after the delete.
        assertFalse(org.robolectric.shadows.ShadowToast.showedToast(list.getString(R.string.STRID_999_101)));
        // A second scheduling reopens the list; it must show the new message and no longer show
        // the deleted one.
        List<String> shown = StartScreens.visibleTexts(scheduleTwoMinutesAhead(ann, bob, "choir practice moved to nine"));
        assertTrue(shown.contains("choir practice moved to nine") && !shown.contains("choir practice is off"));
        passTime(Duration.ofMinutes(3)); // both times come
        // Waits until each friend has been delivered something, then checks that it is exactly one
        // message, the kept one.
        GroupChatTest.waitFor("the kept one is sent", () -> !server.store().messagesOf(ann).isEmpty() && !server.store().messagesOf(bob).isEmpty());
        for (String friend : new String[] {ann, bob}) {
            List<JsonObject> got = server.store().messagesOf(friend);
            assertEquals(1, got.size());
            assertEquals("choir practice moved to nine", got.get(0).getAsJsonObject("msg").getAsJsonObject("info").getAsJsonObject("body").get("value").getAsString());
        }
    }

    @Test
    public void theVoiceButtonShowsTheRecordButton() throws Exception {
        // The permissions for storage and recording are granted up front, so tapping the voice
        // button does not stop at a permission prompt.
        Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.RECORD_AUDIO);
        // One picked recipient with an id that was never signed up; only the screen's reaction to
        // the tap is checked.
        Activity mass = StartScreens.open(".ui.mms.mass.MassActivity", new Intent().putExtra(MassActivity.INTENT_NAME_NUMBER, "1")
                .putExtra("selected_user_freeppids", "someone").putExtra("selected_user_names", "Ann"), Duration.ofSeconds(1));
        mass.findViewById(R.id.iv_mms_voice).performClick();
        // Idles 500 ms so the tap's effects on the screen have run before visibility is checked.
        StartScreens.idle(Duration.ofMillis(500));
        assertTrue(mass.findViewById(R.id.iv_record_button).isShown());
    }

    @Test
    public void aTappedVoiceRowOfTheSentListPlaysAndCountsDownOnItsOwnRow() throws Exception {
        GroupChatTest.pointTheAppAt(server);
        String ann = GroupChatTest.signUp();
        GroupChatTest.signUp();
        GroupAssistantActivity list = (GroupAssistantActivity) StartScreens.open(".ui.mms.mass.GroupAssistantActivity", null, Duration.ofSeconds(1));
        // Two Audio rows with file paths that do not exist and durations "5" and "9", both
        // addressed to Ann.
        MassReceiptAdapter adapter = new MassReceiptAdapter(list, Arrays.asList(
                new MassDaobean(null, "Audio", "", "/no/such/first.amr", "5", ann, "", "", "", ""),
                new MassDaobean(null, "Audio", "", "/no/such/second.amr", "9", ann, "", "", "", "")));
        android.widget.FrameLayout parent = new android.widget.FrameLayout(list);
        // Each row is built directly from the adapter with a fresh FrameLayout as parent, so each
        // row keeps its own view.
        android.view.View first = adapter.getView(0, null, parent);
        android.view.View second = adapter.getView(1, null, parent);
        first.findViewById(R.id.rl_audio).performClick();
        StartScreens.idle(Duration.ofMillis(1500)); // a tick of the countdown
        // After 1.5 s, the tapped row's animation is running while the other row's is not, and the
        // other row's time still reads "9".
        assertTrue(((android.graphics.drawable.AnimationDrawable) ((android.widget.ImageView) first.findViewById(R.id.iv_template_send_audio)).getDrawable()).isRunning());
        assertFalse(((android.graphics.drawable.AnimationDrawable) ((android.widget.ImageView) second.findViewById(R.id.iv_template_send_audio)).getDrawable()).isRunning());
        assertEquals("9", ((android.widget.TextView) second.findViewById(R.id.tv_audio_time)).getText().toString());
        // The adapter's static handler and the MediaManager are cleared, so a pending countdown or
        // player does not carry into the next test.
        MassReceiptAdapter.mHandler.removeCallbacksAndMessages(null);
        MediaManager.release();
    }
}
