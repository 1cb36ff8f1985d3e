/*
 * Tells whether two optional libraries are in the app by trying to load a known class of each by
 * name.
 */
package com.ixtafen.lib.core.manager;

import com.ixtafen.lib.core.tools.IxtafenSdkTools;

/**
 * Which optional parts are in the app.
 */
public class SdkManager {
    public static boolean hasIxtafenConsole() {
        return IxtafenSdkTools.containsClass("com.ixtafen.lib.console.IxtafenConsole");
    }

    public static boolean hasYifanEvent() {
        return IxtafenSdkTools.containsClass("com.fineboost.sdk.dataacqu.YFDataAgent");
    }
}
