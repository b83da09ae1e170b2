/*
 * A ContentProvider whose onCreate records the application context for getAppContext and, in the
 * aarUs build, starts PushManager unless the FCM client is already initialized. The data methods
 * are inert: query, getType and insert return null, and delete and update report zero rows.
 */
package com.tutk.tutkpush.tutk

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import com.tutk.tutkpush.BuildConfig
import com.tutk.tutkpush.PushLog
import com.tutk.tutkpush.PushManager
import com.tutk.tutkpush.fcm.FcmPushClient

/**
 * 用於在 app 啟動前初始化
 */
class TutkPushProvider : ContentProvider() {
    /**
     * 保存 application 的 context
     */
    override fun onCreate(): Boolean {
        // mAppContext is lateinit, so getAppContext throws if it is called before this line has
        // run.
        mAppContext = context!!.applicationContext

        // The isInitialized check keeps PushManager.initialize from being called here when FCM is
        // already set up.
        if (BuildConfig.projectName == "aarUs" && !FcmPushClient.INSTANCE.isInitialized()) {
            PushLog.INSTANCE.warnDefault("PushApplication init")
            PushManager.initialize()
        }

        return false
    }

    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?
    ): Cursor? {
        return null
    }

    override fun getType(uri: Uri): String? {
        return null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return null
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        return 0
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        return 0
    }

    companion object {
        /**
         * application 的 context
         */
        lateinit var mAppContext: Context

        fun getAppContext(): Context = mAppContext
    }
}
