/*
 * Declares the Java side of the link to native code: integer event codes shared with native code,
 * static native entry points and plain field-only data classes. Every entry point except onCreate
 * takes the handle that onCreate returned. Java fills PlatformConfig once at creation and reuses
 * PlatformEvent, KeyEvent and MotionEvent objects for calls into native code. Native code reports
 * back with GameEvent objects delivered to a GameActivityListener. The numeric codes are the
 * contract with native code, so changing a value on only one side breaks the mapping.
 */
package net.ixlavo.game;

import android.app.Activity;
import android.view.Surface;

public class NativeWrapper {
    // GameEvent constants must be in sync with native code
    public static final int GAME_EVENT_INVALID = 0;

    // Platform request
    public static final int GAME_EVENT_REQUEST_CONSENT = 1;
    public static final int GAME_EVENT_SIMULATE_BACK_PRESSED = 2;
    public static final int GAME_EVENT_VIBRATE = 3;
    public static final int GAME_EVENT_TRANSITION = 4;
    public static final int GAME_EVENT_AD_REWARDED_REQUEST_DISPLAY = 5;
    public static final int GAME_EVENT_ADS_REQUEST_ENABLE = 6;
    public static final int GAME_EVENT_ADS_REQUEST_DISABLE = 7;
    public static final int GAME_EVENT_OPEN_URL = 8;
    public static final int GAME_EVENT_PLAY_MUSIC = 9;
    public static final int GAME_EVENT_STOP_MUSIC = 10;
    public static final int GAME_EVENT_TOAST_MESSAGE = 11;
    public static final int GAME_EVENT_TRACKING = 12;
    public static final int GAME_EVENT_REQUEST_STORE_REVIEW = 13;
    public static final int GAME_EVENT_SOUND_CALLBACK_START = 14;
    public static final int GAME_EVENT_SOUND_CALLBACK_STOP = 15;
    public static final int GAME_EVENT_REQUEST_TOGGLE_FBO = 16;
    public static final int GAME_EVENT_REQUEST_WEBVIEW_SHOW = 17;
    public static final int GAME_EVENT_REQUEST_WEBVIEW_HIDE = 18;
    public static final int GAME_EVENT_STARTED_RESPONSE = 19;

    // PlatformEvent constants
    public static final int PLATFORM_EVENT_INVALID = 0;
    public static final int PLATFORM_EVENT_BACK_PRESSED = 2;
    public static final int PLATFORM_EVENT_NOTIFY_TRANSITION_COMPLETED = 3;
    public static final int PLATFORM_EVENT_AD_REWARDED_AVAILABLE = 4;
    public static final int PLATFORM_EVENT_AD_REWARDED_COMPLETED = 5;
    public static final int PLATFORM_EVENT_REFRESH_RATE_CHANGED = 6;
    public static final int PLATFORM_EVENT_BANNER_HEIGHT_CHANGED = 7;
    public static final int PLATFORM_EVENT_REQUEST_GAME_START = 8;
    public static final int PLATFORM_EVENT_STORE_REVIEW_COMPLETED = 9;

    // Native lifecycle
    public static native long onCreate(Activity activity, PlatformConfig platformConfig);
    public static native void onDestroy(long nativeHandle);

    // Configuration
    public static native boolean dispatchConfigEvent(long nativeHandle, String key, String value);

    // Window events
    public static native void onStart(long nativeHandle);
    public static native void onStop(long nativeHandle);
    public static native void onPause(long nativeHandle);
    public static native void onResume(long nativeHandle);
    public static native void onWindowFocusChanged(long nativeHandle, boolean hasFocus);

    // Device events
    public static native boolean dispatchTouchEvent(long nativeHandle, MotionEvent motionEvent);
    public static native boolean dispatchKeyEvent(long nativeHandle, KeyEvent keyEvent);

    // Game events
    public static native void dispatchPlatformEvent(long nativeHandle, PlatformEvent platformEvent);

    // Surface events
    public static native void surfaceCreated(long nativeHandle, Surface surface);
    public static native void surfaceChanged(long nativeHandle, int format, int width, int height);
    public static native void surfaceDestroyed(long nativeHandle);

    // Event sent from native code to the activity
    public static class GameEvent {
        /**
         * Selects which fields matter. openUrlLink is read for OPEN_URL and WEBVIEW_SHOW, the
         * vibrate fields for VIBRATE, and webViewMarginTop for WEBVIEW_SHOW.
         */
        public int type;
        public String openUrlLink;
        public int vibrateDuration;
        public int vibrateAmplitude;
        public String playMusicFilePath;
        public String toastText;
        public String trackingString;
        public int webViewMarginTop;
        public int startedResponseAdInterstitialCapping;
        public int startedResponseadBannerDelay;
        public int startedResponseadInterstitialDelay;

        /**
         * Copies each field by hand instead of calling super.clone, so the class needs no
         * Cloneable. The String fields share their references, which is enough because strings
         * cannot change.
         */
        @Override
        public GameEvent clone() {
            NativeWrapper.GameEvent engineEvent = new NativeWrapper.GameEvent();
            engineEvent.type = type;
            engineEvent.openUrlLink = openUrlLink;
            engineEvent.vibrateAmplitude = vibrateAmplitude;
            engineEvent.vibrateDuration = vibrateDuration;
            engineEvent.playMusicFilePath = playMusicFilePath;
            engineEvent.toastText = toastText;
            engineEvent.trackingString = trackingString;
            engineEvent.webViewMarginTop = webViewMarginTop;
            engineEvent.startedResponseAdInterstitialCapping = startedResponseAdInterstitialCapping;
            engineEvent.startedResponseadBannerDelay = startedResponseadBannerDelay;
            engineEvent.startedResponseadInterstitialDelay = startedResponseadInterstitialDelay;
            return engineEvent;
        }
    }

    // Objects passed from Java to native code with no ownership for any object
    public static class PlatformEvent {
        /**
         * Selects which of the fields below native code should read. The instance is reused, so
         * the others can hold values from an earlier event.
         */
        public int type;
        // PLATFORM_EVENT_REFRESH_RATE_CHANGED:
        public float refreshRate;
        // PLATFORM_EVENT_BANNER_HEIGHT_CHANGED:
        public float bannerHeightInPx;
        // PLATFORM_EVENT_AD_REWARDED_COMPLETED:
        public boolean adRewardedCompletedSuccess;
    }

    // Configuration passed from Java to native code on creation
    public static class PlatformConfig {
        /**
         * In hertz, read from the default display when NativeHelper builds the config.
         */
        public float refreshRate;
        public int audioOutputSampleRate;
        /**
         * NativeHelper never leaves this at 0, and uses 1024 when the device reports no value.
         */
        public int audioOutputFramesPerBuffer;
        public String systemLang;
        public String filesDir;
        public String cacheDir;
        public boolean consentObtained;
        /**
         * Typed as Object, and NativeHelper stores the activity's AssetManager here.
         */
        public Object assetsManager;
    }

    public static class KeyEvent {
        public int action;
        public int keyCode;
        public int scanCode;
        /**
         * Zero when the key produced no character.
         */
        public int unicodeChar;
        public int metaState;
    }

    public static class MotionEvent {
        public int action;
        public int pointerCount;
        /**
         * Ten slots indexed by pointer index. Entries are only overwritten, never cleared, so a
         * slot keeps its last coordinates between events.
         */
        public int[] x = new int[10];
        public int[] y = new int[10];
    }

    /**
     * Implemented by LightGameActivity, which copies each event and handles it on the UI thread.
     */
    public interface GameActivityListener {
        void onGameEvent(GameEvent gameEvent);
    }
}
