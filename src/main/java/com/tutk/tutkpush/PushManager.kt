/*
 * A single object holds the active push channel, its token and its channel name, and turns channel
 * events into broadcasts sent through TutkNotificationReceiver, each tagged with a numeric
 * bundle_broadcast code from 100 to 107. initialize or selectPushType picks a PushCallback
 * implementation and calls init(). start() then asks that service for a token, which comes back
 * through onPushTokenReceived and fills token and pushType. Those fields gate the four backend
 * requests: registerClient needs the token and saves app_id, and uploadMapping, syncMappings and
 * unmapUid need that saved app_id. Each request builds a query URL, runs it through HttpFetchTask,
 * and reports the response body and status code through the matching listener method.
 */
package com.tutk.tutkpush

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.ArrayMap
import android.util.Base64
import com.tutk.tutkpush.HttpFetchTask.HttpResponse
import com.tutk.tutkpush.fcm.FcmPushClient
import com.tutk.tutkpush.huawei.HuaweiPushClient
import com.tutk.tutkpush.jiguang.JPushPlatform
import com.tutk.tutkpush.meizu.MeizuPlatform
import com.tutk.tutkpush.oppo.OppoPlatform
import com.tutk.tutkpush.tutk.PushPreferences
import com.tutk.tutkpush.tutk.TutkNotificationReceiver
import com.tutk.tutkpush.tutk.TutkPushProvider
import com.tutk.tutkpush.vivo.VivoPlatform
import com.tutk.tutkpush.xiaomi.XiaomiPlatform
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.io.InputStream
import java.util.Locale
import java.util.Random
import java.util.UUID

/**
 * As an object, its state is process-wide, so every entry point reads and replaces the same
 * pushService, token and pushType.
 */
object PushManager {
    // 单例推送服务引用，跟随渠道切换
    private var pushService: PushCallback? = null
    // 当前推送令牌，来源于渠道回调
    private var token: String? = null
    // 当前推送渠道标识
    private var pushType: String? = null
    // 推送消息分发回调（通过广播转发到上层接收器）
    private val callback = object : PushMessageListener {
        // Code 104 carries the outcome of registerClient: either the server body and HTTP status,
        // or a local message with -1 for a missing token or -3 for an empty pushType.
        override fun onKpnsResult(result: String?, code: Int) {
            var bundle = Bundle().apply {
                putInt("bundle_broadcast", 104)
                putString("kpns_result", result)
                putInt("kpns_code", code)
            }
            TutkNotificationReceiver.sendNotificationBroadcast(TutkPushProvider.getAppContext(), bundle)
        }

        // Codes 102 and 103 are only produced when a channel reports them, because nothing in this
        // object calls these two methods.
        override fun onPushUnregistered(pushType: String) {
            var bundle = Bundle().apply {
                putInt("bundle_broadcast", 102)
                putString("push_type", pushType)
            }
            TutkNotificationReceiver.sendNotificationBroadcast(TutkPushProvider.getAppContext(), bundle)
        }

        override fun onPushUnregisterError(pushType: String, code: Int) {
            var bundle = Bundle().apply {
                putInt("bundle_broadcast", 103)
                putString("push_type", pushType)
                putInt("error_code", code)
            }
            TutkNotificationReceiver.sendNotificationBroadcast(TutkPushProvider.getAppContext(), bundle)
        }

        override fun onPushRegisterError(pushType: String, code: Int) {
            // An "oppo" report with code -1 switches the active service to JPushPlatform instead
            // of broadcasting code 101. stop() runs on the old service before the swap, then
            // the new one gets init() followed by start(), and the method returns
            // early.
            if (pushType == "oppo" && code == -1) {
                PushLog.INSTANCE.error(TAG, "$pushType onStartFailed with $code and restart with jiguang")
                pushService?.stop()

                // pushType is not changed here; it is replaced only when JPushPlatform later
                // reports a token through onPushTokenReceived or a setter is called.
                pushService = JPushPlatform.INSTANCE
                pushService?.init()
                pushService?.start()
                return
            }

            // Any other failure, including an oppo report with a code other than -1, is broadcast
            // as 101 with the channel name and the code.
            var bundle = Bundle().apply {
                putInt("bundle_broadcast", 101)
                putString("push_type", pushType)
                putInt("error_code", code)
            }
            TutkNotificationReceiver.sendNotificationBroadcast(TutkPushProvider.getAppContext(), bundle)
        }

        override fun onPushTokenReceived(pushType: String, token: String) {
            // These fields drive later requests: pushType selects the host, the os value and the
            // payload templates, and registerClient sends the token.
            setToken(token)
            setPushType(pushType)
            // 保存最新的令牌与渠道，并广播到上层
            var bundle = Bundle().apply {
                putInt("bundle_broadcast", 100)
                putString("push_type", pushType)
                putString("token", token)
            }
            TutkNotificationReceiver.sendNotificationBroadcast(TutkPushProvider.getAppContext(), bundle)
        }

        // Code 105 answers uploadMapping and repeats the uid that was passed in, next to the body
        // and the status or local error code.
        override fun onUidBindResult(uid: String, result: String?, code: Int) {
            var bundle = Bundle().apply {
                putInt("bundle_broadcast", 105)
                putString("kpns_result", result)
                putString("uid", uid)
                putInt("kpns_code", code)
            }
            TutkNotificationReceiver.sendNotificationBroadcast(TutkPushProvider.getAppContext(), bundle)
        }

        override fun onKpnsStatusResult(result: String?, code: Int) {
            var bundle = Bundle().apply {
                putInt("bundle_broadcast", 107)
                putString("kpns_result", result)
                putInt("kpns_code", code)
            }
            TutkNotificationReceiver.sendNotificationBroadcast(TutkPushProvider.getAppContext(), bundle)
        }

        override fun onUidUnbindResult(uid: String, result: String?, code: Int) {
            var bundle = Bundle().apply {
                putInt("bundle_broadcast", 106)
                putString("uid", uid)
                putString("kpns_result", result)
                putInt("kpns_code", code)
            }
            TutkNotificationReceiver.sendNotificationBroadcast(TutkPushProvider.getAppContext(), bundle)
        }
    }

    // 设置当前推送服务
    fun setPushService(push: PushCallback?) {
        // Only the reference is swapped; unlike the oppo fallback, no stop() or init() runs on
        // either the old or the new service.
        pushService = push
    }

    // 记录最新推送令牌
    fun setToken(result: String?) {
        token = result
    }

    // 记录推送渠道类型
    fun setPushType(type: String?) {
        pushType = type
    }

    // 获取当前推送服务
    fun getPushService(): PushCallback? {
        return pushService
    }

    // 获取发送回调
    fun getCallback(): PushMessageListener {
        return callback
    }

    // 根据构建类型初始化推送渠道：aarUs 构建使用 FCM，其它构建由 PushVendorResolver 决定
    fun initialize() {
        PushLog.INSTANCE.info(TAG, "init flavor = " + "aarUs")
        if ("aarUs" == "aarUs") {
            selectPushType("fcm")
        } else {
            selectPushType(PushVendorResolver.INSTANCE.getPushType())
        }
    }

    /**
     * Maps a channel name to its singleton service; for example, "vivo" installs VivoPlatform and
     * calls its init(), but start() must still be called to request a token.
     */
    fun selectPushType(pushType: String) {
        PushLog.INSTANCE.info(TAG, "init = " + pushType)
        // An unrecognised name leaves the previous service in place, and init() is then
        // called on that service, or on nothing if none is set.
        when (pushType) {
            "jiguang" -> setPushService(JPushPlatform.INSTANCE)
            "huawei" -> setPushService(HuaweiPushClient.INSTANCE)
            "xiaomi" -> setPushService(XiaomiPlatform.INSTANCE)
            "fcm" -> setPushService(FcmPushClient.INSTANCE)
            "oppo" -> setPushService(OppoPlatform.INSTANCE)
            "vivo" -> setPushService(VivoPlatform.INSTANCE)
            "meizu" -> setPushService(MeizuPlatform.INSTANCE)
        }
        pushService?.init()
    }

    // 根据标题构建个性化 Payload（Base64 编码）
    fun buildPayload(title: String): String {
        // Reads a per-channel JSON template from assets and fills its %s slots with String.format.
        // jiguang and xiaomi take the package name and then the title, vivo takes the title and
        // then the package name, and huawei, fcm, oppo and meizu take only the title. An empty or
        // unlisted pushType leaves payload empty.
        var payload = ""
        when (pushType) {
            "jiguang" -> {
                payload = String.format(
                    readAsset("customized_payload_jiguang.json"),
                    TutkPushProvider.getAppContext().packageName, title
                )
            }

            "huawei" -> {
                payload = String.format(readAsset("customized_payload_huawei.json"), title)
            }

            "xiaomi" -> {
                payload = String.format(
                    readAsset("customized_payload_xiaomi.json"),
                    TutkPushProvider.getAppContext().packageName, title
                )
            }

            "fcm" -> {
                payload = String.format(readAsset("customized_payload_fcm.json"), title)
            }

            "oppo" -> {
                payload = String.format(readAsset("customized_payload_oppo.json"), title)
            }

            "vivo" -> {
                payload = String.format(
                    readAsset("customized_payload_vivo.json"), title,
                    TutkPushProvider.getAppContext().packageName
                )
            }

            "meizu" -> {
                payload = String.format(readAsset("customized_payload_meizu.json"), title)
            }
        }

        // NO_WRAP keeps the Base64 text on one line, so it can be appended as a single query
        // value.
        return Base64.encodeToString(payload.toByteArray(), Base64.NO_WRAP)
    }

    // 构建默认 Payload
    fun buildDefaultPayload(): String {
        // Works like buildPayload but without a title. jiguang, huawei, xiaomi and vivo templates
        // receive the package name, and oppo and meizu templates are used unchanged. fcm has no
        // branch, so, like an unknown type, it encodes an empty string.
        var payload = ""
        when (pushType) {
            "jiguang" -> {
                payload = String.format(
                    readAsset("customized_default_jiguang.json"),
                    TutkPushProvider.getAppContext().packageName
                )
            }

            "huawei" -> {
                payload = String.format(
                    readAsset("customized_default_huawei.json"),
                    TutkPushProvider.getAppContext().packageName
                )
            }

            "xiaomi" -> {
                payload = String.format(
                    readAsset("customized_default_xiaomi.json"),
                    TutkPushProvider.getAppContext().packageName
                )
            }

            "oppo" -> {
                payload = readAsset("customized_default_oppo.json")
            }

            "vivo" -> {
                payload = String.format(
                    readAsset("customized_default_vivo.json"),
                    TutkPushProvider.getAppContext().packageName
                )
            }

            "meizu" -> {
                payload = readAsset("customized_default_meizu.json")
            }
        }

        return Base64.encodeToString(payload.toByteArray(), Base64.NO_WRAP)
    }

    // 读取 assets 内的模板文本
    private fun readAsset(fileName: String): String {
        val content = StringBuilder()
        var inputStream: InputStream? = null
        try {
            // Reads in chunks of up to 8192 bytes and decodes each chunk separately with the
            // platform default charset before appending it.
            var buffer = ByteArray(8192)
            var len = 0
            inputStream = TutkPushProvider.getAppContext().getAssets().open(fileName)
            while ((inputStream.read(buffer).also { len = it }) != -1) {
                content.append(String(buffer, 0, len))
            }
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            // The nested try keeps a failing close() from escaping the finally block and replacing
            // the return value.
            try {
                inputStream?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return content.toString()
    }

    // 将推送渠道映射为 Kpns API 的 os 参数
    fun getKpnsOs(): String {
        // Only fcm is renamed, to android; every other known channel passes through unchanged, and
        // anything else yields an empty string.
        var os = ""
        // A null or empty pushType is logged as an error and returns the empty os before the
        // mapping runs.
        if (pushType.isNullOrEmpty()) {
            PushLog.INSTANCE.error(TAG, "getKpnsOs failed, pushType empty")
            return os
        }

        os = when (pushType) {
            "jiguang" -> "jiguang"
            "huawei" -> "huawei"
            "xiaomi" -> "xiaomi"
            "fcm" -> "android"
            "oppo" -> "oppo"
            "vivo" -> "vivo"
            "meizu" -> "meizu"
            else -> ""
        }

        return os
    }

    // 生成并缓存设备唯一标识（基于 Android ID 与设备信息）
    @SuppressLint("HardwareIds")
    private fun getDeviceUuid(context: Context): String {
        // The result is cached under DeviceUUID in the DeviceInfo preferences, so after the first
        // call the stored value is returned without reading the Android ID again.
        val sharedPreferences = context.getSharedPreferences("DeviceInfo", Context.MODE_PRIVATE)
        var deviceUUID = sharedPreferences.getString("DeviceUUID", "")
        if (deviceUUID == null || deviceUUID.isEmpty()) {
            val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            PushLog.INSTANCE.info(TAG, " androidId = " + androidId)
            var id = androidId
            // When the Android ID equals this fixed value, three random ints in hex replace it;
            // because the result is then stored, this random part stays stable for later calls
            // until the preferences are cleared.
            if ("9774d56d682e549c" == androidId) {
                val random = Random()
                id = Integer.toHexString(random.nextInt()) + Integer.toHexString(random.nextInt()) +
                        Integer.toHexString(random.nextInt())
            }

            // 生成基于设备硬件信息的 UUID
            val serial = Build.BRAND + "/" + Build.PRODUCT + "/" + Build.DEVICE + "/" + Build.ID + "/" + Build.VERSION.INCREMENTAL
            // Each hashCode is a 32-bit Int widened to Long, with negatives sign-extended, and the
            // two become the UUID's high and low 64 bits; for example, hashes 5 and 7 give
            // 00000000-0000-0005-0000-000000000007.
            deviceUUID = UUID(id.hashCode().toLong(), serial.hashCode().toLong()).toString()
            // apply() writes to disk asynchronously, but the in-memory preferences already return
            // the new value on the next call.
            sharedPreferences.edit().putString("DeviceUUID", deviceUUID).apply()
        }

        PushLog.INSTANCE.info(TAG, " deviceUUID = " + deviceUUID)
        return deviceUUID
    }

    // 保存 UID 对应的标题，并向后端注册 UID 映射
    fun uploadMapping(uid: String, title: String) {
        // app_id is written only by registerClient, so mapping reports -1 until a registration has
        // got past its token and pushType checks.
        val appId = PushPreferences.INSTANCE.getValue("app_id", "")
        if (appId.isEmpty()) {
            callback.onUidBindResult(uid, "tkAppId is empty type", -1)
            return
        }

        if (pushType.isNullOrEmpty()) {
            callback.onUidBindResult(uid, "pushType empty", -3)
            return
        }

        // The title is saved under title_<uid>, for example title_ABC for uid ABC, before the
        // request runs, so it is kept even when the server answers with an error.
        var titleKey = String.format("title_%s", uid)
        PushPreferences.INSTANCE.putValue(titleKey, title)

        // Both payloads depend on pushType, which was checked above, and both are built from asset
        // templates on the calling thread.
        val customized_payload = buildPayload(title)
        PushLog.INSTANCE.info(TAG, "customized_payload = " + customized_payload)
        val customized_payload_default = buildDefaultPayload()
        PushLog.INSTANCE.info(TAG, "customized_payload_default = " + customized_payload_default)

        var httpTask = HttpFetchTask()
        var url = StringBuilder()
        // FCM requests go to the global host and every other channel goes to the mainland host,
        // unless the setting names another one. The same choice is repeated in each request method.
        var kpnspush = System.getProperty(HOST_SETTING) ?: if (pushType == "fcm") "https://global.notifier.example" else "https://mainland.notifier.example"
        url.append(kpnspush).append("/tpns?cmd=mapping")
        url.append("&os=" + getKpnsOs())
        url.append("&appid=" + appId)
        // getDeviceUuid returns the cached identifier, so every request from this install carries
        // the same udid.
        url.append("&udid=" + getDeviceUuid(TutkPushProvider.getAppContext()))
        url.append("&uid=" + uid)
        url.append("&interval=0")
        url.append("&customized_payload=" + customized_payload)
        url.append("&customized_payload_default=" + customized_payload_default)

        PushLog.INSTANCE.info(TAG, "kpnsMapping url = " + url)
        val result: HttpResponse =
            httpTask.execute(url.toString()).get()

        PushLog.INSTANCE.info(TAG, "kpnsMapping result = " + result.body)
        // Mapping results are delivered through onUidBindResult (105), while sync uses
        // onKpnsStatusResult (107), registration uses onKpnsResult (104) and unmapping uses onUidUnbindResult
        // (106).
        callback.onUidBindResult(uid, result.body, result.statusCode)
    }

    // 同步多条 UID->标题映射信息
    fun syncMappings(messages: ArrayList<ArrayMap<String?, String?>>?) {
        val appId = PushPreferences.INSTANCE.getValue("app_id", "")
        if (appId.isEmpty()) {
            callback.onKpnsStatusResult("tkAppId is empty type", -1)
            return
        }

        if (pushType.isNullOrEmpty()) {
            callback.onKpnsStatusResult("pushType empty", -3)
            return
        }

        // Each map becomes one object with message_type Notify; uid and customized_payload are
        // added only when non-empty, so an entry with neither still yields an object holding just
        // message_type.
        val result = JSONArray()
        // A null list sends an empty array, whose text [] encodes to W10=.
        if (messages != null) {
            for (message: ArrayMap<String?, String?> in messages) {
                val item = JSONObject()
                item.put("message_type", "Notify")

                val uidKey: String? = message["uid"]
                if (!uidKey.isNullOrEmpty()) {
                    item.put("uid", message["uid"])
                }

                val messageTitle: String? = message["title"]
                if (!messageTitle.isNullOrEmpty()) {
                    var customized_payload = buildPayload(messageTitle)
                    item.put("customized_payload", customized_payload)
                }

                // 同时更新本地保存的标题映射
                if (!uidKey.isNullOrEmpty() && !messageTitle.isNullOrEmpty()) {
                    // The local title is updated only when both uid and title are present, while
                    // the JSON fields above are added independently of each other.
                    var titleKey = String.format("title_%s", uidKey)
                    PushPreferences.INSTANCE.putValue(titleKey, messageTitle)
                }

                result.put(item)
            }
        }

        // The whole array is serialised and Base64-encoded into the single map query parameter.
        val encoder = Base64.encodeToString(result.toString().toByteArray(), Base64.NO_WRAP)

        var httpTask = HttpFetchTask()
        var url = StringBuilder()
        var kpnspush = System.getProperty(HOST_SETTING) ?: if (pushType == "fcm") "https://global.notifier.example" else "https://mainland.notifier.example"
        url.append(kpnspush).append("/tpns?cmd=mapsync")
        url.append("&os=" + getKpnsOs())
        url.append("&appid=" + appId)
        url.append("&udid=" + getDeviceUuid(TutkPushProvider.getAppContext()))
        url.append("&map=" + encoder)

        PushLog.INSTANCE.info(TAG, "kpnsMappingSync url = " + url)
        val resultBody: HttpResponse =
            httpTask.execute(url.toString()).get()

        PushLog.INSTANCE.info(TAG, "kpnsMappingSync result = " + resultBody.body)
        // Sync status goes out as code 107, separate from the 105 used for single mappings.
        callback.onKpnsStatusResult(resultBody.body, resultBody.statusCode)
    }

    // 将设备注册到推送后端
    fun registerClient(tkAppId: String) {
        // The token comes only from onPushTokenReceived or setToken, so registration reports -1 until
        // the channel has delivered one.
        if (this.token.isNullOrEmpty()) {
            callback.onKpnsResult("token empty", -1)
            return
        }

        if (pushType.isNullOrEmpty()) {
            callback.onKpnsResult("pushType empty", -3)
            return
        }

        // app_id is saved before the request, so later mapping calls use it even when this
        // registration fails on the server.
        PushPreferences.INSTANCE.putValue("app_id", tkAppId)
        var httpTask = HttpFetchTask()
        var url = StringBuilder()
        var kpnspush = System.getProperty(HOST_SETTING) ?: if (pushType == "fcm") "https://global.notifier.example" else "https://mainland.notifier.example"
        url.append(kpnspush).append("/tpns?cmd=client")
        url.append("&os=" + getKpnsOs())
        url.append("&appid=" + tkAppId)
        url.append("&udid=" + getDeviceUuid(TutkPushProvider.getAppContext()))
        // Only the language part of the default locale is sent, such as en for English (United
        // States).
        url.append("&lang=" + Locale.getDefault().language)
        url.append("&token=" + this.token)
        // Only spaces are escaped; for example, Pixel 7 becomes Pixel%207, and every other
        // character goes in unchanged.
        url.append("&model=" + Build.MODEL.replace(" ", "%20"))
        url.append("&dev=0")

        PushLog.INSTANCE.info(TAG, "kpnsRegister url = " + url)
        val result: HttpResponse =
            httpTask.execute(url.toString()).get()

        PushLog.INSTANCE.info(TAG, "kpnsRegister = " + result.body)
        callback.onKpnsResult(result.body, result.statusCode)
    }


    // 解除 UID 与当前设备的映射
    fun unmapUid(uid: String) {
        // Uses the same app_id and pushType preconditions and codes as uploadMapping, but leaves
        // the saved title_<uid> entry in place.
        val appId = PushPreferences.INSTANCE.getValue("app_id", "")
        if (appId.isEmpty()) {
            callback.onUidUnbindResult(uid, "tkAppId is empty type", -1)
            return
        }

        if (pushType.isNullOrEmpty()) {
            callback.onUidUnbindResult(uid, "pushType empty", -3)
            return
        }

        var httpTask = HttpFetchTask()
        var url = StringBuilder()
        var kpnspush = System.getProperty(HOST_SETTING) ?: if (pushType == "fcm") "https://global.notifier.example" else "https://mainland.notifier.example"
        url.append(kpnspush).append("/tpns?cmd=rm_mapping")
        url.append("&os=" + getKpnsOs())
        url.append("&appid=" + appId)
        url.append("&udid=" + getDeviceUuid(TutkPushProvider.getAppContext()))
        url.append("&uid=" + uid)

        PushLog.INSTANCE.info(TAG, "kpnsUnmapping url = " + url)
        val result: HttpResponse =
            httpTask.execute(url.toString()).get()

        PushLog.INSTANCE.info(TAG, "kpnsUnmapping result = " + result.body)
        callback.onUidUnbindResult(uid, result.body, result.statusCode)
    }

    // 配置 FCM 的项目信息（仅在 aarUs 构建中生效）
    fun configureFcm(fcmConfig: FcmConfig) {
        if ("aarUs" != "aarUs") {
            return
        }
        // Reached in every case, because the guard above compares two identical literals; the
        // config is stored on the FCM client whichever channel is active.
        FcmPushClient.INSTANCE.setConfig(fcmConfig)
    }

    // 启动当前推送服务，取得令牌
    fun start() {
        // Requires a non-null service from initialize, selectPushType or setPushService; otherwise
        // !! throws NullPointerException. Nothing is returned here, because token and pushType are
        // filled only by onPushTokenReceived or the setters.
        pushService!!.start()
    }

    private const val TAG = "TutkPush"

    // System property that replaces both push hosts, e.g. http://127.0.0.1:8080 for a local server.
    const val HOST_SETTING = "tutkpush.host"
}
