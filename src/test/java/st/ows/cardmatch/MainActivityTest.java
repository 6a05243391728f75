/*
 * Robolectric tests of MainActivity, judged by the native calls it causes and by the lines the
 * GameAnalytics class logs. Each test publishes a remote config template, builds the activity and
 * idles the main looper, because consent, config, SDK start, ad loads and ad shows all finish in
 * posted tasks. How far a test idles therefore decides whether an ad is ready. A second start
 * within one test adds a second activity whose calls share the same log, so the log is cleared
 * before the checks that follow.
 */
package st.ows.cardmatch;

import static java.util.Collections.frequency;
import static net.ixlavo.game.GameRun.event;
import static net.ixlavo.game.GameRun.idle;
import static net.ixlavo.game.GameRun.log;
import static net.ixlavo.game.GameRun.nativeCalls;
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.hasItem;
import static org.hamcrest.CoreMatchers.hasItems;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.applovin.mediation.ads.MaxAdView;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.ixlavo.game.NativeWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Platform event 8 requests the game start and 3 tells the game a transition completed, the
     * same numbers the LightGameActivity tests expect.
     */
    private static final String GAME_START = "dispatchPlatformEvent type=8";
    private static final String TRANSITION_COMPLETED = "dispatchPlatformEvent type=3";

    /** Publishes the remote config template (key, value, ...), then launches and lets callbacks run. */
    private static MainActivity start(String... template) {
        publish(template);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // setup only runs the lifecycle. Without idle, none of the posted callbacks would have
        // run, so the game start and the ad loading would not yet have happened.
        idle();
        return activity;
    }

    private static void publish(String... template) {
        Map<String, String> values = new HashMap<>();
        // Keys and values alternate: ("theme", "dark") maps theme to dark. An odd count throws
        // ArrayIndexOutOfBoundsException on the last key, and a repeated key keeps its later
        // value.
        for (int i = 0; i < template.length; i += 2) {
            values.put(template[i], template[i + 1]);
        }
        FirebaseRemoteConfig.publishTemplate(values);
    }

    private static List<String> analytics() {
        return log("GameAnalytics");
    }

    private static MaxAdView banner(MainActivity activity) {
        // Null means no banner has been added yet, or none at all when the banner delay is -1.
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof MaxAdView) {
                return (MaxAdView) content.getChildAt(i);
            }
        }
        return null;
    }

    /** Raises a transition; true when the game was told at once that it completed (no interstitial). */
    private static boolean transitionCompletesAtOnce(MainActivity activity) {
        // Cleared first so that contains sees only this transition's calls; an earlier type 3
        // would otherwise count.
        ShadowLog.clear();
        activity.onGameEvent(event(NativeWrapper.GAME_EVENT_TRANSITION));
        return nativeCalls().contains(TRANSITION_COMPLETED);
    }

    private static void track(MainActivity activity, String trackingString) {
        NativeWrapper.GameEvent event = event(NativeWrapper.GAME_EVENT_TRACKING);
        event.trackingString = trackingString;
        activity.onGameEvent(event);
    }

    @Test
    public void startPushesConfigAndRequestsGameStartAfterConsent() {
        MainActivity activity = start("ad_interstitial_capping", "30");

        List<String> calls = nativeCalls();
        assertThat(calls.get(0), containsString("audioOutputFramesPerBuffer=1024"));
        assertTrue(calls.indexOf("dispatchConfigEvent ad_interstitial_capping=30") < calls.indexOf(GAME_START));
        assertEquals(1, frequency(calls, GAME_START));
        // Keys absent from the template arrive as 0 (adBannerDelay and adInterstitialDelay), while
        // the capping carries the published 30.
        assertThat(calls, hasItem("onGameEvent type=19 adBannerDelay=0 adInterstitialDelay=0 adInterstitialCapping=30"));
        assertTrue(UserMessagingPlatform.getConsentInformation(activity).canRequestAds());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void gameStartGoesOutOnceWhenRemoteConfigComesAfterCachedConsent() {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        first.pause().stop().destroy();
        // Drops the first launch's calls, so frequency counts only the second launch, whose
        // consent comes from the state the first one stored.
        ShadowLog.clear();

        start();

        assertEquals(1, frequency(nativeCalls(), GAME_START));
    }

    @Test
    public void gameStartsOnAFirstLaunchOffline() {
        // With no active network, the launch is still expected to send the game start exactly once
        // after idle.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

        start();

        assertEquals(1, frequency(nativeCalls(), GAME_START));
    }

    @Test
    public void remoteConfigUpdatePushesTheUpdatedKeys() {
        start("ad_banner_delay", "-1", "theme", "dark");
        ShadowLog.clear();

        // Only theme changes (dark to light), so it alone is pushed again; the unchanged
        // ad_banner_delay must not be resent.
        publish("ad_banner_delay", "-1", "theme", "light");
        idle();

        assertThat(nativeCalls(), hasItem("dispatchConfigEvent theme=light"));
        assertThat(nativeCalls(), not(hasItem("dispatchConfigEvent ad_banner_delay=-1")));
    }

    @Test
    public void gameStartedInitialisesAnalyticsAndAds() {
        MainActivity activity = start();

        assertThat(analytics(), hasItem("initialize YOUR_GAME_KEY"));
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) banner(activity).getLayoutParams();
        assertEquals(Gravity.BOTTOM, params.gravity);
        // The banner is 50 pixels high at the bottom, and the same height reaches native as type 7
        // with two decimals.
        assertEquals(50, params.height);
        List<String> calls = nativeCalls();
        assertThat(calls, hasItems("dispatchPlatformEvent type=7 bannerHeightInPx=50.00", "dispatchPlatformEvent type=4"));
        // The interstitial loaded while idling is ready, so a transition now is expected to show
        // it rather than complete at once.
        assertFalse(transitionCompletesAtOnce(activity));
    }

    @Test
    public void bannerWaitsForItsDelayAndMinusOneDisablesIt() {
        MainActivity delayed = start("ad_banner_delay", "5");
        assertNull(banner(delayed));
        // idleFor advances the looper clock by 5 s and runs the banner set up with that delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNotNull(banner(delayed));

        // Without this clear, the first activity's type 7 call would fail the check below.
        ShadowLog.clear();
        MainActivity disabled = start("ad_banner_delay", "-1");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertNull(banner(disabled));
        assertThat(nativeCalls(), not(hasItem(containsString("type=7"))));
    }

    @Test
    public void transitionShowsInterstitialThenCompletesAndReloads() {
        MainActivity activity = start();

        assertFalse(transitionCompletesAtOnce(activity));
        // idle runs the posted show, whose close sends transition completed. The ad is then loaded
        // again, so the next transition shows an interstitial too.
        idle();
        assertThat(nativeCalls(), hasItem(TRANSITION_COMPLETED));
        assertFalse(transitionCompletesAtOnce(activity));
    }

    @Test
    public void interstitialRules() {
        // -1 turns interstitials off, and a 3600 s delay keeps them off this soon after start, so
        // both transitions complete at once.
        assertTrue(transitionCompletesAtOnce(start("ad_interstitial_delay", "-1")));
        assertTrue(transitionCompletesAtOnce(start("ad_interstitial_delay", "3600")));

        MainActivity capped = start("ad_interstitial_capping", "3600");
        assertFalse(transitionCompletesAtOnce(capped));
        idle();
        // The capped ad was shown above; the second transition falls within 3600 s of it and
        // completes at once.
        assertTrue(transitionCompletesAtOnce(capped));

        MainActivity notReady = start();
        assertFalse(transitionCompletesAtOnce(notReady));
        // runOneTask runs only the posted show. The reload it starts is still queued, so no ad is
        // ready and the next transition completes at once.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(transitionCompletesAtOnce(notReady));
    }

    @Test
    public void rewardedAdRewardsThenReloads() {
        MainActivity activity = start();
        ShadowLog.clear();

        activity.onGameEvent(event(NativeWrapper.GAME_EVENT_AD_REWARDED_REQUEST_DISPLAY));
        idle();

        List<String> calls = nativeCalls();
        int rewarded = calls.indexOf("dispatchPlatformEvent type=5 adRewardedCompletedSuccess=1");
        // The reward (success 1) must reach native, and a 4 must come after it, from the reload
        // once the ad is hidden.
        assertTrue(rewarded >= 0);
        assertTrue(calls.lastIndexOf("dispatchPlatformEvent type=4") > rewarded);
    }

    @Test
    public void paidImpressionIsReportedToAnalytics() {
        MainActivity activity = start();

        activity.onGameEvent(event(NativeWrapper.GAME_EVENT_AD_REWARDED_REQUEST_DISPLAY));
        idle();

        // The network name and format label come from FullscreenAd and MaxAdFormat, and the JSON
        // keys are expected in this order.
        assertThat(analytics(), hasItem(containsString("\"network_name\":\"stand-in\",\"adunit_id\":\"rewarded-unit\","
                + "\"adunit_format\":\"REWARDED\"")));
    }

    @Test
    public void storeReviewEndsWithReviewCompleted() {
        MainActivity activity = start();
        ShadowLog.clear();

        activity.onGameEvent(event(NativeWrapper.GAME_EVENT_REQUEST_STORE_REVIEW));
        // idle lets the posted steps run before review completed (9) is expected.
        idle();

        assertThat(nativeCalls(), hasItem("dispatchPlatformEvent type=9"));
    }

    @Test
    public void consentRequestShowsTheFormAgain() {
        MainActivity activity = start();
        // With the stored consent cleared, the request is expected to go through the form again
        // and leave ads allowed.
        activity.getSharedPreferences("ump_consent", 0).edit().clear().commit();

        activity.onGameEvent(event(NativeWrapper.GAME_EVENT_REQUEST_CONSENT));
        idle();

        assertTrue(UserMessagingPlatform.getConsentInformation(activity).canRequestAds());
    }

    @Test
    public void trackingBeforeAnalyticsIsSentAfterItInOrder() {
        // Only create runs, so nothing posted has run yet and analytics is not initialised.
        // Tracked events are expected to wait and go out after initialize, in the order they were
        // tracked.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        track(activity, "first");
        track(activity, "second");
        assertFalse(analytics().contains("addDesignEvent first"));

        idle();

        List<String> sent = analytics();
        assertTrue(sent.indexOf("initialize YOUR_GAME_KEY") < sent.indexOf("addDesignEvent first"));
        assertTrue(sent.indexOf("addDesignEvent first") < sent.indexOf("addDesignEvent second"));
    }

    @Test
    public void trackingProgressionKindsWithAndWithoutDailyKey() {
        MainActivity activity = start();

        // difficulty is sent as a band: 0 stays 0, 1 and -3 fall in 1-9, 99 in 90-99, and 100 and
        // 150 in 100. level_id 5 is expected as 00:05 and 1234 as 12:34, and daily_key 1230007 as
        // 23:0007 under a daily_ event name.
        track(activity, "progress_start string:mode:m int:difficulty:0 int:level_id:5");
        track(activity, "progress_start string:mode:m int:difficulty:1 int:daily_key:1230007");
        track(activity, "progress_fail string:mode:m int:difficulty:99 int:score:7 int:level_id:1234");
        track(activity, "progress_fail string:mode:m int:difficulty:100 int:score:7 int:daily_key:1230007");
        track(activity, "progress_complete string:mode:m int:difficulty:150 int:score:9 int:level_id:1234");
        track(activity, "progress_complete string:mode:m int:difficulty:-3 int:score:9 int:daily_key:1230007");
        track(activity, "game_continue string:mode:m int:level_id:1234");
        track(activity, "game_continue int:daily_key:1230007");

        assertThat(analytics(), hasItems(
                "addProgressionEvent Start m 0", "addDesignEvent game_start:m:00:05 value=1.0",
                "addProgressionEvent Start m 1-9", "addDesignEvent daily_started:23:0007 value=1.0",
                "addProgressionEvent Fail m 90-99 score=7", "addDesignEvent game_lose:m:12:34 value=1.0",
                "addProgressionEvent Fail m 100 score=7", "addDesignEvent daily_lose:23:0007 value=1.0",
                "addProgressionEvent Complete m 100 score=9", "addDesignEvent game_complete:m:12:34 value=1.0",
                "addProgressionEvent Complete m 1-9 score=9", "addDesignEvent daily_complete:23:0007 value=1.0",
                "addDesignEvent game_continue:m:12:34 value=1.0", "addDesignEvent daily_continue:23:0007 value=1.0"));
    }

    @Test
    public void trackingGenericDesignEvents() {
        MainActivity activity = start();
        // Under a German default locale, a locale-aware format would print 1.5 as 1,5, so
        // value=1.5 shows the float is parsed and sent without one.
        Locale.setDefault(Locale.GERMANY);

        track(activity, "level_up string:world:forest int:value:3");
        track(activity, "speed float:value:1.5");
        track(activity, "shop string:item:hat string:value:gold");
        track(activity, "tutorial_done");
        // bogus is not a known type, so the activity logs a parse error under Game/NativeHelper
        // and still sends the rest as bonus:5.
        track(activity, "bonus bogus int:coins:5");

        // An int or float named value becomes the event's value; other parts join the id with
        // colons, and a string value stays in the id.
        assertThat(analytics(), hasItems("addDesignEvent level_up:forest value=3.0", "addDesignEvent speed value=1.5",
                "addDesignEvent shop:hat:gold", "addDesignEvent tutorial_done", "addDesignEvent bonus:5"));
        assertThat(log("Game/NativeHelper"), hasItem("Cannot parse type 'bogus'"));
    }
}
