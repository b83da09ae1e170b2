/*
 * Turns the extras of the Intent that started this Activity into a PushConfig.Notification, stores
 * it as TutkNotificationReceiver's pending notification, broadcasts code 1000 so this app's
 * receiver subclass delivers it, then finishes at once. Fields are read from plain Bundle extras
 * first; if uid or event_type is missing there, they are taken instead from the extra map of a
 * MiPushMessage serialized under key_message. The pending value is set before the broadcast
 * because the receiver reads it only when code 1000 arrives.
 */
package com.tutk.tutkpush.tutk

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.tutk.tutkpush.PushConfig
import com.tutk.tutkpush.PushLog
import com.xiaomi.mipush.sdk.MiPushMessage

class TutkNotificationActivity : Activity() {
    private fun parseIntent(intent: Intent?): PushConfig.Notification? {
        if (intent?.extras != null) {
            val extras = intent.extras ?: return null
            val keySet = extras.keySet()
            if (keySet != null) {
                for (key in keySet) {
                    PushLog.INSTANCE.error("TutkNotificationActivity", "parseIntent key = $key value = ${extras[key]}")
                }
            }
            var uid = extras.getString("uid", "")
            var event_type = extras.getString("event_type", "")
            var msg = extras.getString("msg", "")
            var event_time = extras.getString("event_time", "")
            var channel = extras.getString("channel", "")

            // 從 MiPushMessage 的 extra 中取值
            if (uid.isNullOrEmpty() || event_type.isNullOrEmpty()) {
                // This fallback overwrites all five fields, so a msg or channel already read from
                // the Bundle is dropped.
                val message = extras.getSerializable("key_message")
                if (message is MiPushMessage) {
                    val bundel = message.toBundle()
                    val extra = bundel.getSerializable("extra")
                    if (extra is HashMap<*, *>) {
                        // An absent key gives the empty string, as the Bundle path above yields.
                        uid = extra["uid"]?.toString() ?: ""
                        event_type = extra["event_type"]?.toString() ?: ""
                        msg = extra["msg"]?.toString() ?: ""
                        event_time = extra["event_time"]?.toString() ?: ""
                        channel = extra["channel"]?.toString() ?: ""
                    } else {
                        return null
                    }
                } else {
                    // Without a MiPushMessage holding a map, parsing gives null and onCreate
                    // leaves the pending slot untouched.
                    return null
                }
            }

            return PushConfig.Notification(uid, event_type, msg, event_time, channel)
        }
        return null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        PushLog.INSTANCE.info("TutkNotificationActivity", "--------------onCreate--------------")
        val notification = parseIntent(intent)
        if (notification != null) {
            PushLog.INSTANCE.warn("TutkNotificationActivity", "make PushConfig.Notification with parseIntent")
            TutkNotificationReceiver.setPendingNotification(notification)
        }

        // The broadcast goes out even when parsing failed, and the receiver then delivers whatever
        // was pending before, possibly null.
        val data = Bundle()
        data.putInt("bundle_broadcast", 1000)
        TutkNotificationReceiver.sendNotificationBroadcast(this, data)
        finish()
    }
}
