// Stand-in for Huawei AppGallery Connect's LazyInputStream (not served): a settings source
// opened from the app's context. Never reached on this app's FCM flavour.
package com.huawei.agconnect.config;

import android.content.Context;

public class LazyInputStream {
    public LazyInputStream(Context context) {
    }
}
