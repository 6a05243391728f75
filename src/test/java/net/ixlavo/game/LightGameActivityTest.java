/*
 * Robolectric tests of LightGameActivity that judge it by the native calls it causes, read back in
 * order through GameRun.nativeCalls. Most tests build it with start, which clears the log after
 * setup so the start-up calls drop out and assertEquals can compare a test's own calls exactly.
 * Where lifecycle calls mix in, hasItems checks membership instead. Events go in through
 * onGameEvent and input through the dispatch methods, and system effects are read from Robolectric
 * shadows of Vibrator, InputMethodManager, Toast and the started intent.
 */
package net.ixlavo.game;

import static net.ixlavo.game.GameRun.event;
import static net.ixlavo.game.GameRun.helper;
import static net.ixlavo.game.GameRun.idle;
import static net.ixlavo.game.GameRun.nativeCalls;
import static org.hamcrest.CoreMatchers.hasItem;
import static org.hamcrest.CoreMatchers.hasItems;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LightGameActivityTest {
    /**
     * setup runs create, start and resume and makes the activity visible, so the surface view is
     * attached before any test reads it.
     */
    private static LightGameActivity start() {
        LightGameActivity activity = Robolectric.buildActivity(LightGameActivity.class).setup().get();
        ShadowLog.clear();
        return activity;
    }

    private static SurfaceView surfaceView(LightGameActivity activity) {
        // Expects the surface view to be the content frame's first child; the web view test finds
        // the WebView added after it as the second.
        return (SurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static NativeWrapper.GameEvent webViewShow(String link) {
        NativeWrapper.GameEvent event = event(NativeWrapper.GAME_EVENT_REQUEST_WEBVIEW_SHOW);
        event.webViewMarginTop = 40;
        event.openUrlLink = link;
        return event;
    }

    /**
     * Takes x,y pairs, one per pointer, with ids 0 to n-1: (120, 310, 400, 600) gives pointer 0 at
     * (120,310) and pointer 1 at (400,600). An odd last value is dropped by the integer division.
     */
    private static MotionEvent touch(int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now; x and y precision are 1, and meta state, button
        // state, device, edge flags, source and flags are all 0.
        return MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void startRequestsGameStartThenRewardedAvailable() {
        // create alone, with no log clear, leaves the start-up platform events visible; the filter
        // keeps them apart from the lifecycle calls.
        Robolectric.buildActivity(LightGameActivity.class).create();

        assertEquals(Arrays.asList("dispatchPlatformEvent type=8", "dispatchPlatformEvent type=4"),
                nativeCalls().stream().filter(call -> call.startsWith("dispatchPlatformEvent")).toList());
    }

    @Test
    public void eventsAreAnswered() {
        LightGameActivity activity = start();

        activity.onGameEvent(event(NativeWrapper.GAME_EVENT_TRANSITION));
        activity.onGameEvent(event(NativeWrapper.GAME_EVENT_AD_REWARDED_REQUEST_DISPLAY));
        activity.onGameEvent(event(NativeWrapper.GAME_EVENT_REQUEST_STORE_REVIEW));
        NativeWrapper.GameEvent openUrl = event(NativeWrapper.GAME_EVENT_OPEN_URL);
        openUrl.openUrlLink = "https://example.com/more";
        activity.onGameEvent(openUrl);

        // Each event gets one answer, in order: transition completed (3), a rewarded request
        // answered as not rewarded (5 with success 0) followed by 4, and review completed (9). The
        // open-URL event adds no native call, only the started intent checked below.
        assertEquals(Arrays.asList("dispatchPlatformEvent type=3", "dispatchPlatformEvent type=5 adRewardedCompletedSuccess=0",
                "dispatchPlatformEvent type=4", "dispatchPlatformEvent type=9"), nativeCalls());
        assertEquals("Native store review requested\n(not implemented)", ShadowToast.getTextOfLatestToast());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.com/more", intent.getDataString());
    }

    @Test
    public void lifecycleIsForwardedAndHandleClearedOnDestroy() throws ReflectiveOperationException {
        ActivityController<LightGameActivity> controller = Robolectric.buildActivity(LightGameActivity.class).setup();
        // Focus is changed after setup so that its call follows onResume; hasItems only checks
        // membership, since other calls are logged between these.
        controller.windowFocusChanged(true).pause().stop().destroy();

        assertThat(nativeCalls(), hasItems("onStart", "onResume", "onWindowFocusChanged hasFocus=1", "onPause", "onStop",
                "onDestroy"));
        assertEquals(0, helper(controller.get()).nativeHandle);
    }

    @Test
    public void inputReachesNativeInViewCoordinates() {
        LightGameActivity activity = start();
        // The surface view's top on screen is subtracted from each raw y below; x is expected to
        // arrive unchanged.
        int[] location = new int[2];
        surfaceView(activity).getLocationOnScreen(location);
        int top = location[1];

        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 300));
        // ACTION_POINTER_DOWN is 5, and pointer index 1 shifted by 8 adds 256, so the native log
        // must show action=261.
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                120, 310, 400, 600));
        // KEYCODE_A is 29; the down event is expected with unicode char 97 and the up event with
        // 0.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        // Back goes to the game as platform event 2, and the activity keeps running, as the
        // isFinishing check shows.
        activity.onBackPressed();

        assertEquals(Arrays.asList(
                "dispatchTouchEvent action=0 pointerCount=1 (100," + (300 - top) + ")",
                "dispatchTouchEvent action=261 pointerCount=2 (100," + (300 - top) + ") (400," + (600 - top) + ")",
                "dispatchKeyEvent action=0 keyCode=29 unicodeChar=97",
                "dispatchKeyEvent action=1 keyCode=29 unicodeChar=0",
                "dispatchPlatformEvent type=2"), nativeCalls());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void platformRequestsVibrateAndSimulateBack() {
        LightGameActivity activity = start();
        NativeWrapper.GameEvent vibrate = event(NativeWrapper.GAME_EVENT_VIBRATE);
        vibrate.vibrateDuration = 100;
        vibrate.vibrateAmplitude = 128;

        activity.onGameEvent(vibrate);
        activity.onGameEvent(event(NativeWrapper.GAME_EVENT_SIMULATE_BACK_PRESSED));

        assertEquals(100, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertThat(nativeCalls(), hasItem("dispatchPlatformEvent type=2"));
        // A simulated back also sends platform event 2, but unlike the real back press in the
        // input test, it finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void webViewShowsUnderTheMarginAndHides() {
        LightGameActivity activity = start();

        activity.onGameEvent(webViewShow("https://example.com/help"));
        // Showing adds the WebView as the content frame's second child, over the surface view,
        // with the event's margin of 40 as its top margin.
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(1);
        assertEquals(40, ((FrameLayout.LayoutParams) webView.getLayoutParams()).topMargin);
        assertEquals("https://example.com/help", shadowOf(webView).getLastLoadedUrl());

        activity.onGameEvent(event(NativeWrapper.GAME_EVENT_REQUEST_WEBVIEW_HIDE));
        // Hiding only detaches the view. The same WebView object is shown again below, which is
        // why its last loaded URL can still be read from this reference.
        assertNull(webView.getParent());

        activity.onGameEvent(webViewShow("help/index.html"));
        assertEquals("file:///android_asset/help/index.html", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void refreshRateChangeIsSentAndUnderOneHertzReportedAsSixty() {
        LightGameActivity activity = start();
        int displayId = surfaceView(activity).getDisplay().getDisplayId();
        ShadowDisplay display = shadowOf(surfaceView(activity).getDisplay());

        display.setRefreshRate(90);
        // A new qualifier makes Robolectric report a display change. idle runs the activity's
        // listener before the next rate is set, so each rate is sent on its own.
        ShadowDisplayManager.changeDisplay(displayId, "w400dp");
        idle();
        // 0.5 Hz is under 1 Hz, so the activity is expected to send 60.00 instead; rates are
        // logged with two decimals.
        display.setRefreshRate(0.5f);
        ShadowDisplayManager.changeDisplay(displayId, "w500dp");
        idle();

        assertThat(nativeCalls(), hasItems("dispatchPlatformEvent type=6 refreshRate=90.00",
                "dispatchPlatformEvent type=6 refreshRate=60.00"));
    }

    @Test
    public void surfaceCallbacksReachNative() {
        LightGameActivity activity = start();
        SurfaceHolder holder = surfaceView(activity).getHolder();

        // Robolectric creates no real surface, so each registered callback is driven by hand:
        // created, changed to 720x1280 with format 1, then destroyed. The exact list below means
        // each native call arrives only once across all callbacks.
        for (SurfaceHolder.Callback callback : shadowOf(surfaceView(activity)).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 1, 720, 1280);
            callback.surfaceDestroyed(holder);
        }

        assertEquals(Arrays.asList("surfaceCreated", "surfaceChanged format=1 width=720 height=1280", "surfaceDestroyed"),
                nativeCalls());
    }

    @Test
    public void softInputShowsAndHides() throws ReflectiveOperationException {
        LightGameActivity activity = start();
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        // Called on the helper itself, reached by reflection; the shadow InputMethodManager then
        // records whether the soft input is showing.
        helper(activity).showSoftInput();
        assertTrue(shadowOf(inputMethodManager).isSoftInputVisible());
        helper(activity).hideSoftInput();
        assertFalse(shadowOf(inputMethodManager).isSoftInputVisible());
    }
}
