package com.tutk.tutkpush.meizu;

import com.tutk.tutkpush.PushCallback;
import com.tutk.tutkpush.PushManager;
import com.tutk.tutkpush.PushRegId;
import com.tutk.tutkpush.tutk.TutkPushProvider;

/**
 * Singleton PushCallback. init does nothing.
 */
public final class MeizuPlatform implements PushCallback {

    public static final MeizuPlatform INSTANCE = new MeizuPlatform();

    // Never assigned in this class
    private static PushRegId delegate;

    private MeizuPlatform() {}

    @Override
    public void start() {
        // With no delegate set, registration is reported as failed with code -5 and nothing else
        // runs.
        if (delegate == null) {
            PushManager.INSTANCE.getCallback().onPushRegisterError("meizu", -5);
            return;
        }
        TutkPushProvider.Companion.getAppContext();
        delegate.getRegId();
        throw null;
    }

    @Override
    public void init() {}

    @Override
    public void stop() {
        // As in start, with no delegate set the unregistration is reported as failed with -5.
        if (delegate == null) {
            PushManager.INSTANCE.getCallback().onPushUnregisterError("meizu", -5);
            return;
        }
        TutkPushProvider.Companion.getAppContext();
        delegate.getRegId();
        throw null;
    }
}
