package com.tutk.kalay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.clarecontrols.clarevisionplustutk.R;
import com.tutk.IOTC.CameraListener;
import com.tutk.IOTC.MediaCodecListener;
import com.tutk.IOTC.MonitorClickListener;
import com.tutk.kalay.camera.CameraDevice;
import com.tutk.kalay.util.TaskExecutor;
import com.tutk.kalay.view.ConfirmDialog;

import java.io.File;

/**
 * Live view screen for a fisheye camera. It handles recording, snapshots, QVGA, two-way audio,
 * display and split modes, rename, reconnect and full screen, all from one click listener.
 */
public class FisheyeLiveViewActivity extends Activity
        implements MediaCodecListener, MonitorClickListener, CameraListener, ConfirmDialog.ConfirmDialogListener, ActivityCallbacks {
    private ImageButton soundButton;
    private ImageButton speakerButton;
    private ImageButton recordButton;
    private ImageButton snapshotButton;
    private ImageButton qvgaButton;
    private RelativeLayout connectingOverlay;
    private boolean authKeyEnabled;
    private ImageView previewImage;
    private String authKeyValue;
    private TaskExecutor playbackController;
    private Button connectButton;
    private String deviceUid2;
    private String deviceUid;
    private RelativeLayout topBar;
    private RelativeLayout bottomLayout;
    private ProgressBar loadingBar;
    private ProgressBar progressBar;
    private boolean controlsLocked;
    private RelativeLayout bottomLayout2;
    private TextView statusText;
    private Context appContext;
    private CameraDevice camera = null;
    private DeviceInfo deviceInfo = null;
    private int channel = 0;
    private int channel1 = 0;
    private boolean soundOn = false;
    private boolean talkingToDevice = false;
    private boolean recording = false;
    private boolean channelReady = false;
    private boolean deviceTalkEnabled = false;
    private String connectionStatus = "";
    private String snapshotPath = null;
    private boolean snapshotPending = false;
    /**
     * -1 until one of the MIN, MID or MAX buttons picks 5, 3 or 1.
     */
    private int displayMode = -1;
    private String currentPassword = "";
    private Handler uiHandler = null;
    private Handler recordHandler = null;
    /**
     * Current split mode, read by the vertical and horizontal toggles to choose the next mode.
     */
    private int displayMode2 = 0;
    private boolean cancelled = false;

    /**
     * Dispatches on view id. Most branches use camera and deviceInfo without a null check; only
     * the split toggles, the reconnect branch and the rename branch check.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.button_recording) {
                // On API 23 and above, the tap is dropped until storage permission is granted.
                if (Build.VERSION.SDK_INT >= 23 && !AppUtils.checkStoragePermission(FisheyeLiveViewActivity.this)) {
                    return;
                }
                // Most branches call resetQvgaUi first, so any action closes the QVGA panel.
                resetQvgaUi();
                if (recording) {
                    endRecording();
                } else if (getAvailableStorageMb() > 300) {
                    loadingBar.setVisibility(View.VISIBLE);
                    // Recording is allowed only for these six codec ids. Any other id hides the
                    // loading bar again and shows the format toast.
                    if (camera.TK_getVideoCodecId(channel) != 0x4e
                            && camera.TK_getVideoCodecId(channel) != 0x50
                            && camera.TK_getVideoCodecId(channel) != 0x4f
                            && camera.TK_getVideoCodecId(channel) != 0x4c
                            && camera.TK_getVideoCodecId(channel) != 0x51
                            && camera.TK_getVideoCodecId(channel) != 0x52) {
                        loadingBar.setVisibility(View.GONE);
                        Toast.makeText(appContext, R.string.recording_tips_format,
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The recording flag is set here, before the background start has run, so a
                    // second tap goes to endRecording even if the start has not yet succeeded.
                    snapshotButton.setEnabled(false);
                    qvgaButton.setEnabled(false);
                    recording = true;
                    camera.TK_startSoundToPhone(channel, soundOn);
                    recordButton.setBackgroundResource(R.drawable.btn_lv_record_stop);
                    // Recordings go under Record/<uid>/CH<n>, where n is channel + 1, so channel 0
                    // is stored in CH1.
                    File recordDir = new File(Environment.getExternalStorageDirectory()
                            .getAbsolutePath()
                            + "/Record/");
                    File uidDir = new File(recordDir.getAbsolutePath()
                            + File.separator
                            + deviceUid2);
                    File chDir = new File(uidDir.getAbsolutePath()
                            + File.separator
                            + "CH"
                            + (channel + 1));
                    // mkdir creates only the last path element, so the three levels must be
                    // created parent first. A failed mkdir returns false or throws, and either
                    // outcome is ignored here.
                    if (!recordDir.exists()) {
                        try {
                            recordDir.mkdir();
                        } catch (SecurityException e) {
                        }
                    }
                    if (!uidDir.exists()) {
                        try {
                            uidDir.mkdir();
                        } catch (SecurityException e2) {
                        }
                    }
                    if (!chDir.exists()) {
                        try {
                            chDir.mkdir();
                        } catch (SecurityException e3) {
                        }
                    }
                    String newMp4Path = buildMp4FileName();
                    String recordFilePath = chDir.getAbsolutePath()
                            + File.separator + newMp4Path;
                    // String.replace changes every occurrence of "mp4" in the name, not just the
                    // extension. For example, "a.mp4" becomes "a.png" next to the recording.
                    snapshotPath = chDir.getAbsolutePath()
                            + File.separator + newMp4Path.replace("mp4", "png");
                    playbackController.schedule(new Runnable() {

                        @Override
                        public void run() {
                            // The task runs later on playbackController, so camera is checked for
                            // null again at that point. The listener is removed and the UI is
                            // signalled only when the start returns true.
                            if (camera != null
                                    && camera.TK_startRecordingForChannel(recordFilePath, true, 0, 180000L)) {
                                camera.SetCameraListener(null);
                                camera.setThumbnailPath(recordFilePath, appContext);
                                recordHandler.sendEmptyMessage(0);
                            }
                        }
                    });
                } else {
                    Toast.makeText(appContext, R.string.recording_tips_size,
                            Toast.LENGTH_SHORT).show();
                }
            } else if (id == R.id.button_snapshot) {
                if (Build.VERSION.SDK_INT >= 23 && !AppUtils.checkStoragePermission(FisheyeLiveViewActivity.this)) {
                    return;
                }
                resetQvgaUi();
                // Without mounted external storage, the tap does nothing. Otherwise only the path
                // and the pending flag are set; no frame is taken in this handler.
                if (isExternalStorageMounted()) {
                    // Snapshots use the same Snapshot/<uid>/CH<n> layout, with parents created
                    // before children.
                    File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                            + "/Snapshot/");
                    File dir2 = new File(dir.getAbsolutePath() + File.separator + deviceUid2);
                    File dir3 = new File(dir2.getAbsolutePath() + File.separator + "CH" + (channel + 1));
                    if (!dir.exists()) {
                        try {
                            dir.mkdir();
                        } catch (SecurityException e4) {
                        }
                    }
                    if (!dir2.exists()) {
                        try {
                            dir2.mkdir();
                        } catch (SecurityException e5) {
                        }
                    }
                    if (!dir3.exists()) {
                        try {
                            dir3.mkdir();
                        } catch (SecurityException e6) {
                        }
                    }
                    String newPngPath = buildPngFileName();
                    snapshotPath = dir3.getAbsolutePath() + File.separator + newPngPath;
                    snapshotPending = true;
                }
            } else if (id == R.id.button_QVGA) {
                // channelReady acts as the open flag for the QVGA panel. A tap while it is open
                // closes the panel; a tap while it is closed opens it.
                if (channelReady) {
                    resetQvgaUi();
                    qvgaButton.setBackgroundResource(R.drawable.btn_qvga_switch);
                    channelReady = false;
                    removeQvgaCallback();
                    return;
                }
                resetQvgaUi();
                showQvgaPanel();
                qvgaButton.setBackgroundResource(R.drawable.btn_lv_qvga_h);
                channelReady = true;
                // Any pending qvgaTask is removed before a new one is posted, so at most one is
                // scheduled, and it runs 2000 ms after the last opening tap.
                removeQvgaCallback();
                uiHandler.postDelayed(qvgaTask, 2000);
            } else if (id == R.id.btn_sound) {
                resetQvgaUi();
                // In audio modes 0 and 3, listening and talking exclude each other. Turning sound
                // off also stops talk, and turning sound on stops talk first.
                if (soundOn) {
                    camera.TK_stopSoundToPhone(channel);
                    soundOn = false;
                    if (deviceInfo.audioMode == 0 || deviceInfo.audioMode == 3) {
                        camera.TK_stopSoundToDevice(channel);
                        talkingToDevice = false;
                    }
                    soundButton.setBackgroundResource(R.drawable.btn_tb_sound_switch);
                    return;
                } else if (deviceInfo.audioMode == 0 || deviceInfo.audioMode == 3) {
                    talkingToDevice = false;
                    camera.TK_stopSoundToDevice(channel);
                    speakerButton.setBackgroundResource(R.drawable.btn_call_on_switch);
                }
                soundOn = true;
                applySoundState(camera, channel, soundOn);
            } else if (id == R.id.btn_speaker) {
                // On API 23 and above, the tap is dropped until record permission is granted.
                if (Build.VERSION.SDK_INT >= 23 && !AppUtils.checkRecordPermission(FisheyeLiveViewActivity.this)) {
                    return;
                }
                resetQvgaUi();
                if (talkingToDevice) {
                    loadingBar.setVisibility(View.GONE);
                    if (deviceInfo.audioMode == 0 || deviceInfo.audioMode == 3) {
                        soundOn = false;
                        camera.TK_stopSoundToPhone(channel);
                    }
                    talkingToDevice = false;
                    deviceTalkEnabled = false;
                    camera.TK_stopSoundToDevice(channel);
                    speakerButton.setBackgroundResource(R.drawable.btn_call_on_switch);
                    speakerButton.setEnabled(true);
                } else if (AppUtils.canRecordAudio(appContext)) {
                    // In modes 0 and 3, starting talk turns listening off and resets the sound
                    // button.
                    if (deviceInfo.audioMode == 0 || deviceInfo.audioMode == 3) {
                        soundOn = false;
                        camera.TK_stopSoundToPhone(channel);
                        removeStartListenCallback();
                        soundButton.setEnabled(true);
                        soundButton.setBackgroundResource(R.drawable.btn_tb_sound_switch);
                    }
                    talkingToDevice = true;
                    // Stop is issued before start, so each talk session begins from a stopped
                    // channel.
                    camera.TK_stopSoundToDevice(channel);
                    camera.TK_startSoundToDevice(channel);
                    // talkingToDevice was just set to true, so this always picks the talking
                    // image.
                    speakerButton.setBackgroundResource(talkingToDevice
                            ? R.drawable.btn_lv_talking_h
                            : R.drawable.btn_call_on_switch);
                } else {
                    Toast.makeText(FisheyeLiveViewActivity.this, getText(R.string.txt_permission), Toast.LENGTH_SHORT).show();
                }
            } else if (id == R.id.btnMIN) {
                // MIN, MID and MAX set displayMode to 5, 3 and 1 respectively and restart the
                // stream with that value.
                displayMode = 5;
                restartStream(displayMode);
                resetQvgaUi();
            } else if (id == R.id.btnMID) {
                displayMode = 3;
                restartStream(displayMode);
                resetQvgaUi();
            } else if (id == R.id.btnMAX) {
                displayMode = 1;
                restartStream(displayMode);
                resetQvgaUi();
            } else if (id == R.id.btn_DewarpMode) {
                toggleDewarpMode();
            } else if (id == R.id.button_vertical) {
                if (camera != null) {
                    // Next mode for the vertical split, derived from the current mode
                    int currentModeLocal = displayMode2;
                    int newMode;
                    // Vertical toggle mapping: 0→1, 2→3, 3→2, and any other value (including 1)
                    // →0. displayMode2 is only read here, not updated.
                    if (currentModeLocal == 0) {
                        newMode = 1;
                    } else if (currentModeLocal == 2) {
                        newMode = 3;
                    } else if (currentModeLocal == 3) {
                        newMode = 2;
                    } else {
                        newMode = 0;
                    }
                    Log.i("FisheyeLiveViewActivity", "设置模式-上下：" + newMode);
                    camera.setFisheyeMode(channel, (byte) newMode);
                }
            } else if (id == R.id.button_horizontal) {
                if (camera != null) {
                    // Next mode for the horizontal split, derived from the current mode
                    int currentModeLocal = displayMode2;
                    int newMode;
                    // Horizontal toggle mapping: 0→2, 1→3, 3→1, and any other value (including 2)
                    // →0.
                    if (currentModeLocal == 0) {
                        newMode = 2;
                    } else if (currentModeLocal == 1) {
                        newMode = 3;
                    } else if (currentModeLocal == 3) {
                        newMode = 1;
                    } else {
                        newMode = 0;
                    }
                    Log.i("FisheyeLiveViewActivity", "设置模式-左右：" + newMode);
                    camera.setFisheyeMode(channel, (byte) newMode);
                }
            } else if (id == R.id.btn_eventlist) {
                Bundle args = new Bundle();
                // The event list gets connectionStatus and channel 0 under request code 3. The
                // edit screen below gets deviceInfo.connStatus and deviceInfo.channel under code
                // 2.
                args.putString("dev_uid", deviceInfo.uid);
                args.putString("dev_uuid", deviceInfo.uuid);
                args.putString("dev_nickname", deviceInfo.nickname);
                args.putString("conn_status", connectionStatus);
                args.putString("view_acc", deviceInfo.viewAccount);
                args.putString("view_pwd", deviceInfo.viewPassword);
                args.putInt("camera_channel", 0);
                Intent eventListIntent = new Intent();
                eventListIntent.putExtras(args);
                eventListIntent.setClass(FisheyeLiveViewActivity.this, EventListNewActivity.class);
                startActivityForResult(eventListIntent, 3);
            } else if (id == R.id.bar_text) {
                // Tapping the device name opens a rename dialog; a changed name is saved to the device database.
                if (deviceInfo != null) {
                    final AlertDialog alert = new AlertDialog.Builder(
                            new ContextThemeWrapper(FisheyeLiveViewActivity.this, R.style.HoloAlertDialog)).create();
                    alert.setIcon(android.R.drawable.ic_menu_more);
                    View layout = alert.getLayoutInflater().inflate(R.layout.modify_dev_name, null);
                    alert.setView(layout);
                    TextView titleText = (TextView) layout.findViewById(R.id.txt_titiletip);
                    titleText.setText(getText(R.string.txtName));
                    final EditText nameInput = (EditText) layout.findViewById(R.id.edtText);
                    Button okBtn = (Button) layout.findViewById(R.id.btnOK);
                    Button cancelBtn = (Button) layout.findViewById(R.id.btnCancel);
                    okBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String newName = nameInput.getText().toString();
                            // An empty name shows a message. The dialog is dismissed only when the
                            // input did not already have focus.
                            if (newName.length() == 0) {
                                showMessageDialog(getString(R.string.tips_all_field_can_not_empty), getString(R.string.ok));
                                if (!nameInput.isFocused()) {
                                    nameInput.requestFocus();
                                    alert.dismiss();
                                }
                            } else if (!newName.equalsIgnoreCase(deviceInfo.nickname)) {
                                statusText.setText(newName);
                                deviceInfo.nickname = newName;
                                DeviceDatabase db = new DeviceDatabase(FisheyeLiveViewActivity.this);
                                db.updateDevice(deviceInfo.dbId, deviceInfo.uid, deviceInfo.nickname, "", "", deviceInfo.viewAccount, deviceInfo.viewPassword, deviceInfo.deviceType, deviceInfo.channel);
                                alert.dismiss();
                            } else {
                                alert.dismiss();
                            }
                        }
                    });
                    cancelBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alert.dismiss();
                        }
                    });
                    alert.show();
                }
            } else if (id == R.id.bar_right_imgBtn) {
                Bundle args = new Bundle();
                args.putString("dev_uid", deviceInfo.uid);
                args.putString("dev_uuid", deviceInfo.uuid);
                args.putString("dev_nickname", deviceInfo.nickname);
                args.putString("conn_status", deviceInfo.connStatus);
                args.putString("view_acc", deviceInfo.viewAccount);
                args.putString("view_pwd", deviceInfo.viewPassword);
                args.putInt("camera_channel", deviceInfo.channel);
                Intent editIntent = new Intent();
                editIntent.putExtras(args);
                editIntent.setClass(FisheyeLiveViewActivity.this, EditDeviceActivity.class);
                startActivityForResult(editIntent, 2);
            } else if (id == R.id.rl_online) {
                // Taps are ignored while the status text equals the connecting string. The
                // branches compare against localized strings, so connectionStatus must hold those
                // exact texts.
                if (connectButton != null && !getText(R.string.connstus_connecting).toString().equals(connectionStatus)) {
                    if (!getText(R.string.connstus_connected).toString().equals(connectionStatus)) {
                        // Offline: a wrong password asks for a new one, any other state reconnects.
                        if (getText(R.string.connstus_wrong_password).toString().equals(connectionStatus)) {
                            final AlertDialog alert = new AlertDialog.Builder(
                                    new ContextThemeWrapper(FisheyeLiveViewActivity.this, R.style.HoloAlertDialog)).create();
                            alert.setIcon(android.R.drawable.ic_menu_more);
                            View table = alert.getLayoutInflater().inflate(R.layout.modify_dev_password, null);
                            alert.setView(table);
                            TextView titleText = (TextView) table.findViewById(R.id.txt_titiletip);
                            titleText.setText(getText(R.string.txt_input_password));
                            final EditText passwordInput = (EditText) table.findViewById(R.id.edtText);
                            Button okBtn = (Button) table.findViewById(R.id.btnOK);
                            Button cancelBtn = (Button) table.findViewById(R.id.btnCancel);
                            okBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    String newPassword = passwordInput.getText().toString();
                                    // The new password is stored even if empty, and the database
                                    // is updated before reconnecting. The auth-key form of connect
                                    // is used only when authKeyEnabled is set.
                                    deviceInfo.viewPassword = newPassword;
                                    DeviceDatabase db = new DeviceDatabase(FisheyeLiveViewActivity.this);
                                    db.updateDevice(deviceInfo.dbId, deviceInfo.uid, deviceInfo.nickname, "", "", deviceInfo.viewAccount, deviceInfo.viewPassword, deviceInfo.deviceType, deviceInfo.channel);
                                    camera.TK_disconnect();
                                    if (authKeyEnabled) {
                                        camera.TK_connect(deviceInfo.uid, deviceInfo.viewAccount, deviceInfo.viewPassword, authKeyValue);
                                    } else {
                                        camera.TK_connect(deviceInfo.uid, deviceInfo.viewAccount, deviceInfo.viewPassword);
                                    }
                                    alert.dismiss();
                                }
                            });
                            cancelBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    alert.dismiss();
                                }
                            });
                            alert.show();
                        } else if (camera != null) {
                            camera.TK_disconnect();
                            // A delay of 0 queues the reconnect until after this click returns.
                            // The camera is disconnected once here and again inside the task.
                            uiHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    camera.TK_disconnect();
                                    if (authKeyEnabled) {
                                        camera.TK_connect(deviceInfo.uid, deviceInfo.viewAccount, deviceInfo.viewPassword, authKeyValue);
                                    } else {
                                        camera.TK_connect(deviceInfo.uid, deviceInfo.viewAccount, deviceInfo.viewPassword);
                                    }
                                }
                            }, 0);
                        }
                    } else {
                        // Online: restart the 30-minute timer, then either ask to change a weak
                        // password or start the live stream.
                        removeThirtyMinCallback();
                        // 1800 * 1000 = 1,800,000 ms, which is 30 minutes. The old callback is
                        // removed first so the timer restarts rather than stacking.
                        uiHandler.postDelayed(thirtyMinTask, 1800 * 1000);
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The prompt appears only when the password is not a letter-digit
                                // mix or is outside 8 to 20 characters; for example, a 7-character
                                // password prompts. When cancelled is true, the else branch runs
                                // instead, so the stream starts even for a weak password.
                                if (!cancelled && (!AppUtils.isAlphanumericMixed(deviceInfo.viewPassword)
                                        || deviceInfo.viewPassword.length() < 8 || deviceInfo.viewPassword.length() > 20)) {
                                    // The password is kept so the confirm-dialog callbacks can
                                    // refer to it.
                                    currentPassword = deviceInfo.viewPassword;
                                    ConfirmDialog confirmDialog = new ConfirmDialog(FisheyeLiveViewActivity.this,
                                            FisheyeLiveViewActivity.this.getString(R.string.txt_modify_camera_password),
                                            FisheyeLiveViewActivity.this.getString(R.string.txt_modify_camera_password_no),
                                            FisheyeLiveViewActivity.this.getString(R.string.txt_modify_camera_password_ok));
                                    confirmDialog.setListener(FisheyeLiveViewActivity.this);
                                    confirmDialog.show();
                                } else {
                                    progressBar.setVisibility(View.VISIBLE);
                                    connectingOverlay.setVisibility(View.VISIBLE);
                                    previewImage.setVisibility(View.GONE);
                                    camera.setNoMonitorFlag(true);
                                    camera.TK_startShowWithYUV(channel, true, true, false);
                                }
                            }
                        }, 0);
                    }
                }
            } else if (id == R.id.btn_FullScreen || id == R.id.btn_FullScreen_Hard) {
                // Request landscape orientation if not already landscape.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Requesting only when the orientation differs avoids re-requesting
                        // landscape when it is already requested.
                        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        }
                    }
                });
            }
        }
    };
    private boolean goToRecordMngList = false;
}
