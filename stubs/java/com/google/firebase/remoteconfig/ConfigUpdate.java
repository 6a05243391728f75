/*
 * Stand-in for a Firebase Remote Config real-time update (not served): the keys that changed.
 */
package com.google.firebase.remoteconfig;

import java.util.Set;

public class ConfigUpdate {
    private final Set<String> mUpdatedKeys;

    ConfigUpdate(Set<String> updatedKeys) {
        mUpdatedKeys = updatedKeys;
    }

    public Set<String> getUpdatedKeys() {
        return mUpdatedKeys;
    }
}
