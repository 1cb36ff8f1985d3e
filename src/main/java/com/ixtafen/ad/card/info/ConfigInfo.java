package com.ixtafen.ad.card.info;

import android.content.Context;
import android.content.pm.PackageManager;

import com.ixtafen.lib.core.tools.SharedPreferencesHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The parsed card config. Ads are kept highest weight first; a weight set through setWeight (a
 * click sets 0) is stored and replaces the config's weight from then on.
 */
public class ConfigInfo {
    private static final String WEIGHT_KEY = "ixtafen_ad_card_weight_";
    public boolean isOpen;
    public String title;
    public int cdTime;
    public int offset;
    public int maxShow;
    public int loopCount;
    public int closeStartDelay;
    public List<AdInfo> adList = new ArrayList<>();

    public void addAdInfo(Context context, AdInfo adInfo) {
        adInfo.weight = SharedPreferencesHelper.getValue(WEIGHT_KEY + adInfo.adId, adInfo.weight);
        adList.add(adInfo);
    }

    /**
     * Open, and at least one ad for an app that is not installed.
     */
    public boolean canShow(Context context) {
        return isOpen && !allAd(context).isEmpty();
    }

    public String getTitle() {
        return title;
    }

    public void setWeight(AdInfo adInfo) {
        SharedPreferencesHelper.setValue(WEIGHT_KEY + adInfo.adId, adInfo.weight);
    }

    /**
     * Re-reads the stored weights and sorts again, highest weight first.
     */
    public void refresh(Context context) {
        for (AdInfo adInfo : adList) {
            adInfo.weight = SharedPreferencesHelper.getValue(WEIGHT_KEY + adInfo.adId, adInfo.weight);
        }
        Collections.sort(adList, (o1, o2) -> Integer.compare(o2.weight, o1.weight));
    }

    /**
     * The ads to show, in order: those whose app is not installed on this device.
     */
    public List<AdInfo> allAd(Context context) {
        List<AdInfo> list = new ArrayList<>();
        PackageManager pm = context.getPackageManager();
        for (AdInfo adInfo : adList) {
            try {
                pm.getPackageInfo(adInfo.pkg, 0);
            } catch (PackageManager.NameNotFoundException e) {
                list.add(adInfo);
            }
        }
        return list;
    }
}
