package com.tutk.tutkpush.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.tutk.tutkpush.tutk.TutkNotificationActivity;
import com.tutk.tutkpush.tutk.PushPreferences;

import java.util.Arrays;

import kotlin.jvm.internal.Intrinsics;

/**
 * Stateless singleton that posts push notifications; call showNotification once per incoming
 * message.
 */
public final class NotificationHelper {
    public static final NotificationHelper INSTANCE = new NotificationHelper();

    private NotificationHelper() {
    }

    /**
     * Every argument must be non-null or the checks below throw. The strings are copied into the
     * tap intent's extras under "uid", "event_type", "msg", "event_time" and "channel".
     */
    public final void showNotification(Context context, String message, String uid, String eventType, String eventTime, String channel) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(message, "message");
        Intrinsics.checkNotNullParameter(uid, "uid");
        Intrinsics.checkNotNullParameter(eventType, "eventType");
        Intrinsics.checkNotNullParameter(eventTime, "eventTime");
        Intrinsics.checkNotNullParameter(channel, "channel");
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // From API 26 the builder is tied to a channel id. Older versions have no channels, so
        // vibration is set on the builder itself.
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(context, "tutk_channel_id") : new Notification.Builder(context).setVibrate(new long[]{0, 200, 200, 200});
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists with this id is allowed, so this runs on
            // every call.
            NotificationChannel notificationChannel = new NotificationChannel("tutk_channel_id", "tutk_push", NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription("tutk_push");
            notificationChannel.enableLights(true);
            notificationChannel.enableVibration(true);
            notificationChannel.setVibrationPattern(new long[]{0, 200, 200, 200});
            notificationChannel.setSound(notificationChannel.getSound(), notificationChannel.getAudioAttributes());
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
            builder.setChannelId("tutk_channel_id");
        } else {
            // Before channels, 7 asks for the default sound, vibration and lights together
            // (1|2|4), at default priority 0.
            builder.setDefaults(7).setPriority(0);
        }
        builder.setContentText(message);
        // -1 means setConfig has not stored a value yet. The same applies to false for
        // multiple_notify.
        int iconRes = PushPreferences.INSTANCE.getValue("icon", -1).intValue();
        int colorRes = PushPreferences.INSTANCE.getValue("color", -1).intValue();
        boolean multipleNotify = PushPreferences.INSTANCE.getValue("multiple_notify", false).booleanValue();
        // The title is stored per device under "title_<uid>". When none is stored, the title is
        // the empty string.
        String titleKey = String.format("title_%s", Arrays.copyOf(new Object[]{uid}, 1));
        Intrinsics.checkNotNullExpressionValue(titleKey, "java.lang.String.format(format, *args)");
        builder.setContentTitle(PushPreferences.INSTANCE.getValue(titleKey, ""));
        // Icon and color are each applied when configured; without a configured icon the app icon
        // is used, or a system icon when the app declares none.
        int appIcon = context.getApplicationInfo().icon != 0 ? context.getApplicationInfo().icon : android.R.drawable.ic_dialog_info;
        builder.setSmallIcon(iconRes != -1 ? iconRes : appIcon);
        if (colorRes != -1) {
            builder.setColor(context.getResources().getColor(colorRes));
        }
        builder.setAutoCancel(true).setShowWhen(true).setWhen(System.currentTimeMillis());
        Intent intent = new Intent(context, TutkNotificationActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("uid", uid);
        bundle.putString("event_type", eventType);
        bundle.putString("msg", message);
        bundle.putString("event_time", eventTime);
        bundle.putString("channel", channel);
        intent.putExtras(bundle);
        // With multiple_notify off, every notification uses id 1, so each new one replaces the one
        // already shown.
        int notificationId = multipleNotify ? generateNotificationId() : 1;
        // The request code equals the notification id. Intents that differ only in their extras
        // count as equal, so with the same request code the notifications would share one
        // PendingIntent. FLAG_CANCEL_CURRENT replaces any earlier intent with this code, so the new
        // extras are used.
        builder.setContentIntent(PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_CANCEL_CURRENT));
        Notification notification = builder.build();
        // With no NotificationManager, the notification is silently dropped.
        if (notificationManager != null) {
            notificationManager.notify(notificationId, notification);
        }
    }

    // Sums one random term per decimal magnitude and lifts the result to at least eight digits.
    private final int generateNotificationId() {
        // The first term is always 1. Term k lies in 1..10^k, so the sum lies between 8 and
        // 11111111.
        int id = ((int) (Math.random() * 1.0d + 1.0d)) + ((int) (Math.random() * 10.0d + 1.0d)) + ((int) (Math.random() * 100.0d + 1.0d)) + ((int) (Math.random() * 1000.0d + 1.0d)) + ((int) (Math.random() * 10000.0d + 1.0d)) + ((int) (Math.random() * 100000.0d + 1.0d)) + ((int) (Math.random() * 1000000.0d + 1.0d)) + ((int) (Math.random() * 1.0E7d + 1.0d));
        // Example: a sum of 4321 becomes 10004321. The result always lies in 10000008..19999999.
        return id < 10000000 ? id + 10000000 : id;
    }
}
