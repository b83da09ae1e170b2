// Stand-in for Xiaomi MiPush's LoggerInterface (not served); the app implements none of its methods.
package com.xiaomi.channel.commonutils.logger;

public interface LoggerInterface {
}
