/*
 * Starts an in-memory MQTT broker on a free local port and points the app's daemon service at it
 * through two broadcasts. It then checks that the daemon asks FreeppBroadcastProcessService to
 * fetch messages twice: once right after connecting, and again when a message arrives on the
 * profile's topic. The broker lives in a field so that stopBroker can stop it after every test,
 * even a failed one. nextFetch polls the started-service queue, because the MQTT traffic runs on
 * other threads.
 */
package com.elvefen.faces.android.push.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.elvefen.faces.android.system.DaemonService;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.system.FreeppBroadcastProcessService;
import com.elvefen.faces.android.system.NotifiProcessAction;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.net.ServerSocket;
import java.util.Properties;

/** The daemon's MQTT push client against a real broker (Moquette) on localhost. */
@RunWith(RobolectricTestRunner.class)
public class FpsPushTest {
    private final Server broker = new Server();

    @After
    public void stopBroker() {
        broker.stopServer();
    }

    @Test
    public void aPushFromTheBrokerMakesTheAppFetchItsMessages() throws Exception {
        int port;
        // Binding port 0 gets a free port from the system. Closing the socket frees that port
        // again for the broker.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Properties props = new Properties();
        props.setProperty("host", "127.0.0.1");
        props.setProperty("port", String.valueOf(port));
        // Anonymous clients are allowed and nothing is persisted. So the daemon and the publisher
        // below connect without credentials, and no state outlives the test.
        props.setProperty("allow_anonymous", "true");
        props.setProperty("persistence_enabled", "false");
        props.setProperty("websocket_port", "0");
        broker.startServer(new MemoryConfig(props));

        // The profile id p42 is the one that the topic p42/ipphone and the payload NMN:p42 below
        // are built from.
        Freepp.getConfig().put("key.current.profile.id", "p42");
        Application app = RuntimeEnvironment.getApplication();
        // The daemon is created before the broadcasts, which are its only input in this test.
        Robolectric.buildService(DaemonService.class).create();
        // Creating the client and connecting are two separate broadcasts, sent in this order.
        app.sendBroadcast(new Intent(NotifiProcessAction.ACTION_FPS_CREATE_CLIENT)
                .putExtra("key.fps.ip", "localhost").putExtra("key.fps.port", port));
        app.sendBroadcast(new Intent(NotifiProcessAction.ACTION_FPS_CONNECT));
        // once connected the daemon fetches what waited on the server
        Intent fetch = nextFetch(app);
        // The fetch after connecting carries the bare NMN, whereas the fetch after a push carries
        // the pushed payload.
        assertEquals("NMN", fetch.getStringExtra("key.message.content"));

        // A second MQTT client plays the server, publishing on profile p42's topic.
        MqttClient server = new MqttClient("tcp://localhost:" + port, "fps-server", new MemoryPersistence());
        server.connect();
        server.publish("p42/ipphone", new MqttMessage("NMN:p42".getBytes()));
        server.disconnect();
        fetch = nextFetch(app);
        assertEquals("NMN:p42", fetch.getStringExtra("key.message.content"));
    }

    private static Intent nextFetch(Application app) throws InterruptedException {
        // Waits up to 15 seconds. Each round it idles the main looper so that work posted from
        // other threads runs, then sleeps 50 ms.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            // Each call takes one started service off the queue; services that don't match are
            // dropped, not put back.
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null && "action.fps.message".equals(started.getAction())
                    && FreeppBroadcastProcessService.class.getName().equals(started.getComponent().getClassName())) {
                return started;
            }
            Thread.sleep(50);
        }
        // Reached only on timeout. Asserting null fails the test with this message.
        assertNotNull("the daemon did not ask for the messages", null);
        return null;
    }
}
