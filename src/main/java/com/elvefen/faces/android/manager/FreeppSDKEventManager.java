/*
 * Single SDK EventListener that fans each callback out to every registered SimpleEventListener, in
 * registration order and on the thread that called it. The instance is created eagerly and shared
 * through getInstance; listeners may register or unregister at any time. Most callbacks log
 * through Print.e and then pass their arguments on unchanged, while onSendSignal reaches no
 * listener and builds a TxSignal instead.
 */
package com.elvefen.faces.android.manager;

import com.quarovex.freeppsdk.EventListener;
import com.quarovex.freeppsdk.Message;
import com.elvefen.faces.android.push.message.TxSignal;
import com.elvefen.faces.android.system.SimpleEventListener;
import com.elvefen.faces.android.utility.Print;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 返回 FreeppSDK 回调信息
 */
public class FreeppSDKEventManager implements EventListener {
    private static final String TAG = "FreeppSDKEventManager";
    /**
     * Created when the class loads, so getInstance never returns null and needs no locking.
     */
    private static FreeppSDKEventManager ourInstance = new FreeppSDKEventManager();
    /**
     * volatile makes a write from one thread visible to reads from others without locking.
     */
    public volatile static boolean isTalking = false;
    /**
     * Each flag is a distinct power of two, so they can be OR-ed into one mask without overlap.
     */
    private int AUD_USE_AGC = 1;
    private int AUD_USE_RX_AGC = 2;
    private int AUD_USE_AECM = 4;
    private int AUD_USE_NS = 8;
    private int AUD_CODEC_ADAPTIVE = 16;
    private int AUD_CODEC_ISAC_MIDRATE = 64;
    /**
     * OR of AECM 4, NS 8 and adaptive codec 16 gives 28; the AGC 1, RX AGC 2 and ISAC midrate 64
     * bits stay clear.
     */
    private int audioProcessCap = (AUD_USE_AECM | AUD_USE_NS | AUD_CODEC_ADAPTIVE);
    /**
     * Every add or remove copies the backing array, and each for-each below walks the snapshot
     * taken when it started, so a listener may unregister itself inside a callback without a
     * ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<SimpleEventListener> listeners = new CopyOnWriteArrayList<SimpleEventListener>();

    /**
     * Private, so getInstance is the only way to reach the object.
     */
    private FreeppSDKEventManager() {
    }

    public static FreeppSDKEventManager getInstance() {
        return ourInstance;
    }

    /**
     * A listener already present, by equals, is skipped, so registering twice does not double its
     * deliveries.
     */
    public void registerEventListener(SimpleEventListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unRegisterEventListener(SimpleEventListener listener) {
        // Removing a listener that was never registered does nothing.
        listeners.remove(listener);
    }

    @Override
    public void onSendMessageEvent(String messageID, int sendResult) {

        // Logged at error level before dispatch, so the log entry appears even with no listener
        // registered.
        Print.e(TAG, "onSendMessageEvent messageId = " + messageID + ", sendResult = " + sendResult);
        // Listeners run one after another on the SDK callback thread; one that throws stops the
        // loop, and later listeners miss that event.
        for (SimpleEventListener listener : listeners) {
            listener.onSendMessageEvent(messageID, sendResult);
        }
    }

    @Override
    public void onUploadMessageAttachmentProgressEvent(String id, int uploadProgress) {
        // Upload progress goes to listeners with no log line, unlike download progress.
        for (SimpleEventListener listener : listeners) {
            listener.onUploadMessageAttachmentProgressEvent(id, uploadProgress);
        }
    }

    @Override
    public void onReceiveMessageEvent(int operation, Message msg) {
        for (SimpleEventListener listener : listeners) {
            listener.onReceiveMessageEvent(operation, msg);
        }
    }

    @Override
    public void onDownloadMessageAttachmentEvent(String id, int downloadResult) {
        for (SimpleEventListener listener : listeners) {
            listener.onDownloadMessageAttachmentEvent(id, downloadResult);
        }
    }

    @Override
    public void onDownloadMessageAttachmentProgressEvent(String id, int downloadProgress) {
        Print.e(TAG, "onDownloadMessageAttachmentProgressEvent messageId = " + id + ", downloadProgress = " + downloadProgress);
        for (SimpleEventListener listener : listeners) {
            listener.onDownloadMessageAttachmentProgressEvent(id, downloadProgress);
        }
    }

    @Override
    public void onReceiveCallEvent(String callId, String callerName, String callerFreeppID, String callerNumber, int callMedia, int callType) {
        // Caller details go to listeners in the same order the SDK supplied them.
        Print.e(TAG, "111onReceiveCallEvent callId = " + callId + ", callerId = " + callerName + ", callerName = " + callerNumber + ", media = " + callMedia + ", callType = " + callType);
        for (SimpleEventListener listener : listeners) {
            listener.onReceiveCallEvent(callId, callerName, callerFreeppID, callerNumber, callMedia, callType);
        }
    }

    @Override
    public void onCallStateEvent(String callID, int callState, int callStateInfo) {
        // State and its info code go on as raw ints; no mapping is done here.
        Print.e(TAG, "onCallStateEvent callId = " + callID + ", state = " + callState + ", reason= " + callStateInfo);
        for (SimpleEventListener listener : listeners) {
            listener.onCallStateEvent(callID, callState, callStateInfo);
        }
    }

    @Override
    public void onConferenceStateEvent(String conferenceID, String subject, String callID, String callerID, int conferenceState, int conferenceStateInfo) {
        // The subject is passed to listeners but left out of the log line.
        Print.e(TAG, "onConferenceStateEvent conferenceId = " + conferenceID + ", callId = " + callID + ", callerId = " + callerID + ", state = " + conferenceState + ", reason= " + conferenceStateInfo);
        for (SimpleEventListener listener : listeners) {
            listener.onConferenceStateEvent(conferenceID, subject, callID, callerID, conferenceState, conferenceStateInfo);
        }
    }

    @Override
    public void onSystemEvent(int systemEventReason) {
        // Every system event reason reaches every listener; none is filtered here.
        Print.e(TAG, "onSystemEvent : type = " + systemEventReason);
        for (SimpleEventListener listener : listeners) {
            listener.onSystemEvent(systemEventReason);
        }
    }

    @Override
    public void onRemoteVideoStateEvent(String callID, int videoState) {
        Print.e(TAG, "onRemoteVideoStateEvent callId = " + callID + ", videoState = " + videoState);
        for (SimpleEventListener listener : listeners) {
            listener.onRemoteVideoStateEvent(callID, videoState);
        }
    }

    @Override
    public void onPTTChannelStateEvent(int channelID, int channelState, String speakerID, int speakerState) {
        // The channel id is an int while the speaker id is a String, and both are forwarded as
        // given.
        Print.e(TAG, "onPTTChannelStateEvent channelid = " + channelID + ", state = " + channelState + ", speaker = " + speakerID + ", position = " + speakerState);
        for (SimpleEventListener listener : listeners) {
            listener.onPTTChannelStateEvent(channelID, channelState, speakerID, speakerState);
        }
    }

    @Override
    public void onSendSignal(String destinationId, String excludeDstId, String sourceId, String signal, String deviceID, String chatId, String msgId) {
        Print.e(TAG, "onSendSignal targetId = " + destinationId + ", excludeDstId = " + excludeDstId + ", srcID = " + sourceId + ", jsonContent = " + signal + ", signalType=" + deviceID + ", signalCause=" + chatId + ", coreServerCallID=" + msgId);
        new TxSignal().build(destinationId, excludeDstId, sourceId, signal, deviceID, chatId,msgId);
    }

}
