/*
 * Exercises CallManager's state machine end to end. Each test pushes call notifications through
 * FreeppSDK or engine state events through FreeppStreamSDKImpl, or clicks on call screens. It then
 * checks the manager's state, the next activity started and side effects such as the call log.
 * setUp forces the shared manager to IDLE, initialises the SDK, unlocks the token lock and empties
 * the queue of started activities. Started intents are resolved through the package manager to
 * class names before comparing.
 */
package com.elvefen.faces.android.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.provider.Settings;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.call.CallEvent;
import com.elvefen.faces.android.call.CurrentCall;
import com.elvefen.faces.android.entity.nim.BaseProfile;
import com.elvefen.faces.android.start.StartScreens;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.outbound.CallLogManager;
import com.quarovex.freeppsdk.FreeppSDK;
import com.quarovex.freeppstreamsdk.impl.FreeppStreamSDKImpl;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

/**
 * The call jobs through CallManager's state machine, with the media engine stand-in
 * (libMediaEngineJni) giving the engine's state events as the device engine does.
 */
@RunWith(RobolectricTestRunner.class)
public class CallFlowTest {
    /**
     * Package prefix of the call screens, joined with a class name in the assertions.
     */
    private static final String SCREEN = "com.elvefen.faces.android.ui.call.";
    private CallManager calls;

    @Before
    public void setUp() throws Exception {
        // Freepp keeps the first test's application (Freepp.create: the first context wins)
        Freepp.context = RuntimeEnvironment.getApplication();
        // Makes alice the current profile, the signed-in side of every call here.
        Freepp.getConfig().put("key.current.profile.id", "alice");
        // the device's id, which the client id is made from
        Settings.Secure.putString(Freepp.context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        calls = CallManager.getInstance();
        // the manager outlives a test here (one per process on a device): start each test idle
        java.lang.reflect.Field state = CallManager.class.getDeclaredField("mCurrentCallState");
        state.setAccessible(true);
        // Written directly because an earlier test may have left another state; CallState values
        // are ints.
        state.setInt(calls, CallManager.CallState.IDLE);
        calls.initSDK();
        // initSDK locks calls until a service token arrives (signed out here, none is asked for);
        // the token answer unlocks them as GetToken does
        Freepp.getConfig().put("key.req.token.lock", "unlock");
        // the ring and ringback tones play through MediaPlayer: any tone lasts a second
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Empties the queue so nextScreen sees only what the test itself triggers.
        drainStartedActivities();
    }

    @After
    public void tearDown() {
        // Hangs up through the SDK, so a call left open by a failed assertion does not carry into
        // the next test.
        FreeppSDK.getInstance().hangupCallAll();
    }

    private static void drainStartedActivities() {
        // Each call consumes one queued intent, so the loop needs no body and ends when the queue
        // is empty.
        while (StartScreens.nextStartedActivityIntent() != null) {
            // skip what the application start opened
        }
    }

    /** The screen the next started intent opens, as the manifest resolves its action. */
    private static String nextScreen() {
        Intent next = StartScreens.nextStartedActivityIntent();
        if (next == null) {
            return null;
        }
        // The manager may start screens by action, so the intent is resolved against the manifest;
        // an unresolved intent gives its toString, which makes a failing assertion readable.
        ResolveInfo info = Freepp.context.getPackageManager().resolveActivity(next, PackageManager.MATCH_DEFAULT_ONLY);
        return info == null ? next.toString() : info.activityInfo.name;
    }

    private static void ring(String callId, String callType) {
        // Bob calls alice; the tests pass calltype "1" for a one-to-one ring and "3" where they
        // expect the group state.
        FreeppSDK.getInstance().receiveCallNotification("{\"type\":\"NCL\",\"srcm\":\"Bob\",\"src\":\"bob+1\",\"dst\":\"alice+2\","
                + "\"callid\":\"" + callId + "\",\"calltype\":\"" + callType + "\"}");
    }

    @Test
    public void outgoingCallIsAnsweredHungUpAndLogged() {
        BaseProfile bob = new BaseProfile();
        bob.setPid("bob");
        bob.setName("Bob");
        // The last argument is 1 here; the video test passes 2 and expects the video screen and
        // isVideoSender.
        calls.makeCall("Alice", "alice", bob, 1);
        assertEquals(CallManager.CallState.OUTGOING, calls.getCurrentCallState());
        assertEquals(SCREEN + "TalkingActivity", nextScreen());
        // A second poll must return null, proving the talking screen was started exactly once.
        assertEquals("the talking screen opens once", null, nextScreen());

        // An RCA notification for the current call id moves OUTGOING to ANSWERED.
        FreeppSDK.getInstance().receiveCallNotification("{\"type\":\"RCA\",\"callid\":\"" + CurrentCall.getCallId() + "\"}");
        assertEquals(CallManager.CallState.ANSWERED, calls.getCurrentCallState());

        assertTrue(calls.hangupCall(CurrentCall.getCallId()));
        assertEquals(CallManager.CallState.IDLE, calls.getCurrentCallState());
        // Runs pending work for a second before the call log is read, by which time the latest
        // entry must carry bob's pid.
        StartScreens.idle(Duration.ofSeconds(1));
        assertEquals("bob", CallLogManager.getInstance().getLatestFreeppCallLog().number);
    }

    @Test
    public void outgoingVideoCallOpensTheVideoCallScreenWhichHangsUp() throws Exception {
        // Both permissions are granted first; the camera test below shows that a denied one keeps
        // the call from going on.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        BaseProfile bob = new BaseProfile();
        bob.setPid("bob");
        bob.setName("Bob");
        calls.makeCall("Alice", "alice", bob, 2);
        assertEquals(CallManager.CallState.OUTGOING, calls.getCurrentCallState());
        assertTrue(CurrentCall.isVideoSender());
        Intent video = StartScreens.nextStartedActivityIntent();
        ResolveInfo info = Freepp.context.getPackageManager().resolveActivity(video, PackageManager.MATCH_DEFAULT_ONLY);
        // Call type 2 opens this screen instead of the talking screen.
        assertEquals("com.elvefen.faces.android.ui.mms.makefriend.VideoRandomCallTwoActivity", info == null ? video.toString() : info.activityInfo.name);

        // Opened with the very intent the manager started, so the screen gets the manager's
        // extras.
        Activity screen = StartScreens.open(info.activityInfo.name, video, Duration.ofMillis(100));
        screen.findViewById(R.id.iv_hangup).performClick();
        assertTrue(screen.isFinishing());
        // Hanging up on the screen itself must bring the manager back to IDLE.
        assertEquals(CallManager.CallState.IDLE, calls.getCurrentCallState());
    }

    @Test
    public void noCallIsPlacedWhileTheServiceTokenIsRefreshed() {
        // Relocked after setUp unlocked it, so makeCall must leave the state IDLE and start no
        // screen.
        Freepp.getConfig().put("key.req.token.lock", "lock");
        BaseProfile bob = new BaseProfile();
        bob.setPid("bob");
        calls.makeCall("Alice", "alice", bob, 1);
        assertEquals(CallManager.CallState.IDLE, calls.getCurrentCallState());
        assertEquals(null, nextScreen());
    }

    /** Rings, and opens the incoming call screen that CallManager started. */
    private static Activity ringAndOpenTheScreen(String callId) throws Exception {
        ring(callId, "1");
        Intent incoming = StartScreens.nextStartedActivityIntent();
        // The incoming screen is identified by the intent's action, not by a class.
        assertEquals(CallManager.INTENT_INCOMING_CALL, incoming.getAction());
        return StartScreens.open(".ui.call.IncomingCallActivity", incoming, Duration.ZERO);
    }

    @Test
    public void incomingCallIsAnsweredOnItsScreen() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        Activity screen = ringAndOpenTheScreen("c1");
        assertEquals(CallManager.CallState.INCOMING, calls.getCurrentCallState());

        screen.findViewById(R.id.layout_accept).performClick();
        // Accepting moves straight to ANSWERED, opens the talking screen and finishes the incoming
        // screen.
        assertEquals(CallManager.CallState.ANSWERED, calls.getCurrentCallState());
        assertEquals(SCREEN + "TalkingActivity", nextScreen());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void withoutTheCameraPermissionTheCallKeepsRinging() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Audio is granted but camera denied; accepting must then leave the call INCOMING and the
        // screen open.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        Activity screen = ringAndOpenTheScreen("c3");
        screen.findViewById(R.id.layout_accept).performClick();
        assertEquals(CallManager.CallState.INCOMING, calls.getCurrentCallState());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void incomingCallIsRejectedOnItsScreen() throws Exception {
        Activity screen = ringAndOpenTheScreen("c2");
        screen.findViewById(R.id.layout_reject).performClick();
        assertEquals(CallManager.CallState.IDLE, calls.getCurrentCallState());
        // A local reject leaves hang-up reason 0.
        assertEquals(0, CurrentCall.getHangupReason());
        // answering a released call fails: the state machine stays idle and opens no screen
        drainStartedActivities();
        // An answer event after release is ignored and opens no screen.
        calls.processEvent(CallEvent.createEvent(CallEvent.TYPE_UI_ANSWER), "");
        assertEquals(CallManager.CallState.IDLE, calls.getCurrentCallState());
        assertEquals(null, nextScreen());
    }

    @Test
    public void conferenceCallRingsAndIsJoined() throws Exception {
        // Participants and group id are placed in the shared config before the calltype 3 ring.
        Freepp.getConfig().put("participants", "[\"carol\"]");
        Freepp.getConfig().put("pushGroupId", "g1");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        ring("conf1", "3");
        assertEquals(CallManager.CallState.INCOMING_GROUP, calls.getCurrentCallState());
        Intent incoming = StartScreens.nextStartedActivityIntent();
        assertEquals(CallManager.INTENT_INCOMING_CALL_CONF, incoming.getAction());
        Activity screen = StartScreens.open(".ui.call.IncomingCallConferenceActivity", incoming, Duration.ZERO);

        screen.findViewById(R.id.layout_accept).performClick();
        assertEquals(CallManager.CallState.ANSWERED_GROUP, calls.getCurrentCallState());
        Intent talk = StartScreens.nextStartedActivityIntent();
        assertEquals(CallManager.INTENT_ANSWER_MANYPEOPLE_ACTIVITY, talk.getAction());
        // The accounts list starts with the caller, then the configured participants: bob, then
        // carol.
        assertEquals("[bob, carol]", java.util.Arrays.toString(talk.getStringArrayExtra("accounts")));
    }

    @Test
    public void randomVideoCallIsMatchedAndEnds() {
        String callId = "0123456789abcdef0123456789abcdef0123";
        FreeppStreamSDKImpl engine = FreeppStreamSDKImpl.getInstanceInternalUse();
        // An engine event with state 5 alone puts the manager in RANDOM_VIDEO as video sender;
        // state 4 for the same id returns it to IDLE.
        engine.onCallStateEvent("{\"callID\":\"" + callId + "\",\"state\":5,\"reason\":0}");
        assertEquals(CallManager.CallState.RANDOM_VIDEO, calls.getCurrentCallState());
        assertTrue(CurrentCall.isVideoSender());

        engine.onCallStateEvent("{\"callID\":\"" + callId + "\",\"state\":4,\"reason\":0}");
        assertEquals(CallManager.CallState.IDLE, calls.getCurrentCallState());
    }

    @Test
    public void aCloseProximityReadingLeavesLaterNearReadingsDimmingTheScreen() throws Exception {
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        // A maximum range of 5 cm is the line the readings below are judged against.
        shadowOf(sensor).setMaximumRange(5f);
        SensorManager sensors = (SensorManager) Freepp.context.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(sensor);
        // a manager made on this phone, which has the sensor (the shared one is made once per process)
        java.lang.reflect.Constructor<ProximityManager> make = ProximityManager.class.getDeclaredConstructor();
        make.setAccessible(true);
        StringBuilder screen = new StringBuilder();
        make.newInstance().registerListener(new ProximityListener() {
            public void dimScreen() { screen.append("dim "); }
            public void lightScreen() { screen.append("light "); }
        });
        // For readings 0, 5 and 1, the readings 0 and 1 are below the 5 cm range and dim, while 5
        // equals it and lights, giving "dim light dim ".
        for (float cm : new float[] {0f, 5f, 1f}) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] {cm}).build());
        }
        assertEquals("dim light dim ", screen.toString());
    }
}
