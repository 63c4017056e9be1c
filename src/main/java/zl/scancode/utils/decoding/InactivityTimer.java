/*
 * Keeps one pending finish() on a single scheduler thread. Every onActivity call cancels it and
 * schedules a fresh one 300 seconds out, and shutdown cancels it and stops the scheduler for good.
 */
package zl.scancode.utils.decoding;

import android.app.Activity;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Closes the scan screen when it has been left open for five minutes, so the camera does not run
 * on unattended.
 */
public final class InactivityTimer {

    private static final int INACTIVITY_DELAY_SECONDS = 5 * 60;

    private final Activity activity;
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture<?> inactivityFuture;

    public InactivityTimer(Activity activity) {
        this.activity = activity;
        onActivity();
    }

    /** Starts the five minutes again. */
    public void onActivity() {
        cancel();
        // Once shut down, the scheduler would reject new tasks, so later onActivity calls do
        // nothing.
        if (!timer.isShutdown()) {
            inactivityFuture = timer.schedule(new Runnable() {
                @Override
                public void run() {
                    // Runs on the scheduler thread, not the screen's thread.
                    activity.finish();
                }
            }, INACTIVITY_DELAY_SECONDS, TimeUnit.SECONDS);
        }
    }

    private void cancel() {
        if (inactivityFuture != null) {
            // true interrupts the task if finish is already running.
            inactivityFuture.cancel(true);
            inactivityFuture = null;
        }
    }

    public void shutdown() {
        cancel();
        timer.shutdownNow();
    }
}
