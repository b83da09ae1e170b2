package com.tutk.tutkpush;

/**
 * Implementors must supply all eight callbacks, because none has a default.
 */
public interface PushMessageListener {

    void notifyTopic(String pushType);

    void notifyAlias(String result, int code);

    void notifyTagSet(String pushType, int code);

    void notifyTagRemoved(String pushType, int code);

    void notifyMessage(String pushType, String token);

    void notifyNotification(String uid, String result, int code);

    void notifyBadge(String result, int code);

    void notifyClick(String uid, String result, int code);

}
