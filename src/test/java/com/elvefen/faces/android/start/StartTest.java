package com.elvefen.faces.android.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.manager.nim.NIMAccountManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.MainActivity;
import com.elvefen.faces.android.ui.WelcomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The program's start, as a user meets it. These run once FreeppApplication is in the compile set
 * (until then they are skipped: the application class the manifest names is not built).
 */
@RunWith(AppTestRunner.class)
public class StartTest {
    private static final String UI = StartScreens.PACKAGE + ".ui.";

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
    public void withoutAnAccountTheMainScreenCloses() throws Exception {
        NIMAccountManager.getInstance().deleteAllAccountData();
        assertTrue(StartScreens.open(".ui.MainActivity", new Intent(Intent.ACTION_MAIN), Duration.ofMillis(100))
                .isFinishing());
    }
}
