/*
 * Drives HeytapPushManager through the PushCallback lifecycle with one shared instance. init sets
 * the SDK up with the application context from TutkPushProvider. start reports each failure to
 * PushManager's callback under the tag "oppo", and stop calls unRegister.
 */
package com.tutk.tutkpush.oppo;

import com.heytap.msp.push.HeytapPushManager;
import com.tutk.tutkpush.PushAlias;
import com.tutk.tutkpush.PushCallback;
import com.tutk.tutkpush.PushManager;
import com.tutk.tutkpush.tutk.TutkPushProvider;

/**
 * Singleton PushCallback driving HeytapPushManager. init initializes the SDK and stop
 * unregisters.
 */
public final class OppoPlatform implements PushCallback {
    public static final OppoPlatform INSTANCE = new OppoPlatform();
    // Never assigned in this class
    private static PushAlias delegate;
    private OppoPlatform() {
    }
    @Override
    public void init() {
        HeytapPushManager.init(TutkPushProvider.Companion.getAppContext(),true);
    }
    @Override
    public void start() {
        // Device support is checked before the delegate, so an unsupported device reports -1 even
        // when the PushAlias delegate is also missing.
        if(!HeytapPushManager.isSupportPush()){
            PushManager.INSTANCE.getCallback().onPushRegisterError("oppo", -1);
            return;
        }
        if (delegate == null) {
            PushManager.INSTANCE.getCallback().onPushRegisterError("oppo", -5);
            return;
        }
        // Permission is only requested once both checks have passed.
        HeytapPushManager.requestNotificationPermission();
        TutkPushProvider.Companion.getAppContext();
        delegate.getAlias();
        throw null;
    }

    @Override
    public void stop() {
        HeytapPushManager.unRegister();
    }
}
