/*
 * Stand-in for the muzhi camera SDK's AppUtils (the SDK is not served): the one member the app
 * calls, asking the system whether a process of that name runs.
 */
package com.muzhi.camerasdk.utils;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class AppUtils {

    /** True when a process with this name is running. */
    public static boolean isRunningTaskExist(Context context, String processName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return false;
        }
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            if (processName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }
}
