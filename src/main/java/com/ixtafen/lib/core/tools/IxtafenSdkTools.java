/*
 * Reports whether a class loads by name; any Throwable, linkage errors included, means no.
 */
package com.ixtafen.lib.core.tools;

public class IxtafenSdkTools {
    public static boolean containsClass(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
