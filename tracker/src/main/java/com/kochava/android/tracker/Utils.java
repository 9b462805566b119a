/*
 * Gates the tracker's logging behind three independent flags and reads loosely typed settings
 * values, falling back instead of failing.
 */
package com.kochava.android.tracker;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Logging switches and lenient readers for the values of the settings map.
 */
final class Utils {

    /**
     * debug gates trace, debugError gates warn and debugInternal gates traceI; Feature.enableDebug
     * sets only the first two.
     */
    static boolean debug = false;
    static boolean debugError = false;
    static boolean debugInternal = false;

    static void trace(final String tag, final String method, final String message) {
        if (debug) {
            Log.d(tag, method + ": " + message);
        }
    }

    static void traceI(final String tag, final String method, final String message) {
        if (debugInternal) {
            Log.d(tag, method + ": " + message);
        }
    }

    static void warn(final String tag, final String method, final String message, final Throwable e) {
        if (debugError) {
            Log.w(tag, method + ": " + message, e);
        }
    }

    /** A Boolean, or the string "true" or "false"; anything else gives the fallback. */
    static boolean optBoolean(final Object value, final boolean fallback) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // Matching is case-sensitive, so "TRUE" gives the fallback.
        if ("true".equals(value) || "false".equals(value)) {
            return "true".equals(value);
        }
        return fallback;
    }

    static String optString(final Object value) {
        return value instanceof String ? (String) value : null;
    }

    static int optInteger(final Object value, final int fallback) {
        // A Double 2.9 truncates to 2, and a string such as "5" gives the fallback.
        return value instanceof Number ? ((Number) value).intValue() : fallback;
    }

    /** Clamps value to min..max. */
    static int inBounds(final int min, final int max, final int value) {
        // For min 1 and max 10, a value of 0 gives 1 and 12 gives 10. If min exceeds max, min is
        // returned.
        return Math.max(min, Math.min(max, value));
    }

    /** A copy of a map whose keys and values are all strings, else null. */
    static Map<String, String> optMapStringString(final Object value) {
        if (!(value instanceof Map)) {
            return null;
        }
        final Map<String, String> map = new HashMap<String, String>();
        for (final Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
            // One non-string key or value rejects the whole map, and an empty map gives an empty
            // copy.
            if (!(entry.getKey() instanceof String) || !(entry.getValue() instanceof String)) {
                return null;
            }
            map.put((String) entry.getKey(), (String) entry.getValue());
        }
        return map;
    }

    static JSONObject convertMapToJsonObject(final Map<String, String> map) {
        // A missing map gives null, not an empty object.
        return map == null ? null : new JSONObject(map);
    }
}
