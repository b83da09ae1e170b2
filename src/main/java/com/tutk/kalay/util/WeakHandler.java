package com.tutk.kalay.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * A main-thread Handler that hands every message to its MessageCallback. The callback is held
 * strongly: callers pass anonymous callbacks that nothing else keeps.
 */
public class WeakHandler<T> extends Handler {

    private final MessageCallback callback;

    public WeakHandler(MessageCallback callback) {
        super(Looper.getMainLooper());
        this.callback = callback;
    }

    @Override
    public void handleMessage(Message msg) {
        if (callback != null) {
            callback.handleMessage(msg);
            callback.onMessage(msg);
        }
    }

    /**
     * Screens implement one of the two names; both are called for each message.
     */
    public interface MessageCallback {
        default void handleMessage(Message msg) {
        }

        default void onMessage(Message msg) {
        }
    }
}
