/*
 * Stand-in for libmyssl2, the native session of the Map protocol that
 * com.fendetor.client.mapproto.MapVpnService loads (System.loadLibrary("myssl2")).
 * The real library speaks TLS with a browser fingerprint; this stand-in speaks the same steps as a
 * tiny plain-TCP line protocol to the Map server stand-in (stubs/host/mapserver/MapServer.java),
 * at the host and port the app passes, and hands back what the server sent.
 *
 * Line protocol (text lines end with "\n"; a server reply is a block of lines ended by an empty line):
 *   client: HELLO <agent> <enableTraffic> <transform>     agent: CHROME_DESKTOP, CHROME_ANDROID,
 *                                                          SAFARI or CLAVISTER (initSSLContext's type)
 *   server: MAP/1 200 OK
 *           Set-Cookie: midc=<session id>; Path=/
 *           (empty line)                                   -> createSSLSocket returns this block
 *   client: CONFIG <session id, or "-" when the app has none>
 *   server: MAP/1 200 OK
 *           MA-Address: <a.b.c.d>
 *           MA-Netmask: <a.b.c.d>
 *           MA-MTU: <n>
 *           MA-DNS: <a.b.c.d>    (one line per server)
 *           (empty line)                                   -> getConfigFromServer returns this block
 *           (or "MAP/1 403 Forbidden" and an empty line for an unknown session)
 *   then, on the same connection, both ways: IP packets, each as a 2-byte big-endian length and
 *   the packet bytes (startVpnDataHandling relays them between the TUN descriptor and the socket).
 * When the server closes the connection during the data phase, the stand-in calls the service's
 * onLog("disconnected"), as the real library reports a lost session.
 */
#include <jni.h>
#include <errno.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

#define MAX_BLOCK 8192
#define MAX_PACKET 65535

static const char *AGENTS[] = {"CHROME_DESKTOP", "CHROME_ANDROID", "SAFARI", "CLAVISTER"};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int sock_fd = -1;
static int tun_fd = -1;
static volatile int stop_requested = 0;
static pthread_t relay_thread;
static int relay_running = 0;
static JavaVM *jvm = NULL;
static jobject service_ref = NULL;

static void log_to_service(const char *text) {
    JNIEnv *env = NULL;
    int attached = 0;
    jobject service;
    pthread_mutex_lock(&lock);
    service = service_ref;
    pthread_mutex_unlock(&lock);
    if (jvm == NULL || service == NULL) {
        return;
    }
    if ((*jvm)->GetEnv(jvm, (void **) &env, JNI_VERSION_1_6) == JNI_EDETACHED) {
        if ((*jvm)->AttachCurrentThread(jvm, (void **) &env, NULL) != 0) {
            return;
        }
        attached = 1;
    }
    jclass cls = (*env)->GetObjectClass(env, service);
    jmethodID onLog = (*env)->GetMethodID(env, cls, "onLog", "(Ljava/lang/String;)V");
    if (onLog != NULL) {
        jstring msg = (*env)->NewStringUTF(env, text);
        (*env)->CallVoidMethod(env, service, onLog, msg);
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionClear(env);
        }
        (*env)->DeleteLocalRef(env, msg);
    }
    (*env)->DeleteLocalRef(env, cls);
    if (attached) {
        (*jvm)->DetachCurrentThread(jvm);
    }
}

static int open_connection(const char *host, int port) {
    struct addrinfo hints, *res, *ai;
    char port_text[16];
    int fd = -1;
    memset(&hints, 0, sizeof(hints));
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    snprintf(port_text, sizeof(port_text), "%d", port);
    if (getaddrinfo(host, port_text, &hints, &res) != 0) {
        return -1;
    }
    for (ai = res; ai != NULL; ai = ai->ai_next) {
        fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
        if (fd < 0) {
            continue;
        }
        struct timeval tv = {5, 0};
        setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof(tv));
        setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof(tv));
        if (connect(fd, ai->ai_addr, ai->ai_addrlen) == 0) {
            break;
        }
        close(fd);
        fd = -1;
    }
    freeaddrinfo(res);
    return fd;
}

static int send_all(int fd, const void *data, size_t len) {
    const char *p = (const char *) data;
    while (len > 0) {
        ssize_t n = send(fd, p, len, MSG_NOSIGNAL);
        if (n <= 0) {
            if (n < 0 && errno == EINTR) {
                continue;
            }
            return -1;
        }
        p += n;
        len -= (size_t) n;
    }
    return 0;
}

static int recv_all(int fd, void *data, size_t len) {
    char *p = (char *) data;
    while (len > 0) {
        ssize_t n = recv(fd, p, len, 0);
        if (n <= 0) {
            if (n < 0 && errno == EINTR) {
                continue;
            }
            return -1;
        }
        p += n;
        len -= (size_t) n;
    }
    return 0;
}

/* Reads one reply block (lines up to an empty line) byte by byte, so nothing after it is taken. */
static int read_block(int fd, char *out, size_t cap) {
    size_t used = 0;
    size_t line_start = 0;
    while (used + 1 < cap) {
        char c;
        ssize_t n = recv(fd, &c, 1, 0);
        if (n <= 0) {
            if (n < 0 && errno == EINTR) {
                continue;
            }
            return -1;
        }
        if (c == '\r') {
            continue;
        }
        if (c == '\n') {
            if (used == line_start) {
                out[used] = '\0';
                return (int) used;
            }
            out[used++] = c;
            line_start = used;
            continue;
        }
        out[used++] = c;
    }
    return -1;
}

/* Stops the relay (without reporting a lost session) and closes the connection. */
static void end_session(void) {
    pthread_t thread;
    int join = 0;
    stop_requested = 1;
    pthread_mutex_lock(&lock);
    if (sock_fd >= 0) {
        shutdown(sock_fd, SHUT_RDWR);
    }
    if (relay_running) {
        thread = relay_thread;
        relay_running = 0;
        join = 1;
    }
    pthread_mutex_unlock(&lock);
    if (join) {
        if (pthread_equal(thread, pthread_self())) {
            pthread_detach(thread);
        } else {
            pthread_join(thread, NULL);
        }
    }
    pthread_mutex_lock(&lock);
    if (sock_fd >= 0) {
        shutdown(sock_fd, SHUT_RDWR);
        close(sock_fd);
        sock_fd = -1;
    }
    tun_fd = -1;
    pthread_mutex_unlock(&lock);
}

static void *relay(void *arg) {
    unsigned char *buf = malloc(MAX_PACKET + 2);
    int sock, tun, lost = 0;
    (void) arg;
    pthread_mutex_lock(&lock);
    sock = sock_fd;
    tun = tun_fd;
    pthread_mutex_unlock(&lock);
    while (!stop_requested && buf != NULL) {
        struct pollfd fds[2];
        int count = 0;
        fds[count].fd = sock;
        fds[count].events = POLLIN;
        count++;
        if (tun >= 0) {
            fds[count].fd = tun;
            fds[count].events = POLLIN;
            count++;
        }
        int ready = poll(fds, count, 500);
        if (ready < 0 && errno != EINTR) {
            lost = 1;
            break;
        }
        if (ready <= 0) {
            continue;
        }
        if (fds[0].revents & (POLLIN | POLLHUP | POLLERR)) {
            unsigned char head[2];
            if (recv_all(sock, head, 2) != 0) {
                lost = 1;
                break;
            }
            size_t len = ((size_t) head[0] << 8) | head[1];
            if (recv_all(sock, buf, len) != 0) {
                lost = 1;
                break;
            }
            if (tun >= 0 && len > 0) {
                ssize_t w = write(tun, buf, len);
                (void) w;
            }
        }
        if (count > 1 && (fds[1].revents & POLLIN)) {
            ssize_t n = read(tun, buf + 2, MAX_PACKET);
            if (n > 0) {
                buf[0] = (unsigned char) ((n >> 8) & 0xff);
                buf[1] = (unsigned char) (n & 0xff);
                if (send_all(sock, buf, (size_t) n + 2) != 0) {
                    lost = 1;
                    break;
                }
            }
        }
    }
    free(buf);
    if (lost && !stop_requested) {
        log_to_service("disconnected");
    }
    return NULL;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    (void) reserved;
    jvm = vm;
    return JNI_VERSION_1_6;
}

JNIEXPORT void JNICALL
Java_com_fendetor_client_mapproto_MapVpnService_initiateLogging(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    if (service_ref != NULL) {
        (*env)->DeleteGlobalRef(env, service_ref);
    }
    service_ref = (*env)->NewGlobalRef(env, thiz);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jlong JNICALL
Java_com_fendetor_client_mapproto_MapVpnService_initSSLContext(JNIEnv *env, jobject thiz, jint agent) {
    (void) env;
    (void) thiz;
    /* the context is the agent's number plus one (0 means failure) */
    if (agent < 0 || agent > 3) {
        return 0;
    }
    return agent + 1;
}

JNIEXPORT jstring JNICALL
Java_com_fendetor_client_mapproto_MapVpnService_createSSLSocket(JNIEnv *env, jobject thiz, jlong ctx_ptr,
                                                                jstring host, jint port, jstring enableTraffic,
                                                                jstring transform) {
    (void) thiz;
    if (ctx_ptr < 1 || ctx_ptr > 4 || host == NULL) {
        return NULL;
    }
    const char *h = (*env)->GetStringUTFChars(env, host, NULL);
    const char *traffic = enableTraffic ? (*env)->GetStringUTFChars(env, enableTraffic, NULL) : NULL;
    const char *tr = transform ? (*env)->GetStringUTFChars(env, transform, NULL) : NULL;
    char line[512];
    char block[MAX_BLOCK];
    jstring result = NULL;

    /* a new session replaces the one before */
    end_session();
    int fd = open_connection(h, port);
    if (fd >= 0) {
        snprintf(line, sizeof(line), "HELLO %s %s %s\n", AGENTS[ctx_ptr - 1], traffic ? traffic : "-", tr ? tr : "-");
        if (send_all(fd, line, strlen(line)) == 0 && read_block(fd, block, sizeof(block)) >= 0) {
            pthread_mutex_lock(&lock);
            sock_fd = fd;
            pthread_mutex_unlock(&lock);
            result = (*env)->NewStringUTF(env, block);
        } else {
            close(fd);
        }
    }
    (*env)->ReleaseStringUTFChars(env, host, h);
    if (traffic) (*env)->ReleaseStringUTFChars(env, enableTraffic, traffic);
    if (tr) (*env)->ReleaseStringUTFChars(env, transform, tr);
    return result;
}

JNIEXPORT jstring JNICALL
Java_com_fendetor_client_mapproto_MapVpnService_getConfigFromServer(JNIEnv *env, jobject thiz, jstring host,
                                                                    jint port, jstring cookie) {
    (void) thiz;
    (void) host;
    (void) port;
    const char *c = cookie ? (*env)->GetStringUTFChars(env, cookie, NULL) : NULL;
    char line[512];
    char block[MAX_BLOCK];
    jstring result;
    int fd;

    /* the connection that createSSLSocket opened */
    pthread_mutex_lock(&lock);
    fd = sock_fd;
    pthread_mutex_unlock(&lock);
    snprintf(line, sizeof(line), "CONFIG %s\n", (c && c[0]) ? c : "-");
    if (c) (*env)->ReleaseStringUTFChars(env, cookie, c);
    if (fd < 0 || send_all(fd, line, strlen(line)) != 0 || read_block(fd, block, sizeof(block)) < 0) {
        return (*env)->NewStringUTF(env, "");
    }
    result = (*env)->NewStringUTF(env, block);
    return result;
}

JNIEXPORT jint JNICALL
Java_com_fendetor_client_mapproto_MapVpnService_getSocketFd(JNIEnv *env, jobject thiz) {
    (void) env;
    (void) thiz;
    pthread_mutex_lock(&lock);
    int fd = sock_fd;
    pthread_mutex_unlock(&lock);
    return fd;
}

JNIEXPORT void JNICALL
Java_com_fendetor_client_mapproto_MapVpnService_useVPNFileDescriptor(JNIEnv *env, jobject thiz, jint fd) {
    (void) env;
    (void) thiz;
    pthread_mutex_lock(&lock);
    tun_fd = fd;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL
Java_com_fendetor_client_mapproto_MapVpnService_startVpnDataHandling(JNIEnv *env, jobject thiz) {
    (void) env;
    (void) thiz;
    pthread_mutex_lock(&lock);
    if (relay_running || sock_fd < 0) {
        pthread_mutex_unlock(&lock);
        return;
    }
    stop_requested = 0;
    /* the socket's read timeout only served the handshake; the relay waits with poll */
    struct timeval none = {0, 0};
    setsockopt(sock_fd, SOL_SOCKET, SO_RCVTIMEO, &none, sizeof(none));
    if (pthread_create(&relay_thread, NULL, relay, NULL) == 0) {
        relay_running = 1;
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL
Java_com_fendetor_client_mapproto_MapVpnService_stopVPN(JNIEnv *env, jobject thiz) {
    (void) env;
    (void) thiz;
    end_session();
}
