/*
 * Stand-in for the native encoder engine behind VidEncoder (libvidencoder.so). The real engine is
 * not rebuilt here: each function only prints its name and arguments to stderr and returns 0 or
 * null, so that the SDK's Java code runs under Robolectric.
 */
#include <jni.h>
#include <stdio.h>

#define FN(name) Java_com_rentara_sdk_codec_VidEncoder_##name

JNIEXPORT void JNICALL FN(setMediaRecorder)(JNIEnv *env, jclass cls, jobject recorder)
{
    fprintf(stderr, "setMediaRecorder(%p)\n", (void *)recorder);
}

JNIEXPORT void JNICALL FN(initEncoder)(JNIEnv *env, jclass cls, jint frameRate, jint bitRate,
        jint width, jint height)
{
    fprintf(stderr, "initEncoder(%d, %d, %d, %d)\n", (int)frameRate, (int)bitRate, (int)width,
            (int)height);
}

JNIEXPORT jobject JNICALL FN(getEncFd)(JNIEnv *env, jclass cls)
{
    fprintf(stderr, "getEncFd()\n");
    return NULL;
}

JNIEXPORT jint JNICALL FN(startEngineEncoder)(JNIEnv *env, jclass cls)
{
    fprintf(stderr, "startEngineEncoder()\n");
    return 0;
}

JNIEXPORT void JNICALL FN(stopEngineEncoder)(JNIEnv *env, jclass cls)
{
    fprintf(stderr, "stopEngineEncoder()\n");
}
