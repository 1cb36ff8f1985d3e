package com.ixtafen.service.core.info;

/**
 * What IxtafenServiceConfig keeps per id in its preferences: the config URL and download time,
 * for the live and the test host.
 */
public class AdConfigCache {
    public String id;
    public String url;
    public String urlTest;
    public long time;
    public long timeTest;

    public AdConfigCache(String id) {
        this.id = id;
    }
}
