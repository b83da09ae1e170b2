// Stand-in for OPPO/HeyTap Push's HeytapPushManager (not served). No HeyTap push service runs on
// this machine, so push is not supported. Never reached on this app's FCM flavour.
package com.heytap.msp.push;

import android.content.Context;

public class HeytapPushManager {

    public static void init(Context context, boolean debug) {
    }

    public static boolean isSupportPush() {
        return false;
    }

    public static void requestNotificationPermission() {
    }

    public static void unRegister() {
    }
}
