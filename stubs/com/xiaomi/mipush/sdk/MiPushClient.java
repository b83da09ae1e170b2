// Stand-in for Xiaomi MiPush's MiPushClient (not served). Never reached on this app's FCM
// flavour; with no MiPush registration here there is nothing to disable.
package com.xiaomi.mipush.sdk;

import android.content.Context;

public class MiPushClient {
    public static void disablePush(Context context) {
    }
}
