/*
 * Runs an app end and a device end of LanriNia in one process under Robolectric, and checks
 * discovery, local connect and command round trips. Callbacks put results into a shared queue, and
 * each test polls it with a timeout so the asserts wait for asynchronous answers in arrival order.
 * Each test uses a discovery port of its own.
 */
package com.LanriNia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.LanriNia.callback.LanriNiaCallback;
import com.LanriNia.callback.SendCommandCallback;
import com.rendara.Peer;
import com.rendara.callback.ConnectCallback;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Pairs the app's end with a device end through the smart_link stand-in (both in this process)
 * and sends it commands.
 */
@RunWith(RobolectricTestRunner.class)
public class LanriNiaTest {

    /**
     * JUnit makes a new instance per test, so each test starts with an empty queue. 16 slots are
     * more than any test fills.
     */
    private final BlockingQueue<Object> events = new ArrayBlockingQueue<>(16);

    /** A device that answers device_info with its ids, as a camera on the LAN would. */
    private LanriNia startDevice(String identity, int port) {
        // The callback is created inside the constructor call, before the result exists, so it
        // reaches the device through a final one-element array filled in afterwards.
        final LanriNia[] device = new LanriNia[1];
        device[0] = new LanriNia(new LanriNiaCallback() {
            public void onLogCallback(String tag, int priority, String message) { }
            public void onDisconnected(String id, int slot, int reason) { }
            public void onSsdpNeighborChanged() { }
            public void onReceivedCommand(String peerId, int slot, LanriNiaCommand cmd) {
                // The reply reuses the command name and serial so the sender can match it to its
                // request.
                LanriNiaCommand reply = new LanriNiaCommand().setCmd(cmd.getCmd())
                        .setVal("{\"devid\":\"" + identity + "\",\"did\":\"D-42\"}").setSerial(cmd.getSerial());
                device[0].sendCommand(peerId, reply, null);
            }
        });
        // The identity given as the user account is what the app later sees as the peer id.
        device[0].ssdpSetPort(port);
        device[0].ssdpSetUserAccount(identity, "Camera");
        device[0].setDevType("camera");
        device[0].ssdpEnable(1);
        return device[0];
    }

    private LanriNia startApp(int port) {
        LanriNia app = new LanriNia(null);
        app.ssdpSetPort(port);
        app.ssdpSetUuId("app-uid-1");
        app.ssdpSetUserAccount("me@example.com", "Phone");
        app.ssdpEnable(1);
        return app;
    }

    private final SendCommandCallback recorder = new SendCommandCallback() {
        public void onSendOut(String id, LanriNiaCommand cmd) { }
        // Answers go in as LanriNiaCommand objects and errors as Integer codes, so each assert
        // knows which type to expect.
        public void onResponse(String id, LanriNiaCommand response) { events.add(response); }
        public void onError(String id, LanriNiaCommand cmd, int errorCode) { events.add(errorCode); }
    };

    @Test
    public void pairsWithDeviceOnLanAndGetsItsAnswer() throws Exception {
        startDevice("cam-01", 4100);
        LanriNia app = startApp(4100);

        // Expects the device started on the same port to be the only peer listed, with the type
        // set by setDevType.
        List<Peer> peers = app.getPeerListInCurrentLAN();
        assertEquals(1, peers.size());
        assertEquals("cam-01", peers.get(0).id);
        assertEquals("camera", peers.get(0).deviceType);

        app.localConnect("cam-01", new ConnectCallback() {
            public void onSuccess(String id, int cid) { events.add("connected " + id + " " + (cid > 0)); }
            public void onFailure(String id, int err) { events.add("failed " + err); }
        });
        // poll returns null after five seconds without an event, which fails the comparison.
        assertEquals("connected cam-01 true", events.poll(5, TimeUnit.SECONDS));

        app.sendCommand("cam-01", new LanriNiaCommand().setCmd("device_info").setCmdType(1).setClasses(4), recorder);
        LanriNiaCommand answer = (LanriNiaCommand) events.poll(5, TimeUnit.SECONDS);
        assertEquals("device_info", answer.getCmd());
        assertTrue(answer.getVal().contains("\"did\":\"D-42\""));
    }

    @Test
    public void commandToUnlinkedDeviceFailsAndConnectToAbsentDeviceFails() throws Exception {
        startDevice("cam-02", 4200);
        LanriNia app = startApp(4200);

        app.sendCommand("cam-02", new LanriNiaCommand().setCmd("scan_list"), recorder);
        // Sending without a prior localConnect is expected to report error -1.
        assertEquals(-1, events.poll(5, TimeUnit.SECONDS));

        app.localConnect("nobody", new ConnectCallback() {
            public void onSuccess(String id, int cid) { events.add("connected"); }
            public void onFailure(String id, int err) { events.add("failed " + err); }
        });
        // Connecting to an id no device announced is expected to fail with code 4.
        assertEquals("failed 4", events.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void commandWithoutAnswerTimesOut() throws Exception {
        // A device with no callback never answers, so the command can only end by timing out.
        LanriNia silent = new LanriNia(null);
        silent.ssdpSetPort(4300);
        silent.ssdpSetUserAccount("cam-03", "Camera");
        silent.ssdpEnable(1);
        LanriNia app = startApp(4300);
        app.setRequestTimeout(300);
        app.localConnect("cam-03", null);

        app.sendCommand("cam-03", new LanriNiaCommand().setCmd("device_info"), recorder);
        // The timeout sweep runs once a second of the (test-driven) Android clock.
        Object error = null;
        // Each pass advances the Robolectric main looper clock by a second, then waits up to 200
        // ms of real time for the error, for ten passes at most.
        for (int i = 0; i < 10 && error == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            error = events.poll(200, TimeUnit.MILLISECONDS);
        }
        // Code 4 is the error the timeout path is expected to report.
        assertEquals(4, error);
    }
}
