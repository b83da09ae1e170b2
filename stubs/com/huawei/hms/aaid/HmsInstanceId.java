// Stand-in for Huawei Mobile Services' HmsInstanceId (not served). No HMS Core runs on this
// machine, so no token is handed out. Never reached on this app's FCM flavour.
package com.huawei.hms.aaid;

import android.content.Context;

import com.huawei.hms.common.ApiException;

public class HmsInstanceId {

    public static HmsInstanceId getInstance(Context context) {
        return new HmsInstanceId();
    }

    public String getToken(String appId, String scope) throws ApiException {
        throw new ApiException(new IllegalStateException("HMS Core is not available"));
    }

    public void deleteToken(String appId, String scope) throws ApiException {
    }
}
