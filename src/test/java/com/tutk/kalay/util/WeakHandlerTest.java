/*
 * Checks that WeakHandler delivers messages sent from a background thread on the main thread,
 * whichever of the two callback names, handleMessage or onMessage, the MessageCallback overrides.
 */
package com.tutk.kalay.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WeakHandlerTest {

    /**
     * Most screens implement handleMessage, ChannelViewActivity and SelectChannelActivity
     * onMessage; a message sent from another thread reaches either on the main thread.
     */
    @Test
    public void messagesReachBothCallbackNamesOnTheMainThread() throws InterruptedException {
        final List<String> received = new ArrayList<>();
        final Handler initCam = new WeakHandler<>(new WeakHandler.MessageCallback() {
            @Override
            public void handleMessage(Message msg) {
                // Records what and whether it ran on the main looper; the expected "true" shows it
                // did.
                received.add("handleMessage " + msg.what + " " + (Looper.myLooper() == Looper.getMainLooper()));
            }
        });
        final Handler channelView = new WeakHandler<>(new WeakHandler.MessageCallback() {
            @Override
            public void onMessage(Message msg) {
                // msg.obj arrives unchanged as "uid".
                received.add("onMessage " + msg.what + " " + msg.obj);
            }
        });
        Thread cameraThread = new Thread(new Runnable() {
            @Override
            public void run() {
                initCam.sendMessage(initCam.obtainMessage(2));
                channelView.sendMessage(channelView.obtainMessage(809, "uid"));
            }
        });
        cameraThread.start();
        // join makes sure both messages are queued before the main looper runs.
        cameraThread.join();
        // Robolectric's main looper runs queued messages only when idled; without this, received
        // would still be empty.
        shadowOf(Looper.getMainLooper()).idle();
        // The order matches the sending order.
        assertEquals(List.of("handleMessage 2 true", "onMessage 809 uid"), received);
    }
}
