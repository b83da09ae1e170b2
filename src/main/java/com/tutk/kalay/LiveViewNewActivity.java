package com.tutk.kalay;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.clarecontrols.clarevisionplustutk.R;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.VideoMonitor;
import com.tutk.IOTC.camera.InterfaceCtrl;
import com.tutk.kalay.camera.CameraDevice;
import com.tutk.kalay.util.TaskExecutor;
import com.tutk.kalay.util.WeakHandler;
import com.tutk.kalay.view.ConfirmDialog;
import com.tutk.kalay.view.MessageDialog;
import com.tutk.kalay.view.roundmenu.DLRoundMenuView;
import com.tutk.kalay.xunfei.SpeechRecognizer;
import com.tutk.kalay.xunfei.VoiceLineView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

// Live view screen for a single camera channel.
public class LiveViewNewActivity extends Activity implements ConfirmDialog.ConfirmDialogListener, View.OnTouchListener {

    /**
     * Selects between the portrait layout and the two landscape arrangements; the screen starts in
     * PORTRAIT.
     */
    enum LayoutMode {
        PORTRAIT,
        LANDSCAPE_ROW_MAJOR,
        LANDSCAPE_COL_MAJOR
    }

    private static boolean isConnected;
    private LinearLayout moreLayout;
    private TextView connectionModeText;
    private TextView frameRatioText;
    private ImageButton ioControllerButton;
    private TextView bitRateText;
    private ImageButton playButton;
    private TextView fpsText;
    private ImageButton soundOnOffToggleButton;
    private TextView frameCountText;
    private ImageButton buttonBrightness;
    private TextView connectingText;
    private ImageButton buttonContrast;
    private TextView frameRateText;
    private ScheduledExecutorService ptzExecutor;
    private ImageButton buttonEnhancedContrastBrightness;
    private TextView frameCountSlashText;
    private boolean isScheduled;
    private ImageButton navLeftButton;
    private TextView codecText;
    private long lastClickTime;
    private ImageButton navRightButton;
    private TextView audioFrameText;
    private ImageButton landQvgaButton;
    private TextView ioInfoText;
    private boolean authKeyEnabled;
    private ImageButton navUpButton;
    private TextView cmdText;
    private String latestVersion;
    private ImageButton navDownButton;
    private TextView resolutionText;
    private ImageButton navZoomInButton;
    private TextView onlineCountText;
    private int currentVersion;
    private ImageButton navZoomOutButton;
    private TextView incompleteFrameText;
    private String authKeyValue;
    private ImageButton navFocusFarButton;
    private TextView sessionModeText;
    private ImageButton navFocusNearButton;
    private TextView deviceInfoText;
    private ImageButton flipVerticalButton;
    private LinearLayout speechLayout;
    private ImageButton flipHorizontalButton;
    private VoiceLineView voiceLineView;
    private RelativeLayout loadingLayout;
    private ImageView speechCancelView;
    private ImageView bgImageLeft;
    private TextView speechText;
    private ImageView bgImageRight;
    private ImageView bgImageCenter;
    private RelativeLayout bottomLayout;
    private RelativeLayout otaLayout;
    private Context activityContext;
    private LinearLayout bottomBar;
    private MessageDialog messageDialog;
    private String deviceUid;
    private LinearLayout topBarLayout;
    private String deviceName;
    private LinearLayout controlPanel;
    private TaskExecutor playerController;
    private LinearLayout loadingPanel;
    private RelativeLayout cameraInfoLayout;
    private RelativeLayout monitorLayout;
    private ProgressBar progressBar;
    private RelativeLayout portraitLayout;
    private ImageView snapshotView;
    private RelativeLayout bottomBar2;
    private RelativeLayout topBar;
    private RelativeLayout landscapeLayout;
    private TextView titleText;
    private RelativeLayout recordingLayout;
    private int videoWidth;
    private DLRoundMenuView roundMenuView;
    private RelativeLayout speechRootLayout;
    private int videoHeight;
    private ImageButton btnMoreSpeed;
    private TextView recordTimeText;
    private int cameraIndex;
    private ImageButton btnMoreSound;
    private ImageView recordingIndicator;
    private int monitorIndex;
    private ImageButton btnMoreSetPtz;
    private AnimationDrawable mAnimationDrawable;
    private ImageButton btnMoreClearPtz;
    private AnimationDrawable recordingAnimation;
    private ImageButton btnAlt;
    private ImageButton btnZoom;
    private String snapshotPath;
    private Button qualityButton;
    private Button resolutionButton;
    private Button presetButton;
    // Frames received since the previous frame info report
    private int frameCountDelta;
    private TextView qualityText;
    private TextView statusText;
    private ElapsedTimer recordingThread;
    private Button retryButton;
    private TextView timeText;
    private CameraDevice camera = null;
    private DeviceInfo deviceInfo = null;
    private VideoMonitor videoMonitor = null;
    Handler uiHandler = null;
    private Handler workHandler = null;
    private int channel = 0;
    private int frameRate = 0;
    private long bitRate = 0L;
    private int onlineNm = 0;
    private int frameCount = 0;
    private int incompleteFrameCount = 0;
    private boolean isListening = false;
    private boolean isSpeaking = false;
    private boolean isRecording = false;
    private boolean isQvgaMode = false;
    private boolean currentFrameZoom = false;
    private boolean isPaused = false;
    private boolean isMuted = false;
    private String connectionStatus = "";
    private String pendingUid = null;
    private String pendingPassword = null;
    private boolean isFirstFrame = false;
    private boolean checkHwDecode = false;
    private boolean isHardwareDecoding = false;
    private boolean frameRequested = false;
    private boolean is_bottomMenu_show = false;
    private String deviceModel = "";
    private int decodeMode = 0;
    private int selectedQuality = -1;
    private String statusMessage = "";
    private String errorMessage = "";
    private boolean isSnapshotting = false;
    private boolean isFlipVertical = false;
    private boolean isFlipHorizontal = false;
    private int playState = 0;
    private boolean isPtzMoving = false;
    private boolean isPresetMode = false;
    private ScheduledFuture ptzFuture = null;
    private ScheduledFuture connectFuture = null;
    private ScheduledFuture timerFuture = null;
    private ScheduledFuture speedFuture = null;
    private ScheduledFuture reconnectFuture = null;
    /**
     * These are the runtime permissions checked by this screen; any that are refused are collected
     * in deniedPermissions.
     */
    String[] permissions = {"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.RECORD_AUDIO"};
    List<String> deniedPermissions = new ArrayList<>();
    private boolean permissionRequested = false;
    private boolean permissionDenied = false;
    /**
     * 180000 ms is 180 s, the same span as countdownSeconds and remainingSeconds.
     */
    private long recordDurationMs = 180000L;
    boolean isBackground = false;
    public int ptzStepDelay = 400;
    private boolean isUpgrading = false;
    private int upgradeProgress = 0;
    private int maxProgress = 100;
    private String otaFileName = "";
    private String otaVersion = "";
    private int retryCount = 0;
    private Timer countdownTimer = null;
    private Timer upgradeTimer = null;
    /**
     * Both countdown values start at 180 and are counted in seconds.
     */
    private int countdownSeconds = 180;
    private int remainingSeconds = 180;
    /**
     * 60000 ms is a 60 s connection timeout.
     */
    private int connectTimeoutMs = 60000;
    private LayoutMode layoutMode = LayoutMode.PORTRAIT;
    private boolean mIsInLandscape = false;

    // Listener for SimpleMonitor
    private InterfaceCtrl.SimpleMonitorListener monitorListener = new InterfaceCtrl.SimpleMonitorListener() {
        @Override
        public void OnClick() {
            Log.d("tutk_toco", "mMonitorListener  OnClick  --- mIsInLandscape:" + mIsInLandscape);
            // Taps toggle the top and bottom bars only in landscape; in portrait a tap does
            // nothing.
            if (mIsInLandscape) {
                if (is_bottomMenu_show) {
                    is_bottomMenu_show = false;
                    if (null != bottomBar2) {
                        Animation bottombar_slide_hide = AnimationUtils.loadAnimation(LiveViewNewActivity.this,
                                R.anim.bottombar_slide_hide);
                        bottomBar2.startAnimation(bottombar_slide_hide);
                        // The bottom bar becomes INVISIBLE and keeps its space, while the top bar
                        // becomes GONE. The visibility is set after the animation starts so the
                        // slide still plays.
                        bottomBar2.setVisibility(View.INVISIBLE);
                    }
                    if (null != topBar) {
                        Animation topbar_slide_hide = AnimationUtils.loadAnimation(LiveViewNewActivity.this,
                                R.anim.topbar_slide_hide);
                        topBar.startAnimation(topbar_slide_hide);
                        topBar.setVisibility(View.GONE);
                    }
                    // Hiding the bars also closes the control panel and resets the QVGA button and
                    // flag. This means the panel never stays open with the bars hidden.
                    if (controlPanel.getVisibility() != View.GONE) {
                        controlPanel.setVisibility(View.GONE);
                        landQvgaButton.setBackgroundResource(R.drawable.btn_land_qvga_switch);
                        isQvgaMode = false;
                    }
                } else {
                    // is_bottomMenu_show flips before the views change, so the next tap takes the
                    // opposite branch even when a bar is null.
                    is_bottomMenu_show = true;
                    if (null != bottomBar2) {
                        Animation bottombar_slide_show = AnimationUtils.loadAnimation(LiveViewNewActivity.this,
                                R.anim.bottombar_slide_show);
                        bottomBar2.startAnimation(bottombar_slide_show);
                        bottomBar2.setVisibility(View.VISIBLE);
                    }
                    if (null != topBar) {
                        Animation topbar_slide_show = AnimationUtils.loadAnimation(LiveViewNewActivity.this,
                                R.anim.topbar_slide_show);
                        topBar.startAnimation(topbar_slide_show);
                        topBar.setVisibility(View.VISIBLE);
                    }
                }
            }

        }

        @Override
        public void monitorIsReady(final int index, final boolean software) {
            // Only the codec label update is posted to the UI thread; initLiveUI and hideLoading
            // run on the calling thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (null != codecText) {
                        // A software decoder shows " SW" and a hardware one shows " HW". The
                        // leading space is part of the label.
                        codecText.setText((software) ? " SW" : " HW");
                    }
                }
            });
            initLiveUI();
            hideLoading();
        }

        @Override
        public void returnScaleLevel(float scale) {
            DebugLog.d("LiveViewNewActivity", "==== initAudioFormat ==== scaleLevel = " + scale);
            // Only a return to scale 1 triggers a rescale; other zoom levels leave the layout
            // alone.
            if (scale == 1) {
                rescaleMonitor();
            }

        }

    };

    private InterfaceCtrl.OnDecoderYuvListener yuvListener = new InterfaceCtrl.OnDecoderYuvListener() {

        @Override
        public void outputDecodeVideoYUVData(Camera camera, byte[] yuvData, int w, int h, long ts, int vch) {
            // A null buffer is logged and dropped. This listener only logs and never uses the YUV
            // data.
            if (yuvData == null) {
                Log.e("LiveViewNewActivity", "[outputDecodeVideoYUVData]-数据为null");
                return;
            }

            Log.i("LiveViewNewActivity", "Camera：" + camera + "，yuv data = " + yuvData + ", len = " + yuvData.length
                    + ", outWidth = " + w + ", outHeight = " + h + ", channel = " + vch + ", timestamp = " + ts
                    + ", isRunSoft = " + NewMultiViewActivity.isCodecUnavailable);
        }
    };

    /**
     * This listener is built with a reference to the activity itself.
     */
    private InterfaceCtrl.OnDecoderRgbListener rgbListener = new RgbFrameListener(LiveViewNewActivity.this);

    private InterfaceCtrl.SimpleIRegisterIOTCListener iotcListener = new InterfaceCtrl.SimpleIRegisterIOTCListener() {

        @Override
        public void debugChannelInfo(Camera camera, int avIndex, int frameCount) {

            // All three debug callbacks post the same code 95 with no payload, so the handler
            // cannot tell which one fired.
            if (LiveViewNewActivity.this.camera == camera) {
                // uiHandler must already exist when these callbacks arrive, since it is
                // dereferenced without a check.
                Message msg = uiHandler.obtainMessage();
                msg.what = 95;
                uiHandler.sendMessage(msg);

            }
        }

        @Override
        public void debugIOCtrlData(Camera camera, int avIndex, int type, int size, byte[] data) {

            if (LiveViewNewActivity.this.camera == camera) {
                Message msg = uiHandler.obtainMessage();
                msg.what = 95;
                uiHandler.sendMessage(msg);

            }
        }

        @Override
        public void debugSessionInfo(Camera camera, int stat) {

            DebugLog.d("LiveViewNewActivity", "==== debugSessionInfo ==== stat = " + stat);
            // Camera matching throughout this listener uses reference equality, so callbacks for
            // any other Camera instance are dropped.
            if (LiveViewNewActivity.this.camera == camera) {
                Message msg = uiHandler.obtainMessage();
                msg.what = 95;
                uiHandler.sendMessage(msg);

            }
        }

        @Override
        public void receiveChannelInfo(Camera camera, int avChannel, int stat) {
            DebugLog.d("LiveViewNewActivity", "==== receiveChannelInfo ==== chanel = " + avChannel);
            // The channel stat itself becomes the message code, so the handler tells events apart
            // by this value. The channel travels in the bundle.
            if (camera == LiveViewNewActivity.this.camera &&
                    avChannel == LiveViewNewActivity.this.channel) {
                Bundle bundle = new Bundle();
                bundle.putInt("avChannel", avChannel);

                Message msg = uiHandler.obtainMessage();
                msg.what = stat;
                msg.setData(bundle);
                uiHandler.sendMessage(msg);
            }
        }

        @Override
        public void receiveFrameData(Camera camera, int avChannel, int width, int height, boolean startOfFrame) {
            // Frame-size tracking is off unless currentFrameZoom is set, and that field starts out
            // false.
            if (!currentFrameZoom) {
                return;
            }
            // Frames from another camera or channel are ignored. An unchanged size causes no
            // rescale, which keeps layout work off the per-frame path.
            if (LiveViewNewActivity.this.camera == camera && avChannel == LiveViewNewActivity.this.channel
                    && (width != videoWidth || height != videoHeight)) {
                videoWidth = width;
                videoHeight = height;
                rescaleMonitor();
                DebugLog.d("LiveViewNewActivity", "==== receiveFrameData(Camera camera, int i, Bitmap bitmap) ==== mVideoWidth = " + videoWidth + " mVideoHeight = " + videoHeight);
            }
        }

        @Override
        public void receiveFrameDataForMediaCodec(Camera camera, int avChannel, byte[] buf, int bufSize, int frameType, byte[] pFrameInfo, boolean isIFrame, int framIndex) {
            // The same currentFrameZoom gate applies to the MediaCodec path, so the
            // hardware-decode check below is skipped while it is false.
            if (!currentFrameZoom) {
                return;
            }
            DebugLog.d("LiveViewNewActivity", "==== receiveFrameDataForMediaCodec ==== mVideoWidth = " + videoWidth + " VideoCodecId = " + camera.TK_getVideoCodecId(channel));
            if (videoMonitor != null) {
                // Here the size comes from the monitor rather than the callback arguments. The
                // monitor is rescaled only when that size differs from the cached one, not on
                // every frame.
                if (videoWidth != videoMonitor.getVideoWidth() || videoHeight != videoMonitor.getVideoHeight()) {
                    videoWidth = videoMonitor.getVideoWidth();
                    videoHeight = videoMonitor.getVideoHeight();
                    rescaleMonitor();
                }

                // The decode check runs until frameRequested latches. Once both dimensions are
                // non-zero, it stops for good and resets decodeMode to 0.
                if (checkHwDecode && !frameRequested) {
                    if (videoWidth != 0 && videoHeight != 0) {
                        frameRequested = true;
                        decodeMode = 0;
                    } else {
                        if (decodeMode > 5) {
                            DebugLog.d("LiveViewNewActivity", "==== checkForHw >5 Run ====");
                        }
                        // Only I-frames advance the counter while the size is still unknown. Past
                        // 5 the counter only triggers a log line; nothing else acts on it here.
                        if (isIFrame) {
                            decodeMode++;
                        }
                    }
                }
            }
        }

        @Override
        public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {
            if (LiveViewNewActivity.this.camera == camera &&
                    avChannel == LiveViewNewActivity.this.channel) {
                // The delta must be taken before the frameCount field is overwritten. For example,
                // a previous count of 120 and a reported 150 give 30; swapping the order would
                // always give 0. The first report after start is measured against 0, so its delta
                // is the whole reported count.
                frameCountDelta = frameCount - LiveViewNewActivity.this.frameCount;
                LiveViewNewActivity.this.frameRate = frameRate;
                LiveViewNewActivity.this.bitRate = bitRate;
                LiveViewNewActivity.this.onlineNm = onlineNm;
                LiveViewNewActivity.this.frameCount = frameCount;
                LiveViewNewActivity.this.incompleteFrameCount = incompleteFrameCount;
                Bundle bundle = new Bundle();
                bundle.putInt("avChannel", avChannel);

                Message msg = uiHandler.obtainMessage();
                // Code 99 carries only the channel. The statistics are read from the fields
                // assigned just above, so those fields are written before the message is sent.
                msg.what = 99;
                msg.setData(bundle);
                uiHandler.sendMessage(msg);
            }
        }

        @Override
        public void receiveIOCtrlData(Camera camera, int avChannel, int type, byte[] data) {
            DebugLog.d("LiveViewNewActivity", "==== receiveIOCtrlData ==== type = " + type);

            if (LiveViewNewActivity.this.camera == camera) {
                hideLoading();

                Bundle bundle = new Bundle();
                bundle.putInt("avChannel", avChannel);
                bundle.putByteArray("data", data);

                Message msg = uiHandler.obtainMessage();
                // The IO control type is used directly as the message code, with the raw payload
                // attached. Any IO data from this camera also ends the loading state before it is
                // posted.
                msg.what = type;
                msg.setData(bundle);
                uiHandler.sendMessage(msg);
            }
        }

        @Override
        public void receiveSessionInfo(Camera camera, int resultCode) {
            Log.i("LiveViewNewActivity", "==== receiveSessionInfo ==== stat = " + resultCode);
            if (LiveViewNewActivity.this.camera == camera) {
                Bundle bundle = new Bundle();

                Message msg = uiHandler.obtainMessage();
                // The session result code is posted as the message code with an empty bundle. The
                // handler gets nothing but the code.
                msg.what = resultCode;
                msg.setData(bundle);
                uiHandler.sendMessage(msg);
            }
        }

        @Override
        public void retStartChannel(Camera camera, int avChannel, int errorCode) {
            DebugLog.d("LiveViewNewActivity", "==== retStartChannel ==== ret = " + errorCode);
            if (LiveViewNewActivity.this.camera == camera) {
                Bundle bundle = new Bundle();
                bundle.putInt("ret", errorCode);

                Message msg = uiHandler.obtainMessage();
                // The start result goes in the "ret" bundle key; the code 97 alone identifies the
                // event.
                msg.what = 97;
                msg.setData(bundle);
                uiHandler.sendMessage(msg);
            }
        }

        @Override
        public void retStartListen(Camera camera, int avChannel, Boolean listenOn) {
            DebugLog.d("LiveViewNewActivity", "==== retStartListen ==== ret = " + listenOn);
            if (LiveViewNewActivity.this.camera == camera) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("listenRet", listenOn);

                Message msg = uiHandler.obtainMessage();
                // The listen result goes in the "listenRet" bundle key under code 96.
                msg.what = 96;
                msg.setData(bundle);
                uiHandler.sendMessage(msg);
            }
        }
    };

    private boolean eventTriggered = false;

    private SpeechRecognizer speechRecognizer = null;

    private SpeechRecognizer.SpeechListener speechListener = new SpeechRecognizer.SpeechListener() {
    };

    private WeakHandler.MessageCallback readyListener = new WeakHandler.MessageCallback() {

        @Override
        public void handleMessage(Message msg) {
            // Each message hides the progress bar, shows the loading panel and starts a fresh
            // ElapsedTimer in recordingThread.
            progressBar.setVisibility(View.GONE);
            loadingPanel.setVisibility(View.VISIBLE);

            recordingThread = new ElapsedTimer();
            recordingThread.start();
        }
    };

}
