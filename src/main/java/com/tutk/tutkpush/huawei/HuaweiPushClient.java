/*
 * Drives Huawei push registration. init overlays the AGConnect services config with a
 * ContextInputStream for the app context. start and stop each spawn a thread that reads the app id
 * from the "client/app_id" config entry, then gets or deletes the HCM token through HmsInstanceId.
 * Results go to PushManager's callback. There is no initialized flag, so start does not check that
 * init ran.
 */
package com.tutk.tutkpush.huawei;

import com.huawei.agconnect.config.AGConnectServicesConfig;
import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.common.ApiException;
import com.tutk.tutkpush.PushCallback;
import com.tutk.tutkpush.PushLog;
import com.tutk.tutkpush.PushManager;
import com.tutk.tutkpush.PushMessageListener;
import com.tutk.tutkpush.tutk.TutkPushProvider;

import kotlin.jvm.internal.Intrinsics;

public final class HuaweiPushClient implements PushCallback {
    public static final HuaweiPushClient INSTANCE = new HuaweiPushClient();

    private HuaweiPushClient() {
    }

    @Override
    public void init() {
        AGConnectServicesConfig fromContext = AGConnectServicesConfig.fromContext(TutkPushProvider.Companion.getAppContext());
        Intrinsics.checkNotNullExpressionValue(fromContext, "fromContext(TutkPushProvider.mAppContext)");
        fromContext.overlayWith(new ContextInputStream(TutkPushProvider.Companion.getAppContext()));
    }

    @Override
    public void start() {
        // getToken blocks, so it runs on a new thread; each start creates its own thread, and
        // overlapping calls are not serialized.
        new Thread(()-> fetchToken()).start();
    }

    @Override
    public void stop() {
        new Thread(()-> deleteToken()).start();
    }

    private static final void fetchToken() {
        String appId = AGConnectServicesConfig.fromContext(TutkPushProvider.Companion.getAppContext()).getString("client/app_id");
        try {
            String token = HmsInstanceId.getInstance(TutkPushProvider.Companion.getAppContext()).getToken(appId, "HCM");
            PushLog.INSTANCE.info("huawei", Intrinsics.stringPlus("startPush token = ", token));
            // A null or empty token is reported as register error -2, and an ApiException as -10.
            if (token == null || token.length() == 0) {
                PushManager.INSTANCE.getCallback().onPushRegisterError("huawei", -2);
            } else {
                PushMessageListener callback = PushManager.INSTANCE.getCallback();
                Intrinsics.checkNotNullExpressionValue(token, "token");
                callback.onPushTokenReceived("huawei", token);
            }
        } catch (ApiException e) {
            PushLog.INSTANCE.error("huawei", Intrinsics.stringPlus("startPush error = ", e.getCause()));
            e.printStackTrace();
            PushManager.INSTANCE.getCallback().onPushRegisterError("huawei", -10);
        }
    }

    private static final void deleteToken() {
        String appId = AGConnectServicesConfig.fromContext(TutkPushProvider.Companion.getAppContext()).getString("client/app_id");
        try {
            HmsInstanceId.getInstance(TutkPushProvider.Companion.getAppContext()).deleteToken(appId, "HCM");
            // Unregistration is reported only when deleteToken returns normally; an ApiException
            // is logged without any callback.
            PushManager.INSTANCE.getCallback().onPushUnregistered("huawei");
        } catch (ApiException e) {
            PushLog.INSTANCE.error("huawei", Intrinsics.stringPlus("deleteToken error = ", e.getCause()));
            e.printStackTrace();
        }
    }

}
