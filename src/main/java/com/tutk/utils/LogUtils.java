package com.tutk.utils;

import android.util.Log;

/**
 * The app's log: info lines only while debug mode is on, errors always.
 */
public class LogUtils {

    private static boolean debugMode = false;

    public static void setDebugMode(boolean enabled) {
        debugMode = enabled;
    }

    public static void I(String tag, String message) {
        if (debugMode) {
            Log.i(tag, message);
        }
    }

    public static void E(String tag, String message) {
        Log.e(tag, message);
    }
}
