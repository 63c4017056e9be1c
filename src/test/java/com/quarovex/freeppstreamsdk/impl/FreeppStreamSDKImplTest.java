/*
 * Exercises FreeppSDK's call, message and audio calls under Robolectric, with every test first
 * initialising the singleton as "alice" with a new Recorder. Recorder turns each ring and
 * call-state callback into a short line in events, so a whole call can be checked as one string.
 * Incoming calls start from a JSON notification given to receiveCallNotification, and later calls
 * that name the same call id answer the call or end it. Some events come from the engine's own
 * thread after the call has returned, so one test polls events before asserting. The audio tests
 * read the mode and speaker state back from the Robolectric AudioManager.
 */
package com.quarovex.freeppstreamsdk.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import com.quarovex.freeppsdk.EventListener;
import com.quarovex.freeppsdk.FreeppSDK;
import com.quarovex.freeppsdk.Message;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FreeppStreamSDKImplTest {

    private final List<String> events = new CopyOnWriteArrayList<String>(); // the engine's thread adds too
    private FreeppSDK sdk;

    @Before
    public void setUp() {
        sdk = FreeppSDK.getInstance();
        // initialize must succeed before any other call, so a false result stops the test here
        // instead of in a later assertion.
        assertTrue(sdk.initialize(RuntimeEnvironment.getApplication(), "alice", new Recorder()));
    }

    @Test
    public void incomingCallRingsIsAnsweredAndHungUp() throws InterruptedException {
        // The ring event reports the callid, src and srcm fields of this notification as the call
        // id, caller id and caller name.
        assertEquals(0, sdk.receiveCallNotification(
                "{\"type\":\"NCL\",\"srcm\":\"Bob\",\"src\":\"bob+1\",\"dst\":\"alice+2\",\"callid\":\"c1\",\"calltype\":\"1\"}"));
        assertEquals("ring c1 from bob+1 (Bob) media 1", events.get(0));

        assertEquals(0, sdk.answerCall("c1"));
        // the engine reports the call talking from its own thread, after answerCall returned
        for (long end = System.currentTimeMillis() + 10000; events.size() < 2 && System.currentTimeMillis() < end; ) {
            // Polls every 50 ms for at most 10 s; on timeout the loop just ends, and the assertion
            // on the full event list then fails.
            Thread.sleep(50);
        }
        assertEquals(0, sdk.hangupCall("c1"));
        // A ring, then state 2 after the answer and state 4 after the hang-up, in that order.
        assertEquals("[ring c1 from bob+1 (Bob) media 1, state c1 2, state c1 4]", events.toString());

        // the call is gone: answering it again fails
        assertEquals(-1, sdk.answerCall("c1"));
    }

    @Test
    public void placedCallIsReleasedOnHangup() {
        // An outgoing call raises no ring event; later events use the id returned here.
        String callId = sdk.makeCall("alice", "bob", 0);
        assertNotNull(callId);
        assertEquals(0, sdk.hangupCall(callId));
        // Hanging up a placed call that was never answered reports only state 4.
        assertEquals("[state " + callId + " 4]", events.toString());
    }

    @Test
    public void callWithoutIdsIsRefused() {
        // A null caller gives no call id, an empty or null call id gives -11, and none of these
        // calls records an event.
        assertNull(sdk.makeCall(null, "bob", 0));
        assertEquals(-11, sdk.hangupCall(""));
        assertEquals(-11, sdk.answerCall(null));
        assertTrue(events.isEmpty());
    }

    @Test
    public void fileMessageWithoutReadableFileIsNotSent() {
        // A path to a file that does not exist makes sendMessage return null.
        assertNull(sdk.sendMessage("bob", "image/jpeg", "", "/no/such/file.jpg", null));
    }

    @Test
    public void aFileMessageThatWasNotSentTellsWhy() {
        assertNull(sdk.sendMessage("bob", "image/jpeg", "", "/no/such/file.jpg", null));
        // getLastErrorCode keeps the code of the failed send, -22 for the missing file.
        assertEquals(-22, sdk.getLastErrorCode());
    }

    @Test
    public void audioModeSetForTheEngineOverridesTheDeviceDefault() {
        // With key.audio.mode set to 2, entering call audio mode selects MODE_IN_CALL instead of
        // the device's own choice.
        sdk.setParameter("key.audio.mode", "2");
        FreeppStreamSDKImpl.getInstanceInternalUse().setAudioMode(true);
        AudioManager am = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        assertEquals(AudioManager.MODE_IN_CALL, am.getMode());

        // Leaving call audio mode puts the device back to MODE_NORMAL.
        FreeppStreamSDKImpl.getInstanceInternalUse().setAudioMode(false);
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());
    }

    @Test
    public void withoutAnEngineAudioModeTheDeviceModeIsUsed() {
        // An empty key.audio.mode counts as no setting, so the device adapter's mode is used.
        sdk.setParameter("key.audio.mode", "");
        FreeppStreamSDKImpl.getInstanceInternalUse().setAudioMode(true);
        AudioManager am = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // API 16 and later: the device adapter asks for MODE_IN_COMMUNICATION
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
    }

    @Test
    public void audioOutputOutsideTheThreeRoutesIsRejected() {
        // Route 5 is refused with -11 and route 1 is accepted; the accepted route turns the
        // speakerphone on.
        assertEquals(-11, sdk.setAudioOutput(5));
        assertEquals(0, sdk.setAudioOutput(1));
        AudioManager am = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        assertTrue(am.isSpeakerphoneOn());
    }

    /**
     * Only ring and call-state callbacks are recorded, so events never holds message, conference,
     * signal or system events.
     */
    private class Recorder implements EventListener {
        @Override
        public void onReceiveCallEvent(String callId, String callerId, String calleeId, String callerName, int media, int callType) {
            events.add("ring " + callId + " from " + callerId + " (" + callerName + ") media " + media);
        }

        @Override
        public void onCallStateEvent(String callId, int state, int reason) {
            events.add("state " + callId + " " + state);
        }

        @Override
        public void onSendSignal(String destinationId, String excludeDstId, String sourceId, String signal, String deviceID, String chatId, String msgId) {
        }

        @Override
        public void onRemoteVideoStateEvent(String sessionID, int showState) {
        }

        @Override
        public void onSystemEvent(int reason) {
        }

        @Override
        public void onSendMessageEvent(String messageId, int result) {
        }

        @Override
        public void onReceiveMessageEvent(int messageType, Message message) {
        }

        @Override
        public void onUploadMessageAttachmentProgressEvent(String messageID, int progress) {
        }

        @Override
        public void onDownloadMessageAttachmentEvent(String messageID, int result) {
        }

        @Override
        public void onDownloadMessageAttachmentProgressEvent(String messageID, int progress) {
        }

        @Override
        public void onConferenceStateEvent(String message, String to, String from, String callID, int direction, int type) {
        }

        @Override
        public void onPTTChannelStateEvent(int channelID, int channelState, String speakerID, int speakerState) {
        }
    }
}
