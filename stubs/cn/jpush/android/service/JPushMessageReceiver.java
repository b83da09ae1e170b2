// Stand-in for JPush's JPushMessageReceiver (not served): a receiver no message reaches here. Never
// declared on this app's FCM flavour.
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class JPushMessageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
