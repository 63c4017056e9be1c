/*
 * A process-wide uncaught exception handler that logs a crash with app version, device and SDK
 * level through FileLog, then hands it to the handler that was the default before. init must run
 * before a crash for the context and the previous handler to be known.
 */
package com.elvefen.faces.android.system;

import android.content.Context;
import android.os.Build;

import com.elvefen.faces.android.utility.FileLog;

/**
 * Writes an uncaught exception with the app version and device to the file log, then hands it on
 * to the handler that was installed before, so the process ends as it would have.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = CrashHandler.class.getSimpleName();
    /**
     * Kept in a single instance, so init can tell whether this handler is already installed.
     */
    private static final CrashHandler INSTANCE = new CrashHandler();

    private Thread.UncaughtExceptionHandler mDefaultHandler;
    private Context mContext;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        mContext = context;
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Calling init again does not record this handler as its own predecessor, which would make
        // uncaughtException call itself without end.
        if (current != this) {
            mDefaultHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        String version = "?";
        try {
            // If init was never called, mContext is null. The resulting exception is caught, so
            // the crash is still logged with version "?".
            version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
        } catch (Exception e) {
            // the version stays unknown
        }
        FileLog.log_e(TAG, "crash in thread " + thread.getName() + ", version " + version + ", device "
                + Build.MANUFACTURER + " " + Build.MODEL + ", sdk " + Build.VERSION.SDK_INT, ex);
        // Without a previous handler, nothing else happens here after logging.
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }
}
