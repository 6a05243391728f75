/*
 * Stand-in for a Firebase Remote Config value (not served).
 */
package com.google.firebase.remoteconfig;

public interface FirebaseRemoteConfigValue {
    /**
     * Only asString exists here; the real interface also has asBoolean, asLong, asDouble,
     * asByteArray and getSource.
     */
    String asString();
}
