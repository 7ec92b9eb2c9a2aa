/*
 * Stand-in for the TV-out device's libmtktvout_vw_jni.so: there is no TV-out device here, so
 * disableVideoMode prints the mode asked for on the JVM's System.err and reports success.
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT jboolean JNICALL
Java_com_mediatek_tvout_TvOutVw_disableVideoMode(JNIEnv *env, jobject self, jboolean enable)
{
    char line[64];
    snprintf(line, sizeof line, "TvOutVw stand-in: disableVideoMode(%s)", enable ? "true" : "false");
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jobject err = (*env)->GetStaticObjectField(env, system,
            (*env)->GetStaticFieldID(env, system, "err", "Ljava/io/PrintStream;"));
    jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, err),
            "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, err, println, (*env)->NewStringUTF(env, line));
    return JNI_TRUE;
}
