// Stand-in for AppLovin MAX (com.applovin.sdk.AppLovinSdkConfiguration): what SDK init reports.
package com.applovin.sdk;

public class AppLovinSdkConfiguration {
    public enum ConsentFlowUserGeography { UNKNOWN, GDPR, OTHER }

    private final ConsentFlowUserGeography consentFlowUserGeography;

    /**
     * Only the consent-flow geography is held here; the SDK's configuration also reports more,
     * such as the country code.
     */
    AppLovinSdkConfiguration(ConsentFlowUserGeography geography) {
        consentFlowUserGeography = geography;
    }

    public ConsentFlowUserGeography getConsentFlowUserGeography() {
        return consentFlowUserGeography;
    }
}
