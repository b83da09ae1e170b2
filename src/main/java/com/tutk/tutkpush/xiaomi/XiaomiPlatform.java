/*
 * Connects MiPushClient to PushCallback through one shared instance. start needs both a PushAppKey
 * delegate and the app's main process, reporting -5 or -4 respectively to PushManager's callback
 * under the tag "xiaomi". stop disables push and then reports the unregistration right away,
 * without waiting on any SDK result.
 */
package com.tutk.tutkpush.xiaomi;

import android.app.ActivityManager;
import android.content.Context;

import com.tutk.tutkpush.PushAppKey;
import com.tutk.tutkpush.PushCallback;
import com.tutk.tutkpush.PushManager;
import com.tutk.tutkpush.tutk.TutkPushProvider;
import com.xiaomi.channel.commonutils.logger.LoggerInterface;
import com.xiaomi.mipush.sdk.Logger;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.List;
import java.util.Objects;

/**
 * Singleton PushCallback for MiPushClient. init does nothing.
 */
public final class XiaomiPlatform implements PushCallback {

    public static final XiaomiPlatform INSTANCE = new XiaomiPlatform();

    // Never assigned in this class
    private static PushAppKey delegate;

    private XiaomiPlatform() {
    }

    @Override
    public void start() {
        if (delegate == null) {
            PushManager.INSTANCE.getCallback().onPushRegisterError("xiaomi", -5);
            return;
        }
        // Runs after the delegate check, so a missing delegate reports -5 even in a secondary
        // process.
        if (!isMainProcess(TutkPushProvider.Companion.getAppContext())) {
            PushManager.INSTANCE.getCallback().onPushRegisterError("xiaomi", -4);
            LoggerInterface li = new XiaomiLogger();
            // The logger is installed only on this non-main-process path, after the error has been
            // reported.
            Logger.setLogger(TutkPushProvider.Companion.getAppContext(), li);
            return;
        }
        TutkPushProvider.Companion.getAppContext();
        delegate.getAppKey();
        throw null;
    }

    @Override
    public void init() {

    }

    @Override
    public void stop() {
        MiPushClient.disablePush(TutkPushProvider.Companion.getAppContext());
        PushManager.INSTANCE.getCallback().onPushUnregistered("xiaomi");
    }


    /**
     * Returns true only when the current pid appears in the running-process list under the process
     * name declared in ApplicationInfo. A separately named process, or a list without this pid,
     * yields false.
     */
    private boolean isMainProcess(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = context.getApplicationInfo().processName;

        int myPid = android.os.Process.myPid();

        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && Objects.equals(mainProcessName, info.processName)) {
                return true;
            }
        }
        return false;
    }
}
