/*
 * Validates before registering with the PushClient SDK. The app's manifest metadata must carry
 * both com.vivo.push.api_key and com.vivo.push.app_id, and the device must pass isSupport. Only
 * then is the SDK initialized and push turned on with the shared VivoTurnOnListener. Each failure
 * goes to PushManager's callback under the tag "vivo".
 */
package com.tutk.tutkpush.vivo;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.tutk.tutkpush.PushCallback;
import com.tutk.tutkpush.PushManager;
import com.tutk.tutkpush.tutk.TutkPushProvider;
import com.vivo.push.PushClient;

/**
 * Singleton PushCallback for PushClient. start checks and turns push on, and stop turns
 * it off.
 */
public final class VivoPlatform implements PushCallback {

    public static final VivoPlatform INSTANCE = new VivoPlatform();

    private VivoPlatform() {
    }

    @Override
    public void init() {
    }

    @Override
    public void start() {
        ApplicationInfo ai = null;
        try {
            ai = TutkPushProvider.Companion.getAppContext().getPackageManager().getApplicationInfo(TutkPushProvider.Companion.getAppContext().getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // If the app's own ApplicationInfo cannot be read, start returns without reporting any
        // error to the callback.
        if (ai == null) return;

        // A missing metadata bundle and a missing api_key both report -5, the same code used for a
        // missing app_id below.
        if (ai.metaData == null || ai.metaData.get("com.vivo.push.api_key") == null) {
            PushManager.INSTANCE.getCallback().onPushRegisterError("vivo", -5);
            return;
        }

        if (ai.metaData.get("com.vivo.push.app_id") == null) {
            PushManager.INSTANCE.getCallback().onPushRegisterError("vivo", -5);
            return;
        }
        // Support is checked only after both keys pass, so a device without support still reports
        // -5 if a key is missing.
        if(!PushClient.getInstance(TutkPushProvider.Companion.getAppContext()).isSupport()){
            PushManager.INSTANCE.getCallback().onPushRegisterError("vivo", -1);
            return;
        }
        PushClient.getInstance(TutkPushProvider.Companion.getAppContext()).initialize();
        PushClient.getInstance(TutkPushProvider.Companion.getAppContext()).turnOnPush(VivoTurnOnListener.INSTANCE);
    }

    @Override
    public void stop() {
        PushClient.getInstance(TutkPushProvider.Companion.getAppContext()).turnOffPush(VivoTurnOffListener.INSTANCE);
    }
}
