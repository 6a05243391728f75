/*
 * Stand-in for Google UMP (a consent service, not served): its form, when consent is still required or
 * when the privacy options are asked for, records the player's choice and reports its dismissal with
 * no error, posted to the main looper.
 */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class UserMessagingPlatform {
    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }

    private UserMessagingPlatform() {
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return new ConsentInformation(context);
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity, OnConsentFormDismissedListener listener) {
        if (getConsentInformation(activity).canRequestAds()) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onConsentFormDismissed(null));
        } else {
            showPrivacyOptionsForm(activity, listener);
        }
    }

    /**
     * No form is shown and a choice is recorded at once; the real SDK shows the privacy options
     * form and waits for the user.
     */
    public static void showPrivacyOptionsForm(Activity activity, OnConsentFormDismissedListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            getConsentInformation(activity).recordChoice();
            listener.onConsentFormDismissed(null);
        });
    }
}
