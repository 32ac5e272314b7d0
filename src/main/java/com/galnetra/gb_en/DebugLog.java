/*
 * Logging entry points with empty bodies, so every call through them has no effect.
 */
package com.galnetra.gb_en;

class DebugLog {
    public static void logInfo(String tag, String message) {
    }

    public static void logDebug(String tag, String message) {
    }
    
    public static void logError(String tag, String message) {
    }

    public static void logWarn(String tag, String message) {
    }
}
