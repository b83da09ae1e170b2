/*
 * Single shared listener instance that VivoPlatform.start passes to PushClient.turnOnPush.
 */
package com.tutk.tutkpush.vivo;

import com.vivo.push.IPushActionListener;

public final class VivoTurnOnListener implements IPushActionListener {

    public final static VivoTurnOnListener INSTANCE = new VivoTurnOnListener();
    private VivoTurnOnListener() {}

}
