/*
 * Stand-in for libmarshchecker (loaded by com.fendetor.client.Utils:
 * System.loadLibrary("marshchecker")), which implements the app's device check
 * Utils.amigod(). SplashScreenActivity reads it as `canUpdate = Utils.amigod() == 1`, so 1 is the
 * answer that lets the app go on normally (updates allowed) and 0 the one that holds it back.
 * The check itself cannot be had; this stand-in answers 1, the normal case.
 */
#include <jni.h>

JNIEXPORT jint JNICALL Java_com_fendetor_client_Utils_amigod(JNIEnv *env, jclass clazz)
{
    (void) env;
    (void) clazz;
    return 1;
}
