/*
 * Stand-in for the native part of net.android.tunneling.System, the tunnelling bridge that
 * ProxyVPNService uses to start its helper daemons.
 * exec: runs the command with the shell (system()), as the real bridge does. Android runs the
 * app under a uid of its own, so its "pkill NAME" reaches the app's own processes only; here
 * the host runs as root, so "pkill" is limited to the app's process group ("-g 0").
 * The daemons started get TUNNELING_OWNER=<the app's pid> and end with the app (stubs/daemons).
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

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
