/*
 * Single shared listener instance that VivoPlatform.stop passes to PushClient.turnOffPush.
 */
package com.tutk.tutkpush.vivo;

import com.vivo.push.IPushActionListener;

public final class VivoTurnOffListener implements IPushActionListener {

    public static final VivoTurnOffListener INSTANCE = new VivoTurnOffListener();

    private VivoTurnOffListener() {
    }

}
