// Stand-in for the YF data agent (com.fineboost.sdk.dataacqu, a vendor jar not served by any
// registry): it keeps each tracked event, in order, where the program's code or a test can read it.
package com.fineboost.sdk.dataacqu;

import java.util.AbstractMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class YFDataAgent {
    /** Every tracked event as (name, params), oldest first. */
    public static final List<Map.Entry<String, Map<String, Object>>> events = new CopyOnWriteArrayList<>();

    public static void trackEvents(String eventName, Map<String, Object> params) {
        events.add(new AbstractMap.SimpleImmutableEntry<>(eventName, params));
    }
}
