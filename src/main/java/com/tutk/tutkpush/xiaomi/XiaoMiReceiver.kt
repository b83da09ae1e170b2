/*
 * Subclasses the Xiaomi push receiver without overrides, inheriting all behavior.
 */
package com.tutk.tutkpush.xiaomi

import com.xiaomi.mipush.sdk.PushMessageReceiver

class XiaoMiReceiver : PushMessageReceiver()
