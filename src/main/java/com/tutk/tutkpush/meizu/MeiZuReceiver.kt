/*
 * Subclasses the Meizu push receiver without overrides, inheriting all behavior.
 */
package com.tutk.tutkpush.meizu

import com.meizu.cloud.pushsdk.MzPushMessageReceiver

class MeiZuReceiver : MzPushMessageReceiver()
