/*
 * One shared Gson instance, created at class load, for every caller.
 */
package com.ixtafen.lib.core.tools;

import com.google.gson.Gson;

public class GsonCache {
    private static final Gson gson = new Gson();

    public static Gson get() {
        return gson;
    }
}
