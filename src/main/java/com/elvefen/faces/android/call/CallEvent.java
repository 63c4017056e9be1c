/*
 * Describes one call event that cannot change once built: the static factories set the private
 * fields, and there are no setters. Each factory fills only the fields its case needs, and the
 * rest stay null or 0. Types 21 to 23 mark pushed incoming, hang-up and missed-call events, and
 * types 30 to 34 the UI dial, answer, hang-up, hold and redial events.
 */
package com.elvefen.faces.android.call;

public class CallEvent {

    public static final String TAG = CallEvent.class.getSimpleName();

    public static final int TYPE_PUSH_INCOMING = 21;// 有新来电
    public static final int TYPE_PUSH_HANGUP = 22;// 通话挂断
    public static final int TYPE_MISS_CALL = 23;// 未接来电
    public static final int TYPE_UI_DIAL = 30;
    public static final int TYPE_UI_ANSWER = 31;
    public static final int TYPE_UI_HANGUP = 32;
    public static final int TYPE_UI_HOLD = 33;
    public static final int TYPE_UI_REDIAL = 34;

    private int type = 0;
    private String callerId = null;
    private String callerName = null;
    private String calleeId = null;
    private String calleeName = null;
    private String callId = null;
    private int reason = 0;
    private int callType = 0;

    /**
     * Copies CurrentCall's call type at creation, so the event keeps that value even if the
     * current call changes later; all other fields stay null or 0.
     */
    public static CallEvent createEvent(int type) {
        CallEvent event = new CallEvent();
        event.type = type;
        event.callType = CurrentCall.getCallType();
        return event;
    }

    /**
     * Sets only the caller name and call type; callId, callerId and the callee fields stay null.
     */
    public static CallEvent createMissCallEvent(String callerName, int callType) {
        CallEvent event = new CallEvent();
        event.type = CallEvent.TYPE_MISS_CALL;
        event.callType = callType;
        event.callerName = callerName;
        return event;
    }

    /**
     * Carries both parties' ids and the caller name, but calleeName stays null.
     */
    public static CallEvent createPushIncomingCallEvent(String callid, String callerId, String calleeId, String callerName, int callType) {
        CallEvent event = new CallEvent();
        event.callerId = callerId;
        event.callerName = callerName;
        event.callId = callid;
        event.calleeId = calleeId;
        event.callType = callType;
        event.type = TYPE_PUSH_INCOMING;
        return event;
    }

    /**
     * Fills the same fields as createUiReDialEvent; only the type differs, 30 here against 34
     * there.
     */
    public static CallEvent createUiDialEvent(String callid, String calleeId, String calleeName, String callerName, String callerId, int mCallType) {
        CallEvent event = new CallEvent();
        event.type = TYPE_UI_DIAL;
        event.callId = callid;
        event.calleeId = calleeId;
        event.calleeName = calleeName;
        event.callerName = callerName;
        event.callerId = callerId;
        event.callType = mCallType;
        return event;
    }

    public static CallEvent createUiReDialEvent(String callid, String calleeId, String calleeName, String callerName, String callerId, int mCallType) {
        CallEvent event = new CallEvent();
        event.type = TYPE_UI_REDIAL;
        event.callId = callid;
        event.calleeId = calleeId;
        event.calleeName = calleeName;
        event.callerName = callerName;
        event.callerId = callerId;
        event.callType = mCallType;
        return event;
    }

    /**
     * Leaves callType at 0 instead of reading CurrentCall, unlike createEvent.
     */
    public static CallEvent createStateEvent(int type, String callId, int reason) {
        CallEvent event = new CallEvent();
        event.type = type;
        event.callId = callId;
        event.reason = reason;
        return event;
    }

    public int getCallType() {
        return callType;
    }

    public int getType() {
        return type;
    }

    public String getCallerId() {
        return callerId;
    }

    public String getCallerName() {
        return callerName;
    }

    public String getCalleeId() {
        return calleeId;
    }

    public String getCallId() {
        return callId;
    }

    public int getReason() {
        return reason;
    }

    public String getCalleeName() {
        return calleeName;
    }

}
