/*
 * On the first run, records the app's version name and the date in its own preferences file, then
 * serves them beside the current version name and channel. The first channel is recorded later, on
 * the first call to getFirstChannel that sees a non-empty channel from IxtafenCore.
 */
package com.ixtafen.lib.core.info;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.ixtafen.lib.core.IxtafenCore;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's version and channel now, and as they were on the first run (kept in preferences).
 */
public class AppInfo {
    private static final String SHARED_NAME = "ixtafen_app_info";
    private final String nowVerName;
    private final String firstVerName;
    private final String firstDate;
    private final SharedPreferences shared;

    public AppInfo(Context context) {
        String verName;
        try {
            verName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            verName = null;
        }
        // A missing package or version name becomes the empty string, never null.
        nowVerName = verName == null ? "" : verName;
        shared = context.getSharedPreferences(SHARED_NAME, Context.MODE_PRIVATE);
        // Only the version key marks the first run. The date is written in the same edit, and
        // apply updates the in-memory values at once, so the reads below already see them.
        if (!shared.contains("first_ver_name")) {
            shared.edit().putString("first_ver_name", nowVerName)
                    .putString("first_date", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()))
                    .apply();
        }
        firstVerName = shared.getString("first_ver_name", nowVerName);
        firstDate = shared.getString("first_date", "");
    }

    public String getNowVerName() {
        return nowVerName;
    }

    public String getFirstVerName() {
        return firstVerName;
    }

    /** yyyy-MM-dd of the first run. */
    public String getFirstDate() {
        return firstDate;
    }

    public String getNowChannel() {
        return IxtafenCore.getChannel();
    }

    /** The first channel that was set on this install. */
    public String getFirstChannel() {
        String first = shared.getString("first_channel", "");
        String now = getNowChannel();
        // For example, if the channel is empty on the first call, nothing is saved and "" is
        // returned. If it is later "a", that is saved and returned; if it then becomes "b", "a" is
        // still returned.
        if (first.isEmpty() && now != null && !now.isEmpty()) {
            shared.edit().putString("first_channel", now).apply();
            return now;
        }
        return first;
    }
}
