package com.tutk.kalay;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.clarecontrols.clarevisionplustutk.R;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.Packet;
import com.tutk.IOTC.St_SInfo;
import com.tutk.IOTC.VideoMonitor;
import com.tutk.kalay.adapter.ChannelAdapter;
import com.tutk.kalay.camera.CameraDevice;
import com.tutk.kalay.util.WeakHandler;
import com.tutk.kalay.view.MessageDialog;
import com.tutk.utils.LogUtils;
import java.util.ArrayList;

/**
 * Live view of one DVR channel; connection, stream-control, password, channel-name and OTA replies
 * all reach the UI through messageListener.
 */
public class DvrLiveViewNewActivity extends Activity implements ChannelAdapter.OnChannelSelectListener {
    /**
     * Static, so the value is shared by every instance of this activity.
     */
    private static boolean isConnected;
    private static final String TAG = DvrLiveViewNewActivity.class.getSimpleName();
    private TextView bitRateText;
    private TextView channelLabelB;
    private TextView sidText;
    private TextView ptzLayout;
    private ImageButton primaryImageButton;
    private TextView frameCountText;
    private TextView incompleteFrameCountText;
    private ImageButton secondaryImageButton;
    private ImageButton portraitVerticalButton;
    private ImageButton horizontalToggleButton;
    private RelativeLayout disconnectOverlay;
    private RelativeLayout loadingLayout;
    private RelativeLayout qualitySwitchLayout;
    private String deviceUid2;
    private String cameraName;
    private String channelName;
    private boolean hasAuthKey;
    private String eventType2;
    private String authKey;
    private int currentVersion;
    private TextView channelNameLabel;
    private ProgressBar progressBar;
    private RelativeLayout contentLayout;
    private Button connectionStatusButton;
    private TextView channelNameLabel;
    private TextView lowerStatusText;
    private LinearLayout cameraInfoPanel;
    private int position;
    private TextView statusText;
    private TextView infoText;
    private TextView connectionInfoText;
    private TextView codecText;
    private TextView frameLabel;
    private TextView frameRateText;
    private CameraDevice camera = null;
    private DeviceInfo deviceInfo = null;
    private ChannelInfo selectedChannel = null;
    private ArrayList<ChannelInfo> channelList = new ArrayList<>();
    private VideoMonitor videoMonitor = null;
    private int channelIndex = 0;

    // Status
    private int frameRate = 0;
    /**
     * Shown with a "Kbps" suffix in the debug panel.
     */
    private long bitrateKbps = 0L;
    private int frameSize = 0;
    private int frameDropCount = 0;
    private int frameFlags = 0;
    private boolean qvgaOn = false;
    private Handler handler = null;
    private String connStatus = "";
    private boolean isHwCheckEnabled = false;

    private int displayMode = -1;

    private String savedPassword = "";
    private String newPassword = "";
    private boolean isAutoPlay = false;

    private int orientationMode = 0;
    private boolean buttonsEnabled = false;

    private boolean autoRetry = true;

    private int mediaState = 0;
    /**
     * Used as the final OTA progress value when the end flag is 1.
     */
    private int bitrateLimit = 100;
    private int otaTimeoutMs = 60000;

    private Orientation orientation = Orientation.PORTRAIT;


    /**
     * Dispatches on msg.what. Each bundle carries the reporting AV channel, an optional payload,
     * "ret" (defaults to -1) and "listenRet" (defaults to false). Only case 32790 checks the
     * payload for null; every other case that reads info needs it to be long enough for the
     * offsets it reads.
     */
    private WeakHandler.MessageCallback messageListener = new WeakHandler.MessageCallback() {

        @Override
        public void handleMessage(Message msg) {

            Bundle bundle = msg.getData();
            int avChannel = bundle.getInt("avChannel");
            byte[] info = bundle.getByteArray("data");
            int ret = bundle.getInt("ret", -1);

            Boolean listenRet = bundle.getBoolean("listenRet", false);
            St_SInfo sInfo = new St_SInfo();

            switch (msg.what) {
                case 1:
                    DebugLog.print(TAG, "==== CONNECTION_STATE_CONNECTING run ==== ");
                    resetViewsOnDisconnect();
                    // When the session and channel are already up, only the views are reset and
                    // the status text stays as it is.
                    if (camera.TK_isSessionConnected() && camera.TK_isChannelConnected(channelIndex)) {

                    } else {
                        connStatus = getText(R.string.connstus_connecting).toString();
                        if (connectionStatusButton != null) {
                            connectionStatusButton.setText(connStatus);
                            connectionStatusButton.setBackgroundResource(R.drawable.btn_corners_connecting);
                        }
                        updateLiveBackground(connStatus);
                    }

                    break;
                case 2:
                    cancelConnectDelayRun();

                    LogUtils.I(TAG, "==== CONNECTION_STATE_CONNECTED run ==== isAutoRunLive = " + NewMultiViewActivity.isLiveViewPending);
                    Log.i(TAG, "---Connected getVideoMode---");
                    camera.requestVideoMode(channelIndex);
                    // Counts as connected only when the event is for the channel shown here and
                    // both the session and that channel are up. Events for other channels fall
                    // through to restarting a channel.
                    if (camera.TK_isSessionConnected() && avChannel == channelIndex && camera.TK_isChannelConnected(channelIndex)) {
                        isConnected = true;
                        initAudioFormat();
                        connStatus = getText(R.string.connstus_connected).toString();
                        if (connectionStatusButton != null) {
                            connectionStatusButton.setText(connStatus);
                            connectionStatusButton.setBackgroundResource(R.drawable.btn_corners_online);
                        }

                        // One-shot flag: it is cleared before starting the show, so later
                        // CONNECTED events only refresh the background instead of restarting the
                        // stream.
                        if (NewMultiViewActivity.isLiveViewPending) {
                            NewMultiViewActivity.isLiveViewPending = false;
                            Log.i(TAG, "CONNECTION_STATE_CONNECTED-----> isAutoRunLive = " + NewMultiViewActivity.isLiveViewPending);

                            disconnectOverlay.setVisibility(View.GONE);
                            if (videoMonitor != null) {
                                // The monitor is detached first. It is attached again in the
                                // posted runnable after TK_startShow.
                                videoMonitor.TK_deattachCamera();
                            }
                            // Any earlier 30-minute watch timer is cancelled before posting, so
                            // only one stays pending. 30 × 60 × 1000 = 1800000 ms.
                            cancelDelayRun30Min();
                            // 30 minutes
                            handler.postDelayed(watchTimeoutRunnable, 1800000L);

                            // A zero delay still defers the start until this message has been
                            // handled.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    camera.TK_startShow(channelIndex, true, NewMultiViewActivity.isCodecUnavailable, false);
                                    videoMonitor.TK_attachCamera(camera, channelIndex);
                                }
                            }, 0);

                        } else {
                            updateLiveBackground(connStatus);
                        }

                    } else {
                        if (camera.TK_isSessionConnected()) {
                            // If channel 0 is not open yet, channel 0 is started instead of
                            // channelIndex. The per-device preference key is deviceUid2 + "_auth_token",
                            // and a stored true becomes mode 1, otherwise 0.
                            if (!camera.TK_isChannelConnected(0)) {
                                String auth_token = deviceUid2 + "_auth_token";
                                boolean isAuthToken = (boolean) SharedPrefs.get(DvrLiveViewNewActivity.this, auth_token, false);
                                LogUtils.E(TAG, "添加方式-2, isAuthToken = " + isAuthToken + ", key = " + auth_token);
                                camera.TK_start(0, (isAuthToken ? 1 : 0));
                            } else {
                                String auth_token = deviceUid2 + "_auth_token";
                                boolean isAuthToken = (boolean) SharedPrefs.get(DvrLiveViewNewActivity.this, auth_token, false);
                                LogUtils.E(TAG, "添加方式-3, isAuthToken = " + isAuthToken + ", key = " + auth_token);
                                camera.TK_start(channelIndex, (isAuthToken ? 1 : 0));
                            }
                        }
                    }
                    break;
                // Cases 3, 4, 6 and 8 all show the same disconnect status. Case 5 differs only in
                // its text.
                case 3:
                    resetViewsOnDisconnect();
                    connStatus = getText(R.string.connstus_disconnect).toString();
                    if (connectionStatusButton != null) {
                        connectionStatusButton.setText(connStatus);
                        connectionStatusButton.setBackgroundResource(R.drawable.btn_corners_wrongpw);
                    }
                    updateLiveBackground(connStatus);
                    break;
                case 4:
                    resetViewsOnDisconnect();
                    connStatus = getText(R.string.connstus_disconnect).toString();
                    if (connectionStatusButton != null) {
                        connectionStatusButton.setText(connStatus);
                        connectionStatusButton.setBackgroundResource(R.drawable.btn_corners_wrongpw);
                    }
                    updateLiveBackground(connStatus);
                    break;
                case 6:
                    resetViewsOnDisconnect();
                    connStatus = getText(R.string.connstus_disconnect).toString();
                    if (connectionStatusButton != null) {
                        connectionStatusButton.setText(connStatus);
                        connectionStatusButton.setBackgroundResource(R.drawable.btn_corners_wrongpw);
                    }
                    updateLiveBackground(connStatus);
                    break;
                case 8:
                    resetViewsOnDisconnect();
                    connStatus = getText(R.string.connstus_disconnect).toString();
                    if (connectionStatusButton != null) {
                        connectionStatusButton.setText(connStatus);
                        connectionStatusButton.setBackgroundResource(R.drawable.btn_corners_wrongpw);
                    }
                    updateLiveBackground(connStatus);
                    break;
                case 5:
                    resetViewsOnDisconnect();
                    connStatus = getText(R.string.connstus_wrong_password).toString();
                    if (connectionStatusButton != null) {
                        connectionStatusButton.setText(connStatus);
                        connectionStatusButton.setBackgroundResource(R.drawable.btn_corners_wrongpw);
                    }
                    updateLiveBackground(connStatus);
                    break;
                case 10:
                    Log.i(TAG, "--Handler Get Video Mode--" + buttonsEnabled);
                    // Flip and mirror stay disabled until a video-mode reply (883) has set
                    // buttonsEnabled.
                    if (buttonsEnabled) {
                        portraitVerticalButton.setEnabled(true);
                        horizontalToggleButton.setEnabled(true);
                    } else {
                        portraitVerticalButton.setEnabled(false);
                        horizontalToggleButton.setEnabled(false);
                    }
                    break;
                case 97:
                    DebugLog.print(TAG, "==== START_CHANNEL_RET run ==== starChannelRet = " + ret);
                    break;
                case 96:
                    DebugLog.print(TAG, "==== START_LISTEN_RET run ==== starListenRet = " + listenRet);
                    break;
                case 95:
                    // Cases 95 and 99 show their debug details only while DebugLog.enabled is set.
                    if (DebugLog.enabled) {
                        if (null != sidText)
                            sidText.setText(String.valueOf(camera.sessionInfoLeft) + "," + String.valueOf(camera.sessionInfoRight) + "  ");
                        if (null != ptzLayout)
                            ptzLayout.setText(String.valueOf(camera.streamInfoLeft) + "," + String.valueOf(camera.streamInfoRight) + "  ");
                    }
                    break;
                case 99:
                    if (DebugLog.enabled) {
                        // Fills sInfo, which is created fresh for every message, so its Mode and
                        // NatType are meaningful only in this case.
                        IOTCAPIs.IOTC_Session_Check(camera.getMSID(), sInfo);
                        frameLabel.setVisibility(View.GONE);
                        cameraInfoPanel.setVisibility(View.VISIBLE);

                        if (isHwCheckEnabled && (null != lowerStatusText)) {
                            setQualityText(lowerStatusText);
                        }
                        if (null != frameRateText)
                            frameRateText.setText(String.valueOf(frameRate) + "  ");
                        if (null != bitRateText)
                            bitRateText.setText(String.valueOf(bitrateKbps) + "Kbps");
                        if (null != channelLabelB)
                            channelLabelB.setText(String.valueOf(frameSize) + "  ");//个（帧）
                        if (null != sidText)
                            sidText.setText(String.valueOf(camera.sessionInfoLeft) + "," + String.valueOf(camera.sessionInfoRight) + "  ");
                        if (null != ptzLayout)
                            ptzLayout.setText(String.valueOf(camera.streamInfoLeft) + "," + String.valueOf(camera.streamInfoRight) + "  ");
                        if (null != frameCountText)
                            frameCountText.setText(String.valueOf(frameDropCount) + "  ");
                        if (null != incompleteFrameCountText)
                            incompleteFrameCountText.setText(String.valueOf(frameFlags) + "  ");
                        if (null != connectionInfoText)
                            connectionInfoText.setText(new StringBuilder().append(getConnectModeName((null != camera) ? sInfo.Mode : (byte) -1))
                                    .append(" C: ").append(IOTCAPIs.IOTC_Get_Nat_Type())
                                    .append(", D: ").append(sInfo.NatType)
                                    .append(",R").append(camera.getbResend())
                                    .append("   ").toString());
                        // The codec label shows " SW" when isCodecUnavailable is set, otherwise "
                        // HW".
                        if (null != codecText) codecText.setText((NewMultiViewActivity.isCodecUnavailable) ? " SW" : " HW");


                    } else {
                        frameLabel.setVisibility(View.VISIBLE);
                        cameraInfoPanel.setVisibility(View.GONE);

                        if (isHwCheckEnabled && (null != frameLabel)) {
                            setQualityText(frameLabel);
                        }
                    }
                    break;
                case 98:
                    channelNameLabel.setText(getText(R.string.tips_snapshot_ok));
                    channelNameLabel.setVisibility(View.VISIBLE);
                    // The pending hide is cancelled first, so each snapshot tip stays visible for
                    // a full 2000 ms.
                    cancelDelayRun();
                    handler.postDelayed(hideStatusRunnable, 2000);
                    break;
                case 819:
                    cancelDialogDelayRun();
                    loadingLayout.setVisibility(View.GONE);

                    // The password-change reply is handled only while isAutoPlay is set. Its first
                    // 4 bytes are a little-endian result code, and 0 means success.
                    if (isAutoPlay) {
                        byte[] resultBytes = new byte[4];
                        System.arraycopy(info, 0, resultBytes, 0, 4);
                        int result = Packet.byteArrayToInt_Little(resultBytes);

                        DebugLog.print(TAG, " IOTYPE_USER_IPCAM_SETPASSWORD_RESP = " + result);
                        if (result == 0) {
                            // The new password is saved in memory and in the database before
                            // reconnecting, so the reconnect and later sessions use the same
                            // credentials.
                            deviceInfo.viewPassword = newPassword;
                            DeviceDatabase db = new DeviceDatabase(DvrLiveViewNewActivity.this);
                            db.updatePassword(deviceInfo.uid, newPassword);
                            camera.TK_disconnect();
                            // The auth key is passed only when the device was added with one;
                            // otherwise the three-argument connect is used.
                            if (hasAuthKey) {
                                camera.TK_connect(deviceInfo.uid, deviceInfo.viewAccount, deviceInfo.viewPassword, authKey);
                            } else {
                                camera.TK_connect(deviceInfo.uid, deviceInfo.viewAccount, deviceInfo.viewPassword);
                            }

                            final MessageDialog dialog = new MessageDialog(DvrLiveViewNewActivity.this, getString(R.string.txt_Change_Password_Success), getString(R.string.ok), false);
                            dialog.show();
                            Button btnOk = (Button) dialog.findViewById(R.id.btn_dialog_ok);
                            btnOk.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialog.dismiss();

                                    // Setting the flag makes the next CONNECTED event (case 2)
                                    // start the stream and attach the monitor.
                                    NewMultiViewActivity.isLiveViewPending = true;
                                    DebugLog.print(TAG, "btnOk.setOnClickListener-----> isAutoRunLive = " + NewMultiViewActivity.isLiveViewPending);
                                    disconnectOverlay.performClick();
                                }
                            });
                        } else {
                            // On failure, newPassword goes back to the saved value so a later
                            // success does not persist a rejected password.
                            newPassword = savedPassword;
                            showMessageDialog(getString(R.string.tips_new_passwords_do_not_match), getString(R.string.ok));
                        }
                    }
                    break;
                case 883:
                    buttonsEnabled = true;

                    // Byte 4 of the video-mode reply is the mode. Message 10 then updates the flip
                    // and mirror buttons.
                    byte videoMode = info[4];
                    orientationMode = (int) videoMode;
                    handler.sendEmptyMessage(10);
                    Log.i(TAG, "获取视频模式：" + orientationMode);
                    break;
                case 881:
                            // A 0x00 at byte 4 means the set succeeded. The mode is requested
                            // again so that 883 refreshes orientationMode.
                            if (info[4] == 0x00) {
                                if (camera != null) {
                                    // 设置视频模式成功后，再重新获取一次视频模式
                                    camera.requestVideoMode(channelIndex);
                                    Log.i(TAG, "设置视频模式成功，准备获取");
                                }
                            }
                    break;
                case 805306378:
                    // The time-zone acknowledgement is a single byte at offset 0, and it is only
                    // logged.
                    byte isOk = info[0];
                    LogUtils.I(TAG, "设备是否接收到TimeZone：" + isOk);
                    break;
                case 801:

                    byte[] resultBytes = new byte[4];
                    System.arraycopy(info, 0, resultBytes, 0, 4);
                    // Stream-control set reply: first 4 bytes little-endian. Only 0 updates the
                    // highlighted quality. Other codes leave the buttons as they were.
                    int mode = Packet.byteArrayToInt_Little(resultBytes);
                    DebugLog.print(TAG, " IOTYPE_USER_IPCAM_SETSTREAMCTRL_RESP ret = " + mode);
                    switch (mode) {
                        case 0:
                            // 设置成功后更新选中状态
                            highlightQualityButtons(displayMode);
                            break;
                    }
                    break;
                case 803:

                    // Byte 4 is the current quality. It replaces displayMode, which stays -1 until
                    // this reply arrives.
                    int videoQuality = info[4];
                    DebugLog.print(TAG, " IOTYPE_USER_IPCAM_GETSTREAMCTRL_RESP videoQuality = " + videoQuality);

                    displayMode = videoQuality;
                    highlightQualityButtons(displayMode);

                    int data_length = info.length;
                    // Byte 5 is optional and is read only when the payload is longer than 5 bytes.
                    // A value of 1 shows the switch notice for 2000 ms.
                    if (data_length > 5) {
                        int isSwitch = info[5];
                        LogUtils.I(TAG, "isSwitch = " + isSwitch);
                        if (1 == isSwitch) {
                            qualitySwitchLayout.setVisibility(View.VISIBLE);
                            handler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        qualitySwitchLayout.setVisibility(View.GONE);
                                                    }
                                                }
                                    ,
                                    2000);
                        }
                    }
                    break;
                case 1459:
                    // Commits the name stored in eventType2. Only the first list entry
                    // whose channel number matches channelIndex is renamed and persisted.
                    channelName = eventType2;
                    channelNameView.setText(channelName);
                    selectedChannel.setName(channelName);
                    for (int i = 0; i < channelList.size(); i++) {
                        ChannelInfo channel = channelList.get(i);
                        if (channel.channel == channelIndex) {
                            channel.name = channelName;
                            new DeviceDatabase(DvrLiveViewNewActivity.this).updateChannelName(deviceUid2, channel.channel, channel.quality, channel.name);
                            break;
                        }
                    }
                    break;
                case 32770:
                    cancelLiveTimeoutRun();
                    // OTA progress reply: a little-endian int for progress at offset 0 and an end
                    // flag at offset 4.
                    int progress = Packet.byteArrayToInt_Little(info, 0);
                    int endflag = Packet.byteArrayToInt_Little(info, 4);
                    LogUtils.I(TAG, "OTA升级, progress = " + progress + ", endflag = " + endflag);
                    // When the end flag is 1, mediaState jumps to bitrateLimit (100 by default)
                    // instead of the reported progress.
                    if (endflag == 1) {
                        mediaState = bitrateLimit;
                    } else {
                        mediaState = progress;
                        cancelLiveTimeoutRun();
                        // Each non-final report arms liveTimeoutRunnable again for otaTimeoutMs
                        // (60000 ms by default). It runs only if no further report comes in within
                        // that time.
                        handler.postDelayed(liveTimeoutRunnable, otaTimeoutMs);
                    }
                    break;
                case 32779:
                    byte isSupportOta = info[0];
                    if (isSupportOta == 1) {
                        checkOtaUpdate();
                    }
                    LogUtils.I(TAG, "是否支持OTA isSupportOTA = " + isSupportOta);
                    break;
                case 32790:
                    byte[] model_bytes;
                    byte[] deviceName_bytes;
                    byte[] vender_bytes;
                    // Device-info reply, read only when at least 112 bytes arrive. Layout: 0-31
                    // model, 32-63 device name, 64-95 vendor, then little-endian ints for version
                    // at 96, free at 100 and total at 104, and the region byte at 108. Bytes
                    // 109-111 are not read.
                    if (info != null && info.length >= 112) {
                        model_bytes = new byte[32];
                        deviceName_bytes = new byte[32];
                        vender_bytes = new byte[32];
                        System.arraycopy(info, 0, model_bytes, 0, model_bytes.length);
                        System.arraycopy(info, 32, deviceName_bytes, 0, deviceName_bytes.length);
                        System.arraycopy(info, 64, vender_bytes, 0, vender_bytes.length);
                        final String model = bytesToString(model_bytes);
                        final String deviceName = bytesToString(deviceName_bytes);
                        final String vender = bytesToString(vender_bytes);
                        currentVersion = Packet.byteArrayToInt_Little(info, 96);
                        final int free = Packet.byteArrayToInt_Little(info, 100);
                        final int total = Packet.byteArrayToInt_Little(info, 104);
                        byte region = info[108];
                        // Only a region byte of 0x00 counts as NAL mode; any other value is false.
                        final boolean isNALMode = (region == 0x00);

                        LogUtils.I(TAG, "model = " + model + ", deviceName = " + deviceName + ", vender = " + vender + ", version = " + currentVersion + ", free = " + free + ", total = " + total + " ,region = " + region);

                        // fetchOtaInfo is posted to the UI thread with the strings and flag
                        // captured as finals.
                        DvrLiveViewNewActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                fetchOtaInfo(vender,deviceName,model,isNALMode);
                            }
                        });

                    }

                    break;
            }
        }

    };
}
