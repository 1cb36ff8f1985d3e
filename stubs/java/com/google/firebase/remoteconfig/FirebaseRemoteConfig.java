// Stand-in for Firebase Remote Config (com.google.firebase.remoteconfig.FirebaseRemoteConfig): the "server" is the map getServerValues() (set by tests and the example); fetchAndActivate copies it into the active values and completes on the main looper.
package com.google.firebase.remoteconfig;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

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
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }

    /** Completes true when the fetched values changed the active ones. */
    public Task<Boolean> fetchAndActivate() {
        TaskCompletionSource<Boolean> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            boolean changed = !active.equals(server);
            active.clear();
            active.putAll(server);
            source.setResult(changed);
        });
        return source.getTask();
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
