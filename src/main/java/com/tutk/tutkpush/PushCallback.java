/*
 * Callback with three argument-free hooks, start, init and stop, none returning a value.
 */
package com.tutk.tutkpush;

public interface PushCallback {
    void start();

    void init();

    void stop();
}
