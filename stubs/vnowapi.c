/*
 * Stand-in for the native video-call engine behind VNowAPI (libvnowapi.so). The real engine is
 * not rebuilt here: each function only prints its name and arguments to stderr and returns 0, so
 * that the SDK's Java code runs under Robolectric.
 */
#include <jni.h>
#include <stdio.h>

#define FN(name) Java_com_rentara_sdk_core_api_VNowAPI_##name

static jint logString(JNIEnv *env, const char *name, jstring str)
{
    const char *chars = str ? (*env)->GetStringUTFChars(env, str, NULL) : NULL;
    fprintf(stderr, "%s(%s)\n", name, chars ? chars : "null");
    if (chars) {
        (*env)->ReleaseStringUTFChars(env, str, chars);
    }
    return 0;
}

static jint logObject(const char *name, jobject obj)
{
    fprintf(stderr, "%s(%p)\n", name, (void *)obj);
    return 0;
}

static jint logName(const char *name)
{
    fprintf(stderr, "%s()\n", name);
    return 0;
}

JNIEXPORT jint JNICALL FN(VNowApiInit)(JNIEnv *env, jclass cls, jstring osVersion)
{
    return logString(env, "VNowApiInit", osVersion);
}

JNIEXPORT jint JNICALL FN(VNowApiUnInit)(JNIEnv *env, jclass cls)
{
    return logName("VNowApiUnInit");
}

JNIEXPORT jint JNICALL FN(VNowApiReset)(JNIEnv *env, jclass cls)
{
    return logName("VNowApiReset");
}

JNIEXPORT jint JNICALL FN(VNowApiXMLDispatch)(JNIEnv *env, jclass cls, jstring cmd)
{
    return logString(env, "VNowApiXMLDispatch", cmd);
}

JNIEXPORT jint JNICALL FN(VNowSetRemoteVidSurface)(JNIEnv *env, jclass cls, jobject surface)
{
    return logObject("VNowSetRemoteVidSurface", surface);
}

JNIEXPORT jint JNICALL FN(VNowOpenLocalVideo)(JNIEnv *env, jclass cls, jobject camera, jstring param)
{
    logObject("VNowOpenLocalVideo camera", camera);
    return logString(env, "VNowOpenLocalVideo", param);
}

JNIEXPORT jint JNICALL FN(VNowCloseLocalVideo)(JNIEnv *env, jclass cls)
{
    return logName("VNowCloseLocalVideo");
}

JNIEXPORT jint JNICALL FN(VNowOpenLocalVideoEx)(JNIEnv *env, jclass cls)
{
    return logName("VNowOpenLocalVideoEx");
}

JNIEXPORT jint JNICALL FN(VNowCloseLocalVideoEx)(JNIEnv *env, jclass cls)
{
    return logName("VNowCloseLocalVideoEx");
}

JNIEXPORT jint JNICALL FN(VNowGetStatus)(JNIEnv *env, jclass cls)
{
    return logName("VNowGetStatus");
}

JNIEXPORT jint JNICALL FN(VNowEchoDelaySet)(JNIEnv *env, jclass cls, jint delayMs)
{
    fprintf(stderr, "VNowEchoDelaySet(%d)\n", (int)delayMs);
    return 0;
}
