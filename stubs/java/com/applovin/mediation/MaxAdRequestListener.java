// Stand-in for AppLovin MAX (com.applovin.mediation.MaxAdRequestListener): a request sent for an ad unit.
package com.applovin.mediation;

public interface MaxAdRequestListener {
    void onAdRequestStarted(String adUnitId);
}
