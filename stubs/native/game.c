/*
 * Stand-in for the native game library (libgame.so). The real engine and game logic are C++ and
 * are not part of this project. Each JNI entry point the Java side calls is answered here: the
 * call is reported through android.util.Log under the tag "GSNative" as "name(arg, ...)", so a run
 * shows what the game would have been told. The few functions that answer return values set here.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define TAG "GSNative"
#define GAME_BUNDLE_ID "com.sylelor.game"
#define GAME_NUMBER 1
#define IS_CONTAINER 0

static void report(JNIEnv *env, const char *message) {
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, TAG);
    jstring text = (*env)->NewStringUTF(env, message);
    (*env)->CallStaticIntMethod(env, log, info, tag, text);
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, log);
}

/* Reports name(a) or name(a, b); a NULL argument is left out. */
static void report_strings(JNIEnv *env, const char *name, jstring a, jstring b) {
    const char *ca = a ? (*env)->GetStringUTFChars(env, a, NULL) : NULL;
    const char *cb = b ? (*env)->GetStringUTFChars(env, b, NULL) : NULL;
    size_t size = strlen(name) + (ca ? strlen(ca) : 0) + (cb ? strlen(cb) : 0) + 8;
    char buffer[size];
    snprintf(buffer, size, "%s(%s%s%s)", name, ca ? ca : "", cb ? ", " : "", cb ? cb : "");
    report(env, buffer);
    if (ca) (*env)->ReleaseStringUTFChars(env, a, ca);
    if (cb) (*env)->ReleaseStringUTFChars(env, b, cb);
}

/* com.sylelor.GSNativeMethod */
JNIEXPORT void JNICALL Java_com_sylelor_GSNativeMethod_postNotificationMessage(JNIEnv *env, jclass c, jstring message) {
    report_strings(env, "postNotificationMessage", message, NULL);
}

JNIEXPORT void JNICALL Java_com_sylelor_GSNativeMethod_postNotificationMessageWithValue(JNIEnv *env, jclass c, jstring message, jstring value) {
    report_strings(env, "postNotificationMessageWithValue", message, value);
}

JNIEXPORT void JNICALL Java_com_sylelor_GSNativeMethod_webViewParseSylelorScheme(JNIEnv *env, jclass c, jstring url) {
    report_strings(env, "webViewParseSylelorScheme", url, NULL);
}

JNIEXPORT void JNICALL Java_com_sylelor_GSNativeMethod_sendSocketString(JNIEnv *env, jclass c, jstring string) {
    report_strings(env, "sendSocketString", string, NULL);
}

JNIEXPORT jstring JNICALL Java_com_sylelor_GSNativeMethod_getNativeLocalizedString(JNIEnv *env, jclass c, jstring string) {
    return string;
}

/* com.sylelor.activity.GSJSNativeMethod */
JNIEXPORT void JNICALL Java_com_sylelor_activity_GSJSNativeMethod_postNotificationMessage(JNIEnv *env, jclass c, jstring message) {
    report_strings(env, "postNotificationMessage", message, NULL);
}

/* com.sylelor.GSWebView */
JNIEXPORT void JNICALL Java_com_sylelor_GSWebView_closeButtonClicked(JNIEnv *env, jclass c) {
    report(env, "closeButtonClicked()");
}

/* com.sylelor.GSDeviceInfo */
JNIEXPORT jstring JNICALL Java_com_sylelor_GSDeviceInfo_getGameBundleID(JNIEnv *env, jclass c) {
    return (*env)->NewStringUTF(env, GAME_BUNDLE_ID);
}

JNIEXPORT void JNICALL Java_com_sylelor_GSDeviceInfo_clearNotifyID(JNIEnv *env, jclass c) {
    report(env, "clearNotifyID()");
}

JNIEXPORT jint JNICALL Java_com_sylelor_GSDeviceInfo_getNativeIsContainer(JNIEnv *env, jclass c) {
    return IS_CONTAINER;
}

JNIEXPORT jint JNICALL Java_com_sylelor_GSDeviceInfo_getNativeGameNumber(JNIEnv *env, jclass c) {
    return GAME_NUMBER;
}

/* com.sylelor.GSPickers */
JNIEXPORT void JNICALL Java_com_sylelor_GSPickers_checkPermission(JNIEnv *env, jclass c, jboolean havePermission, jobject context) {
    report(env, havePermission ? "checkPermission(true)" : "checkPermission(false)");
}

JNIEXPORT void JNICALL Java_com_sylelor_GSPickers_datePickerChange(JNIEnv *env, jclass c, jstring date) {
    report_strings(env, "datePickerChange", date, NULL);
}

JNIEXPORT void JNICALL Java_com_sylelor_GSPickers_countryChange(JNIEnv *env, jclass c, jstring country) {
    report_strings(env, "countryChange", country, NULL);
}

JNIEXPORT void JNICALL Java_com_sylelor_GSPickers_setPlayerPhotoImageData(JNIEnv *env, jclass c, jbyteArray bytes, jint length) {
    char buffer[64];
    snprintf(buffer, sizeof buffer, "setPlayerPhotoImageData(%d, %d)", (int) (*env)->GetArrayLength(env, bytes), (int) length);
    report(env, buffer);
}

JNIEXPORT void JNICALL Java_com_sylelor_GSPickers_setPlayerPhotoBase64String(JNIEnv *env, jclass c, jstring base64String) {
    report_strings(env, "setPlayerPhotoBase64String", base64String, NULL);
}
