/*
 * Stand-in for Google UMP's consent information (a consent service, not served): the consent status is
 * kept in the app's SharedPreferences, ads can be requested once a choice is recorded, and an info
 * update succeeds when a network is connected and fails otherwise, posted to the main looper.
 */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {
    private static final String STATUS = "consent_status";

    private final SharedPreferences mPreferences;

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    ConsentInformation(Context context) {
        mPreferences = context.getApplicationContext().getSharedPreferences("ump_consent", Context.MODE_PRIVATE);
    }

    /**
     * The parameters are ignored and only connectivity is checked; the real SDK asks Google's
     * servers for the consent status.
     */
    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
            OnConsentInfoUpdateSuccessListener successListener, OnConsentInfoUpdateFailureListener failureListener) {
        NetworkInfo network = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (network != null && network.isConnected()) {
            new Handler(Looper.getMainLooper()).post(successListener::onConsentInfoUpdateSuccess);
        } else {
            new Handler(Looper.getMainLooper()).post(() -> failureListener.onConsentInfoUpdateFailure(new FormError(2, "No network")));
        }
    }

    /**
     * True only after recordChoice stores a status; the real SDK also allows ads when consent is
     * not required.
     */
    public boolean canRequestAds() {
        return mPreferences.contains(STATUS);
    }

    void recordChoice() {
        mPreferences.edit().putString(STATUS, "OBTAINED").apply();
    }
}
