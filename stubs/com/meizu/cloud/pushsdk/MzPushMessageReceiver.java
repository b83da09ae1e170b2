// Stand-in for Meizu Push's MzPushMessageReceiver (not served): a receiver no message reaches here. Never
// declared on this app's FCM flavour.
package com.meizu.cloud.pushsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MzPushMessageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
