// Stand-in for AppLovin MAX (com.applovin.mediation.MaxAdRevenueListener): a paid impression.
package com.applovin.mediation;

public interface MaxAdRevenueListener {
    void onAdRevenuePaid(MaxAd ad);
}
