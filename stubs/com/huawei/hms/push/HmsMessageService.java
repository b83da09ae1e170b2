// Stand-in for Huawei Mobile Services' HmsMessageService (not served): a service no message
// reaches here. Never declared on this app's FCM flavour.
package com.huawei.hms.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class HmsMessageService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
