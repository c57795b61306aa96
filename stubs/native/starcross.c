/*
 * Stand-in for the native tunnel library "starcross" (libstarcross.so), which
 * com.lanroren.android.NativeTunnel loads. It is not a tunnel: it keeps one record per handle and
 * answers each native method with the JSON text its Java caller reads, computed from the
 * arguments it was given.
 *
 * - nativeStart(token, config, mtu): token is the tunnel text of config.TunnelConfig.toWgQuickString()
 *   ("[Interface]" with PrivateKey, "[Peer]" with PublicKey and Endpoint = host:port). It opens a
 *   UDP socket connected to that Endpoint, hands it to the Java upcall protectSocket(int) and
 *   answers {"handle": n}. A refused socket or a token without those lines answers an error.
 * - nativeActivate -> {}; nativeMeasure -> budget_id and access_probe.round_id of the start
 *   config's mtu_budget, and as outer MTUs the budget's access_uplink/downlink_outer_ipv4, or the
 *   start mtu + 60 (IPv4, UDP and tunnel headers) where the budget has none. When the config has
 *   startup_mtu_cache {path, key}, a cache file at path with the same key answers its values with
 *   uplink_cached/downlink_cached true; otherwise the values are written there.
 * - nativeAttach(handle, fd, mtu, session) takes the descriptor; from then on a thread moves what
 *   it reads from the descriptor to the UDP socket (tx_bytes) and what the socket receives to the
 *   descriptor (rx_bytes). The handshake time is the attach time.
 * - nativeStatistics -> the counters, backend_healthy, replication_state "OFF" (nothing is
 *   replicated), and the MTU figures: the attach mtu and the session's mtu_budget inner values.
 * - nativeUpdate takes a new session JSON (its mtu_budget inner values) -> {}.
 * - nativeCancel sends the entry the stop notice (the datagram "STOP", see
 *   stubs/java/stubs/EntryStandIn.java) and stops the handle's work -> {}; nativeStop releases
 *   it; nativeClearMtuCache(path) removes the cache file -> {}. A handle that is unknown, or
 *   cancelled (except for cancel and stop), answers {"error": ...}.
 */
#include <jni.h>

#include <arpa/inet.h>
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

#define MAX_TUNNELS 64
#define OVERHEAD_IPV4 60

struct tunnel {
    jlong handle;               /* 0 = free slot */
    int cancelled, activated;
    int udp, tun;               /* -1 when absent */
    int wake[2];                /* wakes the pump thread to stop */
    pthread_t pump;
    int pumping;
    int start_mtu, tun_mtu, uplink_inner, downlink_inner;
    int access_up, access_down;
    char *budget_id, *round_id; /* raw JSON tokens, or NULL */
    char *cache_path;           /* decoded */
    char *cache_key;            /* raw JSON token */
    long long rx, tx, handshake_ms;
    char error[256];
};

static struct tunnel tunnels[MAX_TUNNELS];
static jlong next_handle = 1;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* ---- a small JSON reader: enough to find members and read numbers and strings ---- */

static const char *ws(const char *p) {
    while (p && (*p == ' ' || *p == '\t' || *p == '\n' || *p == '\r')) p++;
    return p;
}

static const char *skip_string(const char *p) {
    if (*p != '"') return NULL;
    for (p++; *p && *p != '"'; p++)
        if (*p == '\\' && !*++p) return NULL;
    return *p == '"' ? p + 1 : NULL;
}

static const char *skip_value(const char *p) {
    p = ws(p);
    if (!p || !*p) return NULL;
    if (*p == '"') return skip_string(p);
    if (*p == '{' || *p == '[') {
        char close = *p == '{' ? '}' : ']';
        p = ws(p + 1);
        if (*p == close) return p + 1;
        for (;;) {
            if (close == '}') {
                p = skip_string(ws(p));
                if (!p || *(p = ws(p)) != ':') return NULL;
                p++;
            }
            p = ws(skip_value(p));
            if (!p) return NULL;
            if (*p == close) return p + 1;
            if (*p != ',') return NULL;
            p++;
        }
    }
    const char *start = p;
    while (*p && !strchr(",}] \t\r\n", *p)) p++;
    return p > start ? p : NULL;
}

/* The value of member key in the object at p, or NULL. */
static const char *member(const char *p, const char *key) {
    p = ws(p);
    if (!p || *p != '{') return NULL;
    size_t length = strlen(key);
    p = ws(p + 1);
    while (p && *p == '"') {
        const char *end = skip_string(p);
        if (!end) return NULL;
        int match = (size_t) (end - p - 2) == length && strncmp(p + 1, key, length) == 0;
        p = ws(end);
        if (*p != ':') return NULL;
        p = ws(p + 1);
        if (match) return p;
        p = ws(skip_value(p));
        if (!p || *p != ',') return NULL;
        p = ws(p + 1);
    }
    return NULL;
}

/* Follows a NULL-terminated list of member names. */
static const char *path(const char *json, const char *first, ...) {
    const char *names[8];
    int count = 0;
    names[count++] = first;
    va_list args;
    va_start(args, first);
    const char *name;
    while (count < 8 && (name = va_arg(args, const char *)) != NULL) names[count++] = name;
    va_end(args);
    const char *p = json;
    for (int i = 0; i < count && p; i++) p = member(p, names[i]);
    return p;
}

static int number(const char *value, int fallback) {
    if (!value || (*value != '-' && (*value < '0' || *value > '9'))) return fallback;
    return (int) strtol(value, NULL, 10);
}

/* A copy of the value's text as it stands in the JSON (strings keep quotes and escapes). */
static char *raw(const char *value) {
    const char *end = value ? skip_value(value) : NULL;
    if (!end) return NULL;
    char *copy = malloc(end - value + 1);
    memcpy(copy, value, end - value);
    copy[end - value] = 0;
    return copy;
}

/* A decoded copy of a JSON string value (\uXXXX below 0x800 only; others become '?'). */
static char *string(const char *value) {
    if (!value || *value != '"' || !skip_string(value)) return NULL;
    char *out = malloc(strlen(value) + 1), *o = out;
    for (const char *p = value + 1; *p != '"'; p++) {
        if (*p != '\\') { *o++ = *p; continue; }
        switch (*++p) {
            case 'n': *o++ = '\n'; break;
            case 't': *o++ = '\t'; break;
            case 'r': *o++ = '\r'; break;
            case 'b': *o++ = '\b'; break;
            case 'f': *o++ = '\f'; break;
            case 'u': {
                unsigned c = 0;
                for (int i = 0; i < 4 && p[1]; i++) {
                    char h = *++p;
                    c = c * 16 + (h >= 'a' ? h - 'a' + 10 : h >= 'A' ? h - 'A' + 10 : h - '0');
                }
                if (c < 0x80) *o++ = (char) c;
                else if (c < 0x800) { *o++ = (char) (0xC0 | c >> 6); *o++ = (char) (0x80 | (c & 0x3F)); }
                else *o++ = '?';
                break;
            }
            default: *o++ = *p;
        }
    }
    *o = 0;
    return out;
}

/* ---- replies ---- */

static jstring reply(JNIEnv *env, const char *text) {
    return (*env)->NewStringUTF(env, text);
}

static jstring error_reply(JNIEnv *env, const char *message) {
    char text[512];
    snprintf(text, sizeof text, "{\"error\":\"%s\"}", message);
    return reply(env, text);
}

static long long now_ms(void) {
    struct timeval tv;
    gettimeofday(&tv, NULL);
    return (long long) tv.tv_sec * 1000 + tv.tv_usec / 1000;
}

/* The live record of handle, or NULL. Call with lock held. */
static struct tunnel *find(jlong handle) {
    for (int i = 0; i < MAX_TUNNELS; i++)
        if (handle != 0 && tunnels[i].handle == handle) return &tunnels[i];
    return NULL;
}

/* ---- the pump: descriptor -> UDP socket (tx), UDP socket -> descriptor (rx) ---- */

static void *pump(void *argument) {
    struct tunnel *t = argument;
    char buffer[65536];
    struct pollfd fds[3] = {{t->wake[0], POLLIN, 0}, {t->tun, POLLIN, 0}, {t->udp, POLLIN, 0}};
    for (;;) {
        if (poll(fds, 3, -1) < 0) {
            if (errno == EINTR) continue;
            break;
        }
        if (fds[0].revents) break;
        if (fds[1].revents & POLLIN) {
            ssize_t n = read(t->tun, buffer, sizeof buffer);
            if (n > 0) {
                __atomic_add_fetch(&t->tx, n, __ATOMIC_RELAXED);
                send(t->udp, buffer, n, MSG_NOSIGNAL);
            } else if (n == 0 || (errno != EAGAIN && errno != EINTR)) {
                fds[1].fd = -1;  /* the other end is gone: stop reading it */
            }
        } else if (fds[1].revents & (POLLHUP | POLLERR | POLLNVAL)) {
            fds[1].fd = -1;
        }
        /* recv also clears a pending socket error (e.g. nothing listens at the Endpoint). */
        if (fds[2].revents & (POLLIN | POLLERR)) {
            ssize_t n = recv(t->udp, buffer, sizeof buffer, 0);
            if (n > 0 && fds[1].fd >= 0 && write(t->tun, buffer, n) == n)
                __atomic_add_fetch(&t->rx, n, __ATOMIC_RELAXED);
        } else if (fds[2].revents & (POLLHUP | POLLNVAL)) {
            fds[2].fd = -1;
        }
    }
    return NULL;
}

/* Stops the pump and closes the descriptors. Call with lock held. */
static void stop_work(struct tunnel *t) {
    if (t->pumping) {
        char one = 1;
        if (write(t->wake[1], &one, 1) < 0) { /* the thread is gone already */ }
        pthread_join(t->pump, NULL);
        t->pumping = 0;
    }
    if (t->wake[0] >= 0) { close(t->wake[0]); close(t->wake[1]); t->wake[0] = t->wake[1] = -1; }
    if (t->tun >= 0) { close(t->tun); t->tun = -1; }
    if (t->udp >= 0) { close(t->udp); t->udp = -1; }
}

static void release(struct tunnel *t) {
    stop_work(t);
    free(t->budget_id);
    free(t->round_id);
    free(t->cache_path);
    free(t->cache_key);
    memset(t, 0, sizeof *t);
}

/* ---- the token: "Key = value" lines ---- */

/* The value of the first "key = value" line of token, copied into out. */
static int token_value(const char *token, const char *key, char *out, size_t size) {
    size_t length = strlen(key);
    for (const char *line = token; line && *line; line = strchr(line, '\n') ? strchr(line, '\n') + 1 : NULL) {
        while (*line == ' ' || *line == '\t') line++;
        if (strncmp(line, key, length) != 0) continue;
        const char *p = line + length;
        while (*p == ' ' || *p == '\t') p++;
        if (*p != '=') continue;
        p++;
        while (*p == ' ' || *p == '\t') p++;
        size_t n = strcspn(p, "\r\n");
        while (n > 0 && (p[n - 1] == ' ' || p[n - 1] == '\t')) n--;
        if (n == 0 || n >= size) return 0;
        memcpy(out, p, n);
        out[n] = 0;
        return 1;
    }
    return 0;
}

/* A UDP socket connected to "host:port" ("[v6]:port" for IPv6), or -1. */
static int open_udp(const char *endpoint) {
    char host[256];
    const char *colon = strrchr(endpoint, ':');
    if (!colon || (size_t) (colon - endpoint) >= sizeof host) return -1;
    memcpy(host, endpoint, colon - endpoint);
    host[colon - endpoint] = 0;
    char *h = host;
    if (*h == '[') { h++; char *end = strchr(h, ']'); if (end) *end = 0; }
    struct addrinfo hints = {0}, *found;
    hints.ai_flags = AI_NUMERICHOST | AI_NUMERICSERV;
    hints.ai_socktype = SOCK_DGRAM;
    if (getaddrinfo(h, colon + 1, &hints, &found) != 0) return -1;
    int fd = socket(found->ai_family, SOCK_DGRAM | SOCK_CLOEXEC, 0);
    if (fd >= 0 && connect(fd, found->ai_addr, found->ai_addrlen) != 0) { close(fd); fd = -1; }
    freeaddrinfo(found);
    return fd;
}

/* ---- the native methods ---- */

JNIEXPORT jstring JNICALL Java_com_lanroren_android_NativeTunnel_nativeStart(
        JNIEnv *env, jobject self, jstring token, jstring config, jint mtu) {
    if (!token || !config) return error_reply(env, "token and config are required");
    const char *token_text = (*env)->GetStringUTFChars(env, token, NULL);
    char endpoint[300], key[100];
    int has_endpoint = token_value(token_text, "Endpoint", endpoint, sizeof endpoint);
    int has_keys = token_value(token_text, "PrivateKey", key, sizeof key)
            && token_value(token_text, "PublicKey", key, sizeof key);
    (*env)->ReleaseStringUTFChars(env, token, token_text);
    if (!has_keys) return error_reply(env, "token has no PrivateKey or peer PublicKey");
    if (!has_endpoint) return error_reply(env, "token has no peer Endpoint");

    const char *json = (*env)->GetStringUTFChars(env, config, NULL);
    if (!skip_value(json) || *ws(json) != '{') {
        (*env)->ReleaseStringUTFChars(env, config, json);
        return error_reply(env, "config is not a JSON object");
    }
    struct tunnel fresh = {0};
    fresh.udp = fresh.tun = fresh.wake[0] = fresh.wake[1] = -1;
    fresh.start_mtu = mtu;
    fresh.budget_id = raw(path(json, "mtu_budget", "budget_id", NULL));
    fresh.round_id = raw(path(json, "mtu_budget", "access_probe", "round_id", NULL));
    fresh.access_up = number(path(json, "mtu_budget", "access_uplink_outer_ipv4", NULL), 0);
    fresh.access_down = number(path(json, "mtu_budget", "access_downlink_outer_ipv4", NULL), 0);
    fresh.uplink_inner = number(path(json, "mtu_budget", "uplink_inner_ipv4", NULL), 0);
    fresh.downlink_inner = number(path(json, "mtu_budget", "downlink_inner_ipv4", NULL), 0);
    fresh.cache_path = string(path(json, "startup_mtu_cache", "path", NULL));
    fresh.cache_key = raw(path(json, "startup_mtu_cache", "key", NULL));
    (*env)->ReleaseStringUTFChars(env, config, json);

    fresh.udp = open_udp(endpoint);
    if (fresh.udp < 0) {
        release(&fresh);
        return error_reply(env, "cannot open a UDP socket to the Endpoint");
    }
    jclass type = (*env)->GetObjectClass(env, self);
    jmethodID protect = (*env)->GetMethodID(env, type, "protectSocket", "(I)Z");
    jboolean protected_ = protect ? (*env)->CallBooleanMethod(env, self, protect, fresh.udp) : JNI_FALSE;
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        protected_ = JNI_FALSE;
    }
    if (!protected_) {
        release(&fresh);
        return error_reply(env, "protectSocket refused the UDP socket");
    }

    pthread_mutex_lock(&lock);
    struct tunnel *slot = NULL;
    for (int i = 0; i < MAX_TUNNELS && !slot; i++)
        if (tunnels[i].handle == 0) slot = &tunnels[i];
    if (!slot) {
        pthread_mutex_unlock(&lock);
        release(&fresh);
        return error_reply(env, "too many tunnels");
    }
    *slot = fresh;
    slot->handle = next_handle++;
    char text[64];
    snprintf(text, sizeof text, "{\"handle\":%lld}", (long long) slot->handle);
    pthread_mutex_unlock(&lock);
    return reply(env, text);
}

JNIEXPORT jstring JNICALL Java_com_lanroren_android_NativeTunnel_nativeActivate(
        JNIEnv *env, jclass type, jlong handle) {
    pthread_mutex_lock(&lock);
    struct tunnel *t = find(handle);
    const char *error = !t ? "unknown handle" : t->cancelled ? "tunnel was cancelled" : NULL;
    if (!error) t->activated = 1;
    pthread_mutex_unlock(&lock);
    return error ? error_reply(env, error) : reply(env, "{}");
}

/* Reads the cache file: 1 when it holds key, with its two values. */
static int read_cache(const char *file, const char *key, int *up, int *down) {
    FILE *in = fopen(file, "r");
    if (!in) return 0;
    char text[16384];
    size_t n = fread(text, 1, sizeof text - 1, in);
    fclose(in);
    text[n] = 0;
    char *stored = raw(member(text, "key"));
    int hit = stored && strcmp(stored, key) == 0;
    free(stored);
    *up = number(member(text, "uplink_outer_ipv4"), 0);
    *down = number(member(text, "downlink_outer_ipv4"), 0);
    return hit && *up > 0 && *down > 0;
}

JNIEXPORT jstring JNICALL Java_com_lanroren_android_NativeTunnel_nativeMeasure(
        JNIEnv *env, jclass type, jlong handle) {
    pthread_mutex_lock(&lock);
    struct tunnel *t = find(handle);
    const char *error = !t ? "unknown handle" : t->cancelled ? "tunnel was cancelled"
            : !t->activated ? "tunnel is not activated"
            : !t->budget_id || !t->round_id ? "config has no mtu_budget budget_id and access_probe round_id"
            : NULL;
    if (error) {
        pthread_mutex_unlock(&lock);
        return error_reply(env, error);
    }
    int up = t->access_up > 0 ? t->access_up : t->start_mtu + OVERHEAD_IPV4;
    int down = t->access_down > 0 ? t->access_down : t->start_mtu + OVERHEAD_IPV4;
    int cached = 0;
    if (t->cache_path && t->cache_key) {
        int cached_up, cached_down;
        cached = read_cache(t->cache_path, t->cache_key, &cached_up, &cached_down);
        if (cached) {
            up = cached_up;
            down = cached_down;
        } else {
            FILE *out = fopen(t->cache_path, "w");
            if (out) {
                fprintf(out, "{\"key\":%s,\"uplink_outer_ipv4\":%d,\"downlink_outer_ipv4\":%d}\n",
                        t->cache_key, up, down);
                fclose(out);
            }
        }
    }
    size_t size = strlen(t->budget_id) + strlen(t->round_id) + 200;
    char *text = malloc(size);
    snprintf(text, size, "{\"budget_id\":%s,\"round_id\":%s,\"uplink_outer_ipv4\":%d,"
            "\"downlink_outer_ipv4\":%d,\"uplink_cached\":%s,\"downlink_cached\":%s}",
            t->budget_id, t->round_id, up, down, cached ? "true" : "false", cached ? "true" : "false");
    pthread_mutex_unlock(&lock);
    jstring result = reply(env, text);
    free(text);
    return result;
}

/* Takes the session's mtu_budget inner values, where present. Call with lock held. */
static void take_session(struct tunnel *t, JNIEnv *env, jstring session) {
    if (!session) return;
    const char *json = (*env)->GetStringUTFChars(env, session, NULL);
    t->uplink_inner = number(path(json, "mtu_budget", "uplink_inner_ipv4", NULL), t->uplink_inner);
    t->downlink_inner = number(path(json, "mtu_budget", "downlink_inner_ipv4", NULL), t->downlink_inner);
    (*env)->ReleaseStringUTFChars(env, session, json);
}

JNIEXPORT jstring JNICALL Java_com_lanroren_android_NativeTunnel_nativeAttach(
        JNIEnv *env, jclass type, jlong handle, jint fd, jint mtu, jstring session) {
    pthread_mutex_lock(&lock);
    struct tunnel *t = find(handle);
    const char *error = !t ? "unknown handle" : t->cancelled ? "tunnel was cancelled"
            : t->tun >= 0 ? "a descriptor is already attached" : fd < 0 ? "no descriptor" : NULL;
    if (!error && pipe(t->wake) != 0) error = "cannot make the wake pipe";
    if (error) {
        pthread_mutex_unlock(&lock);
        if (fd >= 0) close(fd);  /* the descriptor was handed over either way */
        return error_reply(env, error);
    }
    t->tun = fd;
    t->tun_mtu = mtu;
    take_session(t, env, session);
    t->handshake_ms = now_ms();
    t->pumping = pthread_create(&t->pump, NULL, pump, t) == 0;
    if (!t->pumping) snprintf(t->error, sizeof t->error, "cannot start the packet thread");
    pthread_mutex_unlock(&lock);
    return reply(env, "{}");
}

JNIEXPORT jstring JNICALL Java_com_lanroren_android_NativeTunnel_nativeStatistics(
        JNIEnv *env, jclass type, jlong handle) {
    pthread_mutex_lock(&lock);
    struct tunnel *t = find(handle);
    if (!t || t->cancelled) {
        pthread_mutex_unlock(&lock);
        return error_reply(env, !t ? "unknown handle" : "tunnel was cancelled");
    }
    char error[300] = "null", text[1024];
    if (t->error[0]) snprintf(error, sizeof error, "\"%s\"", t->error);
    snprintf(text, sizeof text,
            "{\"rx_bytes\":%lld,\"tx_bytes\":%lld,\"handshake_epoch_ms\":%lld,"
            "\"backend_healthy\":%s,\"replication_state\":\"OFF\",\"native_error\":%s,"
            "\"replication_error\":null,\"mtu_inner_ipv4\":%d,\"mtu_uplink_inner_ipv4\":%d,"
            "\"mtu_downlink_inner_ipv4\":%d}",
            __atomic_load_n(&t->rx, __ATOMIC_RELAXED), __atomic_load_n(&t->tx, __ATOMIC_RELAXED),
            t->handshake_ms, t->error[0] ? "false" : "true", error,
            t->tun_mtu > 0 ? t->tun_mtu : t->start_mtu, t->uplink_inner, t->downlink_inner);
    pthread_mutex_unlock(&lock);
    return reply(env, text);
}

JNIEXPORT jstring JNICALL Java_com_lanroren_android_NativeTunnel_nativeUpdate(
        JNIEnv *env, jclass type, jlong handle, jstring session) {
    pthread_mutex_lock(&lock);
    struct tunnel *t = find(handle);
    const char *error = !t ? "unknown handle" : t->cancelled ? "tunnel was cancelled" : NULL;
    if (!error) take_session(t, env, session);
    pthread_mutex_unlock(&lock);
    return error ? error_reply(env, error) : reply(env, "{}");
}

JNIEXPORT jstring JNICALL Java_com_lanroren_android_NativeTunnel_nativeCancel(
        JNIEnv *env, jclass type, jlong handle) {
    pthread_mutex_lock(&lock);
    struct tunnel *t = find(handle);
    if (t) {
        if (!t->cancelled && t->udp >= 0) send(t->udp, "STOP", 4, MSG_NOSIGNAL);
        t->cancelled = 1;
        stop_work(t);
    }
    pthread_mutex_unlock(&lock);
    return t ? reply(env, "{}") : error_reply(env, "unknown handle");
}

JNIEXPORT jstring JNICALL Java_com_lanroren_android_NativeTunnel_nativeClearMtuCache(
        JNIEnv *env, jclass type, jstring file) {
    if (!file) return error_reply(env, "no path");
    const char *name = (*env)->GetStringUTFChars(env, file, NULL);
    int failed = unlink(name) != 0 && errno != ENOENT;
    (*env)->ReleaseStringUTFChars(env, file, name);
    return failed ? error_reply(env, "cannot remove the MTU cache") : reply(env, "{}");
}

JNIEXPORT void JNICALL Java_com_lanroren_android_NativeTunnel_nativeStop(
        JNIEnv *env, jclass type, jlong handle) {
    pthread_mutex_lock(&lock);
    struct tunnel *t = find(handle);
    if (t) release(t);
    pthread_mutex_unlock(&lock);
}
