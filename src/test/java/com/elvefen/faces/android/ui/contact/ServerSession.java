/*
 * Runs the app under test against a local BackendServer for Robolectric tests. startServer runs
 * once per class, startTheApp before each test, then signUp and logInAsMe create and log in
 * accounts, and letTheAppsAnswersFinish runs after each test. All state is static and shared by
 * every test in the JVM: the server, a counter giving each sign-up a new number, the pid-to-number
 * map and the one account reused as the user. Waits poll a condition while StartScreens.idle
 * advances the main looper, so callbacks the app posts there run. Reflection resets or inspects
 * app singletons that a new process on a device would start without.
 */
package com.elvefen.faces.android.ui.contact;

import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;

import com.elvefen.faces.android.http.HttpUtil;
import com.elvefen.faces.android.http.NIMHttpCallbackListener;
import com.elvefen.faces.android.http.NIMHttpCallbackManager;
import com.elvefen.faces.android.http.NIMReqResponse;
import com.elvefen.faces.android.http.command.Activate;
import com.elvefen.faces.android.http.command.Command;
import com.elvefen.faces.android.http.command.GetToken;
import com.elvefen.faces.android.http.command.Register;
import com.elvefen.faces.android.http.object.ID;
import com.elvefen.faces.android.http.result.GsonRegister;
import com.elvefen.faces.android.manager.nim.CommandManager;
import com.elvefen.faces.android.manager.nim.InvitationManager;
import com.elvefen.faces.android.manager.nim.NIMAccountManager;
import com.elvefen.faces.android.manager.nim.NIMProfileManager;
import com.elvefen.faces.android.start.StartScreens;
import com.elvefen.faces.android.system.DaemonService;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.system.FreeppLoaderService;
import com.elvefen.faces.standin.backend.BackendServer;
import com.google.gson.Gson;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The phone of a test, joined to the stand-in backend on localhost: the app started as on a device
 * (its loader service run), people registered through the app's commands, and the user logged in.
 * Test classes using it run with @ConscryptMode(OFF) (the JDK's TLS talks to the stand-in).
 */
public final class ServerSession {
    /**
     * Set by startServer; startTheApp and logIn call its host, port and store, so startServer must
     * run first or they throw NullPointerException.
     */
    public static BackendServer server;
    /**
     * Suffix of the next sign-up's number. It is incremented per sign-up and never reset, so
     * numbers stay unique across the JVM; the first is "8869130" + 300 = 8869130300.
     */
    private static int numbers = 300;
    /**
     * pid to phone number, filled only by signUp; logIn looks the number up here, so a pid not
     * signed up here gets a null number.
     */
    private static final java.util.Map<String, String> numberOf = new java.util.HashMap<>();
    /**
     * pid of this phone's single account, made by the first logInAsMe and reused by every later
     * test.
     */
    private static String me;

    private ServerSession() {
    }

    /** For @BeforeClass. */
    public static void startServer() throws Exception {
        server = new BackendServer().start();
        // Makes this JVM's TLS accept the server's certificate, so the app's HTTPS requests to it
        // succeed.
        server.trustItInThisJvm();
    }

    /** For @Before: the app of this test pointed at the stand-in, started as on a device, nobody logged in. */
    public static void startTheApp() throws Exception {
        // Every test presents the same ANDROID_ID.
        Settings.Secure.putString(Freepp.context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60728");
        // Points the app's HTTP layer at the local server's host and HTTPS port.
        HttpUtil.setCurrentHttpHost(server.host());
        HttpUtil.setCurrentPort(server.httpsPort());
        // a new process on a device: Robolectric ended the last test's command thread, so the queue starts again
        java.lang.reflect.Field queue = CommandManager.class.getDeclaredField("instance");
        queue.setAccessible(true);
        queue.set(null, null);
        unsubscribeTheLastTestsScreens();
        InvitationManager.getInstance().setIsServerInvitationReceivedListChange(true);
        // Removes accounts left by an earlier test, so the test starts logged out.
        NIMAccountManager.getInstance().deleteAllAccountData();
        // binding the daemon gives its own binder, as on a device: with none, the push socket a log-in starts fails,
        // and the log-in is retried for 17 s (the command queue locked) and then told failed over the test's screen
        DaemonService daemon = Robolectric.buildService(DaemonService.class).create().get();
        // Robolectric hands this binder to any bindService call for DaemonService's component.
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), DaemonService.class),
                daemon.onBind(new Intent(RuntimeEnvironment.getApplication(), DaemonService.class)));
        // the loader service the application starts joins the managers to the server's answers
        Intent loader = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Runs the loader service with the very intent the application started it with;
        // startCommand passes no flags and start id 1.
        Robolectric.buildService(FreeppLoaderService.class, loader).create().startCommand(0, 1);
        java.lang.reflect.Field listeners = NIMHttpCallbackManager.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        // The live list is read once; the wait below re-reads its contents on every poll until
        // NIMProfileManager appears, so no answer arrives before the profile manager can receive
        // it.
        List<?> joined = (List<?>) listeners.get(NIMHttpCallbackManager.getInstance());
        waitFor(() -> joined.contains(NIMProfileManager.getInstance()));
    }

    /** As in a new process, no screen (nor a screen's panel or handler) of the last test is still subscribed (a late answer or error met the next test's app). */
    public static void unsubscribeTheLastTestsScreens() throws Exception {
        // UiEventCenter's static map, each value a set of subscribed callbacks.
        java.lang.reflect.Field screens = com.elvefen.faces.android.manager.impl.UiEventCenter.class.getDeclaredField("m_CallbackMap");
        screens.setAccessible(true);
        // Holding the class monitor keeps code synchronized on UiEventCenter from touching the
        // sets during the removal.
        synchronized (com.elvefen.faces.android.manager.impl.UiEventCenter.class) {
            for (java.util.Set<?> subscribed : ((java.util.Map<?, ? extends java.util.Set<?>>) screens.get(null)).values()) {
                // Only callbacks owned by a screen go; managers and other long-lived listeners
                // stay subscribed.
                subscribed.removeIf(ServerSession::isAScreens);
            }
        }
    }

    /** A screen or panel, or an object of its own (BaseActivity's error handler, which closes the screen's alert). */
    private static boolean isAScreens(Object callback) {
        // Walks outward through enclosing instances until an Activity or Fragment is found or an
        // object has no outer reference. For example, an anonymous handler declared in an Activity
        // reaches the Activity through its this$0 field and returns true.
        for (Object o = callback; o != null; ) {
            if (o instanceof android.app.Activity || o instanceof android.support.v4.app.Fragment) {
                return true;
            }
            Object outer = null;
            // Searches the object's class and then its superclasses, stopping at the first class
            // that holds an outer reference.
            for (Class<?> c = o.getClass(); c != null && outer == null; c = c.getSuperclass()) {
                for (java.lang.reflect.Field field : c.getDeclaredFields()) {
                    if (field.isSynthetic() && field.getName().startsWith("this$")) { // an inner class's object: its outer one
                        field.setAccessible(true);
                        try {
                            outer = field.get(o);
                        } catch (IllegalAccessException e) {
                            // Rethrown as an AssertionError so the test fails instead of going on
                            // with a partial chain.
                            throw new AssertionError(e);
                        }
                    }
                }
            }
            o = outer;
        }
        // No Activity or Fragment is in the chain, so the callback stays subscribed.
        return false;
    }

    /**
     * For @After: the test ends once the app's requests and answers are done and the preference writes
     * they queued are written. Robolectric's reset between tests drops QueuedWork's pending writes, so a
     * thread left waiting on its commit (holding the app's locks, TokenManager's for one) would wait for
     * ever, and the next test's application start on it; on a device nothing drops them.
     */
    public static void letTheAppsAnswersFinish() throws Exception {
        // A single 60 s deadline bounds both rounds and the queue stop together; on timeout the
        // loops just end, without failing the test.
        long end = System.currentTimeMillis() + 60000;
        // Round 0 waits for current work and then stops the queue. Round 1 waits again for
        // requests the queue started while round 0 was waiting.
        for (int round = 0; round < 2; round++) {
            // Turning the main looper lets answers posted to it complete, so the busy condition
            // can clear.
            while ((theAppIsAnswering() || android.app.QueuedWork.hasPendingWork()) && System.currentTimeMillis() < end) {
                Thread.sleep(20);
                StartScreens.idle(Duration.ofMillis(20));
            }
            if (round == 0) {
                stopTheCommandQueue(end); // then the requests it started meanwhile are waited for
            }
        }
        // Blocks until the queued preference writes are committed, so none is left for the reset
        // to drop.
        android.app.QueuedWork.waitToFinish();
    }

    /**
     * The app's command queue stops ticking, as Robolectric's reset between tests stops it (it clears the
     * queue's looper), but now: it pops a command each 10 ms, and one popped after the wait (its request,
     * and the preference write each command makes as it is built, Util.getClientID) would outlive the
     * test. The commands still queued stay queued, as they did.
     */
    private static void stopTheCommandQueue(long end) throws Exception {
        java.lang.reflect.Field instance = CommandManager.class.getDeclaredField("instance");
        java.lang.reflect.Field handler = CommandManager.class.getDeclaredField("mCommandHandler");
        java.lang.reflect.Field checker = CommandManager.class.getDeclaredField("mCommandChecker");
        instance.setAccessible(true);
        handler.setAccessible(true);
        checker.setAccessible(true);
        Object queue = instance.get(null);
        // No queue was built in this test, so nothing ticks.
        if (queue == null) {
            return;
        }
        android.os.Handler ticks = (android.os.Handler) handler.get(queue);
        if (!ticks.getLooper().getThread().isAlive()) {
            return; // a command's exception ended its thread: nothing ticks
        }
        // The Runnable the queue posts again on each tick; removing it ends further ticks.
        Runnable tick = (Runnable) checker.get(queue);
        CountDownLatch stopped = new CountDownLatch(1);
        // runs once the tick that may be running has ended (and posted itself again)
        if (ticks.postAtFrontOfQueue(() -> {
            ticks.removeCallbacks(tick);
            stopped.countDown();
        })) {
            // Waits for the removal to run on the queue's thread, within the shared deadline,
            // while the main looper keeps turning.
            while (stopped.getCount() > 0 && System.currentTimeMillis() < end) {
                Thread.sleep(20);
                StartScreens.idle(Duration.ofMillis(20));
            }
        }
    }

    /**
     * True while either pool has running or queued tasks, or while any thread's stack shows the
     * callback manager's WorkThread, a NIMThreadPoolTask, or a run method of a CallManager or
     * CallUtil inner class.
     */
    private static boolean theAppIsAnswering() {
        // a request handed to a pool, or taken by a worker not yet in NIMThreadPoolTask.run, shows no frame of it
        for (com.elvefen.faces.android.utility.ExecutorUtil.FreePPThreadPoolExecutor pool : java.util.Arrays.asList(
                com.elvefen.faces.android.utility.ExecutorUtil.getHttpExecutor(), com.elvefen.faces.android.utility.ExecutorUtil.getSingleExecutor())) {
            if (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) {
                return true;
            }
        }
        // A snapshot of all live threads' stacks, checked frame by frame by class name.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals(NIMHttpCallbackManager.class.getName() + "$WorkThread")
                        || frame.getClassName().equals(com.elvefen.faces.android.http.NIMThreadPoolTask.class.getName())) {
                    return true;
                }
                // a call's own threads: its log saved 500 ms after it ends (CallManager), its notices shown 2 s late (CallUtil)
                if (frame.getMethodName().equals("run") && (frame.getClassName().startsWith(com.elvefen.faces.android.manager.CallManager.class.getName() + "$")
                        || frame.getClassName().startsWith(com.elvefen.faces.android.call.CallUtil.class.getName() + "$"))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Runs a command as CommandManager does and waits for its answer. */
    static void send(Command command, int apiType) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        NIMHttpCallbackListener listener = response -> {
            // Matching both the api type and the command's tag keeps an answer to another command
            // of the same type from ending the wait.
            if (response.getRequestId() == apiType && response.getTag() == command.getTag()) {
                done.countDown();
            }
        };
        // Registered before execute, so an answer that arrives quickly is not missed.
        NIMHttpCallbackManager.getInstance().registListener(listener);
        try {
            command.execute();
            waitFor(() -> done.getCount() == 0);
        } finally {
            // Always unregistered, even on timeout, so the listener never counts a later test's
            // answers.
            NIMHttpCallbackManager.getInstance().unRegistListener(listener);
        }
    }

    /** Turns the main looper and its clock (CommandManager ticks on it) until the condition holds (at most 60 s: the machine may be busy). */
    public static void waitFor(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 60000; // a busy machine, and the app's own retries, can hold an answer long
        // Each pass sleeps 20 ms of real time and advances the looper clock 20 ms, so delayed
        // posts such as CommandManager's 10 ms tick run.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            StartScreens.idle(Duration.ofMillis(20));
        }
        // Checks once more after the deadline and fails with "timed out" if the condition still
        // does not hold.
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** A number registered and activated through the app's commands (another person's phone); its profile is named. */
    public static String signUp(String name) throws Exception {
        String number = "8869130" + (numbers++);
        final NIMReqResponse[] registered = new NIMReqResponse[1];
        NIMHttpCallbackListener listener = response -> {
            // Keeps the answer whose result type is Register.Success; its value is the JSON parsed
            // below.
            if (response.getResult() != null && "Register.Success".equals(response.getResult().getType())) {
                registered[0] = response;
            }
        };
        NIMHttpCallbackManager.getInstance().registListener(listener);
        try {
            new Register(new ID("mobile", number), "abcd1234").execute();
            waitFor(() -> registered[0] != null);
        } finally {
            NIMHttpCallbackManager.getInstance().unRegistListener(listener);
        }
        // The register answer carries the uid, pid and activation info; Activate needs the
        // activation info and the uid.
        GsonRegister reg = new Gson().fromJson(registered[0].getResult().getValue(), GsonRegister.class);
        Activate activate = new Activate(reg.getActInfo().getInfo(), reg.getUid());
        send(activate, activate.getApiType());
        // The name is written straight into the server's store for the profile, not through the
        // app.
        server.store().profile(reg.getPid()).addProperty("name", name);
        numberOf.put(reg.getPid(), number);
        return reg.getPid();
    }

    /** The phone number a profile signed up with (its ID, as the profile screen shows it). */
    public static String numberOf(String pid) {
        // Null for a pid that did not come from signUp.
        return numberOf.get(pid);
    }

    /**
     * The user of this phone, logged in. One account for all tests: the app's token refreshes and
     * their retries outlive a test, and would log a later test in as another user.
     */
    public static String logInAsMe() throws Exception {
        // The first call in the JVM signs up "Me"; every later call, in any test, logs in that
        // same pid.
        if (me == null) {
            me = signUp("Me");
        }
        logIn(me);
        return me;
    }

    /** Logs the app in as the account of this profile (as the log-in screen leaves it). */
    static void logIn(String pid) throws Exception {
        String number = numberOf.get(pid);
        // The uid comes from the server's account for this mobile number, so the app and the
        // server agree on it.
        String uid = server.store().accountOf("mobile", number).uid;
        NIMAccountManager.getInstance().deleteAllAccountData();
        // Saved with the same password signUp registered, as the log-in screen would leave the
        // account.
        NIMAccountManager.getInstance().saveAccount(uid, "abcd1234", "SN1", pid, number);
        Freepp.getConfig().put("key.user.id", uid);
        Freepp.getConfig().put("key.current.profile.id", pid);
        // The 10107 request id, with the command's tag, tells send which answer to wait for.
        send(new GetToken(number, "abcd1234"), 10107); // its last answer, after the token and its ttl are stored, as the log-in screen waits for it
        // Ends once the server maps the token the app stored to this uid, that is, once the token
        // request has finished and been saved.
        waitFor(() -> uid.equals(server.store().uidOfToken(Freepp.getConfig().getString("key.token", ""))));
    }

}
