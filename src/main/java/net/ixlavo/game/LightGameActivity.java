/*
 * Hosts the native game in one full-window SurfaceView. onCreate hands the view and a shared
 * PlatformEvent to NativeHelper, which creates the native side and keeps its handle, and every
 * lifecycle, focus and input callback is then forwarded with that handle. Native code answers
 * through onGameEvent, and a copy of the event is handled on the UI thread. Transition,
 * rewarded-ad and store-review requests get a platform event in reply at once, and any other type
 * goes to NativeHelper.
 */
package net.ixlavo.game;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.widget.Toast;

public class LightGameActivity extends Activity implements NativeWrapper.GameActivityListener {
    private static final String TAG = "Game";

    private final NativeHelper mHelper = new NativeHelper();
    /**
     * The same instance is given to NativeHelper in onCreate and reused for every dispatch from
     * both classes. Only type is set here, so the other fields keep whatever an earlier dispatch
     * left in them.
     */
    private final NativeWrapper.PlatformEvent mPlatformEvent = new NativeWrapper.PlatformEvent();

    static {
        // Runs once when the class loads, so the native methods of NativeWrapper are bound before
        // onCreate calls any of them.
        System.loadLibrary("app");
    }

    /**
     * Zero until mHelper.onCreate has created the native side, and zero again after
     * mHelper.onDestroy.
     */
    private long getNativeHandle() {
        return mHelper.nativeHandle;
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "----------------------------------------------------------------");
        super.onCreate(savedInstanceState);

        SurfaceView view = new SurfaceView(this);
        setContentView(view);

        // Consent is not obtained at startup
        mHelper.onCreate(this, view, mPlatformEvent, false);

        // Force portrait orientation on small and normal screens
        int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // Size classes run from undefined (0) through small and normal to large and xlarge, so a
        // screen whose size is undefined is also locked to portrait.
        if (screenSize < Configuration.SCREENLAYOUT_SIZE_LARGE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Request game start and report a rewarded ad as available
        mPlatformEvent.type = NativeWrapper.PLATFORM_EVENT_REQUEST_GAME_START;
        // These dispatches must come after mHelper.onCreate, because that call is where the handle
        // they pass is obtained.
        NativeWrapper.dispatchPlatformEvent(getNativeHandle(), mPlatformEvent);
        mPlatformEvent.type = NativeWrapper.PLATFORM_EVENT_AD_REWARDED_AVAILABLE;
        NativeWrapper.dispatchPlatformEvent(getNativeHandle(), mPlatformEvent);
    }

    @Override
    protected void onDestroy() {
        mHelper.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        NativeWrapper.onStart(getNativeHandle());
    }

    @Override
    protected void onStop() {
        super.onStop();
        NativeWrapper.onStop(getNativeHandle());
    }

    @Override
    protected void onPause() {
        super.onPause();
        NativeWrapper.onPause(getNativeHandle());
    }

    @Override
    protected void onResume() {
        super.onResume();
        NativeWrapper.onResume(getNativeHandle());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        NativeWrapper.onWindowFocusChanged(getNativeHandle(), hasFocus);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Native code sees a key only when the activity's own dispatch, views included, returns
        // false. Native code's result is then what this method returns.
        if (super.dispatchKeyEvent(event)) {
            return true;
        } else {
            return mHelper.dispatchKeyEvent(event);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (super.dispatchTouchEvent(event)) {
            return true;
        } else {
            return mHelper.dispatchTouchEvent(event);
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so Back does not finish the activity. Native code
        // receives PLATFORM_EVENT_BACK_PRESSED and decides what happens.
        mHelper.onBackPressed();
    }

    @Override
    public void onGameEvent(NativeWrapper.GameEvent gameEvent) {
        // The runnable runs later on the UI thread, so it reads a copy taken now rather than the
        // passed object, whose fields could change before then.
        final NativeWrapper.GameEvent event = gameEvent.clone();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (event.type) {
                case NativeWrapper.GAME_EVENT_TRANSITION:
                    mPlatformEvent.type = NativeWrapper.PLATFORM_EVENT_NOTIFY_TRANSITION_COMPLETED;
                    NativeWrapper.dispatchPlatformEvent(getNativeHandle(), mPlatformEvent);
                    break;

                case NativeWrapper.GAME_EVENT_AD_REWARDED_REQUEST_DISPLAY:
                    // Report the rewarded ad as completed, then available again
                    mPlatformEvent.type = NativeWrapper.PLATFORM_EVENT_AD_REWARDED_COMPLETED;
                    NativeWrapper.dispatchPlatformEvent(getNativeHandle(), mPlatformEvent);

                    mPlatformEvent.type = NativeWrapper.PLATFORM_EVENT_AD_REWARDED_AVAILABLE;
                    NativeWrapper.dispatchPlatformEvent(getNativeHandle(), mPlatformEvent);
                    break;

                case NativeWrapper.GAME_EVENT_REQUEST_STORE_REVIEW:
                    mPlatformEvent.type = NativeWrapper.PLATFORM_EVENT_STORE_REVIEW_COMPLETED;
                    NativeWrapper.dispatchPlatformEvent(getNativeHandle(), mPlatformEvent);

                    Toast.makeText(LightGameActivity.this, "Native store review requested\n(not implemented)", Toast.LENGTH_SHORT).show();
                    break;

                default:
                    // Types not handled above go to NativeHelper.onGameEvent, which ignores any
                    // type it has no case for.
                    mHelper.onGameEvent(event);
                    break;
                }
            }
        });
    }
}
