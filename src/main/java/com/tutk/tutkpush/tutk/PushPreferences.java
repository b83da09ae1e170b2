package com.tutk.tutkpush.tutk;

import android.content.SharedPreferences;

import kotlin.Lazy;
import kotlin.LazyKt;

/**
 * Typed access to the push_config SharedPreferences file, which is opened on first use.
 */
public final class PushPreferences {

    private static final String PREFS_NAME = "push_config";

    /**
     * Lazy, so the app context is read on the first get or put, not when the class loads.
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
     * The runtime type of the default picks the getter. A null default or any other type throws
     * IllegalArgumentException. Reading a key that was stored under a different type makes
     * SharedPreferences throw ClassCastException.
     */
    public <T> T getValue(String str, T  t) {
        SharedPreferences prefs = getPrefs();
        T res;
        if (t instanceof Integer) {
            res = (T) ((Integer) prefs.getInt(str, ((Integer) t ).intValue()));
        } else if (t instanceof String) {
            res = (T) prefs.getString(str, (String) t);
        } else if (t instanceof Long) {
            res = (T) ((Long) prefs.getLong(str, ((Long) t).longValue()));
        } else if (t instanceof Float) {
            res = (T) ((Float) prefs.getFloat(str, ((Float) t ).floatValue()));
        } else if (t instanceof Boolean) {
            res = (T) ((Boolean) prefs.getBoolean(str, ((Boolean) t).booleanValue()));
        } else {
            throw new IllegalArgumentException("SharedPreferences 类型错误");
        }
        return res;
    }

    /**
     * Same type dispatch as getValue, and a null value throws. apply() writes to disk
     * asynchronously, but later reads in this process see the new value at once.
     */
    public <T> void putValue(String str, T t) {
        SharedPreferences.Editor edit = getPrefs().edit();
        SharedPreferences.Editor editor;
        if (t instanceof Long) {
            editor = edit.putLong(str, ((Long) t).longValue());
        } else if (t instanceof Integer) {
            editor = edit.putInt(str, ((Integer) t ).intValue());
        } else if (t instanceof String) {
            editor = edit.putString(str, (String) t);
        } else if (t instanceof Float) {
            editor = edit.putFloat(str, ((Float) t ).floatValue());
        } else if (t instanceof Boolean) {
            editor = edit.putBoolean(str, ((Boolean) t).booleanValue());
        } else {
            throw new IllegalArgumentException("SharedPreferences 类型错误");
        }
        editor.apply();
    }
}
