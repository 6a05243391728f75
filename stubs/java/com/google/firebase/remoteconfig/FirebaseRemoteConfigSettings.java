/*
 * Stand-in for Firebase Remote Config's settings (not served): the stand-in fetches at once, so there
 * is nothing to keep.
 */
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {
    public static class Builder {
        public Builder setMinimumFetchIntervalInSeconds(long seconds) {
            return this;
        }

        public Builder setFetchTimeoutInSeconds(long seconds) {
            return this;
        }

        /**
         * Both builder values are dropped, unlike the real settings, which keep them.
         */
        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings();
        }
    }
}
