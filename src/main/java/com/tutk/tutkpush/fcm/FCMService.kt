/*
 * Receives Firebase Cloud Messaging messages, reads five string fields from their data map and
 * passes them to NotificationHelper; a new token is only logged.
 */
package com.tutk.tutkpush.fcm

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.tutk.tutkpush.PushLog

class FCMService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        val data = remoteMessage.data
        // Each absent key becomes an empty string, so showNotification never gets null for these
        // fields.
        val uid = data["uid"] ?: ""
        val msg = data["alert"] ?: ""
        val eventType  = data["event_type"] ?: ""
        val eventTime  = data["event_time"] ?: ""
        val channel  = data["channel"] ?: ""
        PushLog.INSTANCE.info("FCMService", "notifyMassage " + uid)
        NotificationHelper.INSTANCE.showNotification(this, msg, uid, eventType, eventTime, channel)
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        PushLog.INSTANCE.info("FCMService", "onNewToken")
    }
}
