package com.ixtafen.service.core;

import com.fineboost.sdk.dataacqu.YFDataAgent;

import java.util.Map;

public class YFEventHelper {

    /**
     * Hands the event on to the YF data agent.
     */
    public static void event(String name, Map<String, Object> params) {
        YFDataAgent.trackEvents(name, params);
    }
}
