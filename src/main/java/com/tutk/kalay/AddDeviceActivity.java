/*
 * Runs the add-device screen. It reads a UID, password and nickname, checks them, and opens a
 * camera session that can use token or auth-key login. When the session connects it asks whether
 * the device supports firmware upgrades, can fetch version data from a server and install a newer
 * firmware, then returns the device to the caller. cameraListener turns SDK callbacks into
 * Messages for a WeakHandler, and messageHandler is the one state machine that reacts to connect
 * results, OTA replies and upgrade progress. Timeout Runnables on that handler and two
 * java.util.Timer loops share settingUp, connected, otaProgress and countdown. Most paths end in
 * returnDeviceResult, which either saves the device and finishes or opens Wi-Fi setup.
 */
package com.tutk.kalay;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.clarecontrols.clarevisionplustutk.R;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.Packet;
import com.tutk.IOTC.camera.InterfaceCtrl;
import com.tutk.kalay.camera.CameraDevice;
import com.tutk.kalay.network.OtaApi;
import com.tutk.kalay.util.AnimationHelper;
import com.tutk.kalay.util.AppInfoHelper;
import com.tutk.kalay.util.CloudApi;
import com.tutk.kalay.util.WeakHandler;
import com.tutk.kalay.view.ConfirmDialog;
import com.tutk.kalay.view.MessageDialog;
import com.tutk.utils.LogUtils;

import okhttp3.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for its own buttons and for the router ConfirmDialog. Both dialog answers,
 * onApConfirmed and cancel, start the same connection and differ only in isApSelected.
 */
public class AddDeviceActivity extends Activity implements View.OnClickListener, ConfirmDialog.ConfirmDialogListener {
    private static final String TAG = "AddDeviceActivity";

    private EditText uidInput;
    private EditText securityCodeInput;
    private EditText nickNameInput;
    private Button doneButton;
    private ImageButton showPasswordButton;
    private RelativeLayout touchLayout;
    private RelativeLayout loadingLayout;
    private AnimationDrawable loadingAnimation;
    private ImageView loadingIcon;
    private TextView loadingText;

    private String uid = "";
    private String viewPassword = "";
    private String nickname = "";
    private String wifiSsid;
    private String wifiPassword;
    /**
     * Nothing in this class changes it, so both result bundles carry 0 as wifi_enc.
     */
    byte wifiEnc = 0;

    private int devType = 0;
    private int avChannel = 0;
    private CameraDevice camera = null;
    /**
     * Built in onCreate around messageHandler. cameraListener posts to it and the timeout
     * Runnables are scheduled on it, so it must exist before startConnect or any camera callback.
     */
    private Handler handler = null;
    /**
     * True from startConnect until the first connect result, failure or timeout. It gates the
     * error dialogs and the one-time setup steps in messageHandler, and onClick ignores Done while
     * it is set.
     */
    private boolean settingUp = false;
    /**
     * Static, so its value outlives this screen. messageHandler sets and clears it, and it is
     * cleared when the upgrade reaches 100%. The reconnect countdown reads it to judge whether the
     * device came back after flashing.
     */
    private static boolean connected = false;

    /**
     * The three filled flags track whether each input is non-empty and feed updateDoneButton.
     */
    private boolean uidFilled;
    private boolean securityCodeFilled;
    private boolean nickNameFilled;

    /**
     * Set only when the launch extras carry "apuid". Done then asks the router question before
     * connecting, and the result path follows isApSelected instead of going straight to the
     * database.
     */
    public boolean isApUid = false;
    /**
     * Set by the ConfirmDialog callbacks. When true, returnDeviceResult opens SetWiFiActivity
     * instead of saving the device directly.
     */
    public boolean isApSelected = false;
    public boolean passwordVisible = false;

    private TextView passwordLabel;
    private Switch tokenSwitch;
    private Switch authKeySwitch;
    private EditText authKeyInput;

    // 是否采用token验证
    private boolean useToken;
    /**
     * Preference key for the token flag. onCreate builds it from the UID shown at launch and
     * startConnect rebuilds it from the UID being added.
     */
    private String authTokenKey;
    /**
     * 是否采用 AuthKey 验证
     */
    private boolean useAuthKey;
    /**
     * Preference keys for the auth-key flag and the typed auth key value, built the same way as
     * authTokenKey.
     */
    private String authKeyPrefKey;
    private String authKeyValuePrefKey;
    /**
     * 是否支持OTA升级，获取超时为2
     */
    private int otaSupported = 0;
    /**
     * Fallback for the support query. requestOtaSupport posts it for 5 seconds and case 32779
     * removes it. If it runs, the device is recorded with otaSupported 2, the session is dropped
     * and the device is returned anyway, so a silent device does not block adding it.
     */
    private Runnable supportCheckTask = new Runnable() {
        @Override
        public void run() {
            // 获取设备是否支持OTA超时
            loadingLayout.setVisibility(View.GONE);
            AnimationHelper.stopAnimation(loadingAnimation);
            otaSupported = 2;
            if (camera != null) {
                // 断开连接
                camera.TK_disconnect();
                camera.TK_unregisterIOTCListener(cameraListener);
            }
            // With an AP UID the user's answer to the router dialog decides whether Wi-Fi setup
            // opens. Otherwise false is passed and the device is saved and returned at once.
            if (!isApUid) {
                returnDeviceResult(isApUid);
            } else {
                returnDeviceResult(isApSelected);
            }
        }
    };
    /**
     * 固件升级进度
     */
    private int otaProgress = 0;
    /**
     * 固件升级最大进度
     */
    private int otaMaxProgress = 100;
    /**
     * Download URL, checksum and size come from the server JSON in fetchOtaInfo and are handed
     * unchanged to startFirmwareUpgrade.
     */
    private String otaUrl = "";
    private String otaChecksum = "";
    private int otaFileSize = 0;
    /**
     * OTA升级时间超时
     */
    private Runnable otaTimeoutTask = new Runnable() {
        @Override
        public void run() {
            // Posted when the upgrade starts and re-posted on each non-final progress report, so
            // it runs only after otaTimeoutMs pass with no report. It stops both timers, which
            // ends the progress display and any reconnect countdown.
            loadingLayout.setVisibility(View.GONE);
            AnimationHelper.stopAnimation(loadingAnimation);

            // 停止计时
            if (countdownTimer != null) {
                countdownTimer.cancel();// 停止计时器的任务
                countdownTimer = null;
            }
            // 停止进度检查
            if (progressTimer != null) {
                progressTimer.cancel();
                progressTimer = null;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(AddDeviceActivity.this, getString(R.string.txtTimeout), Toast.LENGTH_SHORT).show();
                }
            });
        }
    };
    /**
     * Created on first use by startProgressTimer and cancelled in onDestroy and in otaTimeoutTask.
     */
    private Timer progressTimer = null;
    /**
     * 当前固件版本
     */
    private int currentVersion;
    /**
     * 最新固件版本
     */
    private String newVersion;
    /**
     * Created on first use by startCountdown and cancelled in the same places as progressTimer.
     * countdown starts at countdownTotal (180) and drops by one each second, which gives a
     * rebooting device three minutes.
     */
    private Timer countdownTimer = null;
    /**
     * 倒计时总时间
     */
    private int countdownTotal = 180;
    /**
     * 倒计时
     */
    private int countdown = countdownTotal;
    /**
     * OTA升级进度超时时间（单位：毫秒）
     */
    private int otaTimeoutMs = 1000 * 60;

    /**
     * msg.what holds either a session or channel result code or an IO-control message type,
     * because cameraListener puts both kinds into what. Both kinds share this one switch, so every
     * case value must stay distinct across the two kinds.
     */
    private WeakHandler.MessageCallback messageHandler = new WeakHandler.MessageCallback() {
        @Override
        public void handleMessage(Message msg) {
            // Session and channel messages carry no data, so data is null for them, and session
            // messages carry no channel, so channel reads 0. Only IO-control messages fill data.
            Bundle bundle = msg.getData();
            int channel = bundle.getInt("avChannel");
            byte[] data = bundle.getByteArray("data");

            switch (msg.what) {
                // Only clears the connected flag, with no dialog and no teardown.
                case 1:
                    AddDeviceActivity.connected = false;
                    break;
                case 2:
                    // A session report has channel 0, and avChannel is never changed from 0 in
                    // this class, so both the session report and the channel report can pass this
                    // check. That is why the setup work below is guarded by settingUp.
                    if (camera.TK_isSessionConnected() && channel == avChannel
                            && camera.TK_isChannelConnected(avChannel)) {
                        AddDeviceActivity.connected = true;
                        // Runs on every successful connect, including the reconnect after a
                        // firmware upgrade.
                        syncTimeZone();
                        if (devType == 2) {
                            // As for a camera below, only the first connect from this screen sets
                            // the DVR up: the session's report and the channel's both arrive here.
                            if (settingUp) {
                                // Removes any existing group whose name equals this camera's UID
                                // before adding a fresh one, so the shared list keeps a single
                                // group for it. Iterator.remove allows deleting while the loop
                                // runs.
                                Iterator<ChannelGroup> iterator = InitCamActivity.dvrChannelGroups.iterator();
                                while (iterator.hasNext()) {
                                    ChannelGroup device = iterator.next();
                                    if (camera.getUid().equals(device.name)) {
                                        iterator.remove();
                                    }
                                }
                                InitCamActivity.dvrChannelGroups.add(new ChannelGroup(uid));
                                // For type 2 the OTA check is postponed: the supported-streams
                                // reply, handled further down, saves the channels and only then
                                // calls requestOtaSupport.
                                camera.requestSupportedStreams();
                            }
                            // Stops the 20-second connect timeout from firing after a successful
                            // connect.
                            cancelConnectTimeout();
                            settingUp = false;
                        } else {
                            // Other device types go straight to the OTA support query on the first
                            // connect.
                            if (settingUp) {
                                // 获取设备固件是否可升级
                                requestOtaSupport();
                            }
                            cancelConnectTimeout();
                            settingUp = false;
                        }
                    }
                    break;
                case 5:
                    DebugLog.d(TAG, " ==== CONNECTION_STATE_WRONG_PASSWORD ==== mIsSetting = " + settingUp);
                    // The dialog appears only during setup, so a late report after a timeout or a
                    // success shows nothing. In token mode the stored auth preferences for this
                    // UID are wiped, and the next launch for it starts with both switches off.
                    if (settingUp) {
                        String msgTxt = "";
                        if (AddDeviceActivity.this.useToken) {
                            // token失败 清除本地的token
                            clearAuthPrefs();
                            msgTxt = getText(R.string.wrong_token).toString();
                        } else {
                            msgTxt = getText(R.string.add_device_pwd_incorrect).toString();
                        }
                        showMessageDialog(msgTxt, getString(R.string.add_device_pwd_incorrect_retry));
                    }
                    // On failure the listener is removed along with the disconnect, so this
                    // CameraDevice sends no further messages here.
                    if (camera != null) {
                        camera.TK_disconnect();
                        camera.TK_unregisterIOTCListener(cameraListener);
                    }
                    cancelConnectTimeout();
                    settingUp = false;
                    loadingLayout.setVisibility(View.GONE);
                    AnimationHelper.stopAnimation(loadingAnimation);
                    break;
                // Handled like a wrong password, but the message names the auth key and the stored
                // auth preferences are always cleared, whether or not setup was in progress.
                case 13:
                    if (settingUp) {
                        showMessageDialog(getString(R.string.wrong_authkey),
                                getString(R.string.ok));
                    }
                    if (camera != null) {
                        camera.TK_disconnect();
                        camera.TK_unregisterIOTCListener(cameraListener);
                    }
                    cancelConnectTimeout();
                    settingUp = false;
                    loadingLayout.setVisibility(View.GONE);
                    AnimationHelper.stopAnimation(loadingAnimation);
                    clearAuthPrefs();
                    break;
                case 805306378:
                    // Only logs the first byte of the device's reply to setTimeZone.
                    LogUtils.I(TAG, "设备是否接收到TimeZone：" + data[0]);
                    break;
                case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETSUPPORTSTREAM_RESP:
                    DebugLog.d(TAG, "0x5b======IOTYPE_USER_IPCAM_GETSUPPORTSTREAM_RESP============ ");
                    // Finds the group added in case 2 for this camera and writes each of its
                    // channels to the database with -1 as the last argument, then starts the OTA
                    // support query that case 2 postponed for this device type.
                    DeviceDatabase dbManager = new DeviceDatabase(AddDeviceActivity.this);
                    ArrayList<ChannelInfo> channels = null;
                    for (int i = 0; i < InitCamActivity.dvrChannelGroups.size(); i++) {
                        if (InitCamActivity.dvrChannelGroups.get(i).name.equals(AddDeviceActivity.this.camera.getUid())) {
                            channels = InitCamActivity.dvrChannelGroups.get(i).channels;
                            break;
                        }
                    }
                    Log.e("MyCamera", "Add 0x5b mDeviceChannelList size = " + channels.size());
                    for (int j = 0; j < channels.size(); j++) {
                        ChannelInfo dataChannelinfo = channels.get(j);
                        dbManager.addChannel(dataChannelinfo.getDevUid(), dataChannelinfo.getName(),
                                dataChannelinfo.getChannel(), -1);
                    }
                    // 获取设备固件是否可升级
                    requestOtaSupport();
                    break;
                case 32779: {
                    // 请求ota信息返回消息
                    // 取消定时
                    cancelSupportCheck();
                    otaSupported = data[0];
                    // 如果是设备，是否支持OTA
                    LogUtils.I(TAG, "是否支持OTA isSupportOTA = " + otaSupported);
                    disconnectAndProceed();
                    loadingLayout.setVisibility(View.GONE);
                    AnimationHelper.stopAnimation(loadingAnimation);
                }
                break;
                // The reply is laid out as three 32-byte strings ending in a zero byte at offsets
                // 0, 32 and 64, then little-endian ints at 96 (firmware version), 100 and 104, and
                // a byte at 108. The 112-byte minimum covers offsets up to 111. A zero at offset
                // 108 becomes isCN true for the server query.
                case 32790: {
                    byte[] szModel = new byte[32];
                    byte[] szDevice = new byte[32];
                    byte[] szVendor = new byte[32];
                    boolean region;
                    if (data != null && data.length >= 112) {
                        System.arraycopy(data, 0, szModel, 0, 32);
                        System.arraycopy(data, 32, szDevice, 0, 32);
                        System.arraycopy(data, 64, szVendor, 0, 32);
                        final String model = bytesToString(szModel);
                        final String deviceName = bytesToString(szDevice);
                        final String vender = bytesToString(szVendor);
                        // Kept in a field because compareVersion compares it with the digits taken
                        // from the server's version string.
                        currentVersion = Packet.byteArrayToInt_Little(data, 96);
                        int free = Packet.byteArrayToInt_Little(data, 100);
                        int total = Packet.byteArrayToInt_Little(data, 104);
                        byte region0 = data[108];
                        region = region0 == 0;
                        LogUtils.I(TAG, "model = " + model + ", deviceName = " + deviceName + ", vender = " + vender +
                                ", version = " + currentVersion + ", free = " + free + ", total = " + total + " ,region = " + region0);
                        // The server lookup is started from the main thread. Its callbacks route
                        // back through runOnUiThread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // 从服务器获取OTA信息
                                fetchOtaInfo(vender, deviceName, model, region);
                            }
                        });
                    } else {
                        // 获取失败
                        disconnectAndProceed();
                    }
                }
                break;
                case 32770: {
                    // OTA升级,在发送升级包之后，还将持续返回升级进度
                    cancelOtaTimeout();
                    // The report holds progress at offset 0 and an end flag at offset 4, both
                    // little-endian ints. Example: progress 40 with end flag 0 sets otaProgress to
                    // 40, the next 5-second tick shows 40%, and the 60-second no-progress timeout
                    // is re-armed. An end flag of 1 jumps to 100 and leaves the timeout cancelled.
                    int progress = Packet.byteArrayToInt_Little(data, 0);
                    // 如果endflag为1则表示升级包发送完毕
                    int endFlag = Packet.byteArrayToInt_Little(data, 4);
                    LogUtils.I(TAG, "OTA升级, progress = " + progress + ", endflag = " + endFlag);
                    if (endFlag == 1) {
                        // 升级完成,进度设置100
                        otaProgress = otaMaxProgress;
                    } else {
                        otaProgress = progress;
                        // 重置OTA升级进度超时任务
                        cancelOtaTimeout();
                        handler.postDelayed(otaTimeoutTask, otaTimeoutMs);
                    }

                }
                break;
                // Any other value lands here, whether a session result or an IO-control type not
                // listed above. During setup it shows the timeout dialog, and in every case it
                // ends setup and cancels the connect timeout.
                default:
                    DebugLog.d(TAG, " ==== CONNECTION_STATE ==== " + msg.what);
                    if (settingUp) {
                        loadingLayout.setVisibility(View.GONE);
                        AnimationHelper.stopAnimation(loadingAnimation);
                        showMessageDialog(getString(R.string.txtTimeout),
                                getString(R.string.ctxReconnect));
                    }
                    cancelConnectTimeout();
                    settingUp = false;
                    break;
            }
        }
    };

    /**
     * removeCallbacks does nothing if the task is not queued, so calling this repeatedly from the
     * failure and success paths is harmless.
     */
    private void cancelConnectTimeout() {
        if (connectTimeoutTask != null) {
            handler.removeCallbacks(connectTimeoutTask);
        }
    }

    /**
     * 移除 OTA检查支持任务
     */
    private void cancelSupportCheck() {
        DebugLog.d(TAG, "ota   reMoveDelayOTARun");
        if (connectTimeoutTask != null) {
            handler.removeCallbacks(supportCheckTask);
        }
    }

    /**
     * Copies bytes up to the first zero, one char per byte, so only ASCII text reads as intended.
     * For example {'A','B',0,'C'} gives "AB", and an array with no zero gives all of its bytes.
     */
    private static String bytesToString(byte[] data) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            if (data[i] != 0)
                result.append((char) data[i]);
            else
                break;
        }
        return result.toString();
    }

    /**
     * 移除OTA升级任务
     */
    private void cancelOtaTimeout() {
        if (otaTimeoutTask != null) {
            handler.removeCallbacks(otaTimeoutTask);
        }
    }

    /**
     * Posted by startConnect for 20 seconds. Success, each failure case, the default case and
     * onDestroy remove it. If it runs, the half-open session is dropped and a timeout dialog
     * replaces the loading view.
     */
    private Runnable connectTimeoutTask = new Runnable() {
        @Override
        public void run() {
            settingUp = false;
            if (camera != null) {
                camera.TK_disconnect();
                camera.TK_unregisterIOTCListener(cameraListener);
            }
            loadingLayout.setVisibility(View.GONE);
            AnimationHelper.stopAnimation(loadingAnimation);
            showMessageDialog(getString(R.string.txtTimeout), getString(R.string.ok));
        }
    };

    /**
     * Shows the loading view, sends the query and arms supportCheckTask for 5 seconds. Whichever
     * of the reply (case 32779) or the fallback comes first decides otaSupported, and both then
     * return the device.
     */
    private void requestOtaSupport() {
        // 发送获取设备是否支持ota
        loadingLayout.setVisibility(View.VISIBLE);
        AnimationHelper.startAnimation(loadingAnimation);
        if (camera != null) {
            // 获取设备是否支持OTA升级
            DebugLog.d(TAG, "ota  获取设备是否支持OTA");
            camera.queryOtaSupport();
        }
        handler.postDelayed(supportCheckTask, 5000);
    }

    /**
     * Each callback first checks that the reporting Camera is the current CameraDevice, so events
     * from an instance replaced in startConnect are dropped. The rest of the work happens in
     * messageHandler through the handler.
     */
    private InterfaceCtrl.SimpleIRegisterIOTCListener cameraListener = new InterfaceCtrl.SimpleIRegisterIOTCListener() {

        @Override
        public void receiveSessionInfo(Camera camera, int resultCode) {
            if (camera == AddDeviceActivity.this.camera) {
                // Session reports send an empty bundle, which is why messageHandler sees channel 0
                // and null data for them.
                Bundle bundle = new Bundle();
                Message msg = handler.obtainMessage();
                msg.what = resultCode;
                msg.setData(bundle);
                handler.sendMessage(msg);
            }
        }

        @Override
        public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
            DebugLog.d(TAG, "==== receiveIOCtrlData ==== type = " + avIOCtrlMsgType);
            if (AddDeviceActivity.this.camera == camera) {
                // The IO-control type goes into what and the payload goes under "data", which the
                // cases 32779, 32790 and 32770 read.
                Bundle bundle = new Bundle();
                bundle.putInt("avChannel", avChannel);
                bundle.putByteArray("data", data);

                Message msg = handler.obtainMessage();
                msg.what = avIOCtrlMsgType;
                msg.setData(bundle);
                handler.sendMessage(msg);
            }
        }

        @Override
        public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
            DebugLog.d(TAG, "==== receiveChannelInfo ==== " + "chanel = " + avChannel + ", resultCode = " + resultCode);
            // Channel reports for any channel other than avChannel are ignored.
            if ((camera == AddDeviceActivity.this.camera) && (avChannel == AddDeviceActivity.this.avChannel)) {
                Bundle bundle = new Bundle();
                bundle.putInt("avChannel", avChannel);

                Message msg = handler.obtainMessage();
                msg.what = resultCode;
                msg.setData(bundle);
                handler.sendMessage(msg);
            }
        }
    };

    /**
     * 同步时区
     */
    private void syncTimeZone() {
        // 同步时区，
        TimeZone timeZone = TimeZone.getDefault();
        int rawOffset = timeZone.getRawOffset();
        // getOffset at the current instant includes daylight saving only while it is in effect, so
        // saving is 0 outside the DST season.
        int saving = timeZone.getOffset(System.currentTimeMillis()) - rawOffset;
        // Offset in ms including DST while it is in effect, sent in seconds. Example: UTC-5 with a
        // one-hour DST in summer gives -18,000,000 + 3,600,000 = -14,400,000 ms, sent as -14400.
        int offset = rawOffset + saving;
        setTimeZoneOffset(offset / 1000);
        LogUtils.I(TAG, "zoneOffset = " + offset);
    }

    private void setTimeZoneOffset(int zoneOffset) {
        // zoneOffset单位为秒
        if (camera != null)
            camera.setTimeZone(zoneOffset);
    }

    /**
     * Each call creates and shows a new dialog. The button only dismisses it, with no further
     * action.
     */
    private void showMessageDialog(String label, String btnLabel) {
        MessageDialog dialog = new MessageDialog(AddDeviceActivity.this, label, btnLabel);
        dialog.show();
    }

    /**
     * 显示OTA升级提示消息
     */
    private void showOtaTipsDialog(String label, String btnLabel, boolean cancelable, boolean needCancel, int otaTipColor) {
        MessageDialog dialog = new MessageDialog(AddDeviceActivity.this, label, btnLabel, cancelable, needCancel, otaTipColor);
        dialog.show();
        // Confirming the new-firmware prompt starts the upgrade. The prompt is built with its
        // cancel button enabled, and this callback handles only confirm.
        dialog.setCallback(new MessageDialog.DialogCallback() {
            @Override
            public void onConfirmed() {
                startOtaUpgrade();
            }
        });
    }

    /**
     * Reused so that repeated calls do not stack success dialogs. Because it is built only once,
     * the label and colours passed on later calls are ignored.
     */
    private MessageDialog otaDialog;

    /**
     * OTA升级成功弹窗
     */
    private void showOtaDialog(String label, String btnLabel, boolean cancelable, boolean needCancel, int otaTipColor) {
        if (otaDialog == null)
            otaDialog = new MessageDialog(AddDeviceActivity.this, label, btnLabel, cancelable, needCancel, otaTipColor);
        if (!isFinishing() && !otaDialog.isShowing())
            otaDialog.show();
        // Confirming the success dialog returns the device to the caller.
        otaDialog.setCallback(new MessageDialog.DialogCallback() {
            @Override
            public void onConfirmed() {
                disconnectAndProceed();
            }
        });
    }

    /**
     * 开始OTA升级
     */
    private void startOtaUpgrade() {
        // 开始升级
        boolean upgradeResult = camera.startFirmwareUpgrade(otaChecksum, otaUrl,
                otaFileSize);
        // If the device accepts the upgrade request, the loading view shows the upgrade text, the
        // 5-second progress poll starts and the 60-second no-progress timeout is armed. If it
        // refuses, the upgrade is skipped and the device is added as is.
        if (upgradeResult) {
            loadingLayout.setVisibility(View.VISIBLE);
            loadingText.setText(getResources().getString(R.string.ota_update));
            AnimationHelper.startAnimation(loadingAnimation);
            // 启动定时器，每隔5s刷新升级进度
            startProgressTimer();
            cancelOtaTimeout();
            handler.postDelayed(otaTimeoutTask, otaTimeoutMs);
        } else {
            disconnectAndProceed();
        }
    }

    /**
     * 检查升级进度
     */
    private void startProgressTimer() {
        // Runs on the Timer's thread and moves all view and state work to the main thread, where
        // messageHandler also writes otaProgress.
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Values above the maximum are clamped so that the 100% test below catches
                        // them.
                        if (otaProgress >= otaMaxProgress) {
                            otaProgress = otaMaxProgress;
                        }
                        if (otaProgress == otaMaxProgress) {
                            // cancel() here resolves to the enclosing TimerTask, not to the
                            // activity's cancel(), because the TimerTask is the nearest enclosing
                            // class with a method of that name. It stops further ticks.
                            cancel();
                            String temp = getResources().getString(R.string.txt_upgrade_firmware_wait_hint3);
                            // The device reboots after flashing, so the session is stopped and the
                            // 180-second countdown waits for case 2 to set connected again.
                            connected = false;
                            loadingText.setText(temp);
                            // 开始倒计时重连设备
                            startCountdown();
                            if (camera != null) {
                                LogUtils.I(TAG, "--断线--");
                                camera.stop(0);
                                camera.TK_disconnect();
                            }
                        } else {
                            String format = getResources().getString(R.string.txt_upgrade_firmware_ing2);
                            // The format string takes the progress number, and "%" is appended
                            // after it. For example, 40 gives the formatted text followed by
                            // "40%".
                            String percent = String.format(format, otaProgress);
                            loadingText.setText(percent + "%");
                        }
                    }
                });
                LogUtils.I(TAG, "执行定时任务, mProgress = " + otaProgress);
            }
        };
        if (progressTimer == null) {
            progressTimer = new Timer();
        }
        // A zero delay makes the first tick run at once, then every 5 seconds. A second call adds
        // another task to the same Timer.
        progressTimer.scheduleAtFixedRate(task, 0, 5000);
    }

    /**
     * 比较版本大小
     */
    private void compareVersion() {
        int mCurrent = currentVersion;
        // Only the first run of digits in the server version is used, so "fw-105.2" compares as
        // 105. A version string with no digits skips the upgrade and adds the device.
        String newNumber = extractNumber(newVersion);
        if (TextUtils.isEmpty(newNumber)) {
            disconnectAndProceed();
            return;
        }
        int mNew = Integer.parseInt(newNumber);
        LogUtils.I(TAG, "mCurrent = " + mCurrent + ", mNew = " + mNew);
        // Two uses share this method. At 100% progress it checks the installed version: equal
        // means success, lower shows a failure toast, and higher does nothing. Below 100% it
        // decides whether to offer an upgrade.
        if (otaProgress == otaMaxProgress) {
            // 判断当前版本和最新版本（安装后的）是否一致
            if (mCurrent == mNew) {
                loadingLayout.setVisibility(View.GONE);
                // 显示OTA升级成功弹窗
                showOtaDialog(getString(R.string.ota_update_success),
                        getString(R.string.ok), false, false,
                        getResources().getColor(R.color.black));
            } else if (mCurrent < mNew) {
                // 提示升级失败
                String temp = getResources().getString(R.string.txt_upgrade_firmware_faile);
                Toast.makeText(AddDeviceActivity.this,
                        temp, Toast.LENGTH_SHORT).show();
            }
        } else {
            // 只是比较，进度未到达
            if (currentVersion == 0) {
                // 当前版本为0，直接同步数据
                disconnectAndProceed();
                LogUtils.E(TAG, "versionCompare 未获取到当前版本");
                return;
            }
            if (TextUtils.isEmpty(newVersion)) {
                disconnectAndProceed();
                LogUtils.E(TAG, "versionCompare 未获取到新版本");
                return;
            }
            // Example: the device reports 104 and the server reports "fw-105", so 104 < 105 and
            // the update prompt is shown. With 105 or more on the device, the device is added
            // without asking.
            if (mCurrent >= mNew) {
                // 当前版本大于或者等于最新版本直接同步数据
                disconnectAndProceed();
                LogUtils.E(TAG, "versionCompare 当前版本大于或等于最新版本");
                return;
            }
            // 出现升级弹窗
            // 发现新固件版本，提示用户更新固件
            showOtaTipsDialog(getString(R.string.ota_tips_msg),
                    getString(R.string.ota_update), false, true,
                    getResources().getColor(R.color.black));
            LogUtils.I(TAG, "可以升级固件");
        }
    }

    private boolean returnDeviceResult(boolean openApList) {
        // The same keys are built again in onActivityResult, so any key change must be made in
        // both places.
        Bundle bundle = new Bundle();
        bundle.putString("dev_nickname", nickname);
        bundle.putString("dev_uid", uid);
        bundle.putString("dev_name", "");
        bundle.putString("dev_pwd", "");
        bundle.putString("wifi_ssid", wifiSsid);
        bundle.putString("wifi_password", wifiPassword);
        bundle.putInt("wifi_enc", wifiEnc);
        bundle.putString("view_acc", "admin");
        bundle.putString("view_pwd", viewPassword);
        bundle.putInt("video_quality", 0);
        bundle.putInt("camera_channel", 0);
        bundle.putInt("dev_type", devType);
        bundle.putInt("isSupportOTA", otaSupported);

        // true opens Wi-Fi setup with request code 0 and waits for onActivityResult. false saves
        // the device now and finishes with RESULT_OK. Both paths return true.
        if (openApList) {
            Intent intent = new Intent(AddDeviceActivity.this, SetWiFiActivity.class);
            intent.putExtras(bundle);
            startActivityForResult(intent, 0);
        } else {
            Log.i(TAG, "[Push]-PUSH_TYPE：" + InitCamActivity.retryCount);

            DeviceDatabase dbManager = new DeviceDatabase(AddDeviceActivity.this);
            // The new row id goes back to the caller as db_id, together with the otaSupported
            // value found during setup.
            long rowId = dbManager.addDevice(nickname, uid, "", "", "admin",
                    viewPassword, 3, 0, devType, otaSupported);
            bundle.putLong("db_id", rowId);
            // 持久化token状态
            SharedPrefs.put(this, authTokenKey, useToken);

            Intent intent = new Intent();
            intent.putExtras(bundle);
            setResult(RESULT_OK, intent);
            finish();
        }
        return true;
    }

    /**
     * 断开连接、摄像头列表页面通知设备
     */
    private void disconnectAndProceed() {
        // runOnUiThread runs the block at once on the main thread and posts it from other threads,
        // such as the server callbacks in fetchOtaInfo and the timer tasks. This keeps the
        // teardown and finish on the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (camera != null) {
                    camera.TK_disconnect();
                    camera.TK_unregisterIOTCListener(cameraListener);
                }
                if (!isApUid) {
                    returnDeviceResult(isApUid);
                } else {
                    returnDeviceResult(isApSelected);
                }
            }
        });
    }

    /**
     * 清除本地保存的token和AuthKey状态
     */
    private void clearAuthPrefs() {
        // Key names must match those built in startConnect: UID + "_auth_token", "_auth_key" and
        // "_auth_key_value".
        SharedPrefs.put(this, uid + "_auth_token", Boolean.FALSE);
        String authKeyPref = uid + "_auth_key";
        String authKeyValuePref = uid + "_auth_key_value";
        // With both flags false, onCreate for this UID starts with the token and auth-key switches
        // off.
        SharedPrefs.put(this, authKeyPref, Boolean.FALSE);
        SharedPrefs.put(this, authKeyValuePref, "");
    }

    /**
     * The user says the device should join a router, so after connecting the flow opens
     * SetWiFiActivity.
     */
    @Override
    public void onApConfirmed() {
        isApSelected = true;
        startConnect();
    }

    /**
     * Same connection as onApConfirmed, but with isApSelected false the device is saved directly.
     * startConnect runs whichever button is pressed.
     */
    @Override
    public void cancel() {
        isApSelected = false;
        startConnect();
    }

    private void startConnect() {
        // For device type 2 the loading text reads as NVR, otherwise as camera.
        loadingLayout.setVisibility(View.VISIBLE);
        if (devType == 2) {
            String NVRTXT = getResources().getString(
                    R.string.add_device_nvr);
            loadingText.setText(NVRTXT);
        } else {
            String CAMERATXT = getResources().getString(
                    R.string.add_device_camera);
            loadingText.setText(CAMERATXT);
        }
        AnimationHelper.startAnimation(loadingAnimation);
        // settingUp is set and the 20-second timeout is re-armed before connecting, so the first
        // result from the new session is treated as the setup result.
        settingUp = true;
        cancelConnectTimeout();
        handler.postDelayed(connectTimeoutTask, 20 * 1000);

        // The preference keys follow the UID being added, which may have been typed after onCreate.
        authTokenKey = uid + "_auth_token";
        authKeyPrefKey = uid + "_auth_key";
        authKeyValuePrefKey = uid + "_auth_key_value";
        // A previous CameraDevice from an earlier attempt is disconnected and detached before a
        // new one replaces it. cameraListener's identity check then drops any late events from the
        // old instance.
        if (camera != null) {
            camera.TK_disconnect();
            camera.TK_unregisterIOTCListener(cameraListener);
        }
        camera = new CameraDevice(nickname, uid, "admin", viewPassword);
        if (camera != null) {
            DebugLog.d(TAG, "==== mCamera.TK_registerIOTCListener(this) =====");
            // The listener is registered before connecting so that no early result is missed.
            camera.TK_registerIOTCListener(cameraListener);
            String authKeyValue = authKeyInput.getText().toString();
            // The four-argument connect is used only when the auth-key switch is on and a key was
            // typed. The key is saved under this UID's value key.
            if (AddDeviceActivity.this.useAuthKey && !TextUtils.isEmpty(authKeyValue)) {
                SharedPrefs.put(this, authKeyValuePrefKey, authKeyValue);
                camera.TK_connect(uid, "admin", viewPassword, authKeyValue);
            } else {
                camera.TK_connect(uid, "admin", viewPassword);
            }
            // The auth-key flag is stored on every attempt, even if the connect later fails. The
            // token flag is stored only when the device is saved.
            SharedPrefs.put(this, authKeyPrefKey, AddDeviceActivity.this.useAuthKey);
            camera.TK_setDtls(uid, 0);
            // Starts channel 0, passing 1 when the token switch is on and 0 otherwise.
            camera.TK_start(0, useToken ? 1 : 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for request code 2 are ignored. A non-OK result from Wi-Fi setup leaves this
        // screen open as it is.
        if (requestCode == 2) {
            return;
        } else if (resultCode == RESULT_OK) {
            Bundle bundle = data.getExtras();
            Bundle newBundle = new Bundle();
            newBundle.putString("dev_nickname", nickname);
            newBundle.putString("dev_uid", uid);
            newBundle.putString("dev_name", "");
            newBundle.putString("dev_pwd", "");

            // The SSID, its password and db_id come from the Wi-Fi screen's result under "ssid",
            // "ssidpw" and "db_id". isAp is added so the caller knows the router path was taken.
            newBundle.putString("wifi_ssid", bundle.getString("ssid"));
            newBundle.putString("wifi_password", bundle.getString("ssidpw"));
            newBundle.putInt("wifi_enc", wifiEnc);
            newBundle.putString("view_acc", "admin");
            newBundle.putString("view_pwd", viewPassword);
            newBundle.putInt("video_quality", 0);
            newBundle.putInt("camera_channel", 0);
            newBundle.putInt("dev_type", devType);
            newBundle.putInt("isSupportOTA", otaSupported);
            newBundle.putLong("db_id", bundle.getLong("db_id"));

            newBundle.putBoolean("isAp", isApSelected);

            DebugLog.d(TAG, "==== dev_nickname ==== " + nickname);

            Intent intent = new Intent();
            intent.putExtras(newBundle);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    private void updateDoneButton() {
        // Enabled only while all three inputs are non-empty. The text colour follows so that a
        // disabled button looks grey.
        if (uidFilled && securityCodeFilled && nickNameFilled) {
            doneButton.setEnabled(true);
            doneButton.setTextColor(getColor(R.color.white));
        } else {
            doneButton.setEnabled(false);
            doneButton.setTextColor(getColor(R.color.txt_gray));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_done:
                // 检查重命名是否已存在
                boolean find = false;
                // Nicknames are compared without regard to case against every device already
                // listed, so "Front Door" clashes with "front door". This check runs before the
                // settingUp guard.
                for (DeviceInfo cameraInfo : InitCamActivity.deviceInfos) {
                    if (nickNameInput.getText().toString().equalsIgnoreCase(cameraInfo.nickname)) {
                        find = true;
                        break;
                    }
                }
                if (find) {
                    MessageDialog dialog = new MessageDialog(AddDeviceActivity.this,
                            getString(R.string.txt_add_camera_name_already_exists), getString(R.string.ok), false);
                    dialog.show();
                    Button btnOk = (Button) dialog.findViewById(R.id.btn_dialog_ok);
                    btnOk.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    return;
                }

                // A tap during a connection attempt is ignored so that a second session is not
                // started.
                if (settingUp)
                    return;
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(nickNameInput.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(uidInput.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(securityCodeInput.getWindowToken(), 0);
                // Without an AP UID, valid input connects at once. With one, the router question
                // is asked first, and startConnect runs from either answer.
                if (!isApUid) {
                    if (validateInput())
                        startConnect();
                } else {
                    if (validateInput()) {
                        ConfirmDialog confirmDialog = new ConfirmDialog(AddDeviceActivity.this,
                                getString(R.string.txt_connect_router), getString(R.string.Cancel),
                                getString(R.string.btnYes));
                        confirmDialog.setListener(this);
                        confirmDialog.show();
                    }
                }
                break;

            case R.id.btn_addSetSeePW:
                // The cursor position is saved before the transformation is swapped and restored
                // after it, so the cursor stays where the user left it.
                int currentCursorPosition = securityCodeInput.getSelectionStart();
                passwordVisible = !passwordVisible;
                if (passwordVisible) {
                    securityCodeInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    showPasswordButton.setBackgroundResource(R.drawable.bt_see_n);
                } else {
                    securityCodeInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    showPasswordButton.setBackgroundResource(R.drawable.bt_see_h);
                }
                securityCodeInput.setSelection(currentCursorPosition);
                break;
        }
    }

    private boolean validateInput() {
        // The inputs are copied into the fields that startConnect and returnDeviceResult use. The
        // UID and password are trimmed but the nickname is not.
        nickname = nickNameInput.getText().toString();
        uid = uidInput.getText().toString().trim();
        viewPassword = securityCodeInput.getText().toString().trim();
        if (uid.length() == 0 || viewPassword.length() == 0 || nickname.length() == 0) {
            showMessageDialog(getString(R.string.tips_all_field_can_not_empty), getString(R.string.ok));
            return false;
        } else {
            // After trimming, the UID must be exactly 20 characters. For example, "
            // ABCDEFGHIJKLMNOPQRST  " passes, and a 19-character entry shows the UID hint.
            if (uid.length() != 20) {
                showMessageDialog(getString(R.string.tips_dev_uid_character), getString(R.string.ok));
                return false;
            }

            // 检查重复
            boolean foundDuplicate = false;
            // A UID already in the camera list, compared without regard to case, is refused.
            // Pressing OK on that dialog finishes this screen with result code 21.
            for (CameraDevice tmpCam : InitCamActivity.cameraList) {
                if (uid.equalsIgnoreCase(tmpCam.getUid())) {
                    foundDuplicate = true;
                    break;
                }
            }
            if (foundDuplicate) {
                MessageDialog dialog = new MessageDialog(AddDeviceActivity.this
                        , getString(R.string.txt_add_camera_duplicated), getString(R.string.ok), false);
                dialog.show();
                Button btnOk = (Button) dialog.findViewById(R.id.btn_dialog_ok);
                btnOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        Intent intent = new Intent();
                        setResult(21, intent);
                        finish();
                    }
                });
                return false;
            }
            String authKeyValue = authKeyInput.getText().toString();
            // When the auth-key switch is on, an empty key stops validation before any connection
            // is opened.
            if (AddDeviceActivity.this.useAuthKey && TextUtils.isEmpty(authKeyValue)) {
                showMessageDialog(getString(R.string.please_enter_authkey), getString(R.string.ok));
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar bar = getActionBar();
        bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        bar.setCustomView(R.layout.titlebar);
        TextView titleText = (TextView) findViewById(R.id.bar_text);
        titleText.setText(getText(R.string.dialog_AddCamera));

        setContentView(R.layout.add_device);

        // The handler is created before any camera listener can be registered, since every
        // callback is posted through it.
        handler = new WeakHandler<AddDeviceActivity>(messageHandler);

        touchLayout = (RelativeLayout) findViewById(R.id.touch_layout);

        loadingText = (TextView) findViewById(R.id.tv_loading);

        loadingIcon = (ImageView) findViewById(R.id.iv_loading);
        loadingAnimation = AnimationHelper.setupConnectingAnimation(this, loadingIcon);
        loadingLayout = (RelativeLayout) findViewById(R.id.layout_loading);
        loadingLayout.setVisibility(View.GONE);

        doneButton = (Button) findViewById(R.id.btn_done);
        doneButton.setOnClickListener(this);
        touchLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    AppInfoHelper.hideKeyboard(AddDeviceActivity.this);
                }
                return false;
            }
        });

        isApUid = false;

        // Later checks overwrite earlier ones, so "apuid" wins over "SCAN_RESULT", which wins over
        // "uid". For example, extras holding both "uid" and "apuid" give the apuid value with
        // isApUid true.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("uid")) {
                uid = bundle.getString("uid");
            }
            if (bundle.containsKey("SCAN_RESULT")) {
                uid = bundle.getString("SCAN_RESULT");
            }
            if (bundle.containsKey("apuid")) {
                uid = bundle.getString("apuid");
                isApUid = true;
            }
            // Reads 0 when absent. A value of 2 selects the NVR loading text and the
            // dvrChannelGroups path in case 2.
            devType = bundle.getInt("dev_tmptype");
            DebugLog.d(TAG, "DevType = " + devType);
        }

        uidInput = (EditText) findViewById(R.id.edtUID);
        securityCodeInput = (EditText) findViewById(R.id.edtSecurityCode);
        nickNameInput = (EditText) findViewById(R.id.edtNickName);
        showPasswordButton = (ImageButton) findViewById(R.id.btn_addSetSeePW);
        showPasswordButton.setOnClickListener(this);

        passwordLabel = findViewById(R.id.tv_pwd);
        tokenSwitch = findViewById(R.id.switch_use_token);
        authKeySwitch = findViewById(R.id.switch_use_authkey);
        authKeyInput = findViewById(R.id.edit_authkey);

        uidInput.setText(uid);
        // Keys built from the UID shown at creation restore its switches; startConnect builds them
        // again from the UID being added, following the UID + suffix scheme of clearAuthPrefs.
        authTokenKey = uidInput.getText().toString() + "_auth_token";
        // The switches start from the preferences saved for the UID known at launch, and false is
        // the default when nothing is stored.
        useToken = (Boolean) SharedPrefs.get(this, authTokenKey, false);
        tokenSwitch.setChecked(useToken);
        // Switching to token mode relabels the password field as the device token. useToken is
        // then sent to TK_start and saved when the device is added.
        tokenSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                LogUtils.I(TAG, "mSwitchUseToken onCheckedChanged = " + isChecked);
                if (isChecked) {
                    useToken = true;
                } else {
                    useToken = false;
                }
                passwordLabel.setText(useToken ? getString(R.string.device_token) :
                        getString(R.string.txtPassword));
            }
        });

        authKeyValuePrefKey = uidInput.getText().toString() + "_auth_key_value";
        authKeyPrefKey = uidInput.getText().toString() + "_auth_key";
        useAuthKey = (Boolean) SharedPrefs.get(this, authKeyPrefKey, false);
        // The auth key field is shown only while the auth-key switch is on, both at start and on
        // every toggle.
        authKeyInput.setVisibility(useAuthKey ? View.VISIBLE : View.GONE);
        authKeySwitch.setChecked(useAuthKey);
        authKeySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                LogUtils.I(TAG, "mSwitchUseAuthKey onCheckedChanged = " + isChecked);
                if (isChecked) {
                    useAuthKey = true;
                } else {
                    useAuthKey = false;
                }
                authKeyInput.setVisibility(useAuthKey ? View.VISIBLE : View.GONE);
            }
        });

        // The initial flags come from the current text, so a UID prefilled from the extras counts
        // at once. The watchers below keep the flags current after that.
        if (TextUtils.isEmpty(uidInput.getText().toString())) {
            uidFilled = false;
        } else {
            uidFilled = true;
        }
        if (TextUtils.isEmpty(securityCodeInput.getText().toString())) {
            securityCodeFilled = false;
        } else {
            securityCodeFilled = true;
        }
        if (TextUtils.isEmpty(nickNameInput.getText().toString())) {
            nickNameFilled = false;
        } else {
            nickNameFilled = true;
        }
        updateDoneButton();
        uidInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(s.toString())) {
                    uidFilled = false;
                } else {
                    uidFilled = true;
                }
                updateDoneButton();
            }
        });

        securityCodeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(s.toString())) {
                    securityCodeFilled = false;
                } else {
                    securityCodeFilled = true;
                }
                updateDoneButton();
            }
        });

        nickNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(s.toString())) {
                    nickNameFilled = false;
                } else {
                    nickNameFilled = true;
                }
                updateDoneButton();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The queued connect and support-check tasks are removed, the session is closed and both
        // timers are stopped, so no callback touches this activity after it is gone.
        settingUp = false;
        cancelConnectTimeout();
        cancelSupportCheck();

        if (camera != null) {
            DebugLog.i(TAG, " ==== onDestroy ====");
            camera.TK_disconnect();
            camera.TK_unregisterIOTCListener(cameraListener);
        }
        // 停止计时
        if (countdownTimer != null) {
            countdownTimer.cancel();// 停止计时器的任务
            countdownTimer = null;
        }
        // 停止进度检查
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
        super.onDestroy();
    }

    /**
     * 开始倒计时
     */
    private void startCountdown() {
        // Ticks once a second from 180. The first 170 ticks only count down. From 10 down to 1,
        // even values retry the connection while the device is not back, and once connected is set
        // the flow proceeds. A reconnect at 120, for example, is noticed only at 10. At 0 the loop
        // ends and shows a failure toast if the device never returned.
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        countdown--;
                        if (countdown <= 0) {
                            countdown = 0;
                        }
                        if (countdown == 0) {
                            // As in startProgressTimer, cancel() resolves to the enclosing
                            // TimerTask and stops further ticks.
                            cancel();
                            if (!connected) {
                                // 超时内未链接上，表示升级失败
                                Toast.makeText(AddDeviceActivity.this,
                                        getResources().getString(R.string.txt_upgrade_firmware_faile), Toast.LENGTH_SHORT).show();
                            }
                        } else if (countdown <= 10) {
                            // 最后十秒不停的尝试链接设备
                            if (countdown % 2 == 0 && !connected) {
                                if (camera != null) {
                                    LogUtils.I(TAG, "尝试与设备连线，mCount = " + countdown);
                                    // The retry uses the same credentials and auth-key choice as
                                    // startConnect. case 2 sets connected when the device answers.
                                    String authKeyValue = authKeyInput.getText().toString();
                                    if (useAuthKey && !TextUtils.isEmpty(authKeyValue)) {
                                        camera.TK_connect(uid, "admin", viewPassword, authKeyValue);
                                    } else {
                                        camera.TK_connect(uid, "admin", viewPassword);
                                    }
                                    LogUtils.E(TAG, "isAuthToken = "+useToken+", key = "+authTokenKey);
                                    camera.TK_start(0, useToken ? 1 : 0);
                                }
                            } else if (connected) {
                                cancel();
                                // Once the device is back, the session is stopped and the flow
                                // goes on to return the device, which disconnects again.
                                stopCameraSession();
                                loadingLayout.setVisibility(View.GONE);
                                AnimationHelper.stopAnimation(loadingAnimation);
                                disconnectAndProceed();
                            }
                        }
                    }
                });

                LogUtils.E(TAG, "倒计时任务, mCount = " + countdown);
            }
        };
        if (countdownTimer == null) {
            countdownTimer = new Timer();
        }
        countdownTimer.scheduleAtFixedRate(task, 0, 1000);
    }

    private void stopCameraSession() {
        if (camera != null) {
            camera.disconnect();
        }
    }

    /**
     * 查询固件版本
     */
    private void fetchOtaInfo(String company, String deviceName,
                              String model, boolean isCN) {
        LogUtils.I(TAG, "getOTAInformation   company:" + company
                + ", deviceName = " + deviceName + " , model:" + model + "  , isCN:" + isCN);
        // Each outcome ends in disconnectAndProceed or in compareVersion run on the main thread,
        // so the add finishes even when the server cannot be reached.
        CloudApi.getOtaInformation(this, company, deviceName, model, isCN, new OtaApi.OtaCallback() {
            @Override
            public void onFailure(IOException e) {
                disconnectAndProceed();
                LogUtils.E(TAG, "从服务器获取OTA信息失败-2");
            }

            @Override
            public void onResponse(Response response) throws IOException {
                String result;
                int code = response.code();
                if (response.body() != null) {
                    // The body string can be read only once, so it is stored in result and used
                    // from there.
                    result = response.body().string();
                } else {
                    result = null;
                }

                Log.i(TAG, "getOTA result " + result + ", code = " + code);
                // Only an HTTP 200 with a non-empty body is parsed. The expected shape is a
                // "productmodel" object with version, file_checksum, file_size and url. A missing
                // object raises JSONException, which is caught, and newVersion keeps its previous
                // value.
                if (!TextUtils.isEmpty(result) && code == 200) {
                    try {
                        JSONObject root = new JSONObject(result);
                        JSONObject productModel = root.optJSONObject("productmodel");
                        if (productModel == null) {
                            throw new JSONException("productmodel");
                        }
                        String des = productModel.optString("description");
                        String iosVersion = productModel.optString("ios_version");
                        String androidVersion = productModel.optString("android_version");
                        newVersion = productModel.optString("version");
                        otaChecksum = productModel.optString("file_checksum");
                        String summary = productModel.optString("summary");
                        otaFileSize = productModel.optInt("file_size");
                        otaUrl = productModel.optString("url");
                        LogUtils.I(TAG, "version = " + newVersion + ", file_checksum = " + otaChecksum +
                                ", file_size = " + otaFileSize + ", summary = " + summary + ", url = " + otaUrl);
                        LogUtils.I(TAG, "getNumbers = " + extractNumber(newVersion));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // optString gives "" for a missing "version", so a reply without one
                            // adds the device without comparing versions.
                            if (!TextUtils.isEmpty(AddDeviceActivity.this.newVersion)) {
                                // 比较版本
                                compareVersion();
                            } else {
                                disconnectAndProceed();
                            }
                        }
                    });
                } else {
                    // 失败操作
                    disconnectAndProceed();
                    LogUtils.E(TAG, "从服务器获取OTA信息失败-1");
                }
            }
        });
    }

    /**
     * Returns the first run of digits, or "" when there is none. For example, "fw-105.2" gives
     * "105" and "beta" gives "".
     */
    public String extractNumber(String str) { // 正则表达式匹配数字
        Pattern pattern = Pattern.compile("\\d+");
        Matcher matcher = pattern.matcher(str);
        if (matcher.find()) {
            return matcher.group(0); // 返回找到的第一个数字子串
        } else {
            return "";
        }
    }
}
