/*
 * Checks, under Robolectric, that HeadsetPlugManager turns ACTION_HEADSET_PLUG broadcasts into
 * true or false calls on its one registered listener, which here collects them in seen. Each test
 * registers, sends broadcasts through plug and then unregisters. The second test also shows that a
 * missing extra, a state of 2 and a broadcast sent after unregistering add nothing.
 */
package com.elvefen.faces.android.manager.message;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HeadsetPlugManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Boolean> seen = new ArrayList<>();

    /**
     * A null state sends the broadcast with no "state" extra at all. Idling the main looper
     * delivers the broadcast before plug returns, so seen can be read right afterwards.
     */
    private void plug(Integer state) {
        Intent intent = new Intent(Intent.ACTION_HEADSET_PLUG);
        if (state != null) {
            intent.putExtra("state", state);
        }
        app.sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void headsetPlugAndUnplugReachTheListener() {
        HeadsetPlugManager.getInstance().registerListener(seen::add, app);
        plug(1);
        plug(0);
        HeadsetPlugManager.getInstance().unregisterListener(app);
        // A state of 1 maps to true and 0 to false, kept in broadcast order.
        assertEquals(List.of(true, false), seen);
    }

    @Test
    public void broadcastsWithoutOrWithAnUnknownStateAndAfterUnregisterAreDropped() {
        HeadsetPlugManager.getInstance().registerListener(seen::add, app);
        plug(null);
        plug(2);
        HeadsetPlugManager.getInstance().unregisterListener(app);
        plug(1);
        assertEquals(List.of(), seen);
    }
}
