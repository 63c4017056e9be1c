/*
 * Holds one lazily created singleton whose width and height re-read the display metrics from
 * Freepp.context on every call. It keeps one wake lock, created on the first screenOn and reused
 * afterwards. screenOn and screenOff are synchronized so they see the same lock state.
 */
package com.elvefen.faces.android.utility;

import android.content.Context;
import android.os.PowerManager;
import android.util.DisplayMetrics;

import com.elvefen.faces.android.system.Freepp;

/**
 * Screen size in pixels, and keeping the screen on while audio is recorded or played.
 */
public class ScreenUtil {
    private static final String TAG = ScreenUtil.class.getSimpleName();
    private static ScreenUtil mInstance;

    private PowerManager.WakeLock mWakeLock;

    private ScreenUtil() {
    }

    public static synchronized ScreenUtil getInstance() {
        if (mInstance == null) {
            mInstance = new ScreenUtil();
        }
        return mInstance;
    }

    private DisplayMetrics metrics() {
        return Freepp.context.getResources().getDisplayMetrics();
    }

    /** Screen width in pixels. */
    public int getWidth() {
        return metrics().widthPixels;
    }

    /** Screen height in pixels. */
    public int getHeight() {
        return metrics().heightPixels;
    }

    /** Keeps the screen on until {@link #screenOff()}; calling it again holds the one lock. */
    @SuppressWarnings("deprecation")
    public synchronized void screenOn() {
        if (mWakeLock == null) {
            PowerManager pm = (PowerManager) Freepp.context.getSystemService(Context.POWER_SERVICE);
            // ON_AFTER_RELEASE resets the user-activity timer on release, so the screen stays lit
            // for a short while after screenOff.
            mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, TAG);
            // Without reference counting, a single release frees the lock however often it was
            // acquired; the isHeld check below also skips acquiring it twice.
            mWakeLock.setReferenceCounted(false);
        }
        if (!mWakeLock.isHeld()) {
            mWakeLock.acquire();
        }
    }

    /** Lets the screen turn off again; does nothing when screenOn was not called. */
    public synchronized void screenOff() {
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }
}
