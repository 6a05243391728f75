/*
 * Stand-in for Firebase Remote Config and its server (neither is served). It holds the server's
 * template of string values, which publishTemplate sets, standing in for the console, telling every
 * registered ConfigUpdateListener which keys changed. fetchAndActivate() and activate() copy the
 * template into the active values and return completed Tasks of play-services-tasks.
 */
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig sInstance = new FirebaseRemoteConfig();

    private final Map<String, String> mTemplate = new HashMap<>();
    private final Map<String, String> mActive = new HashMap<>();
    private final List<ConfigUpdateListener> mListeners = new ArrayList<>();

    public static FirebaseRemoteConfig getInstance() {
        return sInstance;
    }

    /** The console's part: publishes a new template and tells each listener the keys that changed. */
    public static void publishTemplate(Map<String, String> template) {
        final Set<String> changedKeys = new HashSet<>(template.keySet());
        changedKeys.addAll(sInstance.mTemplate.keySet());
        changedKeys.removeIf(key -> Objects.equals(template.get(key), sInstance.mTemplate.get(key)));
        sInstance.mTemplate.clear();
        sInstance.mTemplate.putAll(template);
        final ConfigUpdate update = new ConfigUpdate(changedKeys);
        for (ConfigUpdateListener listener : new ArrayList<>(sInstance.mListeners)) {
            listener.onUpdate(update);
        }
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        // The settings are ignored, while the real call applies the fetch interval and timeout.
        return Tasks.forResult(null);
    }

    public Task<Boolean> fetchAndActivate() {
        // Nothing is fetched; real Remote Config downloads the template over the network before
        // activating it.
        return activate();
    }

    public Task<Boolean> activate() {
        final boolean changed = !mActive.equals(mTemplate);
        mActive.clear();
        mActive.putAll(mTemplate);
        return Tasks.forResult(changed);
    }

    public Map<String, FirebaseRemoteConfigValue> getAll() {
        final Map<String, FirebaseRemoteConfigValue> values = new HashMap<>();
        for (Map.Entry<String, String> entry : mActive.entrySet()) {
            values.put(entry.getKey(), entry::getValue);
        }
        return values;
    }

    public String getString(String key) {
        return mActive.getOrDefault(key, "");
    }

    public ConfigUpdateListenerRegistration addOnConfigUpdateListener(ConfigUpdateListener listener) {
        mListeners.add(listener);
        return () -> mListeners.remove(listener);
    }
}
