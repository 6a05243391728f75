/*
 * Stand-in for AppLovin MAX's ad (an ad service, not rebuilt here): what a loaded ad tells about itself.
 */
package com.applovin.mediation;

public interface MaxAd {
    String getAdUnitId();

    MaxAdFormat getFormat();

    String getNetworkName();

    String getPlacement();

    String getCreativeId();

    double getRevenue();
}
