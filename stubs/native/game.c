/*
 * Stand-in for the game's native side (the cocos2d-x C++ game is not part of this project).
 * It implements PlatformGlue.onAdEvent and logs each ad event through android.util.Log
 * under the tag "Game", as "onAdEvent adType=<type> event=<event> reason=<reason>".
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT void JNICALL Java_org_cocos2dx_cpp_PlatformGlue_onAdEvent(JNIEnv *env, jclass clazz,
        jint adType, jint event, jstring reason) {
    const char *text = reason ? (*env)->GetStringUTFChars(env, reason, NULL) : NULL;
    char line[512];
    snprintf(line, sizeof line, "onAdEvent adType=%d event=%d reason=%s", adType, event, text ? text : "");
    if (text)
        (*env)->ReleaseStringUTFChars(env, reason, text);

    jclass log = (*env)->FindClass(env, "android/util/Log");
    if (log == NULL)
        return;
    jmethodID v = (*env)->GetStaticMethodID(env, log, "v", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, v, (*env)->NewStringUTF(env, "Game"), (*env)->NewStringUTF(env, line));
}
