/*
 * Helpers that drive Robolectric as the system would: they find the launcher's activity in the
 * manifest, build activities by class name through ActivityController, run the main looper for a
 * set time, and read back what Robolectric recorded, draining started activities and services as
 * they are read. The view helpers walk a window's decor view depth first. visibleTexts collects
 * shown texts, and showAllPages widens pagers. unseenViews measures candidate views in window
 * coordinates and reports views with no size, views cut off by a non-scrolling parent, and pairs
 * that overlap by at least half of the smaller one.
 */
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
import android.graphics.Rect;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ScrollView;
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
    /**
     * Also used as the prefix for relative names in fullName and for names built by callers.
     */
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
        // The walk climbs superclasses up to Object, so an application that extends
        // FreeppApplication indirectly, as StartApplication does through HostApplication, counts.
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
        // Setting the package limits the query to this app's own activities.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        if (found.isEmpty()) {
            throw new IllegalStateException("the manifest declares no launcher activity");
        }
        // When several activities match, the first one the package manager returns is used.
        return found.get(0).activityInfo.name;
    }

    /** A full class name from a name that may start with "." (relative to the package). */
    public static String fullName(String name) {
        // A name without a leading dot is returned unchanged, so full class names pass through.
        return name.startsWith(".") ? PACKAGE + name : name;
    }

    /**
     * Creates, starts, resumes and shows an activity, then lets its main-thread work run for the
     * given time (splash delays, posted messages).
     */
    @SuppressWarnings("unchecked")
    public static Activity open(String activityName, Intent intent, Duration runFor) throws ClassNotFoundException {
        // ClassNotFoundException is left to the caller, which lets StartRunner tell a screen that
        // cannot be loaded apart from one that fails while opening.
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(fullName(activityName));
        // A caller's intent is changed in place: its component is overwritten with this activity.
        Intent start = intent != null ? intent : new Intent();
        start.setComponent(new ComponentName(RuntimeEnvironment.getApplication(), cls));
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, start);
        // setup runs create, start, postCreate, resume and visible in order, so the activity is in
        // the state a user would see.
        controller.setup();
        // Work posted during setup, such as a splash delay or a start posted to the main thread,
        // runs only during this idle.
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
        // The current tab's content must be an intent that names a component. Getting the class
        // name depends on it.
        TabHost.TabSpec spec = shadowOf(host.getTabHost()).getCurrentTabSpec();
        Intent intent = shadowOf(spec).getContentAsIntent();
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> tab = Robolectric.buildActivity(cls, intent);
        // The parent is set before create, so getParent() already returns the tab screen while the
        // tab's onCreate runs.
        shadowOf(tab.get()).setParent(host);
        // visible() is not called. Instead, the tab's decor view is placed inside the host's
        // window below.
        tab.create().start().postCreate(null).resume();
        ViewGroup content = (ViewGroup) host.findViewById(android.R.id.tabcontent);
        // Clearing the content first means a repeated call replaces the shown tab instead of
        // stacking a second window.
        content.removeAllViews();
        content.addView(tab.get().getWindow().getDecorView());
        idle(runFor);
        return tab.get();
    }

    /** Runs the main thread's queued and delayed work for the given time. */
    public static void idle(Duration runFor) {
        // The paused main looper's clock moves forward by the duration, and tasks that fall due
        // within it run, including ones they post.
        shadowOf(Looper.getMainLooper()).idleFor(runFor);
    }

    /** Puts each pager's pages into the screen's views, so the pages a user swipes to (a wizard's last page) print too. */
    public static void showAllPages(View view) {
        // Setting the off-screen limit to the page count keeps every page attached. For example, a
        // three-page wizard gets a limit of 3. The walk does not enter a pager's own children.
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
        // isShown is false when this view or any ancestor is not visible, so a hidden subtree is
        // skipped whole.
        if (view == null || !view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            CharSequence text = tv.getText();
            // Only an empty EditText shows its hint, in brackets. An empty field with the hint
            // "Password" yields "[Password]", while an empty plain TextView yields nothing.
            if ((text == null || text.length() == 0) && view instanceof EditText && tv.getHint() != null) {
                text = "[" + tv.getHint() + "]";
            }
            // Texts are trimmed, and text that is only whitespace is dropped.
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Children are visited in index order, which gives the layout order the list
                // promises.
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** The class name of the next activity the app started (from any context), or null. */
    public static String nextStartedActivity() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The intent is taken off Robolectric's record. An intent without a component gives null,
        // but it is still consumed.
        return next == null || next.getComponent() == null ? null : next.getComponent().getClassName();
    }

    /** The intent of the next activity the app started, or null. */
    public static Intent nextStartedActivityIntent() {
        // Like nextStartedActivity, this consumes the intent, so a caller that only wants the name
        // must not call both for the same screen.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The class names of the services the app has started so far (each read once). */
    public static List<String> startedServices() {
        List<String> names = new ArrayList<String>();
        Intent service;
        // The loop drains Robolectric's record until it is empty. An intent without a component is
        // named by its action, which prints as "null" when that is unset too.
        while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            names.add(service.getComponent() != null ? service.getComponent().getClassName() : String.valueOf(service.getAction()));
        }
        return names;
    }

    /**
     * Names each shown text, image, field, button and list that a user cannot see whole on the screen: one at no
     * size, one cut off by a parent or the window (a scrolling parent cuts off nothing: its content scrolls into
     * view), and one lying half or more over another (over the smaller of the two, each as far as its scrolling
     * parents show it; an image that fills its parent is
     * that parent's backdrop, meant to lie under the parent's other views).
     */
    public static List<String> unseenViews(Activity activity) {
        List<View> views = new ArrayList<View>();
        // seen gathers only the shown candidates: fields, lists, non-empty texts and images that
        // have something to draw.
        seen(activity.getWindow().getDecorView(), views);
        List<String> faults = new ArrayList<String>();
        String screen = activity.getClass().getSimpleName() + " ";
        for (View view : views) {
            Rect box = box(view);
            // Rect.isEmpty is true when either the width or the height is zero or less.
            if (box.isEmpty()) {
                faults.add(screen + name(view) + " has no size");
                continue;
            }
            // The walk climbs until it reaches a scrolling parent or a parent that is not a View,
            // such as the window's root.
            for (View parent = view; parent.getParent() instanceof View; ) {
                parent = (View) parent.getParent();
                if (scrolls(parent)) {
                    break;
                }
                Rect room = box(parent);
                // Widening the parent by one pixel on each side allows for rounding. A child whose
                // left edge is at 99 inside a parent starting at 100 still counts as inside.
                room.inset(-1, -1);
                // Only the nearest parent that cuts the view off is reported, and each view gets
                // at most one such fault.
                if (!room.contains(box)) {
                    faults.add(screen + name(view) + " is cut off by " + name(parent));
                    break;
                }
            }
        }
        // Every pair is checked once (i before j), so n views take n(n-1)/2 checks.
        for (int i = 0; i < views.size(); i++) {
            for (int j = i + 1; j < views.size(); j++) {
                View a = views.get(i), b = views.get(j);
                Rect both = shown(a);
                Rect other = shown(b);
                // intersect changes "both" into the overlap, so a's shown area is measured again.
                // Example: a shows 100x40 (4000) and b shows 100x100 (10000). An overlap of 100x20
                // gives 2*2000 = 4000, which is at least 4000, so it is a fault. An overlap of
                // 100x19 gives 3800, which is not. Pairs where one holds the other, and backdrops,
                // are skipped.
                if (!inside(a, b) && !inside(b, a) && !backdrop(a) && !backdrop(b) && both.intersect(other)
                        && 2L * area(both) >= Math.min(area(shown(a)), area(other)) && area(both) > 0) {
                    faults.add(screen + name(a) + " and " + name(b) + " lie on each other");
                }
            }
        }
        return faults;
    }

    private static void seen(View view, List<View> views) {
        // A view that is not shown adds nothing from itself or its subtree.
        if (!view.isShown()) {
            return;
        }
        // && binds tighter than ||, so a TextView needs non-empty text and an ImageView needs a
        // drawable or a background. Lists are candidates, and their rows are visited as well.
        if (view instanceof EditText || view instanceof AdapterView || view instanceof RecyclerView
                || view instanceof TextView && ((TextView) view).getText().length() > 0
                || view instanceof ImageView && (((ImageView) view).getDrawable() != null || view.getBackground() != null)) {
            views.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                seen(((ViewGroup) view).getChildAt(i), views);
            }
        }
    }

    private static boolean scrolls(View view) {
        // Children of these views may move into view, so unseenViews does not require them to fit
        // and measures overlaps on their visible part only.
        return view instanceof ScrollView || view instanceof HorizontalScrollView || view instanceof NestedScrollView
                || view instanceof ViewPager || view instanceof AdapterView || view instanceof RecyclerView;
    }

    /** The part of a view that its scrolling parents show now. */
    private static Rect shown(View view) {
        Rect box = box(view);
        // The box is clipped by each scrolling ancestor in turn, nearest first. A view scrolled
        // wholly out of any one of them gives an empty Rect, which has area 0.
        for (Object parent = view.getParent(); parent instanceof View; parent = ((View) parent).getParent()) {
            if (scrolls((View) parent) && !box.intersect(box((View) parent))) {
                return new Rect();
            }
        }
        return box;
    }

    private static boolean backdrop(View view) {
        // An image exactly the size and position of its parent counts as that parent's backdrop
        // and is left out of the overlap check.
        return view instanceof ImageView && view.getParent() instanceof View && box(view).equals(box((View) view.getParent()));
    }

    private static boolean inside(View view, View group) {
        // Only strict ancestors count, because the walk starts at the parent, so a view is never
        // inside itself.
        for (Object parent = view.getParent(); parent instanceof View; parent = ((View) parent).getParent()) {
            if (parent == group) {
                return true;
            }
        }
        return false;
    }

    private static Rect box(View view) {
        int[] at = new int[2];
        // Window coordinates make every box in one window comparable. A tab's decor view placed
        // into the host's content is measured in the host's window.
        view.getLocationInWindow(at);
        return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    private static long area(Rect box) {
        // The product is taken as a long, so large widths and heights cannot overflow an int.
        return (long) box.width() * box.height();
    }

    private static String name(View view) {
        // Ids above 0x7f000000 are the app's own resource ids and are named by their entry name.
        // Framework ids and ids set in code fall back to the class's simple name.
        String name = view.getId() != View.NO_ID && view.getId() > 0x7f000000 ? view.getResources().getResourceEntryName(view.getId())
                : view.getClass().getSimpleName();
        // A TextView's text is added in quotes, so a text with the id title reads as title
        // "Hello".
        return view instanceof TextView ? name + " \"" + ((TextView) view).getText() + "\"" : name;
    }
}
