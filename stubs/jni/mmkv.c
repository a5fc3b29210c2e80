/*
 * Stand-in for libmmkv, Tencent MMKV's native key-value store (com.tencent:mmkv; its Android .so
 * cannot load on the JVM). com.fendetor.Application calls MMKV.initialize(Context), which loads
 * this library and calls jniInitialize(rootDir, cacheDir, logLevel, logReDirecting); nothing is
 * stored natively here.
 */
#include <jni.h>

JNIEXPORT void JNICALL Java_com_tencent_mmkv_MMKV_jniInitialize(JNIEnv *env, jclass cls, jstring rootDir,
                                                             jstring cacheDir, jint logLevel, jboolean redirect) {
}
