/*
 * Stand-in for the native part of net.android.tunneling.System, the tunnelling bridge that
 * ProxyVPNService uses to start its helper daemons and hand over descriptors.
 * exec: runs the command with the shell (system()), as the real bridge does. Android runs the
 * app under a uid of its own, so its "pkill NAME" reaches the app's own processes only; here
 * the host runs as root, so "pkill" is limited to the app's process group ("-g 0").
 * The daemons started get TUNNELING_OWNER=<the app's pid> and end with the app (stubs/daemons).
 * sendfd: connects to the unix socket at path and sends fd with one byte (SCM_RIGHTS).
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <sys/socket.h>
#include <sys/un.h>

JNIEXPORT jint JNICALL Java_net_android_tunneling_System_exec(JNIEnv *env, jclass cls, jstring command)
{
    (void) cls;
    const char *cmd = (*env)->GetStringUTFChars(env, command, NULL);
    size_t len = strlen(cmd) + 16;
    char *line = malloc(len);
    if (strncmp(cmd, "pkill ", 6) == 0) {
        snprintf(line, len, "pkill -g 0 %s", cmd + 6);
    } else {
        snprintf(line, len, "%s", cmd);
    }
    char owner[16];
    snprintf(owner, sizeof owner, "%d", (int) getpid());
    setenv("TUNNELING_OWNER", owner, 1);
    int status = system(line);
    free(line);
    (*env)->ReleaseStringUTFChars(env, command, cmd);
    return status;
}

JNIEXPORT jint JNICALL Java_net_android_tunneling_System_sendfd(JNIEnv *env, jclass cls, jint fd, jstring path)
{
    (void) cls;
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    struct sockaddr_un addr = {.sun_family = AF_UNIX};
    size_t len = strlen(p);
    strncpy(addr.sun_path, p, sizeof addr.sun_path - 1);
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (len >= sizeof addr.sun_path) return -1;
    int sock = socket(AF_UNIX, SOCK_STREAM, 0);
    if (sock < 0 || connect(sock, (struct sockaddr *) &addr, sizeof addr) < 0) {
        if (sock >= 0) close(sock);
        return -1;
    }
    char byte = 42;
    struct iovec iov = {.iov_base = &byte, .iov_len = 1};
    char control[CMSG_SPACE(sizeof(int))];
    memset(control, 0, sizeof control);
    struct msghdr msg = {.msg_iov = &iov, .msg_iovlen = 1, .msg_control = control, .msg_controllen = sizeof control};
    struct cmsghdr *cmsg = CMSG_FIRSTHDR(&msg);
    cmsg->cmsg_level = SOL_SOCKET;
    cmsg->cmsg_type = SCM_RIGHTS;
    cmsg->cmsg_len = CMSG_LEN(sizeof(int));
    memcpy(CMSG_DATA(cmsg), &fd, sizeof(int));
    int sent = sendmsg(sock, &msg, 0);
    close(sock);
    return sent < 0 ? -1 : 0;
}
