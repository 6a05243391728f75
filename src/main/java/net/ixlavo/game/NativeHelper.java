/*
 * Connects an activity's window, its SurfaceView and several system services to the native engine.
 * onCreate must run first. It turns on immersive mode, registers the surface and display
 * callbacks, and builds a PlatformConfig from file paths, language, audio and refresh-rate values.
 * It then creates the native side and keeps its handle in nativeHandle, and onDestroy undoes the
 * registrations before destroying that side. In between, surface callbacks, key and touch input,
 * back presses and refresh-rate changes are packed into reused NativeWrapper objects and sent with
 * the handle. onGameEvent carries out vibration, link and WebView requests from native code, and
 * parseTrackingEventString is a standalone parser for tracking strings.
 */
package net.ixlavo.game;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.util.Pair;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.Locale;
import java.util.Scanner;

public class NativeHelper implements SurfaceHolder.Callback, DisplayManager.DisplayListener {
    private static final String TAG = "Game/NativeHelper";

    // Helper objects
    private Activity                        mActivity;
    private InputMethodManager              mInputMethodManager;
    private WebView                         mWebView;
    /**
     * One LayoutParams instance is kept, and its top margin is rewritten on each WebView show
     * request.
     */
    private FrameLayout.LayoutParams        mWebViewLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    private SurfaceView                     mView;
    private Vibrator                        mVibrator;
    private AudioManager                    mAudioManager;
    private DisplayManager                  mDisplayManager;
    /**
     * Created in onCreate, so it posts to the looper of the thread that called onCreate. Each
     * visibility change removes earlier callbacks first, so it holds at most one pending restore.
     */
    private Handler                         mResetSystemUIFlags;

    // Native objects
    public long                             nativeHandle;
    // Cache events only usable in native code thread
    private final NativeWrapper.KeyEvent    mKeyEvent = new NativeWrapper.KeyEvent();
    private final NativeWrapper.MotionEvent mMotionEvent = new NativeWrapper.MotionEvent();
    /**
     * The activity's own PlatformEvent instance, so writes made here and in LightGameActivity
     * overwrite each other's fields.
     */
    private NativeWrapper.PlatformEvent     mPlatformEvent;

    public void onCreate(Activity activity, SurfaceView sv, NativeWrapper.PlatformEvent platformEvent, boolean consentObtained) {
        mActivity = activity;
        mView = sv;
        mPlatformEvent = platformEvent;

        // Keep screen on and hide the navigation bar
        mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mActivity.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        );

        // Reset system UI whenever it's changed (unhide)
        mResetSystemUIFlags = new Handler();
        mActivity.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // The whole visibility value must equal exactly these two flags, and any other
                // value schedules a restore. For example, if the user swipes the navigation bar
                // into view at t=0 and again at t=1000 ms, the first restore is removed and one
                // restore runs at t=4000 ms.
                if (visibility != (View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)) {
                    mResetSystemUIFlags.removeCallbacksAndMessages(null);
                    mResetSystemUIFlags.postDelayed(() -> mActivity.getWindow().getDecorView().setSystemUiVisibility(
                                View.SYSTEM_UI_FLAG_IMMERSIVE
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            ), 3000);
                }
            }
        });

        // Platform objects
        mView.getHolder().addCallback(this);
        mInputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        mVibrator = (Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE);
        mAudioManager = (AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);
        mDisplayManager = (DisplayManager)activity.getSystemService(Context.DISPLAY_SERVICE);

        // Platform configuration passed to native code
        NativeWrapper.PlatformConfig platformConfig = new NativeWrapper.PlatformConfig();
        platformConfig.filesDir = mActivity.getApplicationContext().getFilesDir().getAbsolutePath();
        platformConfig.cacheDir = mActivity.getApplicationContext().getCacheDir().getAbsolutePath();

        // Locale info
        platformConfig.systemLang = Locale.getDefault().getISO3Language();

        // Audio info
        platformConfig.audioOutputSampleRate = 44100;
        // A reported value of 0, or none (null), is replaced with 1024, so native code never
        // receives 0 frames per buffer.
        String framesPerBuffer = mAudioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
        // The property is a decimal string, for example "192" gives 192 frames.
        platformConfig.audioOutputFramesPerBuffer = framesPerBuffer == null ? 0 : Integer.parseInt(framesPerBuffer);
        if (platformConfig.audioOutputFramesPerBuffer == 0) { // Ensure 0 is an invalid value
            platformConfig.audioOutputFramesPerBuffer = 1024;
        }

        // Display info: obtain refresh rate and subscribe to future display changes
        WindowManager wm = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // The first rate is taken from the default display as reported. Later updates in
        // onDisplayChanged come from the view's display and pass through validateRefreshRate.
        platformConfig.refreshRate = display.getRefreshRate();
        Log.v(TAG, "platformConfig.refreshRate = " + platformConfig.refreshRate);
        // With a null handler, callbacks are queued to this thread's looper, so none can run
        // before nativeHandle is assigned further down in this method.
        mDisplayManager.registerDisplayListener(this, null);
        // Consent
        platformConfig.consentObtained = consentObtained;
        platformConfig.assetsManager = mActivity.getAssets();
        // Native lifecycle
        nativeHandle = NativeWrapper.onCreate(activity, platformConfig);
        Log.v(TAG, "nativeHandle = " + nativeHandle);

        // WebView
        mWebView = new WebView(mActivity);
        mWebView.setWebViewClient(new WebViewClient() {
                      @Override
                      public void onPageFinished(WebView view, String url) {
                          // WebView page is loaded in background, once fully
                          // loaded, it's time to show it
                          mWebView.setVisibility(View.VISIBLE);
                          mWebView.bringToFront();
                      }
                      @Override
                      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                          // Links followed inside the page open in an external app, and returning
                          // true keeps the WebView from loading them itself.
                          Intent showIntent = new Intent(Intent.ACTION_VIEW, request.getUrl());
                          view.getContext().startActivity(showIntent);
                          return true;
                      }
                  }
        );
        // Stays hidden until onPageFinished, and each show request sets it back to INVISIBLE
        // before loading.
        mWebView.setVisibility(View.INVISIBLE);
    }

    /**
     * Listener and surface callback are removed before the native side is destroyed, so no
     * callback reaches a destroyed handle. A pending system UI restore is dropped and the WebView
     * is destroyed, so neither keeps the activity.
     */
    public void onDestroy() {
        mDisplayManager.unregisterDisplayListener(this);
        mView.getHolder().removeCallback(this);
        mResetSystemUIFlags.removeCallbacksAndMessages(null);
        mWebView.destroy();
        NativeWrapper.onDestroy(nativeHandle);
        // From here getNativeHandle in the activity returns 0.
        nativeHandle = 0;
    }

    // DisplayManager.DisplayListener
    @Override
    public void onDisplayAdded(int displayId) {
    }

    @Override
    public void onDisplayRemoved(int displayId) {
    }

    @Override
    public void onDisplayChanged(int displayId) {
        // Notify native code when the refresh rate of our display changes
        if (mView != null && mView.getDisplay() != null && displayId == mView.getDisplay().getDisplayId()) {
            mPlatformEvent.type = NativeWrapper.PLATFORM_EVENT_REFRESH_RATE_CHANGED;
            mPlatformEvent.refreshRate = validateRefreshRate(mView.getDisplay().getRefreshRate());
            NativeWrapper.dispatchPlatformEvent(nativeHandle, mPlatformEvent);
        }
    }

    // Fall back to 60Hz when the reported refresh rate is invalid
    private float validateRefreshRate(float refreshRate) {
        // For example, 0 and 0.5 both become 60, while 59.94 passes through unchanged.
        return refreshRate < 1 ? 60 : refreshRate;
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        int action = event.getAction();
        // Stays 0 for key-up events and for keys that produce no character, since getUnicodeChar
        // returns 0 for those. A dead key yields a value with KeyCharacterMap.COMBINING_ACCENT
        // set, which is passed on unchanged.
        int unicodeChar = 0;
        // Textual input needed by application
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            unicodeChar = event.getUnicodeChar(event.getMetaState());
        }
        else if (event.getAction() == KeyEvent.ACTION_MULTIPLE && keyCode == KeyEvent.KEYCODE_UNKNOWN) {
            // ACTION_MULTIPLE with KEYCODE_UNKNOWN carries a whole string of characters, and only
            // its first char is sent.
            String eventText = event.getCharacters();
            unicodeChar = eventText.charAt(0);
        }

        // Key event
        mKeyEvent.action = action;
        mKeyEvent.keyCode = keyCode;
        mKeyEvent.scanCode = event.getScanCode();
        mKeyEvent.unicodeChar = unicodeChar;
        mKeyEvent.metaState = event.getMetaState();

        // Notify right now
        return NativeWrapper.dispatchKeyEvent(nativeHandle, mKeyEvent);
    }

    public boolean dispatchTouchEvent(MotionEvent event) {
        int index = event.getActionIndex();

        final int X = (int)event.getRawX();
        final int Y = (int)event.getRawY();
        // This is the raw getAction value, so ACTION_POINTER_DOWN and ACTION_POINTER_UP still
        // carry the pointer index in their upper bits.
        int action = event.getAction();

        // Convert to View coordinates
        int[] location = {0, 0};
        mView.getLocationOnScreen(location);
        // setLocation shifts every pointer by the delta that moves pointer 0 to its raw position
        // minus the view's screen origin, so getX(index) below is in view coordinates. For
        // example, with the view at screen (0, 63) and pointer 0 at raw (100, 500), pointer 0
        // becomes (100, 437). The caller's MotionEvent is changed in place.
        event.setLocation(X - location[0], Y - location[1]);

        // Store touch info in engine data structures
        mMotionEvent.action = action;
        // Slots are indexed by pointer index, and pointerCount tells native code how many of them
        // the current gesture uses.
        mMotionEvent.pointerCount = event.getPointerCount();
        // Do not reset, instead we support tap-hold of multiple fingers, so
        // coordinates must always be kept
        mMotionEvent.x[index] = (int)(event.getX(index));
        mMotionEvent.y[index] = (int)(event.getY(index));

        // Notify right now
        return NativeWrapper.dispatchTouchEvent(nativeHandle, mMotionEvent);
    }

    public void onBackPressed() {
        mPlatformEvent.type = NativeWrapper.PLATFORM_EVENT_BACK_PRESSED;
        NativeWrapper.dispatchPlatformEvent(nativeHandle, mPlatformEvent);
    }

    public void showSoftInput() {
        mInputMethodManager.showSoftInput(mActivity.getWindow().getDecorView(), InputMethodManager.SHOW_IMPLICIT);
    }

    public void hideSoftInput() {
        mInputMethodManager.hideSoftInputFromWindow(mView.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    public void vibrate(NativeWrapper.GameEvent event) {
        if (!mVibrator.hasVibrator()) {
            return;
        }
        if (Build.VERSION.SDK_INT >= 29) {
            // The amplitude must be 1 to 255 or VibrationEffect.DEFAULT_AMPLITUDE (-1), otherwise
            // createOneShot throws IllegalArgumentException.
            mVibrator.vibrate(VibrationEffect.createOneShot(event.vibrateDuration, event.vibrateAmplitude));
        }
        else {
            // Without amplitude control, strength is traded for length. For example, 100 ms at
            // amplitude 128 gives (int)(100 * 128 / 255.0f) = 50 ms.
            mVibrator.vibrate((int)(event.vibrateDuration * event.vibrateAmplitude / 255.0f));
        }
    }

    // SurfaceHolder delegation
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Each surface callback is forwarded unchanged with the handle, and sizes arrive in
        // pixels.
        NativeWrapper.surfaceCreated(nativeHandle, holder.getSurface());
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        NativeWrapper.surfaceChanged(nativeHandle, format, width, height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        NativeWrapper.surfaceDestroyed(nativeHandle);
    }

    // GameEvent item processing
    public static Pair<String, Bundle> parseTrackingEventString(String trackingString) {
        // Splits on any run of colons, slashes or whitespace. The first token is the event name,
        // followed by type, key and value triples. For example,
        // "level_end:int:score:42/string:mode:hard" gives name "level_end" and a Bundle with
        // score=42 and mode="hard". Because of these delimiters, string values cannot contain
        // spaces, colons or slashes. An empty input or a missing value throws
        // NoSuchElementException, and a non-numeric number throws InputMismatchException.
        Bundle trackingBundle = new Bundle();
        String eventName;
        Scanner scanner = new Scanner(trackingString);
        // Add regexp for spaces, slashes, etc
        scanner.useDelimiter("[:/\\s]+");
        // Numbers are written with a dot as the decimal separator, whatever the device's locale
        scanner.useLocale(Locale.ROOT);
        eventName = scanner.next();
        while (scanner.hasNext()) {
            String type = scanner.next();
            switch (type) {
            case "int":
                trackingBundle.putInt(scanner.next(), scanner.nextInt());
                break;
            case "long":
                trackingBundle.putLong(scanner.next(), scanner.nextLong());
                break;
            case "float":
                trackingBundle.putFloat(scanner.next(), scanner.nextFloat());
                break;
            case "double":
                // Read as float, stored as double
                trackingBundle.putDouble(scanner.next(), scanner.nextFloat());
                break;
            case "string":
                trackingBundle.putString(scanner.next(), scanner.next());
                break;
            default:
                // Only the type token is consumed here, so the key and value that follow an
                // unknown type are then read as type tags themselves.
                Log.w(TAG, "Cannot parse type '" + type + "'");
                break;
            }
        }
        return new Pair<>(eventName, trackingBundle);
    }

    /**
     * Called on the UI thread from LightGameActivity, and any type without a case here, for
     * example music, toast or tracking, is ignored.
     */
    public void onGameEvent(NativeWrapper.GameEvent gameEvent) {
        switch (gameEvent.type) {
        case NativeWrapper.GAME_EVENT_VIBRATE:
            vibrate(gameEvent);
            break;

        case NativeWrapper.GAME_EVENT_SIMULATE_BACK_PRESSED:
            // Native code first receives a back event through onBackPressed, and then the activity
            // is finished regardless of how native code reacted.
            mActivity.onBackPressed();
            mActivity.finish();
            break;

        case NativeWrapper.GAME_EVENT_OPEN_URL:
            // Open the link in an external viewer
            mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(gameEvent.openUrlLink)));
            break;

        case NativeWrapper.GAME_EVENT_REQUEST_WEBVIEW_SHOW:
            Log.v(TAG, "Webview GAME_EVENT_REQUEST_WEBVIEW_SHOW " + gameEvent.webViewMarginTop + " " + gameEvent.openUrlLink);

            // Show WebView (attach the cached WebView)
            mWebViewLayoutParams.setMargins(0, gameEvent.webViewMarginTop, 0, 0);
            // addContentView attaches the same cached WebView each time. A hide request must
            // therefore come between two show requests, or the WebView still has a parent and
            // adding it throws IllegalStateException.
            mActivity.addContentView(mWebView, mWebViewLayoutParams);
            mWebView.setVisibility(View.INVISIBLE);
            if (gameEvent.openUrlLink.startsWith("http")) {
                mWebView.loadUrl(gameEvent.openUrlLink);
            }
            else {
                mWebView.loadUrl("file:///android_asset/" + gameEvent.openUrlLink);
            }

            break;

        case NativeWrapper.GAME_EVENT_REQUEST_WEBVIEW_HIDE:
            Log.v(TAG, "Webview GAME_EVENT_REQUEST_WEBVIEW_HIDE");
            // The WebView is detached but not destroyed, so the next show request can attach it
            // again.
            if (mWebView.getParent() != null && mWebView.getParent() instanceof ViewGroup) {
                ((ViewGroup) mWebView.getParent()).removeView(mWebView);
            }
            break;

        default:
            break;
        }
    }
}
