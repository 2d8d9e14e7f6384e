/*
 * Thin wrapper over one private SharedPreferences file, which is opened once in the constructor.
 * Reads return the caller's default when the key is absent, and each put saves one key through its
 * own editor.
 */
package com.zalsavia.inetnowsync.multi_preferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Typed access to one named SharedPreferences file.
 */
public class PreferenceStore {
    private final SharedPreferences preferences;

    public PreferenceStore(String name, Context context) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public String getString(String key, String defaultValue) {
        // A key stored with one type and read with another throws ClassCastException.
        return preferences.getString(key, defaultValue);
    }

    public void putString(String key, String value) {
        // apply updates memory at once and writes to disk in the background, so a following get
        // already sees the value.
        preferences.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }
}
