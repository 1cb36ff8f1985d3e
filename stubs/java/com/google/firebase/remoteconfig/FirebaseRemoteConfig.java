// Stand-in for Firebase Remote Config (com.google.firebase.remoteconfig.FirebaseRemoteConfig): the "server" is the map getServerValues() (set by tests and the example); fetchAndActivate makes its values the active ones, on the main looper.
package com.google.firebase.remoteconfig;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseRemoteConfig {
    private static final Map<String, String> server = new ConcurrentHashMap<>();
    private static FirebaseRemoteConfig instance;
    private final Map<String, String> active = new ConcurrentHashMap<>();
    private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) instance = new FirebaseRemoteConfig();
        return instance;
    }

    /** The values the remote server holds. */
    public static Map<String, String> getServerValues() {
        return server;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
        return new Task<>(true, null);
    }

    /**
     * Fetches the server's values; they become active on the main looper, before the task's listeners run.
     * The task's result: whether they change the active values.
     */
    public Task<Boolean> fetchAndActivate() {
        Map<String, String> fetched = new HashMap<>(server);
        boolean changed = !active.equals(fetched);
        new Handler(Looper.getMainLooper()).post(() -> {
            active.clear();
            active.putAll(fetched);
        });
        return new Task<>(true, changed);
    }

    /** The active value, "" when there is none. */
    public String getString(String key) {
        String value = active.get(key);
        return value == null ? "" : value;
    }

    /** Drops the active values (a fresh install). */
    public void reset() {
        active.clear();
    }
}
