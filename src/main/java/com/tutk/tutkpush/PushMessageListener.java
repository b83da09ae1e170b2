/*
 * Callback contract for push events: token delivery, register and unregister errors per push type,
 * uid bind and unbind results, and Kpns result and status reports, each error or result carrying
 * an integer code.
 */
package com.tutk.tutkpush;

public interface PushMessageListener {

    void onPushUnregistered(String pushType);

    void onKpnsResult(String result, int code);

    void onPushUnregisterError(String pushType, int code);

    void onPushRegisterError(String pushType, int code);

    void onPushTokenReceived(String pushType, String token);

    void onUidBindResult(String uid, String result, int code);

    void onKpnsStatusResult(String result, int code);

    void onUidUnbindResult(String uid, String result, int code);

}
