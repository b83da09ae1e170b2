package com.tutk.tutkpush

/**
 * Push payload types shared by the push clients and the host app's receiver.
 */
class PushConfig {
    /**
     * One tapped notification, as TutkNotificationActivity parsed it from the tap's extras. All
     * values are the strings the push carried, so numbers still need parsing.
     */
    data class Notification(
        val uid: String,
        val eventType: String,
        val content: String,
        val eventTime: String,
        val channel: String
    )
}
