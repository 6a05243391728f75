/*
 * Hosts a native game on a SurfaceView, passes lifecycle, input and back presses to it, and
 * answers its events with ads, analytics, consent, remote config and in-app review. onCreate
 * starts the consent check and the remote config fetch side by side, and
 * requestStartGameIfPossible sends the start event once both have finished. The game's
 * GAME_EVENT_STARTED_RESPONSE then calls initTrackingAndAdvertisement with the ad timings, and
 * tracking strings that arrive before that are held in mTrackingStringToSend. onGameEvent handles
 * each event on the UI thread, and the one mPlatformEvent object is reused for every event sent
 * back to native code.
 */
package st.ows.cardmatch;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;
import com.gameanalytics.sdk.GAProgressionStatus;
import com.gameanalytics.sdk.GameAnalytics;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewException;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.remoteconfig.ConfigUpdate;
import com.google.firebase.remoteconfig.ConfigUpdateListener;
import com.google.firebase.remoteconfig.ConfigUpdateListenerRegistration;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigException;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;

import java.util.ArrayList;
import java.util.Map;

import net.ixlavo.game.NativeHelper;
import net.ixlavo.game.NativeWrapper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This hosts the native game on a SurfaceView and routes its events to ads, analytics, consent,
 * remote config and in-app review. The game starts only after both the consent step and the first
 * remote config result are over.
 */
public class MainActivity extends Activity implements NativeWrapper.GameActivityListener {
    static {
        // The static initializer runs when the class is initialized, so the native library is
        // loaded before onCreate reaches mHelper or any NativeWrapper call.
        System.loadLibrary("app");
    }

    /**
     * Holds the native handle that getNativeHandle passes to every NativeWrapper call in this
     * class.
     */
    private final NativeHelper mHelper = new NativeHelper();
    private static final String TAG = "Game";
    private MaxAdView mAdBannerView;
    private MaxInterstitialAd mAdInterstitial;
    private MaxRewardedAd mAdRewarded;
    /**
     * Epoch seconds of the last interstitial show request. It starts at 0, so the capping test
     * cannot block the first show.
     */
    private long mAdInterstitialShownDateInSeconds;
    /**
     * Seconds to wait before adding the banner. -1 disables the banner, 0 adds it at once, and a
     * positive value posts it later.
     */
    private int mAdBannerDelay;
    /**
     * Seconds after launch before any interstitial may show. -1 disables interstitials entirely.
     */
    private int mAdInterstitialDelay;
    /**
     * Minimum number of seconds between two interstitial shows, checked against
     * mAdInterstitialShownDateInSeconds.
     */
    private int mAdInterstitialCapping;
    /**
     * Base time for the interstitial delay, recorded once in onCreate.
     */
    private long mAppLaunchDateInSeconds;
    /**
     * Set by a consent callback, or at once when cached consent already allows ads. It is read
     * together with mRemoteConfigReceived.
     */
    private boolean mConsentStepOver = false;
    private boolean mRemoteConfigReceived = false;
    private boolean mGameAnalyticsInitialized = false;
    private ConfigUpdateListenerRegistration mConfigUpdateListenerRegistration;
    /**
     * Tracking strings that arrive before GameAnalytics is initialized.
     * initTrackingAndAdvertisement sends them in arrival order and then empties the list.
     */
    private ArrayList<String> mTrackingStringToSend = new ArrayList<>();
    /**
     * Every dispatch sets type, plus any fields it needs, on this shared object. Fields a dispatch
     * does not set keep the values from earlier events, for example bannerHeightInPx.
     */
    private final NativeWrapper.PlatformEvent mPlatformEvent = new NativeWrapper.PlatformEvent();

    private long getNativeHandle() {
        return mHelper.nativeHandle;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "----------------------------------------------------------------");
        super.onCreate(savedInstanceState);
        // Integer division drops the milliseconds, so every launch and interstitial time
        // comparison works in whole seconds.
        mAppLaunchDateInSeconds = System.currentTimeMillis() / 1000L;
        final SurfaceView view = new SurfaceView(this);
        setContentView(view);
        // Gives the helper the view and the shared event object before any NativeWrapper dispatch
        // below uses the handle.
        mHelper.onCreate(this, view, mPlatformEvent, false);
        final Configuration config = getResources().getConfiguration();
        // 如果是 phone 就是直立，其他的 tablet 才能橫豎顯示
        final boolean isTablet = (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        // SCREENLAYOUT_SIZE values are ordered from small to xlarge, so the >= test treats both
        // large and xlarge as tablets. Any smaller size is locked to portrait.
        if (!isTablet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The consent request is never tagged as under age of consent.
        ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();

        // The update runs asynchronously. Its success callback shows the form only when it is
        // required, and both callbacks end the consent step through the same guarded block.
        final ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(this);
        consentInformation.requestConsentInfoUpdate(
                this,
                params,
                () -> {
                    Log.v(TAG, "Consent update success, now the form can be displayed");
                    UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                            this,
                            loadAndShowError -> {
                                // A null error means the form either was not needed or was closed
                                // normally.
                                if (loadAndShowError != null) {
                                    Log.w(TAG, String.format("Consent error (1): (message=%s, error_code=%d)", loadAndShowError.getMessage(), loadAndShowError.getErrorCode()));
                                }
                                // Accepted, refused or failed, the consent step is over and the game may start.
                                if (!mConsentStepOver) {
                                    mConsentStepOver = true;
                                    Log.v(TAG, "requestStartGameIfPossible OnConsentFormDismissedListener");
                                    requestStartGameIfPossible();
                                }
                            });
                },
                (FormError formError) -> {
                    Log.w(TAG, String.format("Consent error (2): (message=%s, error_code=%d)", formError.getMessage(), formError.getErrorCode()));
                    // Offline on a first launch, for example: the game starts without a consent choice.
                    if (!mConsentStepOver) {
                        mConsentStepOver = true;
                        requestStartGameIfPossible();
                    }
                });

        Log.v(TAG, "Ads consentInformation.canRequestAds()? : " + consentInformation.canRequestAds());
        // This reads the consent status cached from earlier sessions. When it is already true, the
        // consent callbacks' guards skip their own start request, and the start waits only on remote
        // config.
        if (consentInformation.canRequestAds()) {
            mConsentStepOver = true;
        }

        final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();

        // Fetched values are cached for 3600 seconds (one hour), and a fetch gives up after 5
        // seconds, so a slow network delays the game start by at most about that long.
        final FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600)
                .setFetchTimeoutInSeconds(5)
                .build();
        remoteConfig.setConfigSettingsAsync(configSettings);

        // An OnCompleteListener runs on success and on failure, and the task result is never
        // checked. A failed or timed-out fetch therefore still forwards whatever getAll holds and
        // still unblocks the game start.
        remoteConfig.fetchAndActivate()
                .addOnCompleteListener(new OnCompleteListener<Boolean>() {
                    @Override
                    public void onComplete(Task<Boolean> task) {
                        Log.v(TAG, "RemoteConfig entries = " + remoteConfig.getAll().size());
                        // Every key is sent to native code as a string before
                        // mRemoteConfigReceived is set, so the game holds its config before the
                        // start event can go out.
                        for (Map.Entry<String, FirebaseRemoteConfigValue> entry : remoteConfig.getAll().entrySet()) {
                            Log.d(TAG, "RemoteConfig: key = " + entry.getKey());
                            NativeWrapper.dispatchConfigEvent(getNativeHandle(), entry.getKey(), entry.getValue().asString());
                        }
                        mRemoteConfigReceived = true;
                        Log.v(TAG, "requestStartGameIfPossible remote config onComplete");
                        requestStartGameIfPossible();
                    }
                });

        // Listens for real-time config changes for the activity's whole life. The registration is
        // kept so that onDestroy can remove it.
        mConfigUpdateListenerRegistration = remoteConfig.addOnConfigUpdateListener(new ConfigUpdateListener() {
            @Override
            public void onUpdate(ConfigUpdate configUpdate) {
                // The updated values must be activated before getString returns them. Only then
                // are they forwarded.
                remoteConfig.activate().addOnCompleteListener(new OnCompleteListener() {
                    @Override
                    public void onComplete(Task task) {
                        Log.d(TAG, "RemoteConfig apply update");
                        // Only the keys named in this update are sent again. The activate result
                        // is not checked.
                        for (String key : configUpdate.getUpdatedKeys()) {
                            NativeWrapper.dispatchConfigEvent(getNativeHandle(), key, remoteConfig.getString(key));
                            Log.d(TAG, "RemoteConfig: key = " + key);
                        }
                    }
                });
            }

            @Override
            public void onError(FirebaseRemoteConfigException error) {
                Log.w(TAG, "RemoteConfig ConfigUpdateListener error with code: " + error.getCode(), error);
            }
        });
    }

    /**
     * Both async paths call this, a consent callback and the first remote config
     * completion, in whichever order they finish. Each flag is set once, so the start event goes
     * out once, from whichever path arrives second.
     */
    private void requestStartGameIfPossible() {
        if (mConsentStepOver && mRemoteConfigReceived) {
            Log.v(TAG, "startGameIfPossible ready");
            mPlatformEvent.type = NativeWrapper.PLATFORM_EVENT_REQUEST_GAME_START;
            NativeWrapper.dispatchPlatformEvent(getNativeHandle(), mPlatformEvent);
        } else {
            Log.v(TAG, "startGameIfPossible not ready");
        }
    }

    /**
     * Runs on the UI thread from GAME_EVENT_STARTED_RESPONSE. It stores the game's ad timings,
     * starts GameAnalytics, flushes the queued tracking events, and then starts the ad SDK, whose
     * callback creates the ad objects.
     */
    private void initTrackingAndAdvertisement(int adBannerDelay, int adInterstitialDelay, int adInterstitialCapping) {
        Log.v(TAG, "initTrackingAndAdvertisement " + adBannerDelay + ", " + adInterstitialDelay + ", " + adInterstitialCapping);
        mAdBannerDelay = adBannerDelay;
        mAdInterstitialDelay = adInterstitialDelay;
        mAdInterstitialCapping = adInterstitialCapping;
        GameAnalytics.configureAutoDetectAppVersion(true);
        GameAnalytics.initialize(this,
                "YOUR_GAME_KEY",
                "YOUR_SECRET_KEY");
        // Set before the flush below, because sendTrackingEvent returns early while this flag is
        // false.
        mGameAnalyticsInitialized = true;

        Log.v(TAG, "GameAnalytics initialized, send " + mTrackingStringToSend.size() + " events");
        for (final String eventData : mTrackingStringToSend) {
            sendTrackingEvent(eventData);
        }
        // Cleared after the loop rather than during it, because removing from an ArrayList inside
        // a for-each loop throws ConcurrentModificationException.
        mTrackingStringToSend.clear();

        final AppLovinSdk sdk = AppLovinSdk.getInstance(this);
        final AppLovinSdkSettings settings = new AppLovinSdkSettings(this);
        sdk.setMediationProvider("max");
        // The ad objects are created only inside this callback, so they stay null until the SDK
        // finishes initializing. A format whose unit ID string is empty is skipped.
        sdk.initializeSdk(configuration -> {
            final String bannerId = getString(R.string.max_ad_banner_unit_id);
            final String interstitialId = getString(R.string.max_ad_interstitial_unit_id);
            final String rewardedId = getString(R.string.max_ad_rewarded_unit_id);
            // One revenue listener is shared by the interstitial and the rewarded ad below. Each
            // paid impression is forwarded to GameAnalytics with the country and ad details.
            final MaxAdRevenueListener adRevenueListener = new MaxAdRevenueListener() {
                @Override
                public void onAdRevenuePaid(final MaxAd ad) {
                    Log.v(TAG, "adrevenue onAdRevenuePaid");
                    // Report the impression revenue to GameAnalytics
                    final JSONObject parameters = new JSONObject();
                    // If any put throws, the rest of the block is skipped, and that impression is
                    // not reported.
                    try {
                        parameters.put("country", sdk.getConfiguration().getCountryCode());
                        parameters.put("network_name", ad.getNetworkName());
                        parameters.put("adunit_id", ad.getAdUnitId());
                        parameters.put("adunit_format", ad.getFormat().getLabel());
                        parameters.put("placement", ad.getPlacement());
                        parameters.put("creative_id", ad.getCreativeId());
                        parameters.put("revenue", ad.getRevenue());
                        GameAnalytics.addImpressionMaxEvent(AppLovinSdk.VERSION, parameters);
                    } catch (JSONException e) {
                        // Ignore this exception
                    }
                }
            };

            // The banner is built only when its unit ID is non-empty and its delay is not -1.
            if (!bannerId.isEmpty() && mAdBannerDelay != -1) {
                final Runnable runnable = () -> {
                    mAdBannerView = new MaxAdView(bannerId, this);
                    mAdBannerView.setExtraParameter("adaptive_banner", "true");

                    // The banner's height comes from a fixed dimension resource. The layout params
                    // read below return that same pixel value.
                    final int height = getResources().getDimensionPixelSize(R.dimen.banner_height);
                    addContentView(mAdBannerView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height, Gravity.BOTTOM));
                    mAdBannerView.loadAd();

                    // Tells native code how much of the bottom of the screen the banner covers.
                    mPlatformEvent.type = NativeWrapper.PLATFORM_EVENT_BANNER_HEIGHT_CHANGED;
                    mPlatformEvent.bannerHeightInPx = mAdBannerView.getLayoutParams().height;
                    NativeWrapper.dispatchPlatformEvent(mHelper.nativeHandle, mPlatformEvent);
                };
                if (mAdBannerDelay > 0) {
                    // Converts the delay from seconds to milliseconds, for example 3 becomes 3000
                    // ms.
                    new Handler().postDelayed(runnable, mAdBannerDelay * 1000);
                } else {
                    runnable.run();
                }
            }

            // The parameter holds the same value as mAdInterstitialDelay. An interstitial is
            // created only when its ID is non-empty and its delay is not -1.
            if (!interstitialId.isEmpty() && adInterstitialDelay != -1) {
                mAdInterstitial = new MaxInterstitialAd(interstitialId, this);
                mAdInterstitial.setRevenueListener(adRevenueListener);
                mAdInterstitial.setListener(new MaxAdListener() {
                    @Override
                    public void onAdLoaded(final MaxAd ad) {
                        // mAdInterstitial loaded
                    }

                    @Override
                    public void onAdDisplayFailed(final MaxAd ad, final MaxError error) {
                        // mAdInterstitial ad failed to display, load the next ad
                        Log.v(TAG, "onAdDisplayFailed");
                        // the game is waiting for the ad to finish, let it go on
                        mPlatformEvent.type = NativeWrapper.PLATFORM_EVENT_NOTIFY_TRANSITION_COMPLETED;
                        NativeWrapper.dispatchPlatformEvent(getNativeHandle(), mPlatformEvent);
                        // The display failure also starts a new load, so a later transition can
                        // find a ready ad.
                        mAdInterstitial.loadAd();
                    }

                    @Override
                    public void onAdClicked(final MaxAd ad) {
                    }

                    @Override
                    public void onAdHidden(final MaxAd ad) {
                        // mAdInterstitial dismissed, load the next ad
                        Log.v(TAG, "onAdHidden");
                        // resume the game
                        mPlatformEvent.type = NativeWrapper.PLATFORM_EVENT_NOTIFY_TRANSITION_COMPLETED;
                        NativeWrapper.dispatchPlatformEvent(getNativeHandle(), mPlatformEvent);
                        // Preloads the next interstitial as soon as the current one closes.
                        mAdInterstitial.loadAd();
                    }

                    @Override
                    public void onAdLoadFailed(final String adUnitId, final MaxError error) {
                        Log.v(TAG, "onAdLoadFailed");
                        // mAdInterstitial ad failed to load, retry after 5 seconds
                        new Handler().postDelayed(() -> mAdInterstitial.loadAd(), 5000);
                    }

                    @Override
                    public void onAdDisplayed(final MaxAd ad) {
                    }
                });
                // Starts the first load. onGameEvent checks isReady before it shows the ad.
                mAdInterstitial.loadAd();
            }

            // Rewarded ads have no delay gate and need only a non-empty unit ID.
            if (!rewardedId.isEmpty()) {
                mAdRewarded = MaxRewardedAd.getInstance(rewardedId, this);
                mAdRewarded.setRevenueListener(adRevenueListener);
                mAdRewarded.setListener(new MaxRewardedAdListener() {
                    @Override
                    public void onAdLoaded(final MaxAd ad) {
                        // Rewarded ad is ready to be shown
                        mPlatformEvent.type = NativeWrapper.PLATFORM_EVENT_AD_REWARDED_AVAILABLE;
                        NativeWrapper.dispatchPlatformEvent(getNativeHandle(), mPlatformEvent);
                    }

                    @Override
                    public void onAdDisplayFailed(final MaxAd ad, final MaxError error) {
                        // Rewarded ad failed to display, load the next ad
                        mAdRewarded.loadAd();
                    }

                    @Override
                    public void onAdClicked(final MaxAd ad) {
                    }

                    @Override
                    public void onAdHidden(final MaxAd ad) {
                        // Rewarded ad is hidden. Pre-load the next ad
                        mAdRewarded.loadAd();
                    }

                    @Override
                    public void onAdLoadFailed(final String adUnitId, final MaxError error) {
                        // Rewarded ad failed to load, retry after 5 seconds
                        new Handler().postDelayed(() -> mAdRewarded.loadAd(), 5000);
                    }

                    @Override
                    public void onAdDisplayed(final MaxAd ad) {
                    }

                    @Override
                    public void onUserRewarded(final MaxAd ad, final MaxReward reward) {
                        Log.v(TAG, "onUserRewarded");
                        // Rewarded ad was displayed and user should receive the reward
                        mPlatformEvent.type = NativeWrapper.PLATFORM_EVENT_AD_REWARDED_COMPLETED;
                        // Only true is set here, so the flag keeps that value on later events that
                        // reuse mPlatformEvent.
                        mPlatformEvent.adRewardedCompletedSuccess = true;
                        NativeWrapper.dispatchPlatformEvent(getNativeHandle(), mPlatformEvent);
                    }
                });

                // Load the first rewarded ad
                mAdRewarded.loadAd();
            }
        });
    }


    @Override
    protected void onDestroy() {
        // Each ad object is null when SDK initialization never completed, when its unit ID was
        // empty, or when its delay was -1.
        if (mAdBannerView != null) {
            mAdBannerView.destroy();
        }
        if (mAdInterstitial != null) {
            mAdInterstitial.destroy();
        }
        if (mAdRewarded != null) {
            mAdRewarded.destroy();
        }
        // Stops real-time config callbacks, so they cannot reach a destroyed native handle.
        mConfigUpdateListenerRegistration.remove();
        // The helper is destroyed after the ads and the config listener, and before
        // super.onDestroy.
        mHelper.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each lifecycle method calls super first and then forwards the same transition to the
        // native side with the current handle.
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
        // Views get the key first. The native helper sees only keys the view hierarchy did not
        // consume.
        if (super.dispatchKeyEvent(event)) {
            return true;
        }
        return mHelper.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Touches follow the same order as keys: views first, then the native helper.
        if (super.dispatchTouchEvent(event)) {
            return true;
        }
        return mHelper.dispatchTouchEvent(event);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so this method never runs the default back behavior.
        // The helper decides what back does.
        mHelper.onBackPressed();
    }

    @Override
    public void onGameEvent(NativeWrapper.GameEvent gameEvent) {
        // The runnable runs later on the UI thread, so it works on its own copy and not on the
        // object passed in, which the caller may change afterwards.
        final NativeWrapper.GameEvent event = gameEvent.clone();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (event.type) {
                    case NativeWrapper.GAME_EVENT_STARTED_RESPONSE: {
                        Log.v(TAG, "initTrackingAndAdvertisement from GAME_EVENT_STARTED_RESPONSE");
                        initTrackingAndAdvertisement(event.startedResponseadBannerDelay,
                                event.startedResponseadInterstitialDelay,
                                event.startedResponseAdInterstitialCapping);
                        break;
                    }
                    case NativeWrapper.GAME_EVENT_TRANSITION: {
                        Log.v(TAG, "GAME_EVENT_TRANSITION");
                        // For example, with launch at 1000, a delay of 60 and a capping of 120: at
                        // 1050 the test 1060 <= 1050 fails, so no ad shows. At 1070 an ad shows
                        // and the shown time becomes 1070. At 1150 the test 1190 <= 1150 fails
                        // again.
                        final long currentDateInSeconds = System.currentTimeMillis() / 1000L;
                        if (mAdInterstitial != null
                                && mAdInterstitial.isReady()
                                && mAdInterstitialDelay != -1
                                && mAppLaunchDateInSeconds + mAdInterstitialDelay <= currentDateInSeconds
                                && mAdInterstitialShownDateInSeconds + mAdInterstitialCapping <= currentDateInSeconds) {
                            // The show time is recorded when the show is requested. A display
                            // failure therefore still starts the capping window, but
                            // onAdDisplayFailed still releases the transition.
                            runOnUiThread(() -> mAdInterstitial.showAd());
                            mAdInterstitialShownDateInSeconds = currentDateInSeconds;
                        } else {
                            // 要接著執行不然會卡住
                            mPlatformEvent.type = NativeWrapper.PLATFORM_EVENT_NOTIFY_TRANSITION_COMPLETED;
                            // When an ad does show, this event is sent later by onAdHidden or
                            // onAdDisplayFailed instead.
                            NativeWrapper.dispatchPlatformEvent(getNativeHandle(), mPlatformEvent);
                        }
                        break;
                    }
                    case NativeWrapper.GAME_EVENT_AD_REWARDED_REQUEST_DISPLAY: {
                        Log.e(TAG, "GAME_EVENT_AD_REWARDED_REQUEST_DISPLAY received " + mAdRewarded);
                        // Only isReady is checked. The game is expected to ask only after
                        // PLATFORM_EVENT_AD_REWARDED_AVAILABLE.
                        if (!mAdRewarded.isReady()) {
                            Log.e(TAG, "Should not be called if not ready");
                        } else {
                            runOnUiThread(() -> mAdRewarded.showAd());
                        }
                        break;
                    }
                    case NativeWrapper.GAME_EVENT_REQUEST_STORE_REVIEW: {
                        // Both branches end by sending STORE_REVIEW_COMPLETED, so the game is
                        // released whether the review flow ran or could not be requested.
                        final ReviewManager manager = ReviewManagerFactory.create(MainActivity.this);
                        Task<ReviewInfo> request = manager.requestReviewFlow();
                        request.addOnCompleteListener(task -> {
                            if (task.isSuccessful()) {
                                // We can get the ReviewInfo object
                                ReviewInfo reviewInfo = task.getResult();
                                Task<Void> flow = manager.launchReviewFlow(MainActivity.this, reviewInfo);
                                flow.addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(Task<Void> task) {
                                        // The launch flow's completion does not reveal whether the
                                        // player left a review, so the same event is sent in every
                                        // case.
                                        mPlatformEvent.type = NativeWrapper.PLATFORM_EVENT_STORE_REVIEW_COMPLETED;
                                        NativeWrapper.dispatchPlatformEvent(getNativeHandle(), mPlatformEvent);
                                    }
                                });
                            } else {
                                // The review flow could not be requested, go on anyway
                                ((ReviewException) task.getException()).getErrorCode();
                                mPlatformEvent.type = NativeWrapper.PLATFORM_EVENT_STORE_REVIEW_COMPLETED;
                                NativeWrapper.dispatchPlatformEvent(getNativeHandle(), mPlatformEvent);
                            }
                        });
                        break;
                    }
                    case NativeWrapper.GAME_EVENT_REQUEST_CONSENT: {
                        // Reopens the privacy options form on request from the game. Its only
                        // outcome here is that errors are logged.
                        requestConsent();
                        break;
                    }
                    case NativeWrapper.GAME_EVENT_TRACKING: {
                        // Events that arrive before GAME_EVENT_STARTED_RESPONSE are queued, which
                        // keeps their order for the later flush.
                        if (!mGameAnalyticsInitialized) {
                            mTrackingStringToSend.add(event.trackingString);
                        } else {
                            sendTrackingEvent(event.trackingString);
                        }
                        break;
                    }
                    default:
                        // Every event type not handled above is passed to the helper unchanged.
                        mHelper.onGameEvent(event);
                        break;
                }
            }
        });
    }

    private void requestConsent() {
        // Shows the consent form again, so the player can change the choice
        UserMessagingPlatform.showPrivacyOptionsForm(this, formError -> {
            if (formError != null) {
                Log.w(TAG, String.format("Consent error (3): (message=%s, error_code=%d)", formError.getMessage(), formError.getErrorCode()));
            }
        });
    }

    /**
     * Splits the level number into its hundreds and its remainder. Mode "classic" with 1234 gives
     * "classic:12:34", 5 gives "classic:00:05", and 12345 gives "classic:123:45", because %02d
     * sets only a minimum width.
     */
    private String trackingGetLevelIdString(final String mode, final int levelId) {
        return String.format("%s:%02d:%02d", mode, levelId / 100, levelId % 100);
    }

    /**
     * Keeps two digits above the last four and zero-pads those four. For example, 123456 gives 12
     * and 3456, which produces "12:3456".
     */
    private String trackingGetDailyLevelIdString(final int levelId) {
        return String.format("%d:%04d", (levelId / 10000) % 100, levelId % 10000);
    }

    /**
     * Groups difficulty into buckets ten wide. For example, 37 gives "30-39", and 0 has its own
     * bucket. Negative values fall into "1-9", and anything from 100 upward gives "100".
     */
    private String trackingGetDifficultyString(int difficulty) {
        if (difficulty == 0) return "0";
        else if (difficulty < 10) return "1-9";
        else if (difficulty < 20) return "10-19";
        else if (difficulty < 30) return "20-29";
        else if (difficulty < 40) return "30-39";
        else if (difficulty < 50) return "40-49";
        else if (difficulty < 60) return "50-59";
        else if (difficulty < 70) return "60-69";
        else if (difficulty < 80) return "70-79";
        else if (difficulty < 90) return "80-89";
        else if (difficulty < 100) return "90-99";
        else return "100";
    }

    /**
     * Parses the raw string into an event name and a Bundle of fields. Four names map to fixed
     * progression and design events, and every other name becomes a generic design event.
     */
    private void sendTrackingEvent(final String eventData) {
        if (!mGameAnalyticsInitialized) {
            Log.e(TAG, "mGameAnalyticsInitialized is false");
            return;
        }
        final Pair<String, Bundle> trackingData = NativeHelper.parseTrackingEventString(eventData);
        // The start event sends a progression event with mode and difficulty bucket, then one
        // design event. That design event is keyed by the daily key when the bundle has one, and
        // by mode and level_id otherwise.
        if (trackingData.first.equals("progress_start")) {
            GameAnalytics.addProgressionEvent(GAProgressionStatus.Start,
                    trackingData.second.getString("mode"),
                    trackingGetDifficultyString(trackingData.second.getInt("difficulty")));
            if (trackingData.second.containsKey("daily_key")) {
                GameAnalytics.addDesignEvent(String.format("daily_started:%s",
                        trackingGetDailyLevelIdString(trackingData.second.getInt("daily_key"))), 1.0);
            } else {
                GameAnalytics.addDesignEvent(String.format("game_start:%s",
                        trackingGetLevelIdString(
                                trackingData.second.getString("mode"),
                                trackingData.second.getInt("level_id"))), 1.0);
            }
        } else if (trackingData.first.equals("progress_fail")) {
            // The fail and complete events also carry the score as the progression value.
            GameAnalytics.addProgressionEvent(GAProgressionStatus.Fail,
                    trackingData.second.getString("mode"),
                    trackingGetDifficultyString(trackingData.second.getInt("difficulty")),
                    trackingData.second.getInt("score"));
            if (trackingData.second.containsKey("daily_key")) {
                GameAnalytics.addDesignEvent(String.format("daily_lose:%s",
                        trackingGetDailyLevelIdString(trackingData.second.getInt("daily_key"))), 1.0);
            } else {
                GameAnalytics.addDesignEvent(String.format("game_lose:%s",
                        trackingGetLevelIdString(
                                trackingData.second.getString("mode"),
                                trackingData.second.getInt("level_id"))), 1.0);
            }
        } else if (trackingData.first.equals("progress_complete")) {
            GameAnalytics.addProgressionEvent( GAProgressionStatus.Complete,
                    trackingData.second.getString("mode"),
                    trackingGetDifficultyString(trackingData.second.getInt("difficulty")),
                    trackingData.second.getInt("score"));
            if (trackingData.second.containsKey("daily_key")) {
                GameAnalytics.addDesignEvent(String.format("daily_complete:%s",
                        trackingGetDailyLevelIdString(trackingData.second.getInt("daily_key"))), 1.0);
            } else {
                GameAnalytics.addDesignEvent(String.format("game_complete:%s",
                        trackingGetLevelIdString(
                                trackingData.second.getString("mode"),
                                trackingData.second.getInt("level_id"))), 1.0);
            }
        } else if (trackingData.first.equals("game_continue")) {
            // A continue sends only a design event and no progression event.
            if (trackingData.second.containsKey("daily_key")) {
                GameAnalytics.addDesignEvent(String.format("daily_continue:%s",
                        trackingGetDailyLevelIdString(trackingData.second.getInt("daily_key"))), 1.0);
            } else {
                GameAnalytics.addDesignEvent(String.format("game_continue:%s",
                        trackingGetLevelIdString(
                                trackingData.second.getString("mode"),
                                trackingData.second.getInt("level_id"))), 1.0);
            }
        } else {
            // Builds the key from the event name plus ":" and each field except "value", in the
            // order keySet returns them. For example, name "shop" with item=coins gives
            // "shop:coins".
            String key = trackingData.first;
            for (final String k: trackingData.second.keySet()) {
                if (!k.equals("value")) {
                    key += ":";
                    key += trackingData.second.get(k).toString();
                }
            }
            final Object valueO = trackingData.second.get("value");
            if (valueO != null) {
                // A numeric value becomes the design event's value, so "shop:coins" with value 5
                // is sent with 5.0. Any other type is appended to the key as text.
                if (valueO instanceof Number) {
                    final Number value = (Number)valueO;
                    GameAnalytics.addDesignEvent(key, value.doubleValue());
                    Log.v("GA", "design " + key + " value=" + value.doubleValue());
                } else {
                    final String value = valueO.toString();
                    GameAnalytics.addDesignEvent(key + ":" + value);
                    Log.v("GA", "design " + key + ":" + value);
                }
            } else {
                // With no "value" field, the key alone is sent.
                GameAnalytics.addDesignEvent(key);
                Log.v("GA", "design " + key);
            }
        }
    }
}
