/*
 * Stand-in for Google UMP's consent information (a consent service, not served): the consent status is
 * kept in the app's SharedPreferences, ads can be requested once a choice is recorded, and an info
 * update always succeeds, posted to the main looper.
 */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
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

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
            OnConsentInfoUpdateSuccessListener successListener, OnConsentInfoUpdateFailureListener failureListener) {
        new Handler(Looper.getMainLooper()).post(successListener::onConsentInfoUpdateSuccess);
    }

    public boolean canRequestAds() {
        return mPreferences.contains(STATUS);
    }

    void recordChoice() {
        mPreferences.edit().putString(STATUS, "OBTAINED").apply();
    }
}
