// Stand-in for Crashlytics (not served by any registry): keeps the keys, user id, exceptions and log lines
// it is given in static collections tests read (getKeys, getUserIdentifier, getLoggedExceptions, getLogs,
// reset). Like Crashlytics, it ignores (and logs) calls made before Fabric.with(context, new Crashlytics()).
package com.crashlytics.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private static final Map<String, Object> keys = Collections.synchronizedMap(new LinkedHashMap<String, Object>());
    private static final List<Throwable> exceptions = Collections.synchronizedList(new ArrayList<Throwable>());
    private static final List<String> logs = Collections.synchronizedList(new ArrayList<String>());
    private static volatile String userIdentifier;

    private static boolean started() {
        if (Fabric.getKit(Crashlytics.class) != null) return true;
        Log.e("Crashlytics", "Crashlytics must be started with Fabric.with() first; call ignored.");
        return false;
    }

    public static void setString(String key, String value) {
        if (started()) keys.put(key, value);
    }

    public static void setInt(String key, int value) {
        // Kept as an Integer, whereas Crashlytics turns every key value into a string.
        if (started()) keys.put(key, value);
    }

    public static void setUserIdentifier(String identifier) {
        if (started()) userIdentifier = identifier;
    }

    public static void logException(Throwable throwable) {
        if (started()) exceptions.add(throwable);
    }

    public static void log(String message) {
        if (started()) logs.add(message);
    }

    /** For tests: the keys set, with String or Integer values (live map). */
    public static Map<String, Object> getKeys() {
        return keys;
    }

    /** For tests: the last user identifier set, or null. */
    public static String getUserIdentifier() {
        return userIdentifier;
    }

    /** For tests: the exceptions logged, oldest first (live list). */
    public static List<Throwable> getLoggedExceptions() {
        return exceptions;
    }

    /** For tests: the log lines, oldest first (live list). */
    public static List<String> getLogs() {
        return logs;
    }

    /** For tests: forgets everything kept. */
    public static void reset() {
        keys.clear();
        exceptions.clear();
        logs.clear();
        userIdentifier = null;
    }
}
