package com.tutk.kalay;

import android.util.Log;

/**
 * The screens' debug log: every method writes only while {@link #enabled} is on (a device's
 * debug-mode setting switches it), and the live views show their debug panel while it is on.
 */
public class DebugLog {

    public static boolean enabled = false;

    public static void d(String tag, String message) {
        if (enabled) {
            Log.d(tag, message);
        }
    }

    public static void debug(String tag, String message) {
        d(tag, message);
    }

    public static void log(String tag, String message) {
        d(tag, message);
    }

    public static void print(String tag, String message) {
        d(tag, message);
    }

    public static void trace(String tag, String message) {
        if (enabled) {
            Log.v(tag, message);
        }
    }

    public static void i(String tag, String message) {
        if (enabled) {
            Log.i(tag, message);
        }
    }

    public static void info(String tag, String message) {
        i(tag, message);
    }

    public static void warn(String tag, String message) {
        if (enabled) {
            Log.w(tag, message);
        }
    }
}
