/*
 * Hands out preferences files by name, caching each after the first lookup, and reads and writes
 * typed values in the default file. IxtafenCore.init must have run first, since the first lookup
 * of each name uses its context.
 */
package com.ixtafen.lib.core.tools;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixtafen.lib.core.IxtafenCore;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's key-value store (preferences "ixtafen_sdk" of the context IxtafenCore holds). The
 * preferences objects are cached by name.
 */
public class SharedPreferencesHelper {
    private static final String DEFAULT_NAME = "ixtafen_sdk";
    private static final Map<String, SharedPreferences> cache = new HashMap<>();

    public static synchronized SharedPreferences getShared(String name) {
        SharedPreferences shared = cache.get(name);
        if (shared == null) {
            shared = IxtafenCore.getContext().getSharedPreferences(name, Context.MODE_PRIVATE);
            cache.put(name, shared);
        }
        return shared;
    }

    public static synchronized void removeSharedCache(String name) {
        cache.remove(name);
    }

    @SuppressWarnings("unchecked")
    public static <T> T getValue(String key, T defValue) {
        Object value = getShared(DEFAULT_NAME).getAll().get(key);
        // The stored object is cast unchecked, so a type other than the default's fails only where
        // the caller uses the result.
        return value == null ? defValue : (T) value;
    }

    public static <T> void setValue(String key, T value) {
        SharedPreferences.Editor editor = getShared(DEFAULT_NAME).edit();
        // Boolean, Integer, Float and Long keep their type, and null deletes the key. Any other
        // type, Double included, is stored as its toString text and reads back as a String.
        if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
        else if (value instanceof Integer) editor.putInt(key, (Integer) value);
        else if (value instanceof Float) editor.putFloat(key, (Float) value);
        else if (value instanceof Long) editor.putLong(key, (Long) value);
        else if (value == null) editor.remove(key);
        else editor.putString(key, value.toString());
        editor.apply();
    }
}
