/*
 * Base activity for the camera screens: it starts the IOTC camera SDK, loads up to 16 saved
 * devices from the local "device" table into static lists shared by every instance, and turns
 * camera callbacks into status updates. The camera listener packs each callback into a Message
 * keyed by the camera's uuid, and messageCallback finds the matching DeviceInfo and CameraDevice,
 * updates status fields, then calls a protected hook that subclasses override. onCreate must
 * create messageHandler before any callback or initIotc runs, because both post to it. onResume
 * initializes the SDK, and onDestroy disconnects every camera and uninitializes it.
 */
package com.tutk.kalay;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.clarecontrols.clarevisionplustutk.R;
import com.melvirex.PushManager;
import com.tencent.bugly.crashreport.CrashReport;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.Packet;
import com.tutk.IOTC.Region;
import com.tutk.IOTC.camera.InterfaceCtrl;
import com.tutk.kalay.camera.CameraDevice;
import com.tutk.kalay.push.NotificationHelper;
import com.tutk.kalay.util.AppInfoHelper;
import com.tutk.kalay.util.WeakHandler;
import com.tutk.kalay.view.ConfirmDialog;
import com.tutk.kalay.view.LoadingDialog2;
import com.tutk.utils.LogUtils;
import com.tutk.utils.TK_Listener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class InitCamActivity extends FragmentActivity {
    private static final String TAG = "InitCamActivity";
    /**
     * Filled together with deviceInfos in loadDeviceList, one entry each per database row, but the
     * handler matches the two lists by uuid rather than by index.
     */
    public static List<CameraDevice> cameraList = new ArrayList<>();
    /**
     * Wrapped in a synchronized list, so single calls such as add, get and clear each hold the
     * list's lock.
     */
    public static List<DeviceInfo> deviceInfos = Collections.synchronizedList(new ArrayList<DeviceInfo>());
    /**
     * Holds one ChannelGroup per distinct UID among devices whose dev_type is 2.
     */
    public static ArrayList<ChannelGroup> dvrChannelGroups = new ArrayList<>();
    private LoadingDialog2 loadingDialog;

    public static int retryCount = 0;
    public static boolean isIotcReady;
    public static boolean isSessionAlive;
    /**
     * Passed with licenseCode to TK_initIOTCWithLicenseKey in initIotc.
     */
    public static String licenseKey = "YOUR_TUTK_LICENSE_KEY";
    public static String licenseCode = "YOUR_TUTK_LICENSE_CODE";

    /**
     * Null until onCreate runs; the listener callbacks and initIotc post to it, so nothing may
     * dispatch before onCreate.
     */
    private Handler messageHandler = null;
    /**
     * Posted 20000 ms after SDK init starts and only dismisses the loading dialog; it does not
     * cancel the init. dismissLoadingAndTimeout removes it on success or failure.
     */
    private Runnable connectTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
        }
    };

    /**
     * Defers every camera callback to messageCallback through messageHandler, putting the camera's
     * uuid under "requestDevice" for lookup. getCameraListener hands it out, and
     * disconnectAllCameras unregisters it from each camera.
     */
    private InterfaceCtrl.SimpleIRegisterIOTCListener cameraListener = new InterfaceCtrl.SimpleIRegisterIOTCListener() {

        // The info value becomes msg.what, so connection states, IO control types and session
        // result codes all share one switch in handleMessage.
        public void receiveChannelInfo(Camera camera, int sessionChannel, int info) {
            Bundle bundle = new Bundle();
            bundle.putString("requestDevice", ((CameraDevice) camera).getUuid());
            bundle.putInt("sessionChannel", sessionChannel);
            Message msg = messageHandler.obtainMessage();
            msg.what = info;
            msg.setData(bundle);
            messageHandler.sendMessage(msg);
        }

        // Only this callback adds "dev_uid" and the "data" payload; for every other message
        // byteData is null.
        public void receiveIOCtrlData(Camera camera, int sessionChannel, int avIOCtrlMsgType, byte[] data) {

            Bundle bundle = new Bundle();
            CameraDevice cameraDevice = (CameraDevice) camera;
            bundle.putString("requestDevice", cameraDevice.getUuid());
            bundle.putString("dev_uid", cameraDevice.getUid());
            bundle.putInt("sessionChannel", sessionChannel);
            bundle.putByteArray("data", data);

            Message msg = messageHandler.obtainMessage();
            msg.what = avIOCtrlMsgType;
            msg.setData(bundle);
            messageHandler.sendMessage(msg);
        }

        // Sends no sessionChannel; only the uuid and the result code as msg.what.
        public void receiveSessionInfo(Camera camera, int resultCode) {

            Bundle bundle = new Bundle();
            bundle.putString("requestDevice", ((CameraDevice) camera).getUuid());

            Message msg = messageHandler.obtainMessage();
            msg.what = resultCode;
            msg.setData(bundle);
            messageHandler.sendMessage(msg);
        }
    };

    private WeakHandler.MessageCallback messageCallback = new WeakHandler.MessageCallback() {

        @Override
        public void handleMessage(Message msg) {
            // Message 100 comes from sendEmptyMessage with an empty bundle, so uuid is null there;
            // equalsIgnoreCase(null) returns false, leaving device and camera null.
            Bundle data = msg.getData();
            String uuid = data.getString("requestDevice");
            byte[] byteData = data.getByteArray("data");
            DeviceInfo device = null;
            CameraDevice camera = null;

            // Linear, case-insensitive scan; device stays null when no row matches, for example
            // after loadDeviceList has cleared the lists.
            for (int i = 0; i < deviceInfos.size(); i++) {
                if (deviceInfos.get(i).uuid.equalsIgnoreCase(uuid)) {
                    device = deviceInfos.get(i);
                    break;
                }
            }

            for (int i = 0; i < cameraList.size(); i++) {
                if (cameraList.get(i).getUuid().equalsIgnoreCase(uuid)) {
                    camera = cameraList.get(i);
                    break;
                }
            }

            switch (msg.what) {
                case 1:
                    // The device is marked connecting only while the session or channel 0 is down.
                    // onConnecting is called in every case.
                    if (camera != null && (!camera.TK_isSessionConnected() || !camera.TK_isChannelConnected(0))) {
                        if (device != null) {
                            device.connStatus = getText(R.string.connstus_connecting).toString();
                            device.online = false;
                        }
                    }

                    onConnecting(true);
                    break;

                case 2:
                    // The device goes online only when both the session and channel 0 are
                    // connected. onDeviceConnected is still called whenever a device matched, even
                    // if that check failed.
                    if (camera != null && camera.TK_isSessionConnected() && camera.TK_isChannelConnected(0)) {
                        if (device != null) {
                            device.connStatus = getText(R.string.connstus_connected).toString();
                            device.online = true;
                            device.connectCount = 0;
                            // needMapping is cleared before mapDevice runs, so each device is
                            // mapped in the database at most once per load.
                            if (device.needMapping) {
                                device.needMapping = false;
                                Log.i("InitCamActivity", "Mapping-1");
                                DeviceDatabase db = new DeviceDatabase(InitCamActivity.this);
                                db.mapDevice(device.uid);
                            }
                        }
                    }

                    if (null != device) {
                        onDeviceConnected(true, device.uid);
                    }

                    break;

                // Unlike case 4, this branch also disconnects the camera before calling its hook.
                case 3:
                    if (null != device) {
                        device.connStatus = getText(R.string.connstus_disconnect).toString();
                        device.online = false;
                    }
                    if (null != camera) {
                        camera.TK_disconnect();
                    }

                    onDisconnectRequested(true);
                    break;

                case 4:
                    if (null != device) {
                        device.connStatus = getText(R.string.connstus_disconnect).toString();
                        device.online = false;
                    }

                    onDisconnectDone(true);
                    break;

                // The disconnect is posted 1000 ms later on a new Handler bound to the current
                // thread's looper, so the status change and onWrongPassword run first.
                case 5:
                    if (null != device) {
                        device.connStatus = getText(R.string.connstus_wrong_password).toString();
                        device.online = false;
                    }
                    if (null != camera) {
                        final CameraDevice dev = camera;
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                dev.TK_disconnect();
                            }
                        }, 1000);
                    }

                    onWrongPassword(true);
                    break;

                // The disconnect and the timeout log run only when a DeviceInfo matched.
                case 6:
                    if (null != device) {
                        device.connStatus = getText(R.string.connstus_disconnect).toString();
                        device.online = false;
                        camera.TK_disconnect();
                        DebugLog.warn(TAG, " ==== CONNECTION_STATE_TIMEOUT ==== ");
                    }

                    onConnectTimeout(true);
                    break;

                // camera and device may be null here if no entry matched the uuid; byteData is the
                // IO control payload.
                case 817:
                    onDeviceInfoResponse(camera, device, byteData);

                    break;

                case 819:
                    onSetPasswordResponse(camera, device, byteData);

                    break;

                case 8:
                    if (null != device) {
                        device.connStatus = getText(R.string.connstus_disconnect).toString();
                        device.online = false;
                    }

                    onDisconnected(true);
                    break;

                case 897:
                    onRawDataReceived(byteData);

                    break;


                // Sent from initIotc's doInBackground; the dialog is created once and reused on
                // later messages.
                case 100://开始连接
                    if (loadingDialog == null) {
                        loadingDialog = new LoadingDialog2(InitCamActivity.this);
                    }

                    loadingDialog.show();
                    break;
                case 8191:
                    // Reads a little-endian int at offset 16 of the payload; bytes 16..19 of 01 00
                    // 00 00 give tePush 1, the only value that raises a notification.
                    int tePush = Packet.byteArrayToInt_Little(byteData, 16);
                    String devUid = data.getString("dev_uid", "");
                    int deviceType = NotificationHelper.getDeviceType(InitCamActivity.this, devUid);
                    Log.i(TAG, "接收到设备事件推送：" + tePush + "，设备UID：" + devUid + "，类型：" + deviceType);

                    if (tePush == 1) {
                        // Device type 1 gets the doorbell notification; any other type gets the
                        // event notification, with the type passed as text.
                        if (deviceType == 1) //doorbell
                            NotificationHelper.showDoorbellNotification(InitCamActivity.this, devUid,
                                    "客人来访，请接听", "2000", 0.0);
                        else
                            NotificationHelper.showEventNotification(InitCamActivity.this, devUid,
                                    getResources().getString(R.string.txt_command_motiondect), deviceType + "", 0.0);

                        Log.i(TAG, "--收到推送--");
                    }
                    break;
            }

            // Runs after every message, including codes with no case, whenever both lookups
            // succeeded.
            if (null != device && null != camera) {
                device.sessionMode = camera.getSessionMode();
            }
        }
    };

    /**
     * Called from both the success and failure callbacks, so the 20000 ms timeout task cannot fire
     * after init has finished.
     */
    private void dismissLoadingAndTimeout() {
        if (connectTimeoutTask != null) {
            if (loadingDialog != null)
                loadingDialog.dismiss();
            messageHandler.removeCallbacks(connectTimeoutTask);
        }
    }

    /**
     * Every hook is empty here and meant to be overridden; each call in handleMessage passes true
     * as its flag.
     */
    protected void onDeviceConnected(boolean isTkSDKSetUp, String dev_uid) {
    }

    protected void onConnecting(boolean isTkSDKSetUp) {
    }

    protected void onDisconnected(boolean isTkSDKSetUp) {
    }

    protected void onDisconnectRequested(boolean isTkSDKSetUp) {
    }

    protected void onConnectTimeout(boolean isTkSDKSetUp) {
    }

    protected void onDisconnectDone(boolean isTkSDKSetUp) {
    }

    protected void onWrongPassword(boolean isTkSDKSetUp) {
    }

    /**
     * Both camera and device may be null when the uuid had no match.
     */
    protected void onDeviceInfoResponse(CameraDevice camera, DeviceInfo device, byte[] byteData) {
    }

    protected void onRawDataReceived(byte[] byteData) {
    }


    /**
     * Called at the end of loadDeviceList, after the cursor and database are closed and the three
     * lists are rebuilt.
     */
    protected void onDeviceListLoaded() {
    }

    protected void onSetPasswordResponse(CameraDevice camera, DeviceInfo device, byte[] byteData) {
    }

    private void reloadDevices() {
        loadDeviceList(true);
    }

    /**
     * Crash reports upload only from the process whose name equals the package name, or when the
     * name cannot be resolved (null).
     */
    private void initCrashReport() {
        Context context = getApplicationContext();
        String packageName = context.getPackageName();

        int pid = android.os.Process.myPid();
        String processName = AppUtils.getProcessName(pid);
        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(context);
        strategy.setUploadProcess(processName == null || processName.equals(packageName));

        CrashReport.initCrashReport(context, "YOUR_BUGLY_APP_ID", true, strategy);
        Log.e(TAG, "---CrashReportInfo----CrashReport.initCrashReport");
    }

    /**
     * Configures the SDK session timeout, auto wake-up and US master region, then creates
     * messageHandler before reloadDevices, so the onDeviceListLoaded hook runs with the handler
     * already in place.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogUtils.setDebugMode(true);
        IOTCAPIs.IOTC_Setup_Session_Alive_Timeout(20);
        IOTCAPIs.IOTC_WakeUp_Setup_Auto_WakeUp(1);
        Camera.TK_setMasterRegion(Region.REGION_US.getValue());
        messageHandler = new WeakHandler<>(messageCallback);

        reloadDevices();
        registerPushIfNeeded();
        initCrashReport();
    }

    /**
     * Marks the app as not in the foreground, then disconnects all cameras and uninitializes the
     * SDK.
     */
    @Override
    protected void onDestroy() {

        super.onDestroy();

        DeviceDatabase.foregroundState = 0;
        disconnectAllCameras();
    }

    /**
     * initIotc runs on every resume, so SDK init can start again each time the activity returns.
     */
    @Override
    protected void onResume() {
        super.onResume();
        initIotc();
    }

    /**
     * foregroundState is set to 1 here and back to 0 in onStop and onDestroy.
     */
    @Override
    protected void onStart() {
        DeviceDatabase.foregroundState = 1;
        super.onStart();
    }

    @Override
    protected void onStop() {
        DeviceDatabase.foregroundState = 0;
        super.onStop();
    }

    /**
     * TK_unInitIOTC runs once after the loop, even when cameraList is empty.
     */
    private void disconnectAllCameras() {
        for (CameraDevice camera : cameraList) {
            camera.TK_disconnect();
            camera.TK_unregisterIOTCListener(cameraListener);
        }
        System.out.println("kill process");
        Camera.TK_unInitIOTC();
    }

    /**
     * A missing stored version reads as 0L, so push registers only when privacy is agreed and the
     * stored version code equals the current one; a stored 0 against current 5 skips it.
     */
    public void registerPushIfNeeded() {
        long versionCode = AppInfoHelper.getVersionCode(this);
        long previosVersionCode = (long)SharedPrefs.get(this, NewMultiViewActivity.PREF_VERSION_CODE_KEY, 0L);

        boolean privacyAgreed = (boolean)SharedPrefs.get(this, NewMultiViewActivity.PREF_PRIVACY_KEY, false);

        if (privacyAgreed && (previosVersionCode == versionCode)){
            PushManager.register(this);
        }
    }

    /**
     * Uses the same privacy and version gate as registerPushIfNeeded; if it fails, nothing is
     * initialized and no loading dialog appears.
     */
    public void initIotc() {
        long versionCode = AppInfoHelper.getVersionCode(this);
        long previosVersionCode = (long)SharedPrefs.get(this, NewMultiViewActivity.PREF_VERSION_CODE_KEY, 0L);

        boolean privacyAgreed = (boolean)SharedPrefs.get(this, NewMultiViewActivity.PREF_PRIVACY_KEY, false);

        if (privacyAgreed && (previosVersionCode == versionCode)) {
            //初始化IOTCAmera
            Camera.TK_initIOTCWithLicenseKey(this, licenseKey, licenseCode, new TK_Listener() {
                @Override
                public void doInBackground() {
                    // Arms the timeout before showing the dialog, so the dialog is dismissed after
                    // 20000 ms even if neither success nor failure arrives.
                    messageHandler.postDelayed(connectTimeoutTask, 20000);
                    messageHandler.sendEmptyMessage(100);
                }

                @Override
                public void failure(int result) {

                    dismissLoadingAndTimeout();
                    Log.e(TAG, "IOTCamera初始化失败，error = " + result);

                    // The error dialog is built on the UI thread whatever thread calls failure.
                    InitCamActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            InitCamActivity.this.showNetworkErrorDialog();
                        }
                    });

                }

                @Override
                public void success() {
                    dismissLoadingAndTimeout();
                    Log.i(TAG, "IOTCamera初始化成功");
                }
            });
        }
    }

    public InterfaceCtrl.SimpleIRegisterIOTCListener getCameraListener() {
        return cameraListener;
    }

    /**
     * With reload false it returns at once, without clearing lists or calling onDeviceListLoaded.
     */
    public void loadDeviceList(boolean reload) {
        if (!reload) return;
        cameraList.clear();
        deviceInfos.clear();
        dvrChannelGroups.clear();

        SQLiteDatabase database = new DeviceDatabase(this).getDatabase();
        // The orderBy text "_id LIMIT 16" sorts by _id ascending and caps the result at 16 rows;
        // the column indexes below follow this projection's order.
        Cursor cursor = database.query("device",
                new String[]{"_id", "dev_nickname", "dev_uid", "dev_name", "dev_pwd", "view_acc", "view_pwd",
                        "event_notification", "camera_channel", "snapshot", "ask_format_sdcard", "audioformat", "dev_type",
                        "debug_mode", "notification_mode", "ota"},
                null, null, null, null, "_id LIMIT 16");

        while (cursor.moveToNext()) {
            long dbId = cursor.getLong(0);
            String name = cursor.getString(1);
            String uid = cursor.getString(2);
            String viewAcc = cursor.getString(5);
            String viewPass = cursor.getString(6);
            int isEventNotificationOn = cursor.getInt(7);
            int channelNum = cursor.getInt(8);
            byte[] bitmapSnapshotData = cursor.getBlob(9);
            cursor.getInt(10);
            int audioformat = cursor.getInt(11);
            int devicetype = cursor.getInt(12);
            int isDebugMode = cursor.getInt(13);
            int notice_mode = cursor.getInt(14);
            int ota = cursor.getInt(15);
            DebugLog.info(TAG, " audioformat = " + audioformat + " devicetype = " + devicetype + " , ota = " + ota);

            Bitmap bitmap = null;
            // A null or empty snapshot blob leaves the bitmap null instead of decoding.
            if (bitmapSnapshotData != null && bitmapSnapshotData.length > 0) {
                bitmap = DeviceDatabase.decodeBitmap(bitmapSnapshotData);
            }

            CameraDevice camera = new CameraDevice(name, uid, viewAcc, viewPass);
            // DeviceInfo takes the camera's uuid, the key that handleMessage uses to pair the two
            // objects.
            DeviceInfo deviceInfo = new DeviceInfo(dbId, camera.getUuid(), name, uid, viewAcc, viewPass, "", isEventNotificationOn, channelNum, bitmap, audioformat, devicetype, isDebugMode, notice_mode, ota);

            deviceInfos.add(deviceInfo);
            Log.i("--InitCam 初始化--", name + "--" + uid);
            cameraList.add(camera);

            if (devicetype == 2) {
                // Keeps one group per DVR UID. A later row with the same UID drops the
                // earlier group, and the new group goes to the end.
                for (int i = 0; i < dvrChannelGroups.size(); i++) {
                    if (uid.equals(dvrChannelGroups.get(i).name)) {
                        dvrChannelGroups.remove(i); //device without repeated name
                        break;
                    }
                }

                ChannelGroup cg = new ChannelGroup(uid);
                dvrChannelGroups.add(cg);
            }
        }

        // Both are closed before onDeviceListLoaded, so the hook cannot use this cursor.
        cursor.close();
        database.close();

        onDeviceListLoaded();
    }

    /**
     * Skipped while the activity is finishing; confirm opens the system settings screen, and
     * cancel closes the dialog and finishes this activity.
     */
    private void showNetworkErrorDialog() {
        if (!isFinishing()) {
            final ConfirmDialog confirmDialog = new ConfirmDialog(this, getString(R.string.tips_failed_connect_network), getString(R.string.tips_cancel), getString(R.string.tips_set_network));
            confirmDialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
                @Override
                public void onConfirm() {
                    confirmDialog.dismiss();

                    Intent intent = new Intent(Settings.ACTION_SETTINGS);
                    startActivity(intent);
                }

                @Override
                public void cancel() {
                    confirmDialog.dismiss();
                    InitCamActivity.this.finish();
                }
            });
            confirmDialog.show();
        }
    }

    /**
     * Maps an event type code to its label: 0 and 18 share the full-time recording text, 22 to 25
     * share the smart event text, and any other code, such as 4, returns an empty string.
     */
    public static final String getEventTypeText(Context context, int evttype, boolean isFullTimeRec) {
        switch (evttype) {
            case 0:
            case 18:
                return context.getText(R.string.txtFullTimeRecording).toString();
            case 1:
                return context.getText(R.string.evttype_motion_detection).toString();
            case 2:
                return context.getText(R.string.evttype_video_lost).toString();
            case 3:
                return context.getText(R.string.evttype_io_alarm).toString();
            case 5:
                return context.getText(R.string.evttype_video_resume).toString();

            case 16:
                return context.getText(R.string.evttype_expt_reboot).toString();
            case 17:
                return context.getText(R.string.evttype_sd_fault).toString();
            case 22:
            case 23:
            case 24:
            case 25:
                return context.getText(R.string.event_smart).toString();

            default:
                return "";
        }
    }
}
