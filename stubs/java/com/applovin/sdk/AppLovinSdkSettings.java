/*
 * Stand-in for the AppLovin SDK's settings (an ad service, not rebuilt here): nothing to set.
 */
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdkSettings {
    public AppLovinSdkSettings(Context context) {
    }
}
