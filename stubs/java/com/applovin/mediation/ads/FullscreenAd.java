/*
 * Stand-in for AppLovin MAX's full-screen ads (an ad service, not rebuilt here), the part the
 * interstitial and the rewarded ad share: a load always succeeds and makes the ad ready; showing a
 * ready ad reports it displayed, its revenue paid and then hidden; showing an ad that is not ready
 * reports a display failure. Every callback is posted to the main looper.
 */
package com.applovin.mediation.ads;

import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;

abstract class FullscreenAd implements MaxAd {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final String mAdUnitId;
    private final MaxAdFormat mFormat;
    private MaxAdListener mListener;
    private MaxAdRevenueListener mRevenueListener;
    private boolean mReady;

    FullscreenAd(String adUnitId, MaxAdFormat format) {
        mAdUnitId = adUnitId;
        mFormat = format;
    }

    public void setListener(MaxAdListener listener) {
        mListener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        mRevenueListener = listener;
    }

    /**
     * Always succeeds here, on a later main-looper turn, whereas MAX loads over the network and
     * can call onAdLoadFailed.
     */
    public void loadAd() {
        mHandler.post(() -> {
            mReady = true;
            mListener.onAdLoaded(this);
        });
    }

    public boolean isReady() {
        return mReady;
    }

    public void showAd() {
        mHandler.post(() -> {
            if (!mReady) {
                mListener.onAdDisplayFailed(this, new MaxError() {
                });
                return;
            }
            mReady = false;
            mListener.onAdDisplayed(this);
            mRevenueListener.onAdRevenuePaid(this);
            onShown(mListener);
            mListener.onAdHidden(this);
        });
    }

    /** Runs between the revenue and the hiding of a shown ad. */
    void onShown(MaxAdListener listener) {
    }

    public void destroy() {
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public String getAdUnitId() {
        return mAdUnitId;
    }

    @Override
    public MaxAdFormat getFormat() {
        return mFormat;
    }

    @Override
    public String getNetworkName() {
        // Fixed here; MAX names the network that served the ad.
        return "stand-in";
    }

    @Override
    public String getPlacement() {
        return null;
    }

    @Override
    public String getCreativeId() {
        return null;
    }

    @Override
    public double getRevenue() {
        // Always 0 here; MAX reports the impression's revenue.
        return 0;
    }
}
