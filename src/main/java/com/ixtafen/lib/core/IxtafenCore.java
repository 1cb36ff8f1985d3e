package com.ixtafen.lib.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.ixtafen.lib.core.info.AppInfo;

/**
 * The SDK core: the application context, the app's ixtafen id and channel, and what is known of
 * the install (AppInfo, recorded on the first run).
 */
public class IxtafenCore {
    private static Context context;
    private static AppInfo appInfo;
    private static final SdkLocalConfig sdkLocalConfig = new SdkLocalConfig();

    public static synchronized void init(Context ctx) {
        if (context == null) {
            context = ctx.getApplicationContext();
            appInfo = new AppInfo(context);
        }
    }

    public static Context getContext() {
        return context;
    }

    /** A debuggable build. */
    public static boolean isDebug() {
        return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** Test builds talk to the test hosts: a debuggable build is one. */
    public static boolean isTest() {
        return isDebug();
    }

    public static String getIxtafenAppId() {
        return sdkLocalConfig.ixtafenAppId;
    }

    public static String getChannel() {
        return sdkLocalConfig.channel;
    }

    public static AppInfo getAppInfo() {
        return appInfo;
    }

    public static SdkLocalConfig getSdkLocalConfig() {
        return sdkLocalConfig;
    }

    /** What the app sets before the SDK starts. */
    public static class SdkLocalConfig {
        private String ixtafenAppId = "";
        private String channel = "";
        private final PluginConfig pluginConfig = new PluginConfig();

        public SdkLocalConfig setIxtafenAppId(String ixtafenAppId) {
            this.ixtafenAppId = ixtafenAppId;
            return this;
        }

        public SdkLocalConfig setChannel(String channel) {
            this.channel = channel;
            return this;
        }

        public PluginConfig getPluginConfig() {
            return pluginConfig;
        }
    }

    /** Which plug-ins the SDK reports through. */
    public static class PluginConfig {
        private boolean yfEvent;

        public PluginConfig setYFEvent(boolean yfEvent) {
            this.yfEvent = yfEvent;
            return this;
        }

        public boolean isYFEvent() {
            return yfEvent;
        }
    }
}
