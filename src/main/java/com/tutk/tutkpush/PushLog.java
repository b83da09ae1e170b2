/*
 * Singleton logger for the push code that forwards to android.util.Log only while the static
 * enabled flag is true, and nothing here ever changes it. The tagged methods add a fixed prefix,
 * so error("HttpFetchTask", ...) logs under that prefix followed by HttpFetchTask. warnDefault
 * uses one fixed tag with no prefix.
 */
package com.tutk.tutkpush;

import android.util.Log;

public final class PushLog {

    private PushLog() {
        super();
    }

    public final void warnDefault(String text) {
        if (enabled) {
            Log.w(DEFAULT_TAG, text);
        }
    }

    public final void info(String tag, String text) {
        if (enabled) {
            Log.i(TAG_PREFIX + tag, text);
        }
    }

    public final void warn(String tag, String text) {
        if (enabled) {
            Log.w(TAG_PREFIX + tag, text);
        }
    }

    public final void error(String tag, String text) {
        if (enabled) {
            Log.e(TAG_PREFIX + tag, text);
        }
    }

    private static final String TAG_PREFIX = "tutkpush_";

    private static final String DEFAULT_TAG = "zed_test";

    private static boolean enabled = true;
    public static final PushLog INSTANCE = new PushLog();
}
