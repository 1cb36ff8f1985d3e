package com.ixtafen.service.core;

import org.json.JSONObject;

import java.util.Locale;

/**
 * Picks from a locales object, e.g. {"default": .., "en": .., "zh-CN": ..}, the entry for the
 * device language: "language-COUNTRY" first, then "language", then "default".
 */
public class TranslateUtil {

    public static String translateToString(JSONObject locales) {
        Object entry = translate(locales);
        return entry == null ? null : entry.toString();
    }

    public static JSONObject translateToJsonObj(JSONObject locales) {
        Object entry = translate(locales);
        return entry instanceof JSONObject ? (JSONObject) entry : null;
    }

    public static JSONObject getDefObj(JSONObject locales) {
        return locales.optJSONObject("default");
    }

    private static Object translate(JSONObject locales) {
        Locale locale = Locale.getDefault();
        String[] keys = {locale.getLanguage() + "-" + locale.getCountry(), locale.getLanguage(), "default"};
        for (String key : keys) {
            if (locales.has(key)) {
                return locales.opt(key);
            }
        }
        return null;
    }
}
