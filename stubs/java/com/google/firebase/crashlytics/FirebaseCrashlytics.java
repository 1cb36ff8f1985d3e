// Stand-in for Firebase Crashlytics (com.google.firebase.crashlytics.FirebaseCrashlytics): keeps the recorded exceptions and log lines instead of uploading them; needs the Firebase app.
package com.google.firebase.crashlytics;

import com.google.firebase.FirebaseApp;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseCrashlytics {
    private static FirebaseCrashlytics instance;
    private final List<Throwable> exceptions = new CopyOnWriteArrayList<>();
    private final List<String> logs = new CopyOnWriteArrayList<>();

    private FirebaseCrashlytics() {
    }

    public static synchronized FirebaseCrashlytics getInstance() {
        FirebaseApp.getInstance();
        if (instance == null) instance = new FirebaseCrashlytics();
        return instance;
    }

    public void recordException(Throwable throwable) {
        // A null throwable is kept here; Crashlytics ignores it and logs a warning.
        exceptions.add(throwable);
    }

    public void log(String message) {
        logs.add(message);
    }

    public List<Throwable> getExceptions() {
        return exceptions;
    }

    public List<String> getLogs() {
        return logs;
    }
}
