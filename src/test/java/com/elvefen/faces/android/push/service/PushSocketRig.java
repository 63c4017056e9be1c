/*
 * Shared base for the push socket tests. One BackendServer per test class serves HTTPS and the
 * push socket on localhost; before each test the app is pointed at it, made to use the JDK's TLS,
 * and given a DaemonService bound in this process. register and logIn go through the app's own
 * commands and wait for their answers via send; logInAndConnect then pings the daemon until the
 * server sees the account online. pumpUntil is the one waiting loop: it advances the main looper,
 * runs the services the app has started, and on timeout prints the app's log before failing.
 */
package com.elvefen.faces.android.push.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;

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
import com.elvefen.faces.android.manager.nim.NIMAccountManager;
import com.elvefen.faces.android.system.DaemonService;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.system.FreeppBroadcastProcessService;
import com.elvefen.faces.android.system.FreeppLoaderService;
import com.elvefen.faces.standin.backend.BackendServer;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * What the push socket tests share: the stand-in backend with its push socket on localhost, the
 * app's daemon bound in this process, accounts registered and logged in through the app's commands,
 * and the services the app starts run as the system would run them.
 */
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS talks to the stand-in
public abstract class PushSocketRig {
    /**
     * Started once per class in startServer and stopped in stopServer; tests in the class share
     * it.
     */
    protected static BackendServer server;
    /**
     * Static, so numbers keep rising across tests and classes in one JVM, e.g. the first register
     * gives 8869130300, the next 8869130301.
     */
    private static int numbers = 300;

    /**
     * Set afresh for each test in pointTheAppAtIt.
     */
    Application app;
    /**
     * The daemon bound for the current test; pings are sent to it directly.
     */
    DaemonService daemon;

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
        app = RuntimeEnvironment.getApplication();
        useTheJdksTls();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        HttpUtil.setCurrentHttpHost(server.host());
        HttpUtil.setCurrentPort(server.httpsPort());
        // The push socket address is stored in the app's config as an https URL ending in /msg/ on
        // the server's HTTPS port.
        Freepp.getConfig().put("key.web.socket.host", "https://" + server.host() + ":" + server.httpsPort() + "/msg/");
        // the app binds its daemon service (the push socket's home) in this process
        daemon = Robolectric.setupService(DaemonService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DaemonService.class), daemon.onBind(new Intent()));
        // the bind the app asked for at its start found no service under Robolectric: it binds again as it does when the daemon died
        WebSocketOperator.restartAndBindDaemonService();
        // Idling the main looper delivers the bind callback before the test body runs.
        ShadowLooper.idleMainLooper();
    }

    /** Earlier tests in this JVM may have made the app's HTTP client with Conscrypt: use the JDK's TLS. */
    protected static void useTheJdksTls() throws Exception {
        // The trust store is the one named by the javax.net.ssl.trustStore and trustStorePassword
        // system properties, read as PKCS12.
        java.security.KeyStore trusted = java.security.KeyStore.getInstance("PKCS12");
        char[] pass = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        try (java.io.InputStream in = new java.io.FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            trusted.load(in, pass);
        }
        // The SunJSSE provider is named explicitly, so the factories come from the JDK even if
        // another provider is installed.
        javax.net.ssl.TrustManagerFactory tmf = javax.net.ssl.TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        tmf.init(trusted);
        javax.net.ssl.SSLContext tls = javax.net.ssl.SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(null, tmf.getTrustManagers(), null);
        // Registering the https scheme again replaces the socket factory the client already had
        // for it, default port 443.
        HttpUtil.getHttpClient().getConnectionManager().getSchemeRegistry().register(
                new org.apache.http.conn.scheme.Scheme("https", new org.apache.http.conn.ssl.SSLSocketFactory(tls.getSocketFactory()), 443));
    }

    /**
     * Runs one app command and returns its answer: a listener is registered, the command executed,
     * and the main looper idled every 20 ms for up to 15 seconds until a response with the
     * matching request id arrives. compareAndSet keeps the first such response and ignores later
     * ones. The assertion fails on timeout, and the listener is removed in every case.
     */
    static NIMReqResponse send(Command command, int apiType) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<NIMReqResponse> answer = new AtomicReference<>();
        NIMHttpCallbackListener listener = response -> {
            if (response.getRequestId() == apiType && answer.compareAndSet(null, response)) {
                done.countDown();
            }
        };
        NIMHttpCallbackManager.getInstance().registListener(listener);
        try {
            command.execute();
            long end = System.currentTimeMillis() + 15000;
            while (!done.await(20, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper();
            }
            assertEquals("answer to " + command.getType(), 0, done.getCount());
        } finally {
            NIMHttpCallbackManager.getInstance().unRegistListener(listener);
        }
        return answer.get();
    }

    /** Registers and activates a number; returns {uid, pid, number}. */
    protected static String[] register() throws Exception {
        // The digits are joined as text, so the number is the prefix followed by the counter.
        String number = "8869130" + (numbers++); // the app sends mobile ids in E.164 without the plus
        Register register = new Register(new ID("mobile", number), "abcd1234");
        NIMReqResponse registered = send(register, register.getApiType());
        // The result value is JSON holding the uid, pid and activation info that Activate needs.
        GsonRegister reg = new Gson().fromJson(registered.getResult().getValue(), GsonRegister.class);
        Activate activate = new Activate(reg.getActInfo().getInfo(), reg.getUid());
        assertEquals("Activate.Success", send(activate, activate.getApiType()).getResult().getType());
        return new String[] {reg.getUid(), reg.getPid(), number};
    }

    /** Logs in as the app's user would: the token comes back and the daemon opens the push socket. */
    protected static void logIn(String[] user) throws Exception {
        // The user id in config and the account row both have to name this user before the token
        // request.
        Freepp.getConfig().put("key.user.id", user[0]);
        // the log-in screen drops another identity's account (LoginActivity.saveAccount): with it kept, the app's current
        // account (NIM_account's first row) stayed the last user's, and the socket's sync asked that user's messages
        NIMAccountManager.getInstance().deleteAllAccountData();
        // The pid is passed in two argument slots; the salted password is blank until the token
        // answer supplies it.
        NIMAccountManager.getInstance().saveAccount(user[0], "", user[1], user[1], user[2]);
        Freepp.getConfig().put("key.current.profile.id", user[1]);
        NIMReqResponse token = send(new GetToken(user[2], "abcd1234"), 10107);
        assertEquals("RequestToken.Success", token.getResult().getType());
        // the account keeps the salted password, as the welcome screen saves it, for later token renewals
        NIMAccountManager.getInstance().saveAccount(user[0], String.valueOf(token.getTransmissionValue().get("saltedPWD")), user[1], user[1], user[2]);
    }

    /** Runs the main looper and the pushed frames the socket hands to FreeppBroadcastProcessService until the condition holds. */
    protected void pumpUntil(String what, BooleanSupplier condition) throws Exception {
        // A 60 second deadline, checked once per round of about 100 ms.
        long end = System.currentTimeMillis() + 60000; // a busy machine
        while (System.currentTimeMillis() < end) {
            // the app's clock moves on with the real time waited (its command queue ticks on it)
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            Intent started;
            // Started services are drained each round; only the broadcast processing and loader
            // services are run, and any other is consumed and dropped.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                String name = started.getComponent() == null ? "" : started.getComponent().getClassName();
                if (FreeppBroadcastProcessService.class.getName().equals(name)) {
                    // A new IntentService instance handles each intent synchronously on this
                    // thread.
                    Robolectric.buildIntentService(FreeppBroadcastProcessService.class, started).create().handleIntent();
                } else if (FreeppLoaderService.class.getName().equals(name)) {
                    // the loader (started with the application) joins the managers to the pushed messages
                    java.lang.reflect.Method work = FreeppLoaderService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                    work.setAccessible(true);
                    work.invoke(Robolectric.buildService(FreeppLoaderService.class, started).create().get(), started);
                }
            }
            if (condition.getAsBoolean()) {
                return;
            }
            // The sleep keeps real time moving for the app's background threads between rounds.
            Thread.sleep(50);
        }
        // what the app wrote to its own log tells why
        java.lang.reflect.Field dir = com.elvefen.faces.android.utility.FileLog.class.getDeclaredField("LOG_DIRECTOR");
        dir.setAccessible(true);
        java.io.File[] logs = new java.io.File((String) dir.get(null)).listFiles();
        for (java.io.File f : logs == null ? new java.io.File[0] : logs) {
            System.out.println("app log " + f + "\n" + new String(java.nio.file.Files.readAllBytes(f.toPath())));
        }
        throw new AssertionError("timed out waiting: " + what);
    }

    /**
     * Returns the first page, offset 0 and at most 20, of the conversation's stored history for
     * that user.
     */
    static List<?> stored(String convId, String me) {
        return MessageManager.getInstance().queryHistoryMmsList(convId, me, null, 0, 20, "");
    }

    protected void logInAndConnect(String[] user) throws Exception {
        logIn(user);
        // the daemon's periodic ping (its keep-alive alarm) reconnects the socket for the account now signed in
        pumpUntil("the app's push socket opens", () -> {
            // A ping is sent every round until the server reports this user's uid online.
            daemon.onStartCommand(new Intent("com.quarovex.freeppmobile.android.pingService.ping"), 0, 1);
            return server.push().isOnline(user[0]);
        });
    }

}
