/*
 * Stand-in for the GameAnalytics SDK's progression status (an analytics service, not served).
 */
package com.gameanalytics.sdk;

public enum GAProgressionStatus {
    Start,
    Fail,
    Complete
}
