package com.elvefen.faces.android.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Opens the app's screens the way the system does (the launcher's activity from the manifest, or
 * any activity by name) and reads what a user sees: the visible texts and the screen started next.
 * Names are used rather than classes so this compiles while parts of the app are still out of the
 * build.
 */
public final class StartScreens {
    public static final String PACKAGE = "com.elvefen.faces.android";
    public static final String APPLICATION = PACKAGE + ".system.FreeppApplication";

    private StartScreens() {
    }

    @SuppressWarnings("unchecked")
    static Class<? extends Application> applicationClass() {
        try {
            return (Class<? extends Application>) Class.forName(PACKAGE + ".start.HostApplication");
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }

    /** True when the app's application class is built (and so ran its onCreate). */
    public static boolean appIsBuilt() {
        if (applicationClass() == null) {
            return false;
        }
        for (Class<?> c = RuntimeEnvironment.getApplication().getClass(); c != null; c = c.getSuperclass()) {
            if (APPLICATION.equals(c.getName())) {
                return true;
            }
        }
        return false;
    }

    /** The activity the launcher opens, as the manifest declares it. */
    public static String launcherActivity() {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        if (found.isEmpty()) {
            throw new IllegalStateException("the manifest declares no launcher activity");
        }
        return found.get(0).activityInfo.name;
    }

    /** A full class name from a name that may start with "." (relative to the package). */
    public static String fullName(String name) {
        return name.startsWith(".") ? PACKAGE + name : name;
    }

    /**
     * Creates, starts, resumes and shows an activity, then lets its main-thread work run for the
     * given time (splash delays, posted messages).
     */
    @SuppressWarnings("unchecked")
    public static Activity open(String activityName, Intent intent, Duration runFor) throws ClassNotFoundException {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(fullName(activityName));
        Intent start = intent != null ? intent : new Intent();
        start.setComponent(new ComponentName(RuntimeEnvironment.getApplication(), cls));
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, start);
        controller.setup();
        idle(runFor);
        return controller.get();
    }

    /**
     * Makes the activity of a tab screen's current tab with the tab screen as its parent and puts
     * its window into the tab content, as TabHost does on a device (Robolectric's TabHost starts
     * no activity).
     */
    @SuppressWarnings("unchecked")
    public static Activity openCurrentTab(TabActivity host, Duration runFor) throws ClassNotFoundException {
        TabHost.TabSpec spec = shadowOf(host.getTabHost()).getCurrentTabSpec();
        Intent intent = shadowOf(spec).getContentAsIntent();
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> tab = Robolectric.buildActivity(cls, intent);
        shadowOf(tab.get()).setParent(host);
        tab.create().start().postCreate(null).resume();
        ViewGroup content = (ViewGroup) host.findViewById(android.R.id.tabcontent);
        content.removeAllViews();
        content.addView(tab.get().getWindow().getDecorView());
        idle(runFor);
        return tab.get();
    }

    /** Runs the main thread's queued and delayed work for the given time. */
    public static void idle(Duration runFor) {
        shadowOf(Looper.getMainLooper()).idleFor(runFor);
    }

    /** Puts each pager's pages into the screen's views, so the pages a user swipes to (a wizard's last page) print too. */
    public static void showAllPages(View view) {
        if (view instanceof ViewPager && ((ViewPager) view).getAdapter() != null) {
            ((ViewPager) view).setOffscreenPageLimit(((ViewPager) view).getAdapter().getCount());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                showAllPages(group.getChildAt(i));
            }
        }
    }

    /** The texts a user can see on the screen, in layout order (an empty field shows its hint). */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<String>();
        if (activity.getWindow() != null) {
            collect(activity.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view == null || !view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            CharSequence text = tv.getText();
            if ((text == null || text.length() == 0) && view instanceof EditText && tv.getHint() != null) {
                text = "[" + tv.getHint() + "]";
            }
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** The class name of the next activity the app started (from any context), or null. */
    public static String nextStartedActivity() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return next == null || next.getComponent() == null ? null : next.getComponent().getClassName();
    }

    /** The intent of the next activity the app started, or null. */
    public static Intent nextStartedActivityIntent() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The class names of the services the app has started so far (each read once). */
    public static List<String> startedServices() {
        List<String> names = new ArrayList<String>();
        Intent service;
        while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            names.add(service.getComponent() != null ? service.getComponent().getClassName() : String.valueOf(service.getAction()));
        }
        return names;
    }
}
