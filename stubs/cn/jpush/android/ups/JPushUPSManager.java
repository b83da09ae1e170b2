// Stand-in for JPush's JPushUPSManager (not served). Never reached on this app's FCM flavour;
// with no JPush registration here there is nothing to unregister.
package cn.jpush.android.ups;

import android.content.Context;

public class JPushUPSManager {
    public static void unRegisterToken(Context context, UPSUnRegisterCallBack callBack) {
    }
}
