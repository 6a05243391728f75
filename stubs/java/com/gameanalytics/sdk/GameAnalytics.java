/*
 * Stand-in for the GameAnalytics SDK (an analytics service, not served): every call is logged with its
 * values through android.util.Log under the tag "GameAnalytics", standing in for sending it.
 */
package com.gameanalytics.sdk;

import android.app.Activity;
import android.util.Log;

import org.json.JSONObject;

public class GameAnalytics {
    private static final String TAG = "GameAnalytics";

    public static void configureAutoDetectAppVersion(boolean flag) {
        Log.i(TAG, "configureAutoDetectAppVersion " + flag);
    }

    /**
     * Only logs the game key here, unlike GameAnalytics, which also uses the secret key and sends
     * events to its servers.
     */
    public static void initialize(Activity activity, String gameKey, String secretKey) {
        Log.i(TAG, "initialize " + gameKey);
    }

    public static void addProgressionEvent(GAProgressionStatus status, String progression01, String progression02) {
        Log.i(TAG, "addProgressionEvent " + status + " " + progression01 + " " + progression02);
    }

    public static void addProgressionEvent(GAProgressionStatus status, String progression01, String progression02, int score) {
        Log.i(TAG, "addProgressionEvent " + status + " " + progression01 + " " + progression02 + " score=" + score);
    }

    public static void addDesignEvent(String eventId) {
        Log.i(TAG, "addDesignEvent " + eventId);
    }

    public static void addDesignEvent(String eventId, double value) {
        Log.i(TAG, "addDesignEvent " + eventId + " value=" + value);
    }

    public static void addImpressionMaxEvent(String sdkVersion, JSONObject impressionData) {
        Log.i(TAG, "addImpressionMaxEvent " + sdkVersion + " " + impressionData);
    }
}
