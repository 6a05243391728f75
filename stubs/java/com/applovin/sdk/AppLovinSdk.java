/*
 * Stand-in for the AppLovin SDK (an ad service, not rebuilt here): initialisation completes at once,
 * posted to the main looper.
 */
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AppLovinSdk {
    public static final String VERSION = "stand-in";

    private final AppLovinSdkConfiguration mConfiguration = new AppLovinSdkConfiguration();

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    /**
     * A new object on every call here; AppLovin returns one shared instance.
     */
    public static AppLovinSdk getInstance(Context context) {
        return new AppLovinSdk();
    }

    public void setMediationProvider(String mediationProvider) {
    }

    public void initializeSdk(SdkInitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onSdkInitialized(mConfiguration));
    }

    public AppLovinSdkConfiguration getConfiguration() {
        return mConfiguration;
    }
}
