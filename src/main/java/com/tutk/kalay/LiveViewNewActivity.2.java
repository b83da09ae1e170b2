package com.tutk.kalay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.clarecontrols.clarevisionplustutk.R;
import com.melvirex.PushManager;
import com.tutk.IOTC.St_SInfo;
import com.tutk.IOTC.VideoMonitor;
import com.tutk.IOTC.camera.InterfaceCtrl;
import com.tutk.kalay.camera.CameraDevice;
import com.tutk.kalay.util.AnimationHelper;
import com.tutk.kalay.util.StoragePathUtils;
import com.tutk.kalay.util.TaskExecutor;
import com.tutk.kalay.view.ConfirmDialog;
import com.tutk.kalay.view.MessageDialog;
import java.util.concurrent.ScheduledFuture;

/**
 * This is the single-channel live view screen. clickListener handles connect or reconnect, talk,
 * listen, snapshot, local recording, QVGA mode, stream size, image flip, rename and navigation to
 * edit and events.
 */
public class LiveViewNewActivity extends Activity implements ConfirmDialog.ConfirmDialogListener, View.OnTouchListener {
    private CameraDevice camera = null;
    private DeviceInfo deviceInfo = null;
    private VideoMonitor videoMonitor = null;

    Handler uiHandler = null;
    private Handler delayHandler = null;

    private ImageButton soundButton;
    private ImageButton recordButton;
    private ImageButton snapshotButton;
    private ImageButton landSoundButton;
    private ImageButton landRecordButton;
    private ImageButton landSnapshotButton;
    private ImageButton landCallButton;
    private ImageButton callButton;
    private ImageButton qvgaButton;
    private ImageButton landQvgaButton;
    private ImageButton extraImageButton;
    private Button btnMediumQuality;
    private Button connectButton;

    private TextView titleText;

    private RelativeLayout bottomBar2;
    private RelativeLayout topBar;
    private ProgressBar progressBar;
    private RelativeLayout loadingLayout;
    private Context activityContext;
    private boolean autoConnect = false;
    private boolean talking = false;
    private boolean recording = false;
    private boolean isQvgaMode = false;
    private boolean isSnapping = false;
    private boolean finishAfterSnapshot = false;
    private boolean authKeyEnabled;//AuthKey 参数启用
    private String authKeyValue;//AuthKey参数
    private String deviceUid;
    private String deviceName;
    /**
     * 连接状态
     */
    private String connectionStatus = "";
    /**
     * 截图保存路径
     */
    private String pendingUid = null;
    /**
     * 录像保存路径
     */
    private String pendingPassword = null;
    /**
     * 控制面板显示控制
     */
    private boolean barsHidden = false;//是否隐藏伸缩条跟标题栏
    private int videoWidth;
    private int videoHeight;
    private int orientationMode;//画面翻转模式
    /**
     * -1 until one of the size buttons sets 1, 3 or 5.
     */
    private int displayMode = -1;
    private AnimationDrawable loadingAnimation2;

    private String cameraPassword = "";
    private RelativeLayout bottomBar;
    private ImageView coverImage;
    private int deviceIndex = 0;
    private boolean isHeld = false;
    private int channel = 0;
    private TaskExecutor playerController;

    private ImageView bgImageCenter;
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.rl_online:
                    if (connectButton != null) {
                        // Status is compared with localized resource strings, so connectionStatus
                        // must be set from the same R.string values or no branch will match. Taps
                        // while connecting are ignored.
                        if (getText(R.string.connstus_connecting).toString().equals(connectionStatus)) {
                            //正在连接
                            return;
                        }
                        // When connected, a tap restarts the view. The monitor is detached first
                        // so it is not attached twice when it is reattached after startShow.
                        if (getText(R.string.connstus_connected).toString().equals(connectionStatus)) {
                            if (videoMonitor != null) {
                                videoMonitor.TK_deattachCamera();
                            }
                            cancelViewTimeout();
                            // 1800000 ms is 30 minutes before idleRunnable runs. cancelViewTimeout
                            // is called just before so repeated taps are meant to re-arm the timer
                            // rather than add to it.
                            uiHandler.postDelayed(idleRunnable, 1800000);
                            Log.i("LiveViewNewActivity", "--设置观看超时-1--");
                            //密码需为字母数字组合或包含特殊字符，且长度在8~20之间，否则提示修改密码
                            if (!AppUtils.isAlphanumericMixed(deviceInfo.viewPassword) && !AppUtils.containsSpecialChar(deviceInfo.viewPassword)
                                    || deviceInfo.viewPassword.length() < 8 || deviceInfo.viewPassword.length() > 20) {
                                // The stream is left stopped: isPaused stays true and the method
                                // returns before startShow, so video resumes only after the
                                // password is changed.
                                cameraPassword = deviceInfo.viewPassword;
                                isPaused = true;
                                MessageDialog m = new MessageDialog(LiveViewNewActivity.this, getText(R.string.txt_modify_camera_password).toString(),getText(R.string.txt_modify_camera_password_ok).toString(),false);
                                m.setCallback(new MessageDialog.DialogCallback() {
                                    @Override
                                    public void onConfirm() {
                                        showChangePasswordDialog();
                                    }
                                });
                                m.show();
                                return;
                            }

                            coverImage.setVisibility(View.VISIBLE);
                            isPaused = false;
                            AnimationHelper.startAnimation(loadingAnimation2);
                            loadingLayout.setVisibility(View.VISIBLE);
                            bgImageCenter.setVisibility(View.GONE);

                            // The render call depends on permission state. Granted uses RGB
                            // output. Asked but not granted uses YUV. Never asked uses the plain
                            // startShow. All three pass the shared soft-decode flag.
                            if (isPermissionGranted) {
                                camera.TK_startShowWithRGB(channel, true, NewMultiViewActivity.isSoftDecode, false);
                            }else {
                                if (isPermissionAsked) {
                                    camera.TK_startShowWithYUV(channel, true, NewMultiViewActivity.isSoftDecode, false);
                                }else {
                                    camera.TK_startShow(channel, true, NewMultiViewActivity.isSoftDecode, false);
                                }
                            }
                            videoMonitor.TK_attachCamera(camera, channel);
                        } else if (getText(R.string.connstus_wrong_password).toString().equals(connectionStatus)) {
                            //密码错误

                            final AlertDialog dlg = new AlertDialog.Builder(new ContextThemeWrapper(LiveViewNewActivity.this, R.style.HoloAlertDialog)).create();
                            dlg.setIcon(android.R.drawable.ic_menu_more);
                            LayoutInflater inflater = dlg.getLayoutInflater();
                            View modfiypasswordView = inflater.inflate(R.layout.modify_dev_password, null);
                            dlg.setView(modfiypasswordView);
                            TextView txt_titiletip = (TextView) modfiypasswordView.findViewById(R.id.txt_titiletip);
                            txt_titiletip.setText(getText(R.string.txt_input_password));
                            final EditText edtText = (EditText) modfiypasswordView.findViewById(R.id.edtText);
                            Button btnOK = (Button) modfiypasswordView.findViewById(R.id.btnOK);
                            Button btnCancel = (Button) modfiypasswordView.findViewById(R.id.btnCancel);

                            btnOK.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    String newPassword = edtText.getText().toString();
                                    // An empty password only shows a toast; the dialog stays open
                                    // for another try.
                                    if (TextUtils.isEmpty(newPassword)) {
                                        Toast.makeText(LiveViewNewActivity.this, getString(R.string.txt_input_password), Toast.LENGTH_SHORT).show();
                                    } else {
                                        //修改数据库内容
                                        deviceInfo.viewPassword = newPassword;
                                        // The new password is stored before reconnecting, so a
                                        // failed connect still leaves the typed value saved. The
                                        // two "" arguments are written as empty strings each time.
                                        DeviceDatabase db = new DeviceDatabase(LiveViewNewActivity.this);
                                        db.updateDeviceInfo(deviceInfo.dbId, deviceInfo.uid,
                                                deviceInfo.nickName, "", "",
                                                deviceInfo.viewAccount, deviceInfo.viewPassword, deviceInfo.eventNotification, deviceInfo.channelIndex);

                                        //用新密码重新连接
                                        camera.TK_disconnect();
                                        if (authKeyEnabled) {
                                            camera.TK_connect(deviceInfo.uid, deviceInfo.viewAccount, deviceInfo.viewPassword, authKeyValue);
                                        } else {
                                            camera.TK_connect(deviceInfo.uid, deviceInfo.viewAccount, deviceInfo.viewPassword);
                                        }
                                        dlg.dismiss();
                                    }
                                }
                            });

                            btnCancel.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    dlg.dismiss();
                                }
                            });
                            dlg.show();
                        } else {
                            // For any other status (for example disconnected), the old session is
                            // dropped and the monitor detached before reconnecting.
                            if (camera != null) {
                                camera.TK_disconnect();

                                if (videoMonitor != null) {
                                    videoMonitor.TK_deattachCamera();
                                }
                                if (authKeyEnabled) {
                                    camera.TK_connect(deviceInfo.uid, deviceInfo.viewAccount, deviceInfo.viewPassword, authKeyValue);
                                } else {
                                    camera.TK_connect(deviceInfo.uid, deviceInfo.viewAccount, deviceInfo.viewPassword);
                                }
                            }
                        }

                    }
                    break;
                case R.id.btn_speaker:
                case R.id.btnSpeaker://说话
                    // 如果是6.0以及以上，需要检查录音权限
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                        if (!AppUtils.checkRecordPermission(LiveViewNewActivity.this)){
                            Toast.makeText(LiveViewNewActivity.this,getString(R.string.txt_permission),Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    //进度条归位
                    resetVideoState();

                    if (talking) {
                        progressBar.setVisibility(View.GONE);
                        // In audioMode 0, listening and talking are not kept on together, so
                        // ending talk also ends listening and clears autoConnect.
                        if (deviceInfo.audioMode == 0) {
                            autoConnect = false;
                            camera.TK_stopSoundToPhone(channel);
                        }
                        talking = false;
                        isSnapping = false;
                        camera.TK_stopSoundToDevice(channel);
                        landCallButton.setBackgroundResource(R.drawable.btn_land_call_on_switch);
                        callButton.setBackgroundResource(R.drawable.btn_call_on_switch);
                        landCallButton.setEnabled(true);
                        callButton.setEnabled(true);
                    } else {
                        if (AppUtils.canRecordAudio(activityContext)) {
                            if (deviceInfo.audioMode == 0) {
                                //先停止监听
                                autoConnect = false;
                                camera.TK_stopSoundToPhone(channel);
                                cancelListenTask();
                                landCallButton.setEnabled(true);
                                soundButton.setEnabled(true);
                                landSoundButton.setBackgroundResource(R.drawable.btn_land_sound_switch);
                                soundButton.setBackgroundResource(R.drawable.btn_tb_sound_switch);
                            }
                            talking = true;
                            // The outgoing audio is stopped before it is started, so a session
                            // still running is replaced rather than doubled.
                            camera.TK_stopSoundToDevice(channel);
                            camera.TK_startSoundToDevice(channel);
                            // talking was just set true, so these always pick the talking
                            // drawables.
                            callButton.setBackgroundResource(talking ? R.drawable.btn_lv_talking_h : R.drawable.btn_call_on_switch);
                            landCallButton.setBackgroundResource(talking ? R.drawable.btn_lv_talking_s_h : R.drawable.btn_land_call_on_switch);
                        } else {
                            Toast.makeText(LiveViewNewActivity.this, getText(R.string.txt_permission), Toast.LENGTH_SHORT).show();
                        }
                    }

                    break;
                case R.id.btn_sound:
                case R.id.btnSound://音频
                    //进度条归位
                    resetVideoState();

                    // This is the listen toggle. In audioMode 0, turning listening on first stops
                    // talk and resets the call buttons, matching the talk toggle's rule.
                    if (autoConnect) {
                        //停止监听
                        camera.TK_stopSoundToPhone(channel);
                        autoConnect = false;
                        if (deviceInfo.audioMode == 0) {
                            camera.TK_stopSoundToDevice(channel);
                            talking = false;
                        }
                        landSoundButton.setBackgroundResource(R.drawable.btn_land_sound_switch);
                        soundButton.setBackgroundResource(R.drawable.btn_tb_sound_switch);
                    } else {
                        if (deviceInfo.audioMode == 0) {
                            //停止对讲
                            talking = false;
                            camera.TK_stopSoundToDevice(channel);
                            callButton.setBackgroundResource(talking ? R.drawable.btn_lv_talking_h : R.drawable.btn_call_on_switch);
                            landCallButton.setBackgroundResource(talking ? R.drawable.btn_lv_talking_s_h : R.drawable.btn_land_call_on_switch);
                        }
                        autoConnect = true;
                        enableSoundToPhone(camera, channel, autoConnect);
                    }
                    break;
                case R.id.btnFullScreen:
                    Log.d("LiveViewNewActivity", "---btnFullScreen---");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Landscape is requested only if it is not already set, avoiding a
                            // redundant orientation request.
                            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                            }
                        }
                    });
                    break;
                case R.id.btnMAX:
                    //视频播放尺寸修改
                    isHeld = true;
                    camera.TK_stopSoundToPhone(channel);
                    // The size buttons use displayMode 1, 3 and 5 for MAX, MID and MIN. Listening
                    // is stopped and isHeld is set before the stream is reset.
                    displayMode = 1;
                    resetStream(displayMode);
                    //进度条归位
                    resetVideoState();
                    break;
                case R.id.btnMID:
                    //视频播放尺寸修改
                    isHeld = true;
                    camera.TK_stopSoundToPhone(channel);
                    displayMode = 3;
                    resetStream(displayMode);
                    //进度条归位
                    resetVideoState();
                    break;
                case R.id.btnMIN:
                    //视频播放尺寸修改
                    isHeld = true;
                    camera.TK_stopSoundToPhone(channel);
                    displayMode = 5;
                    resetStream(displayMode);
                    //进度条归位
                    resetVideoState();
                    break;
                case R.id.bar_right_imgBtn://右上角图标
                    //编辑按钮
                    Bundle bundle = new Bundle();
                    bundle.putString("dev_uid", deviceInfo.uid);//设备uid
                    bundle.putString("dev_uuid", deviceInfo.uuid);//设备uuid
                    bundle.putString("dev_nickname", deviceInfo.nickName);//设备名字
                    bundle.putString("conn_status", deviceInfo.status);//连接状态
                    bundle.putString("view_acc", deviceInfo.viewAccount);
                    bundle.putString("view_pwd", deviceInfo.viewPassword);
                    bundle.putInt("camera_channel", deviceInfo.channelIndex);
                    Intent intent = new Intent();
                    intent.putExtras(bundle);
                    intent.setClass(LiveViewNewActivity.this, EditDeviceActivity.class);
                    // Request code 2 identifies the edit screen's result. Its conn_status comes
                    // from deviceInfo.status.
                    startActivityForResult(intent, 2);
                    break;
                case R.id.button_QVGA://视频质量-右侧
                case R.id.buttonQVGA://视频质量-底部
                    if (isQvgaMode) {
                        //进度条归位
                        resetVideoState();

                        landQvgaButton.setBackgroundResource(R.drawable.btn_land_qvga_switch);
                        qvgaButton.setBackgroundResource(R.drawable.btn_qvga_switch);
                        isQvgaMode = false;

                        // Leaving QVGA mode cancels the pending delayed task so it cannot run
                        // after the mode is off.
                        cancelQvgaTask();
                    } else {
                        // When audioEnabled, both bars are hidden with their slide animations
                        // before the control panel is shown.
                        if (audioEnabled) {
                            barsHidden = false;
                            if (bottomBar2 != null) {
                                bottomBar2.startAnimation(AnimationUtils.loadAnimation(LiveViewNewActivity.this, R.anim.bottombar_slide_hide));
                                bottomBar2.setVisibility(View.INVISIBLE);
                            }

                            if (topBar != null) {
                                topBar.startAnimation(AnimationUtils.loadAnimation(LiveViewNewActivity.this, R.anim.topbar_slide_hide));
                                topBar.setVisibility(View.GONE);
                            }
                        }
                        //进度条归位
                        resetVideoState();
                        showControlPanel();

                        landQvgaButton.setBackgroundResource(R.drawable.btn_lv_qvga_h);
                        qvgaButton.setBackgroundResource(R.drawable.btn_lv_qvga_h);
                        isQvgaMode = true;
                        //2s后执行qvgaRunnable
                        cancelQvgaTask();
                        qvgaTask = TaskExecutor.schedule(qvgaRunnable, 2000L);
                    }
                    break;
                case R.id.tvTitle:
                case R.id.bar_text:
                    // 变更设备名称
                    if (deviceInfo != null) {

                        final AlertDialog dlg = new AlertDialog.Builder(new ContextThemeWrapper(LiveViewNewActivity.this, R.style.HoloAlertDialog)).create();
                        dlg.setIcon(android.R.drawable.ic_menu_more);
                        LayoutInflater inflater = dlg.getLayoutInflater();
                        View view = inflater.inflate(R.layout.modify_dev_name, null);
                        dlg.setView(view);
                        TextView txt_titiletip = (TextView) view.findViewById(R.id.txt_titiletip);
                        txt_titiletip.setText(getText(R.string.txtName));
                        final EditText edtText = (EditText) view.findViewById(R.id.edtText);
                        Button btnOK = (Button) view.findViewById(R.id.btnOK);
                        Button btnCancel = (Button) view.findViewById(R.id.btnCancel);

                        btnOK.setOnClickListener(new android.view.View.OnClickListener() {
                            public void onClick(View v) {
                                String tmpDevName = edtText.getText().toString();
                                // An empty name is rejected with a tip dialog and nothing is
                                // saved.
                                if (tmpDevName.length() == 0) {
                                    showTipDialog(getString(R.string.tips_all_field_can_not_empty), getString(R.string.ok));
                                    // set edittext focused
                                    if (!edtText.isFocused()) {
                                        edtText.requestFocus();
                                        dlg.dismiss();
                                    }
                                    return;
                                }

                                boolean DevNameExisted = false;

                                // Names are compared ignoring case against every known device, so
                                // "Cam1" and "cam1" count as the same name and the rename is
                                // refused.
                                for(DeviceInfo device: InitCamActivity.deviceInfos)
                                {
                                    if(tmpDevName.equalsIgnoreCase(device.nickName))
                                    {
                                        DevNameExisted = true;
                                        break;
                                    }
                                }
                                if(DevNameExisted)
                                {
                                    Toast.makeText(LiveViewNewActivity.this, getText(R.string.txt_add_camera_name_already_exists), Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                // The database and push name are touched only when the name really
                                // changed, ignoring case.
                                if (!tmpDevName.equalsIgnoreCase(deviceInfo.nickName)) {
                                    titleText.setText(tmpDevName);
                                    deviceInfo.nickName = tmpDevName;
                                    // 更新数据库
                                    DeviceDatabase db = new DeviceDatabase(LiveViewNewActivity.this);
                                    db.updateDeviceInfo(deviceInfo.dbId, deviceInfo.uid,
                                            deviceInfo.nickName, "", "",
                                            deviceInfo.viewAccount, deviceInfo.viewPassword, deviceInfo.eventNotification, deviceInfo.channelIndex);
                                    // Only devices with pushFlag 1 have the new name forwarded to
                                    // the push service.
                                    if (deviceInfo.pushFlag == 1) {
                                        PushManager.updateDeviceName(deviceInfo.uid, deviceInfo.nickName);
                                    }
                                }
                                dlg.dismiss();
                            }
                        });

                        btnCancel.setOnClickListener(new android.view.View.OnClickListener() {
                            public void onClick(View v) {
                                dlg.dismiss();
                            }
                        });
                        dlg.show();
                    }
                    break;
                case R.id.button_snapshot://截图-右侧图标
                case R.id.buttonSnapshot://截图
                    // 如果是6.0以及以上，需要检查存储权限
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!AppUtils.checkStoragePermission(LiveViewNewActivity.this)) {
                            Toast.makeText(LiveViewNewActivity.this, getString(R.string.txt_permission), Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }

                    //进度条归位
                    resetVideoState();
                    if (isSdCardMounted()) {
                        // finishAfterSnapshot is cleared so completing this snapshot does not
                        // close the screen. pendingUid holds the snapshot file path.
                        finishAfterSnapshot = false;
                        pendingUid = StoragePathUtils.getSnapshotFilePath(deviceUid, channel);
                        if (null != camera) {
                            // The listener is set before the snapshot is requested so that the
                            // completion callback reaches snapshotListener.
                            camera.TK_setCameraListener(snapshotListener);
                            camera.TK_setSnapshot(channel, pendingUid);
                        }

                    }
                    break;
                case R.id.button_recording://本地录像-右侧图标
                case R.id.buttonRecording://本地录像
                    // 如果是6.0以及以上，需要检查存储权限
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!AppUtils.checkStoragePermission(LiveViewNewActivity.this)) {
                            Toast.makeText(LiveViewNewActivity.this, getString(R.string.txt_permission), Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }

                    //进度条归位
                    resetVideoState();
                    if (recording) {
                        stopRecording();
                    } else {
                        //可用存储空间 >300 才能录像
                        if (getAvailableStorageMb() > 300) {
                            progressBar.setVisibility(View.VISIBLE);

                            // Recording is allowed only for codec ids 76 and 78 to 82. Any other
                            // id hides the progress bar and shows a format toast.
                            if (camera.TK_getVideoCodecId(channel) == 78
                                    || camera.TK_getVideoCodecId(channel) == 80
                                    || camera.TK_getVideoCodecId(channel) == 79
                                    || camera.TK_getVideoCodecId(channel) == 76
                                    || camera.TK_getVideoCodecId(channel) == 81
                                    || camera.TK_getVideoCodecId(channel) == 82) {
                                snapshotButton.setEnabled(false);
                                qvgaButton.setEnabled(false);
                                recording = true;
                                // Audio to the phone is started for the recording, using the
                                // current listen flag.
                                camera.TK_startSoundToPhone(channel, autoConnect);
                                landRecordButton.setBackgroundResource(R.drawable.btn_lv_record_stop);
                                landSnapshotButton.setEnabled(false);
                                landQvgaButton.setEnabled(false);
                                //开启录制
                                recordButton.setBackgroundResource(R.drawable.btn_lv_record_stop);
                                //录像保存路径
                                pendingPassword = StoragePathUtils.getRecordFilePath(deviceUid, channel);
                                // Recording starts on playerController rather than the UI thread.
                                // Only on success is the camera listener cleared and message 0
                                // sent to delayHandler. On failure the buttons stay in their
                                // recording state.
                                playerController.submit(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (camera != null) {
                                            // pendingPassword holds the record file path set just
                                            // above. idleTimeoutMs, 180000 ms, is passed as the
                                            // last argument.
                                            if (camera.TK_startRecordingForChannel(pendingPassword, true, 0, idleTimeoutMs)) {
                                                camera.TK_setCameraListener(null);
                                                delayHandler.sendEmptyMessage(0);
                                                Log.i("LocalRecording", "---开启录像成功---");
                                            }
                                        }
                                    }
                                });

                            } else {
                                progressBar.setVisibility(View.GONE);//加载进度
                                //仅支持特定编码格式录像
                                Toast.makeText(activityContext, R.string.recording_tips_format, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            //剩余存储空间不够
                            Toast.makeText(activityContext, R.string.recording_tips_size, Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;

                case R.id.button_vertical:
                case R.id.buttonVertical:
                    if (camera != null) {
                        // Both flip buttons treat the mode as two independent bits: vertical
                        // toggles 0<->1 and 2<->3, which equals o ^ 1, and horizontal toggles
                        // 0<->2 and 1<->3, which equals o ^ 2. For example, mode 1 becomes 0
                        // vertically and 3 horizontally. Any value outside 0..3 falls back to 0.
                        // orientationMode itself is not changed here; only the camera is told the
                        // new mode.
                        int o = orientationMode;
                        switch (o) {
                            case 0://正常
                                o = 1;
                                break;
                            case 1:
                                o = 0;
                                break;
                            case 2:
                                o = 3;
                                break;
                            case 3:
                                o = 2;
                                break;
                            default:
                                o = 0;
                                break;
                        }
                        Log.i("LiveViewNewActivity", "设置模式-上下：" + o);
                        camera.setVideoMode(channel, (byte) o);
                    }
                    break;
                case R.id.button_horizontal:
                case R.id.buttonHorizontal:
                    if (camera != null) {
                        // This is the same table as the vertical button but on the other bit: 0
                        // becomes 2, 1 becomes 3, and back again. Unknown values reset to 0.
                        int o = orientationMode;
                        switch (o) {
                            case 0:
                                o = 2;
                                break;
                            case 1:
                                o = 3;
                                break;
                            case 2:
                                o = 0;
                                break;
                            case 3:
                                o = 1;
                                break;
                            default:
                                o = 0;
                                break;
                        }
                        Log.i("LiveViewNewActivity", "设置模式-左右：" + o);
                        camera.setVideoMode(channel, (byte) o);
                    }
                    break;
                case R.id.btn_ptz://云台控制
                case R.id.btn_lv_ptz:
                    togglePtzPanel();
                    break;
                case R.id.layout_update_ota:
                    startUpgrade();
                    break;
                case R.id.btn_eventlist://事件列表
                    Bundle bundle2 = new Bundle();
                    bundle2.putString("dev_uid", deviceInfo.uid);//设备uid
                    bundle2.putString("dev_uuid", deviceInfo.uuid);//设备uuid
                    bundle2.putString("dev_nickname", deviceInfo.nickName);//设备名字
                    // Unlike the edit screen, this passes the live connectionStatus and always
                    // channel 0. Request code 3 identifies the event list result.
                    bundle2.putString("conn_status", connectionStatus);//连接状态
                    bundle2.putString("view_acc", deviceInfo.viewAccount);
                    bundle2.putString("view_pwd", deviceInfo.viewPassword);
                    bundle2.putInt("camera_channel", 0);
                    Intent intent2 = new Intent();
                    intent2.putExtras(bundle2);
                    intent2.setClass(LiveViewNewActivity.this, EventListNewActivity.class);

                    startActivityForResult(intent2, 3);
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * These two flags choose the render path when the view is restarted from the connect button:
     * RGB, YUV or plain.
     */
    private boolean isPermissionAsked = false;
    private boolean isPermissionGranted = false;

    /**
     * This restarts the video on the current channel, then reattaches the monitor only if one
     * exists.
     */
    private Runnable restartShowRunnable = new Runnable() {
        @Override
        public void run() {
            if (NewMultiViewActivity.isSoftDecode) {
                camera.TK_startShow(channel, true, NewMultiViewActivity.isSoftDecode, false);
            } else {
                camera.TK_startShow(channel, true, NewMultiViewActivity.isSoftDecode, false);
            }
            if (videoMonitor != null) {
                videoMonitor.TK_attachCamera(camera, channel);
            }
        }
    };

    /**
     * Snapshot completion copies the file into the album. Message 98 goes to uiHandler only when
     * that copy succeeds; on failure nothing is posted.
     */
    private InterfaceCtrl.SimpleCameraListener snapshotListener = new InterfaceCtrl.SimpleCameraListener() {

        @Override
        public void OnSnapshotComplete() {
            Log.i("LiveViewNewActivity", "  OnSnapshotComplete-----");
            if (StoragePathUtils.saveImageToAlbum(deviceUid, pendingUid)) {
                //截图保存成功
                Message message = uiHandler.obtainMessage();
                message.what = 98;
                uiHandler.sendMessage(message);
            }
        }
    };
    private St_SInfo sessionInfo = null;
    /**
     * 180000 ms, or 3 minutes, is the value given when recording starts.
     */
    private long idleTimeoutMs = 180000L;
    private boolean isPaused = false;
    private boolean audioEnabled = false;
    private boolean channelStarted = false;
    /**
     * This holds the delayed QVGA task so that a later tap can cancel it.
     */
    private ScheduledFuture qvgaTask = null;
}
