package com.melvirex;

import android.content.Context;

import com.tutk.kalay.SharedPrefs;
import com.tutk.tutkpush.tutk.TutkPushProvider;
import com.tutk.utils.LogUtils;

/**
 * Push types as TutkReceiver names them, and the steps it takes after the push server answers.
 */
public class PushUtils {
    public static final String DEFAULT_TYPE = "fcm";
    public static final String HUAWEI = "huawei";
    public static final String XIAOMI = "xiaomi";
    public static final String OPPO = "oppo";
    public static final String JIGUANG = "jiguang";
    public static final String MEIZU = "meizu";
    public static final String VIVO = "vivo";

    /**
     * Registers this phone with the push server, under the app's package name as its app id. The
     * request waits for the answer, so callers run it off the main thread.
     */
    public static void registerPush(String type) {
        LogUtils.I("PushUtils", "registerPush type = " + type);
        com.tutk.tutkpush.PushManager.INSTANCE.registerClient(TutkPushProvider.Companion.getAppContext().getPackageName());
    }

    // Records whether the server holds a mapping for the device.
    public static void bindUid(Context context, String uid) {
        SharedPrefs.put(context, "push_bound_" + uid, true);
    }

    public static void unbindUid(Context context, String uid) {
        SharedPrefs.put(context, "push_bound_" + uid, false);
    }
}
