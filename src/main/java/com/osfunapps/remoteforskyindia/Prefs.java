/*
 * Wraps SharedPreferences. Each put edits and applies at once, and each get passes its key and
 * default straight through. Enums are stored as strings holding their constant names.
 */
package com.osfunapps.remoteforskyindia;

import android.content.SharedPreferences;

/**
 * The app's settings over SharedPreferences; enums are stored by name.
 */
public class Prefs {

    private final SharedPreferences preferences;

    public Prefs(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public void put(String key, Enum<?> value) {
        // value must not be null, since its name() is read. apply writes to disk in the
        // background.
        preferences.edit().putString(key, value.name()).apply();
    }

    public <T extends Enum<T>> T getEnum(String key, Class<T> enumClass) {
        String name = preferences.getString(key, null);
        // A missing key gives null. A stored name with no matching constant makes valueOf throw
        // IllegalArgumentException.
        return name == null ? null : Enum.valueOf(enumClass, name);
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }
}
