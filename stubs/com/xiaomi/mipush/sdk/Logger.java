// Stand-in for Xiaomi MiPush's Logger (not served). Never reached on this app's FCM flavour;
// there is no MiPush log here to send anywhere.
package com.xiaomi.mipush.sdk;

import android.content.Context;

import com.xiaomi.channel.commonutils.logger.LoggerInterface;

public class Logger {
    public static void setLogger(Context context, LoggerInterface logger) {
    }
}
