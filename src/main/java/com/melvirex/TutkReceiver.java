/*
 * Turns push-service callbacks into app actions. A tapped notification opens the multi-view screen
 * with a bundle that asks for live view, unless that device and channel are already live. Bind and
 * unbind results are recorded through PushUtils on success and then passed to the static listener.
 * A successful push registration clears the "sp_is_first_start" preference and syncs mappings for
 * devices with notificationMode 1. A token callback maps the push type to a PushUtils constant,
 * then either syncs the same mappings or, while the flag is still true, registers on a background
 * thread.
 */
package com.melvirex;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.tutk.kalay.AppContext;
import com.tutk.kalay.DeviceInfo;
import com.tutk.kalay.InitCamActivity;
import com.tutk.kalay.NewMultiViewActivity;
import com.tutk.kalay.SharedPrefs;
import com.tutk.kalay.util.ActivityTracker;
import com.tutk.tutkpush.PushConfig;
import com.tutk.tutkpush.PushManager;
import com.tutk.tutkpush.tutk.TutkNotificationReceiver;
import com.tutk.utils.LogUtils;

import java.util.ArrayList;

public class TutkReceiver extends TutkNotificationReceiver {


    /**
     * Reports a bind or unbind outcome to whoever registered; requestCode is 1 for a bind and 2
     * for an unbind, as passed by the two result callbacks below.
     */
    public interface MappingCallback{

        void onMappingResult(String result, int requestCode, String uid);
    }

    /**
     * One static slot shared by every receiver instance; each setListener call replaces the
     * previous listener, and null stops forwarding.
     */
    private static MappingCallback listener;

    public static void setListener(MappingCallback listener) {
        TutkReceiver.listener = listener;
    }

    /**
     * Bundle keys "dev_uid", "event_type", "event_time", "channel" and "live" are what
     * NewMultiViewActivity receives as extras.
     */
    @Override
    public void onNotificationReceived(Context context, PushConfig.Notification notification) {
        LogUtils.I("TutkReceiver", "notification = " + notification);
        // null when the tap's extras could not be parsed (no uid or event type)
        if (notification == null) return;

        String deviceId = notification.getUid();
        String eventType = notification.getEventType();
        String eventDesc = notification.getContent();
        String eventTimestamp = notification.getEventTime();
        String channel = notification.getChannel();
        LogUtils.I("TutkReceiver", "onClickNotification uid = " + deviceId + ", eventType = " + eventType
                + ", content = " + eventDesc + ", eventTime = " + eventTimestamp + ", channel = " + channel);

        Bundle bundle = new Bundle();
        bundle.putString("dev_uid", deviceId);
        // Empty or missing event type, time and channel become 0; non-empty values must be
        // numeric, since parseInt or parseLong otherwise throws before any screen opens. Example:
        // eventType "3" gives 3.
        if(TextUtils.isEmpty(eventType)){
            bundle.putInt("event_type", 0);
        }else{
            bundle.putInt("event_type", Integer.parseInt(eventType));
        }

        if(TextUtils.isEmpty(eventTimestamp)){
            bundle.putLong("event_time", 0);
        }else{
            bundle.putLong("event_time", Long.parseLong(eventTimestamp));
        }

        // Kept apart from the bundle so the parsed channel can be compared with the live channel
        // below.
        int cha = 0;
        if(TextUtils.isEmpty(channel)){
            bundle.putInt("channel", 0);
        }else{
            cha = Integer.parseInt(channel);
            bundle.putInt("channel", cha);
        }
        //需要进行直播
        bundle.putInt("live", 1);

        // Suppression example: the current activity is a live view of uid "ABC" on channel 2, and
        // a notification arrives for "abc" on channel 2; the uid match ignores case, so the method
        // returns. With channel 1 instead, the multi-view screen opens. Any class name containing
        // either substring counts as a live view.
        if(ActivityTracker.getInstance().getActivity() != null){
            String activityName = ActivityTracker.getInstance().getActivity().getLocalClassName();

            if(activityName.indexOf("LiveViewNewActivity") != -1
                    || activityName.indexOf("DvrLiveViewNewActivity") != -1){
                LogUtils.I("TutkReceiver", "onClickNotification 正在直播 " );
                if(AppContext.getInstance().getLiveUid().equalsIgnoreCase(deviceId) && cha == AppContext.getInstance().getLiveChannel()){
                    LogUtils.I("TutkReceiver", "onClickNotification 正在直播 同一个设备和同一个通道 " );
                    return;
                }
            }
        }

        Intent intent = new Intent(context, NewMultiViewActivity.class);
        intent.putExtras(bundle);
        // Needed because the context here is a receiver context rather than an activity, and
        // starting an activity from it requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);

    }

    @Override
    public void onUidBindResult(Context context, String uid, String kpnsResult, int kpnsCode) {
        super.onUidBindResult(context, uid, kpnsResult, kpnsCode);
        LogUtils.I("TutkReceiver", "onKpnsMapping uid = " + uid + ", result = " + kpnsResult + ", requestCode = " + kpnsCode);

        // Success means "200" appears anywhere in the result text; the listener gets the raw
        // result either way.
        if (kpnsResult.contains("200")) {
            PushUtils.bindUid(context, uid);
        }

        if(listener != null){
            listener.onMappingResult(kpnsResult, 1, uid);
        }
    }

    @Override
    public void onKpnsResult(Context context, String kpnsResult, int kpnsCode) {
        super.onKpnsResult(context, kpnsResult, kpnsCode);
        LogUtils.I("TutkReceiver", "onKpnsRegister result = " + kpnsResult + ", resultCode = " + kpnsCode);

        // Clearing this flag means later token callbacks sync mappings instead of registering
        // again.
        if (kpnsResult.contains("200")) {
            SharedPrefs.put(context, "sp_is_first_start", false);

            ArrayList<ArrayMap<String,String>> dataList = new ArrayList<ArrayMap<String,String>>();
            // Only devices with notifications on are mapped. With none, an empty list is still synced.
            for(DeviceInfo deviceInfo : InitCamActivity.deviceInfos){
                if(deviceInfo.notificationMode == 1){
                    ArrayMap<String,String> map = new ArrayMap<String,String>();
                    map.put("uid", deviceInfo.uid);
                    map.put("title", deviceInfo.nickname);
                    dataList.add(map);
                }
            }
            // Runs only on success, and syncs even when the list is empty.
            PushManager.INSTANCE.syncMappings(dataList);
        }
    }

    @Override
    public void onUidUnbindResult(Context context, String uid, String kpnsResult, int kpnsCode) {
        super.onUidUnbindResult(context, uid, kpnsResult, kpnsCode);
        LogUtils.I("TutkReceiver", "onKpnsUnmapping uid = " + uid + ", result = " + kpnsResult + ", requestCode = " + kpnsCode);

        // Same success test as the bind result; a failed unbind leaves the local record untouched
        // and is only reported.
        if (kpnsResult.contains("200")) {
            PushUtils.unbindUid(context, uid);
        }

        if(listener != null){
            listener.onMappingResult(kpnsResult, 2, uid);
        }

    }

    @Override
    public void onPushRegisterError(Context context, String pushType, int errorCode) {
        // Failure is only logged here beyond the base class handling; nothing retries
        // registration.
        super.onPushRegisterError(context, pushType, errorCode);
        LogUtils.E("TutkReceiver", "onStartFailed pushType = " + pushType + ", errorCode = " + errorCode);
    }

    @Override
    public void onPushTokenReceived(Context context, String pushType, String token) {
        super.onPushTokenReceived(context, pushType, token);
        LogUtils.I("TutkReceiver", "onStartSuccess pushType = " + pushType);
        // Push types not matched below keep DEFAULT_TYPE; matching is exact and case-sensitive.
        String finalPushType = PushUtils.DEFAULT_TYPE;
        switch (pushType) {
            case ("huawei"): {
                finalPushType = PushUtils.HUAWEI;
                break;
            }
            case ("xiaomi"): {
                finalPushType = PushUtils.XIAOMI;
                break;
            }
            case ("oppo"): {
                finalPushType = PushUtils.OPPO;
                break;
            }
            case ("jiguang"): {
                finalPushType = PushUtils.JIGUANG;
                break;
            }
            case ("meizu"): {
                finalPushType = PushUtils.MEIZU;
                break;
            }
            case ("vivo"): {
                finalPushType = PushUtils.VIVO;
            }

        }

        // Defaults to true when never written, so a fresh install takes the registration branch
        // until onKpnsResult succeeds.
        Boolean isFirstStart = (Boolean) SharedPrefs.get(context,
                "sp_is_first_start", true);
        if (!isFirstStart) {
            // Builds the same list of devices with notifications on as onKpnsResult.
            ArrayList<ArrayMap<String, String>> dataList = new ArrayList<ArrayMap<String, String>>();
            for (DeviceInfo deviceInfo : InitCamActivity.deviceInfos) {
                if (deviceInfo.notificationMode == 1) {
                    ArrayMap<String, String> map = new ArrayMap<String, String>();
                    map.put("uid", deviceInfo.uid);
                    map.put("title", deviceInfo.nickname);
                    dataList.add(map);
                }
            }
            PushManager.INSTANCE.syncMappings(dataList);
        } else {
            LogUtils.I("TutkReceiver", "onKpnsRegister app是否第一次启动，第一次启动则注册和清除掉所有的mapping记录");
            // finalPushType is reassigned in the switch, so an unchanged copy is needed for the
            // anonymous Runnable to capture it.
            String finalPushType1 = finalPushType;
            // registerPush runs off the callback thread. Nothing here waits for it or catches its
            // errors.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    PushUtils.registerPush(finalPushType1);
                }
            }).start();
        }
    }


    @Override
    public void onPushUnregisterError(Context context, String pushType, int errorCode) {
        // Logged only, as with the registration error above.
        super.onPushUnregisterError(context, pushType, errorCode);
        LogUtils.E("TutkReceiver", "onStopFailed pushType = " + pushType + ", errorCode = " + errorCode);
    }

    @Override
    public void onPushUnregistered(Context context, String pushType) {
        // Logged only; mappings and the first-start flag are left as they are.
        super.onPushUnregistered(context, pushType);
        LogUtils.I("TutkReceiver", "onStopSuccess pushType = " + pushType);
    }
}
