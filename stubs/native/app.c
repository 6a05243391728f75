/*
 * Stand-in for the native game library "app" (the game engine itself is not part of this project).
 * It implements every native method of net.ixlavo.game.NativeWrapper, logs each call with its values
 * through android.util.Log under the tag "NativeApp", keeps the ad settings pushed as config events,
 * and answers the game-start request with a STARTED_RESPONSE game event, as the game does.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define TAG "NativeApp"
#define GAME_EVENT_STARTED_RESPONSE 19
#define PLATFORM_EVENT_AD_REWARDED_COMPLETED 5
#define PLATFORM_EVENT_REFRESH_RATE_CHANGED 6
#define PLATFORM_EVENT_BANNER_HEIGHT_CHANGED 7
#define PLATFORM_EVENT_REQUEST_GAME_START 8

/* What one nativeHandle points to. */
typedef struct {
    jobject activity;
    int adBannerDelay;
    int adInterstitialDelay;
    int adInterstitialCapping;
} Game;

static void logMessage(JNIEnv *env, const char *format, ...) {
    char message[1024];
    va_list args;
    va_start(args, format);
    vsnprintf(message, sizeof message, format, args);
    va_end(args);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, TAG), (*env)->NewStringUTF(env, message));
}

static jfieldID field(JNIEnv *env, jobject object, const char *name, const char *signature) {
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, object), name, signature);
}

static jint intField(JNIEnv *env, jobject object, const char *name) {
    return (*env)->GetIntField(env, object, field(env, object, name, "I"));
}

static jfloat floatField(JNIEnv *env, jobject object, const char *name) {
    return (*env)->GetFloatField(env, object, field(env, object, name, "F"));
}

static jboolean booleanField(JNIEnv *env, jobject object, const char *name) {
    return (*env)->GetBooleanField(env, object, field(env, object, name, "Z"));
}

static void copyString(JNIEnv *env, jstring string, char *buffer, size_t size) {
    if (string == NULL) {
        snprintf(buffer, size, "null");
        return;
    }
    const char *chars = (*env)->GetStringUTFChars(env, string, NULL);
    snprintf(buffer, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, string, chars);
}

static void stringField(JNIEnv *env, jobject object, const char *name, char *buffer, size_t size) {
    copyString(env, (*env)->GetObjectField(env, object, field(env, object, name, "Ljava/lang/String;")), buffer, size);
}

JNIEXPORT jlong JNICALL Java_net_ixlavo_game_NativeWrapper_onCreate(JNIEnv *env, jclass clazz, jobject activity, jobject config) {
    char lang[16], filesDir[256], cacheDir[256];
    stringField(env, config, "systemLang", lang, sizeof lang);
    stringField(env, config, "filesDir", filesDir, sizeof filesDir);
    stringField(env, config, "cacheDir", cacheDir, sizeof cacheDir);
    Game *game = calloc(1, sizeof(Game));
    game->activity = (*env)->NewGlobalRef(env, activity);
    logMessage(env, "onCreate refreshRate=%.2f audioOutputSampleRate=%d audioOutputFramesPerBuffer=%d systemLang=%s "
               "filesDir=%s cacheDir=%s consentObtained=%d",
               floatField(env, config, "refreshRate"), intField(env, config, "audioOutputSampleRate"),
               intField(env, config, "audioOutputFramesPerBuffer"), lang, filesDir, cacheDir,
               booleanField(env, config, "consentObtained"));
    return (jlong) (intptr_t) game;
}

JNIEXPORT void JNICALL Java_net_ixlavo_game_NativeWrapper_onDestroy(JNIEnv *env, jclass clazz, jlong handle) {
    logMessage(env, "onDestroy");
    Game *game = (Game *) (intptr_t) handle;
    if (game != NULL) {
        (*env)->DeleteGlobalRef(env, game->activity);
        free(game);
    }
}

JNIEXPORT jboolean JNICALL Java_net_ixlavo_game_NativeWrapper_dispatchConfigEvent(JNIEnv *env, jclass clazz, jlong handle, jstring key, jstring value) {
    char keyChars[256], valueChars[256];
    copyString(env, key, keyChars, sizeof keyChars);
    copyString(env, value, valueChars, sizeof valueChars);
    logMessage(env, "dispatchConfigEvent %s=%s", keyChars, valueChars);
    Game *game = (Game *) (intptr_t) handle;
    if (game != NULL) {
        if (strcmp(keyChars, "ad_banner_delay") == 0) {
            game->adBannerDelay = atoi(valueChars);
        } else if (strcmp(keyChars, "ad_interstitial_delay") == 0) {
            game->adInterstitialDelay = atoi(valueChars);
        } else if (strcmp(keyChars, "ad_interstitial_capping") == 0) {
            game->adInterstitialCapping = atoi(valueChars);
        }
    }
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_net_ixlavo_game_NativeWrapper_onStart(JNIEnv *env, jclass clazz, jlong handle) {
    logMessage(env, "onStart");
}

JNIEXPORT void JNICALL Java_net_ixlavo_game_NativeWrapper_onStop(JNIEnv *env, jclass clazz, jlong handle) {
    logMessage(env, "onStop");
}

JNIEXPORT void JNICALL Java_net_ixlavo_game_NativeWrapper_onPause(JNIEnv *env, jclass clazz, jlong handle) {
    logMessage(env, "onPause");
}

JNIEXPORT void JNICALL Java_net_ixlavo_game_NativeWrapper_onResume(JNIEnv *env, jclass clazz, jlong handle) {
    logMessage(env, "onResume");
}

JNIEXPORT void JNICALL Java_net_ixlavo_game_NativeWrapper_onWindowFocusChanged(JNIEnv *env, jclass clazz, jlong handle, jboolean hasFocus) {
    logMessage(env, "onWindowFocusChanged hasFocus=%d", hasFocus);
}

JNIEXPORT jboolean JNICALL Java_net_ixlavo_game_NativeWrapper_dispatchTouchEvent(JNIEnv *env, jclass clazz, jlong handle, jobject motionEvent) {
    jint pointerCount = intField(env, motionEvent, "pointerCount");
    jint x[10] = {0}, y[10] = {0};
    jsize slots = pointerCount < 10 ? pointerCount : 10;
    (*env)->GetIntArrayRegion(env, (*env)->GetObjectField(env, motionEvent, field(env, motionEvent, "x", "[I")), 0, slots, x);
    (*env)->GetIntArrayRegion(env, (*env)->GetObjectField(env, motionEvent, field(env, motionEvent, "y", "[I")), 0, slots, y);
    char points[256] = "";
    for (int i = 0; i < slots; i++) {
        snprintf(points + strlen(points), sizeof points - strlen(points), " (%d,%d)", x[i], y[i]);
    }
    logMessage(env, "dispatchTouchEvent action=%d pointerCount=%d%s", intField(env, motionEvent, "action"), pointerCount, points);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_net_ixlavo_game_NativeWrapper_dispatchKeyEvent(JNIEnv *env, jclass clazz, jlong handle, jobject keyEvent) {
    logMessage(env, "dispatchKeyEvent action=%d keyCode=%d unicodeChar=%d", intField(env, keyEvent, "action"),
               intField(env, keyEvent, "keyCode"), intField(env, keyEvent, "unicodeChar"));
    return JNI_TRUE;
}

/* Answers the game-start request the way the game does: a STARTED_RESPONSE with the ad settings. */
static void answerGameStart(JNIEnv *env, Game *game) {
    jclass eventClass = (*env)->FindClass(env, "net/ixlavo/game/NativeWrapper$GameEvent");
    jobject event = (*env)->NewObject(env, eventClass, (*env)->GetMethodID(env, eventClass, "<init>", "()V"));
    (*env)->SetIntField(env, event, field(env, event, "type", "I"), GAME_EVENT_STARTED_RESPONSE);
    (*env)->SetIntField(env, event, field(env, event, "startedResponseadBannerDelay", "I"), game->adBannerDelay);
    (*env)->SetIntField(env, event, field(env, event, "startedResponseadInterstitialDelay", "I"), game->adInterstitialDelay);
    (*env)->SetIntField(env, event, field(env, event, "startedResponseAdInterstitialCapping", "I"), game->adInterstitialCapping);
    logMessage(env, "onGameEvent type=%d adBannerDelay=%d adInterstitialDelay=%d adInterstitialCapping=%d",
               GAME_EVENT_STARTED_RESPONSE, game->adBannerDelay, game->adInterstitialDelay, game->adInterstitialCapping);
    jmethodID onGameEvent = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, game->activity), "onGameEvent",
                                                "(Lnet/ixlavo/game/NativeWrapper$GameEvent;)V");
    (*env)->CallVoidMethod(env, game->activity, onGameEvent, event);
}

JNIEXPORT void JNICALL Java_net_ixlavo_game_NativeWrapper_dispatchPlatformEvent(JNIEnv *env, jclass clazz, jlong handle, jobject platformEvent) {
    jint type = intField(env, platformEvent, "type");
    switch (type) {
    case PLATFORM_EVENT_AD_REWARDED_COMPLETED:
        logMessage(env, "dispatchPlatformEvent type=%d adRewardedCompletedSuccess=%d", type,
                   booleanField(env, platformEvent, "adRewardedCompletedSuccess"));
        break;
    case PLATFORM_EVENT_REFRESH_RATE_CHANGED:
        logMessage(env, "dispatchPlatformEvent type=%d refreshRate=%.2f", type, floatField(env, platformEvent, "refreshRate"));
        break;
    case PLATFORM_EVENT_BANNER_HEIGHT_CHANGED:
        logMessage(env, "dispatchPlatformEvent type=%d bannerHeightInPx=%.2f", type, floatField(env, platformEvent, "bannerHeightInPx"));
        break;
    default:
        logMessage(env, "dispatchPlatformEvent type=%d", type);
        break;
    }
    Game *game = (Game *) (intptr_t) handle;
    if (type == PLATFORM_EVENT_REQUEST_GAME_START && game != NULL) {
        answerGameStart(env, game);
    }
}

JNIEXPORT void JNICALL Java_net_ixlavo_game_NativeWrapper_surfaceCreated(JNIEnv *env, jclass clazz, jlong handle, jobject surface) {
    logMessage(env, "surfaceCreated");
}

JNIEXPORT void JNICALL Java_net_ixlavo_game_NativeWrapper_surfaceChanged(JNIEnv *env, jclass clazz, jlong handle, jint format, jint width, jint height) {
    logMessage(env, "surfaceChanged format=%d width=%d height=%d", format, width, height);
}

JNIEXPORT void JNICALL Java_net_ixlavo_game_NativeWrapper_surfaceDestroyed(JNIEnv *env, jclass clazz, jlong handle) {
    logMessage(env, "surfaceDestroyed");
}
