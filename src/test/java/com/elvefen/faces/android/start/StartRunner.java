/*
 * Runs the app screen by screen from a first activity and prints a trace instead of asserting. At
 * each step it opens the activity with the intent the previous screen started, opens the current
 * tab of a tab screen, widens every pager so all of its pages print, and prints the title, the
 * visible texts and any started services. It then takes the next started intent as the following
 * step. The walk ends after start.steps screens, when no screen was started, or at the first
 * screen that fails to open.
 */
package com.elvefen.faces.android.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;

import com.elvefen.faces.android.ui.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import java.io.PrintStream;
import java.time.Duration;
import java.util.List;

/**
 * The program's start in Robolectric: Application.onCreate (the app's FreeppApplication), then the
 * launcher's activity, with the stand-in backend up on localhost and the app's server setting
 * pointing at it (StartApplication), printing for each screen what it shows and which screen it starts next, and
 * following that screen for a few steps.
 *
 * <pre>
 *   mvn -B -q test -Dtest=StartRunner                                   (from the launcher)
 *   mvn -B -q test -Dtest=StartRunner -Dstart.activity=.ui.MainActivity (another activity)
 *   -Dstart.steps=N   how many screens to follow (default 3)
 *   -Dstart.wait=MS   main-thread time each screen gets before it is read (default 3000)
 * </pre>
 *
 * The name does not end in "Test", so the normal build does not run it.
 */
@RunWith(AppTestRunner.class)
@Config(application = StartApplication.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS talks to the stand-in
public class StartRunner {

    @Test
    public void start() {
        PrintStream out = System.out;
        String app = RuntimeEnvironment.getApplication().getClass().getName();
        // appIsBuilt is true only when HostApplication loads and the running application has
        // FreeppApplication among its superclasses.
        out.println("== application " + app + (StartScreens.appIsBuilt() ? " (onCreate done)"
                : " -- " + StartScreens.APPLICATION + " is not in the build yet, a plain Application stands in"));
        out.println("== stand-in backend https://" + StartApplication.server.host() + ":" + StartApplication.server.httpsPort()
                + " (http port " + StartApplication.server.httpPort() + "), the app's server setting points there");
        // Called before any screen opens, this drains the services started during onCreate, so
        // each later print shows only what one screen started.
        printServices(out);
        // the user grants what the welcome screen asks for
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WelcomeActivity.PERMISSION);

        // An empty value means the launcher's activity. A name beginning with "." is made full
        // below, so ".ui.MainActivity" becomes "com.elvefen.faces.android.ui.MainActivity".
        String first = System.getProperty("start.activity", "");
        if (first.isEmpty()) {
            first = StartScreens.launcherActivity();
            out.println("== launcher activity " + first);
        }
        // Integer.getInteger and Long.getLong fall back to 3 and 3000 when the property is unset
        // or is not a number.
        int steps = Integer.getInteger("start.steps", 3);
        Duration wait = Duration.ofMillis(Long.getLong("start.wait", 3000L));

        String name = StartScreens.fullName(first);
        // The first screen gets a null intent, which open replaces with an empty one. Every later
        // screen gets the intent its predecessor started, extras included.
        Intent intent = null;
        for (int step = 1; step <= steps && name != null; step++) {
            out.println("== screen " + step + ": " + name);
            Activity activity;
            try {
                activity = StartScreens.open(name, intent, wait);
                // Robolectric's TabHost starts no activity for a tab, so the tab is built here. A
                // screen that finished during setup is left as it is.
                if (activity instanceof TabActivity && !activity.isFinishing()) {
                    TabActivity tabs = (TabActivity) activity;
                    Activity tab = StartScreens.openCurrentTab(tabs, wait);
                    out.println("   tab " + tabs.getTabHost().getCurrentTabTag() + ": " + tab.getClass().getName());
                }
            } catch (ClassNotFoundException e) {
                // A class that cannot be loaded ends the walk quietly, and the test still passes.
                out.println("   not in the build: " + name);
                return;
            } catch (Throwable t) {
                out.println("   failed to open: " + t);
                // Each cause is printed in turn until the chain ends, because the first throwable
                // is often only a wrapper.
                Throwable cause = t.getCause();
                while (cause != null) {
                    out.println("   caused by: " + cause);
                    cause = cause.getCause();
                }
                return;
            }
            if (activity.getWindow() != null) {
                // Pagers are widened before the texts are read, so texts on pages a user would
                // swipe to are printed too.
                StartScreens.showAllPages(activity.getWindow().getDecorView());
            }
            List<String> texts = StartScreens.visibleTexts(activity);
            out.println("   title: " + activity.getTitle());
            out.println("   shows: " + (texts.isEmpty() ? "(no text)" : String.join(" | ", texts)));
            printServices(out);
            // Reading the started intent takes it off Robolectric's record, so each started screen
            // is followed at most once.
            intent = StartScreens.nextStartedActivityIntent();
            // An intent with no component, such as an implicit one, gives a null name and ends the
            // loop.
            name = intent == null || intent.getComponent() == null ? null : intent.getComponent().getClassName();
            out.println("   next: " + (name == null ? "(no screen started)" : name)
                    + (activity.isFinishing() ? "; this screen finished" : ""));
        }
    }

    /**
     * Prints nothing when no service was started since the last call, because startedServices
     * drains what it reads.
     */
    private static void printServices(PrintStream out) {
        List<String> services = StartScreens.startedServices();
        if (!services.isEmpty()) {
            out.println("   services started: " + String.join(", ", services));
        }
    }
}
