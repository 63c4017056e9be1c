package com.elvefen.faces.android.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.config.ConfigKey;
import com.elvefen.faces.android.http.HttpApi;
import com.elvefen.faces.android.http.NIMHttpCallbackListener;
import com.elvefen.faces.android.http.NIMHttpCallbackManager;
import com.elvefen.faces.android.http.NIMReqResponse;
import com.elvefen.faces.android.http.command.Activate;
import com.elvefen.faces.android.http.command.Register;
import com.elvefen.faces.android.http.object.ID;
import com.elvefen.faces.android.http.result.GsonRegister;
import com.elvefen.faces.android.manager.nim.NIMAccountManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.MainActivity;
import com.elvefen.faces.android.ui.WelcomeActivity;
import com.elvefen.faces.android.ui.contact.ServerSession;
import com.elvefen.faces.android.ui.reg.CCodeInsideActivity;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The program's start, as a user meets it, with the stand-in backend up and the app's server
 * setting pointing at it, as the start runs (StartApplication). These run once FreeppApplication
 * is in the compile set (until then they are skipped: the application class the manifest names is
 * not built).
 */
@RunWith(AppTestRunner.class)
@Config(application = StartApplication.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS talks to the stand-in
public class StartTest {
    private static final String UI = StartScreens.PACKAGE + ".ui.";

    @After
    public void letTheAppsAnswersFinish() throws Exception {
        ServerSession.letTheAppsAnswersFinish();
    }

    @Before
    public void appIsBuilt() {
        assumeTrue("FreeppApplication is not in the build yet", StartScreens.appIsBuilt());
    }

    @Test
    public void appStartsItsLoaderAndOpensTheWelcomeScreenFromTheLauncher() {
        assertTrue(StartScreens.startedServices().contains(StartScreens.PACKAGE + ".system.FreeppLoaderService"));
        assertEquals(UI + "WelcomeActivity", StartScreens.launcherActivity());
    }

    @Test
    public void withoutAnAccountTheWelcomeScreenLeadsToRegistration() throws Exception {
        // the start wizard has been seen and the user has allowed what the welcome screen asks for
        int wizardVersion = Class.forName(UI + "WizardActivity").getField("WIZARD_VERSION").getInt(null);
        Freepp.getCommonConfig().put("key.wizard.version", wizardVersion);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WelcomeActivity.PERMISSION);
        StartScreens.open(StartScreens.launcherActivity(), null, Duration.ofSeconds(3));
        assertEquals(UI + "WelcomePortalActivity", StartScreens.nextStartedActivity());
    }

    @Test
    public void withAStoredAccountTheMainScreenStaysAndItsTabsAndMenuSwitch() throws Exception {
        NIMAccountManager.getInstance().saveAccount("u1", "salted", "", "p1", "+886912345678");
        try {
            MainActivity main = (MainActivity) StartScreens.open(".ui.MainActivity",
                    new Intent(Intent.ACTION_MAIN), Duration.ofMillis(500));
            assertFalse(main.isFinishing());
            main.findViewById(R.id.tab2).performClick();
            assertEquals(MainActivity.TAG_CONTACT, main.getTabHost().getCurrentTabTag());
            MainActivity.openDrawer();
            assertEquals(MainActivity.TAG_MORE, main.getTabHost().getCurrentTabTag());
        } finally {
            NIMAccountManager.getInstance().deleteAllAccountData();
        }
    }

    @Test
    public void aLoggedInUsersMainScreenShowsItsFirstTabInItsTabContent() throws Exception {
        startTheApp();
        ServerSession.logInAsMe();
        TabActivity main = (TabActivity) StartScreens.open(".ui.MainActivity", new Intent(Intent.ACTION_MAIN), Duration.ofMillis(500));
        Activity tab = StartScreens.openCurrentTab(main, Duration.ofMillis(500));
        assertEquals(UI + "contact.FriendActivity", tab.getClass().getName());
        assertEquals(main, tab.getParent());
        assertTrue(tab.getWindow().getDecorView().isShown());
    }

    @Test
    public void withoutAnAccountTheMainScreenCloses() throws Exception {
        NIMAccountManager.getInstance().deleteAllAccountData();
        assertTrue(StartScreens.open(".ui.MainActivity", new Intent(Intent.ACTION_MAIN), Duration.ofMillis(100))
                .isFinishing());
    }

    @Test
    public void theStartPointsTheAppAtTheStandInBeforeItsAddressesAreMade() {
        String server = "https://" + StartApplication.server.host() + ":" + StartApplication.server.httpsPort() + "/";
        assertTrue(HttpApi.ROOT_REQUEST, HttpApi.ROOT_REQUEST.startsWith(server));
        assertTrue(HttpApi.ROOT_REQUEST_SYS, HttpApi.ROOT_REQUEST_SYS.startsWith(server));
        assertEquals(server + "msg/", com.elvefen.faces.android.http.HttpUtil.WEBSOCKET_URL);
    }

    @Test
    public void theServerSettingRefusesAnAddressWithoutANumericPortAndKeepsTheOneInUse() throws Exception {
        Activity setting = StartScreens.open(".ui.WelcomeSettingServiceActivity", null, Duration.ofMillis(100));
        for (String typed : new String[] {StartApplication.server.host(), StartApplication.server.host() + ":https"}) {
            ((EditText) setting.findViewById(R.id.jmc_url_port)).setText(typed);
            setting.findViewById(R.id.btn_ctn).performClick();
            TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
            assertEquals(setting.getString(R.string.welcome_server_host_port), message.getText().toString());
            assertEquals(StartApplication.server.host(), Freepp.getConfig().getString(ConfigKey.KEY_HTTP_HOST, ""));
            assertEquals(StartApplication.server.httpsPort(), Freepp.getConfig().getInt(ConfigKey.KEY_HTTP_PORT, 0));
        }
    }

    @Test
    public void theServerSettingPressedUneditedWritesBackTheServerInUse() throws Exception {
        Activity setting = StartScreens.open(".ui.WelcomeSettingServiceActivity", null, Duration.ofMillis(100));
        setting.findViewById(R.id.btn_ctn).performClick(); // no field touched, so no view has focus
        assertEquals(StartApplication.server.host(), Freepp.getConfig().getString(ConfigKey.KEY_HTTP_HOST, ""));
        assertEquals(StartApplication.server.httpsPort(), Freepp.getConfig().getInt(ConfigKey.KEY_HTTP_PORT, 0));
        assertTrue(ShadowDialog.getLatestDialog().isShowing()); // the notice to start the app again
    }

    @Test
    public void fromTheLauncherANewUserGoesThroughTheWizardAndSignsUpOnTheServer() throws Exception {
        startTheApp();
        Activity signUp = choose(throughTheWizardToThePortal(), R.id.btn_sign_up, UI + "reg.SignUpActivity");
        String raw = "912" + (400000 + number++);
        chooseTaiwan(signUp);
        ((EditText) signUp.findViewById(R.id.editor_num)).setText(raw);
        ((EditText) signUp.findViewById(R.id.editor_pwd)).setText("abcd1234");
        ((EditText) signUp.findViewById(R.id.confirm_pwd)).setText("abcd1234");
        signUp.findViewById(R.id.btn_ctn).performClick();
        ServerSession.waitFor(() -> StartApplication.server.store().accountOf("mobile", "886" + raw) != null);
    }

    @Test
    public void fromTheLauncherARegisteredUserGoesThroughTheWizardAndLogsIn() throws Exception {
        startTheApp();
        String raw = "912" + (400000 + number++);
        register("886" + raw);
        Activity login = choose(throughTheWizardToThePortal(), R.id.btn_login, UI + "LoginActivity");
        chooseTaiwan(login);
        ((EditText) login.findViewById(R.id.editor_num)).setText(raw);
        ((EditText) login.findViewById(R.id.editor_pwd)).setText("abcd1234");
        login.findViewById(R.id.btn_login).performClick();
        // the launcher's own update check may answer meanwhile and start the portal behind the log-in screen
        java.util.concurrent.atomic.AtomicBoolean main = new java.util.concurrent.atomic.AtomicBoolean();
        ServerSession.waitFor(() -> {
            if ((UI + "MainActivity").equals(StartScreens.nextStartedActivity())) {
                main.set(true);
            }
            return main.get();
        });
        assertTrue(StartApplication.server.store().tokenInForce(Freepp.getConfig().getString("key.token", "")));
        // the log-in's loader ends by making the account's profile current (its writes end before the next test)
        String pid = StartApplication.server.store().accountOf("mobile", "886" + raw).pids.get(0);
        ServerSession.waitFor(() -> pid.equals(Freepp.getConfig().getString("key.current.profile.id", "")));
        StartScreens.idle(Duration.ofSeconds(1));
    }

    private static int number;

    /** The app as a device starts it, its command queue and loader service run, nobody logged in. */
    private static void startTheApp() throws Exception {
        ServerSession.server = StartApplication.server;
        // the progress dialog is kept in a static: one left by the last test's screen is gone with it
        com.elvefen.faces.android.ui.base.BaseActivity.mProgressDialog = null;
        ServerSession.startTheApp();
        // Freepp's config is a static: the account and token left by the last test's user are not this new device's
        NIMAccountManager.getInstance().deleteAllAccountData();
        Freepp.getConfig().put("key.token", "");
    }

    /** The launcher's screen, then the wizard swiped to its last page and started: the portal. */
    private static Activity throughTheWizardToThePortal() throws Exception {
        Freepp.getCommonConfig().put("key.wizard.version", 0); // a new user's: the wizard not seen
        while (StartScreens.nextStartedActivityIntent() != null) {
            // screens started before the user taps the launcher
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WelcomeActivity.PERMISSION);
        StartScreens.open(StartScreens.launcherActivity(), null, Duration.ofSeconds(3));
        // the screens come latest first: the launcher's own is the earliest (the notice of a sync that an earlier
        // test's log-in began may send the launcher on to its update check, whose answer starts the portal too)
        Intent wizardIntent = StartScreens.nextStartedActivityIntent();
        for (Intent earlier; (earlier = StartScreens.nextStartedActivityIntent()) != null; ) {
            wizardIntent = earlier;
        }
        assertEquals(UI + "WizardActivity", wizardIntent.getComponent().getClassName());
        Activity wizard = StartScreens.open(UI + "WizardActivity", wizardIntent, Duration.ofMillis(100));
        ((ViewPager) wizard.findViewById(R.id.viewpager)).setCurrentItem(2, false);
        StartScreens.idle(Duration.ofMillis(100));
        wizard.findViewById(R.id.btn_start).performClick();
        Intent portal = StartScreens.nextStartedActivityIntent();
        assertEquals(UI + "WelcomePortalActivity", portal.getComponent().getClassName());
        return StartScreens.open(UI + "WelcomePortalActivity", portal, Duration.ofMillis(100));
    }

    /** Log in or sign up on the portal, then a mobile number: the screen that opens. */
    private static Activity choose(Activity portal, int button, String expected) throws Exception {
        portal.findViewById(button).performClick();
        Intent type = StartScreens.nextStartedActivityIntent();
        Activity select = StartScreens.open(UI + "SelectAccountTypeActivity", type, Duration.ofMillis(100));
        select.findViewById(R.id.btn_mobile).performClick();
        Intent next = StartScreens.nextStartedActivityIntent();
        assertEquals(expected, next.getComponent().getClassName());
        return StartScreens.open(expected, next, Duration.ofMillis(100));
    }

    private static void chooseTaiwan(Activity screen) throws Exception {
        Intent country = new Intent()
                .putExtra(CCodeInsideActivity.KEY_CCODE, "886")
                .putExtra(CCodeInsideActivity.KEY_COUNTRY_NAME, "Taiwan");
        screen.getClass().getMethod("onActivityResult", int.class, int.class, Intent.class)
                .invoke(screen, 1, Activity.RESULT_OK, country);
    }

    /** A number registered and activated through the app's commands (as on another device). */
    private static void register(String number) throws Exception {
        GsonRegister reg = new Gson().fromJson(answer(new Register(new ID("mobile", number), "abcd1234"),
                "Register.Success").getValue(), GsonRegister.class);
        answer(new Activate(reg.getActInfo().getInfo(), reg.getUid()), "Activate.Success");
    }

    private static NIMReqResponse.Result answer(com.elvefen.faces.android.http.command.Command command, String type) throws Exception {
        AtomicReference<NIMReqResponse.Result> answer = new AtomicReference<>();
        NIMHttpCallbackListener listener = response -> {
            if (response.getResult() != null && type.equals(response.getResult().getType())) {
                answer.compareAndSet(null, response.getResult());
            }
        };
        NIMHttpCallbackManager.getInstance().registListener(listener);
        try {
            command.execute();
            ServerSession.waitFor(() -> answer.get() != null);
        } finally {
            NIMHttpCallbackManager.getInstance().unRegistListener(listener);
        }
        return answer.get();
    }
}
