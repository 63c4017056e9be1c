package com.elvefen.faces.android.ui.moments;

import static org.junit.Assert.assertEquals;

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
import com.elvefen.faces.android.manager.nim.CommandManager;
import com.elvefen.faces.android.http.result.GsonRegister;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.system.FreeppLoaderService;
import com.elvefen.faces.standin.backend.BackendServer;
import com.google.gson.Gson;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * For the social screens' server-backed tests: the stand-in backend on localhost, the app pointed at it,
 * and an account signed up and logged in through the app's own commands (as BackendRoundTripTest does).
 * Tests using it run with @ConscryptMode(OFF).
 */
public final class StandInAccount {
    /**
     * Seeded from the clock, then advanced by one per sign-up, so two sign-ups in the same run
     * never share a number.
     */
    private static int numbers = (int) (System.nanoTime() % 90000);

    private StandInAccount() {
    }

    /** Starts the stand-in and makes this JVM's TLS trust it. */
    public static BackendServer startServer() throws Exception {
        BackendServer server = new BackendServer().start();
        server.trustItInThisJvm();
        return server;
    }

    /** Points the app at the server, signs a new number up, logs in with it; returns its profile id. */
    public static String signUp(BackendServer server) throws Exception {
        // Run first: without the tick, the commands below would sit in CommandManager's queue and
        // never be sent.
        restartCommandTicks();
        com.elvefen.faces.android.ui.contact.ServerSession.unsubscribeTheLastTestsScreens(); // an earlier test's feed fetched this user's moments on its post
        // the loader service FreeppApplication starts registers the managers for the server's answers
        Intent load = new Intent(Freepp.context, FreeppLoaderService.class).setAction(FreeppLoaderService.ACTION_APPLICATION_START);
        // Flags 0 and start id 1, as a first start of the service.
        Robolectric.buildService(FreeppLoaderService.class, load).create().startCommand(0, 1);
        useTheJdksTls();
        // A fixed ANDROID_ID is put in the shadow settings before any command is built.
        Settings.Secure.putString(Freepp.context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // Host and port are both set before the first send.
        HttpUtil.setCurrentHttpHost(server.host());
        HttpUtil.setCurrentPort(server.httpsPort());
        com.elvefen.faces.android.manager.nim.NIMAccountManager.getInstance().deleteAllAccountData(); // the last account's log-in is gone
        // and its token, as a log-out leaves it: the app's start (CallManager.initSDK) queued a service-token request as
        // the last user, which the queue may build while GetToken stores the new uid and token one after the other; with
        // no token and no ttl the queue drops it as expired and sends nothing (a refused one zeroed the new key.ttl, and
        // every later command, the bot's too, was then dropped as expired)
        Freepp.getConfig().remove("key.token");
        Freepp.getConfig().remove("key.ttl");
        String number = "+88691" + (numbers++);
        // apiType 0, so the wait is for Register's own request id.
        NIMReqResponse registered = send(new Register(new ID("mobile", number), "abcd1234"), 0);
        assertEquals("Register.Success", registered.getResult().getType());
        // The register answer's value is JSON carrying the activation info, uid and pid used
        // below.
        GsonRegister reg = new Gson().fromJson(registered.getResult().getValue(), GsonRegister.class);
        // Activation uses the info and uid from the register answer and must succeed before the
        // token request.
        assertEquals("Activate.Success", send(new Activate(reg.getActInfo().getInfo(), reg.getUid()), 0).getResult().getType());
        // GetToken keeps the new uid with its token, as the log-in does (set before, it met the last token)
        assertEquals("RequestToken.Success", send(new GetToken(number, "abcd1234"), 10107).getResult().getType());
        // Makes the new pid the current profile, so later posts and lookups belong to this
        // account.
        Freepp.getConfig().put("key.current.profile.id", reg.getPid());
        // the account as the log-in keeps it (the moments' profile lookups read it)
        com.elvefen.faces.android.manager.nim.NIMAccountManager.getInstance().saveAccount(reg.getUid(), "abcd1234", "SN1", reg.getPid(), number);
        return reg.getPid();
    }

    /**
     * Turns the main looper, moving the app's clock on (CommandManager's thread ticks by it), until the
     * condition holds or 60 s pass; returns whether it holds.
     */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000; // a busy machine: the video post alone takes some 10 s
        // Sleeping lets background threads run, and idling 20 ms of the main looper moves the
        // shadow clock so delayed posts fire.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        // Checked once more after the deadline, so a condition met in the last round still counts.
        return condition.getAsBoolean();
    }

    /**
     * Robolectric empties the background loopers' queues between the tests of a class, which drops the
     * tick CommandManager posts to itself: post it again, as CommandManager's constructor does.
     */
    private static void restartCommandTicks() throws Exception {
        CommandManager commands = CommandManager.getInstance();
        // Private fields read by reflection: renaming either in CommandManager makes this throw
        // NoSuchFieldException.
        java.lang.reflect.Field handler = CommandManager.class.getDeclaredField("mCommandHandler");
        java.lang.reflect.Field checker = CommandManager.class.getDeclaredField("mCommandChecker");
        handler.setAccessible(true);
        checker.setAccessible(true);
        Runnable tick = (Runnable) checker.get(commands);
        ((android.os.Handler) handler.get(commands)).removeCallbacks(tick);
        ((android.os.Handler) handler.get(commands)).postDelayed(tick, 10);
    }

    /** The JDK's TLS (which trusts the stand-in) for the app's shared HTTP client. */
    private static void useTheJdksTls() throws Exception {
        java.security.KeyStore trusted = java.security.KeyStore.getInstance("PKCS12");
        // Reads the trust store the JVM runs with; both system properties must be set, since a
        // missing password makes toCharArray throw.
        try (java.io.InputStream in = new java.io.FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            trusted.load(in, System.getProperty("javax.net.ssl.trustStorePassword").toCharArray());
        }
        // SunJSSE is named so the JDK provider is used rather than Conscrypt, which these tests
        // turn off.
        javax.net.ssl.TrustManagerFactory tmf = javax.net.ssl.TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        tmf.init(trusted);
        javax.net.ssl.SSLContext tls = javax.net.ssl.SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(null, tmf.getTrustManagers(), null);
        // Replaces the https scheme on the shared client, so every later HTTPS call uses this
        // context. 443 is only the default, used when no port is given.
        HttpUtil.getHttpClient().getConnectionManager().getSchemeRegistry().register(
                new org.apache.http.conn.scheme.Scheme("https", new org.apache.http.conn.ssl.SSLSocketFactory(tls.getSocketFactory()), 443));
    }

    /** Runs a command as CommandManager does and waits for its answer (apiType 0: the command's own). */
    private static NIMReqResponse send(Command command, int apiType) throws Exception {
        // For example, send(register, 0) waits for Register's getApiType(), while send(getToken,
        // 10107) waits for 10107.
        int wanted = apiType == 0 ? command.getApiType() : apiType;
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<NIMReqResponse> answer = new AtomicReference<>();
        NIMHttpCallbackListener listener = response -> {
            // The callback manager is shared, so other answers are ignored; compareAndSet keeps
            // only the first match.
            if (response.getRequestId() == wanted && answer.compareAndSet(null, response)) {
                done.countDown();
            }
        };
        NIMHttpCallbackManager.getInstance().registListener(listener);
        try {
            command.execute();
            long end = System.currentTimeMillis() + 15000;
            // Waits in 20 ms slices for at most 15 s, idling the main looper between slices so
            // answers posted to it are delivered.
            while (!done.await(20, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper();
            }
        } finally {
            NIMHttpCallbackManager.getInstance().unRegistListener(listener);
            // One more idle after unregistering lets the app's own handlers finish with the answer
            // before the caller goes on.
            ShadowLooper.idleMainLooper();
        }
        // A timeout surfaces as an AssertionError naming the command's type.
        if (answer.get() == null) throw new AssertionError("no answer to " + command.getType());
        return answer.get();
    }
}
