// Stand-in for AppLovin MAX (com.applovin.sdk.AppLovinSdkSettings): the settings SDK init reads.
package com.applovin.sdk;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppLovinSdkSettings {
    private boolean exceptionHandlerEnabled = true;
    private boolean creativeDebuggerEnabled = true;
    private List<String> initializationAdUnitIds = new ArrayList<>();
    private final Map<String, String> extraParameters = new ConcurrentHashMap<>();
    private final TermsAndPrivacyPolicyFlowSettings termsAndPrivacyPolicyFlowSettings = new TermsAndPrivacyPolicyFlowSettings();

    public AppLovinSdkSettings(Context context) {
    }

    public boolean isExceptionHandlerEnabled() {
        return exceptionHandlerEnabled;
    }

    public void setExceptionHandlerEnabled(boolean enabled) {
        exceptionHandlerEnabled = enabled;
    }

    public boolean isCreativeDebuggerEnabled() {
        return creativeDebuggerEnabled;
    }

    public void setCreativeDebuggerEnabled(boolean enabled) {
        creativeDebuggerEnabled = enabled;
    }

    public List<String> getInitializationAdUnitIds() {
        return initializationAdUnitIds;
    }

    public void setInitializationAdUnitIds(List<String> ids) {
        initializationAdUnitIds = ids;
    }

    public void setExtraParameter(String key, String value) {
        extraParameters.put(key, value);
    }

    public Map<String, String> getExtraParameters() {
        return extraParameters;
    }

    public TermsAndPrivacyPolicyFlowSettings getTermsAndPrivacyPolicyFlowSettings() {
        return termsAndPrivacyPolicyFlowSettings;
    }

    public static class TermsAndPrivacyPolicyFlowSettings {
        private boolean enabled;
        private Uri privacyPolicyUri;
        private Uri termsOfServiceUri;
        AppLovinSdkConfiguration.ConsentFlowUserGeography debugUserGeography;

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public Uri getPrivacyPolicyUri() {
            return privacyPolicyUri;
        }

        public void setPrivacyPolicyUri(Uri uri) {
            privacyPolicyUri = uri;
        }

        public Uri getTermsOfServiceUri() {
            return termsOfServiceUri;
        }

        public void setTermsOfServiceUri(Uri uri) {
            termsOfServiceUri = uri;
        }

        public void setDebugUserGeography(AppLovinSdkConfiguration.ConsentFlowUserGeography geography) {
            debugUserGeography = geography;
        }
    }
}
