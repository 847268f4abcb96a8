/*
 * Opens the default SharedPreferences from the stored context on every call and wraps it in static
 * getters and setters. getObject and saveObject store any value as Gson JSON inside a string
 * entry.
 */
package com.cyretra.essenzaapp.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

/**
 * Static access to the default shared preferences; setContext must run before any other call.
 */
public class Preferences {
    private static Context context;

    public static void setContext(Context context) {
        // Keeps the application context, so the static field does not hold an Activity. It falls
        // back to the given context when there is none.
        Preferences.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    private static SharedPreferences get() {
        // The framework caches this instance per file, so reopening it on each call is cheap.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Null when the key is absent.
     */
    public static String getString(String key) {
        // A key stored under another type, such as an int, throws ClassCastException here.
        return get().getString(key, null);
    }

    public static void putString(String key, String value) {
        get().edit().putString(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        // The default is returned only when the key is absent.
        return get().getBoolean(key, defaultValue);
    }

    public static void putBoolean(String key, boolean value) {
        get().edit().putBoolean(key, value).apply();
    }

    public static int getInt(String key, int defaultValue) {
        return get().getInt(key, defaultValue);
    }

    public static void putInt(String key, int value) {
        get().edit().putInt(key, value).apply();
    }

    /**
     * Reads a value stored by saveObject; null when the key is absent.
     */
    public static <T> T getObject(String key, TypeToken<T> type) {
        // Reads through getString, so a value saved by saveObject comes back by the same key.
        String json = getString(key);
        // A stored JSON null, as saveObject writes for a null value, also gives back null.
        return json == null ? null : new Gson().<T>fromJson(json, type.getType());
    }

    public static void saveObject(String key, Object value) {
        // This plain Gson has no DateTime adapter, unlike the one in GsonRequest.
        putString(key, new Gson().toJson(value));
    }
}
