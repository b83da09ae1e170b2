/*
 * Single shared listener instance that JPushPlatform.stop passes to
 * JPushUPSManager.unRegisterToken.
 */
package com.tutk.tutkpush.jiguang;

import cn.jpush.android.ups.UPSUnRegisterCallBack;

public final class UnregisterCallback implements UPSUnRegisterCallBack {
    public static final UnregisterCallback INSTANCE = new UnregisterCallback();
    private UnregisterCallback() {
    }
}
