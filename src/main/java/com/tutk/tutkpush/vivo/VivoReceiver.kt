/*
 * Subclasses the vivo push receiver without overrides, inheriting all behavior.
 */
package com.tutk.tutkpush.vivo

import com.vivo.push.sdk.OpenClientPushMessageReceiver

class VivoReceiver : OpenClientPushMessageReceiver()
