package com.tutk.kalay;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.clarecontrols.clarevisionplustutk.R;
import com.tutk.IOTC.CameraListener;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.MediaCodecListener;
import com.tutk.IOTC.MonitorClickListener;
import com.tutk.IOTC.Packet;
import com.tutk.IOTC.St_SInfo;
import com.tutk.kalay.util.WeakHandler;
import com.tutk.kalay.view.ConfirmDialog;
import com.tutk.kalay.view.MessageDialog;

public class FisheyeLiveViewActivity extends Activity implements MediaCodecListener,MonitorClickListener,CameraListener,
ConfirmDialog.ConfirmDialogListener,ActivityCallbacks {

    private com.tutk.kalay.camera.CameraDevice camera=null;
    private DeviceInfo deviceInfo = null;

    /* command */
    private int channel = 0;
    private boolean authKeyEnabled;
    private String authKeyValue;
    private String deviceUid2;
    private String deviceUid3;

    /**
     * While true, a set-password reply is applied; otherwise it only closes the waiting dialog.
     */
    private boolean awaitingPasswordResult = false;
    private ImageView snapshotView;
    private Button connectButton;

    /* video */
    private int frameRate = 0;
    private long bitrate = 0;
    private int frameCount = 0;
    private int lastFrameCount = 0;
    private int audioFps = 0;
    private int videoWidth;
    private int videoHeight;
    private boolean wakeup = false;
    private boolean cancelled = false;
    private boolean flipEnabled = false;
    private boolean controlsEnabled = false;

    /* ui */
    private String connectionStatus = "";
    private RelativeLayout connectingOverlay;
    private ProgressBar loadingBar;
    private ProgressBar progressBar;
    private LinearLayout bottomBar;
    private RelativeLayout bottomLayout;
    private RelativeLayout dialogLayout;
    private TextView frameRateText, bitRateText, onlineCountText, localAddrText, cmdInfoText, channelText, audioFpsText;
    private TextView statusText, connInfoText, errorText, fpsText;
    private TextView codecText;
    private TextView snapshotTip;
    /**
     * Password on the camera before a change; pendingPassword holds the one being set.
     */
    private String currentPassword = "";
    private String pendingPassword = "";


    private Handler uiHandler = null;
    /**
     * Quality level from the last get-stream reply; -1 until one arrives.
     */
    private int displayMode = -1;
    /**
     * Video mode byte from the last get-video-mode reply.
     */
    private int displayMode2=0;

    /**
     * Dispatches camera events by msg.what, with the payload in the bundle. ret defaults to -1 and
     * listenRet to false when missing.
     */
    private WeakHandler.MessageCallback messageCallback = new WeakHandler.MessageCallback() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            int temp;
            int avChannel = bundle.getInt("avChannel");
            byte data[] = bundle.getByteArray("data");
            int ret = bundle.getInt("ret", -1);
            Boolean listenRet = bundle.getBoolean("listenRet", false);
            St_SInfo stSInfo = new St_SInfo();

            switch (msg.what){
                case 1: // connecting
                    DebugLog.debug("FisheyeLiveViewActivity", "==== CONNECTION_STATE_CONNECTING run ==== ");
                    deinitLiveUI();
                    // Already fully connected: the status text is left unchanged, though the live
                    // UI is still torn down above.
                    if(camera.TK_isSessionConnected() && camera.TK_isChannelConnected( channel)){
                    }else{
                        connectionStatus = getText(R.string.connstus_connecting).toString();
                        if(connectButton != null){
                            connectButton.setText(connectionStatus);
                            connectButton.setBackgroundResource(R.drawable.btn_corners_connecting);
                        }
                        updateConnectionUi(connectionStatus);
                    }
                    break;
                case 2: // connected
                    DebugLog.debug("FisheyeLiveViewActivity", "==== CONNECTION_STATE_CONNECTED run ==== isAutoRunLive = " + NewMultiViewActivity.isLiveViewPending);

                    // Only a reply for this screen's channel, with session and channel both up,
                    // starts the video-mode request and audio setup.
                    if(camera.TK_isSessionConnected () && avChannel == channel && camera.TK_isChannelConnected( channel)) {
                        camera.requestVideoMode(channel);

                        initAudioFormat();

                        connectionStatus = getText(R.string.connstus_connected).toString();
                        if(connectButton != null){
                            connectButton.setText(connectionStatus);
                            connectButton.setBackgroundResource(R.drawable.btn_corners_online);
                        }

                        // The pending flag is consumed once, so a later connected message only
                        // refreshes the status text. The password-change OK button sets it again
                        // to restart live view.
                        if(NewMultiViewActivity.isLiveViewPending) {
                            NewMultiViewActivity.isLiveViewPending = false;
                            connectingOverlay.setVisibility(View.GONE);
                            // Drop any earlier 30-minute task first so only one is ever pending;
                            // 30*60*1000 = 1,800,000 ms.
                            removeThirtyMinCallback();
                            uiHandler.postDelayed(thirtyMinTask,30*60*1000);
                            // Posted with 0 delay so it runs after this message is handled. It
                            // rechecks cancelled in case the screen was left meanwhile.
                            uiHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // A camera still on a weak password is asked to change it first
                                    if(!cancelled && !AppUtils.isAlphanumericMixed(deviceInfo.viewPassword)){
                                        // Saved so a failed password change can put
                                        // pendingPassword back to this value.
                                        currentPassword = deviceInfo.viewPassword;

                                        ConfirmDialog dialogm=new ConfirmDialog(FisheyeLiveViewActivity.this,getString(R.string.txt_modify_camera_password),getString(R.string.txt_modify_camera_password_no),getString(R.string.txt_modify_camera_password_ok));
                                        dialogm.setConfirmListener(FisheyeLiveViewActivity.this);
                                        dialogm.show();
                                    } else{
                                        camera.setNoMonitorFlag(true);
                                        camera.TK_startShowWithYUV( channel,true,true, false);
                                    }
                                }
                            },0);

                        } else {
                            updateConnectionUi(connectionStatus);
                        }

                    } else if(camera.TK_isSessionConnected()) {
                        // Channel not yet up while the session is: channel 0 is started with the
                        // auth-token flag saved for deviceUid2 (default false, passed as 0).
                        String auth_token_key = deviceUid2 + "_auth_token";
                        boolean auth_token_value = (Boolean) SharedPrefs.get(FisheyeLiveViewActivity.this, auth_token_key,
                                Boolean.FALSE);
                        camera.TK_start(0, auth_token_value?1:0);
                    }
                    break;
                // States 3, 4, 6 and 8 are all shown as disconnected.
                case 3:
                    deinitLiveUI();
                    connectionStatus = getText(R.string.connstus_disconnect).toString();
                    if(connectButton != null){
                        connectButton.setText(connectionStatus);
                        connectButton.setBackgroundResource(R.drawable.btn_corners_connecting);
                    }
                    updateConnectionUi(connectionStatus);
                    break;
                case 4:
                    deinitLiveUI();
                    connectionStatus = getText(R.string.connstus_disconnect).toString();
                    if(connectButton != null){
                        connectButton.setText(connectionStatus);
                        connectButton.setBackgroundResource(R.drawable.btn_corners_connecting);
                    }
                    updateConnectionUi(connectionStatus);
                    break;
                // Same teardown as a disconnect, but the button shows the wrong-password status.
                case 5: // wrong password
                    deinitLiveUI();
                    connectionStatus = getText(R.string.connstus_wrong_password).toString();
                    if(connectButton != null){
                        connectButton.setText(connectionStatus);
                        connectButton.setBackgroundResource(R.drawable.btn_corners_connecting);
                    }
                    updateConnectionUi(connectionStatus);
                    break;
                case 6:
                    deinitLiveUI();
                    connectionStatus = getText(R.string.connstus_disconnect).toString();
                    if(connectButton != null){
                        connectButton.setText(connectionStatus);
                        connectButton.setBackgroundResource(R.drawable.btn_corners_connecting);
                    }
                    updateConnectionUi(connectionStatus);
                    break;
                case 8:
                    deinitLiveUI();
                    connectionStatus = getText(R.string.connstus_disconnect).toString();
                    if(connectButton != null){
                        connectButton.setText(connectionStatus);
                        connectButton.setBackgroundResource(R.drawable.btn_corners_connecting);
                    }
                    updateConnectionUi(connectionStatus);
                    break;
                case 801: // IOTYPE_USER_IPCAM_SETSTREAMCTRL_RESP
                    byte[] streamResult = new byte[4];
                    // The result is the first 4 bytes as a little-endian int, so data must hold at
                    // least 4 bytes. Zero means accepted, so the requested mode is highlighted.
                    System.arraycopy(data, 0, streamResult, 0, 4);
                    temp = Packet.byteArrayToInt_Little(streamResult);
                    DebugLog.debug("FisheyeLiveViewActivity", " IOTYPE_USER_IPCAM_SETSTREAMCTRL_RESP ret = " + temp);
                    if (temp == 0) {
                        setQualityHighlight(displayMode);
                    }
                    break;
                case 803: // IOTYPE_USER_IPCAM_GETSTREAMCTRL_RESP
                    // Quality is the single byte at offset 4. It becomes displayMode, which stays
                    // -1 until this reply arrives.
                    int videoQuality = data[4];
                    DebugLog.debug("FisheyeLiveViewActivity", " IOTYPE_USER_IPCAM_GETSTREAMCTRL_RESP videoQuality = " + videoQuality);

                     displayMode = videoQuality;
                     setQualityHighlight(displayMode);
                    break;
                case 819: // IOTYPE_USER_IPCAM_SETPASSWORD_RESP
                    // The timeout and waiting dialog are cleared on any reply, but the result is
                    // only read while a change is awaited.
                    removeDialogTimeoutCallback();
                    dialogLayout.setVisibility(View.GONE);
                    if (awaitingPasswordResult) {
                        byte[] result = new byte[4];
                        System.arraycopy(data, 0, result, 0, 4);
                        int res = Packet.byteArrayToInt_Little(result);

                        DebugLog.debug("FisheyeLiveViewActivity", " IOTYPE_USER_IPCAM_SETPASSWORD_RESP = " + res);
                        if (res == 0) {
                            // Memory and database are updated before reconnecting, because the
                            // reconnect reads deviceInfo.viewPassword.
                            deviceInfo.viewPassword = pendingPassword;

                            DeviceDatabase database = new DeviceDatabase(FisheyeLiveViewActivity.this);
                            database.updatePassword(deviceInfo.uid, pendingPassword);
                            camera.TK_disconnect();

                            // Reconnect the same way the session was opened: with the auth key
                            // only when it is enabled.
                            if (authKeyEnabled) {
                                camera.TK_connect(deviceInfo.uid
                                        , deviceInfo.viewAccount, deviceInfo.viewPassword
                                        , authKeyValue);
                            } else {
                                camera.TK_connect(deviceInfo.uid
                                        , deviceInfo.viewAccount, deviceInfo.viewPassword);

                            }
                            MessageDialog dialog = new MessageDialog(FisheyeLiveViewActivity.this, getString(R.string.txt_Change_Password_Success), getString(R.string.ok), false);
                            dialog.show();
                            Button btnOk = (Button) dialog.findViewById(R.id.btn_dialog_ok);
                            btnOk.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    NewMultiViewActivity.isLiveViewPending = true;
                                    DebugLog.debug("FisheyeLiveViewActivity", "btnOk.setOnClickListener-----> isAutoRunLive = " + NewMultiViewActivity.isLiveViewPending);
                                    connectingOverlay.performClick();
                                }
                            });
                        } else {
                            // On a nonzero result the pending password is reset to the one still
                            // on the camera.
                            pendingPassword = currentPassword;
                            showMessageDialog(getString(R.string.tips_new_passwords_do_not_match), getString(R.string.ok));
                        }
                    }
                    break;
                case 881: // set video mode response
                    // A zero status byte at offset 4 means the mode was set. The mode is then
                    // requested again so the 883 reply carries the applied value.
                    if(data[4] == 0 && camera != null){
                        camera.requestVideoMode(channel);
                        Log.i("FisheyeLiveViewActivity","设置视频模式成功，准备获取");
                    }

                    break;
                case 883: // get video mode response
                    // Flip is only enabled once a mode reply has arrived.
                    flipEnabled = true;
                    displayMode2 = data[4];
                    Log.i("FisheyeLiveViewActivity","获取视频模式："+displayMode2);
                    break;
                case 1089:
                    Packet.byteArrayToInt_Little(data, 0);
                    break;
                case 1091:
                    Packet.byteArrayToInt_Little(data, 0);
                    Packet.byteArrayToInt_Little(data, 4);
                    break;
                case 95:
                    // The in/out counters are only shown when debug output is on.
                    if (DebugLog.enabled) {
                        if (localAddrText != null) {
                            localAddrText.setText(String.valueOf(camera.videoInCount) + "," + String.valueOf(camera.videoOutCount) + "  ");
                        }
                        if (cmdInfoText != null) {
                            cmdInfoText.setText(String.valueOf(camera.audioInCount) + "," + String.valueOf(camera.audioOutCount) + "  ");
                        }
                    }
                    break;
                case 96:
                    DebugLog.debug("FisheyeLiveViewActivity", "==== START_LISTEN_RET run ==== starListenRet = " + listenRet);
                    break;
                case 97:
                    DebugLog.debug("FisheyeLiveViewActivity", "==== START_CHANNEL_RET run ==== starChannelRet = " + ret);
                    // The loading bar is hidden whatever the ret value is; ret defaults to -1 when
                    // absent.
                    loadingBar.setVisibility(View.GONE);
                    break;
                case 98: // snapshot saved
                    snapshotTip.setText(getText(R.string.tips_snapshot_ok));
                    snapshotTip.setVisibility(View.VISIBLE);
                    // Removing the old hide task first lets repeated snapshots restart the full
                    // 2000 ms.
                    removeHideTipCallback();
                    uiHandler.postDelayed(hideTipTask, 2000);
                    break;
                case 99:
                    DebugLog.debug("FisheyeLiveViewActivity", "\n==== txtResolution : "+ videoWidth + "x" + videoHeight
                            + "\n==== AudioInputCodecId audioformat : " + String.format("AIN : 0x%02X", camera.TK_getAudioInputCodecId(channel))
                            + "\n==== AudioOutputCodecId " + String.format("AOUT : 0x%02X", camera.TK_getAudioOutputCodecId(channel))
                            + "\n==== VideoCodecId run ==== " + String.format("VOUT : 0x%02X", camera.TK_getVideoCodecId(channel)));

                    if (DebugLog.enabled) {
                        // Fills stSInfo, which is empty when created, so Mode and NatType below
                        // reflect the current session.
                        IOTCAPIs.IOTC_Session_Check(camera.getMSID(), stSInfo);
                        errorText.setVisibility(View.GONE);
                        bottomBar.setVisibility(View.VISIBLE);
                        if(controlsEnabled && fpsText != null){
                            setQualityLevelText(fpsText);
                        }

                        if (frameRateText != null) {
                            frameRateText.setText(String.valueOf(frameRate) + "  ");
                        }
                        if (bitRateText != null) {
                            // The value is shown as is with a Kbps suffix, so bitrate is expected
                            // to hold kilobits per second.
                            bitRateText.setText(String.valueOf(bitrate) + "Kbps");
                        }
                        if (onlineCountText != null) {
                            onlineCountText.setText(String.valueOf(frameCount) + "  ");
                        }
                        if (localAddrText != null) {
                            localAddrText.setText(String.valueOf(camera.videoInCount) + "," + String.valueOf(camera.videoOutCount) + "  ");
                        }
                        if (cmdInfoText != null) {
                            cmdInfoText.setText(String.valueOf(camera.audioInCount) + "," + String.valueOf(camera.audioOutCount) + "  ");
                        }
                        if (channelText != null) {
                            channelText.setText(String.valueOf(lastFrameCount) + "  ");
                        }
                        if (audioFpsText != null) {
                            audioFpsText.setText(String.valueOf(audioFps) + "  ");
                        }
                        if (connInfoText != null) {
                            connInfoText.setText(getConnModeText(camera != null ? stSInfo.Mode : -1) + " C: " + IOTCAPIs.IOTC_Get_Nat_Type()+ ", D: " + stSInfo.NatType + ",R"+camera.getbResend()+"   ");
                        }
                        if (codecText != null) {
                            codecText.setText(NewMultiViewActivity.isCodecUnavailable ?" SW":" HW");
                        }
                    } else {
                        errorText.setVisibility(View.VISIBLE);
                        bottomBar.setVisibility(View.GONE);
                        if(controlsEnabled && errorText != null){
                            setQualityLevelText(errorText);
                        }
                    }
                    break;
            }
        }
    };



}
