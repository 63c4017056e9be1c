/*
 * Exercises group chats end to end: accounts are registered against a BackendServer through the
 * app's own HTTP commands, groups are made, renamed, joined, trimmed and left from the app's
 * screens, and each test checks both the server's store and the app's local managers. The static
 * helpers here (pointTheAppAt, signUp, waitFor, openThePushSocket, waitForPushed) are also used by
 * other test classes. pointTheAppAt must run before any signUp, and openThePushSocket after the
 * last signUp, because the socket is opened for the account registered last. Pushed frames only
 * reach the app while waitForPushed hands started broadcast-service intents to a worker thread, so
 * checks on pushed state use it instead of waitFor.
 */
package com.elvefen.faces.android.ui.mms.conv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.GridView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.config.ConfigKey;
import com.elvefen.faces.android.http.HttpUtil;
import com.elvefen.faces.android.http.NIMHttpCallbackListener;
import com.elvefen.faces.android.http.NIMHttpCallbackManager;
import com.elvefen.faces.android.http.NIMReqResponse;
import com.elvefen.faces.android.http.command.Activate;
import com.elvefen.faces.android.http.command.Command;
import com.elvefen.faces.android.http.command.GetToken;
import com.elvefen.faces.android.http.command.Register;
import com.elvefen.faces.android.http.object.ID;
import com.elvefen.faces.android.http.result.GsonRegister;
import com.elvefen.faces.android.manager.nim.MessageManager;
import com.elvefen.faces.android.manager.nim.DeviceManager;
import com.elvefen.faces.android.manager.nim.GroupManager;
import com.elvefen.faces.android.manager.nim.NIMAccountManager;
import com.elvefen.faces.android.manager.nim.NIMProfileManager;
import com.elvefen.faces.android.entity.nim.MyProfile;
import com.elvefen.faces.android.push.service.WebSocketService;
import com.elvefen.faces.android.push.service.WebSocketStatus;
import com.elvefen.faces.android.start.StartScreens;
import com.elvefen.faces.android.system.DaemonService;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.system.FreeppBroadcastProcessService;
import com.elvefen.faces.android.system.FreeppLoaderService;
import com.elvefen.faces.android.ui.NavigatorBroadcast;
import com.elvefen.faces.android.ui.mms.MsgListActivity;
import com.elvefen.faces.standin.backend.BackendServer;
import com.elvefen.faces.standin.backend.BackendStore;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Shadows;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** Group chats made and changed through the stand-in server, from the chat's own screens. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS talks to the stand-in
public class GroupChatTest {
    private static BackendServer server;
    /**
     * Counter appended to the phone-number prefix; each registration takes the current value and
     * advances it by one, so every account in the class gets a distinct number.
     */
    private static int numbers = 300;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new BackendServer().start();
        server.trustItInThisJvm();
    }

    @After
    public void letTheAppsAnswersFinish() throws Exception {
        // Runs after each test, before the next setUp resets the shared command queue and daemon.
        com.elvefen.faces.android.ui.contact.ServerSession.letTheAppsAnswersFinish();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void pointTheAppAtIt() throws Exception {
        // a new process: no window of the last test is left for this one to close. Its screens stayed subscribed, and
        // the shared progress dialog stayed held: a sign-up error here (NIM_COMMAND_ERROR -2) made the last test's
        // MmsSelectActivity close its "Select at least one member." alert, and a screen's showProDlg closed the last
        // test's progress dialog. A window with a layout scheduled when Robolectric emptied the main looper lost that
        // layout's barrier, and closing it threw "IllegalStateException: ... synchronization barrier token ..."
        com.elvefen.faces.android.ui.base.BaseActivity.mProgressDialog = null;
        // Called before pointTheAppAt so screens left subscribed by the last test stop receiving
        // this test's events.
        com.elvefen.faces.android.ui.contact.ServerSession.unsubscribeTheLastTestsScreens();
        pointTheAppAt(server);
    }

    /** The app (daemon bound, loader service run, as on a device) talks to the given stand-in. */
    public static void pointTheAppAt(BackendServer server) throws Exception {
        // Binding DaemonService to a freshly set-up instance gives the app's bindService call a
        // real binder to connect to.
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DaemonService.class),
                Robolectric.setupService(DaemonService.class).onBind(new Intent()));
        // Lets the main looper run what the bind posted before the command queue is torn down.
        StartScreens.idle(Duration.ZERO);
        // a new process on a device: the last command thread is gone and the queue starts again. Robolectric only empties
        // that thread's looper between tests, and a test already ticking it (StandInAccount restarts the ticks) would
        // leave it popping the one command list beside the new queue's thread (one saw the list empty, a null command)
        java.lang.reflect.Field queue = com.elvefen.faces.android.manager.nim.CommandManager.class.getDeclaredField("instance");
        java.lang.reflect.Field ticks = com.elvefen.faces.android.manager.nim.CommandManager.class.getDeclaredField("mCommandHandler");
        queue.setAccessible(true);
        ticks.setAccessible(true);
        Object last = queue.get(null);
        // Null when no command queue was made yet, so there is no thread to stop.
        if (last != null) {
            android.os.Looper looper = ((android.os.Handler) ticks.get(last)).getLooper();
            looper.quit(); // after the tick that may be running
            // Waits up to 60 s for the old command thread to exit; join returns quietly on
            // timeout, so a stuck tick would not fail here.
            looper.getThread().join(60000);
        }
        // Clears the static field so the old instance is no longer reachable through it.
        queue.set(null, null);
        // Runs after the queue reset so the loader's work goes to the new queue rather than the
        // stopped one.
        runTheLoaderService(app);
        useTheJdksTls();
        // A fixed ANDROID_ID, so the device identity the app reports stays the same in every test.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60719");
        // Host is set both in the app's config and on HttpUtil, and the port on HttpUtil only, so
        // requests go to this server's https port.
        Freepp.getConfig().put(ConfigKey.KEY_HTTP_HOST, server.host());
        HttpUtil.setCurrentHttpHost(server.host());
        HttpUtil.setCurrentPort(server.httpsPort());
    }

    /** Runs the loader service the app started (it joins the managers to the server's answers), as the system does. */
    static void runTheLoaderService(Application app) throws Exception {
        Intent started;
        // Drains every recorded service start; only FreeppLoaderService intents are run, and the
        // rest are consumed and dropped.
        while ((started = Shadows.shadowOf(app).getNextStartedService()) != null) {
            if (started.getComponent() != null && FreeppLoaderService.class.getName().equals(started.getComponent().getClassName())) {
                // The service is created, then its protected onHandleIntent is invoked by
                // reflection, so the loader's work runs synchronously on the test thread.
                FreeppLoaderService loader = Robolectric.buildService(FreeppLoaderService.class, started).create().get();
                java.lang.reflect.Method work = FreeppLoaderService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                work.setAccessible(true);
                work.invoke(loader, started);
            }
        }
    }

    /** The JDK's TLS (which trusts the stand-in) for the app's https scheme. */
    static void useTheJdksTls() throws Exception {
        // Loads the trust store named by the javax.net.ssl.trustStore property as PKCS12; if the
        // password property is unset, toCharArray throws NullPointerException.
        java.security.KeyStore trusted = java.security.KeyStore.getInstance("PKCS12");
        char[] pass = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        try (java.io.InputStream in = new java.io.FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            trusted.load(in, pass);
        }
        // Naming the SunJSSE provider picks the JDK implementation rather than whichever provider
        // is registered first.
        javax.net.ssl.TrustManagerFactory tmf = javax.net.ssl.TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        tmf.init(trusted);
        javax.net.ssl.SSLContext tls = javax.net.ssl.SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(null, tmf.getTrustManagers(), null);
        // Replaces the https scheme on the app's shared HttpClient; 443 is only the default port,
        // and requests naming the server's own port still go through this socket factory.
        HttpUtil.getHttpClient().getConnectionManager().getSchemeRegistry().register(
                new org.apache.http.conn.scheme.Scheme("https", new org.apache.http.conn.ssl.SSLSocketFactory(tls.getSocketFactory()), 443));
    }

    /**
     * Checks the condition once, then every 20 ms of wall time plus 20 ms of main-looper time, for
     * up to 15 s, failing with the given message if it never holds. Example: a condition that
     * turns true on the third check returns after about 40 ms. The condition runs on the test
     * thread, between looper slices.
     */
    public static void waitFor(String what, BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        boolean ok = done.getAsBoolean();
        while (!ok && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS); // the app's clock moves on, as on a device
            ok = done.getAsBoolean();
        }
        assertTrue(what, ok);
    }

    static void openThePushSocket() throws Exception {
        // Uses this class's own server.
        openThePushSocket(server);
    }

    /** The app's push socket opened again for the account signed up last: the last daemon's socket closed, a new daemon's keep-alive ping connects it. */
    public static void openThePushSocket(BackendServer server) throws Exception {
        // the connect the app began itself at the log-in (GetToken's startWebSocketService) ends first: stopped under way it
        // still opened (nv-websocket's disconnect leaves a connecting socket be; the stop dropped its listener), so the
        // server pushed into a socket nobody read, and the connect the stop left marked CONNECTING held off new ones for 15 s
        waitFor("the app's own connect ends", () -> !theAppIsConnecting());
        com.elvefen.faces.android.push.service.WebSocketOperator.stopWebSocketService();
        Application app = RuntimeEnvironment.getApplication();
        // A new daemon is set up and bound in place of the last one, so its ping starts a connect
        // carrying the current account's settings.
        DaemonService daemon = Robolectric.setupService(DaemonService.class);
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DaemonService.class), daemon.onBind(new Intent()));
        com.elvefen.faces.android.push.service.WebSocketOperator.restartAndBindDaemonService();
        // Id of the account registered last; the poll below waits for the server to see exactly
        // this user online.
        String uid = Freepp.getConfig().getString("key.user.id", "");
        // the daemon's settings (a process singleton that outlives the last test's app) take this account's, as the app hands them over
        com.elvefen.faces.android.config.DaemonConfig.getInstance().put("key.user.id", uid);
        com.elvefen.faces.android.config.DaemonConfig.getInstance().put("key.token", Freepp.getConfig().getString("key.token", ""));
        // Copied with a default of 0 when the config has no ttl.
        com.elvefen.faces.android.config.DaemonConfig.getInstance().put("key.ttl", Freepp.getConfig().getLong("key.ttl", 0L));
        waitForPushed("the push socket opens", () -> {
            // Each poll sends the daemon another keep-alive ping, so a connect that fails is tried
            // again until the server and the app's socket both report open or 15 s pass.
            daemon.onStartCommand(new Intent("com.quarovex.freeppmobile.android.pingService.ping"), 0, 1);
            return server.push().isOnline(uid) && pushSocket().isWebSocketOpen(); // the server's socket is one the app reads
        });
    }

    /** The app's push socket service: a process singleton, which a new daemon here takes over from the last one (null before any). */
    public static WebSocketService pushSocket() {
        // Reads the static field by reflection; a reflective failure becomes an AssertionError, so
        // callers do not declare checked exceptions.
        try {
            java.lang.reflect.Field instance = WebSocketService.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            return (WebSocketService) instance.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Whether the push socket service is connecting: its connect thread runs, or the handshake that thread began is under way. */
    public static boolean theAppIsConnecting() {
        // No service yet means nothing is connecting.
        WebSocketService socket = pushSocket();
        if (socket == null) {
            return false;
        }
        try {
            java.lang.reflect.Field connect = WebSocketService.class.getDeclaredField("mWebSocketInitThread");
            connect.setAccessible(true);
            Thread thread = (Thread) connect.get(socket);
            // the thread first: once it has ended, the status it set is seen
            return thread != null && thread.isAlive() || socket.getWebSocketConnectStatus() == WebSocketStatus.CONNECTING;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** As waitFor, each frame the push socket took handed to the app's broadcast service on a worker thread, as IntentService does. */
    public static void waitForPushed(String what, BooleanSupplier done) throws Exception {
        // A single worker thread takes frames one at a time, in the order they were taken from the
        // service queue, off the main thread.
        java.util.concurrent.ExecutorService worker = java.util.concurrent.Executors.newSingleThreadExecutor();
        // onHandleIntent is protected, hence the reflective handle, made accessible once and
        // reused for every frame.
        java.lang.reflect.Method work = FreeppBroadcastProcessService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        work.setAccessible(true);
        try {
            waitFor(what, () -> {
                Intent started;
                // Inside each poll, drains the recorded service starts; only
                // FreeppBroadcastProcessService intents are handed on, the others are consumed and
                // dropped.
                while ((started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                    if (started.getComponent() != null && FreeppBroadcastProcessService.class.getName().equals(started.getComponent().getClassName())) {
                        // A new service instance for each frame.
                        FreeppBroadcastProcessService service = Robolectric.buildIntentService(FreeppBroadcastProcessService.class, started).create().get();
                        Intent frame = started;
                        worker.execute(() -> {
                            try {
                                // An exception thrown here ends up on the worker thread, not the
                                // test thread, so a failing frame shows only as the condition
                                // never turning true.
                                work.invoke(service, frame);
                            } catch (ReflectiveOperationException e) {
                                throw new AssertionError(e);
                            }
                        });
                    }
                }
                return done.getAsBoolean();
            });
        } finally {
            // shutdown lets frames already queued finish but does not wait for them.
            worker.shutdown();
        }
    }

    /** The ids of the members a group's manage screen shows, once it has read them. */
    static java.util.List<String> membersShown(String gid) throws Exception {
        // Opens the group's manage screen, which reads the members from the app's stores.
        Activity manage = StartScreens.open(".ui.mms.conv.GroupManagerActivity", new Intent().putExtra("conv_id", gid), Duration.ofSeconds(1));
        GridView grid = manage.findViewById(R.id.gridview);
        // More than one cell, because the grid also holds the invite cell; a count of 1 means no
        // member has been read yet.
        waitFor("the members are read", () -> grid.getAdapter().getCount() > 1);
        java.util.List<String> shown = new java.util.ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Collects every cell's id, including action cells, so callers test the result with
            // contains rather than by size.
            shown.add(((com.elvefen.faces.android.entity.nim.IItem) grid.getAdapter().getItem(i)).getItemId());
        }
        return shown;
    }

    static NIMReqResponse send(Command command, int apiType) throws Exception {
        // Holds the first matching answer; compareAndSet ignores any later one with the same
        // request id and tag.
        AtomicReference<NIMReqResponse> answer = new AtomicReference<>();
        NIMHttpCallbackListener listener = response -> {
            // Matches by request id and by the command's own tag, so an answer to another request
            // of the same type is skipped.
            if (response.getRequestId() == apiType && response.getTag() == command.getTag()) { // not an answer to the app's own refresh
                answer.compareAndSet(null, response);
            }
        };
        // The listener is registered before execute so an answer that arrives at once is not
        // missed.
        NIMHttpCallbackManager.getInstance().registListener(listener);
        try {
            command.execute();
            waitFor("no answer to " + command.getType(), () -> answer.get() != null);
        } finally {
            // Unregistered in finally, so a timed-out wait does not leave it catching later
            // answers.
            NIMHttpCallbackManager.getInstance().unRegistListener(listener);
        }
        return answer.get();
    }

    /** A new number registered, activated and logged in on this device; returns its profile id. */
    public static String signUp() throws Exception {
        // Reads the counter before signUpOnAnotherPhone advances it, so both build the same
        // number; with numbers at 300 this gives +8869130300 and leaves numbers at 301.
        String number = "+8869130" + numbers;
        GsonRegister reg = signUpOnAnotherPhone();
        // the log-in drops the last identity's account (LoginActivity.saveAccount): kept, it stayed the app's current account
        // (NIM_account's first row), and the push socket's sync asked that user's messages with this one's token
        NIMAccountManager.getInstance().deleteAllAccountData();
        // Saves the new account with the same fixed password it was registered with, then marks
        // its profile id current and stores a profile for it, so the app treats this account as
        // signed in.
        NIMAccountManager.getInstance().saveAccount(number, "abcd1234", "sn", reg.getPid(), number);
        Freepp.getConfig().put("key.current.profile.id", reg.getPid());
        NIMProfileManager.getInstance().addProfile(new MyProfile(reg.getPid(), reg.getUid(), "", number, number, "", "", "", 0L, 0, ""));
        // Returns the profile id, not the user id; tests use it as the member and conversation id.
        return reg.getPid();
    }

    /** A new number registered, activated and given a token (the app's key.token) as on its own phone: none of its profile is stored here. */
    static GsonRegister signUpOnAnotherPhone() throws Exception {
        // Post-increment: this registration takes the current value, and the next one gets the
        // following number.
        String number = "+8869130" + (numbers++);
        Register register = new Register(new ID("mobile", number), "abcd1234");
        // The register answer's value is parsed into GsonRegister, whose activation info and uid
        // the activation step needs.
        GsonRegister reg = new Gson().fromJson(send(register, register.getApiType()).getResult().getValue(), GsonRegister.class);
        Activate activate = new Activate(reg.getActInfo().getInfo(), reg.getUid());
        send(activate, activate.getApiType());
        // The app's config takes the new uid, which the push socket and the daemon's settings
        // read.
        Freepp.getConfig().put("key.user.id", reg.getUid());
        // the daemon's settings (a process singleton kept from the class's first test) take it as the app hands it over:
        // with the first test's uid the next tests' push socket is refused and a read receipt's retries hold the socket's lock
        com.elvefen.faces.android.config.DaemonConfig.getInstance().put("key.user.id", reg.getUid());
        // The token request must answer with the success type, or the test stops here; callers
        // read the token it yields from key.token.
        assertEquals("RequestToken.Success", send(new GetToken(number, "abcd1234"), 10107).getResult().getType());
        return reg;
    }

    /** From a chat with ann: Add, pick bob, name the group; returns the id of the group chat that opens. */
    static String makeAGroup(String ann, String bob, String me) throws Exception {
        // A one-to-one conversation with ann must exist before its manage screen can be opened.
        MessageManager.getInstance().addSingleConv(ann, me);
        Activity manage = StartScreens.open(".ui.mms.conv.GroupManagerActivity", new Intent().putExtra("conv_id", ann), Duration.ofSeconds(1));
        GridView members = manage.findViewById(R.id.gridview);
        int invite = members.getAdapter().getCount() - 1; // the last cell invites new members
        // Clicked with a null view; only the position matters for the screen's handler.
        members.performItemClick(null, invite, invite);
        Intent pick = Shadows.shadowOf(manage).getNextStartedActivityForResult().intent;
        // Answers the contact picker with bob's id, as if he had been picked.
        Shadows.shadowOf(manage).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra(SelectContactListActivity.INTENT_KEY_SELECTED_USER_FREEPPIDS, bob));
        // The dialog that asks for the new group's name.
        AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.edit_txt)).setText("hikers");
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AtomicReference<Intent> opened = new AtomicReference<>();
        // Drains started activities until one carries a conversation id; any other start is
        // consumed and ignored.
        waitFor("the new group chat opens", () -> {
            Intent next = Shadows.shadowOf(manage).getNextStartedActivity();
            if (next != null && next.hasExtra(NavigatorBroadcast.KEY_NAVI_CONVERSATION_ID)) {
                opened.set(next);
            }
            return opened.get() != null;
        });
        // The new group's id, taken from the started chat's extra.
        return opened.get().getStringExtra(NavigatorBroadcast.KEY_NAVI_CONVERSATION_ID);
    }

    @Test
    public void addToContactsInAChatsSettingsHandsTheFriendsNumberOver() throws Exception {
        String ann = signUp();
        // ann's number is one below the counter, because ann's registration advanced it once and
        // me's has not yet run.
        String annsNumber = "+8869130" + (numbers - 1);
        String me = signUp();
        // Made friends on the server only; the friend-list request then brings ann into the app's
        // stores.
        server.store().befriend(me, ann);
        com.elvefen.faces.android.manager.nim.NIMFriendManager.getInstance().requestGetFriendList(me); // the log-in's sync
        waitFor("ann is a friend", () -> com.elvefen.faces.android.manager.nim.NIMFriendManager.getInstance().getCurrentFriendProfiles(me).containsKey(ann));
        MessageManager.getInstance().addSingleConv(ann, me);
        Activity settings = StartScreens.open(".ui.mms.conv.GroupManagerActivity", new Intent().putExtra("conv_id", ann), Duration.ofSeconds(1));
        settings.findViewById(R.id.layout_addcontact).performClick();
        // Picks the first item of the add-contact dialog.
        Shadows.shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The started activity must carry ann's number as the phone to insert.
        assertEquals(annsNumber, Shadows.shadowOf(settings).getNextStartedActivity().getStringExtra(android.provider.ContactsContract.Intents.Insert.PHONE));
    }

    @Test
    public void aChatsSettingsLeftGetNoMoreImageResults() throws Exception {
        String ann = signUp();
        String me = signUp();
        MessageManager.getInstance().addSingleConv(ann, me);
        ActivityController<GroupManagerActivity> settings = Robolectric.buildActivity(GroupManagerActivity.class, new Intent().putExtra("conv_id", ann)).setup();
        // Runs the settings screen through its whole lifecycle to destroy.
        settings.pause().stop().destroy();
        java.lang.reflect.Field slot = com.elvefen.faces.android.utility.ImageAsyncLoader.class.getDeclaredField("delayListener");
        slot.setAccessible(true);
        // The loader's static slot holds a reference; after destroy it must be empty or point at
        // something other than the destroyed screen.
        java.lang.ref.Reference<?> held = (java.lang.ref.Reference<?>) slot.get(null);
        assertTrue(held == null || held.get() != settings.get());
    }

    @Test
    public void aMemberCellInAChatsSettingsOpensTheMembersPage() throws Exception {
        String ann = signUp();
        // The name is set only in the server's profile, so the page can only show it after reading
        // it from there.
        server.store().profile(ann).addProperty("name", "Ann");
        String me = signUp();
        server.store().befriend(me, ann);
        com.elvefen.faces.android.manager.nim.NIMFriendManager.getInstance().requestGetFriendList(me);
        waitFor("ann is a friend", () -> com.elvefen.faces.android.manager.nim.NIMFriendManager.getInstance().getCurrentFriendProfiles(me).containsKey(ann));
        MessageManager.getInstance().addSingleConv(ann, me);
        Activity settings = StartScreens.open(".ui.mms.conv.GroupManagerActivity", new Intent().putExtra("conv_id", ann), Duration.ofSeconds(1));
        GridView members = settings.findViewById(R.id.gridview);
        // Position 0 is the other person's cell in a one-to-one chat's settings.
        members.performItemClick(null, 0, 0); // ann's cell
        Intent page = Shadows.shadowOf(settings).getNextStartedActivity();
        assertEquals(com.elvefen.faces.android.ui.contact.FriendInfoActivity.class.getName(), page.getComponent().getClassName());
        // The member's page opened from the exact intent the settings screen started.
        Activity info = StartScreens.open(page.getComponent().getClassName(), page, Duration.ofSeconds(1));
        assertTrue(StartScreens.visibleTexts(info).contains("Ann"));
    }

    @Test
    public void aChatBecomesAGroupOnTheServerAndTheAdminRemovesAMember() throws Exception {
        String ann = signUp();
        String bob = signUp();
        String me = signUp();
        String gid = makeAGroup(ann, bob, me);
        // Opened after the last signUp, so the socket belongs to me.
        openThePushSocket();
        assertEquals("hikers", server.store().group(gid).name);
        // The server's group holds the creator plus both picked members.
        assertEquals(new HashSet<>(Arrays.asList(me, ann, bob)), server.store().group(gid).members);
        org.robolectric.android.controller.ActivityController<com.elvefen.faces.android.ui.mms.MsgListActivity> chat = Robolectric.buildActivity(
                com.elvefen.faces.android.ui.mms.MsgListActivity.class, new Intent().putExtra("conv_id", gid)).setup();
        android.widget.TextView title = chat.get().findViewById(R.id.title);
        // The title shows the group name followed by the member count in parentheses.
        waitFor("the chat's title counts three", () -> "hikers(3)".contentEquals(title.getText()));
        chat.pause().stop(); // the members' screen opens over the chat
        Activity members = StartScreens.open(".ui.mms.conv.GroupMemberActivity", new Intent().putExtra(GroupMemberActivity.INTENT_CONV_ID, gid), Duration.ofSeconds(1));
        GridView grid = members.findViewById(R.id.gridview);
        // Three members and at least the remove cell.
        waitFor("the members are listed", () -> grid.getAdapter().getCount() >= 4);
        int remove = -1;
        // Looks for the remove cell by its id; remove stays -1 if no cell matches, and the last
        // match wins.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (GroupMemberActivity.DELETE_MEMBER_NUMBER.equals(((com.elvefen.faces.android.entity.nim.IItem) grid.getAdapter().getItem(i)).getItemId())) {
                remove = i;
            }
        }
        grid.performItemClick(null, remove, remove);
        Intent select = Shadows.shadowOf(members).getNextStartedActivity();
        Activity picker = StartScreens.open(select.getComponent().getClassName(), select, Duration.ofSeconds(1));
        android.widget.ListView list = ((android.app.ListActivity) picker).getListView();
        // At least two members to pick from, as me is not offered.
        waitFor("the members to pick from are listed", () -> list.getAdapter() != null && list.getAdapter().getCount() >= 2);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (bob.equals(((com.elvefen.faces.android.entity.nim.FriendProfile) list.getAdapter().getItem(i)).getPid())) {
                // Ticks bob's row with a freshly built row view.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        picker.findViewById(R.id.mms_add_newsession).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The server drops bob first; the app learns of it only through the push, waited on below.
        waitFor("bob is no longer in the group", () -> !server.store().group(gid).members.contains(bob));
        assertEquals(new HashSet<>(Arrays.asList(me, ann)), server.store().group(gid).members);
        waitForPushed("the app drops bob from the group", () -> !GroupManager.getInstance().getGroupMemberPidsByGid(gid).contains(bob));
        chat.restart().resume(); // back to the chat: its title and call button follow the removal
        waitFor("the chat's title counts two", () -> "hikers(2)".contentEquals(title.getText()));
        chat.get().findViewById(R.id.iv_dial).performClick();
        // The call dialog lists the members that can be called.
        android.widget.ListAdapter calls = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        // Only ann is left: bob was removed and me is not listed.
        assertEquals(1, calls.getCount());
        assertEquals(ann, ((java.util.Map<?, ?>) calls.getItem(0)).get("number"));
        chat.pause().stop().destroy(); // the user leaves the chat
        // After the chat is destroyed, a freshly opened manage screen must also reflect the
        // removal.
        java.util.List<String> shown = membersShown(gid);
        assertTrue(shown.contains(ann) && !shown.contains(bob));
    }

    @Test
    public void twoFriendsTickedInTheAddPickerAreInvitedToTheGroup() throws Exception {
        String ann = signUp();
        String bob = signUp();
        String carol = signUp();
        String dave = signUp();
        String me = signUp();
        String gid = makeAGroup(ann, bob, me);
        openThePushSocket();
        // carol and dave become friends in the app's local store only, which is enough for the add
        // picker to list them.
        for (String friend : new String[]{carol, dave}) {
            com.elvefen.faces.android.entity.nim.FriendProfile profile = new com.elvefen.faces.android.entity.nim.FriendProfile();
            profile.setPid(friend);
            profile.setName(friend.equals(carol) ? "Carol" : "Dave");
            profile.setFriendSetting(new com.elvefen.faces.android.entity.nim.FriendSetting(me, friend));
            com.elvefen.faces.android.manager.nim.NIMFriendManager.getInstance().addFriend(profile);
        }
        Activity manage = StartScreens.open(".ui.mms.conv.GroupManagerActivity", new Intent().putExtra("conv_id", gid), Duration.ofSeconds(1));
        GridView members = manage.findViewById(R.id.gridview);
        // Three members plus the invite cell at least.
        waitFor("the members and the Add cell are shown", () -> members.getAdapter().getCount() >= 4);
        // The invite cell is the last one.
        int invite = members.getAdapter().getCount() - 1;
        members.performItemClick(null, invite, invite);
        Intent pick = Shadows.shadowOf(manage).getNextStartedActivityForResult().intent;
        Activity picker = StartScreens.open(pick.getComponent().getClassName(), pick, Duration.ofSeconds(1));
        android.widget.ListView list = ((android.app.ListActivity) picker).getListView();
        waitFor("the friends are listed", () -> list.getAdapter() != null && list.getAdapter().getCount() >= 2);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            String pid = ((com.elvefen.faces.android.entity.nim.FriendProfile) list.getAdapter().getItem(i)).getPid();
            if (pid.equals(carol) || pid.equals(dave)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        picker.findViewById(R.id.mms_add_newsession).performClick();
        // The picker's result code and intent, read from its shadow, are handed to the manage
        // screen by hand.
        Shadows.shadowOf(manage).receiveResult(pick, Shadows.shadowOf(picker).getResultCode(), Shadows.shadowOf(picker).getResultIntent());
        waitFor("carol and dave are in the group", () -> server.store().group(gid).members.containsAll(Arrays.asList(carol, dave)));
        // The app's own group store updates only once the pushed frames are processed.
        waitForPushed("the app adds carol and dave to the group", () -> GroupManager.getInstance().getGroupMemberPidsByGid(gid).containsAll(Arrays.asList(carol, dave)));
        assertTrue(membersShown(gid).containsAll(Arrays.asList(ann, bob, carol, dave)));
    }

    @Test
    public void theAdminRenamesAGroupFromItsScreen() throws Exception {
        String ann = signUp();
        String bob = signUp();
        String me = signUp();
        String gid = makeAGroup(ann, bob, me);
        Activity manage = StartScreens.open(".ui.mms.conv.GroupManagerActivity", new Intent().putExtra("conv_id", gid), Duration.ofSeconds(1));
        manage.findViewById(R.id.layout_convname).performClick();
        // The rename screen started for a result by the manage screen.
        Intent rename = Shadows.shadowOf(manage).getNextStartedActivityForResult().intent;
        Activity name = StartScreens.open(rename.getComponent().getClassName(), rename, Duration.ofSeconds(1));
        ((EditText) name.findViewById(R.id.edittext)).setText("Trail Crew");
        name.findViewById(R.id.btn_ok).performClick();
        // Polled because the rename request goes to the server on another thread.
        waitFor("the server has the new name", () -> "Trail Crew".equals(server.store().group(gid).name));
    }

    @Test
    public void theAdminLeavingFromTheManageScreenPicksANewAdminFirst() throws Exception {
        String ann = signUp();
        String bob = signUp();
        String me = signUp();
        String gid = makeAGroup(ann, bob, me);
        Activity manage = StartScreens.open(".ui.mms.conv.GroupManagerActivity", new Intent().putExtra("conv_id", gid), Duration.ofSeconds(1));
        // Opens the leave confirmation dialog.
        manage.findViewById(R.id.quit).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AtomicReference<Intent> pick = new AtomicReference<>();
        // Consumes started activities until the member picker appears; it is recognised by its
        // class.
        waitFor("the server asks for a new admin and the member picker opens", () -> {
            org.robolectric.shadows.ShadowActivity.IntentForResult next = Shadows.shadowOf(manage).getNextStartedActivityForResult();
            if (next != null && SelectGroupMemberListActivity.class.getName().equals(next.intent.getComponent().getClassName())) {
                pick.set(next.intent);
            }
            return pick.get() != null;
        });
        // me is still a member while no new admin has been chosen.
        assertTrue(server.store().group(gid).members.contains(me));
        // The picker was opened in new-admin mode.
        assertTrue(pick.get().getBooleanExtra(SelectGroupMemberListActivity.INTENT_KEY_SELECT_NEW_ADMIN_FLAG, false));
        Shadows.shadowOf(manage).receiveResult(pick.get(), Activity.RESULT_OK,
                new Intent().putExtra(SelectGroupMemberListActivity.INTENT_KEY_SELECTED_USER_FREEPPIDS, ann)); // ann picked as the new admin
        // Both conditions checked in one poll: me has left and ann has become the owner.
        waitFor("I am no longer in the group, ann is its admin", () -> !server.store().group(gid).members.contains(me) && ann.equals(server.store().group(gid).owner));
        waitFor("the group's screen closes", manage::isFinishing);
        // The app's local conversation for the group is gone after the leave.
        assertTrue(MessageManager.getInstance().querySingleConv(gid, me) == null);
    }

    @Test
    public void leavingAGroupWhileAnotherGroupIsAskedForLeavesTheOtherGroupAlone() throws Exception {
        String ann = signUp();
        String me = signUp();
        // Both groups are made directly in the server's store with ann as maker and me as member.
        String hikers = server.store().addGroup(ann, "hikers", me);
        String cyclists = server.store().addGroup(ann, "cyclists", me);
        GroupManager.getInstance().requestGetGroupInfo(me, hikers, false);
        GroupManager.getInstance().requestGetGroupInfo(me, cyclists, false);
        // Both groups must be in the app's store before the leave, or the check below would pass
        // trivially.
        waitFor("both groups are stored", () -> GroupManager.getInstance().getCurrentGroups().keySet().containsAll(Arrays.asList(hikers, cyclists)));
        // Leaves without a callback.
        GroupManager.getInstance().requestLeave(hikers, null);
        GroupManager.getInstance().requestGetGroupInfo(me, cyclists, false); // asked for before the leave is answered
        waitFor("the left group is gone", () -> !GroupManager.getInstance().getCurrentGroups().containsKey(hikers));
        // The second group survives even though its info request was answered around the leave.
        assertTrue(GroupManager.getInstance().getCurrentGroups().containsKey(cyclists));
    }

    /** The joiner's own phone (signed up there, its token given) sends Join for the public group. */
    static void joinOnTheirPhone(GsonRegister joiner, String token, String gid) throws Exception {
        // Builds the Join request as another phone would send it, with that phone's uid and token
        // and tag 1, naming the group by its id.
        org.json.JSONObject body = new org.json.JSONObject().put("uid", joiner.getUid()).put("tok", token).put("req", new org.json.JSONObject()
                .put("type", "PFL").put("value", new org.json.JSONObject().put("tag", 1).put("pid", joiner.getPid())
                        .put("cmd", new org.json.JSONObject().put("type", "Join").put("value", new org.json.JSONObject().put("gid", gid)))));
        // Sent with the JDK's HttpURLConnection rather than the app's client, so nothing about the
        // app's own account is used.
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("https://" + server.host() + ":" + server.httpsPort() + "/rest/usr").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.getOutputStream().write(body.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        // Reads the whole answer; an error status makes getInputStream throw IOException instead
        // of failing the assertion.
        assertTrue(new String(c.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8).contains("Join.Success"));
    }

    /** The grid's cell of the given member, or -1. */
    static int cellOf(GridView grid, String pid) {
        // Looks through every cell, action cells included, by item id.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (pid.equals(((com.elvefen.faces.android.entity.nim.IItem) grid.getAdapter().getItem(i)).getItemId())) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void aJoinShowsAtOnceInTheOpenGroupChatAndItsSettings() throws Exception {
        GsonRegister carol = signUpOnAnotherPhone();
        // Read right after each registration, because the next registration writes its own token
        // over it.
        String carolsToken = Freepp.getConfig().getString("key.token", "");
        server.store().profile(carol.getPid()).addProperty("name", "Carol");
        GsonRegister dave = signUpOnAnotherPhone();
        String davesToken = Freepp.getConfig().getString("key.token", "");
        server.store().profile(dave.getPid()).addProperty("name", "Dave");
        String ann = signUp();
        String bob = signUp();
        String me = signUp();
        String gid = makeAGroup(ann, bob, me);
        // Made public in the server's store, so the raw Join requests are accepted.
        server.store().group(gid).isPublic = true;
        openThePushSocket();
        org.robolectric.android.controller.ActivityController<com.elvefen.faces.android.ui.mms.MsgListActivity> chat = Robolectric.buildActivity(
                com.elvefen.faces.android.ui.mms.MsgListActivity.class, new Intent().putExtra("conv_id", gid)).setup();
        joinOnTheirPhone(carol, carolsToken, gid);
        // The join message comes to the open chat only through the push, so the frames are
        // processed while waiting.
        waitForPushed("the open chat tells that carol joined", () -> StartScreens.visibleTexts(chat.get()).contains("Carol joined the group"));
        android.widget.TextView title = chat.get().findViewById(R.id.title);
        waitFor("the chat's title counts carol", () -> "hikers(4)".equals(title.getText().toString()));
        chat.pause().stop(); // the settings open over the chat
        Activity settings = StartScreens.open(".ui.mms.conv.GroupManagerActivity", new Intent().putExtra("conv_id", gid), Duration.ofSeconds(1));
        GridView grid = settings.findViewById(R.id.gridview);
        joinOnTheirPhone(dave, davesToken, gid);
        // The settings screen, opened over the chat, must show dave's cell once his join is
        // pushed.
        waitForPushed("the open settings show dave", () -> cellOf(grid, dave.getPid()) >= 0);
        chat.restart().resume(); // back to the chat: dave joined while it was hidden
        // The hidden chat must pick up dave's join when it is shown again.
        waitFor("the chat tells that dave joined", () -> StartScreens.visibleTexts(chat.get()).contains("Dave joined the group"));
        waitFor("the chat's title counts dave", () -> "hikers(5)".equals(title.getText().toString()));
    }

    @Test
    public void aMemberWhoIsNoFriendOpensAPageWithTheirName() throws Exception {
        // Registered without being stored on this device, so bob is no friend and the app has only
        // the server's profile for him.
        String bob = signUpOnAnotherPhone().getPid();
        server.store().profile(bob).addProperty("name", "Bob");
        String ann = signUp();
        String me = signUp();
        String gid = makeAGroup(ann, bob, me);
        Activity settings = StartScreens.open(".ui.mms.conv.GroupManagerActivity", new Intent().putExtra("conv_id", gid), Duration.ofSeconds(1));
        GridView members = settings.findViewById(R.id.gridview);
        waitFor("bob's cell is shown", () -> cellOf(members, bob) >= 0);
        // The position is the cell of bob; the id argument is not used to find him.
        members.performItemClick(null, cellOf(members, bob), 0);
        Intent page = Shadows.shadowOf(settings).getNextStartedActivity();
        Activity info = StartScreens.open(page.getComponent().getClassName(), page, Duration.ofSeconds(1));
        assertTrue(StartScreens.visibleTexts(info).contains("Bob"));
    }

    /** The group chat's attach panel, opened from its send button (nothing typed); the panel's cells. */
    static GridView openThePanel(Activity chat) {
        // With nothing typed, the send button opens the attach panel.
        chat.findViewById(R.id.btn_send).performClick();
        // Runs the posted UI work so the panel's cells exist.
        ShadowLooper.idleMainLooper();
        return chat.findViewById(R.id.showview);
    }

    /** The panel's cell with the given label, or -1. */
    static int cellLabelled(GridView cells, String label) {
        for (int i = 0; i < cells.getAdapter().getCount(); i++) {
            // Each cell's item is a map; its itemtext entry holds the label.
            if (label.equals(((java.util.Map<?, ?>) cells.getAdapter().getItem(i)).get("itemtext"))) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void theGroupCallCellOpensThePickerThatHandsTheCallToTheEngine() throws Exception {
        String ann = signUp();
        String bob = signUp();
        String me = signUp();
        String gid = makeAGroup(ann, bob, me);
        ActivityController<MsgListActivity> opened = Robolectric.buildActivity(
                MsgListActivity.class, new Intent().putExtra("conv_id", gid)).setup();
        Activity chat = opened.get();
        GridView cells = openThePanel(chat);
        // Looks up the group-call cell by its label string.
        int call = cellLabelled(cells, chat.getString(R.string.STRID_050_157));
        assertTrue("the panel offers a group call", call >= 0);
        cells.performItemClick(null, call, call);
        Intent pick = Shadows.shadowOf(chat).getNextStartedActivity();
        opened.pause().stop(); // the picker opens over the chat
        Activity picker = StartScreens.open(pick.getComponent().getClassName(), pick, Duration.ofSeconds(1));
        android.widget.ListView list = picker.findViewById(R.id.list);
        // Exactly the two other members, ann and bob; me is not listed.
        waitFor("ann and bob are listed", () -> list.getAdapter().getCount() == 2);
        picker.findViewById(R.id.mms_add_newsession).performClick();
        // Pressed with nothing ticked, the button shows an alert instead of calling.
        assertEquals("Select at least one member.", ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // Ticks both listed members.
        for (int i = 0; i < 2; i++) {
            list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        }
        picker.findViewById(R.id.mms_add_newsession).performClick();
        waitFor("the call is handed to the engine as a group call", () -> com.elvefen.faces.android.call.CurrentCall.getCallType() == 3);
        // Hangs up every call so none is left running into the next test.
        com.quarovex.freeppsdk.FreeppSDK.getInstance().hangupCallAll();
        opened.destroy();
    }

    @Test
    public void aGroupWithAPairedCameraOffersSnapshotAndLive() throws Exception {
        String ann = signUp();
        String me = signUp();
        openThePushSocket();
        // The server pairs a camera device with me and pushes it to the app.
        assertTrue(server.push().pairDevice(me, "D-7", "porch-cam", "camera", DeviceManager.RobotModel.MODEL_ZMER, "cam-7"));
        // Waits for both the device and its main robot, because the robot's id is needed below.
        waitForPushed("the camera is stored", () -> DeviceManager.getInstance().getDevice("D-7") != null
                && DeviceManager.getInstance().getDevice("D-7").getMainRobot() != null);
        // The camera's robot id is used as a group member.
        String camera = DeviceManager.getInstance().getDevice("D-7").getMainRobot().getRid();
        String gid = makeAGroup(ann, camera, me);
        ActivityController<MsgListActivity> opened = Robolectric.buildActivity(
                MsgListActivity.class, new Intent().putExtra("conv_id", gid)).setup();
        MsgListActivity chat = opened.get();
        GridView cells = openThePanel(chat);
        int snapshot = cellLabelled(cells, chat.getString(R.string.STRID_055_060));
        int live = cellLabelled(cells, chat.getString(R.string.STRID_055_058));
        assertTrue("the panel offers Snapshot and Live", snapshot >= 0 && live >= 0);
        cells.performItemClick(null, snapshot, snapshot);
        // Polls the server's command log for the robot until one command's value names the
        // Snapshot property.
        waitFor("the camera's robot gets the snapshot command", () -> server.store().commandsFor(camera).stream()
                .anyMatch(c -> "Snapshot".equals(c.getAsJsonObject("cmd").getAsJsonObject("value").get("prop").getAsString())));
        cells.performItemClick(null, live, live);
        ShadowLooper.idleMainLooper();
        // Live puts the player fragment into the chat's layout.
        android.support.v4.app.Fragment player = chat.getSupportFragmentManager().findFragmentById(R.id.layout_player_fragment);
        assertTrue(player instanceof com.elvefen.faces.android.ui.mms.LePlayerFragment);
        android.widget.ImageView volume = player.getView().findViewById(R.id.iv_volume);
        // Image shown before the click, compared by pixels after it.
        android.graphics.Bitmap on = ((android.graphics.drawable.BitmapDrawable) volume.getDrawable()).getBitmap();
        volume.performClick();
        assertFalse("muted, the volume button shows another image", on.sameAs(((android.graphics.drawable.BitmapDrawable) volume.getDrawable()).getBitmap()));
        AtomicReference<Throwable> thrown = new AtomicReference<>();
        Thread.UncaughtExceptionHandler device = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.set(e)); // on a phone a throw on any thread ends the app
        try {
            for (int tap = 0; tap < 3; tap++) { // the stand-in's player cannot record: it fails, and is tried again
                player.getView().findViewById(R.id.iv_record).performClick();
            }
            player.getView().findViewById(R.id.iv_close).performClick();
            ShadowLooper.idleMainLooper();
            Thread.sleep(1500); // the record counter ticks each second
            // No thread may have thrown while recording failed and the player closed.
            assertEquals(null, thrown.get());
        } finally {
            // Restores the default handler even if the assertion fails.
            Thread.setDefaultUncaughtExceptionHandler(device);
        }
        opened.pause().stop().destroy();
    }

    /** The joiner's phone scans the group's code and joins it from the join screen; the group chat opens. */
    static void joinByQrCode(String gid, String joiner) throws Exception {
        // Opens the join screen with the scanned group's id and name, as if its code had been
        // read.
        Activity join = StartScreens.open(".ui.becomes.QrCodeAddGroupActivity", new Intent().putExtra("number", "3")
                .putExtra("name", "hikers").putExtra("result", gid).putExtra("exist", false), Duration.ofSeconds(1));
        java.util.concurrent.atomic.AtomicBoolean scanned = new java.util.concurrent.atomic.AtomicBoolean();
        // Records whether any NIM_GROUP_TOPIC event with that what value arrives; once true it
        // stays true, and the callback returns false.
        android.os.Handler.Callback scanner = msg -> { scanned.compareAndSet(false, msg.what == 9150018); return false; };
        com.elvefen.faces.android.manager.impl.UiEventCenter.subscribe("NIM_GROUP_TOPIC", scanner);
        // The look-up is sent while the join screen is open, so the screen receives its answer.
        GroupManager.getInstance().requestGetGroupInfoQrCode(joiner, gid, false, null); // the scanner's look-up answers while the join screen is open
        waitFor("the scanned group's facts arrive", scanned::get);
        // Unsubscribed once the answer is seen, so the callback does not outlive this helper.
        com.elvefen.faces.android.manager.impl.UiEventCenter.unSubscribe("NIM_GROUP_TOPIC", scanner);
        // Presses the join button on the join screen.
        join.findViewById(R.id.iv_qrcode_add).performClick();
        waitFor("the joiner is in the group", () -> server.store().group(gid).members.contains(joiner));
        // Drains started activities until the group chat opens; other starts are consumed.
        waitFor("the group chat opens", () -> {
            Intent next = Shadows.shadowOf(join).getNextStartedActivity();
            return next != null && gid.equals(next.getStringExtra(NavigatorBroadcast.KEY_NAVI_CONVERSATION_ID));
        });
    }

    @Test
    public void aGroupIsJoinedFromItsQrCodeAndLeft() throws Exception {
        String ann = signUp();
        String bob = signUp();
        String gid = server.store().addGroup(ann, "hikers", bob); // made on ann's phone: this one knows none of its members
        server.store().group(gid).isPublic = true;
        // Registered last so far, so the push socket below belongs to carol.
        String carol = signUp(); // scans the group's code on her phone
        openThePushSocket();
        joinByQrCode(gid, carol);
        // Both the members and the chat must be stored from the pushed frames.
        waitForPushed("carol's phone stores the group's members and its chat", () -> GroupManager.getInstance().getGroupMemberPidsByGid(gid).containsAll(Arrays.asList(ann, bob))
                && MessageManager.getInstance().querySingleConv(gid, carol) != null);
        assertTrue(membersShown(gid).containsAll(Arrays.asList(ann, bob)));
        // Registering dave makes him the app's current account, so the manage screen below acts
        // for him.
        String dave = signUp(); // scans it after her, while carol's phone is online
        joinByQrCode(gid, dave);
        // carol's stored history must hold a join event message naming dave.
        waitForPushed("carol's chat tells that dave came", () -> MessageManager.getInstance().queryHistoryMmsList(gid, carol, null, 0, 20, "").stream()
                .map(m -> (com.elvefen.faces.android.entity.nim.BaseMessage) m).anyMatch(m -> "event/join".equals(m.getMime()) && dave.equals(m.getAnotherProfileId())));
        Activity manage = StartScreens.open(".ui.mms.conv.GroupManagerActivity", new Intent().putExtra("conv_id", gid), Duration.ofSeconds(1));
        // dave leaves; as he is not the admin, no new-admin picker is expected.
        manage.findViewById(R.id.quit).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("dave is no longer in the group", () -> !server.store().group(gid).members.contains(dave));
        waitFor("the group's screen closes", manage::isFinishing);
    }
}
