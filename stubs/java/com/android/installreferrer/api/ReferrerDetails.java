// Stand-in for the Play Install Referrer library (com.android.installreferrer.api.ReferrerDetails): the install's referrer.
package com.android.installreferrer.api;

public class ReferrerDetails {
    private final String installReferrer;

    ReferrerDetails(String installReferrer) {
        this.installReferrer = installReferrer;
    }

    public String getInstallReferrer() {
        return installReferrer;
    }
}
