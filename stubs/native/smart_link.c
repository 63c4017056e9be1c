/*
 * Stand-in for libsmart_link (the Smartlink device-link library behind com.rendara.SmartlinkJNI).
 * The real library finds devices on the LAN by SSDP and links to them over TCP; here the "LAN" is
 * this process: every SmartlinkJNI object is one end, an end with SSDP enabled is seen by the
 * others on the same SSDP port, localConnect links two ends, and sendData hands the bytes to the
 * linked end's messageCallback. No radio, no sockets, no device is reached.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdlib.h>
#include <stdio.h>
#include <string.h>

#define MAX_ENDS 32
#define MAX_LINKS 64
#define FIELD 256

enum { ERR_SUCCESS = 0, ERR_FAILURE = -1, ERR_ALREADY_CONNECTED = 2, ERR_TIMEOUT = 4,
       ERR_DISCONNECT_NOTIFY = 8 };

typedef struct {
    jobject obj;                 /* global ref to the SmartlinkJNI object, NULL when free */
    int enabled;
    int port;
    char dev_type[FIELD], key[FIELD], account[FIELD], client_id[FIELD], profile[FIELD];
} End;

typedef struct {
    int used;
    int a, b;                    /* end indexes: a connected to b */
    int fd;                      /* the cid both ends see, > 0 */
} Link;

static End ends[MAX_ENDS];
static Link links[MAX_LINKS];
static int next_fd = 1;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static void copy_jstring(JNIEnv *env, jstring s, char *out) {
    out[0] = 0;
    if (s == NULL) return;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(out, FIELD, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

/* caller holds the lock */
static int find_end(JNIEnv *env, jobject thiz) {
    for (int i = 0; i < MAX_ENDS; i++)
        if (ends[i].obj && (*env)->IsSameObject(env, ends[i].obj, thiz)) return i;
    return -1;
}

/* caller holds the lock: an enabled end, other than self, on the same port, named by id or client id */
static int find_peer(int self, const char *peer_id) {
    for (int i = 0; i < MAX_ENDS; i++) {
        if (i == self || !ends[i].obj || !ends[i].enabled || ends[i].port != ends[self].port) continue;
        if (strcasecmp(ends[i].key, peer_id) == 0 || strcasecmp(ends[i].client_id, peer_id) == 0) return i;
    }
    return -1;
}

static const char *peer_name_of(int end) {
    return ends[end].key[0] ? ends[end].key : ends[end].client_id;
}

static void call_void(JNIEnv *env, jobject obj, const char *name, const char *sig, ...) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID m = (*env)->GetMethodID(env, cls, name, sig);
    if (m == NULL) { (*env)->ExceptionClear(env); return; }
    va_list ap;
    va_start(ap, sig);
    (*env)->CallIntMethodV(env, obj, m, ap);
    va_end(ap);
    (*env)->DeleteLocalRef(env, cls);
}

/* Tells every enabled end other than `self` that its SSDP neighbour list changed. */
static void notify_neighbors(JNIEnv *env, int self) {
    jobject targets[MAX_ENDS];
    int n = 0;
    pthread_mutex_lock(&lock);
    for (int i = 0; i < MAX_ENDS; i++)
        if (i != self && ends[i].obj && ends[i].enabled && ends[i].port == ends[self].port)
            targets[n++] = (*env)->NewLocalRef(env, ends[i].obj);
    pthread_mutex_unlock(&lock);
    for (int i = 0; i < n; i++) {
        call_void(env, targets[i], "ssdpNeighborCallback", "()I");
        (*env)->DeleteLocalRef(env, targets[i]);
    }
}

JNIEXPORT jint JNICALL Java_com_rendara_SmartlinkJNI_init(JNIEnv *env, jobject thiz) {
    int r = ERR_FAILURE;
    pthread_mutex_lock(&lock);
    for (int i = 0; i < MAX_ENDS; i++) {
        if (!ends[i].obj) {
            memset(&ends[i], 0, sizeof(End));
            ends[i].obj = (*env)->NewGlobalRef(env, thiz);
            ends[i].port = 1900;
            r = ERR_SUCCESS;
            break;
        }
    }
    pthread_mutex_unlock(&lock);
    return r;
}

#define WITH_END(body) \
    pthread_mutex_lock(&lock); \
    int self = find_end(env, thiz); \
    if (self >= 0) { body } \
    pthread_mutex_unlock(&lock);

JNIEXPORT jint JNICALL Java_com_rendara_SmartlinkJNI_setDevType(JNIEnv *env, jobject thiz, jstring t) {
    WITH_END(copy_jstring(env, t, ends[self].dev_type);)
    return self >= 0 ? ERR_SUCCESS : ERR_FAILURE;
}

JNIEXPORT jstring JNICALL Java_com_rendara_SmartlinkJNI_getVersion(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, "smart_link stand-in 1.0");
}

JNIEXPORT jstring JNICALL Java_com_rendara_SmartlinkJNI_getUid(JNIEnv *env, jobject thiz) {
    char uid[FIELD] = "";
    WITH_END(snprintf(uid, FIELD, "%s", ends[self].client_id);)
    return (*env)->NewStringUTF(env, uid);
}

JNIEXPORT jstring JNICALL Java_com_rendara_SmartlinkJNI_getDescription(JNIEnv *env, jobject thiz, jint flag) {
    static const char *text[] = {
        "Success", "In progress", "Already connected", "Cloud connection lost", "Timeout",
        "Connection rejected", "TCP socket closed", "TCP keepalive timeout",
        "Disconnected by peer", "Logged in elsewhere", "Logged out"
    };
    if (flag == ERR_FAILURE) return (*env)->NewStringUTF(env, "Failure");
    if (flag >= 0 && flag <= 10) return (*env)->NewStringUTF(env, text[flag]);
    return (*env)->NewStringUTF(env, "Unknown error");
}

JNIEXPORT jint JNICALL Java_com_rendara_SmartlinkJNI_ssdpSetUserId(JNIEnv *env, jobject thiz, jstring key, jstring account) {
    WITH_END(copy_jstring(env, key, ends[self].key); copy_jstring(env, account, ends[self].account);)
    return self >= 0 ? ERR_SUCCESS : ERR_FAILURE;
}

JNIEXPORT jint JNICALL Java_com_rendara_SmartlinkJNI_ssdpSetClientId(JNIEnv *env, jobject thiz, jstring uuid) {
    WITH_END(copy_jstring(env, uuid, ends[self].client_id);)
    return self >= 0 ? ERR_SUCCESS : ERR_FAILURE;
}

JNIEXPORT jint JNICALL Java_com_rendara_SmartlinkJNI_ssdpEnable(JNIEnv *env, jobject thiz, jint enable) {
    int changed = 0;
    WITH_END(changed = ends[self].enabled != (enable != 0); ends[self].enabled = enable != 0;)
    if (self < 0) return ERR_FAILURE;
    if (changed) notify_neighbors(env, self);
    return ERR_SUCCESS;
}

JNIEXPORT jint JNICALL Java_com_rendara_SmartlinkJNI_ssdpSetPort(JNIEnv *env, jobject thiz, jint port) {
    WITH_END(ends[self].port = port;)
    return self >= 0 ? ERR_SUCCESS : ERR_FAILURE;
}

JNIEXPORT jint JNICALL Java_com_rendara_SmartlinkJNI_ssdpSetProfile(JNIEnv *env, jobject thiz, jstring profile) {
    WITH_END(copy_jstring(env, profile, ends[self].profile);)
    if (self < 0) return ERR_FAILURE;
    if (ends[self].enabled) notify_neighbors(env, self);
    return ERR_SUCCESS;
}

JNIEXPORT jint JNICALL Java_com_rendara_SmartlinkJNI_localConnect(JNIEnv *env, jobject thiz, jstring peerId) {
    char id[FIELD];
    copy_jstring(env, peerId, id);
    int r = ERR_TIMEOUT;          /* nobody by that name answers on this LAN */
    WITH_END(
        int peer = find_peer(self, id);
        if (peer >= 0) {
            r = ERR_FAILURE;
            for (int i = 0; i < MAX_LINKS; i++)
                if (links[i].used && ((links[i].a == self && links[i].b == peer) ||
                                      (links[i].a == peer && links[i].b == self))) { r = ERR_ALREADY_CONNECTED; break; }
            if (r != ERR_ALREADY_CONNECTED)
                for (int i = 0; i < MAX_LINKS; i++)
                    if (!links[i].used) {
                        links[i].used = 1; links[i].a = self; links[i].b = peer; links[i].fd = next_fd++;
                        r = ERR_SUCCESS;
                        break;
                    }
        }
    )
    return r;
}

/* Drops links of `self` (with the peer named `id`, or all when id is NULL) and tells the other end. */
static jint drop_links(JNIEnv *env, jobject thiz, const char *id, int cid) {
    jobject others[MAX_LINKS];
    char names[MAX_LINKS][FIELD];
    int fds[MAX_LINKS], n = 0, found = 0;
    WITH_END(
        for (int i = 0; i < MAX_LINKS; i++) {
            if (!links[i].used || (links[i].a != self && links[i].b != self)) continue;
            int other = links[i].a == self ? links[i].b : links[i].a;
            if (id && strcasecmp(ends[other].key, id) != 0 && strcasecmp(ends[other].client_id, id) != 0) continue;
            if (cid > 0 && links[i].fd != cid) continue;
            links[i].used = 0;
            found = 1;
            others[n] = (*env)->NewLocalRef(env, ends[other].obj);
            snprintf(names[n], FIELD, "%s", peer_name_of(self));
            fds[n++] = links[i].fd;
        }
    )
    for (int i = 0; i < n; i++) {
        jstring who = (*env)->NewStringUTF(env, names[i]);
        call_void(env, others[i], "disconnectCallback", "(Ljava/lang/String;II)I", who, fds[i], ERR_DISCONNECT_NOTIFY);
        (*env)->DeleteLocalRef(env, who);
        (*env)->DeleteLocalRef(env, others[i]);
    }
    return found ? ERR_SUCCESS : ERR_FAILURE;
}

JNIEXPORT jint JNICALL Java_com_rendara_SmartlinkJNI_disconnect(JNIEnv *env, jobject thiz, jstring peerId, jint cid) {
    char id[FIELD];
    copy_jstring(env, peerId, id);
    return drop_links(env, thiz, id, cid);
}

JNIEXPORT jint JNICALL Java_com_rendara_SmartlinkJNI_disconnectAll(JNIEnv *env, jobject thiz, jstring peerId) {
    char id[FIELD];
    copy_jstring(env, peerId, id);
    return drop_links(env, thiz, id[0] ? id : NULL, 0);
}

JNIEXPORT jint JNICALL Java_com_rendara_SmartlinkJNI_sendData(JNIEnv *env, jobject thiz, jstring peerId, jint cid, jbyteArray data) {
    jobject target = NULL;
    char from[FIELD] = "";
    int fd = 0;
    WITH_END(
        for (int i = 0; i < MAX_LINKS; i++) {
            if (!links[i].used || links[i].fd != cid || (links[i].a != self && links[i].b != self)) continue;
            int other = links[i].a == self ? links[i].b : links[i].a;
            target = (*env)->NewLocalRef(env, ends[other].obj);
            snprintf(from, FIELD, "%s", peer_name_of(self));
            fd = links[i].fd;
            break;
        }
    )
    if (target == NULL) return ERR_FAILURE;   /* not linked on that cid */
    jstring who = (*env)->NewStringUTF(env, from);
    call_void(env, target, "messageCallback", "(Ljava/lang/String;I[B)I", who, fd, data);
    (*env)->DeleteLocalRef(env, who);
    (*env)->DeleteLocalRef(env, target);
    return ERR_SUCCESS;
}

/* Appends s to out as a JSON string. */
static void json_str(char *out, size_t cap, const char *s) {
    size_t n = strlen(out);
    if (n + 2 >= cap) return;
    out[n++] = '"';
    for (; *s && n + 3 < cap; s++) {
        if (*s == '"' || *s == '\\') out[n++] = '\\';
        out[n++] = *s;
    }
    out[n++] = '"';
    out[n] = 0;
}

JNIEXPORT jstring JNICALL Java_com_rendara_SmartlinkJNI_getPeerJsonArrayInCurrentLAN(JNIEnv *env, jobject thiz) {
    size_t cap = MAX_ENDS * (12 * FIELD + 128);
    char *out = malloc(cap);
    strcpy(out, "[");
    WITH_END(
        int first = 1;
        for (int i = 0; i < MAX_ENDS; i++) {
            if (i == self || !ends[i].obj || !ends[i].enabled || ends[i].port != ends[self].port) continue;
            int linked = 0;
            for (int k = 0; k < MAX_LINKS; k++)
                if (links[k].used && (links[k].a == i || links[k].b == i)) linked = 1;
            strcat(out, first ? "{\"id\":" : ",{\"id\":");
            first = 0;
            json_str(out, cap, peer_name_of(i));
            strcat(out, ",\"m_ClientId\":"); json_str(out, cap, ends[i].client_id);
            strcat(out, ",\"ip\":\"127.0.0.1\",\"name\":"); json_str(out, cap, ends[i].account);
            strcat(out, linked ? ",\"bind_state\":\"1\",\"dev_type\":" : ",\"bind_state\":\"0\",\"dev_type\":");
            json_str(out, cap, ends[i].dev_type);
            strcat(out, ",\"profile\":"); json_str(out, cap, ends[i].profile);
            strcat(out, "}");
        }
    )
    strcat(out, "]");
    jstring r = (*env)->NewStringUTF(env, out);
    free(out);
    return r;
}

JNIEXPORT jstring JNICALL Java_com_rendara_SmartlinkJNI_getConnectedClientJsonArray(JNIEnv *env, jobject thiz) {
    size_t cap = MAX_LINKS * (4 * FIELD + 64);
    char *out = malloc(cap);
    strcpy(out, "[");
    WITH_END(
        int first = 1;
        for (int i = 0; i < MAX_LINKS; i++) {
            if (!links[i].used || (links[i].a != self && links[i].b != self)) continue;
            int other = links[i].a == self ? links[i].b : links[i].a;
            strcat(out, first ? "{\"uid\":" : ",{\"uid\":");
            first = 0;
            json_str(out, cap, peer_name_of(other));
            strcat(out, ",\"clientid\":"); json_str(out, cap, ends[other].client_id);
            char fd[32];
            snprintf(fd, sizeof fd, ",\"fd\":%d}", links[i].fd);
            strcat(out, fd);
        }
    )
    strcat(out, "]");
    jstring r = (*env)->NewStringUTF(env, out);
    free(out);
    return r;
}
