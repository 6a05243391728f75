/*
 * Stand-in for the AppLovin SDK's configuration (an ad service, not rebuilt here): the country code
 * comes from the device locale.
 */
package com.applovin.sdk;

import java.util.Locale;

public class AppLovinSdkConfiguration {
    public String getCountryCode() {
        return Locale.getDefault().getCountry();
    }
}
