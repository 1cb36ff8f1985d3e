// Stand-in for Umeng analytics (com.umeng.analytics.MobclickAgent): keeps every event it is sent (getEvents) instead of uploading it.
package com.umeng.analytics;

import android.content.Context;
import android.util.Pair;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class MobclickAgent {
    private static final List<Pair<String, Map<String, Object>>> events = new CopyOnWriteArrayList<>();

    public static void onEvent(Context context, String eventId) {
        onEventObject(context, eventId, null);
    }

    public static void onEventObject(Context context, String eventId, Map<String, Object> params) {
        events.add(Pair.create(eventId, params));
    }

    public static List<Pair<String, Map<String, Object>>> getEvents() {
        return events;
    }
}
