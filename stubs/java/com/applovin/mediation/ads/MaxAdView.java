/*
 * Stand-in for AppLovin MAX's banner view (an ad service, not rebuilt here): a plain view that turns
 * grey once its ad is loaded.
 */
package com.applovin.mediation.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

public class MaxAdView extends View {
    public MaxAdView(String adUnitId, Activity activity) {
        super(activity);
    }

    public void setExtraParameter(String key, String value) {
    }

    /**
     * Only recolours the view here; MAX requests a banner ad.
     */
    public void loadAd() {
        post(() -> setBackgroundColor(Color.LTGRAY));
    }

    public void destroy() {
    }
}
