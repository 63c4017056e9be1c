/*
 * Finds the current process name by matching this pid against the system's running-process list,
 * falling back to Application.getProcessName on Android P and later. isUiApplicationProcess
 * compares that name with the package name to tell the UI process from the daemon.
 */
package com.elvefen.faces.android.utility;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Process;

import java.util.List;

/**
 * Facts about the running process. The app runs in two processes: the UI process, named like the
 * package, and the daemon process (a ":" suffix on the package name).
 */
public class RuntimeExecu {
    private static final String TAG = RuntimeExecu.class.getSimpleName();

    /** The name of the process this code runs in, or null when the system does not tell. */
    public static String getCurrentProcessName(Context context) {
        int pid = Process.myPid();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Both the service and its process list can be null, so each is checked before the loop.
        if (am != null) {
            List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
            if (processes != null) {
                for (ActivityManager.RunningAppProcessInfo info : processes) {
                    if (info.pid == pid) {
                        return info.processName;
                    }
                }
            }
        }
        // Reached only when no running-process entry carried this pid.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName();
        }
        return null;
    }

    /**
     * True in the UI process. A process whose name can't be found counts as the UI process, so the
     * screens still get what they need.
     */
    public static boolean isUiApplicationProcess(Context context) {
        String name = getCurrentProcessName(context);
        Print.i(TAG, "process name = " + name);
        // This is an exact match, so a name made of the package name plus a ':' suffix differs and
        // yields false.
        return name == null || name.equals(context.getPackageName());
    }
}
