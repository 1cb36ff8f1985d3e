// Stand-in for the Play Install Referrer library (com.android.installreferrer.api.InstallReferrerClient): a connection to the Play Store's referrer service. The store's answer (responseCode, referrer) is set by tests and the example; the answer comes on a worker thread, not inside the call; connections counts the connections made.
package com.android.installreferrer.api;

import android.content.Context;

import java.util.concurrent.atomic.AtomicInteger;

public class InstallReferrerClient {
    public static volatile int responseCode = InstallReferrerResponse.OK;
    public static volatile String referrer = "utm_source=google-play&utm_medium=organic";
    public static final AtomicInteger connections = new AtomicInteger();
    private volatile boolean connected;

    private InstallReferrerClient() {
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(InstallReferrerStateListener listener) {
        connections.incrementAndGet();
        new Thread(() -> {
            connected = responseCode == InstallReferrerResponse.OK;
            listener.onInstallReferrerSetupFinished(responseCode);
        }).start();
    }

    public ReferrerDetails getInstallReferrer() {
        if (!connected) throw new IllegalStateException("Not connected. Please start a connection first.");
        return new ReferrerDetails(referrer);
    }

    public void endConnection() {
        connected = false;
    }

    public static class Builder {
        public InstallReferrerClient build() {
            return new InstallReferrerClient();
        }
    }

    public static class InstallReferrerResponse {
        public static final int SERVICE_UNAVAILABLE = 1;
        public static final int FEATURE_NOT_SUPPORTED = 2;
        public static final int OK = 0;
    }
}
