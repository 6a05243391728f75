/*
 * Stand-in for Firebase Remote Config's exception (not served).
 */
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigException extends Exception {
    private final int mCode;

    public FirebaseRemoteConfigException(String message, int code) {
        super(message);
        mCode = code;
    }

    /**
     * This stub returns a plain int, while the real exception's getCode returns a Code enum value.
     */
    public int getCode() {
        return mCode;
    }
}
