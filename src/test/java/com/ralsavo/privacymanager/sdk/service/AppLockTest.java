/*
 * Tests app locking. A lock-list entry, plus usage stats showing that app in front, makes
 * AppLockThread report it through a Handler, and AppLockService starts the activity class named in
 * its intent. State shared across the pieces lives in the static fields defaultLauncher and
 * isUnlock, which setUp and tearDown reset, and in the database that SDKManager writes. check()
 * runs one pass of the thread synchronously and then drains the main looper. The service cases
 * poll instead, because the lock screen is started after startCommand returns.
 */
package com.ralsavo.privacymanager.sdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ralsavo.privacymanager.sdk.util.SDKManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsageStatsManager;

@RunWith(RobolectricTestRunner.class)
public class AppLockTest {
    /**
     * Package name of the app the tests lock.
     */
    private static final String LOCKED = "com.example.bank";
    private Context context;
    /**
     * Packages the handler saw reported as locked; check() clears the list before each pass.
     */
    private final List<String> lockedPackages = new ArrayList<String>();
    private Handler handler;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Both fields are static on AppLockThread. Clearing them lets each case start without a
        // launcher or an unlock left over from an earlier case.
        AppLockThread.defaultLauncher = null;
        AppLockThread.isUnlock = false;
        // Registers a home launcher for the ACTION_MAIN/CATEGORY_HOME intent, so a query for the
        // home screen resolves to a known package.
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.example.launcher";
        launcher.activityInfo.name = "com.example.launcher.Home";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(home, launcher);
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Only messages whose lock flag is true add their package; all other messages are
                // ignored.
                if (msg.getData().getBoolean(AppLockThread.BUNDLE_RESULT_LOCK_BOO)) {
                    lockedPackages.add(msg.getData().getString(AppLockThread.BUNDLE_PACKAGE_NAME_STR));
                }
            }
        };
    }

    @After
    public void tearDown() {
        AppLockThread.isUnlock = false;
    }

    /**
     * An empty activity whose class name is passed to the service as the screen to start; the
     * service cases check that the started intent names it.
     */
    public static class LockScreen extends Activity {
    }

    private void inFront(String packageName) {
        // Adds one usage record for the package, first used 1000 ms ago and last used 100 ms ago,
        // so it reads as the app in front.
        long now = System.currentTimeMillis();
        shadowOf((UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(
                UsageStatsManager.INTERVAL_BEST,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(packageName)
                        .setFirstTimeStamp(now - 1000).setLastTimeStamp(now - 100).setLastTimeUsed(now - 100).build());
    }

    private List<String> check() {
        lockedPackages.clear();
        // run() is called directly instead of start(), so the pass finishes on the test thread;
        // idling the main looper then delivers the messages it posted.
        new AppLockThread(context, handler).run();
        shadowOf(Looper.getMainLooper()).idle();
        return lockedPackages;
    }

    @Test
    public void theServiceShowsTheLockScreenWhenALockedAppComesToFront() throws Exception {
        SDKManager.insertAppLockList(context, LOCKED);
        inFront(LOCKED);

        // startCommand(0, 1) passes no flags and start id 1.
        Robolectric.buildService(AppLockService.class,
                new Intent().putExtra(AppLockService.INTENT_BUNDLE_CALSSNAME_STR, LockScreen.class.getName()))
                .create().startCommand(0, 1);
        try {
            Intent shown = null;
            // The lock screen appears asynchronously, so this polls up to 100 times at 20 ms
            // intervals, about two seconds in all, idling the main looper each time.
            for (int i = 0; i < 100 && shown == null; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
                shown = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            assertNotNull(shown);
            assertEquals(LockScreen.class.getName(), shown.getComponent().getClassName());
            assertEquals(LOCKED, AppLockService.getLockPackageName());
        } finally {
            // Stopping the service in finally ends its watcher even when an assertion fails, so it
            // can't start activities during later cases.
            AppLockService.stopService();
        }
    }

    @Test
    public void aDestroyedServiceShowsNoMoreLockScreens() throws Exception {
        SDKManager.insertAppLockList(context, LOCKED);
        inFront(LOCKED);
        org.robolectric.android.controller.ServiceController<AppLockService> service = Robolectric.buildService(AppLockService.class,
                new Intent().putExtra(AppLockService.INTENT_BUNDLE_CALSSNAME_STR, LockScreen.class.getName()))
                .create().startCommand(0, 1);
        Intent shown = null;
        for (int i = 0; i < 100 && shown == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            shown = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertNotNull(shown);
        Thread.sleep(100); // the watcher's first check has posted its next one
        shadowOf(Looper.getMainLooper()).idle();
        // Drains every activity started so far, so the check after destroy sees only starts made
        // after it.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }

        // After destroy, the looper clock is advanced two seconds, which runs anything posted
        // within that time; still no new lock screen may be started.
        service.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void aLockedAppIsLockedAgainUntilUnlocked() {
        // Inserting the same package a second time returns RESULT_DUPLICATED instead of RESULT_OK.
        assertEquals(SDKManager.RESULT_OK, SDKManager.insertAppLockList(context, LOCKED));
        assertEquals(SDKManager.RESULT_DUPLICATED, SDKManager.insertAppLockList(context, LOCKED));
        inFront(LOCKED);

        // The app is reported on every pass until AppLockService.unLock is called; after that a
        // pass reports nothing.
        assertEquals(LOCKED, check().get(0));

        AppLockService.unLock();
        assertTrue(check().isEmpty());
    }

    @Test
    public void noLockInsideTheAppsAvailableTimeWindow() {
        SDKManager.insertAppLockList(context, LOCKED);
        // The window runs from 00:00 to 23:59 on all seven days, so the current time falls inside
        // it and the app in front is not locked.
        assertEquals(SDKManager.RESULT_OK,
                SDKManager.insertAppLockAvailable(context, LOCKED, "00:00", "23:59", "1,1,1,1,1,1,1"));
        inFront(LOCKED);

        assertTrue(check().isEmpty());
    }

    @Test
    public void lockAttemptsAreRecorded() {
        // A record pairs a package with a picture name. queryAppLockRecord counts records,
        // dumpAppLockRecord loads them into the list that getAppLockRecordList returns, and
        // deleteAppLockRecord removes them all, taking the count here from 1 to 0.
        assertEquals(SDKManager.RESULT_OK, SDKManager.insertAppLockRecord(context, LOCKED, "intruder-1.jpg"));
        assertEquals(1, SDKManager.queryAppLockRecord(context));

        SDKManager.dumpAppLockRecord(context);
        assertEquals(LOCKED, SDKManager.getAppLockRecordList().get(0).getPackageName());
        assertEquals("intruder-1.jpg", SDKManager.getAppLockRecordList().get(0).getPictureName());

        assertEquals(SDKManager.RESULT_OK, SDKManager.deleteAppLockRecord(context));
        assertEquals(0, SDKManager.queryAppLockRecord(context));
    }
}
