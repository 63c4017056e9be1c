package com.elvefen.faces.android.ui.mms.makefriend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.config.ConfigKey;
import com.elvefen.faces.android.config.DaemonConfig;
import com.elvefen.faces.android.push.service.WebSocketOperator;
import com.elvefen.faces.android.manager.CallManager;
import com.elvefen.faces.android.start.StartScreens;
import com.elvefen.faces.android.system.DaemonService;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.system.FreeppBroadcastProcessService;
import com.elvefen.faces.android.ui.contact.ServerSession;
import com.elvefen.faces.android.ui.mms.conv.GroupChatTest;
import com.elvefen.faces.standin.backend.BackendServer;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketFactory;

import org.json.JSONObject;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * A random video call from the Square tab ("Meet new friends") through the stand-in server and the engine
 * stand-in, with a stranger, Sami from Sweden, whose phone is a push socket and commands of his own.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS talks to the stand-in
public class RandomCallTest {
    /**
     * Shared by all tests: started in startServer and stopped only in stopServer.
     */
    private static BackendServer server;
    /**
     * Filled by the socket listener's thread and drained on the test thread by strangerIsPushed;
     * the blocking queue makes that handoff thread-safe.
     */
    private final BlockingQueue<JSONObject> strangersFrames = new LinkedBlockingQueue<>();
    /**
     * The index order is fixed: 0 uid, 1 pid, 2 cid, 3 token, as the push URL and the command body
     * read them.
     */
    private String[] stranger; // uid, pid, cid, token
    private WebSocket strangersPhone;
    /**
     * My pid from the second sign-up; strangerSignals addresses its signals to it.
     */
    private String me;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new BackendServer().start();
        server.trustItInThisJvm();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void strangerAndMe() throws Exception {
        // before any class that reads the setting when it loads (HttpApi.ROOT_REQUEST, which the random screen posts to)
        Freepp.getConfig().put(ConfigKey.KEY_HTTP_HOST, server.host());
        Freepp.getConfig().put(ConfigKey.KEY_HTTP_PORT, server.httpsPort());
        ServerSession.unsubscribeTheLastTestsScreens();
        GroupChatTest.pointTheAppAt(server);
        // The first sign-up leaves the stranger's ids in the app's config, so they are read right
        // here, before the second sign-up replaces them with mine.
        String pid = GroupChatTest.signUp();
        stranger = new String[] {Freepp.getConfig().getString("key.user.id", ""), pid,
                Freepp.getConfig().getString("key.client.id", ""), Freepp.getConfig().getString("key.token", "")};
        // Path /msg/uid/cid/token with a 10000 ms connect timeout.
        strangersPhone = new WebSocketFactory().createSocket("wss://" + server.host() + ":" + server.push().getPort()
                + "/msg/" + stranger[0] + "/" + stranger[2] + "/" + stranger[3], 10000);
        // The listener is added before connect so that no frame pushed at once is lost.
        strangersPhone.addListener(new WebSocketAdapter() {
            @Override
            public void onTextMessage(WebSocket websocket, String text) throws Exception {
                strangersFrames.add(new JSONObject(text));
            }
        });
        strangersPhone.connect();
        // The name and country that connectedWithSami later expects on my screen.
        strangerCommands("SetProfile", new JSONObject().put("setting", new JSONObject().put("name", "Sami").put("country", "Sweden")));
        // From here on the config's user id and token are mine, which the daemon setup and the
        // online check below rely on.
        me = GroupChatTest.signUp();
        // my push socket, as GroupChatTest.openThePushSocket opens it, waited for as long as a busy machine takes. The connect
        // the app began itself at the log-in ends first: stopped mid-handshake it still opened with no listener (the stop
        // dropped it), and the server pushed my RandomRinging into that socket, which nobody read
        until("the app's own connect ends", () -> !GroupChatTest.theAppIsConnecting());
        // Stops the app's socket service, then registers the daemon's binder so the bind done by
        // restartAndBindDaemonService reaches this daemon instance.
        WebSocketOperator.stopWebSocketService();
        DaemonService daemon = Robolectric.setupService(DaemonService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), DaemonService.class), daemon.onBind(new Intent()));
        WebSocketOperator.restartAndBindDaemonService();
        // The daemon keeps its own config; ttl falls back to 0 when none was stored.
        for (String key : new String[] {"key.user.id", "key.token"}) DaemonConfig.getInstance().put(key, Freepp.getConfig().getString(key, ""));
        DaemonConfig.getInstance().put("key.ttl", Freepp.getConfig().getLong("key.ttl", 0L));
        // Each poll sends the daemon a ping, and until pumps the app between polls, until the
        // server sees me online and the socket the app reads is open.
        until("my push socket opens", () -> {
            daemon.onStartCommand(new Intent("com.quarovex.freeppmobile.android.pingService.ping"), 0, 1);
            return server.push().isOnline(Freepp.getConfig().getString("key.user.id", "")) && GroupChatTest.pushSocket().isWebSocketOpen(); // one the app reads
        });
        // 30000 ms, so that no match in the tests times out unless a test lowers it.
        server.store().setRandomCallTimeout(30000); // a while the matches here take far less than
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
    }

    @After
    public void letTheAppsAnswersFinish() throws Exception {
        // Drops the stranger's socket so the next test's setup opens a fresh one.
        strangersPhone.disconnect();
        ServerSession.letTheAppsAnswersFinish();
    }

    /** A command of the stranger's phone, with his token. */
    private void strangerCommands(String type, JSONObject value) throws Exception {
        // The nesting is uid, tok, then a SIG request whose value carries cid, tag 1, pid and cmd
        // {type, value}; the server must answer 200.
        JSONObject body = new JSONObject().put("uid", stranger[0]).put("tok", stranger[3]).put("req", new JSONObject().put("type", "SIG")
                .put("value", new JSONObject().put("cid", stranger[2]).put("tag", 1).put("pid", stranger[1])
                        .put("cmd", new JSONObject().put("type", type).put("value", value))));
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(
                "https://" + server.host() + ":" + server.httpsPort() + "/rest/usr").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        assertEquals(200, c.getResponseCode());
        // Reading and closing the response stream finishes the exchange.
        c.getInputStream().close();
    }

    /** The stranger's phone sends me a call signal. */
    private void strangerSignals(String type, JSONObject value) {
        // Sent on the push socket as a TxSignal aimed at my pid with tag 3; value is placed
        // through its toString, so it must already be a JSON object.
        strangersPhone.sendText("{\"type\":\"SIG\",\"value\":{\"evt\":{\"type\":\"TxSignal\",\"value\":{\"sig\":{\"sig\":{\"tag\":3,\"pid\":\""
                + me + "\",\"event\":{\"type\":\"" + type + "\",\"value\":" + value + "}}}}}}}");
    }

    /** Runs my phone (its main looper, and the frames its push socket took handed to its broadcast service) until the condition holds. */
    private static void until(String what, BooleanSupplier done) throws Exception {
        // Deadline of 60 s; each round sleeps 20 ms of real time and also moves the app's looper
        // on by 20 ms.
        long end = System.currentTimeMillis() + 60000; // a busy machine
        // Reflection makes onHandleIntent callable so that started service intents run at once on
        // the test thread.
        java.lang.reflect.Method work = FreeppBroadcastProcessService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        work.setAccessible(true);
        while (!done.getAsBoolean()) {
            // The condition is checked before the deadline, so a condition that already holds
            // never fails here.
            assertTrue("timed out waiting: " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS); // the app's clock moves on, as on a device
            // Drains every started service; only broadcast service intents run, each in a newly
            // created service, and all others are discarded.
            for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                if (started.getComponent() != null && FreeppBroadcastProcessService.class.getName().equals(started.getComponent().getClassName())) {
                    work.invoke(Robolectric.buildIntentService(FreeppBroadcastProcessService.class, started).create().get(), started);
                }
            }
        }
    }

    /** The value of the next event of the given type pushed to the stranger's phone (the others passed over). */
    private JSONObject strangerIsPushed(String type) throws Exception {
        // A one-element array lets the lambda hand back the match.
        JSONObject[] found = {null};
        until("the stranger's phone is pushed " + type, () -> {
            // Polling stops at the first match, so later frames stay queued for the next call;
            // frames before the match are dropped.
            for (JSONObject frame; found[0] == null && (frame = strangersFrames.poll()) != null; ) {
                JSONObject evt = frame.optJSONObject("value").optJSONObject("evt");
                JSONObject sig = evt.optJSONObject("value").optJSONObject("sig");
                // Relayed signals such as Cancel nest their event in value.sig.sig.event;
                // otherwise evt itself is taken, as for RandomRinging.
                JSONObject event = sig != null && sig.has("sig") ? sig.optJSONObject("sig").optJSONObject("event") : evt;
                if (type.equals(event.optString("type"))) found[0] = event;
                else if (type.startsWith("Random") && event.optString("type").startsWith("Random")) found[0] = event; // a match's other outcome fails
            }
            return found[0] != null;
        });
        assertEquals(type, found[0].getString("type"));
        return found[0].getJSONObject("value");
    }

    /** Square tab -> Meet new friends: the random call screen, which applies for a match. */
    private static ActivityController<? extends Activity> openTheRandomScreen() throws Exception {
        // Draining whatever the square started by itself leaves the random screen as the next
        // started intent.
        Activity square = StartScreens.open(".ui.SquareActivity", null, Duration.ZERO);
        while (StartScreens.nextStartedActivityIntent() != null) {
            // what the square started on its own
        }
        square.findViewById(R.id.rl_call_video).performClick();
        Intent random = StartScreens.nextStartedActivityIntent();
        // The class is taken from the intent, and setup drives the screen through create, start
        // and resume.
        return Robolectric.buildActivity(Class.forName(random.getComponent().getClassName()).asSubclass(Activity.class), random).setup();
    }

    /** The system ends a screen that finished (its subscriptions with it: else it applies again on a later timeout). */
    private static void ended(ActivityController<? extends Activity> screen) {
        // Only a screen that called finish passes; destroying it ends its subscriptions.
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
    }

    /** My random screen shows the stranger's video, his name and country. */
    private static void connectedWithSami(Activity screen) throws Exception {
        // The searching layout becomes GONE only when the call connects.
        until("the random call connects", () -> screen.findViewById(R.id.ll_serach).getVisibility() == View.GONE);
        assertEquals(CallManager.CallState.RANDOM_VIDEO, CallManager.getInstance().getCurrentCallState());
        assertEquals("Sami", ((TextView) screen.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("Sweden", ((TextView) screen.findViewById(R.id.tv_random_country)).getText().toString());
    }

    private static void hangUp(ActivityController<? extends Activity> screen) {
        // The click sets the state to IDLE synchronously, so it is asserted without waiting.
        screen.get().findViewById(R.id.iv_hangup).performClick();
        assertEquals(CallManager.CallState.IDLE, CallManager.getInstance().getCurrentCallState());
        ended(screen);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void aMatchedStrangerConnectsOnTheRandomScreenAsCallerAndAsCallee() throws Exception {
        ActivityController<? extends Activity> screen = openTheRandomScreen();
        // Waiting until the server holds me in the queue fixes the order that decides the roles.
        until("my phone waits for a match", () -> server.store().waitsForRandomCall(me));
        strangerCommands("ApplyRandomCall", new JSONObject());
        assertEquals("Callee", strangerIsPushed("RandomRinging").getString("role"));
        connectedWithSami(screen.get());
        // a phone shows the stranger's picture, name and country and the call's controls whole
        assertEquals(new ArrayList<String>(), StartScreens.unseenViews(screen.get()));
        hangUp(screen);

        // the stranger waits first: my phone is the callee
        strangerCommands("ApplyRandomCall", new JSONObject());
        // The screen is opened only after the stranger is queued, so my application is the second
        // one.
        screen = openTheRandomScreen();
        assertEquals("Caller", strangerIsPushed("RandomRinging").getString("role"));
        connectedWithSami(screen.get());
        hangUp(screen);
    }

    @Test
    public void hangingUpARandomCallEndsItOnBothPhones() throws Exception {
        ActivityController<? extends Activity> screen = openTheRandomScreen();
        until("my phone waits for a match", () -> server.store().waitsForRandomCall(me));
        strangerCommands("ApplyRandomCall", new JSONObject());
        // Kept so the stranger's Cancel names this call.
        String callId = strangerIsPushed("RandomRinging").getString("callId");
        connectedWithSami(screen.get());
        // the stranger hangs up: my phone leaves the call and searches again
        strangerSignals("Cancel", new JSONObject().put("callId", callId).put("info",
                new JSONObject().put("type", "RCL").put("callid", callId).put("calltype", "2")));
        // After the stranger's cancel, my screen applies again without being reopened.
        until("my phone searches again", () -> server.store().waitsForRandomCall(me));
        assertEquals(CallManager.CallState.IDLE, CallManager.getInstance().getCurrentCallState());
        // Eleven seconds cover two 5 s refresh ticks; the search text must still read as searching
        // afterwards.
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS); // the screen's signal refresh (every 5 s) runs on while it searches
        assertEquals(screen.get().getString(R.string.STRID_000_085), ((TextView) screen.get().findViewById(R.id.tv_search)).getText().toString());

        // matched again, I hang up: the stranger's phone is told
        strangerCommands("ApplyRandomCall", new JSONObject());
        // The second match happens on the same screen.
        String second = strangerIsPushed("RandomRinging").getString("callId");
        connectedWithSami(screen.get());
        hangUp(screen);
        // My hang-up reaches the stranger as a Cancel carrying the second call's id and type RCL.
        JSONObject end = strangerIsPushed("Cancel");
        assertEquals(second, end.getString("callId"));
        assertEquals("RCL", end.getJSONObject("info").getString("type"));
    }

    @Test
    public void aLoneApplicantIsToldOfTheTimeoutAndAppliesAgain() throws Exception {
        // A 1000 ms timeout, so my lone application times out quickly.
        server.store().setRandomCallTimeout(1000);
        ActivityController<? extends Activity> screen = openTheRandomScreen();
        TextView search = screen.get().findViewById(R.id.tv_search);
        until("my phone is told nobody came", () -> screen.get().getString(R.string.STRID_000_086).contentEquals(search.getText()));
        // Set back before the stranger applies so his application is not timed out before it is
        // matched.
        server.store().setRandomCallTimeout(30000);
        strangerCommands("ApplyRandomCall", new JSONObject());
        // fromPid being me shows that my screen applied again after the timeout.
        assertEquals(me, strangerIsPushed("RandomRinging").getString("fromPid"));
        connectedWithSami(screen.get());
        hangUp(screen);
    }

    @Test
    public void cancellingWhileSearchingLeavesTheQueue() throws Exception {
        // At 2000 ms the stranger's lone wait ends in RandomCallTimeout well within until's 60 s.
        server.store().setRandomCallTimeout(2000);
        ActivityController<? extends Activity> screen = openTheRandomScreen();
        until("my phone waits for a match", () -> server.store().waitsForRandomCall(me));
        screen.get().findViewById(R.id.tv_vide_cancel).performClick();
        ended(screen);
        until("my phone leaves the queue", () -> !server.store().waitsForRandomCall(me));
        // the stranger applying now waits alone until told that nobody came: he is not matched with me
        strangerCommands("ApplyRandomCall", new JSONObject());
        strangerIsPushed("RandomCallTimeout");
    }
}
