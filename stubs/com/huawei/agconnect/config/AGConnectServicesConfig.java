// Stand-in for Huawei AppGallery Connect's AGConnectServicesConfig (not served). Never reached on
// this app's FCM flavour: it holds no settings and answers null for every path.
package com.huawei.agconnect.config;

import android.content.Context;

public class AGConnectServicesConfig {

    public static AGConnectServicesConfig fromContext(Context context) {
        return new AGConnectServicesConfig();
    }

    public void overlayWith(LazyInputStream input) {
    }

    public String getString(String path) {
        return null;
    }
}
