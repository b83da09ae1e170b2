package com.tutk.tutkpush;

/**
 * Implementors must supply all eight callbacks, because none has a default.
 */
public interface PushMessageListener {

    void notifyTopic(String topic);

    void notifyAlias(String uid, int code);

    void notifyTagSet(String tags, int code);

    void notifyTagRemoved(String columnTags, int code);

    void notifyMessage(String messageJson, String msg);

    void notifyNotification(String messageJson, String msg, int code);

    void notifyBadge(String messageJson, int badge);

    void notifyClick(String messageJson, String error, int code);

}
