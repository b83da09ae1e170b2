/*
 * Subclasses the HMS push service without overrides, inheriting all its behavior.
 */
package com.tutk.tutkpush.huawei

import com.huawei.hms.push.HmsMessageService

class HuaWeiService : HmsMessageService()
