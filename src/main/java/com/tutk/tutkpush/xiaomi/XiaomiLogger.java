/*
 * Installed through Logger.setLogger by XiaomiPlatform.start outside the main process.
 */
package com.tutk.tutkpush.xiaomi;

import com.xiaomi.channel.commonutils.logger.LoggerInterface;

public final class XiaomiLogger implements LoggerInterface {
    XiaomiLogger() {
    }
}
