// Stand-in for vivo Push's PushClient (not served). No vivo push service runs on this machine, so
// push is not supported. Never reached on this app's FCM flavour.
package com.vivo.push;

import android.content.Context;

public class PushClient {

    public static PushClient getInstance(Context context) {
        return new PushClient();
    }

    public boolean isSupport() {
        return false;
    }

    public void initialize() {
    }

    public void turnOnPush(IPushActionListener listener) {
    }

    public void turnOffPush(IPushActionListener listener) {
    }
}
