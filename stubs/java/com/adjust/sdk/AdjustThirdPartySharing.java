// Stand-in for Adjust (com.adjust.sdk.AdjustThirdPartySharing): what the app lets Adjust share with a partner.
package com.adjust.sdk;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AdjustThirdPartySharing {
    private final Boolean enabled;
    private final Map<String, String> granularOptions = new ConcurrentHashMap<>();

    /** Null leaves sharing as it is. */
    public AdjustThirdPartySharing(Boolean enabled) {
        this.enabled = enabled;
    }

    public void addGranularOption(String partner, String key, String value) {
        granularOptions.put(partner + "." + key, value);
    }

    public Boolean getEnabled() {
        return enabled;
    }

    /** "partner.key" to value. */
    public Map<String, String> getGranularOptions() {
        return granularOptions;
    }
}
