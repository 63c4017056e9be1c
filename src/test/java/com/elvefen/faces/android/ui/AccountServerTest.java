/*
 * Drives the app's account flows end to end: each test opens real screens under Robolectric, types
 * into their fields, clicks, and waits while the app's commands travel over HTTPS to a local
 * backend server. Class setup starts that server once and makes the JVM trust it. Per-test setup
 * points the app's HTTP client at it and resets the statics the app keeps between tests: the
 * progress dialog, the token manager, the command queue's runnable and the loader service. Every
 * wait goes through waitFor, which advances Robolectric's clock while polling; nextScreen,
 * nextIntent and send all build on it. Assertions check both the next started screen and the
 * server's store.
 */
package com.elvefen.faces.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.http.HttpUtil;
import com.elvefen.faces.android.http.NIMHttpCallbackListener;
import com.elvefen.faces.android.http.NIMHttpCallbackManager;
import com.elvefen.faces.android.http.NIMReqResponse;
import com.elvefen.faces.android.http.OpCode;
import com.elvefen.faces.android.http.ProcessCommonHttpResult;
import com.elvefen.faces.android.http.ReqResponse;
import com.elvefen.faces.android.http.command.Activate;
import com.elvefen.faces.android.http.command.Command;
import com.elvefen.faces.android.http.command.ChangePassword;
import com.elvefen.faces.android.http.command.RevokeToken;
import com.elvefen.faces.android.http.command.Register;
import com.elvefen.faces.android.http.command.RequestToken;
import com.elvefen.faces.android.http.object.ID;
import com.elvefen.faces.android.http.result.GsonRegister;
import com.elvefen.faces.android.manager.impl.TokenManager;
import com.elvefen.faces.android.manager.nim.CommandManager;
import com.elvefen.faces.android.system.DaemonService;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.system.FreeppLoaderService;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.ui.reg.CCodeInsideActivity;
import com.elvefen.faces.android.ui.reminder.ReminderActivity;
import com.elvefen.faces.android.ui.reg.CreateProfileAvatarActivity;
import com.elvefen.faces.android.ui.reg.CreateProfileInfoActivity;
import com.elvefen.faces.android.ui.reg.RegPhoneVerifyActivity;
import com.elvefen.faces.android.start.StartScreens;
import com.elvefen.faces.android.utility.SDCardUtil;
import com.elvefen.faces.standin.backend.BackendServer;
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
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** The account jobs that go to the server, driven from the app's screens against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS talks to the stand-in
public class AccountServerTest {
    /**
     * Shared by every test in the class; it is created in startServer and stopped in stopServer,
     * so accounts made by earlier tests are still on it later in the run.
     */
    static BackendServer server;
    /**
     * Suffix counter for fresh identities: "912" + (300000 + numbers++) gives "912300100" first,
     * then "912300101". Because the field is static, no two tests in the class reuse a number or
     * address on the server they share.
     */
    private static int numbers = 100;

    /**
     * Runs once before any test, so the server and its certificate trust exist before the first
     * per-test setup reads them.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        server = new BackendServer().start();
        // The per-test setup then loads its trust store from the javax.net.ssl.trustStore and
        // trustStorePassword properties; if they are absent, that setup fails before any test
        // runs.
        server.trustItInThisJvm();
    }

    /**
     * Runs once after the last test; the server holds its port for the whole class until then.
     */
    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Runs before each test, after Robolectric has built that test's application, so every static
     * it touches belongs to the new application.
     */
    @Before
    public void pointTheAppAtIt() throws Exception {
        // Builds an SSLContext that trusts the same store the JVM was told to trust. The app's
        // HTTP client uses its own socket factory, so it would not pick up the JVM's trust on its
        // own.
        java.security.KeyStore trusted = java.security.KeyStore.getInstance("PKCS12");
        try (java.io.InputStream in = new java.io.FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            trusted.load(in, System.getProperty("javax.net.ssl.trustStorePassword").toCharArray());
        }
        // Both the factory and the context are requested from the SunJSSE provider by name, which
        // keeps the JDK's TLS implementation in use regardless of which providers come first.
        javax.net.ssl.TrustManagerFactory tmf = javax.net.ssl.TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        tmf.init(trusted);
        javax.net.ssl.SSLContext tls = javax.net.ssl.SSLContext.getInstance("TLS", "SunJSSE");
        // Passing null key managers means no client certificate is offered; the null SecureRandom
        // leaves the default source in place.
        tls.init(null, tmf.getTrustManagers(), null);
        // Registering under the name "https" replaces any earlier https scheme in the app's shared
        // HttpClient. Port 443 is only the scheme's default; the real port comes from
        // setCurrentPort below.
        HttpUtil.getHttpClient().getConnectionManager().getSchemeRegistry().register(new org.apache.http.conn.scheme.Scheme(
                "https", new org.apache.http.conn.ssl.SSLSocketFactory(tls.getSocketFactory()), 443));
        // Writes a fixed ANDROID_ID into the secure settings, so every test's application reads
        // the same set value instead of whatever Robolectric leaves there.
        Settings.Secure.putString(Freepp.context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // Every request the app builds after this goes to the local server's host and HTTPS port.
        HttpUtil.setCurrentHttpHost(server.host());
        HttpUtil.setCurrentPort(server.httpsPort());
        // the progress dialog is kept in a static: one left by the last test's screen is gone with it
        BaseActivity.mProgressDialog = null;
        com.elvefen.faces.android.ui.contact.ServerSession.unsubscribeTheLastTestsScreens(); // a logout error reached each screen of the earlier tests
        // a token asked for by the last test's app (in vain: its account was cleared meanwhile) would keep
        // the app's TokenManager, a static, from asking again for a minute
        java.lang.reflect.Field tokens = TokenManager.class.getDeclaredField("instance");
        tokens.setAccessible(true);
        tokens.set(null, null);
        // Both calls below act on statics of the new application: the queue runnable is posted
        // again, then the loader service the application started is run by hand.
        keepTheCommandQueueTicking();
        runTheLoaderService();
    }

    /**
     * Runs after each test, even a failed one.
     */
    @After
    public void letTheAppsAnswersFinish() throws Exception {
        // Lets replies still in flight land before the next test's application exists, so an
        // answer meant for one test is not handled by the next.
        com.elvefen.faces.android.ui.contact.ServerSession.letTheAppsAnswersFinish();
    }

    /** The application starts FreeppLoaderService (it registers the managers for answers): run it as the system does. */
    static void runTheLoaderService() throws Exception {
        // Clearing the connection lets the app bind the daemon again instead of reusing one tied
        // to a discarded application.
        Freepp.serviceConnection = null; // the daemon's connection went with the last test's application
        // binding the daemon gives its own binder, as on a device
        DaemonService daemon = Robolectric.buildService(DaemonService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), DaemonService.class),
                daemon.onBind(new Intent(RuntimeEnvironment.getApplication(), DaemonService.class)));
        // Drains every service the application has asked to start; Robolectric records start
        // requests but does not run services. Intents for any other component are removed from the
        // queue and dropped.
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (started.getComponent() != null && FreeppLoaderService.class.getName().equals(started.getComponent().getClassName())) {
                // The service is built with its own start intent, and create runs onCreate. The
                // protected onHandleIntent is then called by reflection on this thread, so its
                // work is done before the loop moves on.
                FreeppLoaderService service = Robolectric.buildService(FreeppLoaderService.class, started).create().get();
                java.lang.reflect.Method handle = FreeppLoaderService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, started);
            }
        }
        // Runs whatever the loader posted to the main looper, so the managers it registers for
        // answers are in place before the test starts.
        ShadowLooper.idleMainLooper();
    }

    /**
     * The app's CommandManager (a static) runs its queue with a runnable that posts itself on its
     * own looper; Robolectric clears background loopers between tests, so post it again.
     */
    static void keepTheCommandQueueTicking() throws Exception {
        // The runnable and its Handler are private fields of the CommandManager singleton, read by
        // reflection.
        CommandManager manager = CommandManager.getInstance();
        java.lang.reflect.Field handler = CommandManager.class.getDeclaredField("mCommandHandler");
        java.lang.reflect.Field checker = CommandManager.class.getDeclaredField("mCommandChecker");
        handler.setAccessible(true);
        checker.setAccessible(true);
        android.os.Handler h = (android.os.Handler) handler.get(manager);
        Runnable r = (Runnable) checker.get(manager);
        // Removing first keeps a single copy of the runnable in the queue; a leftover copy would
        // tick the queue twice as often.
        h.removeCallbacks(r);
        // postDelayed returns false when the handler's looper is quitting. The assertion catches a
        // dead command thread here, rather than letting a later waitFor time out for a minute.
        assertTrue("the command thread is gone", h.postDelayed(r, 10));
    }

    /** Turns the main looper until the condition holds (the app's commands answer on other threads). */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // The deadline is wall-clock time, 60 seconds from the first check; the condition is
        // tested before any sleep, so a condition that already holds costs nothing.
        long end = System.currentTimeMillis() + 60000; // a busy machine, and the app's own retries, can hold an answer long
        while (!condition.getAsBoolean()) {
            // The assertion only fails once the deadline has passed. Until then the loop sleeps 20
            // ms of real time for the HTTP threads, then advances the app's loopers by 20 ms; a
            // condition that turns true on the third pass costs about 60 ms of each.
            assertTrue("waited in vain for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
            // the app's command queue ticks on its own looper by the (Robolectric) clock: let it run
            StartScreens.idle(Duration.ofMillis(20));
        }
    }

    /**
     * Blocks until some activity has been started and returns its class name, which callers
     * compare against Class.getName. The peek leaves the start in place for StartScreens to take.
     */
    static String nextScreen() throws InterruptedException {
        waitFor("the next screen", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return StartScreens.nextStartedActivity();
    }

    /**
     * Like nextScreen, but returns the whole intent, so callers can read its extras or open the
     * screen it names.
     */
    static Intent nextIntent() throws InterruptedException {
        waitFor("the next screen", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return StartScreens.nextStartedActivityIntent();
    }

    /**
     * Assumes the latest dialog is a support AlertDialog; any other dialog type fails with a
     * ClassCastException. Idling the main looper afterwards runs the work the click posted.
     */
    static void pressOk() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Returns null when no dialog has been shown or the dialog has no android.R.id.message view.
     * Inside waitFor, an equals against null is false, so the wait simply goes on.
     */
    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : (TextView) dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** Runs a command as CommandManager does and returns its answer. */
    static NIMReqResponse send(Command command) throws Exception {
        // Most commands answer under their own API type; the two-argument overload is for cases
        // where the reply's request id differs.
        return send(command, command.getApiType());
    }

    /**
     * The listener is registered before execute, so a fast reply cannot arrive unseen. It keeps
     * only the first answer whose request id matches apiType; compareAndSet ignores any later
     * ones.
     */
    static NIMReqResponse send(Command command, int apiType) throws Exception {
        AtomicReference<NIMReqResponse> answer = new AtomicReference<>();
        NIMHttpCallbackListener listener = response -> {
            if (response.getRequestId() == apiType) {
                answer.compareAndSet(null, response);
            }
        };
        NIMHttpCallbackManager.getInstance().registListener(listener);
        try {
            command.execute();
            waitFor(command.getType(), () -> answer.get() != null);
        } finally {
            // Unregistering in finally also runs when waitFor fails, so no listener stays on the
            // static callback manager to catch another test's answers.
            NIMHttpCallbackManager.getInstance().unRegistListener(listener);
        }
        // Never null here: waitFor only returns once the listener has stored an answer.
        return answer.get();
    }

    /** A Taiwanese mobile number registered and activated on the server (as another device did). */
    static String registeredNumber() throws Exception {
        // Nine digits after the trunk 0, for example "912300100". The server gets the number with
        // 886 in front, while the raw form is what the screens take once Taiwan is chosen as the
        // country.
        String raw = "912" + (300000 + numbers++); // a mobile number of 9 digits after the trunk 0
        NIMReqResponse registered = send(new Register(new ID("mobile", "886" + raw), "abcd1234"));
        // The register reply's JSON value carries the uid and the activation info that the
        // Activate command needs; the assertion stops the test here if activation did not succeed.
        GsonRegister reg = new Gson().fromJson(registered.getResult().getValue(), GsonRegister.class);
        assertEquals("Activate.Success", send(new Activate(reg.getActInfo().getInfo(), reg.getUid())).getResult().getType());
        return raw;
    }

    static void chooseTaiwan(Activity screen) throws Exception {
        // Hands the screen the extras the country picker would return. getMethod only finds public
        // methods, so this needs the screen's onActivityResult override to be public; request code
        // 1 is passed straight to it.
        Intent country = new Intent()
                .putExtra(CCodeInsideActivity.KEY_CCODE, "886")
                .putExtra(CCodeInsideActivity.KEY_COUNTRY_NAME, "Taiwan");
        screen.getClass().getMethod("onActivityResult", int.class, int.class, Intent.class)
                .invoke(screen, 1, Activity.RESULT_OK, country);
    }

    static Activity logInFromTheScreen(String raw, String password) throws Exception {
        // Returns the login screen without waiting for any answer: callers wait themselves, with
        // nextScreen on success or dialogMessage on refusal.
        Activity login = StartScreens.open(".ui.LoginActivity", null, Duration.ofMillis(100));
        chooseTaiwan(login);
        ((EditText) login.findViewById(R.id.editor_num)).setText(raw);
        ((EditText) login.findViewById(R.id.editor_pwd)).setText(password);
        login.findViewById(R.id.btn_login).performClick();

        return login;
    }

    /** Signs a new number up on the sign-up screen as far as the profile step, whose intent it returns. */
    static Intent signUpFromTheScreen(String raw, String password) throws Exception {
        // Fills the sign-up screen with the number, the password and its confirmation, then
        // presses continue; the server registers and activates the number from there.
        Activity signUp = StartScreens.open(".ui.reg.SignUpActivity", null, Duration.ofMillis(100));
        chooseTaiwan(signUp);
        ((EditText) signUp.findViewById(R.id.editor_num)).setText(raw);
        ((EditText) signUp.findViewById(R.id.editor_pwd)).setText(password);
        ((EditText) signUp.findViewById(R.id.confirm_pwd)).setText(password);
        signUp.findViewById(R.id.btn_ctn).performClick();
        // registered and activated: the user confirms and the app logs in
        waitFor("the activation notice", () -> signUp.getString(R.string.STRID_998_015).equals(dialogMessage()));
        pressOk();
        Intent profileStep = nextIntent();
        assertEquals(CreateProfileInfoActivity.class.getName(), profileStep.getComponent().getClassName());
        return profileStep;
    }

    /**
     * Logging in should finish the login screen, store a token TTL later than now in epoch seconds
     * (millis divided by 1000) and store a current profile id. Account info should then show the
     * number with +886 in front.
     */
    @Test
    public void aRegisteredNumberLogsInFromTheLoginScreenAndReachesTheMainScreen() throws Exception {
        String raw = registeredNumber();
        Activity login = logInFromTheScreen(raw, "abcd1234");
        assertEquals(MainActivity.class.getName(), nextScreen());
        assertTrue(login.isFinishing());
        assertTrue(Freepp.getConfig().getLong("key.ttl", 0) > System.currentTimeMillis() / 1000);
        assertNotNull(Freepp.getConfig().getString("key.current.profile.id", null));
        // Settings → Account info shows the number the server lists for the account
        Activity info = StartScreens.open(".ui.setting.AccountInfoActivity", null, Duration.ofMillis(100));
        waitFor("the number on account info", () -> ("+886" + raw).equals(((TextView) info.findViewById(R.id.tv_phone_info)).getText().toString()));
    }

    /**
     * The refusal dialog shows the server's result type as its message. Nothing starts
     * (nextStartedActivity gives null) and the login screen stays open.
     */
    @Test
    public void aWrongPasswordIsToldAndNothingOpens() throws Exception {
        String raw = registeredNumber();
        Activity login = logInFromTheScreen(raw, "wrong-one");
        waitFor("the refusal", () -> "RequestToken.WrongPassword".equals(dialogMessage()));
        assertEquals(null, StartScreens.nextStartedActivity());
        assertTrue(!login.isFinishing());
    }

    /**
     * The profile id carried to the profile step must be the first of the account's profiles on
     * the server. The nickname typed there reaches the server's profile, and the avatar step
     * uploads exactly one picture.
     */
    @Test
    public void aNewNumberSignsUpNamesItsProfileAndReachesTheMainScreen() throws Exception {
        String raw = "912" + (300000 + numbers++);
        Intent profileStep = signUpFromTheScreen(raw, "abcd1234");
        String pid = profileStep.getStringExtra("profileId");
        assertEquals(server.store().accountOf("mobile", "886" + raw).pids.get(0), pid);

        Activity info = StartScreens.open(".ui.reg.CreateProfileInfoActivity", profileStep, Duration.ofMillis(100));
        ((EditText) info.findViewById(R.id.edtNickname)).setText("Amy");
        info.findViewById(R.id.btnNext).performClick();
        Intent avatarStep = nextIntent();
        assertEquals(CreateProfileAvatarActivity.class.getName(), avatarStep.getComponent().getClassName());
        assertEquals("Amy", server.store().profile(pid).get("nick").getAsString());

        // The avatar screen writes to external storage, so the storage is reported as mounted and
        // the app's media folders are made first.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SDCardUtil.createNomedioFile(); // the app's media folders, as its start makes them
        Activity avatar = StartScreens.open(".ui.reg.CreateProfileAvatarActivity", avatarStep, Duration.ofMillis(100));
        // the crop screen hands its picture back through Freepp.cropped
        Freepp.cropped = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
        // Activity.onActivityResult is protected, so it is reached through Activity's declared
        // method with setAccessible. The call still dispatches to the screen's own override, here
        // with request code 333 and an empty intent.
        Method result = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        result.setAccessible(true);
        result.invoke(avatar, 333, Activity.RESULT_OK, new Intent());
        avatar.findViewById(R.id.btn_next).performClick();
        assertEquals(MainActivity.class.getName(), nextScreen());
        assertEquals(1, server.store().uploadsOf(pid, "avatar").size());
        // fileUrl("") gives the server's file address prefix, so the stored avatar must be a file
        // served by the server.
        assertTrue(Freepp.getConfig().getString("key.profile.avatar", "").startsWith(server.fileUrl("")));
        assertEquals(pid, Freepp.getConfig().getString("key.current.profile.id", ""));
    }

    /**
     * The config is switched to a Facebook account whose picture address is a server file URL the
     * fetch is expected to fail on. The avatar step must still open with no avatar_url extra.
     */
    @Test
    public void aFacebookPictureThatCannotBeFetchedLeavesTheProfileStepGoingOnWithoutAnAvatar() throws Exception {
        Intent profileStep = signUpFromTheScreen("912" + (300000 + numbers++), "abcd1234");
        Freepp.getConfig().put("key.cur.account.type", "facebook"); // as a Facebook sign-in keeps it, with its picture's address
        Freepp.getConfig().put("key.sso.avatar.url", server.fileUrl("removed.jpg"));
        Activity info = StartScreens.open(".ui.reg.CreateProfileInfoActivity", profileStep, Duration.ofMillis(100));
        ((EditText) info.findViewById(R.id.edtNickname)).setText("Amy");
        info.findViewById(R.id.btnNext).performClick();
        Intent avatarStep = nextIntent();
        assertEquals(CreateProfileAvatarActivity.class.getName(), avatarStep.getComponent().getClassName());
        assertEquals(null, avatarStep.getStringExtra("avatar_url"));
        // mProgressDialog was set to null in the per-test setup, so a non-null value here was
        // created by this flow, and it must have been dismissed.
        assertTrue(!BaseActivity.mProgressDialog.isShowing());
    }

    /**
     * Signs up, changes the password twice on the settings screen, then logs in with the last one.
     */
    @Test
    public void aNumberSignedUpChangesItsPasswordTwiceAndTheLastOneLogsIn() throws Exception {
        String raw = "912" + (300000 + numbers++);
        signUpFromTheScreen(raw, "abcd1234");
        // the change is checked with the password salt that the sign-up's log-in fetched
        changePasswordOnTheScreen("abcd1234", "efgh5678");
        // the second change is checked against the password that the first one kept
        changePasswordOnTheScreen("efgh5678", "ijkl9012");
        logInFromTheScreen(raw, "ijkl9012");
        assertEquals(MainActivity.class.getName(), nextScreen());
    }

    /**
     * Returns once the screen finishes, which the wait uses as the sign that the change is done.
     */
    static void changePasswordOnTheScreen(String old, String now) throws Exception {
        Activity change = StartScreens.open(".ui.setting.ChangePasswordActivity", null, Duration.ofMillis(100));
        ((EditText) change.findViewById(R.id.et_old_pwd)).setText(old);
        ((EditText) change.findViewById(R.id.et_new_pwd)).setText(now);
        ((EditText) change.findViewById(R.id.et_confirm_pwd)).setText(now);
        change.findViewById(R.id.btn_submit).performClick();
        waitFor("the change to be done", change::isFinishing);
    }

    /**
     * The token stored at log-in must be live on the server. Clearing the account must show +886
     * with the number, return to the login screen, empty the local token and revoke it on the
     * server; logging in again must give a new live token.
     */
    @Test
    public void clearingTheAccountShowsItsNumberRevokesItsTokenAndItLogsInAgain() throws Exception {
        String raw = registeredNumber();
        logInFromTheScreen(raw, "abcd1234");
        assertEquals(MainActivity.class.getName(), nextScreen());
        String token = Freepp.getConfig().getString("key.token", "");
        assertTrue(server.store().tokenInForce(token));
        Activity clear = StartScreens.open(".ui.setting.SettingClearAccountActivity", null, Duration.ofMillis(100));
        assertEquals("+886" + raw, ((TextView) clear.findViewById(R.id.setting_current_account)).getText().toString());
        clear.findViewById(R.id.clear_account_button).performClick();
        pressOk();
        assertEquals(LoginActivity.class.getName(), nextScreen());
        assertEquals("", Freepp.getConfig().getString("key.token", ""));
        assertTrue(!server.store().tokenInForce(token));
        logInFromTheScreen(raw, "abcd1234");
        assertEquals(MainActivity.class.getName(), nextScreen());
        assertTrue(server.store().tokenInForce(Freepp.getConfig().getString("key.token", "")));
    }

    @Test
    public void afterTheKickedReminderCloseTheLogInReachesTheMainScreen() throws Exception {
        String raw = registeredNumber();
        logInFromTheScreen(raw, "abcd1234");
        StartScreens.open(MainActivity.class.getName(), nextIntent(), Duration.ofSeconds(1));
        // the server ends this session (as ReminderTest's kicked session); a request that finds its token
        // gone makes the app ask for a new one (as NIMReqResponse does); the user closes the reminder
        ReqResponse kicked = new ReqResponse(0, "1");
        kicked.setJsonValue("{\"oper_result\": " + OpCode.ILLEGAL_SESSION + "}");
        assertTrue(ProcessCommonHttpResult.process(kicked));
        StartScreens.open(ReminderActivity.class.getName(), nextIntent(), Duration.ofMillis(100));
        // A TTL of 0 makes the stored token look expired before the forced update, so the update
        // asks the server for a new one.
        Freepp.getConfig().put("key.ttl", 0L);
        TokenManager.getInstance().forceUpdateToken();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        Intent login = nextIntent();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        Activity again = StartScreens.open(LoginActivity.class.getName(), login, Duration.ofMillis(100));
        // the ended session's token request logs nothing in (its retries wait on the wall clock)
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end && Freepp.getConfig().getString("key.token", "").isEmpty()) {
            Thread.sleep(20);
            StartScreens.idle(Duration.ofMillis(20));
        }
        assertEquals("", Freepp.getConfig().getString("key.token", ""));
        // Logging in by hand on the reopened screen must still reach the main screen.
        chooseTaiwan(again);
        ((EditText) again.findViewById(R.id.editor_num)).setText(raw);
        ((EditText) again.findViewById(R.id.editor_pwd)).setText("abcd1234");
        again.findViewById(R.id.btn_login).performClick();
        assertEquals(MainActivity.class.getName(), nextScreen());
    }

    /**
     * The name typed into the edit dialog must reach the server's profile first, then show on the
     * Me screen.
     */
    @Test
    public void aNameEditedOnTheMeScreenIsSavedOnTheServerAndShown() throws Exception {
        String raw = registeredNumber();
        logInFromTheScreen(raw, "abcd1234");
        assertEquals(MainActivity.class.getName(), nextScreen());
        String pid = Freepp.getConfig().getString("key.current.profile.id", "");
        Activity me = StartScreens.open(".ui.me.MeEditActivity", null, Duration.ofMillis(100));
        me.findViewById(R.id.rl_profile_name).performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.et_content)).setText("Bea");
        pressOk();
        waitFor("the name on the server", () -> "Bea".equals(server.store().profile(pid).get("nick").getAsString()));
        waitFor("the name on the screen", () -> "Bea".equals(((TextView) me.findViewById(R.id.tv_profile_name)).getText().toString()));
    }

    /**
     * Waits until the loaded profile is both current in the config and present in the profile
     * manager's local map, because the avatar flow needs that profile.
     */
    @Test
    public void aPictureCroppedOnTheMeScreenIsUploadedAndKeptAsMyAvatar() throws Exception {
        String raw = registeredNumber();
        logInFromTheScreen(raw, "abcd1234");
        assertEquals(MainActivity.class.getName(), nextScreen());
        String pid = server.store().accountOf("mobile", "886" + raw).pids.get(0);
        waitFor("the profile loaded", () -> pid.equals(Freepp.getConfig().getString("key.current.profile.id", ""))
                && com.elvefen.faces.android.manager.nim.NIMProfileManager.getInstance().getCurrentLocalProfiles() != null
                && com.elvefen.faces.android.manager.nim.NIMProfileManager.getInstance().getCurrentLocalProfiles().get(pid) != null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SDCardUtil.createNomedioFile(); // the app's media folders, as its start makes them
        Activity me = StartScreens.open(".ui.me.MeEditActivity", null, Duration.ofMillis(100));
        // the crop screen hands its picture back through Freepp.cropped
        Freepp.cropped = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
        // Same reflective route to the protected onActivityResult as in the sign-up avatar step,
        // with request code 333 and an empty intent.
        Method result = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        result.setAccessible(true);
        result.invoke(me, 333, Activity.RESULT_OK, new Intent());
        waitFor("the upload", () -> server.store().uploadsOf(pid, "avatar").size() == 1);
        // the app fetches the url the upload answered into the file every screen shows my avatar from
        java.io.File kept = new java.io.File(com.elvefen.faces.android.manager.nim.AvatarManager.getAvatarPath(pid));
        waitFor("the avatar on the phone", kept::exists);
        org.junit.Assert.assertArrayEquals(server.store().uploadsOf(pid, "avatar").get(0), java.nio.file.Files.readAllBytes(kept.toPath()));
    }

    /**
     * Gender must start hidden. One click adds "gender" to displayUserSet without "birthday";
     * showing company and then hiding gender must leave exactly the JSON array ["company"].
     */
    @Test
    public void showingMyGenderInThePublicSettingsTellsTheServer() throws Exception {
        String raw = registeredNumber();
        logInFromTheScreen(raw, "abcd1234");
        assertEquals(MainActivity.class.getName(), nextScreen());
        // the log-in's loader makes the account's profile current and stores it on the phone
        String pid = server.store().accountOf("mobile", "886" + raw).pids.get(0);
        waitFor("the profile loaded", () -> pid.equals(Freepp.getConfig().getString("key.current.profile.id", ""))
                && com.elvefen.faces.android.manager.nim.NIMProfileManager.getInstance().getCurrentLocalProfiles() != null
                && com.elvefen.faces.android.manager.nim.NIMProfileManager.getInstance().getCurrentLocalProfiles().get(pid) != null);
        Activity privacy = StartScreens.open(".ui.me.MeEditPublicSettingActivity", null, Duration.ofMillis(100));
        android.widget.CheckBox gender = (android.widget.CheckBox) privacy.findViewById(R.id.cb_public_gender);
        assertTrue(!gender.isChecked());
        gender.performClick();
        waitFor("the setting on the server", () -> server.store().profile(pid).has("displayUserSet")
                && server.store().profile(pid).get("displayUserSet").toString().contains("gender"));
        assertTrue(!server.store().profile(pid).get("displayUserSet").toString().contains("birthday"));
        // company shown too, then gender hidden again: the page opened anew keeps that choice
        privacy.findViewById(R.id.cb_public_company).performClick();
        gender.performClick();
        waitFor("the choice on the server", () -> "[\"company\"]".equals(server.store().profile(pid).get("displayUserSet").toString()));
        // and the stored profile, once the app has the answers
        waitFor("the choice stored", () -> com.elvefen.faces.android.manager.nim.NIMProfileManager.getInstance().getCurrentLocalProfiles().get(pid).isGenderSwitch() == 0
                && com.elvefen.faces.android.manager.nim.NIMProfileManager.getInstance().getCurrentLocalProfiles().get(pid).isCompanySwitch() == 1);
        Activity reopened = StartScreens.open(".ui.me.MeEditPublicSettingActivity", null, Duration.ofMillis(100));
        assertTrue(!((android.widget.CheckBox) reopened.findViewById(R.id.cb_public_gender)).isChecked());
        assertTrue(((android.widget.CheckBox) reopened.findViewById(R.id.cb_public_company)).isChecked());
    }

    /**
     * The forgot-password link carries the full number, 886 first, as the "identity" extra. The
     * code typed on the verify page is read from the server's store, and the new password must
     * then log in.
     */
    @Test
    public void aForgottenPasswordIsResetWithTheCodeSentAndTheNewOneLogsIn() throws Exception {
        String raw = registeredNumber();
        Activity login = StartScreens.open(".ui.LoginActivity", null, Duration.ofMillis(100));
        chooseTaiwan(login);
        ((EditText) login.findViewById(R.id.editor_num)).setText(raw);
        login.findViewById(R.id.tv_forget_pwd).performClick();
        Intent resetPage = nextIntent();
        assertEquals("886" + raw, resetPage.getStringExtra("identity"));
        // the page asks the server to send a code to the number
        Activity ask = StartScreens.open(resetPage.getComponent().getClassName(), resetPage, Duration.ofMillis(100));
        ask.findViewById(R.id.ll_back).performClick();
        Intent verifyPage = nextIntent();
        assertEquals(ChangeVerifyActivity.class.getName(), verifyPage.getComponent().getClassName());
        Activity verify = StartScreens.open(".ui.ChangeVerifyActivity", verifyPage, Duration.ofMillis(100));
        ((EditText) verify.findViewById(R.id.edtVerify)).setText(server.store().pincodeOf("mobile", "886" + raw));
        verify.findViewById(R.id.btn_next).performClick();
        Intent newPasswordPage = nextIntent();
        Activity reset = StartScreens.open(newPasswordPage.getComponent().getClassName(), newPasswordPage, Duration.ofMillis(100));
        ((EditText) reset.findViewById(R.id.editor_change_pwd)).setText("wxyz9876");
        ((EditText) reset.findViewById(R.id.confirm_pwd_change)).setText("wxyz9876");
        reset.findViewById(R.id.btn_ctn_change).performClick();
        assertEquals(LoginActivity.class.getName(), nextScreen());
        logInFromTheScreen(raw, "wxyz9876");
        assertEquals(MainActivity.class.getName(), nextScreen());
    }

    /**
     * ChangePassword and RevokeToken are sent directly through send, as another device would send
     * them. The next command from this device then fails to get a token.
     */
    @Test
    public void whenThePasswordIsChangedElsewhereThisDeviceIsLoggedOutToTheLoginScreen() throws Exception {
        String raw = registeredNumber();
        logInFromTheScreen(raw, "abcd1234");
        assertEquals(MainActivity.class.getName(), nextScreen());
        Activity me = StartScreens.open(".ui.me.MeEditActivity", null, Duration.ofMillis(100));
        // another device changes the password and this device's token is revoked
        assertEquals("ChangePassword.Success", send(new ChangePassword("other999")).getResult().getType());
        assertEquals("RevokeToken.Success", send(new RevokeToken()).getResult().getType());
        // the next command finds no token; the app asks for one with the password it keeps, in vain
        me.findViewById(R.id.rl_profile_name).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_content)).setText("Cy");
        pressOk();
        // The login intent must carry both is_logout and is_wrong_password as true, and the local
        // token must be empty.
        Intent login = nextIntent();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("is_logout", false));
        assertTrue(login.getBooleanExtra("is_wrong_password", false));
        assertEquals("", Freepp.getConfig().getString("key.token", ""));
    }

    /**
     * With GET_ACCOUNTS granted, the address is signed up on the email screen. The profile step
     * must carry the account's first profile id, and the address must be stored as the current
     * account email.
     */
    @Test
    public void anEmailAddressSignsUpAndGoesOnToItsProfile() throws Exception {
        String email = "amy" + (numbers++) + "@example.test";
        // the screen offers the device's accounts once the user allows it to read them
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.GET_ACCOUNTS);
        Activity signUp = StartScreens.open(".ui.reg.SignUpByEmailActivity", null, Duration.ofMillis(100));
        ((EditText) signUp.findViewById(R.id.edtEmail)).setText(email);
        ((EditText) signUp.findViewById(R.id.editor_pwd)).setText("abcd1234");
        ((EditText) signUp.findViewById(R.id.confirm_pwd)).setText("abcd1234");
        signUp.findViewById(R.id.btn_ctn).performClick();
        waitFor("the activation notice", () -> signUp.getString(R.string.STRID_998_015).equals(dialogMessage()));
        pressOk();
        Intent profileStep = nextIntent();
        assertEquals(CreateProfileInfoActivity.class.getName(), profileStep.getComponent().getClassName());
        assertEquals(server.store().accountOf("email", email).pids.get(0), profileStep.getStringExtra("profileId"));
        assertEquals(email, Freepp.getConfig().getString("key.cur.account.email", ""));
        // the change is checked against the password that the sign-up kept
        changePasswordOnTheScreen("abcd1234", "efgh5678");
    }

    /**
     * Adds an email address in account info and checks that a wrong code is refused before the
     * right one is accepted.
     */
    @Test
    public void anEmailAddedInAccountInfoIsVerifiedWithTheCodeMailedToIt() throws Exception {
        String raw = registeredNumber();
        logInFromTheScreen(raw, "abcd1234");
        assertEquals(MainActivity.class.getName(), nextScreen());
        Activity info = StartScreens.open(".ui.setting.AccountInfoActivity", null, Duration.ofMillis(100));
        waitFor("the account's identities", () -> ("+886" + raw).equals(((TextView) info.findViewById(R.id.tv_phone_info)).getText().toString()));
        info.findViewById(R.id.rl_email_info).performClick();
        Intent page = nextIntent();
        Activity verify = StartScreens.open(page.getComponent().getClassName(), new Intent(page), Duration.ofMillis(100));
        String email = "wren" + (numbers++) + "@fjord.test";
        ((EditText) verify.findViewById(R.id.edt_email)).setText(email);
        verify.findViewById(R.id.btn_send_code).performClick();
        waitFor("the code is sent", () -> verify.getString(R.string.STRID_001_017).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        String code = server.store().pincodeOf("email", email); // what the mail brings
        ((EditText) verify.findViewById(R.id.edtVerify)).setText(String.format(java.util.Locale.US, "%06d", (Integer.parseInt(code) + 1) % 1000000));
        verify.findViewById(R.id.btn_next).performClick();
        waitFor("a wrong code is refused", () -> verify.getString(R.string.STRID_024_046).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        assertTrue(!verify.isFinishing());
        ((EditText) verify.findViewById(R.id.edtVerify)).setText(code);
        verify.findViewById(R.id.btn_next).performClick();
        waitFor("the right one verifies it", verify::isFinishing);
        // Delivers the verify screen's result code and intent back to account info, as the system
        // would when a started screen finishes; info must then show the verified label.
        shadowOf(info).receiveResult(page, shadowOf(verify).getResultCode(), shadowOf(verify).getResultIntent());
        waitFor("it shows verified", () -> info.getString(R.string.STRID_066_016).equals(((TextView) info.findViewById(R.id.tv_email_info)).getText().toString()));
    }

    /**
     * An address ending in a six-letter top-level domain must be accepted: the email verify screen
     * opens and the server holds a code for that address.
     */
    @Test
    public void anEmailAddressWithALongTopLevelDomainIsAddedToTheAccount() throws Exception {
        String raw = registeredNumber();
        logInFromTheScreen(raw, "abcd1234");
        assertEquals(MainActivity.class.getName(), nextScreen());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.GET_ACCOUNTS);
        Activity add = StartScreens.open(".ui.reg.CreateIdentityActivity", null, Duration.ofMillis(100));
        String email = "dora" + (numbers++) + "@example.online";
        ((EditText) add.findViewById(R.id.edtEmail)).setText(email);
        add.findViewById(R.id.btnNext).performClick();
        assertEquals(com.elvefen.faces.android.ui.reg.RegEmailVerifyActivity.class.getName(), nextScreen());
        assertNotNull(server.store().pincodeOf("email", email));
    }

    /**
     * The account logs in with one number, then a second registered number is typed on the phone
     * page. The code must go to the typed number, not the account's own.
     */
    @Test
    public void aNumberTypedOnTheIdentityScreenIsTheOneSentTheCode() throws Exception {
        logInFromTheScreen(registeredNumber(), "abcd1234");
        assertEquals(MainActivity.class.getName(), nextScreen());
        String typed = registeredNumber();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.GET_ACCOUNTS);
        Activity add = StartScreens.open(".ui.reg.CreateIdentityActivity", null, Duration.ofMillis(100));
        add.findViewById(R.id.ll_short_message).performClick(); // the phone page, showing the account's number
        ((EditText) add.findViewById(R.id.edtPhone)).setText(typed);
        add.findViewById(R.id.btnNext_phone).performClick();
        waitFor("the code sent to the typed number", () -> server.store().pincodeOf("mobile", "886" + typed) != null);
        assertEquals(RegPhoneVerifyActivity.class.getName(), nextScreen());
    }

    /**
     * Registering from the test screen with an address in the id field must create an account of
     * type email on the server.
     */
    @Test
    public void anEmailAddressRegisteredOnTheTestScreenIsRegisteredAsAnEmail() throws Exception {
        String email = "kim" + (numbers++) + "@example.test";
        Activity test = StartScreens.open(".ui.TestActivity", null, Duration.ofMillis(100));
        ((EditText) test.findViewById(R.id.test_input_id)).setText(email);
        ((EditText) test.findViewById(R.id.test_input_password)).setText("abcd1234");
        test.findViewById(R.id.test_register).performClick();
        waitFor("the email account", () -> server.store().accountOf("email", email) != null);
    }

    /**
     * Two commands built with the same arguments must carry different nonces under
     * cmd.value.actToken.
     */
    @Test
    public void eachActivationCarriesANonceOfItsOwn() throws Exception {
        org.json.JSONObject first = new Activate("info", "U1").buildCommand(), second = new Activate("info", "U1").buildCommand();
        assertNotEquals(first.getJSONObject("cmd").getJSONObject("value").getJSONObject("actToken").getString("nonce"),
                second.getJSONObject("cmd").getJSONObject("value").getJSONObject("actToken").getString("nonce"));
    }

    /**
     * Two token requests built with the same arguments must carry different nonces under
     * cmd.value.
     */
    @Test
    public void eachTokenRequestCarriesANonceOfItsOwn() throws Exception {
        org.json.JSONObject first = new RequestToken("886912300000", "salt", "abcd1234").buildCommand(),
                second = new RequestToken("886912300000", "salt", "abcd1234").buildCommand();
        // Only building the commands sets the request lock, so it is put back to "unlock" here.
        Freepp.getConfig().put("key.req.token.lock", "unlock"); // as GetToken does once answered: nothing was sent
        assertNotEquals(first.getJSONObject("cmd").getJSONObject("value").getString("nonce"),
                second.getJSONObject("cmd").getJSONObject("value").getString("nonce"));
    }
}
