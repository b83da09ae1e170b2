package com.tutk.kalay;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.Time;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.clarecontrols.clarevisionplustutk.R;
import com.tutk.IOTC.VideoMonitor;
import com.tutk.IOTC.camera.InterfaceCtrl;
import com.tutk.kalay.camera.CameraDevice;
import com.tutk.kalay.util.AnimUtils;
import com.tutk.kalay.util.BitmapSaver;
import com.tutk.kalay.util.StoragePathUtils;
import com.tutk.kalay.util.TaskExecutor;
import com.tutk.kalay.util.WeakHandler;
import com.tutk.kalay.view.ConfirmDialog;
import com.tutk.utils.LogUtils;
import java.util.concurrent.ScheduledFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LiveViewNewActivity extends Activity implements ConfirmDialog.ConfirmDialogListener, View.OnTouchListener {
    private CameraDevice mCamera = null;
    private VideoMonitor mVideo = null;
    private String mUID;
    private String mDeviceName;
    private int mAuthority;
    private int mChannel = 0;
    private int mGroup = 0;
    private String mConnStatus = "";
    private int mDecodeStatus = 0;
    private DeviceInfo mDevice = null;
    private boolean isSnap = false;
    private TaskExecutor taskExecutor;
    /**
     * 3 * 60 * 1000 = 180000 ms, which the elapsed timer shows as 03:00. ElapsedTimer restores
     * this value if it drops to zero or below.
     */
    private long idleTimeout = 3 * 60 * 1000; // 录像时长上限
    private boolean isPause = false;
    private Orientation orientation = Orientation.PORTRAIT;
    private String animState;
    private boolean isAutoRun = false;
    private boolean mIsAudioOn = false;
    private boolean recording = false;
    private boolean isZoomed = false;
    private boolean isResumed = false;
    private boolean initialized = false;
    private boolean checkHwDecode = false;
    private String eventType = "";
    private boolean cancelled = false;
    private boolean ptzEnabled = false;
    private boolean permissionRequesting = false;
    private boolean isCreate = false;

    /**
     * Frames delivered here are ignored. It is unregistered in onDestroy only when
     * isPermissionGranted is set.
     */
    private InterfaceCtrl.OnDecoderRgbListener rgbListener = new InterfaceCtrl.OnDecoderRgbListener() {
        @Override
        public void onDecoderRgbReturned(byte[] buffer) {
        }
    };

    private Runnable finishRunnable = new Runnable() {

        @Override
        public void run() {
            finish();
        }
    };

    private ScheduledFuture liveTimerTask = null;
    private ScheduledFuture connectTask = null;
    private ImageButton recordButton;
    private ImageButton soundButton; //监听
    private ImageButton callButton; //呼叫
    private ImageButton btnMute; //截图
    private ImageButton qvgaButton; //高低清切换；
    private ImageButton landSoundButton; //横屏监听
    private ImageButton landCallButton; //横屏呼叫
    private ImageButton landSnapshotButton; //横屏截图
    private ImageButton landQvgaButton; //横屏高低清
    private ImageButton landRecordButton;
    private ImageButton btnPlay;
    private ImageButton btnPtzToggle;
    private ImageButton ptzUpButton; //云台上
    private ImageButton ptzDownButton; //云台下
    private ImageButton ptzLeftButton; //云台左
    private ImageButton ptzRightButton; //云台右
    private ImageButton btnZoomIn;
    private ImageButton btnFlip; //上下翻转
    private ImageButton btnFlipAlt; //横屏上下翻转
    private ImageButton btnBack; //横屏左右翻转
    private ImageButton btnExtra; //左右翻转

    private ImageButton btnAudio;
    private RelativeLayout loadingLayout;
    private RelativeLayout loadingLayout2;
    private ProgressBar progressBar; //中央进度条
    private ImageView coverImage, bgImageCenter;
    private AnimationDrawable loadingAnimation2;
    private TextView elapsedTimeText, animTextView; //时间显示为00:00
    private Button connectButton, btnHighQuality, btnMediumQuality; //连接状态按钮
    private boolean isPermissionAsked = false, isPermissionGranted = false;

    Handler uiHandler = null;
    private Handler delayHandler = null;
    private int devIndex;
    private boolean isNeedShowLoading = false;
    private boolean isTouch2start = false;
    private boolean isScheduled;
    private boolean ptzClick = false;

    enum Orientation {
        PORTRAIT,
        LANDSCAPE_ROW_MAJOR,
        LANDSCAPE_COL_MAJOR
    }

    // 播放界面初始化
    public void initLiveUI() {
        // checkHwDecode makes this body run once per stream. Only deinitLiveUI clears it again, so
        // repeated ready callbacks do not re-enable the controls twice.
        if (!checkHwDecode) {
            checkHwDecode = true;
            // The decode status is reset only while the hardware codec is usable; otherwise the
            // previous value is kept.
            if (!NewMultiViewActivity.isCodecUnavailable) mDecodeStatus = 0;
            NewMultiViewActivity.isLiveViewPending = true;
            cancelIframeTask();
            hideLoading();

            // Button changes must run on the UI thread. The camera calls after this block run
            // right away on the calling thread, so they can happen before the buttons are enabled.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadingLayout.setVisibility(View.GONE);
                    recordButton.setEnabled(true);
                    landRecordButton.setEnabled(true);
                    soundButton.setEnabled(true);
                    landSoundButton.setEnabled(true);
                    callButton.setEnabled(true);
                    landCallButton.setEnabled(true);
                    btnMute.setEnabled(true);
                    landSnapshotButton.setEnabled(true);
                    qvgaButton.setEnabled(true);
                    landQvgaButton.setEnabled(true);
                    btnAudio.setEnabled(true);
                    btnPlay.setEnabled(true);
                    btnZoomIn.setVisibility(View.VISIBLE);

                    // The four flip buttons follow ptzEnabled. The other controls are enabled
                    // unconditionally.
                    if (ptzEnabled) {
                        btnFlip.setEnabled(true);
                        btnExtra.setEnabled(true);
                        btnFlipAlt.setEnabled(true);
                        btnBack.setEnabled(true);
                    } else {
                        btnFlip.setEnabled(false);
                        btnExtra.setEnabled(false);
                        btnFlipAlt.setEnabled(false);
                        btnBack.setEnabled(false);
                    }
                    Log.i("LiveViewNewActivity", "设置Enable-1：" + ptzEnabled);
                }
            });
            mCamera.setStatus(0);
            mCamera.setMode(mDevice.mode);
        }
    }

    public void deinitLiveUI() {
        DebugLog.d("LiveViewNewActivity", "==== deinitLiveUI ====");
        // Everything, including clearing checkHwDecode, happens inside the UI runnable, so
        // initLiveUI is re-armed only once this has run.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (checkHwDecode) {
                    NewMultiViewActivity.isLiveViewPending = true;
                    checkHwDecode = false;
                }

                resetControlButtons();
                hideLoading();
                progressBar.setVisibility(View.GONE);

                landSoundButton.setBackgroundResource(R.drawable.btn_land_sound_switch);
                landCallButton.setBackgroundResource(R.drawable.btn_land_call_on_switch);
                landSnapshotButton.setBackgroundResource(R.drawable.btn_land_snapshot_off_switch);
                landQvgaButton.setBackgroundResource(R.drawable.btn_land_qvga_switch);
                btnFlipAlt.setBackgroundResource(R.drawable.btn_land_vertical_switch);
                btnBack.setBackgroundResource(R.drawable.btn_land_horizontal_switch);

                soundButton.setBackgroundResource(R.drawable.btn_tb_sound_switch);
                callButton.setBackgroundResource(R.drawable.btn_call_on_switch);
                btnMute.setBackgroundResource(R.drawable.btn_snapshot_off_switch);
                qvgaButton.setBackgroundResource(R.drawable.btn_qvga_switch);
                btnFlip.setBackgroundResource(R.drawable.btn_vertical_switch);
                btnExtra.setBackgroundResource(R.drawable.btn_horizontal_switch);

                // Recording is stopped before the record buttons are disabled and the recording
                // flag is cleared below.
                stopRecording();
                recordButton.setEnabled(false);
                landRecordButton.setEnabled(false);
                landSoundButton.setEnabled(false);
                soundButton.setEnabled(false);
                landCallButton.setEnabled(false);
                callButton.setEnabled(false);
                btnMute.setEnabled(false);
                landSnapshotButton.setEnabled(false);
                qvgaButton.setEnabled(false);
                landQvgaButton.setEnabled(false);
                btnAudio.setEnabled(false);
                btnPlay.setEnabled(false);
                btnFlipAlt.setEnabled(false);
                btnFlip.setEnabled(false);
                btnBack.setEnabled(false);
                btnExtra.setEnabled(false);
                btnZoomIn.setVisibility(View.GONE);

                isAutoRun = false;
                mIsAudioOn = false;
                recording = false;
                isZoomed = false;
                isSnap = false;
                loadingLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    // 取出字符串中的第一段数字
    public String extractDigits(String text) {
        // Returns the first run of digits with leading zeros kept, e.g. "ab007cd34" gives "007".
        // It gives "" when there is none. A null text throws from Pattern.matcher.
        Matcher matcher = Pattern.compile("\\d+").matcher(text);
        if (matcher.find()) {
            return matcher.group(0);
        }
        return "";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 3 with RESULT_OK needs no action. Request 2 is handled only when the result code
        // is exactly 1.
        if ((requestCode == 3) && (resultCode == RESULT_OK)) {
            return;
        }

        if ((requestCode == 2) && (resultCode == 1)) {
            finish();
            return;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DebugLog.d("LiveViewNewActivity", "==== onConfigurationChanged run ====");

        // Zoom is reset before the relayout so a pinch scale does not carry over to the new
        // layout.
        if (mVideo != null) mVideo.scaleReset();
        // This local shadows the orientation field, which this method leaves unchanged.
        // Orientations other than landscape or portrait keep the current layout.
        int orientation = getResources().getConfiguration().orientation;

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setupLandscapeLayout();
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            setupPortraitLayout();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NewMultiViewActivity.isLiveViewPending = true;
        Bundle bundle = getIntent().getExtras();
        // Both handlers exist before initFromBundle runs.
        uiHandler = new WeakHandler<>(messageListener);
        delayHandler = new WeakHandler<>(readyListener);
        initFromBundle(bundle);
        taskExecutor = new TaskExecutor(2, 3, 10000L);
    }

    @Override
    protected void onDestroy() {
        cancelViewTimeout();
        // The IOTC listener is unregistered after the disconnect. The YUV and RGB listeners are
        // removed under the same flags that cancel() uses to pick the stream type.
        if (null != mCamera) {
            mCamera.TK_disconnect();
            mCamera.TK_unregisterIOTCListener(iotcListener);
            if (isPermissionAsked) {
                mCamera.TK_unRegisterYuvListener(yuvListener);
                BitmapSaver.closeStream();
            }
            if (isPermissionGranted) {
                mCamera.TK_unRegisterRgbListener(rgbListener);
            }
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        DebugLog.d("LiveViewNewActivity", "==== onKeyDown ====");
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            DebugLog.d("LiveViewNewActivity", "==== onKeyDown KEYCODE_BACK====");
            // In landscape, back only rotates to portrait. Returning here skips super.onKeyDown,
            // so the activity does not leave.
            if (orientation != Orientation.PORTRAIT) {
                DebugLog.d("LiveViewNewActivity", "==== onKeyDown SCREEN_ORIENTATION_SENSOR_PORTRAIT====");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                        NewMultiViewActivity.isLiveViewPending = true;
                    }
                });
                return false;
            } else if (orientation == Orientation.PORTRAIT) {
                DebugLog.d("LiveViewNewActivity", "==== onKeyDown quit====");
                cancelIframeTask();

                // In portrait, this runs and then falls through to the default back handling.
                onBackKeyPressed(0);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // eventType is always overwritten, even with "" when the extra is missing. An empty
            // type is not handled further but still affects the "2000" check in onResume.
            eventType = bundle.getString("event_type", "");
            boolean isOnNew = "".equalsIgnoreCase(eventType);
            Log.i("LiveViewNewActivity", "onNewIntent mIsOnNew = " + isOnNew + " eventType = " + eventType);
            if (!isOnNew) handleEventIntent(intent);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isScheduled = false;
        updatePtzLayout();
        Log.i("LiveViewNewActivity", "[onPause]-是否在申请权限：" + permissionRequesting);
        // While a runtime permission request is pending, the dialog pauses the activity. Returning
        // early keeps the stream, listeners and audio running. Only request code 100 clears this
        // flag.
        if (permissionRequesting) return;
        cancelViewTimeout();
        cancelIframeTask();
        initialized = false;
        if (mCamera != null) {
            // The snapshot is taken before detaching the view and stopping the show, while a
            // current bitmap still exists.
            String filePath = StoragePathUtils.getLiveViewPicPath(mCamera.getDeviceUid());
            boolean isSetOK = mCamera.TK_setSnapshotByCurrentBitmap(mChannel, filePath, 0L, false);
            Log.i("LiveViewNewActivity", "截图, 解码方式：" + NewMultiViewActivity.isCodecUnavailable + ", 是否成功：" + isSetOK);
            if (mVideo != null) mVideo.TK_deattachCamera();
            mCamera.isInForeground = false;
            if (mDevice.twsMode == 1) mCamera.TK_stopAcousticEchoCanceler();
            mCamera.TK_unregisterIOTCListener(iotcListener);
            mCamera.TK_stopSoundToDevice(mChannel);
            mCamera.TK_stopSoundToPhone(mChannel);
            mCamera.TK_stopShow(mChannel);
        }
        // resetControlButtons runs only once isCreate is set.
        if (isCreate) resetControlButtons();
        if (recording) stopRecording();
        isAutoRun = false;
        mIsAudioOn = false;
        recording = false;
        isSnap = false;
        NewMultiViewActivity.isLiveViewPending = true;
        // Leaving while in landscape requests portrait, so the next resume starts in the portrait
        // layout.
        if (orientation != Orientation.PORTRAIT) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (100 == requestCode) {
            permissionRequesting = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // mCamera is dereferenced here, before the null check further down.
        mCamera.isInForeground = true;
        AppContext.getInstance().setCurrentUid(mUID);
        AppContext.getInstance().setCurrentChannel(mChannel);

        // The UI is first put in its disabled, loading state. initLiveUI re-enables it once the
        // stream is ready.
        deinitLiveUI();
        boolean isConnected = mCamera.TK_isChannelConnected(mChannel);
        LogUtils.I("LiveViewNewActivity", "onResume isConnected = " + isConnected + ", mConnStatus = " + mConnStatus + ", mSelectedChannel, = " + mChannel + ", on = " + mConnStatus.equals(getResources().getString(R.string.connstus_connected)));
        // If the channel is down but the stored text still says connected, the status is
        // downgraded before the background is updated.
        if (!isConnected && getText(R.string.connstus_connected).toString().equals(mConnStatus)) {
            mConnStatus = getText(R.string.connstus_disconnect).toString();
            if (connectButton != null) {
                connectButton.setText(mConnStatus);
                connectButton.setBackgroundResource(R.drawable.btn_corners_wrongpw);
            }
        }

        if (mConnStatus != null && !mConnStatus.equals("")) {
            // update connection status
            updateLiveBackground(mConnStatus);
        }

        isResumed = true;

        if (mCamera != null) {
            mCamera.TK_registerIOTCListener(iotcListener);

            DebugLog.d("LiveViewNewActivity", "LiveView 0x1ff, onResume----->startShow() isAutoRunLive = " + NewMultiViewActivity.isLiveViewPending);
            if (NewMultiViewActivity.isLiveViewPending && !isPause) {
                // Event type "2000" on a device with twsMode 1 turns on both listening and talking
                // for this resume.
                if (eventType.equalsIgnoreCase("2000") && mDevice.twsMode == 1) {
                    isAutoRun = true;
                    mIsAudioOn = true;
                }
                // Cancelling first keeps a single idle timer pending. 30 * 60 * 1000 = 1800000 ms,
                // or 30 minutes.
                cancelViewTimeout();
                uiHandler.postDelayed(idleRunnable, 30 * 60 * 1000);
                loadingLayout.setVisibility(View.GONE);
                // Only the first resume with initialized set passes false as the second argument.
                // Clearing isFirstLaunch makes later resumes pass true.
                if (initialized && NewMultiViewActivity.isFirstLaunch) {
                    mCamera.TK_startShow(mChannel, false, NewMultiViewActivity.isCodecUnavailable, false);
                    NewMultiViewActivity.isFirstLaunch = false;
                } else {
                    DebugLog.d("LiveViewNewActivity", "LiveView 0x1ff, onResume----->startShow()");
                    mCamera.TK_startShow(mChannel, true, NewMultiViewActivity.isCodecUnavailable, false);
                }
            } else {
                loadingLayout.setVisibility(View.VISIBLE);
            }
            // Both orientations take the same call. Only when auto-run is off is the sound button
            // reset to its idle image.
            if (isAutoRun && orientation == Orientation.PORTRAIT)
                enableSoundToPhone(mCamera, mChannel, isAutoRun);//竖屏听呼叫
            else if (isAutoRun && orientation != Orientation.PORTRAIT)
                enableSoundToPhone(mCamera, mChannel, isAutoRun);//横屏听呼叫
            else soundButton.setBackgroundResource(R.drawable.btn_tb_sound_switch);

            if (mIsAudioOn && orientation == Orientation.PORTRAIT) { //竖屏说呼叫
                isSnap = true;
                mCamera.TK_startSoundToDevice(mChannel);
            } else if (mIsAudioOn && orientation != Orientation.PORTRAIT) { //横屏说呼叫
                isSnap = true;
                mCamera.TK_startSoundToDevice(mChannel);
            }
            callButton.setBackgroundResource(mIsAudioOn ? R.drawable.btn_lv_talking_h : R.drawable.btn_call_on_switch);
            landCallButton.setBackgroundResource(mIsAudioOn ? R.drawable.btn_lv_talking_s_h : R.drawable.btn_land_call_on_switch);

            LogUtils.I("LiveViewNewActivity", "isConnected = " + isConnected + ", mConnStatus = " + mConnStatus);
            // A refresh is scheduled only when the channel is really connected and the displayed
            // status agrees.
            if (isConnected && getText(R.string.connstus_connected).toString().equals(mConnStatus)) {
                scheduleCameraRefresh();
            }
        }
        mVideo.TK_attachCamera(mCamera, mChannel);
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    private class ElapsedTimer extends Thread {
        long now = 0; //当前系统时间
        long last = 0; //上次系统时间
        long timeElasped = 0l; //持续时间
        /**
         * Despite its name, this flag is true while the thread runs. run() sets it, and
         * stopTimer() clears it to end the loop.
         */
        public boolean stop = false; // 线程运行标志位
        Time mTime = new Time();
        String curTime; // 格式化后的持续时间

        public void stopTimer() {
            stop = false;
        }

        @Override
        public void run() {
            stop = true;
            while (stop) {
                now = System.currentTimeMillis();
                // Time is accumulated in ticks of at least one second. A gap of 2000 ms or more
                // adds nothing. For example, the first tick, with last at 0, adds 0. A tick 1050
                // ms after the previous one adds 1050.
                if (now - last >= 1000) {
                    if (now - last >= 2000) timeElasped += 0;
                    else timeElasped += (now - last);
                    mTime.set(timeElasped);
                    // Only minutes and seconds are formatted, so a duration of an hour or more is
                    // not shown in full.
                    curTime = mTime.format("%M:%S");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            elapsedTimeText.setText(curTime);
                            if (idleTimeout <= 0)
                                idleTimeout = 3 * 60 * 1000;
                            // Recording stops once the accumulated time reaches idleTimeout, e.g.
                            // 180000 ms at 03:00.
                            if (timeElasped >= idleTimeout && recording)
                                stopRecording();    //到达时长上限时停止录像
                        }
                    });
                    last = now;
                }
            }
        }
    }

    @Override
    public void onStreamStart() {
        showChangePasswordDialog();
    }

    @Override
    public void cancel() {
        cancelled = true;
        // The animState key is stored as TRUE before the stream is restarted.
        PreferenceUtils.put(this, animState, Boolean.TRUE);
        if (mVideo != null) {
            mVideo.TK_deattachCamera();
        }
        // The idle timer is restarted with the same 30 minute delay as onResume.
        cancelViewTimeout();
        uiHandler.postDelayed(idleRunnable, 30 * 60 * 1000);
        coverImage.setVisibility(View.VISIBLE);
        AnimUtils.start(loadingAnimation2);
        loadingLayout.setVisibility(View.VISIBLE);
        bgImageCenter.setVisibility(View.GONE);
        // The stream type follows the permission flags: RGB if granted, YUV if only asked, plain
        // otherwise. The view is re-attached only after the show has started.
        if (isPermissionGranted) {
            mCamera.TK_startShowWithRGB(mChannel, true, NewMultiViewActivity.isCodecUnavailable, false);
        }
        else if (isPermissionAsked) {
            mCamera.TK_startShowWithYUV(mChannel, true, NewMultiViewActivity.isCodecUnavailable, false);
        }
        else {
            mCamera.TK_startShow(mChannel, true, NewMultiViewActivity.isCodecUnavailable, false);
        }
        mVideo.TK_attachCamera(mCamera, mChannel);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
            case R.id.iv_lv_ptz_up:
                // Each direction sends its code with 0 on press and the same code with 1 on
                // release. Other actions send nothing.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ptzUpButton.setBackgroundResource(R.drawable.btn_lv_ptz_up_h);
                    handlePtzCommand(1, 0);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    ptzUpButton.setBackgroundResource(R.drawable.btn_lv_ptz_up_n);
                    handlePtzCommand(1, 1);
                }
                break;
            case R.id.iv_lv_ptz_down:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ptzDownButton.setBackgroundResource(R.drawable.btn_lv_ptz_down_h);
                    handlePtzCommand(2, 0);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    ptzDownButton.setBackgroundResource(R.drawable.btn_lv_ptz_down_n);
                    handlePtzCommand(2, 1);
                }
                break;
            case R.id.iv_lv_ptz_left:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ptzLeftButton.setBackgroundResource(R.drawable.btn_lv_ptz_left_h);
                    handlePtzCommand(3, 0);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    ptzLeftButton.setBackgroundResource(R.drawable.btn_lv_ptz_left_n);
                    handlePtzCommand(3, 1);
                }
                break;
            case R.id.iv_lv_ptz_right:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ptzRightButton.setBackgroundResource(R.drawable.btn_lv_ptz_right_h);
                    handlePtzCommand(6, 0);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    ptzRightButton.setBackgroundResource(R.drawable.btn_lv_ptz_right_n);
                    handlePtzCommand(6, 1);
                }
                break;
            default:
                break;
        }
        // Every touch is reported as consumed, including on views not listed above.
        return true;
    }
}
