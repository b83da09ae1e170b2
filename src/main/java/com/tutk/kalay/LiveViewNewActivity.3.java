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
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.clarecontrols.clarevisionplustutk.R;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.Packet;
import com.tutk.IOTC.St_SInfo;
import com.tutk.IOTC.VideoMonitor;
import com.tutk.kalay.camera.CameraDevice;
import com.tutk.kalay.util.TaskExecutor;
import com.tutk.kalay.util.WeakHandler;
import com.tutk.kalay.view.ConfirmDialog;
import com.tutk.kalay.view.MessageDialog;
import com.tutk.utils.LogUtils;
import java.util.concurrent.ScheduledFuture;

public class LiveViewNewActivity extends Activity implements ConfirmDialog.ConfirmDialogListener,
        View.OnTouchListener{

    /**
     * Static, so the flag is shared by every instance of this activity; the shown code only ever
     * sets it to true.
     */
    private static boolean isConnected;
    private LinearLayout debugInfoLayout;
    private ImageButton soundButton;
    private ImageButton landCallButton;
    private ImageButton callButton;
    private ImageButton toSettingsBtn;
    private ImageButton moreButton;
    private TextView natInfoText;
    private TextView hintText;
    private TextView deviceIndexText;
    private TextView bitRateText;
    private TextView frameIndexText;
    private TextView frameRateText;
    private TextView labelText9;
    private TextView frameDropText;
    private TextView audioFrameText;
    private TextView statusText;
    private TextView debugHintText;
    private RelativeLayout loadingLayout;
    private RelativeLayout bottomLayout;
    private RelativeLayout loadingLayout2;
    private Button primaryButton;
    private Button secondaryButton;
    private String deviceUid;
    private String cameraName;
    private int videoWidth;
    private int videoHeight;
    private int currentVersion;

    private CameraDevice camera = null;
    private DeviceInfo deviceInfo = null;
    private VideoMonitor videoMonitor = null;
    Handler uiHandler = null;
    private Button connectButton;
    private int channel = 0;
    private int deviceIndex = 0;
    private long bitRate = 0;
    private int frameIndex = 0;
    private int frameDropCount = 0;
    private int audioFrameCount = 0;
    private boolean autoConnect = false;
    private boolean talking = false;
    private boolean isQvgaMode = false;
    private boolean isSnapping = false;
    private boolean finishAfterSnapshot = false;
    private String connectionStatus = "";
    private boolean checkHwDecode = false;
    private String eventType = "";
    /**
     * Stays -1 until the first stream control reply sets it.
     */
    private int displayMode = -1;
    private String cameraPassword = "";
    private String newPassword = "";
    private boolean changingPassword = false;
    private boolean isHeld = false;
    private int orientationMode = 0;
    private boolean ptzEnabled = false;
    private ScheduledFuture connectTask = null;
    private ScheduledFuture delayTask = null;
    private boolean isPaused = false;
    private String authKeyValue;
    private boolean authKeyEnabled;
    private int otaProgress = 0;
    /**
     * Progress is forced to this value when the device reports the upgrade ended.
     */
    private int maxProgress = 100;
    /**
     * 60000 ms, i.e. 60 seconds, used as the delay before stopPlaybackRunnable after each OTA
     * progress report.
     */
    private int connectTimeoutMs = 60000;
    private Orientation orientation = Orientation.PORTRAIT;
    private boolean channelStarted = false;
    private St_SInfo sessionInfo = null;
    /**
     * Runs on the executor thread, so the view change is posted to the UI thread.
     */
    private Runnable hideSnapshotHint = new Runnable() {
        @Override
        public void run() {
            DebugLog.log("LiveViewNewActivity","==== delayRun Run ====");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    statusText.setVisibility(View.GONE);
                }
            });
        }
    };

    /**
     * Portrait versus landscape decides whether the portrait or the landscape call button is
     * redrawn when talking starts.
     */
    enum Orientation {
        PORTRAIT,
        LANDSCAPE_ROW_MAJOR,
        LANDSCAPE_COL_MAJOR
    }

    //------------------------------------------------消息监听器------------------------------------------------
    private WeakHandler.MessageCallback messageListener = new WeakHandler.MessageCallback() {
        @Override
        public void onMessage(Message msg) {
            Bundle bundle = msg.getData();
            int sessionChannel = bundle.getInt("avChannel");
            byte[] output = bundle.getByteArray("data");
            byte noMode = -1;
            // Missing keys fall back to -1 for results and false for the listen result, so absent
            // values read as failures in the logs.
            int starChannelRet = bundle.getInt("ret", -1);
            Boolean starListenRet = bundle.getBoolean("listenRet", false);
            int ptz_cmd = bundle.getInt("ptz_cmd", -1);
            switch (msg.what) {
                case 101:
                    // A ptz_cmd of -1 means the bundle carried no command.
                    if (-1 != ptz_cmd) {
                        sendPtzCommand(ptz_cmd, true);
                    }
                    break;
                case 10: {
                    // Reconnects after 500 ms off the UI thread, dropping the old session first
                    // and adding the auth key only when enabled.
                    TaskExecutor.schedule(new Runnable() {
                        @Override
                        public void run() {
                            camera.TK_disconnect();
                            if (authKeyEnabled) {
                                camera.TK_connect(deviceUid, deviceInfo.username, deviceInfo.password, authKeyValue);
                            } else {
                                camera.TK_connect(deviceUid, deviceInfo.username, deviceInfo.password);
                            }
                        }
                    }, 500);
                    break;
                }
                case 2: {  // connected
                    Log.i("LiveViewNewActivity","==== CONNECTION_STATE_CONNECTED ==== isAutoRunLive = "+NewMultiViewActivity.isLiveViewPending+"  isDebug:"+DebugLog.isDebug);
                    DebugLog.log("LiveViewNewActivity","==== CONNECTION_STATE_CONNECTED run ==== isAutoRunLive = "+NewMultiViewActivity.isLiveViewPending);
                    // Live view starts only when the session is up, this message is for our
                    // channel and that channel is connected; a reply for another channel drops to
                    // the session-only branch below.
                    if (camera.TK_isSessionConnected() && sessionChannel == channel && camera.TK_isChannelConnected(channel)) {
                        isConnected = true;
                        camera.requestVideoMode(channel);
                        initAudioFormat();
                        connectionStatus = getText(R.string.connstus_connected).toString();
                        if(connectButton!=null){
                            connectButton.setText(connectionStatus);
                            connectButton.setBackgroundResource(R.drawable.btn_corners_online);
                        }
                        if(NewMultiViewActivity.isLiveViewPending){
                            loadingLayout.setVisibility(View.GONE);
                            if (videoMonitor != null) {
                                // Detach before the attach that follows the password check, so the
                                // monitor never holds the camera twice; a failed password check
                                // leaves it detached.
                                videoMonitor.TK_deattachCamera();
                            }
                            // Cancel any pending view timeout before posting a new one so only one
                            // is queued; 1800_000 ms is 30 minutes of viewing.
                            cancelViewTimeout();
                            uiHandler.postDelayed(idleRunnable, 1800_000);
                            Log.i("LiveViewNewActivity","--设置观看超时-2--");

                            // the stream starts only when the password passes the strength check
                            if(AppUtils.isAlphanumericMixed(deviceInfo.password)||AppUtils.containsSpecialChar(deviceInfo.password)){
                                if(deviceInfo.password.length()>=8&&deviceInfo.password.length()<=20){
                                    camera.TK_startShow(channel, true, NewMultiViewActivity.isCodecUnavailable,false);
                                    isPaused = false;

                                    // Event type "2000" on stream type 1 forces both listening and
                                    // talking on, whatever the incoming flags were.
                                    if (eventType.equalsIgnoreCase("2000") && deviceInfo.streamType == 1) {
                                        autoConnect = true;
                                        talking = true;
                                    }

                                    // With autoConnect, sound to the phone is enabled in both
                                    // orientations; orientation only decides which call button is
                                    // redrawn below.
                                    if (autoConnect && orientation == Orientation.PORTRAIT){
                                        enableSoundToPhone(camera, channel, autoConnect);
                                    }
                                    else if (autoConnect && orientation != Orientation.PORTRAIT) {
                                        enableSoundToPhone(camera, channel, autoConnect);
                                    }
                                    else {
                                        soundButton.setBackgroundResource(R.drawable.btn_tb_sound_switch);
                                    }

                                    if (talking && orientation == Orientation.PORTRAIT) {
                                        // Talking marks isSnapping and starts sound to the device
                                        // before the call button is redrawn.
                                        isSnapping = true;
                                        camera.TK_startSoundToDevice(channel);
                                        callButton.setBackgroundResource(talking ? R.drawable.btn_lv_talking_h : R.drawable.btn_call_on_switch);
                                    }
                                    else if (talking && orientation != Orientation.PORTRAIT) {
                                        isSnapping = true;
                                        camera.TK_startSoundToDevice(channel);
                                        landCallButton.setBackgroundResource(talking ? R.drawable.btn_lv_talking_s_h : R.drawable.btn_land_call_on_switch);
                                    }
                                    else {
                                        callButton.setBackgroundResource(R.drawable.btn_call_on_switch);
                                    }
                                    videoMonitor.TK_attachCamera(camera, channel);
                                }else{
                                    isPaused = true;
                                    // Keep the current password so a rejected change can restore
                                    // newPassword from it in the 819 reply.
                                    cameraPassword = deviceInfo.password;
                                    MessageDialog dialog = new MessageDialog(LiveViewNewActivity.this,LiveViewNewActivity.this.getText(R.string.txt_modify_camera_password).toString(),LiveViewNewActivity.this.getText(R.string.txt_modify_camera_password_ok).toString(), false);
                                    dialog.setCallback(new MessageDialog.DialogCallback() {
                                        @Override
                                        public void onConfirm() {
                                            showChangePasswordDialog();
                                        }
                                    });
                                    dialog.show();
                                }
                            }else {
                                isPaused = true;
                                cameraPassword = deviceInfo.password;
                                MessageDialog dialog = new MessageDialog(LiveViewNewActivity.this,LiveViewNewActivity.this.getText(R.string.txt_modify_camera_password).toString(),LiveViewNewActivity.this.getText(R.string.txt_modify_camera_password_ok).toString(), false);
                                dialog.setCallback(new MessageDialog.DialogCallback() {
                                    @Override
                                    public void onConfirm() {
                                        showChangePasswordDialog();
                                    }
                                });
                                dialog.show();
                            }
                        }else {
                            updateLiveBackground(connectionStatus);
                        }
                        // Time zone sync and state refresh run after every confirmed channel
                        // connection, whether or not live view was pending.
                        syncTimeZone();
                        refreshDeviceState();
                    } else if (camera.TK_isSessionConnected()) {
                        Log.i("LiveViewNewActivity","==== CONNECTION_STATE_CONNECTED ==== isAutoRunLive = "+NewMultiViewActivity.isLiveViewPending+"  isDebug:"+DebugLog.isDebug);

                        // The preference key is the UID plus "_auth_token" and defaults to false;
                        // the flag is passed to TK_start as 1 or 0 and always opens channel 0.
                        String tokenKey = deviceUid+"_auth_token";
                        boolean isAuthToken = (Boolean)SharedPrefs.get(LiveViewNewActivity.this,tokenKey,Boolean.FALSE);
                        LogUtils.E("LiveViewNewActivity", "添加方式, isAuthToken = "+isAuthToken+", key = "+tokenKey);
                        camera.TK_start(0, isAuthToken ? 1 : 0);
                    }
                    break;
                }
                case 1: {  // connecting
                    DebugLog.log("LiveViewNewActivity","==== CONNECTION_STATE_CONNECTING run ==== ");
                    deinitLiveUI();
                    // Connecting first tears down the live UI; status text changes only if the
                    // channel is not already connected.
                    if (camera.TK_isSessionConnected() && (camera.TK_isChannelConnected(channel) == true)) {
                        // channel already connected, nothing to update
                    } else {
                        connectionStatus = getText(R.string.connstus_connecting).toString();
                        if(connectButton!=null){
                            connectButton.setText(connectionStatus);
                            connectButton.setBackgroundResource(R.drawable.btn_corners_connecting);
                        }
                        updateLiveBackground(connectionStatus);
                    }
                    break;
                }
                // States 8, 3, 6 and 4 all show the same disconnected status and button style.
                case 8: {
                    deinitLiveUI();
                    connectionStatus = getText(R.string.connstus_disconnect).toString();
                    if(connectButton!=null){
                        connectButton.setText(connectionStatus);
                        connectButton.setBackgroundResource(R.drawable.btn_corners_wrongpw);
                    }
                    updateLiveBackground(connectionStatus);
                    break;
                }
                case 3: {
                    deinitLiveUI();
                    connectionStatus = getText(R.string.connstus_disconnect).toString();
                    if(connectButton!=null){
                        connectButton.setText(connectionStatus);
                        connectButton.setBackgroundResource(R.drawable.btn_corners_wrongpw);
                    }
                    updateLiveBackground(connectionStatus);
                    break;
                }
                case 6: {
                    deinitLiveUI();
                    connectionStatus = getText(R.string.connstus_disconnect).toString();
                    if(connectButton!=null){
                        connectButton.setText(connectionStatus);
                        connectButton.setBackgroundResource(R.drawable.btn_corners_wrongpw);
                    }
                    updateLiveBackground(connectionStatus);
                    break;
                }
                case 4: {
                    deinitLiveUI();
                    connectionStatus = getText(R.string.connstus_disconnect).toString();
                    if(connectButton!=null){
                        connectButton.setText(connectionStatus);
                        connectButton.setBackgroundResource(R.drawable.btn_corners_wrongpw);
                    }
                    updateLiveBackground(connectionStatus);
                    break;
                }
                case 5: {  // wrong password
                    deinitLiveUI();
                    connectionStatus = getText(R.string.connstus_wrong_password).toString();
                    if(connectButton!=null){
                        connectButton.setText(connectionStatus);
                        connectButton.setBackgroundResource(R.drawable.btn_corners_wrongpw);
                    }
                    updateLiveBackground(connectionStatus);
                    break;
                }
                case 881: {
                    // Byte 4 of zero means the video mode was set, so the mode is read back;
                    // output must hold at least 5 bytes, and it is read before the null camera
                    // check.
                    if(output[4]==0){
                        if(camera==null) return;
                        camera.requestVideoMode(channel);
                        Log.i("LiveViewNewActivity","设置视频模式成功，准备获取");
                    }
                    break;
                }
                case 883: {
                    // Any mode reply enables PTZ; byte 4 holds the mode.
                    ptzEnabled = true;
                    orientationMode = output[4];
                    Log.i("LiveViewNewActivity","获取视频模式："+orientationMode);
                    break;
                }
                case 95:  //STS_CHANGE_DEBUGINFO
                    DebugLog.log("LiveViewNewActivity","==== STS_CHANGE_DEBUGINFO run ==== sid:" + camera.sid + " avIndex:" + camera.avIndex+ " avIOType:" + camera.avIOType);
                    if(DebugLog.isDebug) {
                        if (frameRateText != null)
                            frameRateText.setText(String.valueOf(camera.sid)+","+ String.valueOf(camera.avIndex)+"  ");
                        if (labelText9 != null)
                            labelText9.setText(String.valueOf(camera.avIOType)+","+ String.valueOf(camera.avIOTypeResult)+"  ");
                    }
                    break;
                case 96: //START_LISTEN_RET
                    DebugLog.log("LiveViewNewActivity","==== START_LISTEN_RET run ==== starListenRet = "+starListenRet );
                    break;
                case 97: //START_CHANNEL_RET
                    DebugLog.log("LiveViewNewActivity","==== START_CHANNEL_RET run ==== starChannelRet = "+starChannelRet );
                    Log.i("ThreadSendAudio", "starChannelRet = " + starChannelRet);
                    break;
                case 98:
                    // When the snapshot was taken on the way out, the activity closes instead of
                    // showing the hint.
                    if(finishAfterSnapshot){
                        cancelFinishTask();
                        finish();
                    }else{
                        statusText.setText(getText(R.string.tips_snapshot_ok));
                        statusText.setVisibility(View.VISIBLE);
                        // Cancel any earlier hide task so the hint stays for the full 2000 ms
                        // after the latest snapshot.
                        cancelDelayTask();
                        delayTask = TaskExecutor.schedule(hideSnapshotHint, 2000);
                    }
                    break;
                case 99:
                    if(DebugLog.isDebug) {
                        sessionInfo = new St_SInfo();
                        IOTCAPIs.IOTC_Session_Check(camera.getMSID(), sessionInfo);
                        hintText.setVisibility(View.GONE);
                        debugInfoLayout.setVisibility(View.VISIBLE);
                        if (checkHwDecode && debugHintText != null)
                            updateDecodeText(debugHintText);
                        if (deviceIndexText != null)
                            deviceIndexText.setText(String.valueOf(deviceIndex)+"  ");
                        if (bitRateText != null)
                            bitRateText.setText(String.valueOf(bitRate)+"Kbps");
                        if (frameIndexText != null)
                            frameIndexText.setText(String.valueOf(frameIndex)+"  ");
                        if (frameRateText != null)
                            frameRateText.setText(String.valueOf(camera.sid)+","+ String.valueOf(camera.avIndex)+"  ");
                        if (labelText9 != null)
                            labelText9.setText(String.valueOf(camera.avIOType)+","+ String.valueOf(camera.avIOTypeResult)+"  ");
                        if (frameDropText != null)
                            frameDropText.setText(String.valueOf(frameDropCount)+"  ");
                        if (audioFrameText != null)
                            audioFrameText.setText(String.valueOf(audioFrameCount)+"  ");
                        if (natInfoText != null)
                            natInfoText.setText(modeToString(camera != null ? (int) sessionInfo.Mode : (int) noMode)
                                    + " C: " + IOTCAPIs.IOTC_Get_Nat_Type() + ", D: " + sessionInfo.NatType
                                    + ",R" + camera.getbResend() + "   ");
                    } else {
                        hintText.setVisibility(View.VISIBLE);
                        debugInfoLayout.setVisibility(View.GONE);
                        // Without debug mode the decode hint is shown only once both video
                        // dimensions are non-zero.
                        if (checkHwDecode && hintText != null) {
                            if (videoWidth != 0 && videoHeight != 0) {
                                updateDecodeText(hintText);
                            } else {
                                hintText.setVisibility(View.GONE);
                            }
                        }
                    }
                    // A held auto-listen is resumed once here and the flag is cleared so later
                    // refreshes do not restart it.
                    if (autoConnect && isHeld) {
                        isHeld = false;
                        camera.TK_startSoundToPhone(channel, autoConnect);
                    }
                    break;
                case 803: {  //IOTYPE_USER_IPCAM_GETSTREAMCTRL_RESP
                    final byte mode = output[4];
                    DebugLog.log("LiveViewNewActivity"," IOTYPE_USER_IPCAM_GETSTREAMCTRL_RESP videoQuality = " + mode);
                    displayMode = mode;
                    updateQualityButtons(displayMode);
                    // Byte 5 is optional; a value of 1 shows the bottom bar for 2 seconds.
                    if(output.length > 5){
                        byte isSwitch = output[5];
                        LogUtils.I("LiveViewNewActivity", "isSwitch = "+isSwitch);
                        if(1 == isSwitch){
                            bottomLayout.setVisibility(View.VISIBLE);
                            uiHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    bottomLayout.setVisibility(View.GONE);
                                }
                            },2_000);
                        }
                    }
                    break;
                }
                case 801: {  //IOTYPE_USER_IPCAM_SETSTREAMCTRL_RESP
                    // The result is the first four bytes read little-endian; bytes 00 00 00 00
                    // give 0, meaning success, and 01 00 00 00 give 1.
                    byte[] result = new byte[4];
                    System.arraycopy(output, 0, result, 0, 4);
                    final int byteArrayToInt_Little = Packet.byteArrayToInt_Little(result);
                    DebugLog.log("LiveViewNewActivity"," IOTYPE_USER_IPCAM_SETSTREAMCTRL_RESP ret = " + byteArrayToInt_Little);
                    if (0 == byteArrayToInt_Little) {
                        updateQualityButtons(displayMode);
                    }
                    break;
                }
                case 819: {  //IOTYPE_USER_IPCAM_SETPASSWORD_RESP
                    cancelDialogTask();
                    loadingLayout2.setVisibility(View.GONE);
                    // The timeout and spinner are cleared for every reply, but the result is
                    // applied only while a change is in progress.
                    if (changingPassword) {
                        byte[] result = new byte[4];
                        System.arraycopy(output, 0, result, 0, 4);
                        final int byteArrayToInt_Little = Packet.byteArrayToInt_Little(result);
                        DebugLog.log("LiveViewNewActivity"," IOTYPE_USER_IPCAM_SETPASSWORD_RESP = " + byteArrayToInt_Little);
                        // On success the new password goes to memory and the database first, so
                        // the reconnect below uses it.
                        if (0 == byteArrayToInt_Little) {
                            deviceInfo.password = newPassword;
                            DeviceDatabase db = new DeviceDatabase(LiveViewNewActivity.this);
                            db.updatePassword(deviceInfo.uid, newPassword);
                            camera.TK_disconnect();
                            if (authKeyEnabled) {
                                camera.TK_connect(deviceInfo.uid, deviceInfo.username, deviceInfo.password, authKeyValue);
                            } else {
                                camera.TK_connect(deviceInfo.uid, deviceInfo.username, deviceInfo.password);
                            }
                            final MessageDialog dialog = new MessageDialog(LiveViewNewActivity.this,getString(R.string.txt_Change_Password_Success),getString(R.string.ok),false);
                            dialog.show();
                            Button btnOk = dialog.findViewById(R.id.btn_dialog_ok);
                            btnOk.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    // Marking live view as pending makes the next connected state
                                    // start the stream; the click on the loading layout drives
                                    // that reconnect.
                                    NewMultiViewActivity.isLiveViewPending = true;
                                    DebugLog.log("LiveViewNewActivity", "btnOk.setOnClickListener-----> isAutoRunLive = " + NewMultiViewActivity.isLiveViewPending);
                                    loadingLayout.performClick();
                                }
                            });
                        } else {
                            // On failure the pending password is reset to the one saved when the
                            // prompt was shown.
                            newPassword = cameraPassword;
                            showTipDialog(getString(R.string.tips_new_passwords_do_not_match), getString(R.string.ok));
                        }
                    }
                    break;
                }
                //是否支持远程升级的回调
                case 32779: {
                    // A first byte of 1 means the device takes remote upgrades, so streaming is
                    // stopped.
                    byte isSupportOTA = output[0];
                    if (1 == isSupportOTA) {
                        stopStreaming();
                    }
                    LogUtils.I("LiveViewNewActivity", "是否支持OTA isSupportOTA = "+isSupportOTA);
                    break;
                }
                //返回设备的信息
                case 32790: {
                    String model;
                    String deviceName;
                    String vender;
                    byte[] modelBytes = new byte[32];
                    byte[] deviceNameBytes = new byte[32];
                    byte[] venderBytes = new byte[32];
                    // The reply needs at least 112 bytes: model, name and vendor as 32-byte fields
                    // at 0, 32 and 64, then little-endian ints for version, free and total at 96,
                    // 100 and 104, and the region byte at 108.
                    if (output == null || output.length < 112) {
                        return;
                    }
                    System.arraycopy(output, 0, modelBytes, 0, 32);
                    System.arraycopy(output, 32, deviceNameBytes, 0, 32);
                    System.arraycopy(output, 64, venderBytes, 0, 32);
                    model = bytesToString(modelBytes);
                    deviceName = bytesToString(deviceNameBytes);
                    vender = bytesToString(venderBytes);
                    currentVersion = Packet.byteArrayToInt_Little(output, 96);
                    int free = Packet.byteArrayToInt_Little(output, 100);
                    int total = Packet.byteArrayToInt_Little(output, 104);
                    byte region = output[108];
                    // A region byte of 0 is passed on as the default region.
                    boolean isDefaultRegion = region == 0;
                    LogUtils.I("LiveViewNewActivity", "model = " + model + ", deviceName = " + deviceName +
                            ", vender = " + vender + ", version = " + currentVersion +
                            ", free = " + free + ", total = " + total + " ,region = " + region);
                    // The OTA request is posted to the UI thread; the captured strings are each
                    // assigned once, so the inner class can read them.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            requestOtaInfo(vender, deviceName, model, isDefaultRegion);
                        }
                    });
                    break;
                }
                //返回升级进度
                case 32770: {
                    cancelConnectTask();
                    // Progress is the little-endian int at offset 0 and the end flag the one at
                    // offset 4, so the payload needs at least 8 bytes.
                    int progress = Packet.byteArrayToInt_Little(output, 0);
                    int endflag = Packet.byteArrayToInt_Little(output, 4);
                    LogUtils.I("LiveViewNewActivity", "OTA升级, progress = " + progress + ", endflag = " + endflag);
                    // An end flag of 1 pins progress to maxProgress (100); otherwise the reported
                    // value is kept and stopPlaybackRunnable is posted for connectTimeoutMs (60000
                    // ms, 60 s).
                    if (1 == endflag) {
                        otaProgress = maxProgress;
                    } else {
                        otaProgress = progress;
                        cancelConnectTask();
                        uiHandler.postDelayed(stopPlaybackRunnable, connectTimeoutMs);
                    }
                    break;
                }
                case 805306378: {
                    // Only the first byte, the device's acknowledgment, is logged.
                    LogUtils.I("LiveViewNewActivity", "设备是否接收到TimeZone：" + output[0]);
                    break;
                }
            }
        }
    };

}
