/*
 * Stand-in for libMediaEngineJni.so, the JNI side of the device media engine
 * (com.quarovex.freeppmobile.jni.FreePPJNI, driven by FreeppStreamSDKImpl). There is no audio,
 * camera or network media here: the stand-in keeps the engine's call table and parameters,
 * reports call state changes to the StatusListener as the device engine does, as JSON strings,
 * and hands the call signals for the peer to the listener's onSendSignal (the app sends them
 * over the push socket as TxSignal; {targetId, excludeDstId: own "pid+cid", srcID: the peer,
 * jsonContent: {type, callid, calltype; an RCK's cause too}, signalType, signalCause, coreServerCallID}):
 *   makeCall(peer pid, own "pid+cid") -> a new outgoing call (id of 22 characters), signal NCL
 *                                 (Ringing to the peer, the call id as its tag)
 *   makeOutboundCall / MakeForwardCall -> a new outgoing call, no signal
 *   joinConference(invitees, own "pid+cid", group) -> a conference call (its id the conference id), signal NCL
 *                                 for each invitee (jsonContent also {conferenceId, meetingId: own, groupId,
 *                                 participants: the invitees}); a second later, from the engine's own
 *                                 thread, the conference joined
 *   receiveCallNotification    -> "NCLER" / "NCLEE" (a random call matched, this side its caller /
 *                                 callee): a call on the server's call id, state 5 (matched) then
 *                                 state 2 (talking), its end signalled to the stranger as a
 *                                 talking call's; "NCL*" (a ring pushed by the server): a new
 *                                 incoming call and onReceiveCallEvent; "RCA" (callee accepted): state 2;
 *                                 "RCK" (the ring turned down): state 4, reason 3 where its cause is
 *                                 "reject" or "busy" (History's reason for a caller's NoAnswer), else
 *                                 18 (no answer: MessageManager.HANGUP_NO_ANSWER; TxSignal takes any
 *                                 other cause for a timeout); "RCL" (cancelled or hung up by the
 *                                 peer): state 4, reason 0
 *   answerCall                 -> signal RCA (Connected) for a ringing incoming call; two seconds
 *                                 later, from the engine's own thread, state 2 (as the device engine
 *                                 reports once the call's media flows), unless the call was released
 *   hangupCall / hangupConference / hangupCallAll -> signal RCK for a ringing incoming call (cause
 *                                 "busy" while another call goes on, else "reject"), RCL (Cancel)
 *                                 for a call placed or talking (the app's signals have no other end
 *                                 of a call), then state 4 (released), reason 0
 * A conference call (joinConference, or a ring carrying conferenceId) reports to the listener's
 * onConferenceStateEvent {conferenceId, groupId, callId, callerId, state, reason 0} in place of call
 * states: 2 joined (answered), 3 ended (hung up or released); its signals are a plain call's.
 * coreServerCallID is the server's call id a ring told (cs_callid; a conference's id); a caller's
 * engine has none here.
 * A call keeps the id a ring gives it whole (a random call's, the server's, is 36 characters).
 * Calls on an unknown id fail with -1 (getLastErrorCode tells -1 too), except getCallQualityLevel,
 * which answers 0 for any id, as for a live call (there is no media to measure). The camera is absent
 * (cameraInitialize answers false); messages, profiles and groups are served by no one here, so
 * those calls return the engine's empty results ("" / "[]" / "{}").
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define MAX_CALLS 16
#define MAX_PARAMS 128
#define ID_LEN 63 /* the engine's own ids are 22 characters, a server's 36 */

enum { CALL_FREE = 0, CALL_OUTGOING, CALL_RINGING_IN, CALL_TALKING };

typedef struct {
    int state;
    int incoming;
    int media;
    int mute;
    int hold;
    char id[ID_LEN + 1];
    char peer[128];   /* the other side, "pid" or "pid+cid" */
    char own[128];    /* this side, "pid+cid"; empty for calls that send no signals */
    char cs[64];      /* the server's call id, where a ring told it */
    char conf[64];    /* a conference call's conference id; empty for a plain call */
    char group[128];  /* the group a conference placed here calls */
} Call;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static Call calls[MAX_CALLS];
static char *param_keys[MAX_PARAMS];
static char *param_values[MAX_PARAMS];
static jobject listener = NULL;
static JavaVM *jvm = NULL;
static unsigned long long seq = 0;
static int last_error = 0;

/* ---- helpers ---- */

static char *dup_jstring(JNIEnv *env, jstring s) {
    if (!s) return strdup("");
    const char *c = (*env)->GetStringUTFChars(env, s, 0);
    char *d = strdup(c ? c : "");
    if (c) (*env)->ReleaseStringUTFChars(env, s, c);
    return d;
}

static Call *find_call(const char *id) {
    if (!id || !*id) return NULL;
    for (int i = 0; i < MAX_CALLS; i++)
        if (calls[i].state != CALL_FREE && (strcmp(calls[i].id, id) == 0 || strcmp(calls[i].conf, id) == 0)) return &calls[i];
    return NULL;
}

static Call *new_call(const char *id, const char *peer, int media, int incoming) {
    for (int i = 0; i < MAX_CALLS; i++) {
        if (calls[i].state == CALL_FREE) {
            Call *c = &calls[i];
            memset(c, 0, sizeof *c);
            if (id && *id) {
                snprintf(c->id, sizeof c->id, "%s", id);
            } else {
                snprintf(c->id, sizeof c->id, "ve%020llu", (unsigned long long) time(NULL) * 1000ULL + (++seq));
            }
            snprintf(c->peer, sizeof c->peer, "%s", peer ? peer : "");
            c->media = media;
            c->incoming = incoming;
            c->state = incoming ? CALL_RINGING_IN : CALL_OUTGOING;
            return c;
        }
    }
    return NULL;
}

/* Reads the value of "key" from a flat JSON object, string or number, into out. */
static int json_get(const char *json, const char *key, char *out, size_t len) {
    char pat[64];
    snprintf(pat, sizeof pat, "\"%s\"", key);
    const char *p = strstr(json, pat);
    if (!p) return 0;
    p += strlen(pat);
    while (*p == ' ' || *p == ':') p++;
    size_t n = 0;
    if (*p == '"') {
        p++;
        while (*p && *p != '"' && n + 1 < len) {
            if (*p == '\\' && p[1]) p++;
            out[n++] = *p++;
        }
    } else {
        while (*p && *p != ',' && *p != '}' && *p != ' ' && n + 1 < len) out[n++] = *p++;
    }
    out[n] = 0;
    return 1;
}

static void json_escape(const char *in, char *out, size_t len) {
    size_t n = 0;
    for (; *in && n + 2 < len; in++) {
        if (*in == '"' || *in == '\\') out[n++] = '\\';
        out[n++] = *in;
    }
    out[n] = 0;
}

static void notify(JNIEnv *env, const char *method, const char *json) {
    if (!listener) return;
    jclass cls = (*env)->GetObjectClass(env, listener);
    jmethodID mid = (*env)->GetMethodID(env, cls, method, "(Ljava/lang/String;)V");
    (*env)->DeleteLocalRef(env, cls);
    if (!mid) { (*env)->ExceptionClear(env); return; }
    jstring s = (*env)->NewStringUTF(env, json);
    (*env)->CallVoidMethod(env, listener, mid, s);
    (*env)->DeleteLocalRef(env, s);
}

static void notify_state(JNIEnv *env, const char *id, int state, int reason) {
    char json[128];
    snprintf(json, sizeof json, "{\"callID\":\"%s\",\"state\":%d,\"reason\":%d}", id, state, reason);
    notify(env, "onCallStateEvent", json);
}

/* Hands a signal of call c (a copy taken under the lock) to the app, for the peer. */
static void send_signal(JNIEnv *env, const Call *c, const char *type, const char *cause) {
    if (!*c->own) return;
    char content[200], econtent[400], epeer[256], eown[256], ecs[128], json[1300];
    if (*cause) /* a turned-down ring's cause goes in its info too, which is all the caller's engine receives */
        snprintf(content, sizeof content, "{\"type\":\"%s\",\"callid\":\"%s\",\"calltype\":\"%d\",\"cause\":\"%s\"}", type, c->id, c->media, cause);
    else
        snprintf(content, sizeof content, "{\"type\":\"%s\",\"callid\":\"%s\",\"calltype\":\"%d\"}", type, c->id, c->media);
    json_escape(content, econtent, sizeof econtent);
    json_escape(c->peer, epeer, sizeof epeer);
    json_escape(c->own, eown, sizeof eown);
    json_escape(c->cs, ecs, sizeof ecs);
    snprintf(json, sizeof json,
             "{\"targetId\":\"%s\",\"excludeDstId\":\"%s\",\"srcID\":\"%s\",\"jsonContent\":\"%s\","
             "\"signalType\":\"%s\",\"signalCause\":\"%s\",\"coreServerCallID\":\"%s\"}",
             epeer, eown, epeer, econtent, type, cause, ecs);
    notify(env, "onSendSignal", json);
}

/* Reports a conference call's state (2 joined, 3 ended) to the listener's onConferenceStateEvent. */
static void notify_conf(JNIEnv *env, const Call *c, int state) {
    char econf[128], egroup[256], epeer[256], json[800];
    json_escape(c->conf, econf, sizeof econf);
    json_escape(c->group, egroup, sizeof egroup);
    json_escape(c->peer, epeer, sizeof epeer);
    snprintf(json, sizeof json, "{\"conferenceId\":\"%s\",\"groupId\":\"%s\",\"callId\":\"%s\",\"callerId\":\"%s\",\"state\":%d,\"reason\":0}",
             econf, egroup, c->id, epeer, state);
    notify(env, "onConferenceStateEvent", json);
}

static jstring str(JNIEnv *env, const char *s) { return (*env)->NewStringUTF(env, s ? s : ""); }

static jint fail(void) { last_error = -1; return -1; }

/* Releases the call (signal RCK or RCL to the peer where this side hangs up) and reports state 4; 0, or -1 for an unknown id. */
static jint release_call(JNIEnv *env, const char *id, int hangup) {
    Call copy;
    pthread_mutex_lock(&lock);
    Call *c = find_call(id);
    if (!c) { pthread_mutex_unlock(&lock); return fail(); }
    copy = *c;
    c->state = CALL_FREE;
    int busy = 0; /* a ring turned down while another call goes on */
    for (int i = 0; i < MAX_CALLS; i++) busy |= calls[i].state == CALL_OUTGOING || calls[i].state == CALL_TALKING;
    pthread_mutex_unlock(&lock);
    if (hangup && copy.state == CALL_RINGING_IN) send_signal(env, &copy, "RCK", busy ? "busy" : "reject");
    else if (hangup) send_signal(env, &copy, "RCL", "");
    if (*copy.conf) notify_conf(env, &copy, 3);
    else notify_state(env, copy.id, 4, 0);
    return 0;
}

static jint release_jcall(JNIEnv *env, jstring id) {
    char *cid = dup_jstring(env, id);
    jint rc = release_call(env, cid, 1);
    free(cid);
    return rc;
}

/* Sets a flag on a live call: 0, or -1 for an unknown id. */
static jint call_flag(JNIEnv *env, jstring id, int which, int value) {
    char *cid = dup_jstring(env, id);
    pthread_mutex_lock(&lock);
    Call *c = find_call(cid);
    if (c) { if (which == 0) c->mute = value; else if (which == 1) c->hold = value; }
    pthread_mutex_unlock(&lock);
    free(cid);
    return c ? 0 : fail();
}

#define FN(ret, name) JNIEXPORT ret JNICALL Java_com_quarovex_freeppmobile_jni_FreePPJNI_##name

/* ---- engine life ---- */

FN(jboolean, initialize)(JNIEnv *env, jobject self, jobject cb, jobject ctx, jint cap, jint select, jstring account, jstring version) {
    pthread_mutex_lock(&lock);
    if (listener) (*env)->DeleteGlobalRef(env, listener);
    listener = cb ? (*env)->NewGlobalRef(env, cb) : NULL;
    last_error = 0;
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}

FN(jboolean, cameraInitialize)(JNIEnv *env, jobject self, jobject ctx) { return JNI_FALSE; }
FN(void, setNickName)(JNIEnv *env, jobject self, jstring name) {}
FN(jint, RegisterRS)(JNIEnv *env, jobject self, jstring a, jstring b) { return 0; }
FN(jint, UnregisterRS)(JNIEnv *env, jobject self) { return 0; }
FN(jint, SetPemPath)(JNIEnv *env, jobject self, jstring p) { return 0; }
FN(void, DisableModule)(JNIEnv *env, jobject self, jint m) {}
FN(void, setDeviceInfo)(JNIEnv *env, jobject self, jstring a, jstring b, jstring c, jstring d, jint e) {}
FN(void, setUserProfile)(JNIEnv *env, jobject self, jstring a, jstring b) {}
FN(void, changeNetStatus)(JNIEnv *env, jobject self) {}
FN(jint, getLastErrorCode)(JNIEnv *env, jobject self) { return last_error; }

/* ---- parameters ---- */

FN(jint, setParameter)(JNIEnv *env, jobject self, jstring key, jstring value) {
    if (!key) return fail();
    char *k = dup_jstring(env, key);
    char *v = dup_jstring(env, value);
    pthread_mutex_lock(&lock);
    int slot = -1;
    for (int i = 0; i < MAX_PARAMS; i++) {
        if (param_keys[i] && strcmp(param_keys[i], k) == 0) { slot = i; break; }
        if (!param_keys[i] && slot < 0) slot = i;
    }
    if (slot < 0) { pthread_mutex_unlock(&lock); free(k); free(v); return fail(); }
    if (param_keys[slot]) { free(k); free(param_values[slot]); } else { param_keys[slot] = k; }
    param_values[slot] = v;
    pthread_mutex_unlock(&lock);
    return 0;
}

FN(jstring, getParameter)(JNIEnv *env, jobject self, jstring key) {
    char *k = dup_jstring(env, key);
    jstring result = NULL;
    pthread_mutex_lock(&lock);
    for (int i = 0; i < MAX_PARAMS; i++)
        if (param_keys[i] && strcmp(param_keys[i], k) == 0) { result = str(env, param_values[i]); break; }
    pthread_mutex_unlock(&lock);
    free(k);
    return result ? result : str(env, "");
}

/* ---- calls ---- */

/* A new outgoing call to peer; own, this side's "pid+cid", makes it ring the peer (signal NCL). */
static jstring place_call(JNIEnv *env, jstring peer, jstring own, jint media) {
    char *callee = dup_jstring(env, peer);
    char *me = dup_jstring(env, own);
    Call copy = {0};
    pthread_mutex_lock(&lock);
    if (*callee) {
        Call *c = new_call(NULL, callee, media, 0);
        if (c) { snprintf(c->own, sizeof c->own, "%s", me); copy = *c; }
    }
    if (!*copy.id) last_error = -1;
    pthread_mutex_unlock(&lock);
    free(callee);
    free(me);
    if (*copy.id) send_signal(env, &copy, "NCL", "");
    return str(env, copy.id);
}

FN(jstring, makeCall)(JNIEnv *env, jobject self, jstring peer, jstring own, jint media) {
    return place_call(env, peer, own, media);
}

FN(jstring, makeOutboundCall)(JNIEnv *env, jobject self, jstring number, jstring own, jstring uuid) {
    return place_call(env, number, NULL, 0);
}

FN(jstring, MakeForwardCall)(JNIEnv *env, jobject self, jstring from, jstring number, jstring dst, jint media) {
    return place_call(env, dst, NULL, media);
}

/* The engine's own thread: the conference placed (its id in arg) is joined a moment after joinConference handed
 * the id back, as the device engine reports once it reaches the conference. */
static void *conference_joined(void *arg) {
    struct timespec pause = {1, 0};
    nanosleep(&pause, NULL);
    JNIEnv *env;
    if ((*jvm)->AttachCurrentThread(jvm, (void **) &env, NULL) == 0) {
        Call copy = {0};
        pthread_mutex_lock(&lock);
        Call *c = find_call(arg);
        if (c && c->state == CALL_OUTGOING) { c->state = CALL_TALKING; copy = *c; }
        pthread_mutex_unlock(&lock);
        if (*copy.id) notify_conf(env, &copy, 2);
        if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
        (*jvm)->DetachCurrentThread(jvm);
    }
    free(arg);
    return NULL;
}

/* Hands the ring of invitee (a pid) to the app for the push socket: signal NCL for conference c, which meeting
 * ("pid+cid" of this side) places, with the group, the meeting id and all invitees (a JSON array). */
static void ring_invitee(JNIEnv *env, const Call *c, const char *invitee, const char *meeting, const char *invitees) {
    size_t n = strlen(invitees) + strlen(meeting) + strlen(c->group) + 256;
    char *content = malloc(n), *econtent = malloc(2 * n), *json = malloc(2 * n + 1024);
    char einvitee[256], emeeting[256];
    snprintf(content, n, "{\"type\":\"NCL\",\"callid\":\"%s\",\"calltype\":\"%d\",\"conferenceId\":\"%s\","
             "\"meetingId\":\"%s\",\"groupId\":\"%s\",\"participants\":%s}", c->id, c->media, c->conf, meeting, c->group, invitees);
    json_escape(content, econtent, 2 * n);
    json_escape(invitee, einvitee, sizeof einvitee);
    json_escape(meeting, emeeting, sizeof emeeting);
    snprintf(json, 2 * n + 1024,
             "{\"targetId\":\"%s\",\"excludeDstId\":\"%s\",\"srcID\":\"%s\",\"jsonContent\":\"%s\","
             "\"signalType\":\"NCL\",\"signalCause\":\"\",\"coreServerCallID\":\"\"}",
             einvitee, emeeting, einvitee, econtent);
    notify(env, "onSendSignal", json);
    free(content);
    free(econtent);
    free(json);
}

/* A conference in group placed by callId (this side's "pid+cid", the meeting id): its id (the conference id) is
 * returned, each invitee (a JSON array of pids) rung, and the conference reported joined from the engine's thread. */
FN(jstring, joinConference)(JNIEnv *env, jobject self, jstring inviters, jstring callId, jstring group, jint media,
                            jstring account, jstring a, jstring b) {
    char *invitees = dup_jstring(env, inviters);
    char *meeting = dup_jstring(env, callId);
    char *gid = dup_jstring(env, group);
    Call copy = {0};
    pthread_mutex_lock(&lock);
    Call *c = *meeting && *gid && *invitees == '[' ? new_call(NULL, meeting, media, 0) : NULL;
    if (c) {
        snprintf(c->conf, sizeof c->conf, "%s", c->id);
        snprintf(c->group, sizeof c->group, "%s", gid);
        copy = *c;
    } else {
        last_error = -1;
    }
    pthread_mutex_unlock(&lock);
    if (*copy.id) {
        char pid[128];
        for (const char *p = strchr(invitees, '"'); p; p = strchr(p + 1, '"')) {
            const char *end = strchr(p + 1, '"');
            if (!end) break;
            snprintf(pid, sizeof pid, "%.*s", (int) (end - p - 1), p + 1);
            ring_invitee(env, &copy, pid, meeting, invitees);
            p = end;
        }
        pthread_t thread;
        (*env)->GetJavaVM(env, &jvm);
        if (pthread_create(&thread, NULL, conference_joined, strdup(copy.id)) == 0) pthread_detach(thread);
    }
    free(invitees);
    free(meeting);
    free(gid);
    return str(env, copy.id);
}

FN(jint, receiveCallNotification)(JNIEnv *env, jobject self, jstring payload) {
    char *json = dup_jstring(env, payload);
    char type[32] = "", callid[64] = "", src[128] = "", dst[128] = "", name[256] = "", calltype[16] = "0", cs[64] = "";
    json_get(json, "type", type, sizeof type);
    json_get(json, "callid", callid, sizeof callid);
    jint rc = 0;
    if (strcmp(type, "NCLER") == 0 || strcmp(type, "NCLEE") == 0) {
        int caller = type[4] == 'R';
        json_get(json, "src", src, sizeof src);
        json_get(json, "dst", dst, sizeof dst);
        json_get(json, "cs_callid", cs, sizeof cs);
        char id[ID_LEN + 1] = "";
        pthread_mutex_lock(&lock);
        Call *c = find_call(callid);
        if (!c && (c = new_call(callid, caller ? dst : src, 2, !caller))) {
            snprintf(c->own, sizeof c->own, "%s", caller ? src : dst);
            snprintf(c->cs, sizeof c->cs, "%s", cs);
            c->state = CALL_TALKING;
        }
        if (c) snprintf(id, sizeof id, "%s", c->id);
        pthread_mutex_unlock(&lock);
        if (!*id) { rc = fail(); goto done; }
        notify_state(env, id, 5, 0);
        notify_state(env, id, 2, 0);
    } else if (strncmp(type, "NCL", 3) == 0) {
        json_get(json, "src", src, sizeof src);
        json_get(json, "dst", dst, sizeof dst);
        json_get(json, "srcm", name, sizeof name);
        json_get(json, "calltype", calltype, sizeof calltype);
        json_get(json, "cs_callid", cs, sizeof cs);
        char id[ID_LEN + 1] = "", conf[64] = "";
        json_get(json, "conferenceId", conf, sizeof conf); /* a conference's ring: its id serves as the server's */
        pthread_mutex_lock(&lock);
        Call *c = find_call(callid);
        if (!c && (c = new_call(callid, src, atoi(calltype), 1))) {
            snprintf(c->own, sizeof c->own, "%s", dst);
            snprintf(c->cs, sizeof c->cs, "%s", *conf ? conf : cs);
            snprintf(c->conf, sizeof c->conf, "%s", conf);
        }
        if (c) snprintf(id, sizeof id, "%s", c->id);
        pthread_mutex_unlock(&lock);
        if (!*id) { rc = fail(); goto done; }
        char esrc[256], edst[256], ename[512], event[1200];
        json_escape(src, esrc, sizeof esrc);
        json_escape(dst, edst, sizeof edst);
        json_escape(name, ename, sizeof ename);
        snprintf(event, sizeof event,
                 "{\"callId\":\"%s\",\"callerId\":\"%s\",\"calleeId\":\"%s\",\"callerName\":\"%s\",\"media\":%d,\"callType\":0}",
                 id, esrc, edst, ename, atoi(calltype));
        notify(env, "onReceiveCallEvent", event);
    } else if (strcmp(type, "RCA") == 0 || strcmp(type, "RCK") == 0) {
        char id[ID_LEN + 1] = "", cause[32] = "";
        json_get(json, "cause", cause, sizeof cause);
        /* a ring turned down: 3 where rejected or busy, else 18, no answer */
        int reason = strcmp(cause, "reject") == 0 || strcmp(cause, "busy") == 0 ? 3 : 18;
        pthread_mutex_lock(&lock);
        Call *c = find_call(callid);
        for (int i = 0; !c && i < MAX_CALLS; i++)
            if (calls[i].state == CALL_OUTGOING) c = &calls[i];
        if (c && c->state == CALL_OUTGOING) {
            snprintf(id, sizeof id, "%s", c->id);
            if (type[2] == 'A') c->state = CALL_TALKING; else c->state = CALL_FREE;
        }
        pthread_mutex_unlock(&lock);
        if (!*id) { rc = fail(); goto done; }
        if (type[2] == 'A') notify_state(env, id, 2, 0);
        else notify_state(env, id, 4, reason);
    } else if (strcmp(type, "RCL") == 0) {
        rc = release_call(env, callid, 0);
    } else {
        rc = fail();
    }
done:
    free(json);
    return rc;
}

/* The engine's own thread: the call answered (its id in arg) is reported talking (state 2) a moment after answerCall
 * returned, as the device engine reports once the call's media flows; not where it was released meanwhile. */
static void *call_answered(void *arg) {
    struct timespec pause = {2, 0}; /* past the talking screen's start, which the app's answer opens */
    nanosleep(&pause, NULL);
    JNIEnv *env;
    if ((*jvm)->AttachCurrentThread(jvm, (void **) &env, NULL) == 0) {
        char id[ID_LEN + 1] = "";
        pthread_mutex_lock(&lock);
        Call *c = find_call(arg);
        if (c && c->state == CALL_TALKING) snprintf(id, sizeof id, "%s", c->id);
        pthread_mutex_unlock(&lock);
        if (*id) notify_state(env, id, 2, 0);
        if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
        (*jvm)->DetachCurrentThread(jvm);
    }
    free(arg);
    return NULL;
}

FN(jint, answerCall)(JNIEnv *env, jobject self, jstring id) {
    char *cid = dup_jstring(env, id);
    Call copy = {0};
    pthread_mutex_lock(&lock);
    Call *c = find_call(cid);
    if (c && c->state == CALL_RINGING_IN) { c->state = CALL_TALKING; copy = *c; }
    pthread_mutex_unlock(&lock);
    free(cid);
    if (!*copy.id) return fail();
    send_signal(env, &copy, "RCA", "");
    if (*copy.conf) {
        notify_conf(env, &copy, 2);
    } else {
        pthread_t thread;
        (*env)->GetJavaVM(env, &jvm);
        if (pthread_create(&thread, NULL, call_answered, strdup(copy.id)) == 0) pthread_detach(thread);
    }
    return 0;
}

FN(jint, hangupCall)(JNIEnv *env, jobject self, jstring id) { return release_jcall(env, id); }
FN(jint, hangupConference)(JNIEnv *env, jobject self, jstring id) { return release_jcall(env, id); }

FN(jint, hangupCallAll)(JNIEnv *env, jobject self) {
    char ids[MAX_CALLS][ID_LEN + 1];
    int n = 0;
    pthread_mutex_lock(&lock);
    for (int i = 0; i < MAX_CALLS; i++)
        if (calls[i].state != CALL_FREE) snprintf(ids[n++], ID_LEN + 1, "%s", calls[i].id);
    pthread_mutex_unlock(&lock);
    for (int i = 0; i < n; i++) release_call(env, ids[i], 1);
    return 0;
}

FN(jint, muteCall)(JNIEnv *env, jobject self, jstring id, jint mute) { return call_flag(env, id, 0, mute); }
FN(jint, holdCall)(JNIEnv *env, jobject self, jstring id, jint hold) { return call_flag(env, id, 1, hold); }

FN(void, holdCurCall)(JNIEnv *env, jobject self, jint hold) {
    pthread_mutex_lock(&lock);
    for (int i = 0; i < MAX_CALLS; i++)
        if (calls[i].state == CALL_TALKING) calls[i].hold = hold;
    pthread_mutex_unlock(&lock);
}

FN(jint, sendDTMF)(JNIEnv *env, jobject self, jstring id, jstring key, jint t, jint d) { return call_flag(env, id, 2, 0); }
FN(jint, startVideoSend)(JNIEnv *env, jobject self, jstring id) { return call_flag(env, id, 2, 0); }
FN(jint, stopVideoSend)(JNIEnv *env, jobject self, jstring id, jint first) { return call_flag(env, id, 2, 0); }
FN(jint, getCallQualityLevel)(JNIEnv *env, jobject self, jstring id) { return 0; }

FN(jstring, getServerCallID)(JNIEnv *env, jobject self, jstring id) {
    char *cid = dup_jstring(env, id);
    pthread_mutex_lock(&lock);
    Call *c = find_call(cid);
    jstring r = str(env, c ? c->id : "");
    pthread_mutex_unlock(&lock);
    free(cid);
    return r;
}

FN(jstring, getAllCallIDList)(JNIEnv *env, jobject self) {
    char list[MAX_CALLS * (ID_LEN + 1) + 1] = "";
    pthread_mutex_lock(&lock);
    for (int i = 0; i < MAX_CALLS; i++) {
        if (calls[i].state == CALL_FREE) continue;
        if (*list) strcat(list, ",");
        strcat(list, calls[i].id);
    }
    pthread_mutex_unlock(&lock);
    return str(env, list);
}

FN(jstring, getCallInfo__I)(JNIEnv *env, jobject self, jint i) { return str(env, ""); }
FN(void, getCallInfo__Ljava_lang_String_2Ljava_lang_Object_2)(JNIEnv *env, jobject self, jstring id, jobject info) {}

/* ---- video ---- */

FN(jint, setCamera)(JNIEnv *env, jobject self, jint id) { return 0; }
FN(jint, setVideoDisplay)(JNIEnv *env, jobject self, jobject local, jobject remote) { return 0; }
FN(jint, subConferenceVideo)(JNIEnv *env, jobject self, jstring id, jstring who) { return 0; }

/* ---- conference, PTT ---- */

FN(jint, ctrlConference)(JNIEnv *env, jobject self, jstring id, jint type, jstring json) { return 0; }
FN(jint, listConference)(JNIEnv *env, jobject self, jstring t) { return 0; }
FN(jint, pushTalk)(JNIEnv *env, jobject self, jstring id) { return 0; }
FN(jint, releaseTalk)(JNIEnv *env, jobject self, jstring id) { return 0; }
FN(jint, enterPTTChannel)(JNIEnv *env, jobject self, jstring c) { return 0; }
FN(jint, leavePTTChannel)(JNIEnv *env, jobject self, jstring c) { return 0; }
FN(jint, setRingbackTone)(JNIEnv *env, jobject self, jint type, jstring s) { return 0; }

/* ---- accounts, messages, groups: no server behind this engine ---- */

FN(jstring, bindAppAccount)(JNIEnv *env, jobject self, jstring a, jint b, jstring c, jstring d) { return str(env, ""); }
FN(jint, logoutAppAccount)(JNIEnv *env, jobject self) { return 0; }
FN(jbyteArray, getUserProfiles)(JNIEnv *env, jobject self, jstring ids) {
    jbyteArray a = (*env)->NewByteArray(env, 2);
    (*env)->SetByteArrayRegion(env, a, 0, 2, (const jbyte *) "[]");
    return a;
}
FN(jstring, QueryFreePPIDByAccount)(JNIEnv *env, jobject self, jstring s) { return str(env, "{}"); }
FN(jstring, QueryAccountByFreeppID)(JNIEnv *env, jobject self, jstring s) { return str(env, "{}"); }
FN(jstring, sendMessage)(JNIEnv *env, jobject self, jstring a, jstring b, jstring c, jstring d, jstring e) { last_error = -1; return str(env, ""); }
FN(jstring, sendGroupMessage)(JNIEnv *env, jobject self, jstring a, jstring b, jstring c, jstring d, jstring e) { last_error = -1; return str(env, ""); }
FN(jint, reportMessageStatus)(JNIEnv *env, jobject self, jstring id, jstring r, jint s) { return 0; }
FN(void, checkNewMessage)(JNIEnv *env, jobject self) {}
FN(void, clearMessage)(JNIEnv *env, jobject self, jstring s) {}
FN(jint, downloadMessageAttachment)(JNIEnv *env, jobject self, jstring id, jint r, jstring p) { return fail(); }
FN(jstring, createGroupChat)(JNIEnv *env, jobject self, jstring n, jstring r) { last_error = -1; return str(env, ""); }
FN(jint, joinGroupChat)(JNIEnv *env, jobject self, jstring f, jstring n) { return fail(); }
FN(jint, leaveGroupChat)(JNIEnv *env, jobject self, jstring f) { return fail(); }
FN(jstring, getGroupChatInfo)(JNIEnv *env, jobject self, jstring id, jobject group) { return str(env, ""); }
FN(jstring, getGroupChatInfoList)(JNIEnv *env, jobject self) { return str(env, ""); }
