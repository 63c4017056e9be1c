/*
 * Runs the app's real HTTP command classes against a local BackendServer that is started once for
 * the class, and checks each command family's answer. Before each test the shared HTTP client gets
 * a JDK TLS socket factory that trusts the server, and HttpUtil is pointed at the server's host
 * and HTTPS port. send() executes a command and waits on NIMHttpCallbackManager for the answer
 * with a given api type, turning the Robolectric main looper meanwhile. signUp and logIn build
 * accounts through Register, Activate and GetToken, which leaves the uid, token and TTL in
 * Freepp's config for the later commands. The server's store and the number counter persist across
 * tests, so every test signs up fresh numbers.
 */
package com.elvefen.faces.android.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.elvefen.faces.android.bean.getUrl.GetUrlFiltersResponseBean;
import com.elvefen.faces.android.entity.moment.Moment;
import com.elvefen.faces.android.entity.nim.MessageOfText;
import com.elvefen.faces.android.entity.nim.Group;
import com.elvefen.faces.android.http.command.AcceptInvitation;
import com.elvefen.faces.android.http.command.Activate;
import com.elvefen.faces.android.http.command.AddFriend;
import com.elvefen.faces.android.http.command.Command;
import com.elvefen.faces.android.http.command.CreateGroup;
import com.elvefen.faces.android.http.command.CreateMoment;
import com.elvefen.faces.android.http.command.GetDeviceList;
import com.elvefen.faces.android.http.command.GetFriendList;
import com.elvefen.faces.android.http.command.GetGroupMember;
import com.elvefen.faces.android.http.command.GetInvitations;
import com.elvefen.faces.android.http.command.GetMsgs;
import com.elvefen.faces.android.http.command.GetProfile;
import com.elvefen.faces.android.http.command.GetStickerPkgList;
import com.elvefen.faces.android.http.command.GetTimeline;
import com.elvefen.faces.android.http.command.GetToken;
import com.elvefen.faces.android.http.command.GetUrlFilters;
import com.elvefen.faces.android.http.command.Register;
import com.elvefen.faces.android.http.command.RevokeToken;
import com.elvefen.faces.android.http.command.SendMsg;
import com.elvefen.faces.android.http.object.ID;
import com.elvefen.faces.android.http.result.GsonRegister;
import com.elvefen.faces.android.config.CommonConfig;
import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.manager.impl.UiEventTopic;
import com.elvefen.faces.android.manager.impl.UpgradeManager;
import com.elvefen.faces.android.push.message.Msg;
import com.elvefen.faces.android.push.message.PushMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.standin.backend.BackendServer;
import com.google.gson.Gson;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/** Each command family of the app round-trips with the stand-in backend on localhost. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS talks to the stand-in
public class BackendRoundTripTest {
    /**
     * Shared by all tests: it is started in startServer and stopped in stopServer, so its store
     * keeps every account made anywhere in the class.
     */
    private static BackendServer server;
    /**
     * Suffix counter for phone numbers. signUp and the refusal test post-increment it, so numbers
     * - 1 is the last number used and numbers - 2 is the one before it.
     */
    private static int numbers = 100;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new BackendServer().start();
        server.trustItInThisJvm();
    }

    @After
    public void letTheAppsAnswersFinish() throws Exception {
        com.elvefen.faces.android.ui.contact.ServerSession.letTheAppsAnswersFinish();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void pointTheAppAtIt() throws Exception {
        // This runs before the host and port are set, so the first command of every test already
        // goes through the JDK socket factory.
        useTheJdksTls();
        // a device has an ANDROID_ID; the client id is made from it
        Settings.Secure.putString(Freepp.context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // Host and port are set again for every test, which also undoes
        // aServerThatCannotBeReachedIsAConnectionFailure pointing the port at a closed socket.
        HttpUtil.setCurrentHttpHost(server.host());
        HttpUtil.setCurrentPort(server.httpsPort());
    }

    /**
     * Earlier Robolectric tests in this JVM may have put Conscrypt first and made the app's shared
     * HTTP client with it: use the JDK's TLS (which trusts the stand-in) for the https scheme.
     */
    static void useTheJdksTls() throws Exception {
        java.security.KeyStore trusted = java.security.KeyStore.getInstance("PKCS12");
        // This needs the javax.net.ssl.trustStore and trustStorePassword system properties, and
        // the store must be PKCS12. If either property is unset, getProperty returns null and this
        // line throws before any command is sent.
        char[] pass = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        try (java.io.InputStream in = new java.io.FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            trusted.load(in, pass);
        }
        // Naming the SunJSSE provider keeps the trust manager and context from coming from
        // whichever provider is first in the list, such as Conscrypt.
        javax.net.ssl.TrustManagerFactory tmf = javax.net.ssl.TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        tmf.init(trusted);
        javax.net.ssl.SSLContext tls = javax.net.ssl.SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(null, tmf.getTrustManagers(), null);
        // Registering "https" replaces that scheme in the shared client's registry. 443 is only
        // the scheme's default port, used when a request names none.
        HttpUtil.getHttpClient().getConnectionManager().getSchemeRegistry().register(
                new org.apache.http.conn.scheme.Scheme("https", new org.apache.http.conn.ssl.SSLSocketFactory(tls.getSocketFactory()), 443));
    }

    /** Runs a command as CommandManager does and waits for the answer with the given api type. */
    static NIMReqResponse send(Command command, int apiType) throws Exception {
        // A one-count latch, released by the first matching answer.
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicReference<NIMReqResponse> answer = new AtomicReference<>();
        NIMHttpCallbackListener listener = response -> {
            // An answer matches when its request id equals the api type. compareAndSet keeps only
            // the first match, so a later answer of the same type can neither overwrite it nor
            // count the latch down again.
            if (response.getRequestId() == apiType && answer.compareAndSet(null, response)) {
                done.countDown();
            }
        };
        // The listener is registered before execute, so an answer that arrives quickly is not
        // missed.
        NIMHttpCallbackManager.getInstance().registListener(listener);
        try {
            command.execute();
            // sequences go on from the main thread's answers: keep its looper turning
            long end = System.currentTimeMillis() + 15000;
            // Waits at most about 15 s in 20 ms slices and idles the main looper between slices,
            // so that work the answers post to the main thread runs.
            while (!done.await(20, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper();
            }
            // A timeout fails here, with the command's type in the message, instead of returning
            // null.
            assertTrue("no answer to " + command.getType(), done.getCount() == 0);
        } finally {
            // Unregistering in finally keeps a failed test's listener from catching later tests'
            // answers. The last idle runs whatever main-thread work the answer queued.
            NIMHttpCallbackManager.getInstance().unRegistListener(listener);
            ShadowLooper.idleMainLooper();
        }
        return answer.get();
    }

    static NIMReqResponse send(Command command) throws Exception {
        // Most commands are awaited under their own api type. logIn passes a different one.
        return send(command, command.getApiType());
    }

    static JSONObject value(NIMReqResponse response) throws Exception {
        // Parses the result's value string, and throws if that value is not a JSON object.
        return new JSONObject(response.getResult().getValue());
    }

    /** Registers and activates a new number, logs in with it and returns its profile id. */
    static String signUp() throws Exception {
        // Each call takes the next counter value, so the server has never seen the number.
        String number = "+8869120" + (numbers++);
        NIMReqResponse registered = send(new Register(new ID("mobile", number), "abcd1234"));
        assertEquals("Register.Success", registered.getResult().getType());
        // The register answer's value carries the uid, the pid and the activation info, read here
        // with Gson.
        GsonRegister reg = new Gson().fromJson(registered.getResult().getValue(), GsonRegister.class);
        assertEquals("Activate.Success", send(new Activate(reg.getActInfo().getInfo(), reg.getUid())).getResult().getType());
        // The uid is stored before logIn. urlFiltersAreTheAccountsStoredOnes later reads it back
        // as the account's key.
        Freepp.getConfig().put("key.user.id", reg.getUid());
        logIn(number);
        return reg.getPid();
    }

    static void logIn(String number) throws Exception {
        // GetToken's answer is awaited under 10107 rather than command.getApiType(). The next
        // check requires the stored key.ttl, in seconds, to lie in the future.
        assertEquals("RequestToken.Success", send(new GetToken(number, "abcd1234"), 10107).getResult().getType());
        assertTrue(Freepp.getConfig().getLong("key.ttl", 0) > System.currentTimeMillis() / 1000);
    }

    @Test
    public void aNumberRegistersActivatesAndGetsAToken() throws Exception {
        String pid = signUp();
        assertFalse(Freepp.getConfig().getString("key.token", "").isEmpty());
        NIMReqResponse profile = send(new GetProfile(pid));
        assertEquals("GetProfile.Success", profile.getResult().getType());
        assertEquals(pid, value(profile).getJSONObject("profile").getString("pid"));
    }

    @Test
    public void aRegistrationWithoutAPasswordIsRefused() throws Exception {
        String number = "+8869120" + (numbers++);
        // The password is empty.
        NIMReqResponse refused = send(new Register(new ID("mobile", number), ""));
        assertEquals(HttpResultType.REGISTER_INVALID_PASSWORD, refused.getResult().getType());
        // A refused registration leaves no account for that number in the server's store.
        assertEquals(null, server.store().accountOf("mobile", number));
    }

    @Test
    public void aRevokedTokenNoLongerServesUntilTheNextLogIn() throws Exception {
        String pid = signUp();
        // numbers - 1 is the number that signUp just used.
        String number = "+8869120" + (numbers - 1);
        assertEquals("RevokeToken.Success", send(new RevokeToken()).getResult().getType());
        // With the token revoked, the answer carries an empty result type, as aBadTokenIsRefused
        // also shows.
        assertEquals("", send(new GetProfile(pid)).getResult().getType());
        logIn(number);
        assertEquals("GetProfile.Success", send(new GetProfile(pid)).getResult().getType());
    }

    @Test
    public void anInvitationAcceptedMakesFriendsAndAGroupHoldsItsMembers() throws Exception {
        String first = signUp();
        String second = signUp();
        // The AddFriend is sent while the session is still the second account's, since that was
        // the last signUp.
        assertEquals("AddFriend.InvitationSent", send(new AddFriend(second, first, "hi", "search")).getResult().getType());
        // the first number reads the invitation and accepts it
        logIn("+8869120" + (numbers - 2));
        NIMReqResponse invitations = send(new GetInvitations(first, 10, 0));
        assertTrue(invitations.getResult().getValue(), invitations.getResult().getValue().contains(second));
        assertEquals("InvitationAccept.Success", send(new AcceptInvitation(first, second)).getResult().getType());
        assertTrue(send(new GetFriendList(first, 10, 0)).getResult().getValue().contains(second));

        Group group = new Group();
        group.setGroupName("hikers");
        // The first account creates the group with the second as its only listed member. The new
        // gid comes back in the answer's value.
        CreateGroup create = new CreateGroup(first, group, 2, Collections.singletonList(second));
        NIMReqResponse created = send(create);
        assertEquals("CreateGroup.Success", created.getResult().getType());
        String gid = value(created).getString("gid");
        GetGroupMember members = new GetGroupMember(first, gid, 10);
        assertTrue(send(members).getResult().getValue().contains(second));
    }

    @Test
    public void aMomentPostedIsOnTheTimeline() throws Exception {
        String pid = signUp();
        Moment moment = new Moment();
        moment.setPublicType("public");
        // A moment with public type "public" is posted to a set holding only the poster's own pid.
        NIMReqResponse posted = send(new CreateMoment(Collections.singleton(pid), true, "first light", moment));
        assertEquals("CreateMoment.Success", posted.getResult().getType());
        // The time is passed as the current time in milliseconds, written as a string.
        NIMReqResponse timeline = send(new GetTimeline(pid, String.valueOf(System.currentTimeMillis()), null, 10));
        assertTrue(timeline.getResult().getValue(), timeline.getResult().getValue().contains("first light"));
        // without a time nothing is asked for
        assertEquals(Command.COMMAND_ERROR_TIME_EMPTY, new GetTimeline(pid, "", null, 10).execute());
    }

    @Test
    public void aMessageSentIsFetchedByThePeer() throws Exception {
        // The peer is signed up first and then the sender, so the SendMsg goes out under the
        // sender's session.
        String peer = signUp();
        String peerNumber = "+8869120" + (numbers - 1);
        String me = signUp();
        NIMReqResponse sent = send(new SendMsg(MessageOfText.buildSendTextMsg("c1", "hello there", peer, me)));
        assertEquals("SendMsg.Success", sent.getResult().getType());
        // The session switches to the peer before fetching, so the fetch runs as the receiving
        // account.
        logIn(peerNumber);
        // as SyncMessageManager asks for what came in (10061)
        NIMReqResponse fetched = send(new GetMsgs(peer, me, null, 100, null, 10061));
        assertEquals("GetMsgs.Success", fetched.getResult().getType());
        // read as the app reads what it missed (ProcessGetMessageResults: PushMessage.build)
        Msg got = (Msg) PushMessage.build(value(fetched).getJSONArray("msgs").getJSONObject(0), peer);
        assertEquals(me, got.getInfo().getSrc());
        assertEquals(peer, got.getInfo().getDst());
        assertEquals("hello there", got.getBody().getValue());
    }

    @Test
    public void checkUpdateTellsWhetherThisAppIsOlderThanTheServerWants() throws Exception {
        assertEquals(UpgradeManager.UI_APP_VERSION_TOO_OLD, checkUpdate("9.0.0.0"));
        // After the check, the version the server sent is kept in CommonConfig.
        assertEquals("9.0.0.0", CommonConfig.getInstance().getString("key.app.version", ""));
        assertEquals(UpgradeManager.UI_APP_VERSION_TOO_OLD, checkUpdate("5.0")); // a newer minimum written short
        assertEquals(UpgradeManager.UI_APP_VERSION_NOT_TOO_OLD, checkUpdate("4.0.0.0"));
    }

    @Test
    public void anAnswerOfAnotherCommandTellsTheScreensNothingOfTheVersion() throws Exception {
        // UpgradeManager hears every answer; the log-in's offline sync ends each step with a "Finish" of no JSON
        // (GetEventsCommands), which it told the screens as a failed version check: MeThemeColorActivity took that
        // for its SetProfile failing and put the picked colour back before the queue sent it
        AtomicReference<Integer> told = new AtomicReference<>();
        android.os.Handler.Callback screen = msg -> {
            told.set(msg.arg1);
            return true;
        };
        UiEventCenter.subscribe(UiEventTopic.CHECK_APP_UPDATE_TOPIC, screen);
        try {
            // The response is fed straight into UpgradeManager's listener with error type "Finish"
            // and no JSON. Idling the looper afterwards lets anything it posted reach the screen
            // callback.
            NIMReqResponse finish = new NIMReqResponse(99991);
            finish.setErrorType("Finish");
            UpgradeManager.getInstance().callBackListener(finish);
            ShadowLooper.idleMainLooper();
        } finally {
            UiEventCenter.unSubscribe(UiEventTopic.CHECK_APP_UPDATE_TOPIC, screen);
        }
        // null means nothing was posted to the topic at all.
        assertEquals(null, told.get());
    }

    /** The server wants at least minVer; runs the app's CheckUpdate and returns what it tells the screens. */
    private static int checkUpdate(String minVer) throws Exception {
        // The minimum and the other server version are both set to minVer. The finally block
        // resets them to null, so other tests see no version.
        server.store().setAppVersions(minVer, minVer);
        AtomicReference<Integer> told = new AtomicReference<>();
        // Records arg1 of the message posted to CHECK_APP_UPDATE_TOPIC. Returning true marks the
        // message as handled.
        android.os.Handler.Callback screen = msg -> {
            told.set(msg.arg1);
            return true;
        };
        UiEventCenter.subscribe(UiEventTopic.CHECK_APP_UPDATE_TOPIC, screen);
        try {
            // checkUpgrade(true) starts the check. The loop then sleeps in 20 ms steps and idles
            // the looper until the screen hears an answer or 15 s pass.
            Freepp.http_kit.checkUpgrade(true);
            long end = System.currentTimeMillis() + 15000;
            while (told.get() == null && System.currentTimeMillis() < end) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
            }
        } finally {
            UiEventCenter.unSubscribe(UiEventTopic.CHECK_APP_UPDATE_TOPIC, screen);
            server.store().setAppVersions(null, null);
        }
        // A null value means no answer arrived within the wait.
        assertTrue("no CheckUpdate answer", told.get() != null);
        return told.get();
    }

    @Test
    public void urlFiltersAreTheAccountsStoredOnes() throws Exception {
        signUp();
        // The filter is stored under the uid that signUp put in config, which is the account the
        // next command runs as.
        server.store().addUrlFilter(Freepp.getConfig().getString("key.user.id", ""), "bad.example", 2, "https://safe.example/");
        NIMReqResponse answer = send(new GetUrlFilters());
        assertEquals("GetUrlFilters.Success", answer.getResult().getType());
        // as SyncUpSettingsService reads it
        GetUrlFiltersResponseBean.RspBean.ValueBeanX.RltBean.ValueBean filters = new Gson()
                .fromJson(answer.getJsonValue(), GetUrlFiltersResponseBean.class).getRsp().getValue().getRlt().getValue();
        assertEquals(Collections.singletonList("bad.example"), filters.getUrlList());
        assertEquals(Collections.singletonList(2), filters.getType());
        assertEquals("https://safe.example/", filters.getRedirectUrl());
    }

    @Test
    public void stickersAndDevicesAreListed() throws Exception {
        signUp();
        assertEquals("GetStickerPkgList.Success", send(new GetStickerPkgList(10, 0)).getResult().getType());
        assertEquals("GetDeviceList.Success", send(new GetDeviceList(10)).getResult().getType());
    }

    @Test
    public void aBadTokenIsRefused() throws Exception {
        String pid = signUp();
        // Overwrites the token that signUp stored with one the server never issued.
        Freepp.getConfig().put("key.token", "not-a-token");
        NIMReqResponse answer = send(new GetProfile(pid));
        // the answer is dropped (no result type) and the token is asked for again
        assertEquals("", answer.getResult().getType());
        // The result type is empty, but the raw JSON value still carries the server's rsp type.
        assertEquals("TokenNotFound", new JSONObject(answer.getJsonValue()).getJSONObject("rsp").getString("type"));
    }

    @Test
    public void aServerThatCannotBeReachedIsAConnectionFailure() throws Exception {
        signUp();
        // Port 0 makes the system pick a free port. Closing the socket leaves that port with no
        // listener, so the connection is refused.
        java.net.ServerSocket closed = new java.net.ServerSocket(0);
        closed.close();
        HttpUtil.setCurrentPort(closed.getLocalPort());
        assertEquals("Connection Failed", send(new GetStickerPkgList(10, 0)).getResult().getType());
    }
}
