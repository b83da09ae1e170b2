/*
 * Reads and writes single values in the private "share_data" preferences file, choosing the typed
 * getter or setter from the runtime type of the value passed. get and put use the same file and
 * key, so a value put as one type should be read back with a default of that same type.
 * EditorCommitter looks up Editor.apply once, through reflection, when its class loads. It falls
 * back to the synchronous commit when apply is absent or calling it throws.
 */
package com.tutk.kalay;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SharedPrefs {
    /**
     * The default's type picks the getter; for example, get(ctx, key, false) returns a Boolean
     * that the caller casts to boolean. A null or unsupported default returns null without
     * reading. If the stored value has a different type, SharedPreferences throws
     * ClassCastException.
     */
    public static Object get(Context context, String spName, Object defaultValue) {
        SharedPreferences sp = context.getSharedPreferences("share_data", Context.MODE_PRIVATE);
        if (defaultValue instanceof String) {
            return sp.getString(spName, (String) defaultValue);
        } else if (defaultValue instanceof Integer) {
            return sp.getInt(spName, (Integer) defaultValue);
        } else if (defaultValue instanceof Boolean) {
            return sp.getBoolean(spName, (Boolean) defaultValue);
        } else if (defaultValue instanceof Float) {
            return sp.getFloat(spName, (Float) defaultValue);
        } else if (defaultValue instanceof Long) {
            return sp.getLong(spName, (Long) defaultValue);
        }
        return null;
    }

    /**
     * Any other non-null object is stored as its toString string. A null obj writes nothing, but
     * the empty edit is still applied.
     */
    public static void put(Context context, String spName, Object obj) {
        SharedPreferences.Editor editor = context.getSharedPreferences("share_data", Context.MODE_PRIVATE).edit();
        if (obj instanceof String) {
            editor.putString(spName, (String) obj);
        } else if (obj instanceof Integer) {
            editor.putInt(spName, (Integer) obj);
        } else if (obj instanceof Boolean) {
            editor.putBoolean(spName, (Boolean) obj);
        } else if (obj instanceof Float) {
            editor.putFloat(spName, (Float) obj);
        } else if (obj instanceof Long) {
            editor.putLong(spName, (Long) obj);
        } else if (obj != null) {
            editor.putString(spName, obj.toString());
        }

        EditorCommitter.applyOrCommit(editor);
    }

    private static class EditorCommitter {
        /**
         * Resolved once at class initialisation; null means apply is unavailable.
         */
        private static final Method applyMethod = lookupApplyMethod();

        public static void applyOrCommit(SharedPreferences.Editor editor) {
            // Call new apply() method when available, otherwise fallback on commit().
            try {
                if (applyMethod != null) {
                    applyMethod.invoke(editor);
                    return;
                }
            } catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException unused) {
                // Fail quietly.
            }
            editor.commit();
        }

        /**
         * Returns null when the platform's Editor has no apply method.
         */
        private static Method lookupApplyMethod() {
            try {
                return SharedPreferences.Editor.class.getMethod("apply");
            } catch (NoSuchMethodException unused) {
                return null;
            }
        }
    }
}
