/*
 * Bridges the JPushUPSManager SDK to PushCallback through one shared instance. start first checks
 * for a PushToken delegate; with none, it reports a "jiguang" registration error with code -5 to
 * the callback held by PushManager. stop passes the TutkPushProvider application context and the
 * shared UnregisterCallback to the SDK's unRegisterToken.
 */
package com.tutk.tutkpush.jiguang;

import cn.jpush.android.ups.JPushUPSManager;

import com.tutk.tutkpush.PushCallback;
import com.tutk.tutkpush.PushManager;
import com.tutk.tutkpush.PushToken;
import com.tutk.tutkpush.tutk.TutkPushProvider;

/**
 * Singleton PushCallback. init does nothing, and stop only unregisters the token.
 */
public final class JPushPlatform implements PushCallback {

    public static final JPushPlatform INSTANCE = new JPushPlatform();

    // Never assigned in this class
    private static PushToken delegate;

    private JPushPlatform() {
    }

    @Override
    public void start() {
        if (delegate == null) {
            PushManager.INSTANCE.getCallback().onPushRegisterError("jiguang", -5);
            return;
        }
        TutkPushProvider.Companion.getAppContext();
        delegate.getToken();
        throw null;
    }

    @Override
    public void init() {
    }

    @Override
    public void stop() {
        JPushUPSManager.unRegisterToken(TutkPushProvider.Companion.getAppContext(), UnregisterCallback.INSTANCE);
    }
}
