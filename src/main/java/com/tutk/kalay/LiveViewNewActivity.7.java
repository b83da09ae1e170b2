package com.tutk.kalay;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.clarecontrols.clarevisionplustutk.R;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.VideoMonitor;
import com.tutk.kalay.camera.CameraDevice;
import com.tutk.kalay.util.AnimationHelper;
import com.tutk.kalay.util.StoragePathUtils;
import com.tutk.kalay.util.TaskExecutor;
import com.tutk.kalay.view.ConfirmDialog.ConfirmDialogListener;
import com.tutk.kalay.view.roundmenu.DLRoundMenuView;
import com.tutk.kalay.view.roundmenu.OnMenuClickListener;
import com.tutk.kalay.view.roundmenu.OnMenuLongClickListener;
import com.tutk.utils.LogUtils;

import java.io.File;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

public class LiveViewNewActivity extends Activity implements ConfirmDialogListener,
        View.OnTouchListener {

    private CameraDevice camera = null;
    private DeviceInfo deviceInfo = null;
    private VideoMonitor videoMonitor = null;
    Handler uiHandler = null;

    private int channel = 0;

    private boolean autoConnect = false;
    private boolean talking = false;
    private boolean recording = false;
    private boolean isQvgaMode = false;
    private boolean isSnapping = false;
    private boolean isPaused = false;

    private String deviceUid;
    private String deviceName;
    private String connectionStatus = "";
    private boolean checkHwDecode = false;

    private String eventType = "";
    private int displayMode = -1;

    private String cameraPassword = "";
    private ScheduledFuture liveTimerTask = null;

    private ImageView coverImage;

    private LinearLayout audioLayout;

    private RelativeLayout topBar;
    private RelativeLayout bottomBar2;

    private RelativeLayout portraitPtzRow;
    private RelativeLayout portraitPtzColumn;

    private RelativeLayout containerLayout;
    private RelativeLayout loadingLayout;

    private ProgressBar progressBar;
    private AnimationDrawable loadingAnimation2;
    private Button connectButton;

    private LinearLayout controlPanel;

    private ImageButton callButton;
    private ImageButton btnMute;
    private ImageButton qvgaButton;
    private ImageButton btnCapture;
    private ImageButton btnExtra;
    private ImageButton btnAudio;

    private ImageButton soundButton;
    private ImageButton recordButton;
    private ImageButton btnZoomIn;
    private ImageButton btnPlay;
    private ImageButton landSnapshotButton;
    private ImageButton landCallButton;
    private ImageButton landSoundButton;
    private ImageButton landQvgaButton;
    private ImageButton landRecordButton;
    private ImageButton btnPtzLandToggle;
    private ImageButton btnPtzToggle;

    private ImageButton ptzUpButton;
    private ImageButton ptzDownButton;
    private ImageButton ptzLeftButton;
    private ImageButton ptzRightButton;

    private ImageView bgImageLeft;
    private ImageView bgImageRight;
    private ImageView bgImageCenter;

    private ScheduledFuture heartbeatTask = null;
    private ScheduledFuture qvgaTask = null;
    private ScheduledFuture connectTask = null;
    private ScheduledFuture delayTask = null;
    /**
     * This is a time in ms. It is both the hold threshold for a PTZ press and the delay of message
     * 101.
     */
    public int maxFrameSize = 400;
    private ScheduledExecutorService ptzExecutor;
    private long lastActivityTime;
    private DLRoundMenuView ptzRoundMenu;

    private int retryCount;

    /**
     * This is the open/closed state of the PTZ panel. Only togglePtzPanel changes it.
     */
    private boolean isScheduled;

    private boolean audioEnabled = false;

    enum Orientation {
        //竖屏
        PORTRAIT,

        //横屏按行显示
        LANDSCAPE_ROW_MAJOR,

        //横屏按列显示
        LANDSCAPE_COL_MAJOR
    }

    /**
     * Rebuilds every control from the current flags, so it can be called again after any state
     * change. audioEnabled selects which set of bars and buttons is shown.
     */
    private void refreshControls() {
        hideLoading();
        if (audioEnabled) {
            connectButton.setVisibility(View.GONE);
            btnPlay.setVisibility(View.GONE);
            btnZoomIn.setVisibility(View.GONE);
            bottomBar2.setVisibility(View.VISIBLE);
            if (recording) {
                audioLayout.setVisibility(View.VISIBLE);
                landRecordButton.setBackgroundResource(R.drawable.btn_lv_record_stop);
                landSnapshotButton.setEnabled(false);
                landQvgaButton.setEnabled(false);
            }
        } else {
            connectButton.setVisibility(View.VISIBLE);
            btnPlay.setVisibility(View.VISIBLE);
            btnZoomIn.setVisibility(View.VISIBLE);
            bottomBar2.setVisibility(View.GONE);
            topBar.setVisibility(View.VISIBLE);
            if (recording) {
                audioLayout.setVisibility(View.VISIBLE);
                recordButton.setBackgroundResource(R.drawable.btn_lv_record_stop);
                btnMute.setEnabled(false);
                qvgaButton.setEnabled(false);
            }
        }

        // Sound to the device starts only while talking and not snapping. It also needs a camera.
        if ((talking) && (!isSnapping)) {
            if (camera != null) {
                camera.TK_startSoundToDevice(channel);
                callButton.setBackgroundResource(R.drawable.btn_lv_talking_h);
                landCallButton
                        .setBackgroundResource(R.drawable.btn_lv_talking_s_h);
            }
        } else {
            progressBar.setVisibility(View.GONE);
            callButton.setBackgroundResource(R.drawable.btn_call_on_switch);
            landCallButton
                    .setBackgroundResource(R.drawable.btn_land_call_on_switch);
        }

        // These calls run on both paths, so the call buttons end up depending only on talking,
        // whatever the branch above set.
        callButton
                .setBackgroundResource((talking) ? R.drawable.btn_lv_talking_h
                        : R.drawable.btn_call_on_switch);
        landCallButton
                .setBackgroundResource((talking) ? R.drawable.btn_lv_talking_s_h
                        : R.drawable.btn_land_call_on_switch);

        // Without hardware decode, every control is disabled. This runs after the recording
        // branches, so it wins over anything they set.
        if (!checkHwDecode) {
            recordButton.setEnabled(false);
            soundButton.setEnabled(false);
            callButton.setEnabled(false);
            btnMute.setEnabled(false);
            qvgaButton.setEnabled(false);
            btnAudio.setEnabled(false);
            btnPlay.setEnabled(false);
            btnCapture.setEnabled(false);
            btnExtra.setEnabled(false);
            btnZoomIn.setVisibility(View.GONE);
        }

        // Status is matched against the localized strings. Any status that matches none of them,
        // including the empty default, gets the same background as a wrong password.
        if (connectButton != null) {
            if (getText(R.string.connstus_connecting).toString().equals(
                    connectionStatus))
                connectButton
                        .setBackgroundResource(R.drawable.btn_corners_connecting);
            else if (getText(R.string.connstus_connected).toString().equals(connectionStatus))
                connectButton
                        .setBackgroundResource(R.drawable.btn_corners_online);
            else if (getText(R.string.connstus_wrong_password).toString()
                    .equals(connectionStatus))
                connectButton
                        .setBackgroundResource(R.drawable.btn_corners_wrongpw);
            else
                connectButton
                        .setBackgroundResource(R.drawable.btn_corners_wrongpw);
        }

        connectButton.setText(this.connectionStatus);

        if (autoConnect && (camera != null))
            enableSoundToPhone(camera, channel, autoConnect);

        // -1 means no quality has been chosen yet, so the quality buttons are left alone.
        if (displayMode != -1)
            updateQualityButtons(displayMode);
    }

    private void showControlPanel() {

        controlPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Only MEDIA_MOUNTED counts. A read-only or missing card returns false.
     */
    private static boolean isSdCardMounted() {
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }


    // A press shorter than maxFrameSize ms sends a single step; a longer one ends with a stop command
    private void handlePtzCommand(final int p, int action) {

        // Press start: the time is recorded and message 101 is queued to fire after maxFrameSize
        // ms. It only fires if the finger is still down by then, because release removes it.
        if (action == MotionEvent.ACTION_DOWN) {
            lastActivityTime = System.currentTimeMillis();
            Bundle data = new Bundle();
            data.putInt("ptz_cmd", p);
            Message msg = uiHandler.obtainMessage();
            msg.what = 101;
            msg.setData(data);
            uiHandler.sendMessageDelayed(msg, maxFrameSize);

        } else if (action == MotionEvent.ACTION_UP) {
            // Drop the pending 101 first, so a short press doesn't also get the delayed hold
            // handling after its single step.
            uiHandler.removeMessages(101);
            // With maxFrameSize = 400, a release at 250 ms sends one step with sendPtzCommand(p,
            // false). A release at 600 ms takes the else branch and sends the fixed command below.
            if (System.currentTimeMillis() - lastActivityTime < maxFrameSize) {
                sendPtzCommand(p, false);
            } else {
                // Shut the executor down before sending the final command, so its queued tasks
                // don't run after it. Nulling it makes a second release skip this.
                if (ptzExecutor != null) {
                    ptzExecutor.shutdownNow();
                    ptzExecutor = null;
                }

                // camera and deviceInfo must be set by now; neither is checked on this path.
                camera
                        .sendIOCtrl(
                                deviceInfo.channelIndex,
                                AVIOCTRLDEFs.IOTYPE_USER_IPCAM_PTZ_COMMAND,
                                AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent(
                                        (byte) 0,
                                        (byte) 38, (byte) 0, (byte) 0, (byte) 0,
                                        (byte) 0));

            }
        }
    }

    /**
     * Menu indices 0–3 map to commands 1, 6, 2, 3. A click sends with false and a long click with
     * true. Any other index does nothing.
     */
    private void setupRoundMenuListeners() {
        ptzRoundMenu.setOnMenuClickListener(new OnMenuClickListener() {
            @Override
            public void onMenuClick(int index) {
                switch (index) {
                    case 0:
                        sendPtzCommand(1, false);
                        break;
                    case 1:
                        sendPtzCommand(6, false);
                        break;
                    case 2:
                        sendPtzCommand(2, false);
                        break;
                    case 3:
                        sendPtzCommand(3, false);
                        break;
                }
            }
        });
        ptzRoundMenu.setOnMenuLongClickListener(new OnMenuLongClickListener() {
            @Override
            public void onMenuLongClickEnd() {
                if (ptzExecutor != null) {
                    ptzExecutor.shutdownNow();
                    ptzExecutor = null;
                }

                camera
                        .sendIOCtrl(
                                deviceInfo.channelIndex,
                                AVIOCTRLDEFs.IOTYPE_USER_IPCAM_PTZ_COMMAND,
                                AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent(
                                        (byte) 0,
                                        (byte) 38, (byte) 0, (byte) 0, (byte) 0,
                                        (byte) 0));
            }

            @Override
            public void onMenuLongClick(int index) {
                switch (index) {
                    case 0:
                        sendPtzCommand(1, true);
                        break;
                    case 1:
                        sendPtzCommand(6, true);
                        break;
                    case 2:
                        sendPtzCommand(2, true);
                        break;
                    case 3:
                        sendPtzCommand(3, true);
                        break;
                }
            }
        });
    }

    /**
     * isScheduled is read before it is flipped at the end, so true means the panel is open and
     * this call closes it. In portrait, closing hides the round menu and brings back the row and
     * column layouts.
     */
    private void togglePtzPanel() {
        Configuration cf = getResources().getConfiguration();
        int i = cf.orientation;
        if (i == Configuration.ORIENTATION_LANDSCAPE) {
            if (isScheduled) {
                btnPtzLandToggle.setBackgroundResource(R.drawable.btn_lv_ptz_n);
                ptzLeftButton.setVisibility(View.GONE);
                ptzRightButton.setVisibility(View.GONE);
                ptzUpButton.setVisibility(View.GONE);
                ptzDownButton.setVisibility(View.GONE);
            } else {
                btnPtzLandToggle.setBackgroundResource(R.drawable.btn_lv_ptz_h);
                ptzLeftButton.setVisibility(View.VISIBLE);
                ptzRightButton.setVisibility(View.VISIBLE);
                ptzUpButton.setVisibility(View.VISIBLE);
                ptzDownButton.setVisibility(View.VISIBLE);
            }
        } else if (i == Configuration.ORIENTATION_PORTRAIT) {
            if (isScheduled) {
                btnPtzToggle.setBackgroundResource(R.drawable.btn_ptz_n);
                ptzRoundMenu.setVisibility(View.GONE);
                portraitPtzRow.setVisibility(View.VISIBLE);
                portraitPtzColumn.setVisibility(View.VISIBLE);
            } else {
                btnPtzToggle.setBackgroundResource(R.drawable.btn_ptz_h);
                ptzRoundMenu.setVisibility(View.VISIBLE);
                portraitPtzRow.setVisibility(View.GONE);
                portraitPtzColumn.setVisibility(View.GONE);
            }
        }
        // The flag flips even when orientation is neither landscape nor portrait and no view
        // changed. That can leave it out of step with what is shown.
        isScheduled = !isScheduled;
    }

    /**
     * The audio mode left on the camera goes by priority: autoConnect gives 1, otherwise talking
     * gives 2, otherwise 0. Recording is stopped before leaving.
     */
    private void onBackKeyPressed(int action) {
        DebugLog.d("LiveViewNewActivity", "==== onKeyDown KEYCODE_BACK myCamera = "
                + this.camera);
        hideLoading();

        if (camera != null) {
            camera.inLiveView = false;
            if (autoConnect) {
                camera.audioMode = 1;
            } else if (talking) {
                camera.audioMode = 2;
            } else {
                camera.audioMode = 0;
            }

            camera.TK_stopRecording(channel);
        }

        // Action 2 tears down the live view but keeps the activity open.
        if (2 != action) {
            this.finish();
        }
    }

    private void cancelStopPlayback() {
        if (stopPlaybackRunnable != null)
            uiHandler.removeCallbacks(stopPlaybackRunnable);
    }

    /**
     * cancel(true) interrupts the task if it is running. Nulling the field makes a repeat call a
     * no-op.
     */
    private void cancelDelayTask() {
        if (delayTask != null) {
            DebugLog.d("LiveViewNewActivity", "==== reMoveDelayRun ====");
            delayTask.cancel(true);
            delayTask = null;
        }
    }

    private void cancelViewTimeout() {
        if (idleRunnable != null) {
            uiHandler.removeCallbacks(idleRunnable);
            Log.i("LiveViewNewActivity", "--取消观看超时--");
        }
    }

    private void cancelDialogTask() {
        if (connectTask != null) {
            DebugLog.d("LiveViewNewActivity", "==== reMoveDelayRunDlg ====");
            connectTask.cancel(true);
            connectTask = null;
        }
    }

    private void cancelIframeTask() {
        if (timeoutRunnable != null) {
            DebugLog.d("LiveViewNewActivity", "==== reMoveDelayRunIframe ====");
            uiHandler.removeCallbacks(timeoutRunnable);
        }
    }

    private void cancelQvgaTask() {
        if (qvgaTask != null) {
            DebugLog.d("LiveViewNewActivity", "==== reMoveDelayRunQVGA ====");
            qvgaTask.cancel(true);
            qvgaTask = null;
        }
    }

    private Runnable finishRunnable = new Runnable() {

        @Override
        public void run() {
            finish();
        }
    };

    /**
     * finishRunnable is set when the object is built, so this check always passes.
     */
    private void cancelFinishTask() {
        if (finishRunnable != null) {
            uiHandler.removeCallbacks(finishRunnable);
        }
    }


    private void cancelListenTask() {
        if (heartbeatTask != null) {
            DebugLog.d("LiveViewNewActivity", "==== delayRunStartListen ====");
            heartbeatTask.cancel(true);
            heartbeatTask = null;
        }
    }

    /**
     * The cover is hidden only when it is visible and hardware decode has been confirmed. The
     * change is posted to the UI thread so callers on other threads can use this.
     */
    private void hideLoading() {
        DebugLog.d("LiveViewNewActivity", "==== reMoveprogress ====");
        if (coverImage != null) {
            if (coverImage.getVisibility() == View.VISIBLE && checkHwDecode) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        coverImage.setVisibility(View.GONE);
                        AnimationHelper.stopAnimation(loadingAnimation2);
                    }
                });
            }
        }
    }

    private Orientation m_minFrameMode = Orientation.PORTRAIT;

    private int videoHeight;
    private int videoWidth;
    private int frameCount;
    private int bitrateKbps;

    /**
     * Nothing happens until both video dimensions are known. A square screen counts as portrait,
     * and portrait leaves the layout params untouched.
     */
    private void rescaleMonitor() {

        if ((videoHeight != 0) && (videoWidth != 0)) {
            Display display = getWindowManager().getDefaultDisplay();
            Point point = new Point();
            display.getSize(point);
            int screenWidth = point.x;
            int screenHeight = point.y;

            if ((videoMonitor != null) && (containerLayout != null)) {
                DebugLog.d("LiveViewNewActivity", "==== reScaleMonitor run ==== "
                        + "screenHeight = " + screenHeight + " screenWidth = "
                        + screenWidth);

                if (screenHeight >= screenWidth) {
                    // Portrait mode
                    m_minFrameMode = Orientation.PORTRAIT;
                } else if (videoMonitor.getLayoutParams().width > screenWidth) {
                    m_minFrameMode = Orientation.LANDSCAPE_COL_MAJOR;
                    videoMonitor.getLayoutParams().width = screenWidth;
                    videoMonitor.getLayoutParams().height = screenHeight;
                } else {
                    m_minFrameMode = Orientation.LANDSCAPE_ROW_MAJOR;
                    videoMonitor.getLayoutParams().width = screenWidth;
                    videoMonitor.getLayoutParams().height = screenHeight;
                }

                // These fields hold the monitor's resulting height and width, whatever their names
                // say.
                frameCount = videoMonitor.getLayoutParams().height;
                bitrateKbps = videoMonitor.getLayoutParams().width;
                DebugLog.d("LiveViewNewActivity", "==== mMiniVideoHeight ==== " + frameCount
                        + " ==== mMiniVideoWidth ==== " + bitrateKbps
                        + " mFrameMode = " + this.m_minFrameMode);

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        // The params were changed in place, so setting them again is what makes
                        // the view lay out with the new size. This happens only in landscape.
                        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                            videoMonitor
                                    .setLayoutParams(videoMonitor
                                            .getLayoutParams());
                    }
                });
            }
        }
    }

    private void cancelStreamTask() {
        if (liveTimerTask != null) {
            liveTimerTask.cancel(true);
            liveTimerTask = null;
        }
    }

    /**
     * The runnable reads the camera field when it runs, one second later, not the value checked
     * here.
     */
    private void scheduleCameraRefresh() {
        if (this.camera != null)
            uiHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    camera.refresh();
                }
            }, 1000);
    }

    /**
     * A null status is ignored. Every other value, known or not, sets the full set of background
     * views.
     */
    public void updateLiveBackground(String status) {
        LogUtils.I("LiveViewNewActivity", "==== setLiveBgUI ====   ConnStatus = " + status);
        if (status == null) {
            return;
        }
        if (getText(R.string.connstus_connecting).toString().equals(status)) {
            coverImage.setVisibility(View.VISIBLE);
            AnimationHelper.startAnimation(loadingAnimation2);
            loadingLayout.setVisibility(View.VISIBLE);
            bgImageCenter.setVisibility(View.GONE);
        } else if (getText(R.string.connstus_connected).toString().equals(status)) {

            btnAudio.setEnabled(true);
            btnPlay.setEnabled(true);

            loadingLayout.setVisibility(View.VISIBLE);
            coverImage.setVisibility(View.GONE);
            AnimationHelper.stopAnimation(loadingAnimation2);
            bgImageCenter.setVisibility(View.GONE);

            // The snapshot is looked up by uid. hasSnapshot is true only if the file exists and
            // decodes to a bitmap. A missing file and a file that fails to decode show the same
            // placeholder.
            File f = new File(StoragePathUtils.getLiveViewPicPath(deviceInfo.uid));
            if (f.exists()) {
                Bitmap bmp = BitmapFactory.decodeFile(f.getAbsolutePath());
                if (bmp != null) {
                    deviceInfo.hasSnapshot = true;
                    bgImageLeft.setImageBitmap(bmp);
                    bgImageLeft.setVisibility(View.VISIBLE);
                    bgImageRight.setVisibility(View.GONE);
                    DebugLog.d("LiveViewNewActivity", "==== imageView.setImageBitmap(bitmap); ====");
                } else {
                    deviceInfo.hasSnapshot = false;
                    bgImageLeft.setVisibility(View.GONE);
                    bgImageRight.setVisibility(View.VISIBLE);
                }
            } else {
                deviceInfo.hasSnapshot = false;
                bgImageLeft.setVisibility(View.GONE);
                bgImageRight.setVisibility(View.VISIBLE);
            }
        } else if (getText(R.string.connstus_wrong_password).toString()
                .equals(status)) {
            loadingLayout.setVisibility(View.VISIBLE);
            coverImage.setVisibility(View.GONE);
            AnimationHelper.stopAnimation(loadingAnimation2);

            bgImageLeft.setVisibility(View.GONE);
            bgImageRight.setVisibility(View.VISIBLE);
            bgImageCenter
                    .setImageResource(R.drawable.btn_add_device_unknow);
            bgImageCenter.setVisibility(View.VISIBLE);
        } else {
            loadingLayout.setVisibility(View.VISIBLE);
            coverImage.setVisibility(View.GONE);
            AnimationHelper.stopAnimation(loadingAnimation2);

            bgImageLeft.setVisibility(View.GONE);
            bgImageRight.setVisibility(View.VISIBLE);
            bgImageCenter
                    .setImageResource(R.drawable.btn_add_device_refresh);
            bgImageCenter.setVisibility(View.VISIBLE);
        }
    }

    /**
     * b both turns on sound to the phone and picks the highlighted icons. Both sound buttons are
     * re-enabled in every case, even if refreshControls disabled them earlier.
     */
    public void enableSoundToPhone(CameraDevice camera, int channel,
                                   boolean b) {
        camera.TK_startSoundToPhone(channel, b);

        this.soundButton
                .setBackgroundResource(b ? R.drawable.btn_tb_sound_h
                        : R.drawable.btn_tb_sound_switch);
        this.soundButton.setEnabled(true);
        this.landSoundButton
                .setBackgroundResource(b ? R.drawable.btn_lv_sound_s_h
                        : R.drawable.btn_land_sound_switch);
        this.landSoundButton.setEnabled(true);
    }

    /**
     * Both sides of the test compare videoWidth, so this runs exactly when videoWidth is nonzero.
     * Order: request the new quality, stop the current show on the UI thread, detach the monitor,
     * then schedule the restart.
     */
    public void resetStream(int videoQuality) {

        int width = 0;
        if ((videoWidth != width) || (videoWidth != width)) {
            CameraDevice cam = this.camera;
            if (cam != null) {
                cam.changeVideoQuality(channel, (byte) videoQuality);
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        camera.TK_stopShow(channel);
                    }
                });
            }

            VideoMonitor monitor = this.videoMonitor;
            if (monitor != null) {
                monitor.TK_deattachCamera();
            }

            // Cancelling first keeps only one restart pending. Calling this twice within 500 ms
            // leaves only the later restart.
            cancelStreamTask();

            liveTimerTask = TaskExecutor.schedule(
                    restartShowRunnable, 500);
        }
    }


}
