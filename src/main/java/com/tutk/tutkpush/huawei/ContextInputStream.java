/*
 * Hands the app Context to AGConnect's LazyInputStream; HuaweiPushClient.init passes it to
 * overlayWith.
 */
package com.tutk.tutkpush.huawei;

import android.content.Context;

import com.huawei.agconnect.config.LazyInputStream;

public final class ContextInputStream  extends LazyInputStream {

    ContextInputStream(Context mContext) {
        super(mContext);
    }
}
