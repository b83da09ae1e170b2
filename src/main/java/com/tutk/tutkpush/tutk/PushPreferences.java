/*
 * Provides typed key-value storage over a private SharedPreferences file, which is opened on the
 * first getValue or putValue call through PrefsFactory. Both methods pick the typed getter or
 * putter from the runtime class of the value passed in. Integer, String, Long, Float and Boolean
 * are accepted; any other type, or null, throws IllegalArgumentException.
 */
package com.tutk.tutkpush.tutk;

import android.content.SharedPreferences;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class PushPreferences {

    private static final String PREFS_NAME = "push_config";

    /**
     * Lazy, so the application context is needed only when preferences are first read or written,
     * not when this class loads.
     */
    private static final Lazy prefs = LazyKt.lazy(PrefsFactory.INSTANCE);

    public static final PushPreferences INSTANCE = new PushPreferences();

    private PushPreferences() {

    }

    private SharedPreferences getPrefs() {
        return (SharedPreferences) prefs.getValue();
    }

    public static String getPrefsName() {
        return PREFS_NAME;
    }


    /**
     * The class of defaultValue, not T, selects the getter, so read a key back with a default of
     * the type it was stored as. For example, a key written with putValue(k, 5L) is read with
     * getValue(k, 0L).
     */
    public <T> T getValue(String key, T  defaultValue) {
        SharedPreferences prefs = getPrefs();
        T res;
        if (defaultValue instanceof Integer) {
            res = (T) ((Integer) prefs.getInt(key, ((Integer) defaultValue ).intValue()));
        } else if (defaultValue instanceof String) {
            res = (T) prefs.getString(key, (String) defaultValue);
        } else if (defaultValue instanceof Long) {
            res = (T) ((Long) prefs.getLong(key, ((Long) defaultValue).longValue()));
        } else if (defaultValue instanceof Float) {
            res = (T) ((Float) prefs.getFloat(key, ((Float) defaultValue ).floatValue()));
        } else if (defaultValue instanceof Boolean) {
            res = (T) ((Boolean) prefs.getBoolean(key, ((Boolean) defaultValue).booleanValue()));
        } else {
            throw new IllegalArgumentException("SharedPreferences 类型错误");
        }
        return res;
    }

    public <T> void putValue(String key, T value) {
        SharedPreferences.Editor edit = getPrefs().edit();
        SharedPreferences.Editor editor;
        if (value instanceof Long) {
            editor = edit.putLong(key, ((Long) value).longValue());
        } else if (value instanceof Integer) {
            editor = edit.putInt(key, ((Integer) value ).intValue());
        } else if (value instanceof String) {
            editor = edit.putString(key, (String) value);
        } else if (value instanceof Float) {
            editor = edit.putFloat(key, ((Float) value ).floatValue());
        } else if (value instanceof Boolean) {
            editor = edit.putBoolean(key, ((Boolean) value).booleanValue());
        } else {
            throw new IllegalArgumentException("SharedPreferences 类型错误");
        }
        // apply saves without blocking and reports no result, so this method cannot tell the
        // caller whether the write reached storage.
        editor.apply();
    }
}
