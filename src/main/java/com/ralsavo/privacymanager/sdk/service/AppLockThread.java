/*
 * Decides which app is in the foreground and asks the service's handler to show the lock screen
 * when that app is on the lock list and SDKManager reports it not available. run() picks one
 * detection method by API level: usage stats on Lollipop and later, the running-task list on Ice
 * Cream Sandwich and later, and a logcat stream below that. The first two run once on this thread
 * and then repost themselves to the handler, so later passes run on the handler's thread; the
 * logcat reader instead blocks in a loop on this thread. Results go back as Messages whose Bundle
 * carries the keys below, and the static flags are shared with AppLockService.
 */
package com.ralsavo.privacymanager.sdk.service;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.ralsavo.privacymanager.sdk.util.SDKManager;
import com.ralsavo.utility.LCLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AppLockThread extends Thread {

    public static final String BUNDLE_RESULT_LOCK_BOO = "isLock";
    public static final String BUNDLE_PACKAGE_NAME_STR = "packageName";
    public static final String BUNDLE_NEED_RESTART_BOO = "needRestart";

    public static boolean isMain;
    /**
     * Set by AppLockService.unLock to stop further lock requests; cleared when the launcher or, in
     * the task-list path, a device-admin settings screen is in front.
     */
    public static boolean isUnlock;
    /**
     * Last foreground package seen; used only to log each change once instead of on every poll.
     */
    public static String lastPackageName;
    /**
     * Home-screen package, resolved on the first poll and reused by every later poll and thread
     * instance.
     */
    public static String defaultLauncher;

    /**
     * Markers used to cut fields out of ActivityManager logcat lines; each field runs from its
     * marker to the matching end string.
     */
    private static final String LOGCAT_TERM_STARTING = "Starting";
    private static final String LOGCAT_TERM_START = "START";
    private static final String LOGCAT_TERM_ACT = "act=";
    private static final String LOGCAT_TERM_CAT = "cat=[";
    private static final String LOGCAT_TERM_CMP = "cmp=";
    private static final String LOGCAT_TERM_DAT = "dat=";
    private static final String LOGCAT_END_SPACE = " ";
    private static final String LOGCAT_END_BRACKETS = "]";
    private static final String LOGCAT_END_BRACES = "}";
    private static final String LOGCAT_END_SLASH = "/.";
    private static final String LOGCAT_EXEC_PRE = "logcat -c";
    /**
     * Raw format drops the tag and time prefix, and the filter keeps only ActivityManager info
     * lines and silences every other tag.
     */
    private static final String LOGCAT_EXEC_POST = "logcat -v raw ActivityManager:I *:S";

    /**
     * Top activities whose class name contains either of these count like the launcher and are
     * never locked.
     */
    private static final String UNLOCK_CLASS_ADMIN_SETTINGS_1 = "com.android.settings.DeviceAdminSettings";
    private static final String UNLOCK_CLASS_ADMIN_SETTINGS_2 = "com.android.settings.SubSettings";

    private Context context;
    private ActivityManager activityManager;
    private Handler handler;

    /**
     * The ActivityManager is fetched once here for the task and process queries.
     */
    public AppLockThread(Context context, Handler handler) {
        super();

        this.context = context;
        this.handler = handler;
        this.activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    }

    @Override
    public void run() {
        // Polls every 500 ms on Lollipop and 1000 ms on Ice Cream Sandwich; the logcat path is not
        // reposted and instead loops until the log stream ends or fails.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            monitorAppLockLollipopPlus();
            handler.postDelayed(this, 500);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            monitorAppLockSandwichPlus();
            handler.postDelayed(this, 1000);
        }
        else {
            monitorAppLockSandwichMinus();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void monitorAppLockLollipopPlus() {

        if (defaultLauncher == null) {
            Intent launcherIntent = new Intent(Intent.ACTION_MAIN);
            launcherIntent.addCategory(Intent.CATEGORY_HOME);
            // The home intent resolves to the default launcher's activity, whose package marks
            // that the user is on the home screen.
            defaultLauncher = context.getPackageManager().resolveActivity(launcherIntent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.packageName;
        }

        String packageName = null;
        long ts = System.currentTimeMillis();
        UsageStatsManager mUsageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        // A 2000 ms window ending now is queried; a null or empty result leaves packageName null
        // and skips every check below.
        List<UsageStats> stats = mUsageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_BEST, ts - 1000 * 2, ts);

        if (stats != null && stats.size() != 0) {
            UsageStats usageStats = null;

            // 依最後使用時間由新到舊排序
            Comparator<UsageStats> mUsageStatsComparator = new Comparator<UsageStats>() {
                @Override
                public int compare(UsageStats lhs, UsageStats rhs) {
                    // Returns -1 when lhs was used later, so with A used at 1000 and B at 1500,
                    // compare(A, B) is 1, B sorts first and B is picked.
                    return lhs.getLastTimeUsed() > rhs.getLastTimeUsed() ? -1 : (lhs.getLastTimeUsed() == rhs.getLastTimeUsed() ? 0 : 1);
                }
            };

            Collections.sort(stats, mUsageStatsComparator);

            usageStats = stats.get(0);
            packageName = usageStats.getPackageName();
        }

        // Logs only on the first sighting or a change; a null result never overwrites a non-empty
        // last package.
        if (TextUtils.isEmpty(lastPackageName) || (!TextUtils.isEmpty(packageName) && !packageName.equals(lastPackageName))) {
            lastPackageName = packageName;
            LCLog.d("packageName: " + (packageName == null ? "NULL" : packageName));
        }

        if (!TextUtils.isEmpty(packageName)) {
            // Returning to the home screen clears isUnlock, so an app unlocked once is locked
            // again the next time it is opened from the launcher.
            if (packageName.equals(defaultLauncher)) {
                isMain = false;
                isUnlock = false;
            }
            else {

                if (!isUnlock) {

                    // A lock message is sent on every 500 ms poll while the locked app stays in
                    // front and isUnlock stays false.
                    if (!isUnlock && SDKManager.queryAppLockList(context, packageName)) {
                        if (!SDKManager.queryAppLockAvailable(context, packageName)) {
                            Message msg = handler.obtainMessage();
                            Bundle bundle = new Bundle();
                            bundle.putBoolean(BUNDLE_RESULT_LOCK_BOO, true);
                            bundle.putString(BUNDLE_PACKAGE_NAME_STR, packageName);
                            msg.setData(bundle);
                            handler.sendMessage(msg);
                        }
                    }
                }

            }
        }
    }

    /**
     * Same launcher and lock checks as the usage-stats path, but taken from foreground-importance
     * processes; each package in such a process is checked and may produce its own lock message.
     */
    private void monitorAppLockLollipop() {

        if (defaultLauncher == null) {
            Intent launcherIntent = new Intent(Intent.ACTION_MAIN);
            launcherIntent.addCategory(Intent.CATEGORY_HOME);
            defaultLauncher = context.getPackageManager().resolveActivity(launcherIntent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.packageName;
        }

        List<ActivityManager.RunningAppProcessInfo> appList = activityManager.getRunningAppProcesses();

        for (ActivityManager.RunningAppProcessInfo layer : appList) {
            if (layer.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                // A foreground process that carries the launcher package counts as the home screen
                // for the whole process.
                if (Arrays.asList(layer.pkgList).contains(defaultLauncher)) {
                    isMain = false;
                    isUnlock = false;

                    LCLog.d("Match Launcher");
                }
                else {
                    if (!isUnlock) {
                        for (String packageName : Arrays.asList(layer.pkgList)) {
                            LCLog.d("packageName: " + (packageName == null ? "NULL" : packageName));
                            if (SDKManager.queryAppLockList(context, packageName)) {

                                if (!SDKManager.queryAppLockAvailable(context, packageName)) {

                                    Message msg = handler.obtainMessage();
                                    Bundle bundle = new Bundle();
                                    bundle.putBoolean(BUNDLE_RESULT_LOCK_BOO, true);
                                    bundle.putString(BUNDLE_PACKAGE_NAME_STR, packageName);
                                    msg.setData(bundle);
                                    handler.sendMessage(msg);

                                }
                            }
                        }
                    }
                }
            }
        }

    }

    @SuppressWarnings("deprecation")
    private void monitorAppLockSandwichPlus() {

        if (defaultLauncher == null) {
            Intent launcherIntent = new Intent(Intent.ACTION_MAIN);
            launcherIntent.addCategory(Intent.CATEGORY_HOME);
            defaultLauncher = context.getPackageManager().resolveActivity(launcherIntent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.packageName;
        }

        // Only the top task is requested; its top activity gives both the class name used for the
        // settings exceptions and the package to check.
        List<ActivityManager.RunningTaskInfo> taskList = activityManager.getRunningTasks(1);
        ComponentName topActivity = taskList.get(0).topActivity;
        String className = topActivity.getClassName();
        String packageName = topActivity.getPackageName();

        if (TextUtils.isEmpty(lastPackageName) || (!TextUtils.isEmpty(packageName) && !packageName.equals(lastPackageName))) {
            lastPackageName = packageName;
            LCLog.d("className: " + (className == null ? "NULL" : className));
            LCLog.d("packageName: " + (packageName == null ? "NULL" : packageName));
        }


        // Launcher and device-admin settings screens reset the unlock state instead of being
        // checked against the lock list.
        if (packageName.equals(defaultLauncher)
                || className.contains(UNLOCK_CLASS_ADMIN_SETTINGS_1)
                || className.contains(UNLOCK_CLASS_ADMIN_SETTINGS_2)) {
            isMain = false;
            isUnlock = false;
        }
        else {
            // Sends a lock message for a listed package on each 1000 ms poll until the service
            // calls unLock.
            if (!isUnlock && SDKManager.queryAppLockList(context, packageName)) {

                if (!SDKManager.queryAppLockAvailable(context, packageName)) {

                    Message msg = handler.obtainMessage();
                    Bundle bundle = new Bundle();
                    bundle.putBoolean(BUNDLE_RESULT_LOCK_BOO, true);
                    bundle.putString(BUNDLE_PACKAGE_NAME_STR, packageName);
                    msg.setData(bundle);
                    handler.sendMessage(msg);

                }
            }
        }

    }

    /**
     * 背景方式
     * 取得並檢查系統Log
     */
    private void monitorAppLockSandwichMinus() {

        try {
            // Clearing the log buffer first keeps the reader from acting on app starts logged
            // before monitoring began.
            Runtime.getRuntime().exec(LOGCAT_EXEC_PRE);
            Process process = Runtime.getRuntime().exec(LOGCAT_EXEC_POST);
            InputStreamReader input = new InputStreamReader(process.getInputStream());
            BufferedReader bufferedReader = new BufferedReader(input);

            String line = null;
            // readLine blocks until logcat prints a line, so this loop holds the thread for as
            // long as the logcat process keeps running.
            while ((line = bufferedReader.readLine()) != null) {
                String componentName = null;
                String action = null;
                String category = null;
                String packageName = null;
                String data = null;

                // Only activity-start lines are parsed; every other ActivityManager line is
                // skipped.
                if (line.startsWith(LOGCAT_TERM_STARTING) || line.startsWith(LOGCAT_TERM_START)) {
                    int intent = -1;
                    // For 'act=android.intent.action.MAIN flg=...', action is the text up to the
                    // next space; a field with no following space stays null.
                    int bound = line.indexOf(LOGCAT_TERM_ACT);

                    if (bound != -1) {
                        String afterIntentStr = line.substring(bound + LOGCAT_TERM_ACT.length());
                        bound = afterIntentStr.indexOf(LOGCAT_END_SPACE);
                        if (bound != -1) {
                            action = afterIntentStr.substring(0, bound);
                        }
                    }

                    // Category runs up to the closing bracket, so
                    // 'cat=[android.intent.category.LAUNCHER]' yields the launcher category.
                    bound = line.indexOf(LOGCAT_TERM_CAT);
                    if (bound != -1) {
                        String afterIntentStr = line.substring(bound + LOGCAT_TERM_CAT.length());
                        bound = afterIntentStr.indexOf(LOGCAT_END_BRACKETS);
                        if (bound != -1) {
                            category = afterIntentStr.substring(0, bound);
                        }
                    }

                    // For a line containing 'cmp=com.example/.MainActivity bnds=...',
                    // componentName becomes com.example/.MainActivity with any closing brace
                    // removed, and packageName becomes com.example, the text before '/.'; a
                    // component written without the '/.' short form leaves packageName null.
                    bound = line.indexOf(LOGCAT_TERM_CMP);

                    if (bound != -1) {
                        String afterIntentStr = line.substring(bound + LOGCAT_TERM_CMP.length());
                        intent = afterIntentStr.indexOf(LOGCAT_END_SPACE);
                        if (intent != -1) {
                            String afterresourceStr = afterIntentStr.substring(0, intent);
                            componentName = afterresourceStr.replace(LOGCAT_END_BRACES, "");
                        }
                        intent = afterIntentStr.indexOf(LOGCAT_END_SLASH);
                        if (intent != -1) {
                            packageName = afterIntentStr.substring(0, intent);
                        }
                    }

                    bound = line.indexOf(LOGCAT_TERM_DAT);
                    if (bound != -1) {
                        String afterIntentStr = line.substring(bound + LOGCAT_TERM_DAT.length());
                        bound = afterIntentStr.indexOf(LOGCAT_END_SPACE);
                        if (bound != -1) {
                            data = afterIntentStr.substring(0, bound);
                        }
                    }

                    // Diagnostic output only; nothing here changes state.
                    if (TextUtils.isEmpty(lastPackageName) || (!TextUtils.isEmpty(packageName) && !packageName.equals(lastPackageName))) {
                        LCLog.d("action: " + (action == null ? "NULL" : action));
                        LCLog.d("category: " + (category == null ? "NULL" : category));
                        LCLog.d("componentName: " + (componentName == null ? "NULL" : componentName));
                        LCLog.d("packageName: " + (packageName == null ? "NULL" : packageName));
                        LCLog.d("data: " + (data == null ? "NULL" : data));
                    }

                    // Only a MAIN intent with the LAUNCHER category, as sent when an app is opened
                    // from the home screen, can trigger a lock; isUnlock is not consulted on this
                    // path.
                    if (componentName != null && action != null && packageName != null) {
                        if (action.equals(Intent.ACTION_MAIN) && category != null) {
                            if (category.equals(Intent.CATEGORY_LAUNCHER)) {
                                if(SDKManager.queryAppLockList(context, packageName)) {

                                    if (!SDKManager.queryAppLockAvailable(context, packageName)) {

                                        Message msg = handler.obtainMessage();
                                        Bundle bundle = new Bundle();
                                        bundle.putBoolean(BUNDLE_RESULT_LOCK_BOO, true);
                                        bundle.putString(BUNDLE_PACKAGE_NAME_STR, packageName);
                                        msg.setData(bundle);
                                        handler.sendMessage(msg);

                                    }

                                }
                            }
                        }
                    }

                }

            }
        }
        catch (Exception e) {

            // Any exception in this loop, including failure to start or read logcat, asks the
            // service to replace this thread with a new one.
            e.printStackTrace();
            Message msg = handler.obtainMessage();
            Bundle bundle = new Bundle();
            bundle.putBoolean(BUNDLE_NEED_RESTART_BOO, true);
            msg.setData(bundle);
            handler.sendMessage(msg);

        }
    }

}
