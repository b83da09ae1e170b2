/*
 * Base class for the app's push receiver: the final onReceive accepts only broadcasts with action
 * com.tutk.push.RECEIVE_MESSAGE, reads an int code under bundle_broadcast and dispatches to one
 * callback per code. Codes 100 to 107 carry push token, register and unregister outcomes and KPNS
 * results in the extras, while code 1000 delivers the notification stored in the companion's
 * shared field and then clears it. Subclasses must implement onNotificationReceived and may
 * override the other callbacks, which do nothing by default. sendNotificationBroadcast is the
 * sending side and targets only receivers declared in the sender's own package.
 */
package com.tutk.tutkpush.tutk

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.tutk.tutkpush.PushConfig
import com.tutk.tutkpush.PushLog

abstract class TutkNotificationReceiver : BroadcastReceiver() {
    final override fun onReceive(context: Context?, intent: Intent?) {
        if (intent == null) return
        if (intent.action != "com.tutk.push.RECEIVE_MESSAGE") return
        val data = intent.extras ?: return
        // getInt gives 0 when the key is absent, and 0 matches no branch, so such a broadcast is
        // only logged.
        val broadCastType = data.getInt("bundle_broadcast")
        PushLog.INSTANCE.warn("TutkNotificationReceiver", "boradcast = $broadCastType")
        when (broadCastType) {
            100 -> {
                val pushType = data.getString("push_type", "")
                val token = data.getString("token", "")
                onPushTokenReceived(context, pushType, token)
            }
            101 -> {
                val pushType = data.getString("push_type", "")
                // Callbacks get -99999 when error_code is absent from the extras.
                val errorCode = data.getInt("error_code", -99999)
                onPushRegisterError(context, pushType, errorCode)
            }
            102 -> {
                val pushType = data.getString("push_type", "")
                onPushUnregistered(context, pushType)
            }
            103 -> {
                val pushType = data.getString("push_type", "")
                val errorCode = data.getInt("error_code", -99999)
                onPushUnregisterError(context, pushType, errorCode)
            }
            104 -> {
                // kpns_result is read without a default, so it can reach the callback as null,
                // unlike the String parameters read with an empty default.
                val kpnsResult = data.getString("kpns_result")
                val kpnsCode = data.getInt("kpns_code", -99999)
                onKpnsResult(context, kpnsResult, kpnsCode)
            }
            105 -> {
                val uid = data.getString("uid", "")
                val kpnsResult = data.getString("kpns_result")
                val kpnsCode = data.getInt("kpns_code", -99999)
                onUidBindResult(context, uid, kpnsResult, kpnsCode)
            }
            106 -> {
                val uid = data.getString("uid", "")
                val kpnsResult = data.getString("kpns_result")
                val kpnsCode = data.getInt("kpns_code", -99999)
                onUidUnbindResult(context, uid, kpnsResult, kpnsCode)
            }
            107 -> {
                val kpnsResult = data.getString("kpns_result")
                val kpnsCode = data.getInt("kpns_code", -99999)
                onKpnsStatusResult(context, kpnsResult, kpnsCode)
            }
            1000 -> {
                // The slot is read and then cleared, so a second 1000 broadcast delivers null; it
                // holds one value, so a newer setPendingNotification before delivery replaces the
                // older one.
                onNotificationReceived(context, mPendingNotification)
                mPendingNotification = null
            }
        }
    }

    abstract fun onNotificationReceived(context: Context?, notification: PushConfig.Notification?)

    open fun onPushTokenReceived(
        context: Context?,
        pushType: String,
        token: String
    ) {}

    open fun onPushRegisterError(
        context: Context?,
        pushType: String,
        errorCode: Int
    ) {}

    open fun onPushUnregistered(context: Context?, pushType: String) {}
    open fun onPushUnregisterError(
        context: Context?,
        pushType: String,
        errorCode: Int
    ) {}

    open fun onKpnsResult(context: Context?, kpnsResult: String?, kpnsCode: Int) {}
    open fun onUidBindResult(
        context: Context?,
        uid: String,
        kpnsResult: String?,
        kpnsCode: Int
    ) {}

    open fun onUidUnbindResult(
        context: Context?,
        uid: String,
        kpnsResult: String?,
        kpnsCode: Int
    ) {}

    open fun onKpnsStatusResult(
        context: Context?,
        kpnsResult: String?,
        kpnsCode: Int
    ) {}

    companion object {
        /**
         * One field shared by every receiver instance and by TutkNotificationActivity, kept only
         * for the life of the process.
         */
        private var mPendingNotification: PushConfig.Notification? = null
        fun setPendingNotification(notification: PushConfig.Notification?) {
            mPendingNotification = notification
        }

        fun sendNotificationBroadcast(context: Context?, data: Bundle?) {
            // A null context sends nothing.
            if (context != null) {
                val intent = Intent()
                intent.action = "com.tutk.push.RECEIVE_MESSAGE"
                if (data != null) {
                    intent.putExtras(data)
                }
                // Lists manifest-declared receivers for the action across all installed packages,
                // then keeps only those in this app's package.
                val infos = context.packageManager.queryBroadcastReceivers(Intent("com.tutk.push.RECEIVE_MESSAGE"), 0)
                for (info in infos) {
                    if (info.activityInfo.packageName == context.packageName) {
                        // The same Intent is reused with its component reset per match, so each
                        // matching receiver gets its own explicit broadcast.
                        intent.component = ComponentName(context.packageName, info.activityInfo.name)
                        context.sendBroadcast(intent)
                    }
                }
            }
        }
    }
}
