package com.tutk.kalay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.clarecontrols.clarevisionplustutk.R;
import com.tutk.IOTC.CameraListener;
import com.tutk.IOTC.MediaCodecListener;
import com.tutk.IOTC.MonitorClickListener;
import com.tutk.kalay.camera.DeviceCamera;
import com.tutk.kalay.view.MessageDialog;
import com.tutk.kalay.view.dialog.ConfirmDialogListener;
import app.log.core.AppLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FisheyeLiveViewActivity extends Activity implements MonitorClickListener, CameraListener, ConfirmDialogListener, MediaCodecListener, ActivityCallbacks {
    // ========== Constants ==========
    public static final int LIVE_VIEW_PENDING_DELAY_MS = 30 * 60 * 1000; // 30 minutes
    /**
     * 20000 ms = 20 seconds.
     */
    public static final int DIALOG_TIMEOUT_MS = 20000;

    enum Orientation { PORTRAIT, LANDSCAPE_ROW_MAJOR, LANDSCAPE_COL_MAJOR }

    private static final String TAG = "FisheyeLiveViewActivity";

    private ImageButton soundButton;
    private ImageButton speakerButton;
    private ImageButton recordButton;
    private ImageButton snapshotButton;
    private ImageButton qvgaButton;
    private RelativeLayout dialogLayout;
    private ImageButton eventListButton;
    private ImageButton hardFullScreenButton;
    private ImageButton fullscreenButton;
    private ImageButton ptzRightButton;
    private ImageButton fullScreenButton2;
    private RelativeLayout connectingOverlay;
    private String deviceUid;
    private ImageView previewImage;
    private LinearLayout controlBar;
    private String deviceName;
    private RelativeLayout monitorLayout;
    private ProgressBar progressBar;
    private ProgressBar loadingProgressBar;
    private RelativeLayout bottomBar2;
    private RelativeLayout topBar;
    private TextView statusText;
    private int videoWidth;
    private TextView infoText;
    private TextView qualityText;
    private DeviceCamera camera = null;
    private DeviceInfo deviceInfo = null;
    private int channel = 0;
    private int videoHeight = 0;
    private boolean soundOn = false;
    private boolean talkingToDevice = false;
    private boolean recording = false;
    private boolean channelReady = false;
    private boolean isOldDeviceSetting = false;
    private String snapshotPath = null;
    private boolean controlsEnabled = false;
    private boolean barsVisible = false;
    private String currentPassword = "";
    private String pwdtemp = "";
    private boolean isChangePassword = false;
    private boolean flipEnabled = false;
    private boolean isCancel = false;
    private Orientation currentOrientation = Orientation.PORTRAIT;

    // Shows a message dialog with a single button label
    private void showMessageDialog(String title, String message) {
        new MessageDialog(this, title, message).show();
    }

    private void saveSnapshot(Bitmap bitmap) {
        // A null bitmap writes nothing and leaves any previous snapshot in place.
        if (bitmap == null) return;
        File SDCardRoot = new File(
                Environment.getExternalStorageDirectory().getAbsolutePath()
                        + "/Thumbnail/");

        File ThumbnailCardRoot = new File(SDCardRoot.getAbsolutePath()
                + File.separator + camera.getUid());
        File SnapshotCardRoot = new File(ThumbnailCardRoot.getAbsolutePath()
                + File.separator + "Snapshot");
        // The folders are created one level at a time with mkdir, so each parent must exist before
        // its child. Failures are ignored, and they surface as an exception when the file is
        // opened.
        if (!SDCardRoot.exists()) {
            try {
                SDCardRoot.mkdir();
            } catch (SecurityException se) {
            }
        }
        if (!ThumbnailCardRoot.exists()) {
            try {
                ThumbnailCardRoot.mkdir();
            } catch (SecurityException se) {
            }
        }
        if (!SnapshotCardRoot.exists()) {
            try {
                SnapshotCardRoot.mkdir();
            } catch (SecurityException se) {
            }
        }
        String filePath = SnapshotCardRoot.getAbsoluteFile() + File.separator + "Snapshot.png";
        File SnapshotFile = new File(filePath);
        // The stream below opens in append mode, so an existing Snapshot.png is deleted first.
        // Otherwise the new PNG bytes would be added after the old file's bytes.
        if (SnapshotFile.exists()) {
            SnapshotFile.delete();
        }
        FileOutputStream fous = null;
        try {
            fous = new FileOutputStream(filePath, true);
            // PNG is lossless, so Bitmap.compress ignores the quality value of 50.
            bitmap.compress(Bitmap.CompressFormat.PNG, 50, fous);
            fous.flush();
            fous.close();

            AppLog.info(TAG, "saveImage suceess, path = " + filePath);
        } catch (Exception e) {
            AppLog.error(TAG, "saveImage Exception = " + e.getMessage());
        } finally {
            try {
                if (fous != null) {
                    fous.flush();
                    fous.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private Handler uiHandler = null;

    public void restartStream(int quality) {
        // Returns while videoWidth is still 0, i.e. before any frame size has been recorded.
        if (videoWidth==0 && videoWidth==0)
            return;

        if (camera!=null)
        {
        	// The quality is sent before the stream stops, so the restart 500 ms later picks up
        	// the new setting. The restart is posted on uiHandler even when camera is null.
        	camera.setVideoQuality(channel, (byte) quality);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    camera.TK_stopShow(channel);
                }
            });
        }
        
        uiHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The no-monitor flag is set before every restart here and in Unavailable().
				camera.setNoMonitorFlag(true);
				camera.TK_startShowWithYUV(channel,true,true,false);
			}
		}, 500);
    }




    public void deinitLiveUI() {
        DebugLog.debug(TAG, "==== deinitLiveUI ====");
        // All teardown runs on the UI thread, because it touches views and may be called from
        // camera callbacks.
        runOnUiThread(new Runnable() {
            public void run() {
                if (controlsEnabled) {
                    // The pending flag is cleared only if the controls were enabled. A teardown
                    // before initLiveUI leaves it as it was.
                    NewMultiViewActivity.isLiveViewPending = false;
                    controlsEnabled = false;
                }
                hideProgressBar();
                progressBar.setVisibility(View.GONE);
                // In landscape the "land" drawables are restored, in portrait the normal ones, so
                // the buttons match the current layout.
                if (currentOrientation != Orientation.PORTRAIT){
                    soundButton.setBackgroundResource(R.drawable.btn_land_sound_switch);
                    speakerButton.setBackgroundResource(R.drawable.btn_land_call_on_switch);
                    snapshotButton.setBackgroundResource(R.drawable.btn_land_snapshot_off_switch);
                    qvgaButton.setBackgroundResource(R.drawable.btn_land_qvga_switch);
                    ptzRightButton.setBackgroundResource(R.drawable.btn_land_vertical_switch);
                    fullScreenButton2.setBackgroundResource(R.drawable.btn_land_horizontal_switch);
                }
                else{
                    soundButton.setBackgroundResource(R.drawable.btn_tb_sound_switch);
                    speakerButton.setBackgroundResource(R.drawable.btn_call_on_switch);
                    snapshotButton.setBackgroundResource(R.drawable.btn_snapshot_off_switch);
                    qvgaButton.setBackgroundResource(R.drawable.btn_qvga_switch);
                    ptzRightButton.setBackgroundResource(R.drawable.btn_vertical_switch);
                    fullScreenButton2.setBackgroundResource(R.drawable.btn_horizontal_switch);
                }
                // Recording is ended before the record button is disabled and the recording flag
                // is cleared.
                endRecording();
                recordButton.setEnabled(false);
                soundButton.setEnabled(false);
                speakerButton.setEnabled(false);
                snapshotButton.setEnabled(false);
                qvgaButton.setEnabled(false);
                hardFullScreenButton.setEnabled(false);
                eventListButton.setEnabled(false);
                fullscreenButton.setEnabled(false);
                ptzRightButton.setEnabled(false);
                fullScreenButton2.setEnabled(false);
                soundOn = false;
                talkingToDevice = false;
                recording = false;
                channelReady = false;
                isOldDeviceSetting = false;
                connectingOverlay.setVisibility(View.VISIBLE);
            }
        });
    }

    public void initLiveUI() {
        // controlsEnabled makes this run once per connection. It is set on the calling thread
        // before the UI work is posted, so a second call cannot enable the controls again until
        // deinitLiveUI clears the flag.
        if (!controlsEnabled) {
            controlsEnabled = true;
            NewMultiViewActivity.isLiveViewPending = false;
            removeIframeTimeoutCallback();
            hideProgressBar();
            runOnUiThread(new Runnable() {
                public void run() {
                    connectingOverlay.setVisibility(View.GONE);
                    recordButton.setEnabled(true);
                    soundButton.setEnabled(true);
                    speakerButton.setEnabled(true);
                    snapshotButton.setEnabled(true);
                    qvgaButton.setEnabled(true);
                    eventListButton.setEnabled(true);
                    fullscreenButton.setEnabled(true);
                    // The two orientation buttons are enabled only when flipEnabled is set.
                    if (flipEnabled) {
                        ptzRightButton.setEnabled(true);
                        fullScreenButton2.setEnabled(true);
                    } else {
                        ptzRightButton.setEnabled(false);
                        fullScreenButton2.setEnabled(false);
                    }
                }
            });
            camera.requestChannelInfo(0);
            camera.setVideoMode(this.deviceInfo.videoMode);
        }
    }

    @Override
    public void OnClick() {
        // Taps only toggle the bars in landscape; in portrait this does nothing.
        if (currentOrientation != Orientation.PORTRAIT) {
            if (barsVisible) {
                barsVisible = false;
                if (bottomBar2 != null) {
                    // The animation starts before the visibility change so the slide is visible.
                    // The bottom bar becomes INVISIBLE and keeps its space, while the top bar
                    // becomes GONE.
                    bottomBar2.startAnimation(AnimationUtils.loadAnimation(this, R.anim.bottombar_slide_hide));
                    bottomBar2.setVisibility(View.INVISIBLE);
                }
                if (topBar != null) {
                    topBar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.topbar_slide_hide));
                    topBar.setVisibility(View.GONE);
                }
            } else {
                barsVisible = true;
                if (bottomBar2 != null) {
                    bottomBar2.startAnimation(AnimationUtils.loadAnimation(this, R.anim.bottombar_slide_show));
                    bottomBar2.setVisibility(View.VISIBLE);
                }
                if (topBar != null) {
                    topBar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.topbar_slide_show));
                    topBar.setVisibility(View.VISIBLE);
                }
            }
            // Every landscape tap also hides the control bar, resets the qvga drawable and clears
            // channelReady.
            controlBar.setVisibility(View.GONE);
            qvgaButton.setBackgroundResource(R.drawable.btn_land_qvga_switch);
            this.channelReady = false;
        }
    }

    @Override
    public void OnSnapshotComplete() {
        // Registers the snapshot with the media scanner so it appears in the gallery. The scan
        // callback runs off the UI thread, so the result is handed to uiHandler as message 98.
        MediaScannerConnection.scanFile(FisheyeLiveViewActivity.this,
                new String[]{snapshotPath.toString()}, new String[]{"image/*"},
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                        DebugLog.debug("ExternalStorage", "Scanned " + path + ":");
                        DebugLog.debug("ExternalStorage", "-> uri=" + uri);
                        Message msg = uiHandler.obtainMessage();
                        msg.what = 98;
                        uiHandler.sendMessage(msg);
                    }
                });
    }

    @Override
    public void Unavailable() {
        DebugLog.debug(TAG, "==== Unavailable() return ==== type = " + NewMultiViewActivity.isCodecUnavailable);
        // If the codec is already flagged unavailable, no stop, restart or timer is scheduled.
        if (NewMultiViewActivity.isCodecUnavailable) {
            return;
        }
        // The existing 30-minute task is removed before posting, so only one pending timer exists
        // at a time. 30 * 60 * 1000 = 1,800,000 ms, which fits in an int.
        NewMultiViewActivity.isLiveViewPending = true;
        removeThirtyMinCallback();
        uiHandler.postDelayed(thirtyMinTask, LIVE_VIEW_PENDING_DELAY_MS);
        int theme = getResources().getConfiguration().orientation;
        // Only portrait and landscape configurations restart the stream. Any other orientation
        // value marks the view pending without restarting.
        if (theme == Configuration.ORIENTATION_PORTRAIT)//vertical
        {
            runOnUiThread(new Runnable() {
                public void run() {
                    if (camera != null) {
                        camera.TK_stopShow(channel);
                        // The stream is stopped first and restarted 1000 ms later with the
                        // no-monitor flag set. The layout matching the current orientation is
                        // rebuilt after the restart.
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                camera.setNoMonitorFlag(true);
                                camera.TK_startShowWithYUV(channel,true,true,false);
                                setupPortraitLayout(NewMultiViewActivity.isCodecUnavailable);
                            }
                        }, 1000);
                    }
                }
            });
        } else if (theme == Configuration.ORIENTATION_LANDSCAPE) {
            runOnUiThread(new Runnable() {
                public void run() {
                    if (camera != null) {
                        camera.TK_stopShow(channel);
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                            	camera.setNoMonitorFlag(true);
                            	camera.TK_startShowWithYUV(channel,true,true,false);
                                setupLandscapeLayout(NewMultiViewActivity.isCodecUnavailable);
                            }
                        }, 1000);
                    }
                }
            });
        }
    }

    @Override
    public void showChangePasswordDialog() {
        // isCancel is set and the device UID is recorded in SharedPrefs as soon as the dialog
        // opens, before the user confirms or cancels.
        isCancel = true;
        SharedPrefs.put(this, deviceUid, Boolean.TRUE);
        isChangePassword = false;
        AlertDialog changePasswordDialog = new AlertDialog.Builder(
                new ContextThemeWrapper(this, R.style.HoloAlertDialog)).create();
        changePasswordDialog.setIcon(android.R.drawable.ic_menu_more);

        LayoutInflater inflater = changePasswordDialog.getLayoutInflater();
        View settingsView = inflater.inflate(R.layout.modify_security_code, null);
        changePasswordDialog.setView(settingsView);
        changePasswordDialog.setCanceledOnTouchOutside(false);
        final EditText oldPasswordEdit = (EditText) settingsView.findViewById(R.id.edtOldPassword);
        final EditText newPasswordEdit = (EditText) settingsView.findViewById(R.id.edtNewPassword);
        final EditText confirmNewPasswordEdit = (EditText) settingsView.findViewById(R.id.edtConfirmPassword);
        Button btnOK = (Button) settingsView.findViewById(R.id.btnOK);
        Button btnCancel = (Button) settingsView.findViewById(R.id.btnCancel);
        btnOK.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialogLayout.setVisibility(View.VISIBLE);
                removeDialogTimeoutCallback();
                // The timeout is started before validation. Each rejecting branch removes it
                // again, but the accepted branch leaves it running while the device answers.
                uiHandler.postDelayed(dialogTimeoutTask, DIALOG_TIMEOUT_MS);
                String oldPwd = oldPasswordEdit.getText().toString();
                String newPwd = newPasswordEdit.getText().toString();
                String confirmPwd = confirmNewPasswordEdit.getText().toString();
                DebugLog.debug(TAG, "==== CheckPw easy password ====");
                if (oldPwd.length() == 0 || newPwd.length() == 0 || confirmPwd.length() == 0) {
                    removeDialogTimeoutCallback();
                    dialogLayout.setVisibility(View.GONE);
                    changePasswordDialog.dismiss();
                    showMessageDialog(getString(R.string.txt_input_password), getString(R.string.ok));
                } else if (!oldPwd.equalsIgnoreCase(FisheyeLiveViewActivity.this.currentPassword)) {
                    removeDialogTimeoutCallback();
                    dialogLayout.setVisibility(View.GONE);
                    changePasswordDialog.dismiss();
                    showMessageDialog(getString(R.string.tips_old_password_is_wrong), getString(R.string.ok));
                } else if (!newPwd.equalsIgnoreCase(confirmPwd)) {
                    removeDialogTimeoutCallback();
                    dialogLayout.setVisibility(View.GONE);
                    changePasswordDialog.dismiss();
                    showMessageDialog(getString(R.string.tips_new_passwords_do_not_match), getString(R.string.ok));
                } else if (oldPwd.equalsIgnoreCase(confirmPwd)) {
                    removeDialogTimeoutCallback();
                    dialogLayout.setVisibility(View.GONE);
                    changePasswordDialog.dismiss();
                    showMessageDialog(getString(R.string.tips_old_password_is_sametonewpwd), getString(R.string.ok));
                //enforce light validation
                } else if (newPwd.length() < 6 || newPwd.length() > 20 || !AppUtils.isAlphanumericMixed(newPwd)) {
                    removeDialogTimeoutCallback();
                    dialogLayout.setVisibility(View.GONE);
                    changePasswordDialog.dismiss();
                    showMessageDialog(getString(R.string.txt_Change_Password), getString(R.string.ok));
				} else {
                    if (camera != null) {
                        camera.changePassword(oldPwd, newPwd);
                        // The new password is kept in pwdtemp and isChangePassword marks a request
                        // in flight until the device replies. If camera is null, nothing is sent
                        // but the dialog still closes.
                        pwdtemp = newPwd;
                        isChangePassword = true;
                        DebugLog.debug(TAG, "==== IOTYPE_USER_IPCAM_SETPASSWORD_REQ ====");
                    }
                    changePasswordDialog.dismiss();
                }
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cancelling leaves the live view entirely, not just the dialog.
                finish();
                changePasswordDialog.dismiss();
            }
        });

        changePasswordDialog.show();
    }


}
