/*
 * Stand-in for AppLovin MAX's ad formats (an ad service, not rebuilt here).
 */
package com.applovin.mediation;

public final class MaxAdFormat {
    public static final MaxAdFormat INTERSTITIAL = new MaxAdFormat("INTER");
    public static final MaxAdFormat REWARDED = new MaxAdFormat("REWARDED");

    private final String mLabel;

    private MaxAdFormat(String label) {
        mLabel = label;
    }

    public String getLabel() {
        return mLabel;
    }
}
