/*
 * Stand-in for libreceive, the native library of ag.receive.Receive, which is not in the tree.
 * It implements the one native method that Receive declares, so that System.loadLibrary("receive")
 * and Receive.startMainThread() succeed; the original's work is unknown and is not reproduced.
 */
#include <jni.h>

JNIEXPORT void JNICALL Java_ag_receive_Receive_startMainThread(JNIEnv *env, jclass cls)
{
    (void) env;
    (void) cls;
}
