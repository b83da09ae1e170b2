package com.melvirex;

import android.content.Context;

import com.clarecontrols.clarevisionplustutk.R;
import com.tutk.tutkpush.FcmConfig;
import com.tutk.tutkpush.fcm.FcmPushClient;

/**
 * What the screens call for push, over the push library's PushManager. Results come back as
 * broadcasts to TutkReceiver: the token (100), the registration (104), a mapping (105) and an
 * unmapping (106), which the screens get through TutkReceiver.setListener.
 */
public class PushManager {

    private static final com.tutk.tutkpush.PushManager PUSH = com.tutk.tutkpush.PushManager.INSTANCE;

    /**
     * Starts push: sets how notifications look, then asks for the token. Once it is in,
     * TutkReceiver registers the client with the push server, or syncs the mappings if it has.
     */
    public static void register(Context context) {
        PUSH.configureFcm(new FcmConfig(R.drawable.push_notification_icon, R.color.push_notification_color, false));
        PUSH.start();
    }

    /**
     * After a device was added: starting again syncs the mappings of every device with
     * notifications on, the new one included.
     */
    public static void registerPush(Context context) {
        register(context);
    }

    // The server requests wait for the answer; the result still comes back as a broadcast.
    public static void addMapping(String uid, String title) {
        PUSH.uploadMapping(uid, title);
    }

    public static void updateDeviceName(String uid, String name) {
        addMapping(uid, name);
    }

    public static void removeMapping(String uid) {
        PUSH.unmapUid(uid);
    }

    public static void unbindUid(String uid) {
        removeMapping(uid);
    }

    /**
     * Stops push by deleting the token. Without an initialized FCM there is no token, and
     * FirebaseMessaging would throw.
     */
    public static void logout() {
        if (FcmPushClient.INSTANCE.isInitialized()) {
            PUSH.getPushService().stop();
        }
    }
}
