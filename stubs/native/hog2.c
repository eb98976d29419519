/*
 * Stand-in for the game engine's native library "hog2" (Cocos2d-x C++ side), which is not part of
 * this repository. It receives what MainActivity.callCocosFunction hands to the engine and writes
 * each message to the Android log under the tag "hog2" as "<name> <k=v|k=v>", so that a run or a
 * test can read what the engine was told.
 */
#include <jni.h>

JNIEXPORT void JNICALL Java_com_torbero_hogmysterysociety_MainActivity_receiveMessageFromJava(
        JNIEnv *env, jobject self, jstring key, jstring value) {
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jclass stringClass = (*env)->FindClass(env, "java/lang/String");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jmethodID concat = (*env)->GetMethodID(env, stringClass, "concat", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring empty = (*env)->NewStringUTF(env, "");
    jstring name = key != NULL ? key : (*env)->NewStringUTF(env, "null");
    jstring message = (*env)->CallObjectMethod(env, name, concat, (*env)->NewStringUTF(env, " "));
    message = (*env)->CallObjectMethod(env, message, concat, value != NULL ? value : empty);
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "hog2"), message);
}
