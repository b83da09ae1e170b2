// Stand-in for Xiaomi MiPush's PushMessageReceiver (not served): a receiver no message reaches here. Never
// declared on this app's FCM flavour.
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PushMessageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
