/*
 * Stand-in for Firebase Remote Config's listener registration (not served): remove() stops the
 * listener from getting updates.
 */
package com.google.firebase.remoteconfig;

public interface ConfigUpdateListenerRegistration {
    void remove();
}
