/*
 * Subclasses the JPush message receiver without overrides, inheriting all behavior.
 */
package com.tutk.tutkpush.jiguang

import cn.jpush.android.service.JPushMessageReceiver

class JiGuangReceiver: JPushMessageReceiver()
