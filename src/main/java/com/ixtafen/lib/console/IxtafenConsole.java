package com.ixtafen.lib.console;

import com.ixtafen.lib.console.imp.SwitchCallback;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The debug console: the SDK's parts register their switches here by title.
 */
public class IxtafenConsole {
    private static final Map<String, SwitchCallback> switches = new LinkedHashMap<>();

    public static synchronized void registerSwitch(String title, SwitchCallback callback) {
        switches.put(title, callback);
    }
}
