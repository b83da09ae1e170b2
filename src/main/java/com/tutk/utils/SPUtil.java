/*
 * Static key-value helpers over the private SharedPreferences file "share_data", which is opened
 * on first use from IOTCameraProvider.mAppContext and then cached in mSP. Writes go through
 * EditorApplier, which uses apply when the Editor exposes it and commit otherwise. Reads pick the
 * typed getter from the runtime type of the default value.
 */
package com.tutk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

public class SPUtil {
    /**
     * Cached handle filled by the first call to any public method; IOTCameraProvider.mAppContext
     * must already be set by then.
     */
    private static SharedPreferences mSP;
    public static final String FILE_NAME = "share_data";


    public SPUtil() {
    }

    public static void put(String key, Object object) {
        if (mSP == null) {
            mSP = IOTCameraProvider.mAppContext.getSharedPreferences("share_data", Context.MODE_PRIVATE);
        }

        SharedPreferences.Editor editor = mSP.edit();
        if (object instanceof String) {
            editor.putString(key, (String) object);
        } else if (object instanceof Integer) {
            editor.putInt(key, ((Integer) object).intValue());
        } else if (object instanceof Boolean) {
            editor.putBoolean(key, ((Boolean) object).booleanValue());
        } else if (object instanceof Float) {
            editor.putFloat(key, ((Float) object).floatValue());
        } else if (object instanceof Long) {
            editor.putLong(key, ((Long) object).longValue());
        } else if (object != null) {
            editor.putString(key, object.toString());
        }

        EditorApplier.applyOrCommit(editor);
    }

    /**
     * Returns null, without reading the file, when defaultObject is null or is not a String,
     * Integer, Boolean, Float or Long. For example, put("k", 2.5) stores the Double as the text
     * "2.5", so get("k", "") returns "2.5" but get("k", 2.5) returns null. A default of a
     * different type than the stored one fails inside SharedPreferences with ClassCastException.
     */
    public static Object get(String key, Object defaultObject) {
        if (mSP == null) {
            mSP = IOTCameraProvider.mAppContext.getSharedPreferences("share_data", Context.MODE_PRIVATE);
        }

        if (defaultObject instanceof String) {
            return mSP.getString(key, (String) defaultObject);
        } else if (defaultObject instanceof Integer) {
            return Integer.valueOf(mSP.getInt(key, ((Integer) defaultObject).intValue()));
        } else if (defaultObject instanceof Boolean) {
            return Boolean.valueOf(mSP.getBoolean(key, ((Boolean) defaultObject).booleanValue()));
        } else if (defaultObject instanceof Float) {
            return Float.valueOf(mSP.getFloat(key, ((Float) defaultObject).floatValue()));
        } else {
            return defaultObject instanceof Long ? Long.valueOf(mSP.getLong(key, ((Long) defaultObject).longValue())) : null;
        }
    }

    /**
     * Clear all stored values
     */
    public static void clear() {
        if (mSP == null) {
            mSP = IOTCameraProvider.mAppContext.getSharedPreferences("share_data", Context.MODE_PRIVATE);
        }

        SharedPreferences.Editor editor = mSP.edit();
        editor.clear();
        EditorApplier.applyOrCommit(editor);
    }

    /**
     * Determines whether the key has been stored in the SharedPreferences file
     *
     * @return true if this key information remains or false
     */
    public static boolean contains(String key) {
        if (mSP == null) {
            mSP = IOTCameraProvider.mAppContext.getSharedPreferences("share_data", Context.MODE_PRIVATE);
        }

        return mSP.contains(key);
    }

    /**
     * Return all saved value
     *
     * @return a map object of all key-value form
     */
    public static Map<String, ?> getAll() {
        if (mSP == null) {
            mSP = IOTCameraProvider.mAppContext.getSharedPreferences("share_data", Context.MODE_PRIVATE);
        }
        return mSP.getAll();
    }

    /**
     * Delete the key
     */
    public static void remove(String key) {
        if (mSP == null) {
            mSP = IOTCameraProvider.mAppContext.getSharedPreferences("share_data", Context.MODE_PRIVATE);
        }

        SharedPreferences.Editor editor = mSP.edit();
        editor.remove(key);
        EditorApplier.applyOrCommit(editor);
    }

    /**
     * Saves editor changes with apply() when available, otherwise with commit()
     */
    private static class EditorApplier {

        /**
         * Looked up once, when EditorApplier loads. It is null when Editor has no public apply
         * method, and then every save goes to commit.
         */
        private static final Method applyMethod = findApplyMethod();

        private static Method findApplyMethod() {
            try {
                return SharedPreferences.Editor.class.getMethod("apply");
            } catch (NoSuchMethodException ignored) {
                return null;
            }
        }

        /**
         * If invoking apply fails through reflection, the error is ignored and the code falls
         * through to a synchronous commit, so the edit is still saved. When apply succeeds, the
         * method returns before reaching commit.
         */
        public static void applyOrCommit(SharedPreferences.Editor editor) {
            try {
                if (applyMethod != null) {
                    applyMethod.invoke(editor);
                    return;
                }
            } catch (IllegalArgumentException ignored) {
            } catch (IllegalAccessException ignored) {
            } catch (InvocationTargetException ignored) {
            }
            editor.commit();
        }

    }

}
