// Stand-in for JPush's UPSUnRegisterCallBack (not served); the app implements none of its methods.
package cn.jpush.android.ups;

public interface UPSUnRegisterCallBack {
}
