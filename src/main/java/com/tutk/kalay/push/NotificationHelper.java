package com.tutk.kalay.push;

import android.content.Context;
import android.content.Intent;

import com.tutk.kalay.DeviceInfo;
import com.tutk.kalay.InitCamActivity;

/**
 * Notifications of device events that come over the P2P session rather than the push server.
 * They hand on to the FCM notification, so a tap takes the same path as a pushed event.
 */
public class NotificationHelper {

    /** The type of the listed device with this uid (1 is a doorbell), or -1 if none is listed. */
    public static int getDeviceType(Context context, String uid) {
        synchronized (InitCamActivity.deviceInfos) {
            for (DeviceInfo device : InitCamActivity.deviceInfos) {
                if (device.uid.equalsIgnoreCase(uid)) {
                    return device.deviceType;
                }
            }
        }
        return -1;
    }

    /**
     * Also rings: NewMultiViewActivity's "pushReceiver" opens the door-phone call screen, which
     * reads the plain keys of the same extras and plays the tone chosen in ToneListActity.
     */
    public static void showDoorbellNotification(Context context, String uid, String msg, String eventType, double eventTime) {
        showEventNotification(context, uid, msg, eventType, eventTime);
        Intent intent = new Intent("pushReceiver").setPackage(context.getPackageName());
        intent.putExtra("push_dev_uid", uid).putExtra("push_dev_alert", msg).putExtra("push_event_type", eventType)
                .putExtra("dev_uid", uid).putExtra("event_type", eventType)
                .putExtra("push_sound", context.getSharedPreferences("tone_shpreference", Context.MODE_PRIVATE).getString("sound", ""));
        context.sendBroadcast(intent);
    }

    public static void showEventNotification(Context context, String uid, String msg, String eventType, double eventTime) {
        com.tutk.tutkpush.fcm.NotificationHelper.INSTANCE.showNotification(context, msg, uid, eventType,
                String.valueOf((long) eventTime), "");
    }
}
