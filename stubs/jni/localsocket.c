/*
 * Stand-in for the native part of Android's local sockets (android_net_LocalSocketImpl), for the
 * host's shadow stubs/host/host/ShadowLocalSocketImpl.java: a unix stream socket, connect to a
 * filesystem path, and a one-byte write that carries the descriptors set for sending (SCM_RIGHTS).
 */
#include <jni.h>
#include <errno.h>
#include <string.h>
#include <unistd.h>
#include <sys/socket.h>
#include <sys/un.h>

static int fd_of(JNIEnv *env, jobject fd)
{
    jclass type = (*env)->FindClass(env, "java/io/FileDescriptor");
    return (*env)->GetIntField(env, fd, (*env)->GetFieldID(env, type, "fd", "I"));
}

static void fail(JNIEnv *env)
{
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), strerror(errno));
}

JNIEXPORT jobject JNICALL Java_host_ShadowLocalSocketImpl_socket(JNIEnv *env, jclass cls)
{
    (void) cls;
    int sock = socket(AF_UNIX, SOCK_STREAM, 0);
    if (sock < 0) {
        fail(env);
        return NULL;
    }
    jclass type = (*env)->FindClass(env, "java/io/FileDescriptor");
    jobject fd = (*env)->NewObject(env, type, (*env)->GetMethodID(env, type, "<init>", "()V"));
    (*env)->SetIntField(env, fd, (*env)->GetFieldID(env, type, "fd", "I"), sock);
    return fd;
}

JNIEXPORT void JNICALL Java_host_ShadowLocalSocketImpl_connect(JNIEnv *env, jclass cls, jobject fd, jstring path)
{
    (void) cls;
    struct sockaddr_un addr = {.sun_family = AF_UNIX};
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    size_t len = strlen(p);
    strncpy(addr.sun_path, p, sizeof addr.sun_path - 1);
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (len >= sizeof addr.sun_path) errno = ENAMETOOLONG;
    if (len >= sizeof addr.sun_path || connect(fd_of(env, fd), (struct sockaddr *) &addr, sizeof addr) < 0) fail(env);
}

JNIEXPORT void JNICALL Java_host_ShadowLocalSocketImpl_write(JNIEnv *env, jclass cls, jobject fd, jint b, jobjectArray outbound)
{
    (void) cls;
    char byte = (char) b;
    struct iovec iov = {.iov_base = &byte, .iov_len = 1};
    struct msghdr msg = {.msg_iov = &iov, .msg_iovlen = 1};
    int count = outbound ? (*env)->GetArrayLength(env, outbound) : 0;
    char control[CMSG_SPACE(sizeof(int) * 16)];
    if (count > 16) count = 16;
    if (count > 0) {
        memset(control, 0, sizeof control);
        msg.msg_control = control;
        msg.msg_controllen = CMSG_SPACE(sizeof(int) * count);
        struct cmsghdr *cmsg = CMSG_FIRSTHDR(&msg);
        cmsg->cmsg_level = SOL_SOCKET;
        cmsg->cmsg_type = SCM_RIGHTS;
        cmsg->cmsg_len = CMSG_LEN(sizeof(int) * count);
        for (int i = 0; i < count; i++) {
            int each = fd_of(env, (*env)->GetObjectArrayElement(env, outbound, i));
            memcpy(CMSG_DATA(cmsg) + i * sizeof(int), &each, sizeof(int));
        }
    }
    if (sendmsg(fd_of(env, fd), &msg, MSG_NOSIGNAL) < 0) fail(env);
}

JNIEXPORT void JNICALL Java_host_ShadowLocalSocketImpl_close(JNIEnv *env, jclass cls, jobject fd)
{
    (void) cls;
    close(fd_of(env, fd));
}
