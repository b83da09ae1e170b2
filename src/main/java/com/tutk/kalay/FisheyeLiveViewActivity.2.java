package com.tutk.kalay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.ContextThemeWrapper;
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
import com.tutk.IOTC.CameraListener;
import com.tutk.IOTC.MediaCodecListener;
import com.tutk.IOTC.MonitorClickListener;
import com.tutk.kalay.camera.CameraDevice;
import com.tutk.kalay.util.TaskExecutor;
import com.tutk.kalay.view.ConfirmDialog;

import java.io.File;

/**
 * Live view for one channel of a fisheye camera. It receives codec, monitor-click and camera
 * callbacks and drives its controls through clickListener.
 */
public class FisheyeLiveViewActivity extends Activity implements MediaCodecListener, MonitorClickListener, CameraListener, ConfirmDialog.ConfirmDialogListener, ActivityCallbacks {
    /**
     * Values passed to restartStream by the zoom buttons. btnMIN selects DISPLAY_FISHEYE.
     */
    private static final int DISPLAY_FISHEYE = 5;
    private static final int DISPLAY_MAX     = 1;
    private static final int DISPLAY_MID     = 3;
    private TaskExecutor playbackController;
    private CameraDevice  camera       = null;
    private DeviceInfo    deviceInfo   = null;
    private int           channel      = 0;
    private int           frameRate    = 0;
    private boolean       recording    = false;
    private boolean       channelReady = false;
    private boolean       deviceTalkEnabled = false;
    private boolean       soundOn      = false;
    private boolean       talkingToDevice = false;
    private String  snapshotPath    = null;
    private boolean snapshotPending = false;
    private Handler uiHandler      = null;
    private Handler recordHandler  = null;
    /**
     * Stays -1 until a zoom button is pressed.
     */
    private int     displayMode    = -1;
    /**
     * Read by the flip buttons. Values 0 to 3 are mapped, and any other value sends 0.
     */
    private int     viewMode       = 0;
    private String  deviceUid;
    private String  deviceUuid;
    private RelativeLayout bottomBar2;
    private ImageButton    qvgaButton;
    private ImageButton    recordButton;
    private ImageButton    ptzRightButton;
    private ImageButton    snapshotButton;
    private ImageButton    speakerButton;
    private ImageButton    soundButton;
    private ImageButton    fullScreenButton2;
    private RelativeLayout topBar;
    private RelativeLayout     bottomLayout;
    private ImageView          imageView;
    private ProgressBar loadingBar;
    private boolean          ptzControlsReady = false;
    private TextView         statusText;
    private ProgressBar      progressBar;
    private Context          appContext;
    // Handles the live-view controls: zoom modes, sound, speaker, recording, snapshots,
    // QVGA, flip modes and the device rename dialog on the title.
    private View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.button_snapshot:
                        // From Android M on, storage access is granted at run time. Without it,
                        // the click ends here.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !PermissionUtil.checkStoragePermission(FisheyeLiveViewActivity.this)) {
                            break;
                        }
                        resetQvgaUi();
                        if (!FisheyeLiveViewActivity.isExternalStorageMounted()) {
                            break;
                        }
                        // The folder layout is Snapshot/<deviceUid>/CH<channel+1>, so channel 0
                        // goes to CH1. mkdir creates one level only, so the three levels are made
                        // outer to inner.
                        File f  = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Snapshot/");
                        File f2 = new File(f.getAbsolutePath() + File.separator + deviceUid);
                        File f3 = new File(f2.getAbsolutePath() + File.separator + "CH" + (channel + 1));
                        // A SecurityException from mkdir is swallowed, and the boolean mkdir
                        // returns is not looked at.
                        if (!f.exists()) {
                            try { f.mkdir(); } catch (SecurityException ignored) {}
                        }
                        if (!f2.exists()) {
                            try { f2.mkdir(); } catch (SecurityException ignored) {}
                        }
                        if (!f3.exists()) {
                            try { f3.mkdir(); } catch (SecurityException ignored) {}
                        }
                        String timestamp = FisheyeLiveViewActivity.buildPngFileName();
                        // Only the target path is chosen here; no image is written in this
                        // handler.
                        snapshotPath  = f3.getAbsolutePath() + File.separator + timestamp;
                        // The path is assigned before the flag is raised, since the flag is what
                        // announces it.
                        snapshotPending = true;
                        break;
                case R.id.btnMIN:
                        displayMode = DISPLAY_FISHEYE;
                        restartStream(displayMode);
                        resetQvgaUi();
                        break;
                case R.id.btnMID:
                        displayMode = DISPLAY_MID;
                        restartStream(displayMode);
                        resetQvgaUi();
                        break;
                case R.id.btnMAX:
                        displayMode = DISPLAY_MAX;
                        restartStream(displayMode);
                        resetQvgaUi();
                        break;
                case R.id.btn_sound:
                        resetQvgaUi();
                        if (soundOn) {
                            camera.TK_stopSoundToPhone(channel);
                            soundOn = false;
                            // In audio modes 0 and 3, listening and talking are not kept on
                            // together. Turning sound off also ends talk, and turning it on first
                            // stops talk.
                            if (deviceInfo.audioMode == 0 || deviceInfo.audioMode == 3) {
                                camera.TK_stopSoundToDevice(channel);
                                talkingToDevice = false;
                            }
                            soundButton.setBackgroundResource(R.drawable.btn_land_sound_switch);
                        } else {
                            if (deviceInfo.audioMode == 0 || deviceInfo.audioMode == 3) {
                                talkingToDevice = false;
                                camera.TK_stopSoundToDevice(channel);
                                speakerButton.setBackgroundResource(R.drawable.btn_land_call_on_switch);
                            }
                            soundOn = true;
                            applySoundState(camera, channel, soundOn);
                        }
                        break;
                case R.id.btn_speaker:
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !PermissionUtil.checkRecordPermission(FisheyeLiveViewActivity.this)) {
                            break;
                        }
                        resetQvgaUi();
                        // This toggles talk to the device. In modes 0 and 3, phone sound is
                        // switched off both when talk stops and when it starts.
                        if (talkingToDevice) {
                            loadingBar.setVisibility(View.GONE);
                            if (deviceInfo.audioMode == 0 || deviceInfo.audioMode == 3) {
                                soundOn = false;
                                camera.TK_stopSoundToPhone(channel);
                            }
                            talkingToDevice   = false;
                            deviceTalkEnabled = false;
                            camera.TK_stopSoundToDevice(channel);
                            speakerButton.setBackgroundResource(R.drawable.btn_land_call_on_switch);
                            speakerButton.setEnabled(true);
                        } else if (PermissionUtil.canRecordAudio(appContext)) {
                            if (deviceInfo.audioMode == 0 || deviceInfo.audioMode == 3) {
                                soundOn = false;
                                camera.TK_stopSoundToPhone(channel);
                                removeStartListenCallback();
                                soundButton.setEnabled(true);
                                soundButton.setBackgroundResource(R.drawable.btn_land_sound_switch);
                            }
                            talkingToDevice = true;
                            // Any earlier talk session is stopped before a new one starts.
                            camera.TK_stopSoundToDevice(channel);
                            camera.TK_startSoundToDevice(channel);
                            speakerButton.setBackgroundResource(
                                    talkingToDevice
                                            ? R.drawable.btn_lv_talking_s_h
                                            : R.drawable.btn_land_call_on_switch);
                        } else {
                            Toast.makeText(FisheyeLiveViewActivity.this, getText(R.string.txt_permission), Toast.LENGTH_SHORT).show();
                        }
                        break;
                case R.id.btn_DewarpMode:
                        toggleDewarpMode();
                        break;
                case R.id.button_recording:
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !PermissionUtil.checkStoragePermission(FisheyeLiveViewActivity.this)) {
                            break;
                        }
                        resetQvgaUi();
                        if (recording) {
                            endRecording();
                        } else if (getAvailableStorageMb() > 300L) {
                            loadingBar.setVisibility(View.VISIBLE);
                            // Only codec ids 76 and 78 to 82 are accepted for recording. Any other
                            // id hides the loading bar again and shows the format tip, and
                            // recording does not start.
                            if (camera.TK_getVideoCodecId(channel) != 78
                                    && camera.TK_getVideoCodecId(channel) != 80
                                    && camera.TK_getVideoCodecId(channel) != 79
                                    && camera.TK_getVideoCodecId(channel) != 76
                                    && camera.TK_getVideoCodecId(channel) != 81
                                    && camera.TK_getVideoCodecId(channel) != 82) {
                                loadingBar.setVisibility(View.GONE);
                                Toast.makeText(appContext, R.string.recording_tips_format, Toast.LENGTH_SHORT).show();
                            } else {
                                // These controls are disabled as recording starts.
                                snapshotButton.setEnabled(false);
                                qvgaButton.setEnabled(false);
                                ptzRightButton.setEnabled(false);
                                fullScreenButton2.setEnabled(false);
                                recording = true;
                                camera.TK_startSoundToPhone(channel, soundOn);
                                recordButton.setBackgroundResource(R.drawable.btn_lv_record_stop);
                                File f4 = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Record/");
                                File f5 = new File(f4.getAbsolutePath() + File.separator + deviceUid);
                                File f6 = new File(f5.getAbsolutePath() + File.separator + "CH" + (channel + 1));
                                if (!f4.exists()) {
                                    try { f4.mkdir(); } catch (SecurityException ignored) {}
                                }
                                if (!f5.exists()) {
                                    try { f5.mkdir(); } catch (SecurityException ignored) {}
                                }
                                if (!f6.exists()) {
                                    try { f6.mkdir(); } catch (SecurityException ignored) {}
                                }
                                final String mp4Name  = FisheyeLiveViewActivity.buildMp4FileName();
                                final String mp4Path = f6.getAbsolutePath() + File.separator + mp4Name;
                                // The thumbnail path reuses the video name with every "mp4"
                                // replaced, so "X.mp4" becomes "X.png". An "mp4" elsewhere in the
                                // name would be replaced as well.
                                snapshotPath = f6.getAbsolutePath() + File.separator + mp4Name.replace("mp4", "png");
                                playbackController.submit(new Runnable() {
                                    public void run() {
                                        // The start call runs on playbackController rather than on
                                        // the UI thread, so camera is checked again in case it was
                                        // cleared before the task ran. recordHandler gets message
                                        // 0 only when the start call returns true.
                                        if (camera != null && camera.TK_startRecordingForChannel(mp4Path, true, 0, autoHideDelayMs)) {
                                            // From here on, this activity gets no camera listener
                                            // callbacks.
                                            camera.SetCameraListener(null);
                                            camera.setThumbnailPath(mp4Path, appContext);
                                            recordHandler.sendEmptyMessage(0);
                                        }
                                    }
                                });
                            }
                        } else {
                            Toast.makeText(appContext, R.string.recording_tips_size, Toast.LENGTH_SHORT).show();
                        }
                        break;
                case R.id.btn_FullScreen:
                case R.id.btn_FullScreen_Hard:
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // Orientation 0 is SCREEN_ORIENTATION_LANDSCAPE, and it is only
                                // requested when not already set. onClick runs on the UI thread,
                                // so runOnUiThread runs the task at once.
                                if (getRequestedOrientation() != 0) {
                                    setRequestedOrientation(0);
                                }
                            }
                        });
                        break;
                case R.id.button_vertical:
                        if (camera != null) {
                            // mode sent to the device; the current view mode itself is left as it is
                            int mode;
                            // Vertical flip toggles the lowest bit of the mode, 0 and 1 swapping
                            // and 2 and 3 swapping, so viewMode 2 sends 3. Any value outside 0..3
                            // sends 0.
                            switch (viewMode) {
                                default:
                                    mode = 0;
                                    break;
                                case 0:
                                    mode = 1;
                                    break;
                                case 1:
                                    mode = 0;
                                    break;
                                case 2:
                                    mode = 3;
                                    break;
                                case 3:
                                    mode = 2;
                                    break;
                            }
                            Log.i("FisheyeLiveViewActivity", "设置模式-上下：" + mode);
                            camera.setVideoMode(channel, (byte) mode);
                        }
                        break;
                case R.id.button_horizontal:
                        if (camera != null) {
                            // mode sent to the device; the current view mode itself is left as it is
                            int mode;
                            // Horizontal flip toggles the second bit of the mode: 0 to 2, 1 to 3
                            // and 3 to 1. Mode 2 falls to the default and becomes 0, which is the
                            // same result. Any value outside 0..3 also sends 0.
                            switch (viewMode) {
                                default:
                                    mode = 0;
                                    break;
                                case 0:
                                    mode = 2;
                                    break;
                                case 1:
                                    mode = 3;
                                    break;
                                case 3:
                                    mode = 1;
                                    break;
                            }
                            Log.i("FisheyeLiveViewActivity", "设置模式-左右：" + mode);
                            camera.setVideoMode(channel, (byte) mode);
                        }
                        break;
                case R.id.tvTitle:
                        if (deviceInfo != null) {
                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(
                                    FisheyeLiveViewActivity.this, R.style.HoloAlertDialog));
                            final AlertDialog dialog = dialogBuilder.create();
                            dialog.setIcon(android.R.drawable.ic_menu_more);
                            View dialogView = dialog.getLayoutInflater().inflate(R.layout.modify_dev_name, null);
                            dialog.setView(dialogView);
                            ((TextView) dialogView.findViewById(R.id.txt_titiletip)).setText(getText(R.string.txtName));
                            final EditText  nameField   = (EditText) dialogView.findViewById(R.id.edtText);
                            Button          okButton    = (Button)   dialogView.findViewById(R.id.btnOK);
                            Button          cancelButton = (Button)  dialogView.findViewById(R.id.btnCancel);
                            okButton.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    String newName = nameField.getText().toString();
                                    // An empty name shows a message. The dialog is dismissed only
                                    // if the field did not already have focus.
                                    if (newName.length() == 0) {
                                        showMessageDialog(
                                                getString(R.string.tips_all_field_can_not_empty),
                                                getString(R.string.ok));
                                        if (!nameField.isFocused()) {
                                            nameField.requestFocus();
                                            dialog.dismiss();
                                        }
                                        return;
                                    }
                                    // The comparison ignores case, so a rename that only changes
                                    // letter case is neither shown nor saved.
                                    if (!newName.equalsIgnoreCase(deviceInfo.name)) {
                                        statusText.setText(newName);
                                        deviceInfo.name = newName;
                                        // Two fields are written as empty strings on every rename.
                                        new DeviceDatabase(FisheyeLiveViewActivity.this).updateDeviceInfo(
                                                deviceInfo.dbId, deviceInfo.uid, deviceInfo.name,
                                                "", "", deviceInfo.viewAccount, deviceInfo.viewPassword,
                                                deviceInfo.eventNotification, deviceInfo.channelIndex);
                                    }
                                    dialog.dismiss();
                                }
                            });
                            cancelButton.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });
                            dialog.show();
                        }
                        break;
                case R.id.button_QVGA:
                        // channelReady is true while the QVGA panel is open, so a second press
                        // closes it.
                        if (channelReady) {
                            resetQvgaUi();
                            qvgaButton.setBackgroundResource(R.drawable.btn_land_qvga_switch);
                            channelReady = false;
                            removeQvgaCallback();
                        } else {
                            barsVisible = false;
                            if (bottomBar2 != null) {
                                bottomBar2.startAnimation(
                                        AnimationUtils.loadAnimation(FisheyeLiveViewActivity.this, R.anim.bottombar_slide_hide));
                                bottomBar2.setVisibility(View.INVISIBLE);
                            }
                            if (topBar != null) {
                                topBar.startAnimation(
                                        AnimationUtils.loadAnimation(FisheyeLiveViewActivity.this, R.anim.topbar_slide_hide));
                                topBar.setVisibility(View.GONE);
                            }
                            resetQvgaUi();
                            showQvgaPanel();
                            qvgaButton.setBackgroundResource(R.drawable.btn_lv_qvga_h);
                            channelReady = true;
                            // Any pending qvgaTask is removed before a new one is posted, so only
                            // one runs, 2000 ms after the last press.
                            removeQvgaCallback();
                            uiHandler.postDelayed(qvgaTask, 2000L);
                        }
                        break;
                default:
                        break;
            }
        }
    };
    private boolean barsVisible    = false;
    /**
     * 180000 ms is three minutes. It is passed as the last argument when recording starts.
     */
    private long    autoHideDelayMs = 180000L;
}
