/*
 * Shows the live stream of one camera channel and the controls around it. It finds the camera and
 * its saved DeviceInfo from the launch extras, connects or reuses the session, and attaches a
 * VideoMonitor to draw frames. Camera callbacks arrive on other threads through iotcListener,
 * which turns each into a Message for uiHandler. messageListener then handles connection state,
 * stream quality, flip mode, password change and firmware upgrade replies on the main thread. One
 * click listener drives the portrait and landscape button sets: talk, listen, snapshot, local
 * recording, stream size, image flip, rename and PTZ. Delayed runnables and Timer tasks carry the
 * 30-minute idle prompt, hint hiding, the password and upgrade timeouts and the post-upgrade
 * reconnect countdown.
 */
package com.tutk.kalay;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import com.clarecontrols.clarevisionplustutk.R;
import com.melvirex.PushManager;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.Packet;
import com.tutk.IOTC.St_SInfo;
import com.tutk.IOTC.VideoMonitor;
import com.tutk.IOTC.camera.InterfaceCtrl;
import com.tutk.kalay.camera.CameraDevice;
import com.tutk.kalay.network.OtaApi;
import com.tutk.kalay.util.AnimationHelper;
import com.tutk.kalay.util.CloudApi;
import com.tutk.kalay.util.StoragePathUtils;
import com.tutk.kalay.util.TaskExecutor;
import com.tutk.kalay.util.WeakHandler;
import com.tutk.kalay.view.ConfirmDialog;
import com.tutk.kalay.view.MessageDialog;
import com.tutk.kalay.view.roundmenu.DLRoundMenuView;
import com.tutk.kalay.view.roundmenu.OnMenuClickListener;
import com.tutk.kalay.view.roundmenu.OnMenuLongClickListener;
import com.tutk.kalay.xunfei.SpeechRecognizer;
import com.tutk.kalay.xunfei.VoiceLineView;
import com.tutk.utils.LogUtils;
import com.tutk.utils.SavaDataUtils;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Response;
import org.json.JSONException;
import org.json.JSONObject;

// Live view screen for a single camera channel.
/**
 * This is the single-channel live view screen. clickListener handles connect or reconnect, talk,
 * listen, snapshot, local recording, QVGA mode, stream size, image flip, rename and navigation to
 * edit and events.
 *
 * Live view for one camera channel. It owns the stream, the PTZ controls, and the delayed tasks
 * for timeouts, idle prompts and hint hiding.
 *
 * Live view screen for one camera, picked by the "dev_uid" and "dev_uuid" extras; it is its own
 * touch listener so the four PTZ arrow buttons can react to press and release.
 */
public class LiveViewNewActivity extends Activity implements ConfirmDialog.ConfirmDialogListener, View.OnTouchListener {

    /**
     * Selects between the portrait layout and the two landscape arrangements; the screen starts in
     * PORTRAIT.
     * Portrait versus landscape decides whether the portrait or the landscape call button is
     * redrawn when talking starts.
     */
    enum Orientation {
        //竖屏
        PORTRAIT,

        //横屏按行显示
        LANDSCAPE_ROW_MAJOR,

        //横屏按列显示
        LANDSCAPE_COL_MAJOR
    }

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
    private ImageButton buttonEnhancedContrastBrightness;
    private TextView frameCountSlashText;
    private ImageButton navLeftButton;
    private TextView codecText;
    private long lastClickTime;
    private ImageButton navRightButton;
    private TextView audioFrameText;
    private TextView ioInfoText;
    private ImageButton navUpButton;
    private TextView cmdText;
    /**
     * Filled from the "version" field of the OTA server reply. compareVersion reads only its first
     * run of digits, through extractDigits.
     */
    private String latestVersion;
    private ImageButton navDownButton;
    private TextView resolutionText;
    private ImageButton navZoomInButton;
    private TextView onlineCountText;
    /**
     * Firmware version the device reports as the little-endian int at offset 96 of reply 32790.
     * Zero means it has not been received, and compareVersion then refuses to offer an upgrade.
     */
    private int currentVersion;
    private ImageButton navZoomOutButton;
    private TextView incompleteFrameText;
    private ImageButton navFocusFarButton;
    private TextView sessionModeText;
    private ImageButton navFocusNearButton;
    private TextView deviceInfoText;
    private ImageButton flipVerticalButton;
    private ImageButton flipHorizontalButton;
    private VoiceLineView voiceLineView;
    private RelativeLayout loadingLayout;
    private ImageView speechCancelView;
    private ImageView bgImageLeft;
    private TextView speechText;
    private ImageView bgImageRight;
    private ImageView bgImageCenter;
    private RelativeLayout bottomLayout;
    private Context activityContext;
    private LinearLayout bottomBar;
    private MessageDialog messageDialog;
    private LinearLayout topBarLayout;
    /**
     * Created in onCreate as TaskExecutor(2, 3, 10000L). Recording start and stop are submitted to
     * it so the blocking camera calls stay off the UI thread.
     */
    private TaskExecutor playerController;
    private LinearLayout loadingPanel;
    private RelativeLayout monitorLayout;
    private RelativeLayout portraitLayout;
    private ImageView snapshotView;
    private RelativeLayout bottomBar2;
    private RelativeLayout topBar;
    private RelativeLayout landscapeLayout;
    private TextView titleText;
    private RelativeLayout recordingLayout;
    /**
     * Last frame width seen for this channel; videoHeight holds the height. Both stay 0 until a
     * frame arrives, and while either is 0, rescaleMonitor does nothing and resetStream skips its
     * work.
     */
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
    /**
     * Timer thread for the on-screen recording clock. readyListener creates a new one on each
     * successful start, and stopRecording stops the current one.
     */
    private ElapsedTimer recordingThread;
    private Button retryButton;
    private TextView timeText;
    /**
     * View that renders the stream. It is attached to the camera when each show starts and
     * detached before each show stops or restarts.
     */
    private VideoMonitor videoMonitor = null;
    private Handler workHandler = null;
    /**
     * Frame statistics copied in receiveFrameInfo on the callback thread and shown by message 99
     * on the main thread.
     */
    private int frameRate = 0;
    private long bitRate = 0L;
    private int onlineNm = 0;
    private int frameCount = 0;
    private int incompleteFrameCount = 0;
    private boolean isListening = false;
    private boolean isSpeaking = false;
    private boolean isRecording = false;
    private boolean isQvgaMode = false;
    /**
     * Frame-size tracking switch. onResume sets it to true, and both frame callbacks return at
     * once while it is false.
     */
    private boolean currentFrameZoom = false;
    /**
     * True while a password-change prompt holds the stream back. onResume then leaves the loading
     * layout up instead of starting the show.
     */
    private boolean isPaused = false;
    private boolean isMuted = false;
    private boolean isFirstFrame = false;
    /**
     * Set once initLiveUI has enabled the controls for the current connection, and cleared by
     * deinitLiveUI. hideLoading, refreshControls and message 99 use it to tell whether the live
     * picture is up yet.
     */
    private boolean checkHwDecode = false;
    private boolean isHardwareDecoding = false;
    /**
     * frameRequested and decodeMode belong to the once-per-stream size probe in
     * receiveFrameDataForMediaCodec.
     */
    private boolean frameRequested = false;
    /**
     * Whether the landscape top and bottom bars are showing. A tap on the video flips it, and
     * opening the quality panel clears it.
     */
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
    String[] permissions = {"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.RECORD_AUDIO"};
    List<String> deniedPermissions = new ArrayList<>();
    private boolean permissionRequested = false;
    private boolean permissionDenied = false;
    private long recordDurationMs = 180000L;
    boolean isBackground = false;
    public int ptzStepDelay = 400;
    private boolean isUpgrading = false;
    private int upgradeProgress = 0;
    private String otaFileName = "";
    private String otaVersion = "";
    private int retryCount = 0;
    private Timer upgradeTimer = null;
    /**
     * Seconds left in the post-upgrade reconnect countdown. startCountdownTimer lowers it by one
     * per tick and stops at 0.
     */
    private int countdownSeconds = 180;
    private int remainingSeconds = 180;
    /**
     * 60000 ms is a 60 s upgrade timeout.
     */
    private int upgradeTimeoutMs = 60000;
    /**
     * Set by setupLandscapeLayout and cleared by setupPortraitLayout. It decides what a tap on the
     * video does and which controls refreshControls shows.
     */
    private boolean isLandscape = false;

    // Listener for SimpleMonitor
    private InterfaceCtrl.SimpleMonitorListener monitorListener = new InterfaceCtrl.SimpleMonitorListener() {
        // Taps on the video only matter in landscape. Each tap toggles the top and bottom bars
        // with slide animations, and in portrait it does nothing.
        @Override
        public void OnClick() {
            Log.d("tutk_toco", "mMonitorListener  OnClick  --- mIsInLandscape:" + isLandscape);
            if (isLandscape) {
                if (is_bottomMenu_show) {
                    is_bottomMenu_show = false;
                    if (null != bottomBar2) {
                        Animation bottombar_slide_hide = AnimationUtils.loadAnimation(LiveViewNewActivity.this,
                                R.anim.bottombar_slide_hide);
                        bottomBar2.startAnimation(bottombar_slide_hide);
                        // bottomBar2 is made INVISIBLE while topBar is made GONE, so the bottom
                        // bar keeps its measured size while hidden.
                        bottomBar2.setVisibility(View.INVISIBLE);
                    }
                    if (null != topBar) {
                        Animation topbar_slide_hide = AnimationUtils.loadAnimation(LiveViewNewActivity.this,
                                R.anim.topbar_slide_hide);
                        topBar.startAnimation(topbar_slide_hide);
                        topBar.setVisibility(View.GONE);
                    }
                    // Hiding the bars also closes the quality panel the QVGA button opened and
                    // redraws that button as off. This keeps isQvgaMode in line with what is on
                    // screen.
                    if (controlPanel.getVisibility() != View.GONE) {
                        controlPanel.setVisibility(View.GONE);
                        landQvgaButton.setBackgroundResource(R.drawable.btn_land_qvga_switch);
                        isQvgaMode = false;
                    }
                } else {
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

        // Called when the monitor has started drawing. The decoder label is set on the UI thread
        // ("SW" when software is true, "HW" otherwise). Then initLiveUI enables the controls once
        // per connection, and hideLoading removes the cover.
        @Override
        public void monitorIsReady(final int index, final boolean software) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (null != codecText) {
                        codecText.setText((software) ? " SW" : " HW");
                    }
                }
            });
            // initLiveUI posts its own view changes through runOnUiThread, so it is called
            // directly from this callback.
            initLiveUI();
            hideLoading();
        }

        @Override
        public void returnScaleLevel(float scale) {
            DebugLog.d("LiveViewNewActivity", "==== initAudioFormat ==== scaleLevel = " + scale);
            // Only a scale of exactly 1 (zoom reset) re-fits the monitor to the screen. Other zoom
            // levels leave the layout alone.
            if (scale == 1) {
                rescaleMonitor();
            }

        }

    };

    /**
     * Only logs each decoded YUV buffer with its size, dimensions, channel and timestamp.
     * getIntentData registers it only when isPermissionAsked is true.
     */
    private InterfaceCtrl.OnDecoderYuvListener yuvListener = new InterfaceCtrl.OnDecoderYuvListener() {

        @Override
        public void outputDecodeVideoYUVData(Camera camera, byte[] yuvData, int w, int h, long ts, int vch) {
            // A null buffer is logged as an error and dropped before its length is read.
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
     * Built when the activity is constructed, so it exists before getIntentData registers it with
     * a camera.
     */
    private InterfaceCtrl.OnDecoderRgbListener rgbListener = new RgbFrameListener(LiveViewNewActivity.this);

    /**
     * Set by rgbListener once it starts saving a frame, so only the first frame is saved.
     */
    boolean frameSaved = false;

    /**
     * Camera callbacks arrive on SDK threads. Each one first checks that the event is for this
     * activity's camera, and most also check the channel. It then posts a Message to uiHandler so
     * messageListener does the work on the main thread.
     */
    private InterfaceCtrl.SimpleIRegisterIOTCListener iotcListener = new InterfaceCtrl.SimpleIRegisterIOTCListener() {

        // The three debug callbacks only post 95. The values they carry are not forwarded, because
        // message 95 reads sid, avIndex and the IO type fields straight from the camera.
        @Override
        public void debugChannelInfo(Camera camera, int avIndex, int frameCount) {

            if (LiveViewNewActivity.this.camera == camera) {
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
            if (LiveViewNewActivity.this.camera == camera) {
                Message msg = uiHandler.obtainMessage();
                msg.what = 95;
                uiHandler.sendMessage(msg);

            }
        }

        @Override
        public void receiveChannelInfo(Camera camera, int avChannel, int stat) {
            DebugLog.d("LiveViewNewActivity", "==== receiveChannelInfo ==== chanel = " + avChannel);
            // The channel's status code becomes msg.what as is, so messageListener handles session
            // and channel states in the same cases. avChannel goes along so case 2 can check the
            // channel.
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
            // Frame-size tracking is off until onResume sets currentFrameZoom.
            if (!currentFrameZoom) {
                return;
            }
            // Only a change in size on this camera's channel triggers a relayout. For example, a
            // switch from 1280x720 to 640x360 stores the new size and calls rescaleMonitor, while
            // frames of the same size fall through.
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
            // hardware-decode check below is skipped until onResume sets it.
            if (!currentFrameZoom) {
                return;
            }
            DebugLog.d("LiveViewNewActivity", "==== receiveFrameDataForMediaCodec ==== mVideoWidth = " + videoWidth + " VideoCodecId = " + camera.TK_getVideoCodecId(channel));
            // On this path the size is read from the monitor rather than from the callback
            // arguments, and the same compare-and-rescale rule applies.
            if (videoMonitor != null) {
                if (videoWidth != videoMonitor.getVideoWidth() || videoHeight != videoMonitor.getVideoHeight()) {
                    videoWidth = videoMonitor.getVideoWidth();
                    videoHeight = videoMonitor.getVideoHeight();
                    rescaleMonitor();
                }

                // The probe runs once per stream. The first frame after a nonzero size is known
                // sets frameRequested and clears decodeMode. Before that, each I-frame adds one to
                // decodeMode, and once the count passes 5 only a log line is written.
                if (checkHwDecode && !frameRequested) {
                    if (videoWidth != 0 && videoHeight != 0) {
                        frameRequested = true;
                        decodeMode = 0;
                    } else {
                        if (decodeMode > 5) {
                            DebugLog.d("LiveViewNewActivity", "==== checkForHw >5 Run ====");
                        }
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
                // The delta is taken before frameCount is overwritten below. For example, a stored
                // count of 1200 and a reported 1230 give 30.
                frameCountDelta = frameCount - LiveViewNewActivity.this.frameCount;
                LiveViewNewActivity.this.frameRate = frameRate;
                LiveViewNewActivity.this.bitRate = bitRate;
                LiveViewNewActivity.this.onlineNm = onlineNm;
                LiveViewNewActivity.this.frameCount = frameCount;
                LiveViewNewActivity.this.incompleteFrameCount = incompleteFrameCount;
                Bundle bundle = new Bundle();
                bundle.putInt("avChannel", avChannel);

                Message msg = uiHandler.obtainMessage();
                msg.what = 99;
                msg.setData(bundle);
                uiHandler.sendMessage(msg);
            }
        }

        @Override
        public void receiveIOCtrlData(Camera camera, int avChannel, int type, byte[] data) {
            DebugLog.d("LiveViewNewActivity", "==== receiveIOCtrlData ==== type = " + type);

            if (LiveViewNewActivity.this.camera == camera) {
                // Any IO control reply from this camera removes the loading cover first. It is
                // then forwarded with its payload under "data", and the IO type becomes msg.what,
                // which is how cases such as 803, 819 and 32790 are reached.
                hideLoading();

                Bundle bundle = new Bundle();
                bundle.putInt("avChannel", avChannel);
                bundle.putByteArray("data", data);

                Message msg = uiHandler.obtainMessage();
                msg.what = type;
                msg.setData(bundle);
                uiHandler.sendMessage(msg);
            }
        }

        @Override
        public void receiveSessionInfo(Camera camera, int resultCode) {
            Log.i("LiveViewNewActivity", "==== receiveSessionInfo ==== stat = " + resultCode);
            if (LiveViewNewActivity.this.camera == camera) {
                // The bundle stays empty, so messageListener reads avChannel as Bundle's default
                // 0. In case 2 the channel check can then only pass for channel 0.
                Bundle bundle = new Bundle();

                Message msg = uiHandler.obtainMessage();
                msg.what = resultCode;
                msg.setData(bundle);
                uiHandler.sendMessage(msg);
            }
        }

        // The start result is sent as message 97 under "ret"; the handler only logs it.
        @Override
        public void retStartChannel(Camera camera, int avChannel, int errorCode) {
            DebugLog.d("LiveViewNewActivity", "==== retStartChannel ==== ret = " + errorCode);
            if (LiveViewNewActivity.this.camera == camera) {
                Bundle bundle = new Bundle();
                bundle.putInt("ret", errorCode);

                Message msg = uiHandler.obtainMessage();
                msg.what = 97;
                msg.setData(bundle);
                uiHandler.sendMessage(msg);
            }
        }

        // The listen result is sent as message 96 under "listenRet"; the handler only logs it.
        @Override
        public void retStartListen(Camera camera, int avChannel, Boolean listenOn) {
            DebugLog.d("LiveViewNewActivity", "==== retStartListen ==== ret = " + listenOn);
            if (LiveViewNewActivity.this.camera == camera) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("listenRet", listenOn);

                Message msg = uiHandler.obtainMessage();
                msg.what = 96;
                msg.setData(bundle);
                uiHandler.sendMessage(msg);
            }
        }
    };

    private boolean eventTriggered = false;

    private SpeechRecognizer.SpeechListener speechListener = new SpeechRecognizer.SpeechListener() {
    };

    /**
     * Callback of delayHandler. The recording task posts message 0 here after a successful start,
     * so the recording panel and a fresh ElapsedTimer start on the main thread.
     */
    private WeakHandler.MessageCallback readyListener = new WeakHandler.MessageCallback() {

        @Override
        public void handleMessage(Message msg) {
            progressBar.setVisibility(View.GONE);
            loadingPanel.setVisibility(View.VISIBLE);

            recordingThread = new ElapsedTimer();
            recordingThread.start();
        }
    };

    /**
     * WeakHandler built in onCreate around readyListener. It is used only to signal that recording
     * has started.
     */
    private Handler delayHandler = null;
    private ImageButton extraImageButton;
    /**
     * Sound from the camera to the phone. talking is the reverse direction, and in deviceType 0
     * the click handler never leaves both on.
     */
    private boolean listening = false;
    /**
     * Marks that TK_startSoundToDevice was already called for the current talk session, so
     * refreshControls does not start it a second time.
     */
    private boolean soundToDeviceStarted = false;
    /**
     * When true, the snapshot-saved message (98) closes the screen instead of showing the hint.
     * The snapshot button clears it before each manual snapshot.
     */
    private boolean finishAfterSnapshot = false;
    private boolean authKeyEnabled;//AuthKey 参数启用
    private String authKeyValue;//AuthKey参数
    /**
     * 连接状态
     */
    private String connectionStatus = "";
    /**
     * 截图保存路径
     */
    private String snapshotFilePath = null;
    /**
     * 录像保存路径
     */
    private String recordFilePath = null;
    /**
     * Holds byte 4 of reply 883. The flip buttons compute the next mode from it, and the field
     * itself changes only when a new 883 reply arrives.
     */
    private int orientationMode;//画面翻转模式
    /**
     * -1 until the device reports a quality. The size buttons and reply 803 set it, and
     * updateQualityButtons and setQualityLabel treat any value other than 1, 3 or 5 like 5.
     */
    private int currentQuality = -1;
    private AnimationDrawable loadingAnimation2;

    /**
     * Copy of the saved password taken when a change is demanded. The old-password field must
     * equal it, ignoring case, and a rejected change copies it back into newPassword.
     */
    private String cameraPassword = "";
    private ImageView coverImage;
    /**
     * Set by the size buttons after they stop listening. The next frame-info message (99) restarts
     * sound to the phone if listening is still on, then clears the flag.
     */
    private boolean isHeld = false;
    private View.OnClickListener clickListener = new View.OnClickListener() {
        // Dispatches by view id. Each portrait button and its landscape twin share a case, so both
        // behave the same.
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // The overlay layout doubles as the connect button. Its action follows
                // connectionStatus, which is compared with the localized status strings:
                // connecting is ignored, connected starts the stream, a wrong password asks for a
                // new one, and any other status reconnects.
                case R.id.rl_online:
                    if (connectButton != null) {
                        if (getText(R.string.connstus_connecting).toString().equals(connectionStatus)) {
                            //正在连接
                            return;
                        }
                        // For a connected camera the monitor is detached first, so the attach
                        // below starts from a clean state.
                        if (getText(R.string.connstus_connected).toString().equals(connectionStatus)) {
                            if (videoMonitor != null) {
                                videoMonitor.TK_deattachCamera();
                            }
                            // Only one idle prompt stays pending: the old callback is removed
                            // before the 1800000 ms (30 × 60 × 1000) one is posted.
                            cancelViewTimeout();
                            uiHandler.postDelayed(idleRunnable, 1800000);
                            Log.i("LiveViewNewActivity", "--设置观看超时-1--");
                            //密码需为字母数字组合或包含特殊字符，且长度在8~20之间，否则提示修改密码
                            if (!AppUtils.isAlphanumericMixed(deviceInfo.viewPassword) && !AppUtils.containsSpecialChar(deviceInfo.viewPassword)
                                    || deviceInfo.viewPassword.length() < 8 || deviceInfo.viewPassword.length() > 20) {
                                // A password outside 8 to 20 characters, or one that passes
                                // neither character check, blocks the stream. For example, any
                                // 7-character password lands here. isPaused keeps onResume from
                                // starting the show while the prompt is open.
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

                            // The cover image and its animation show until the first frame
                            // arrives; hideLoading removes them.
                            coverImage.setVisibility(View.VISIBLE);
                            isPaused = false;
                            AnimationHelper.startAnimation(loadingAnimation2);
                            loadingLayout.setVisibility(View.VISIBLE);
                            bgImageCenter.setVisibility(View.GONE);

                            // The start variant follows the permission flags: RGB when
                            // isPermissionGranted, else YUV when isPermissionAsked, else the plain
                            // show. cancel() uses the same order.
                            if (isPermissionGranted) {
                                camera.TK_startShowWithRGB(channel, true, NewMultiViewActivity.isCodecUnavailable, false);
                            }else {
                                if (isPermissionAsked) {
                                    camera.TK_startShowWithYUV(channel, true, NewMultiViewActivity.isCodecUnavailable, false);
                                }else {
                                    camera.TK_startShow(channel, true, NewMultiViewActivity.isCodecUnavailable, false);
                                }
                            }
                            // The monitor is attached only after the show has been started.
                            videoMonitor.TK_attachCamera(camera, channel);
                        } else if (getText(R.string.connstus_wrong_password).toString().equals(connectionStatus)) {
                            //密码错误

                            final AlertDialog dlg = new AlertDialog.Builder(new ContextThemeWrapper(LiveViewNewActivity.this, R.style.HoloAlertDialog)).create();
                            // The wrong-password prompt only requires a non-empty entry. No
                            // strength check is applied before the new password is saved and used
                            // to reconnect.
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
                                    if (TextUtils.isEmpty(newPassword)) {
                                        Toast.makeText(LiveViewNewActivity.this, getString(R.string.txt_input_password), Toast.LENGTH_SHORT).show();
                                    } else {
                                        //修改数据库内容
                                        deviceInfo.viewPassword = newPassword;
                                        DeviceDatabase db = new DeviceDatabase(LiveViewNewActivity.this);
                                        // The new password is written to the local database before
                                        // reconnecting, so it survives a restart even if the
                                        // reconnect fails.
                                        db.updateDevice(deviceInfo.dbId, deviceInfo.uid,
                                                deviceInfo.nickname, "", "",
                                                deviceInfo.viewAccount, deviceInfo.viewPassword, deviceInfo.eventNotification, deviceInfo.channel);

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
                            // Any other status, such as disconnected, gets a full reconnect:
                            // disconnect, detach the monitor, then connect with or without the
                            // saved auth key. The outcome arrives later as a status message.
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
                // Talk toggle for both orientations. On Android 6.0 and later, a missing record
                // permission only shows a toast.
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
                    resetVideoQuality();

                    // Turning talk off stops sound to the device and re-enables both call buttons.
                    // soundToDeviceStarted is cleared so a later refreshControls can start it
                    // again.
                    if (talking) {
                        progressBar.setVisibility(View.GONE);
                        // In deviceType 0, listening and talking are not kept on together, so
                        // ending talk also ends listening.
                        if (deviceInfo.deviceType == 0) {
                            listening = false;
                            camera.TK_stopSoundToPhone(channel);
                        }
                        talking = false;
                        soundToDeviceStarted = false;
                        camera.TK_stopSoundToDevice(channel);
                        landCallButton.setBackgroundResource(R.drawable.btn_land_call_on_switch);
                        callButton.setBackgroundResource(R.drawable.btn_call_on_switch);
                        landCallButton.setEnabled(true);
                        callButton.setEnabled(true);
                    } else {
                        // Turning talk on also needs AppUtils.canRecordAudio; otherwise only a
                        // toast is shown and the flags stay unchanged.
                        if (AppUtils.canRecordAudio(activityContext)) {
                            if (deviceInfo.deviceType == 0) {
                                //先停止监听
                                listening = false;
                                camera.TK_stopSoundToPhone(channel);
                                cancelListenTask();
                                landCallButton.setEnabled(true);
                                soundButton.setEnabled(true);
                                landSoundButton.setBackgroundResource(R.drawable.btn_land_sound_switch);
                                soundButton.setBackgroundResource(R.drawable.btn_tb_sound_switch);
                            }
                            talking = true;
                            // Sound to the device is stopped before it is started, so a running
                            // send is ended before the new one begins.
                            camera.TK_stopSoundToDevice(channel);
                            camera.TK_startSoundToDevice(channel);
                            // talking was just set to true, so both ternaries pick the talking
                            // drawables.
                            callButton.setBackgroundResource(talking ? R.drawable.btn_lv_talking_h : R.drawable.btn_call_on_switch);
                            landCallButton.setBackgroundResource(talking ? R.drawable.btn_lv_talking_s_h : R.drawable.btn_land_call_on_switch);
                        } else {
                            Toast.makeText(LiveViewNewActivity.this, getText(R.string.txt_permission), Toast.LENGTH_SHORT).show();
                        }
                    }

                    break;
                // Listen toggle for both orientations.
                case R.id.btn_sound:
                case R.id.btnSound://音频
                    //进度条归位
                    resetVideoQuality();

                    // This is the listen toggle. In deviceType 0, turning listening on first stops
                    // talk and resets the call buttons, matching the talk toggle's rule.
                    if (listening) {
                        //停止监听
                        camera.TK_stopSoundToPhone(channel);
                        listening = false;
                        if (deviceInfo.deviceType == 0) {
                            // Stopping listening in deviceType 0 also stops talk, but the call
                            // buttons are not redrawn here.
                            camera.TK_stopSoundToDevice(channel);
                            talking = false;
                        }
                        landSoundButton.setBackgroundResource(R.drawable.btn_land_sound_switch);
                        soundButton.setBackgroundResource(R.drawable.btn_tb_sound_switch);
                    } else {
                        if (deviceInfo.deviceType == 0) {
                            //停止对讲
                            talking = false;
                            camera.TK_stopSoundToDevice(channel);
                            callButton.setBackgroundResource(talking ? R.drawable.btn_lv_talking_h : R.drawable.btn_call_on_switch);
                            landCallButton.setBackgroundResource(talking ? R.drawable.btn_lv_talking_s_h : R.drawable.btn_land_call_on_switch);
                        }
                        // enableSoundToPhone starts the audio and redraws and re-enables both
                        // sound buttons.
                        listening = true;
                        enableSoundToPhone(camera, channel, listening);
                    }
                    break;
                case R.id.btnFullScreen:
                    Log.d("LiveViewNewActivity", "---btnFullScreen---");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Landscape is requested only if it is not already the requested
                            // orientation. The resulting configuration change runs
                            // setupLandscapeLayout, and the back key returns to sensor portrait.
                            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                            }
                        }
                    });
                    break;
                case R.id.btnMAX:
                    //视频播放尺寸修改
                    isHeld = true;
                    // The quality buttons send quality 1 for MAX, 3 for MID and 5 for MIN; the
                    // same mapping is used by updateQualityButtons.
                    camera.TK_stopSoundToPhone(channel);
                    // The size buttons use currentQuality 1, 3 and 5 for MAX, MID and MIN. Listening
                    // is stopped and isHeld is set before the stream is reset.
                    currentQuality = 1;
                    // resetStream sends the new quality and restarts the show 500 ms later, but
                    // only once a frame width is known.
                    resetStream(currentQuality);
                    //进度条归位
                    resetVideoQuality();
                    break;
                case R.id.btnMID:
                    //视频播放尺寸修改
                    isHeld = true;
                    camera.TK_stopSoundToPhone(channel);
                    currentQuality = 3;
                    resetStream(currentQuality);
                    //进度条归位
                    resetVideoQuality();
                    break;
                case R.id.btnMIN:
                    //视频播放尺寸修改
                    isHeld = true;
                    camera.TK_stopSoundToPhone(channel);
                    currentQuality = 5;
                    resetStream(currentQuality);
                    //进度条归位
                    resetVideoQuality();
                    break;
                case R.id.bar_right_imgBtn://右上角图标
                    //编辑按钮
                    Bundle bundle = new Bundle();
                    // These extras carry the same keys this activity reads, so the edit screen can
                    // find the device by uid and uuid. If it returns result code 1,
                    // onActivityResult closes this screen.
                    bundle.putString("dev_uid", deviceInfo.uid);//设备uid
                    bundle.putString("dev_uuid", deviceInfo.uuid);//设备uuid
                    bundle.putString("dev_nickname", deviceInfo.nickname);//设备名字
                    bundle.putString("conn_status", deviceInfo.connStatus);//连接状态
                    bundle.putString("view_acc", deviceInfo.viewAccount);
                    bundle.putString("view_pwd", deviceInfo.viewPassword);
                    bundle.putInt("camera_channel", deviceInfo.channel);
                    Intent intent = new Intent();
                    intent.putExtras(bundle);
                    intent.setClass(LiveViewNewActivity.this, EditDeviceActivity.class);
                    // Request code 2 identifies the edit screen's result. Its conn_status comes
                    // from deviceInfo.connStatus.
                    startActivityForResult(intent, 2);
                    break;
                case R.id.button_QVGA://视频质量-右侧
                case R.id.buttonQVGA://视频质量-底部
                    // QVGA toggle. An open panel is closed and its auto-hide cancelled. A closed
                    // panel is opened and hidden again by qvgaRunnable after 2000 ms.
                    if (isQvgaMode) {
                        //进度条归位
                        resetVideoQuality();

                        landQvgaButton.setBackgroundResource(R.drawable.btn_land_qvga_switch);
                        qvgaButton.setBackgroundResource(R.drawable.btn_qvga_switch);
                        isQvgaMode = false;

                        // Cancelling the task keeps a pending qvgaRunnable from acting after the
                        // user has already closed the panel.
                        cancelQvgaTask();
                    } else {
                        // In landscape, both bars are hidden with their slide animations
                        // before the control panel is shown.
                        if (isLandscape) {
                            // In landscape the bars slide away before the panel opens, so the
                            // panel is not shown over them.
                            is_bottomMenu_show = false;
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
                        resetVideoQuality();
                        // resetVideoQuality clears isQvgaMode, so the flag is set to true only
                        // after that call; in the other order the panel would be open while the
                        // flag reads off.
                        showControlPanel();

                        landQvgaButton.setBackgroundResource(R.drawable.btn_lv_qvga_h);
                        qvgaButton.setBackgroundResource(R.drawable.btn_lv_qvga_h);
                        isQvgaMode = true;
                        //2s后执行qvgaRunnable
                        cancelQvgaTask();
                        // Any earlier auto-hide is cancelled first, so only this 2 s one remains.
                        qvgaTask = TaskExecutor.schedule(qvgaRunnable, 2000L);
                    }
                    break;
                case R.id.tvTitle:
                case R.id.bar_text:
                    // 变更设备名称
                    if (deviceInfo != null) {

                        // Rename dialog. Empty names, names already used by any saved device
                        // (ignoring case) and unchanged names are refused or ignored; other names
                        // update the title, the DeviceInfo and the database.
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
                                // An empty name shows a tip. The dialog is also dismissed, but
                                // only when the text field did not have focus.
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

                                // deviceInfo was taken from this same list in getIntentData, so
                                // re-entering the current name in any letter case also counts as
                                // existing and gets the toast.
                                for(DeviceInfo device: InitCamActivity.deviceInfos)
                                {
                                    if(tmpDevName.equalsIgnoreCase(device.nickname))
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
                                // Reached only with a name that no saved device uses.
                                if (!tmpDevName.equalsIgnoreCase(deviceInfo.nickname)) {
                                    titleText.setText(tmpDevName);
                                    deviceInfo.nickname = tmpDevName;
                                    // 更新数据库
                                    DeviceDatabase db = new DeviceDatabase(LiveViewNewActivity.this);
                                    // Positional database update; the two empty strings fill the
                                    // fields between nickname and the view account.
                                    db.updateDevice(deviceInfo.dbId, deviceInfo.uid,
                                            deviceInfo.nickname, "", "",
                                            deviceInfo.viewAccount, deviceInfo.viewPassword, deviceInfo.eventNotification, deviceInfo.channel);
                                    // The push service is told about the new name only for devices
                                    // with notificationMode 1.
                                    if (deviceInfo.notificationMode == 1) {
                                        PushManager.updateDeviceName(deviceInfo.uid, deviceInfo.nickname);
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
                    resetVideoQuality();
                    // Without mounted external storage nothing happens and no message is shown.
                    if (isSdCardMounted()) {
                        // finishAfterSnapshot is cleared so completing this snapshot does not
                        // close the screen.
                        finishAfterSnapshot = false;
                        // A path is built per device uid and channel. snapshotListener reads it
                        // again once the file is written.
                        snapshotFilePath = StoragePathUtils.getSnapshotFilePath(deviceUid, channel);
                        if (null != camera) {
                            // The listener is set before the request so OnSnapshotComplete reaches
                            // snapshotListener, which then sends message 98.
                            camera.TK_setCameraListener(snapshotListener);
                            camera.TK_setSnapshot(channel, snapshotFilePath);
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
                    resetVideoQuality();
                    // Recording toggle. A running recording is stopped; otherwise it starts only
                    // with more than 300 MB free and a supported codec.
                    if (recording) {
                        stopRecording();
                    } else {
                        //可用存储空间 >300 才能录像
                        if (getAvailableStorageMb() > 300) {
                            // The progress bar stays up until readyListener hides it after a
                            // successful start.
                            progressBar.setVisibility(View.VISIBLE);

                            // Only these six codec ids allow recording; any other id gets the
                            // format toast. Each comparison queries the codec id again.
                            if (camera.TK_getVideoCodecId(channel) == 78
                                    || camera.TK_getVideoCodecId(channel) == 80
                                    || camera.TK_getVideoCodecId(channel) == 79
                                    || camera.TK_getVideoCodecId(channel) == 76
                                    || camera.TK_getVideoCodecId(channel) == 81
                                    || camera.TK_getVideoCodecId(channel) == 82) {
                                // While recording, snapshot and QVGA are disabled in both
                                // orientations, and stopRecording enables them again.
                                snapshotButton.setEnabled(false);
                                qvgaButton.setEnabled(false);
                                recording = true;
                                // The current listening flag is passed on, so audio to the phone
                                // keeps its state while recording.
                                camera.TK_startSoundToPhone(channel, listening);
                                landRecordButton.setBackgroundResource(R.drawable.btn_lv_record_stop);
                                landSnapshotButton.setEnabled(false);
                                landQvgaButton.setEnabled(false);
                                //开启录制
                                recordButton.setBackgroundResource(R.drawable.btn_lv_record_stop);
                                //录像保存路径
                                recordFilePath = StoragePathUtils.getRecordFilePath(deviceUid, channel);
                                // The blocking start runs on playerController. Only a successful
                                // start clears the camera listener and sends message 0 to
                                // delayHandler, so the clock starts on the main thread.
                                playerController.submit(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (camera != null) {
                                            // idleTimeoutMs, 180000 ms, is passed as the
                                            // last argument.
                                            if (camera.TK_startRecordingForChannel(recordFilePath, true, 0, idleTimeoutMs)) {
                                                camera.TK_setCameraListener(null);
                                                delayHandler.sendEmptyMessage(0);
                                                Log.i("LocalRecording", "---开启录像成功---");
                                            }
                                        }
                                    }
                                });

                            } else {
                                // Unsupported codec: the progress bar is hidden again and
                                // recording stays off.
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
                        // The four flip modes behave like two bits: the vertical button toggles
                        // the low bit (0↔1, 2↔3). For example, mode 2 becomes 3. Any unknown mode
                        // becomes 0.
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
                        // Only the request is sent. orientationMode changes when the device
                        // confirms with 881 and then reports the mode in 883.
                        camera.setVideoMode(channel, (byte) o);
                    }
                    break;
                case R.id.button_horizontal:
                case R.id.buttonHorizontal:
                    if (camera != null) {
                        // The horizontal button toggles the high bit (0↔2, 1↔3). For example, mode
                        // 1 becomes 3, and an unknown mode becomes 0.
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
                        // As with the vertical button, the result arrives through replies 881 and
                        // 883.
                        camera.setVideoMode(channel, (byte) o);
                    }
                    break;
                // Both PTZ buttons call the same toggle; togglePtzPanel picks the landscape arrows
                // or the portrait round menu from the current configuration.
                case R.id.btn_ptz://云台控制
                case R.id.btn_lv_ptz:
                    togglePtzPanel();
                    break;
                // Clicking the upgrade bar starts the firmware upgrade with the URL, checksum and
                // size taken from the OTA server reply.
                case R.id.layout_update_ota:
                    startUpgrade();
                    break;
                case R.id.btn_eventlist://事件列表
                    // Unlike the edit screen, the event list receives the live connectionStatus
                    // and a fixed channel 0. It is started with request code 3, and a RESULT_OK
                    // from it is ignored in onActivityResult.
                    Bundle bundle2 = new Bundle();
                    bundle2.putString("dev_uid", deviceInfo.uid);//设备uid
                    bundle2.putString("dev_uuid", deviceInfo.uuid);//设备uuid
                    bundle2.putString("dev_nickname", deviceInfo.nickname);//设备名字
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
     * These two flags pick the decoded-frame listener and the show variant: RGB when
     * isPermissionGranted, YUV when only isPermissionAsked, plain otherwise.
     */
    private boolean isPermissionAsked = false;
    private boolean isPermissionGranted = false;

    private Runnable restartShowRunnable = new Runnable() {
        @Override
        public void run() {
            // Scheduled by resetStream 500 ms after the show was stopped. It restarts the show and
            // reattaches the monitor if one exists.
            if (NewMultiViewActivity.isCodecUnavailable) {
                camera.TK_startShow(channel, true, NewMultiViewActivity.isCodecUnavailable, false);
            } else {
                camera.TK_startShow(channel, true, NewMultiViewActivity.isCodecUnavailable, false);
            }
            if (videoMonitor != null) {
                videoMonitor.TK_attachCamera(camera, channel);
            }
        }
    };

    private InterfaceCtrl.SimpleCameraListener snapshotListener = new InterfaceCtrl.SimpleCameraListener() {

        @Override
        public void OnSnapshotComplete() {
            Log.i("LiveViewNewActivity", "  OnSnapshotComplete-----");
            // Message 98 is sent only when the copy into the album succeeds; a failed save shows
            // nothing.
            if (StoragePathUtils.saveImageToAlbum(deviceUid, snapshotFilePath)) {
                //截图保存成功
                Message message = uiHandler.obtainMessage();
                message.what = 98;
                uiHandler.sendMessage(message);
            }
        }
    };
    /**
     * Refilled by IOTC_Session_Check on each message 99 while debug logging is on.
     */
    private St_SInfo sessionInfo = null;
    private long idleTimeoutMs = 180000L;
    /**
     * Future of the 2 s QVGA auto-hide; cancelQvgaTask cancels it and nulls it.
     */
    private ScheduledFuture qvgaTask = null;

    private LinearLayout cameraInfoPanel;
    private ImageButton toSettingsBtn;
    private ImageButton moreButton;
    private TextView labelText0;
    private TextView labelText9;
    private TextView labelText10;
    private TextView incompleteFrameCountText;
    private TextView fpsText2;
    private RelativeLayout loadingLayout2;
    private Button primaryButton;
    private Button secondaryButton;
    private String cameraName;
    private String eventType = "";
    private String newPassword = "";
    private boolean changingPassword = false;
    /**
     * Set to true when the device reports its video mode (883). Until then resetControlButtons and
     * initLiveUI keep the flip buttons disabled.
     */
    private boolean ptzEnabled = false;
    /**
     * Holds the 20 s password-change timeout scheduled by showChangePasswordDialog, and
     * cancelDialogTask clears it.
     */
    private ScheduledFuture connectTask = null;
    /**
     * Holds the 2 s task that hides the status hint after a snapshot or after recording stops.
     */
    private ScheduledFuture delayTask = null;
    /**
     * Upgrade progress in percent, capped at maxProgress (100). Reaching 100 triggers the
     * disconnect and the reconnect countdown.
     */
    private int otaProgress = 0;
    private int maxProgress = 100;
    /**
     * Set from the display shape by rescaleMonitor and from the configuration by
     * onConfigurationChanged. It decides which call button is redrawn and what the back key does.
     */
    private Orientation orientation = Orientation.PORTRAIT;
    private Runnable hideSnapshotHint = new Runnable() {
        @Override
        public void run() {
            DebugLog.log("LiveViewNewActivity","==== delayRun Run ====");
            // It runs on a TaskExecutor thread, so the view change is posted to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    statusText.setVisibility(View.GONE);
                }
            });
        }
    };

    //------------------------------------------------消息监听器------------------------------------------------
    private WeakHandler.MessageCallback messageListener = new WeakHandler.MessageCallback() {
        @Override
        public void handleMessage(Message msg) {
            // Runs on the main thread. Every key is read up front with a default, so a message
            // that lacks one gets 0 for avChannel, null for data, -1 for ret and ptz_cmd, and
            // false for listenRet. The cases that read output are only reached by IO control
            // replies.
            Bundle bundle = msg.getData();
            int sessionChannel = bundle.getInt("avChannel");
            byte[] output = bundle.getByteArray("data");
            byte noMode = -1;
            int starChannelRet = bundle.getInt("ret", -1);
            Boolean starListenRet = bundle.getBoolean("listenRet", false);
            int ptz_cmd = bundle.getInt("ptz_cmd", -1);
            switch (msg.what) {
                // Posted by handlePtzCommand once a press has lasted ptzHoldThresholdMs. It
                // switches the move to repeated sending until release.
                case 101:
                    if (-1 != ptz_cmd) {
                        sendPtzCommand(ptz_cmd, true);
                    }
                    break;
                case 10: {
                    // Reconnects after 500 ms on a TaskExecutor thread: disconnect first, then
                    // connect with or without the auth key.
                    TaskExecutor.schedule(new Runnable() {
                        @Override
                        public void run() {
                            camera.TK_disconnect();
                            if (authKeyEnabled) {
                                camera.TK_connect(deviceUid, deviceInfo.viewAccount, deviceInfo.viewPassword, authKeyValue);
                            } else {
                                camera.TK_connect(deviceUid, deviceInfo.viewAccount, deviceInfo.viewPassword);
                            }
                        }
                    }, 500);
                    break;
                }
                case 2: {  // connected
                    Log.i("LiveViewNewActivity","==== CONNECTION_STATE_CONNECTED ==== isAutoRunLive = "+NewMultiViewActivity.isLiveViewPending+"  isDebug:"+DebugLog.enabled);
                    DebugLog.log("LiveViewNewActivity","==== CONNECTION_STATE_CONNECTED run ==== isAutoRunLive = "+NewMultiViewActivity.isLiveViewPending);
                    // The full start path needs the session up, the reported channel equal to ours
                    // and the channel connected. A session-only report carries channel 0 and falls
                    // to the else-if below.
                    if (camera.TK_isSessionConnected() && sessionChannel == channel && camera.TK_isChannelConnected(channel)) {
                        isConnected = true;
                        // The video-mode request gets reply 883, which stores orientationMode and
                        // enables the flip buttons.
                        camera.requestVideoMode(channel);
                        // Re-applies the camera's audio input codec before any audio is started.
                        initAudioFormat();
                        connectionStatus = getText(R.string.connstus_connected).toString();
                        if(connectButton!=null){
                            connectButton.setText(connectionStatus);
                            connectButton.setBackgroundResource(R.drawable.btn_corners_online);
                        }
                        // isLiveViewPending decides whether to start the stream on its own;
                        // otherwise only the background for the connected state is shown.
                        if(NewMultiViewActivity.isLiveViewPending){
                            loadingLayout.setVisibility(View.GONE);
                            if (videoMonitor != null) {
                                videoMonitor.TK_deattachCamera();
                            }
                            // The idle prompt is re-armed for 30 minutes each time the stream
                            // starts here.
                            cancelViewTimeout();
                            uiHandler.postDelayed(idleRunnable, 1800_000);
                            Log.i("LiveViewNewActivity","--设置观看超时-2--");

                            // the stream starts only when the password passes the strength check
                            if(AppUtils.isAlphanumericMixed(deviceInfo.viewPassword)||AppUtils.containsSpecialChar(deviceInfo.viewPassword)){
                                if(deviceInfo.viewPassword.length()>=8&&deviceInfo.viewPassword.length()<=20){
                                    // isPaused is cleared once the show has started, so onResume
                                    // can restart it later.
                                    camera.TK_startShow(channel, true, NewMultiViewActivity.isCodecUnavailable,false);
                                    isPaused = false;

                                    // Event type "2000" on deviceType 1 turns on both audio
                                    // directions for this start.
                                    if (eventType.equalsIgnoreCase("2000") && deviceInfo.deviceType == 1) {
                                        listening = true;
                                        talking = true;
                                    }

                                    // With listening, sound to the phone is enabled in both
                                    // orientations; orientation only decides which call button is
                                    // redrawn below.
                                    if (listening && orientation == Orientation.PORTRAIT){
                                        enableSoundToPhone(camera, channel, listening);
                                    }
                                    else if (listening && orientation != Orientation.PORTRAIT) {
                                        enableSoundToPhone(camera, channel, listening);
                                    }
                                    else {
                                        soundButton.setBackgroundResource(R.drawable.btn_tb_sound_switch);
                                    }

                                    if (talking && orientation == Orientation.PORTRAIT) {
                                        // Talking marks soundToDeviceStarted and starts sound to
                                        // the device before the call button is redrawn.
                                        soundToDeviceStarted = true;
                                        camera.TK_startSoundToDevice(channel);
                                        callButton.setBackgroundResource(talking ? R.drawable.btn_lv_talking_h : R.drawable.btn_call_on_switch);
                                    }
                                    else if (talking && orientation != Orientation.PORTRAIT) {
                                        soundToDeviceStarted = true;
                                        camera.TK_startSoundToDevice(channel);
                                        landCallButton.setBackgroundResource(talking ? R.drawable.btn_lv_talking_s_h : R.drawable.btn_land_call_on_switch);
                                    }
                                    else {
                                        callButton.setBackgroundResource(R.drawable.btn_call_on_switch);
                                    }
                                    videoMonitor.TK_attachCamera(camera, channel);
                                }else{
                                    // A password of the wrong length pauses the stream and asks
                                    // for a change; confirming opens showChangePasswordDialog.
                                    isPaused = true;
                                    cameraPassword = deviceInfo.viewPassword;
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
                                // A password that passes neither character check is handled the
                                // same way as one of the wrong length.
                                isPaused = true;
                                cameraPassword = deviceInfo.viewPassword;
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
                            // Without auto-start, only the connected background with the last
                            // saved picture is shown.
                            updateLiveBackground(connectionStatus);
                        }
                        // The time zone and the OTA support query are sent on each full connect,
                        // so the upgrade check starts again after every reconnect.
                        syncTimeZone();
                        queryOtaSupport();
                    } else if (camera.TK_isSessionConnected()) {
                        Log.i("LiveViewNewActivity","==== CONNECTION_STATE_CONNECTED ==== isAutoRunLive = "+NewMultiViewActivity.isLiveViewPending+"  isDebug:"+DebugLog.enabled);

                        // The flag comes from the "<uid>_auth_token" preference and defaults to
                        // false.
                        String tokenKey = deviceUid+"_auth_token";
                        boolean isAuthToken = (Boolean)SharedPrefs.get(LiveViewNewActivity.this,tokenKey,Boolean.FALSE);
                        LogUtils.E("LiveViewNewActivity", "添加方式, isAuthToken = "+isAuthToken+", key = "+tokenKey);
                        // The session is up but the channel is not: TK_start is called with 0 and
                        // a flag of 1 when the auth-token preference is true, 0 otherwise. A later
                        // status report brings the channel state.
                        camera.TK_start(0, isAuthToken ? 1 : 0);
                    }
                    break;
                }
                case 1: {  // connecting
                    DebugLog.log("LiveViewNewActivity","==== CONNECTION_STATE_CONNECTING run ==== ");
                    // The controls are torn down even if the channel turns out to be connected.
                    deinitLiveUI();
                    // With the channel already up, the status text and background are left as they
                    // are.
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
                // Statuses 8, 3, 6 and 4 are handled alike: controls torn down, status set to
                // disconnected, button drawn with the red background, and the refresh background
                // shown.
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
                    // The click handler opens its new-password dialog only when connectionStatus
                    // equals this exact localized text.
                    connectionStatus = getText(R.string.connstus_wrong_password).toString();
                    if(connectButton!=null){
                        connectButton.setText(connectionStatus);
                        connectButton.setBackgroundResource(R.drawable.btn_corners_wrongpw);
                    }
                    updateLiveBackground(connectionStatus);
                    break;
                }
                case 881: {
                    // A zero in byte 4 of reply 881 leads to a new mode request, whose reply 883
                    // brings the updated orientationMode.
                    if(output[4]==0){
                        if(camera==null) return;
                        camera.requestVideoMode(channel);
                        Log.i("LiveViewNewActivity","设置视频模式成功，准备获取");
                    }
                    break;
                }
                case 883: {
                    // Reply 883 also unlocks the flip buttons; the stored mode is where the next
                    // flip click starts from.
                    ptzEnabled = true;
                    orientationMode = output[4];
                    Log.i("LiveViewNewActivity","获取视频模式："+orientationMode);
                    break;
                }
                case 95:  //STS_CHANGE_DEBUGINFO
                    DebugLog.log("LiveViewNewActivity","==== STS_CHANGE_DEBUGINFO run ==== sid:" + camera.sid + " avIndex:" + camera.avIndex+ " avIOType:" + camera.avIOType);
                    // The debug fields are filled only when DebugLog.enabled is set, which
                    // getIntentData takes from deviceInfo.debugMode == 1.
                    if(DebugLog.enabled) {
                        if (labelText10 != null)
                            labelText10.setText(String.valueOf(camera.sid)+","+ String.valueOf(camera.avIndex)+"  ");
                        if (frameCountText != null)
                            frameCountText.setText(String.valueOf(camera.avIOType)+","+ String.valueOf(camera.avIOTypeResult)+"  ");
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
                    // With finishAfterSnapshot set, the saved snapshot closes the screen and any
                    // pending finishRunnable is removed first. Otherwise a 2 s hint is shown.
                    if(finishAfterSnapshot){
                        cancelFinishTask();
                        finish();
                    }else{
                        statusText.setText(getText(R.string.tips_snapshot_ok));
                        statusText.setVisibility(View.VISIBLE);
                        // The previous hide task is cancelled so the new hint gets its full 2 s.
                        cancelDelayTask();
                        delayTask = TaskExecutor.schedule(hideSnapshotHint, 2000);
                    }
                    break;
                case 99:
                    if(DebugLog.enabled) {
                        // Debug mode shows the full statistics panel and hides the single quality
                        // label; normal mode does the reverse.
                        sessionInfo = new St_SInfo();
                        // Queries the current session into sessionInfo, whose Mode and NatType
                        // feed the connection line below.
                        IOTCAPIs.IOTC_Session_Check(camera.getMSID(), sessionInfo);
                        labelText0.setVisibility(View.GONE);
                        cameraInfoPanel.setVisibility(View.VISIBLE);
                        if (checkHwDecode && fpsText2 != null)
                            setQualityLabel(fpsText2);
                        if (frameRateText != null)
                            frameRateText.setText(String.valueOf(frameRate)+"  ");
                        if (bitRateText != null)
                            bitRateText.setText(String.valueOf(bitRate)+"Kbps");
                        if (labelText9 != null)
                            labelText9.setText(String.valueOf(onlineNm)+"  ");
                        if (labelText10 != null)
                            labelText10.setText(String.valueOf(camera.sid)+","+ String.valueOf(camera.avIndex)+"  ");
                        if (frameCountText != null)
                            frameCountText.setText(String.valueOf(camera.avIOType)+","+ String.valueOf(camera.avIOTypeResult)+"  ");
                        if (audioFrameText != null)
                            audioFrameText.setText(String.valueOf(frameCount)+"  ");
                        if (incompleteFrameCountText != null)
                            incompleteFrameCountText.setText(String.valueOf(incompleteFrameCount)+"  ");
                        // getConnectionModeText maps sessionInfo.Mode 0, 1 and 2 to the P2P, relay
                        // and LAN strings, and anything else to none.
                        if (connectionModeText != null)
                            connectionModeText.setText(getConnectionModeText(camera != null ? (int) sessionInfo.Mode : (int) noMode)
                                    + " C: " + IOTCAPIs.IOTC_Get_Nat_Type() + ", D: " + sessionInfo.NatType
                                    + ",R" + camera.getbResend() + "   ");
                    } else {
                        labelText0.setVisibility(View.VISIBLE);
                        cameraInfoPanel.setVisibility(View.GONE);
                        // The quality label appears only after the first frame and only once a
                        // frame size is known; otherwise it stays hidden.
                        if (checkHwDecode && labelText0 != null) {
                            if (videoWidth != 0 && videoHeight != 0) {
                                setQualityLabel(labelText0);
                            } else {
                                labelText0.setVisibility(View.GONE);
                            }
                        }
                    }
                    // Listening was stopped when a size button was pressed; this first frame-info
                    // report after it turns listening back on.
                    if (listening && isHeld) {
                        isHeld = false;
                        camera.TK_startSoundToPhone(channel, listening);
                    }
                    break;
                case 803: {  //IOTYPE_USER_IPCAM_GETSTREAMCTRL_RESP
                    // Byte 4 of reply 803 is the device's current quality, using the same 1, 3 and
                    // 5 values as the buttons.
                    final byte mode = output[4];
                    DebugLog.log("LiveViewNewActivity"," IOTYPE_USER_IPCAM_GETSTREAMCTRL_RESP videoQuality = " + mode);
                    currentQuality = mode;
                    updateQualityButtons(currentQuality);
                    // A sixth byte equal to 1 shows the quality layout for 2 s; shorter replies
                    // skip this.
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
                    // The first four bytes form a little-endian result. Bytes 00 00 00 00 give 0,
                    // which counts as success; 01 00 00 00 gives 1 and changes nothing.
                    byte[] result = new byte[4];
                    System.arraycopy(output, 0, result, 0, 4);
                    final int byteArrayToInt_Little = Packet.byteArrayToInt_Little(result);
                    DebugLog.log("LiveViewNewActivity"," IOTYPE_USER_IPCAM_SETSTREAMCTRL_RESP ret = " + byteArrayToInt_Little);
                    // currentQuality was already set by the click, so success only redraws the
                    // highlight.
                    if (0 == byteArrayToInt_Little) {
                        updateQualityButtons(currentQuality);
                    }
                    break;
                }
                case 819: {  //IOTYPE_USER_IPCAM_SETPASSWORD_RESP
                    // Any password reply cancels the 20 s timeout and hides the loading layout,
                    // even when no change was pending.
                    cancelDialogTask();
                    loadingLayout2.setVisibility(View.GONE);
                    // The reply counts only if a change request was sent from
                    // showChangePasswordDialog.
                    if (changingPassword) {
                        byte[] result = new byte[4];
                        System.arraycopy(output, 0, result, 0, 4);
                        final int byteArrayToInt_Little = Packet.byteArrayToInt_Little(result);
                        DebugLog.log("LiveViewNewActivity"," IOTYPE_USER_IPCAM_SETPASSWORD_RESP = " + byteArrayToInt_Little);
                        // On success the new password is stored in memory and in the database
                        // before reconnecting, so the reconnect uses it.
                        if (0 == byteArrayToInt_Little) {
                            deviceInfo.viewPassword = newPassword;
                            DeviceDatabase db = new DeviceDatabase(LiveViewNewActivity.this);
                            db.updatePassword(deviceInfo.uid, newPassword);
                            camera.TK_disconnect();
                            if (authKeyEnabled) {
                                camera.TK_connect(deviceInfo.uid, deviceInfo.viewAccount, deviceInfo.viewPassword, authKeyValue);
                            } else {
                                camera.TK_connect(deviceInfo.uid, deviceInfo.viewAccount, deviceInfo.viewPassword);
                            }
                            // The success dialog's OK button is found after show(), once the
                            // dialog's views exist.
                            final MessageDialog dialog = new MessageDialog(LiveViewNewActivity.this,getString(R.string.txt_Change_Password_Success),getString(R.string.ok),false);
                            dialog.show();
                            Button btnOk = dialog.findViewById(R.id.btn_dialog_ok);
                            btnOk.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    // Marks auto-start and simulates a click on the overlay, which
                                    // runs the connected branch of clickListener once the
                                    // reconnect reports connected.
                                    NewMultiViewActivity.isLiveViewPending = true;
                                    DebugLog.log("LiveViewNewActivity", "btnOk.setOnClickListener-----> isAutoRunLive = " + NewMultiViewActivity.isLiveViewPending);
                                    loadingLayout.performClick();
                                }
                            });
                        } else {
                            // On failure newPassword is set back to the old password before the
                            // tip is shown.
                            newPassword = cameraPassword;
                            showTipDialog(getString(R.string.tips_new_passwords_do_not_match), getString(R.string.ok));
                        }
                    }
                    break;
                }
                //是否支持远程升级的回调
                case 32779: {
                    // A first byte of 1 means the device takes remote upgrades, so its device
                    // information is asked for next (reply 32790).
                    byte isSupportOTA = output[0];
                    // Any other first byte only gets logged and stops the OTA check.
                    if (1 == isSupportOTA) {
                        requestDeviceInfo();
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
                    // Replies shorter than 112 bytes are dropped: three 32-byte strings plus the
                    // version, free and total ints and the region byte need offsets 0 to 108.
                    if (output == null || output.length < 112) {
                        return;
                    }
                    // Model, name and vendor are fixed 32-byte fields at offsets 0, 32 and 64;
                    // bytesToString cuts each at its first zero byte.
                    System.arraycopy(output, 0, modelBytes, 0, 32);
                    System.arraycopy(output, 32, deviceNameBytes, 0, 32);
                    System.arraycopy(output, 64, venderBytes, 0, 32);
                    model = bytesToString(modelBytes);
                    deviceName = bytesToString(deviceNameBytes);
                    vender = bytesToString(venderBytes);
                    // The version, free and total values are little-endian ints at offsets 96, 100
                    // and 104.
                    currentVersion = Packet.byteArrayToInt_Little(output, 96);
                    int free = Packet.byteArrayToInt_Little(output, 100);
                    int total = Packet.byteArrayToInt_Little(output, 104);
                    // A region byte of 0 sets isDefaultRegion, which is passed as the last
                    // argument of requestOtaInfo.
                    byte region = output[108];
                    boolean isDefaultRegion = region == 0;
                    LogUtils.I("LiveViewNewActivity", "model = " + model + ", deviceName = " + deviceName +
                            ", vender = " + vender + ", version = " + currentVersion +
                            ", free = " + free + ", total = " + total + " ,region = " + region);
                    // The model, name, vendor and region flag go to requestOtaInfo, which asks the
                    // server for the latest firmware.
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
                    // Each progress report first removes the pending timeout, so an upgrade that
                    // keeps reporting never times out.
                    cancelUpgradeTimeout();
                    int progress = Packet.byteArrayToInt_Little(output, 0);
                    int endflag = Packet.byteArrayToInt_Little(output, 4);
                    LogUtils.I("LiveViewNewActivity", "OTA升级, progress = " + progress + ", endflag = " + endflag);
                    // An end flag of 1 pins progress to maxProgress (100); otherwise the reported
                    // value is kept and upgradeTimeoutRunnable is posted for upgradeTimeoutMs (60000
                    // ms, 60 s).
                    if (1 == endflag) {
                        // A final report sets no new timeout; the 5 s progress timer sees 100 and
                        // starts the disconnect and countdown. For example, progress 40 with end
                        // flag 0 stores 40 and re-arms the 60 s timeout.
                        otaProgress = maxProgress;
                    } else {
                        otaProgress = progress;
                        cancelUpgradeTimeout();
                        uiHandler.postDelayed(upgradeTimeoutRunnable, upgradeTimeoutMs);
                    }
                    break;
                }
                case 805306378: {
                    // Only logged.
                    LogUtils.I("LiveViewNewActivity", "设备是否接收到TimeZone：" + output[0]);
                    break;
                }
            }
        }
    };

    private LinearLayout speechLayout; // 讯飞语音
    private RelativeLayout cameraInfoLayout;//上半部分
    private RelativeLayout containerLayout;//视频显示区域
    private RelativeLayout audioLayout;
    private RelativeLayout recordLayout;
    /**
     * Shows a timeout toast and leaves through onBackKeyPressed(1), which finishes the screen.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            DebugLog.log("LiveViewNewActivity", "==== delayRunIframe Run ====");
            Toast.makeText(LiveViewNewActivity.this, getText(R.string.txtTimeout).toString(), Toast.LENGTH_SHORT).show();
            onBackKeyPressed(1);
        }
    };
    /**
     * The 30-minute idle check stops the stream and detaches the monitor. It asks whether to
     * continue only while connected; when offline the stream simply stays stopped and no new check
     * is armed.
     */
    private Runnable idleRunnable = new Runnable() {
        @Override
        public void run() {
            Log.i("LiveViewNewActivity", "delayRun30Min Run, 连线状态：" + connectionStatus);
            ConfirmDialog confirmDialog = new ConfirmDialog(LiveViewNewActivity.this, LiveViewNewActivity.this.getString(R.string.txtliveview));
            confirmDialog.setListener(new ConfirmDialog.ConfirmDialogListener() {

                @Override
                public void onConfirm() {
                    // Confirming restarts the show on the UI thread and arms another 30-minute
                    // check.
                    confirmDialog.dismiss();
                    if (camera != null) {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                if (NewMultiViewActivity.isCodecUnavailable) {
                                    camera.TK_startShow(channel, true, NewMultiViewActivity.isCodecUnavailable, false);
                                } else {
                                    camera.TK_startShow(channel, true, NewMultiViewActivity.isCodecUnavailable, false);
                                }
                                if (videoMonitor != null) {
                                    videoMonitor.TK_attachCamera(camera, channel);
                                }
                            }
                        });
                    }
                    cancelViewTimeout();
                    uiHandler.postDelayed(idleRunnable, 1800000L);// 再设置新的30分钟倒计时任务
                    Log.i("LiveViewNewActivity", "--设置观看超时-3--");
                }

                @Override
                public void cancel() {
                    confirmDialog.dismiss();
                    onBackKeyPressed(0);
                }
            });
            // The stream is stopped before the dialog appears, so the prompt is shown over a
            // paused picture.
            if (camera != null) {
                if (videoMonitor != null) {
                    videoMonitor.TK_deattachCamera();
                }
                camera.TK_stopShow(channel);
            }
            if (camera != null) {
                if (videoMonitor != null) {
                    videoMonitor.TK_deattachCamera();
                }
                camera.TK_stopShow(channel);
            }
            // 仅在已连接状态下再次显示超时提示框
            if (LiveViewNewActivity.this.getText(R.string.connstus_connected).toString().equals(connectionStatus)) {
                // cancel() on the dialog leaves through onBackKeyPressed(0).
                confirmDialog.show();
            } else {
                Log.i("LiveViewNewActivity", "---不在线，不提示超时观看---");
            }
        }
    };
    private Runnable qvgaRunnable = new Runnable() {
        @Override
        public void run() {
            DebugLog.log("LiveViewNewActivity", "==== delayRunQVGA Run ====");
            LiveViewNewActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The panel is hidden only if it is still open, so a panel the user already
                    // closed is left alone.
                    if (isQvgaMode) {
                        landQvgaButton.setBackgroundResource(R.drawable.btn_land_qvga_switch);
                        controlPanel.setVisibility(View.GONE);
                        qvgaButton.setBackgroundResource(R.drawable.btn_qvga_switch);
                        isQvgaMode = false;
                    }
                }
            });
        }
    };
    private ImageButton btnPtzToggle;
    private ImageButton btnPtzLandToggle;
    private ImageButton settingsButton;
    private Button btnLowQuality;
    private ImageButton eventListButton;
    private MessageDialog debugLog;
    private AnimationDrawable loadingAnimation;
    /**
     * Used for starting and stopping the video stream. PTZ commands use deviceInfo.channel
     * instead.
     */
    private int channel = 0;
    private boolean channelStarted = false;  // 讯飞语音
    private com.tutk.kalay.xunfei.SpeechRecognizer speechRecognizer = null;         // 讯飞语音助理
    /**
     * Created lazily with two threads by sendPtzCommand in continuous mode. Releasing a hold calls
     * shutdownNow and nulls it, which ends every repeating move.
     */
    private ScheduledExecutorService ptzExecutor;         // 连续发送云台命令
    private RelativeLayout portraitPtzColumn;
    private DLRoundMenuView ptzRoundMenu;                 // 圆盘云台
    /**
     * Scheduled 20 s after a password change is submitted. If no 819 reply cancelled it by then,
     * the loading state is cleared and a timeout tip is shown.
     */
    private Runnable timeoutDialogRunnable = new Runnable() {
        @Override
        public void run() {
            DebugLog.log("LiveViewNewActivity", "==== delayRunDlg Run ====");
            LiveViewNewActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // It runs on a TaskExecutor thread, so all view changes are posted to the UI
                    // thread.
                    coverImage.setVisibility(View.GONE);
                    AnimationHelper.stopAnimation(loadingAnimation2);
                    loadingLayout2.setVisibility(View.GONE);
                    showTipDialog(getString(R.string.txtTimeout), getString(R.string.ok));
                }
            });
        }
    };
    /**
     * Removed by cancelFinishTask before a snapshot-driven finish.
     */
    private Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };
    /**
     * Posted on uiHandler, 60 s after the upgrade starts or after the latest progress report, and
     * with no delay when the countdown reaches 0. It stops both upgrade timers and shows a timeout
     * toast.
     */
    private Runnable upgradeTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // The two timer cancels run on the handler's thread, and only the toast is posted
            // through runOnUiThread.
            loadingLayout2.setVisibility(View.GONE);
            AnimationHelper.stopAnimation(loadingAnimation);
            if (countdownTimer != null) {
                countdownTimer.cancel();
                countdownTimer = null;
            }
            if (progressTimer != null) {
                progressTimer.cancel();
                progressTimer = null;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(LiveViewNewActivity.this, getString(R.string.txtTimeout), Toast.LENGTH_SHORT).show();
                }
            });
        }
    };

    /**
     * 发送云台命令
     *
     * @param ptzCommand ptz命令
     * @param continuous 是否连续发送
     */
    private void sendPtzCommand(int ptzCommand, boolean continuous) {
        // Nothing is sent without a camera. PTZ commands go to deviceInfo.channel, not to the
        // stream channel.
        if (camera != null) {
            if (continuous) {
                // The executor is reused while it exists; each continuous call adds one more
                // repeating task to it.
                if (ptzExecutor == null) {
                    ptzExecutor = Executors.newScheduledThreadPool(2);
                }
                // Continuous mode sends the command at once and then one second after each send
                // finishes, until handlePtzCommand or onMenuLongClickEnd shuts the executor down.
                ptzExecutor.scheduleWithFixedDelay(new Runnable() {
                    @Override
                    public void run() {
                        // Second byte 0x26 (38) is sent with every move and matches the one in the
                        // stop command. The command values come from the arrows: 1 up, 2 down, 3
                        // left, 6 right.
                        camera.TK_sendIOCtrlToChannel(deviceInfo.channel, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_PTZ_COMMAND, AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) ptzCommand, (byte) 0x26, (byte) 0, (byte) 0, (byte) 0, (byte) 0x00));
                    }
                }, 0, 1, TimeUnit.SECONDS);
            } else {
                camera.TK_sendIOCtrlToChannel(deviceInfo.channel, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_PTZ_COMMAND, AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) ptzCommand, (byte) 0x26, (byte) 0, (byte) 0, (byte) 0, (byte) 0x00));
            }
        }
    }
    /**
     * 同步时区和夏令时
     */
    private void syncTimeZone() {
        // 获取当前时区
        TimeZone timeZone = TimeZone.getDefault();
        // 获取时区偏移量和夏令时偏移量
        int timeZoneOffset = timeZone.getRawOffset();
        // The daylight saving amount is counted only while DST is in effect right now. A zone at
        // UTC-5 with a 1 h saving gives -18000000 + 3600000 = -14400000 ms in summer and
        // -18000000 ms in winter. A zone without DST, such as UTC+8, gives 28800000 + 0.
        int dstOffset = timeZone.getOffset(System.currentTimeMillis()) - timeZoneOffset;
        // zoneOffset是时区+夏令时偏移量
        int zoneOffset = timeZoneOffset + dstOffset;
        // The camera takes seconds, so the millisecond sum is divided by 1000; -14400000 ms
        // becomes -14400.
        setTimeZoneOffset(zoneOffset / 1000);
        LogUtils.I("LiveViewNewActivity", "zoneOffset = " + zoneOffset);
    }

    /**
     * 设置时区
     *
     * @param zoneOffset 时区偏移（秒）
     */
    private void setTimeZoneOffset(int zoneOffset) {
        // Without a camera the offset is dropped.
        if (camera != null) {
            camera.setTimeZone(zoneOffset);
        }
    }

    /**
     * Asks the device whether it takes remote upgrades; the reply comes back as 32779. Nothing is
     * sent when no camera is set.
     */
    private void queryOtaSupport() {
        if (camera != null) {
            camera.queryOtaSupport();
        }
    }

    /**
     * Asks the device for its model, name, vendor and firmware version; the reply comes back as
     * 32790 and leads to the OTA lookup. Nothing is sent when no camera is set.
     */
    private void requestDeviceInfo() {
        if (camera != null) {
            camera.requestDeviceInfo();
        }
    }

    /**
     * 根据屏幕方向和PTZ开关更新云台控件
     */
    private void updatePtzLayout() {
        // Redraws the PTZ controls from ptzPanelOpen without changing it. Configurations other
        // than landscape or portrait are left untouched.
        int o = getResources().getConfiguration().orientation;

        // Landscape uses the four arrow buttons; the round menu is left as it was.
        if (o == Configuration.ORIENTATION_LANDSCAPE) { // 横屏
            // 处理设备PTZ开关
            if (ptzPanelOpen) {
                btnPtzLandToggle.setBackgroundResource(R.drawable.btn_lv_ptz_h);
                ptzLeftButton.setVisibility(View.VISIBLE);
                ptzRightButton.setVisibility(View.VISIBLE);
                ptzUpButton.setVisibility(View.VISIBLE);
                ptzDownButton.setVisibility(View.VISIBLE);
            } else {
                btnPtzLandToggle.setBackgroundResource(R.drawable.btn_lv_ptz_n);
                ptzLeftButton.setVisibility(View.GONE);
                ptzRightButton.setVisibility(View.GONE);
                ptzUpButton.setVisibility(View.GONE);
                ptzDownButton.setVisibility(View.GONE);
            }

        } else if (o == Configuration.ORIENTATION_PORTRAIT) {// 竖屏
            // 处理圆盘云台是否显示
            ptzLeftButton.setVisibility(View.GONE);
            ptzRightButton.setVisibility(View.GONE);
            ptzUpButton.setVisibility(View.GONE);
            ptzDownButton.setVisibility(View.GONE);
            if (ptzPanelOpen) {
                btnPtzToggle.setBackgroundResource(R.drawable.btn_ptz_h);
                ptzRoundMenu.setVisibility(View.VISIBLE);
                audioLayout.setVisibility(View.GONE);
                portraitPtzColumn.setVisibility(View.GONE);
            } else {
                btnPtzToggle.setBackgroundResource(R.drawable.btn_ptz_n);
                ptzRoundMenu.setVisibility(View.GONE);
                audioLayout.setVisibility(View.VISIBLE);
                portraitPtzColumn.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 更新三个画质按钮
     *
     * @param videoQuality 视频画质
     */
    private void updateQualityButtons(int videoQuality) {
        // Highlights exactly one of the three buttons. Any value other than 1 or 3 highlights the
        // MIN button, the same as 5.
        switch (videoQuality) {
            case 1:
                btnMediumQuality.setTextColor(getResources().getColor(R.color.white));
                btnLowQuality.setTextColor(getResources().getColor(R.color.white));
                btnHighQuality.setTextColor(getResources().getColor(R.color.color_custom_content_text_highlight));
                break;
            case 3:
                btnMediumQuality.setTextColor(getResources().getColor(R.color.color_custom_content_text_highlight));
                btnLowQuality.setTextColor(getResources().getColor(R.color.white));
                btnHighQuality.setTextColor(getResources().getColor(R.color.white));
                break;
            case 5:
                btnMediumQuality.setTextColor(getResources().getColor(R.color.white));
                btnLowQuality.setTextColor(getResources().getColor(R.color.color_custom_content_text_highlight));
                btnHighQuality.setTextColor(getResources().getColor(R.color.white));
                break;
            default:
                btnMediumQuality.setTextColor(getResources().getColor(R.color.white));
                btnLowQuality.setTextColor(getResources().getColor(R.color.color_custom_content_text_highlight));
                btnHighQuality.setTextColor(getResources().getColor(R.color.white));
                break;
        }
    }

    /**
     * 设置画质文字
     *
     * @param qualityLabel TextView
     */
    private void setQualityLabel(TextView qualityLabel) {
        // Same mapping as updateQualityButtons: 1 high, 3 medium, and anything else low.
        if (qualityLabel != null) {
            switch (currentQuality) {
                case 1:
                    qualityLabel.setText(R.string.txt_high);
                    break;
                case 3:
                    qualityLabel.setText(R.string.txt_medium);
                    break;
                case 5:
                    qualityLabel.setText(R.string.txt_low);
                    break;
                default:
                    qualityLabel.setText(R.string.txt_low);
                    break;
            }
        }
    }

    /**
     * 横屏
     */
    private void setupLandscapeLayout() {
        // 横屏
        Log.d("LiveViewNewActivity", "---setupViewInLandscapeLayout---");
        // Replaces the layout params of the container, monitor, bars, panel and arrows for full
        // screen, then redraws. Each new params object drops the portrait constraints set by
        // setupPortraitLayout.
        isLandscape = true;//更新

        // 设置播放窗口为全部展开
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // New ConstraintLayout params carry no topToBottom or percent height, so the container
        // fills the whole screen.
        containerLayout.setLayoutParams(params);
        is_bottomMenu_show = true;

        // 设置VideoMonitor全屏
        RelativeLayout.LayoutParams videoParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        videoParams.addRule(RelativeLayout.CENTER_VERTICAL);
        // The monitor fills its container; rescaleMonitor later turns the -1 MATCH_PARENT width
        // into the screen width.
        videoMonitor.setLayoutParams(videoParams);

        // 设置底部工具栏
        RelativeLayout.LayoutParams bottomParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dpToPx(this, 36.0F)); // 高度设为36dp
        bottomParams.addRule(RelativeLayout.CENTER_VERTICAL);
        bottomBar.setLayoutParams(bottomParams); // 设置底部功能栏

        // 设置controlPanel靠右
        RelativeLayout.LayoutParams paramsToolLayout = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, // 宽度设为内容宽度
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        paramsToolLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // In landscape the quality panel becomes a vertical column on the right edge.
        controlPanel.setOrientation(LinearLayout.VERTICAL);
        controlPanel.setLayoutParams(paramsToolLayout);

        ConstraintLayout.LayoutParams paramsTop = new ConstraintLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dpToPx(this, 36.0F)); // 高度设为36dp
        topBar.setLayoutParams(paramsTop);
        // The title bar is brought above the video so it stays visible over the full-screen
        // picture.
        topBar.bringToFront();

        RelativeLayout.LayoutParams paramsPtzUp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // The up arrow is pushed down by the 36 dp height of the title bar so the two do not
        // overlap.
        paramsPtzUp.setMargins(0, dpToPx(this, 36.0F), 0, 0);
        paramsPtzUp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        paramsPtzUp.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        int padding = dpToPx(this, 10.0F); // 四周10dp内边距
        ptzDownButton.setPadding(padding, padding, padding, padding);

        ptzUpButton.setLayoutParams(paramsPtzUp);
        // The upgrade and quality layouts are re-anchored to the parent's top, since in landscape
        // the title bar lies over the video.
        ConstraintLayout.LayoutParams params1 = (ConstraintLayout.LayoutParams) otaLayout.getLayoutParams();
        params1.topToBottom = ConstraintLayout.LayoutParams.UNSET;
        params1.topToTop = ConstraintLayout.LayoutParams.PARENT_ID; // 顶部与父布局的顶部对齐
        otaLayout.setLayoutParams(params1);
        otaLayout.bringToFront();
        ConstraintLayout.LayoutParams params2 = (ConstraintLayout.LayoutParams) bottomLayout.getLayoutParams();
        params2.topToBottom = ConstraintLayout.LayoutParams.UNSET;
        params2.topToTop = ConstraintLayout.LayoutParams.PARENT_ID; // 顶部与父布局的顶部对齐
        bottomLayout.setLayoutParams(params2);
        bottomLayout.bringToFront();
        // 更新界面显示 -> 确保显示 ptz 图标
        rescaleMonitor();

        // rescaleMonitor runs first, then refreshControls shows the landscape controls, and
        // updatePtzLayout shows or hides the arrows from ptzPanelOpen.
        refreshControls();

        updatePtzLayout();

        // 布局完成后按工具栏高度放置下方向键
        bottomBar2.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself, so each layout pass places the down arrow only
                // once.
                bottomBar2.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int bottomBarHeight = bottomBar2.getHeight();
                LogUtils.E("LiveViewNewActivity", "工具栏高度：" + bottomBarHeight);
                RelativeLayout.LayoutParams paramsPtzDown = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
                // The bottom margin equals the measured toolbar height. For example, a 108 px bar
                // leaves the arrow 108 px above the bottom edge.
                paramsPtzDown.setMargins(0, 0, 0, bottomBarHeight);
                paramsPtzDown.addRule(RelativeLayout.CENTER_HORIZONTAL);
                paramsPtzDown.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                int padding = dpToPx(LiveViewNewActivity.this, 10.0F); // 四周10dp内边距
                ptzDownButton.setPadding(padding, padding, padding, padding);
                ptzDownButton.setLayoutParams(paramsPtzDown);
            }

        });
    }

    /**
     * 竖屏
     */
    private void setupPortraitLayout() {
        Log.d("LiveViewNewActivity", "---setupViewInPortraitLayout---");
        isLandscape = false;//更新
        // 获取屏幕尺寸
        Display defaultDisplay = getWindowManager().getDefaultDisplay();
        // The screen size and the two heights read here feed only spacing, which nothing below
        // uses.
        Point point = new Point();
        defaultDisplay.getSize(point);

        // 获取屏幕高度
        int screenHeight = point.y;

        // 获取布局元素的高度
        int cameraInfoHeight = cameraInfoLayout.getHeight();
        int topBarHeight = topBar.getHeight();

        // 计算布局间的间距
        int spacing = (screenHeight - cameraInfoHeight - topBarHeight) / 2;

        /////////////////////////////////////////////////////////////////////////////////////
        // 设置播放窗口，位于layoutCameraInfo下方
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT, // 宽度匹配父级
                0);

        // The video area sits below the camera info block and takes 40% of the parent height.
        params.topToBottom = R.id.layoutCameraInfo;
        params.matchConstraintPercentHeight = 0.4f;
        containerLayout.setLayoutParams(params);
        containerLayout.setBackgroundColor(Color.BLACK);

        // 设置VideoMonitor
        RelativeLayout.LayoutParams videoParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        videoParams.addRule(RelativeLayout.CENTER_VERTICAL); // 垂直居中
        // The 35 dp margins above and below the picture leave room for overlay controls on the
        // video.
        videoParams.setMargins(0, dpToPx(this, 35.0F), 0, dpToPx(this, 35.0F)); // 上35dp 下35dp
        videoMonitor.setLayoutParams(videoParams);
        /////////////////////////////////////////////////////////////////////////////////////
        // 设置底部工具栏
        RelativeLayout.LayoutParams bottomParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, // 宽度充满父节点 (与横屏一致)
                dpToPx(this, 36.0F)); // 高度设置为 36dp (与横屏一致)
        bottomParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bottomBar.setLayoutParams(bottomParams); // 设置底部工具栏

        // 设置controlPanel 工具栏
        RelativeLayout.LayoutParams paramsToolLayout = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, // 宽度匹配父级
                dpToPx(this, 36.0F)); // 高度设置为 36dp
        paramsToolLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // The quality panel goes back to a horizontal row at the bottom of the video.
        controlPanel.setOrientation(LinearLayout.HORIZONTAL);
        controlPanel.setLayoutParams(paramsToolLayout);
        /////////////////////////////////////////////////////////////////////////////////////
        // 设置recordLayout，位于relayoutContainler下方
        ConstraintLayout.LayoutParams params2 = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT, // 宽度匹配父级
                0);
        // The lower control area also takes 40% of the height, directly under the video.
        params2.topToBottom = R.id.relayoutContainler;
        params2.matchConstraintPercentHeight = 0.4f;
        recordLayout.setLayoutParams(params2);
        /////////////////////////////////////////////////////////////////////////////////////
        // 设置 topBar
        ConstraintLayout.LayoutParams paramsTop = new ConstraintLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0);
        // The title bar takes 10% of the height in portrait instead of the fixed 36 dp used in
        // landscape.
        paramsTop.matchConstraintPercentHeight = 0.1f;
        topBar.setLayoutParams(paramsTop);
        /////////////////////////////////////////////////////////////////////////////////////
        ConstraintLayout.LayoutParams params1 = (ConstraintLayout.LayoutParams) otaLayout.getLayoutParams();
        // The upgrade and quality layouts go back under the title bar.
        params1.topToTop = ConstraintLayout.LayoutParams.UNSET;
        params1.topToBottom = R.id.layoutTitleBar; // 顶部位于layoutTitleBar下方
        otaLayout.setLayoutParams(params1);

        ConstraintLayout.LayoutParams params3 = (ConstraintLayout.LayoutParams) bottomLayout.getLayoutParams();
        params3.topToTop = ConstraintLayout.LayoutParams.UNSET;
        params3.topToBottom = R.id.layoutTitleBar; // 顶部位于layoutTitleBar下方
        bottomLayout.setLayoutParams(params3);
        ////////////////////////////////////////////////////////////////////////////////////
        // 更新界面显示 -> 确保显示 ptz 图标
        rescaleMonitor();
        // Same redraw order as in landscape: rescale, controls, then PTZ.
        refreshControls();
        updatePtzLayout();
    }

    /**
     * 显示提示对话框
     *
     * @param message message
     * @param btnText btnText
     */
    private void showTipDialog(String message, String btnText) {
        // A new dialog is built on each call, so repeated tips can stack.
        MessageDialog debugLog = new MessageDialog(this, message, btnText);
        debugLog.setListener(null);

        debugLog.show();
    }

    /**
     * 显示提示对话框（只创建一次）
     *
     * @param message     message
     * @param btnText     btnText
     * @param hiddenView  hiddenView
     * @param showLoading showLoading
     * @param mod         mod
     */
    private void showOptionDialog(String message, String btnText, boolean hiddenView, boolean showLoading, int mod) {
        // Only the first call builds the dialog. Later calls reuse it with their message and
        // button text ignored, and it is shown only while the activity is not finishing and the
        // dialog is not already on screen.
        if (debugLog == null) {
            debugLog = new MessageDialog(this, message, btnText, hiddenView, showLoading, mod);
            debugLog.setListener(null);
        }
        if (!isFinishing()) {
            if (!debugLog.isShowing()) {
                debugLog.show();
            }
        }
    }

    /**
     * 重置控制按钮
     */
    private void resetControlButtons() {
        // Stops speech input and re-enables the main controls. The flip buttons are enabled only
        // once the device has reported its video mode.
        if (speechLayout != null) {
            speechLayout.setVisibility(View.GONE);
        }
        Log.i("SpeechRecognition", "isSpeech = " + channelStarted + ", mSpeechRecognitionIat = " + speechRecognizer);
        // channelStarted is cleared only when a recognizer exists.
        if (speechRecognizer != null) {
            channelStarted = false;
            speechRecognizer.stop();
        }
        if (recordButton != null) {
            recordButton.setEnabled(true);
        }
        if (soundButton != null) {
            soundButton.setEnabled(true);
        }
        if (callButton != null) {
            callButton.setEnabled(true);
        }
        if (snapshotButton != null) {
            snapshotButton.setEnabled(true);
        }
        if (qvgaButton != null) {
            qvgaButton.setEnabled(true);
        }
        if (eventListButton != null) {
            eventListButton.setEnabled(true);
        }
        if (settingsButton != null) {
            settingsButton.setEnabled(true);
        }
        if (verticalFlipButton != null) {
            // landVerticalFlipButton is toggled under verticalFlipButton's null check, so both must be bound together.
            if (ptzEnabled) {
                verticalFlipButton.setEnabled(true);
                landVerticalFlipButton.setEnabled(true);
            } else {
                verticalFlipButton.setEnabled(false);
                landVerticalFlipButton.setEnabled(false);
            }
        }
        if (horizontalFlipButton != null) {
            // The same holds for landHorizontalButton, which is toggled under horizontalFlipButton's check.
            if (ptzEnabled) {
                horizontalFlipButton.setEnabled(true);
                landHorizontalButton.setEnabled(true);
            } else {
                horizontalFlipButton.setEnabled(false);
                landHorizontalButton.setEnabled(false);
            }
        }
        Log.i("LiveViewNewActivity", "设置Enable-2：" + ptzEnabled);
    }

	/**
	 * Static, so every instance of this activity shares it. Case 2 sets it to true, and the
	 * upgrade code clears it before the device reboots and reads it to see whether the device is
	 * back.
	 */
	private static boolean isConnected;//当前相机是否在线
	/**
	 * Picked from InitCamActivity.cameraList in getIntentData by matching uid and uuid, ignoring
	 * case.
	 */
	private CameraDevice camera = null;//活跃的摄像头
	private DeviceInfo deviceInfo = null;//设备信息
	/**
	 * WeakHandler built in onCreate around messageListener. It carries both camera messages and
	 * the delayed idle, upgrade-timeout and quality-refresh runnables.
	 */
	Handler uiHandler = null;//发送各种延时任务
	/**
	 * Sound from the phone to the camera.
	 */
	private boolean talking = false;//对讲开关

	private boolean recording = false;//录像开关
	private String deviceName;//设备名称，相机
	private String deviceUid;//设备UUID，相机
	//播放控制条
	private LinearLayout controlPanel;
	private ImageButton recordButton;//开始录像按钮
	private ImageButton qvgaButton;//竖屏下视频大小
	private ImageButton landRecordButton;//横屏下视频按钮
	private ImageButton landQvgaButton;//横屏下视频大小
	private RelativeLayout otaLayout;//固件升级控制条
	private int screenOrientation;
	/**
	 * Set when the password change is offered or the change prompt is cancelled.
	 */
	private boolean cancelled = false;
	/**
	 * Device uid used as a preference key. getIntentData reads it into notCheckPassword, and it is
	 * written true when the change dialog opens or the prompt is cancelled.
	 */
	private String mTempDeviceId;
	/**
	 * firmwareUrl, firmwareChecksum and firmwareFileSize come from the OTA server reply and are
	 * passed unchanged to startFirmwareUpgrade.
	 */
	private String firmwareUrl = "";
	private String firmwareChecksum = "";
	private int firmwareFileSize = 0;
	private Timer progressTimer = null;//这个定时器是用来处理升级进度改变的
	private Timer countdownTimer = null;//进度条走完之后使用倒计时

	private void startUpgrade() {
		// The UI only switches when the camera reports the request as issued.
		boolean issued = this.camera.startFirmwareUpgrade(firmwareChecksum, firmwareUrl, firmwareFileSize);
		if(issued) {
			// The upgrade bar is replaced by the loading layout for the rest of the upgrade.
			otaLayout.setVisibility(View.GONE);
			loadingLayout2.setVisibility(View.VISIBLE);

			// The animation is started only if setupViewInPortraitLayout created it.
			if(loadingAnimation!=null){
				AnimationHelper.startAnimation(loadingAnimation);
			}

			// The 5 s progress display runs next to the 60 s no-progress timeout.
			startProgressTimer();
			// Pending tasks are cleared before arming the stop, so only this 60 s
			// (upgradeTimeoutMs) timeout remains queued.
			cancelUpgradeTimeout();
			uiHandler.postDelayed(upgradeTimeoutRunnable, upgradeTimeoutMs);
		}
	}

	//每5秒刷新升级进度，进度走完后断开设备并开始倒计时
	private void startProgressTimer() {
		// Every 5 s the task switches to the UI thread, shows otaProgress, and at 100 ends itself,
		// disconnects the camera and starts the reconnect countdown.
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Values above 100 are capped first, so a report of 105 is handled as
						// complete.
						if (otaProgress >= maxProgress)  {
							otaProgress = maxProgress;
						}
						if (otaProgress == maxProgress) {
							// This cancel() belongs to the enclosing TimerTask, not to the
							// activity's cancel(), so only this progress task stops.
							cancel();
							String str = getResources().getString(R.string.txt_upgrade_firmware_wait_hint3);
							// Cleared before the disconnect so the countdown can tell when case 2
							// marks the device as back.
							isConnected = false;

							animTextView.setText(str);
							startCountdownTimer();
							if(camera != null) {
								LogUtils.I("LiveViewNewActivity", "--断线--");
								// The camera is stopped and disconnected while the device installs
								// and reboots; the countdown reconnects it later.
								camera.stop(0);
								camera.TK_disconnect();
								deinitLiveUI();
								connectionStatus = getText(R.string.connstus_disconnect).toString();
								if(connectButton != null) {
									connectButton.setText(connectionStatus);
									connectButton.setBackgroundResource(R.drawable.btn_corners_wrongpw);
								}
								updateLiveBackground(connectionStatus);
							}
						}else {
							// Below 100 the text shows the formatted percentage, for example "…
							// 40%".
							animTextView.setText(String.format(getResources().getString(R.string
                                    .txt_upgrade_firmware_ing2), otaProgress) + "%");
						}
					}
				});
				LogUtils.I("LiveViewNewActivity", "执行定时任务, mProgress = " + otaProgress);
			}
		};
		// An existing Timer is reused, so a second call adds a second 5 s task to it.
		if (progressTimer == null) {
			progressTimer = new Timer();
		}
		// The first run comes at once, then one every 5000 ms from each start time.
		progressTimer.scheduleAtFixedRate(task, 0, 5000);
	}

	/**
	 * Stops the stream and shows a dialog that cannot be dismissed by tapping outside or pressing
	 * back. The request is sent only after all local checks pass.
	 */
	private void showChangePasswordDialog(){
		if (camera != null){
			// The no-argument stop is used here, not the per-channel one.
			camera.TK_stopShow();
		}

		cancelled = true;
		// The device's preference key is set to true as soon as the change is offered.
		SharedPrefs.put(LiveViewNewActivity.this, mTempDeviceId, true);
		changingPassword = false;
        AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style
				.HoloAlertDialog)).create();
        dialog.setIcon(android.R.drawable.ic_menu_more);
        LayoutInflater inflater = dialog.getLayoutInflater();
        View layout = inflater.inflate(R.layout.modify_security_code, null);
        dialog.setView(layout);
        // The dialog must be closed with one of its buttons.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        final EditText oldPasswordEdit = (EditText) layout.findViewById(R.id.edtOldPassword);
        final EditText newPasswordEdit = (EditText) layout.findViewById(R.id.edtNewPassword);
        final EditText confirmPasswordEdit = (EditText) layout.findViewById(R.id.edtConfirmPassword);

        Button btnOK = (Button) layout.findViewById(R.id.btnOK);
		btnOK.setText(R.string.ok);
        Button btnCancel = (Button) layout.findViewById(R.id.btnCancel);
        btnOK.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
				// The 20 s timeout is armed before validation, and each failed check below cancels
				// it again.
				cancelDialogTask();
				connectTask = TaskExecutor.schedule(timeoutDialogRunnable, 20000L);
                String oldPwd = oldPasswordEdit.getText().toString();
                String newPwd = newPasswordEdit.getText().toString();
                String confirmPwd = confirmPasswordEdit.getText().toString();

				DebugLog.d("LiveViewNewActivity", "==== CheckPw easy password ====");

                // Rules, in order: all three fields filled, old password matches cameraPassword
                // ignoring case, new matches confirm exactly, and old differs from the new
                // one.
                if (oldPwd.length() == 0 || newPwd.length() == 0 || confirmPwd.length() == 0) {
					cancelDialogTask();
					loadingLayout2.setVisibility(View.GONE);
                    showTipDialog(getString(R.string.txt_input_password), getString(R.string.ok));
                    return;
                }
                // The old password must match the saved one, ignoring case.
                if (!oldPwd.equalsIgnoreCase(cameraPassword)) {
					cancelDialogTask();
					loadingLayout2.setVisibility(View.GONE);
					showTipDialog(getString(R.string.tips_old_password_is_wrong), getString(R.string.ok));
                    return;
                }
                // New and confirm must match exactly, including case.
                if (!newPwd.equals(confirmPwd)) {
					cancelDialogTask();
					loadingLayout2.setVisibility(View.GONE);
					showTipDialog(getString(R.string.tips_new_passwords_do_not_match), getString(R.string
                            .ok));
                    return;
                }
				// The comparison ignores case, so old "Abcd1234" with new "abcd1234" is refused as
				// unchanged.
				if (oldPwd.equalsIgnoreCase(confirmPwd)) {
					cancelDialogTask();
					loadingLayout2.setVisibility(View.GONE);
					showTipDialog(getString(R.string.tips_old_password_is_sametonewpwd), getString(R.string
							.ok));
					return;
				}
				// The same strength rule as the one that triggers the prompt: 8 to 20 characters,
				// and at least one of the two character checks must pass.
				if (newPwd.length() < 8 || newPwd.length() > 20
						|| !AppUtils.isAlphanumericMixed(newPwd) && !AppUtils.containsSpecialChar(newPwd)) {
					cancelDialogTask();
					loadingLayout2.setVisibility(View.GONE);
					showTipDialog(getString(R.string.txt_Change_Password), getString(R.string.ok));
                    return;
                }
                if (camera != null) {
					// newPassword and changingPassword let reply 819 store the new password only
					// after the device accepts it.
					camera.changePassword(oldPwd, newPwd);
					newPassword = newPwd;
					changingPassword = true;
					DebugLog.d("LiveViewNewActivity", "==== IOTYPE_USER_IPCAM_SETPASSWORD_REQ ====");
                }

                // The dialog closes once the request is sent; the outcome arrives through reply
                // 819 or the 20 s timeout.
                dialog.dismiss();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

	/**
	 * Compares the installed version with the first run of digits in latestVersion. Before an
	 * upgrade it decides whether to show the upgrade bar; after one it reports success or failure.
	 */
	private void compareVersion(){
		int current = currentVersion;
		String extractedString = extractDigits(latestVersion);
		// Only the first run of digits counts; for example "fw_120_b3" gives 120. An empty result
		// counts as 0.
		int New = TextUtils.isEmpty(extractedString) ? 0 : Integer.valueOf(extractedString);
		LogUtils.I("LiveViewNewActivity", "mCurrent = " + current + ", mNew = " + New);
		// At 100% the version read after reconnecting is checked. An equal version shows success;
		// a lower installed version shows a failure toast; a higher one shows nothing.
		if (otaProgress == maxProgress) {//设备升级完成后，比较前后版本号是否一致，判断升级是否成功
			if (current == New) {
				loadingLayout2.setVisibility(View.GONE);

				if(loadingAnimation!=null){
					AnimationHelper.stopAnimation(loadingAnimation);
				}
				showOptionDialog(getString(R.string.ota_update_success),getString(R.string.ok),true,false,getResources().getColor(R.color.black));
			} else {
				if (current < New)
					Toast.makeText(this, getResources().getString(R.string.txt_upgrade_firmware_faile), Toast
                            .LENGTH_SHORT).show();
			}
		} else {
			// Before an upgrade both versions must be known, otherwise nothing is shown.
			if (currentVersion == 0) {
				LogUtils.E("LiveViewNewActivity", "versionCompare 未获取到当前版本");
				return;
			}

			if (TextUtils.isEmpty(latestVersion)) {
				LogUtils.E("LiveViewNewActivity", "versionCompare 未获取到新版本");
				return;
			}

			// The bar appears only when the server version is strictly newer; for example 118
			// against 120 shows it.
			if (current >= New) {
				LogUtils.E("LiveViewNewActivity", "versionCompare 当前版本大于或等于最新版本");
			} else {
				otaLayout.setVisibility(View.VISIBLE);
				LogUtils.I("LiveViewNewActivity", "可以升级固件");
			}
		}
	}

	/**
	 * Counts down once per second on the UI thread. From 20 down it tries to reconnect on even
	 * seconds, and as soon as the device is back it ends the countdown. At 0 it gives up through
	 * the upgrade timeout.
	 */
	private void startCountdownTimer() {
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Starting from 180, the first 160 ticks only count down. Reconnects are
						// tried at 20, 18, … , 2, which is ten attempts.
						countdownSeconds--;//倒计时
						if (countdownSeconds <= 0) {
							countdownSeconds = 0;
						}

						if (countdownSeconds == 0) {
							// At zero, the upgrade timeout runs at once and the device is dropped if
							// it never came back.
							uiHandler.postDelayed(upgradeTimeoutRunnable, 0);
							// As in the progress timer, this cancel() stops the TimerTask, not the
							// activity.
							cancel();
							// At zero, a device that never came back is disconnected and shown as
							// disconnected.
							if (!isConnected) {
								if (camera != null) {
									camera.TK_disconnect();
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											deinitLiveUI();
											connectionStatus = getText(R.string.connstus_disconnect).toString();
											if (connectButton != null) {
												connectButton.setText(connectionStatus);
												connectButton.setBackgroundResource(R.drawable.btn_corners_wrongpw);
											}
											updateLiveBackground(connectionStatus);
										}
									});

								}
							}
						} else {
						// Odd seconds, and even seconds with the device already back, take the
						// else branch, which ends the countdown once isConnected is true.
						if (countdownSeconds <= 20) {
							//每2秒尝试重连一次，连上后结束倒计时
							if (countdownSeconds % 2 == 0 && !isConnected) {
								// Each attempt connects and then calls TK_start(0, 0), without
								// checking the auth-token preference that case 2 uses.
								if (camera != null) {
									LogUtils.I("LiveViewNewActivity", "尝试与设备连线，mCount = " + countdownSeconds);
									if (authKeyEnabled) {
										camera.TK_connect(deviceInfo.uid, deviceInfo.viewAccount, deviceInfo.viewPassword, authKeyValue);
									} else {
										camera.TK_connect(deviceInfo.uid, deviceInfo.viewAccount, deviceInfo.viewPassword);
									}
									camera.TK_start(0, 0);

								}
							} else {
								// Any tick that sees the device back online ends the countdown and
								// hands control to disconnectCamera.
								if (isConnected) {
									isConnected = false;
									cancel();
									LiveViewNewActivity.this.disconnectCamera();
								}
							}
						}
						}

					}

				});
				LogUtils.E("LiveViewNewActivity", "倒计时任务, mCount = " + countdownSeconds);
			}
		};
		if (countdownTimer == null) {
			countdownTimer = new Timer();
		}
		// An existing Timer is reused; ticks come every 1000 ms starting at once.
		countdownTimer.scheduleAtFixedRate(task, 0, 1000);
	}

	/**
	 * Does nothing unless recording. The UI is reset at once while the blocking stop and album
	 * copy run on playerController.
	 */
	private void stopRecording() {
		if (recording) {
			recordButton.setBackgroundResource(R.drawable.btn_recording_switch_start);
			snapshotButton.setEnabled(true);
			qvgaButton.setEnabled(true);
			horizontalFlipButton.setEnabled(true);
			verticalFlipButton.setEnabled(true);

			landRecordButton.setBackgroundResource(R.drawable.btn_land_recording_switch_start);
			landSnapshotButton.setEnabled(true);
			landQvgaButton.setEnabled(true);
			landVerticalFlipButton.setEnabled(true);
			landHorizontalButton.setEnabled(true);
			// Hides the progress bar and the bottom bar.
			progressBar.setVisibility(View.GONE);
			bottomBar.setVisibility(View.GONE);
			// The file is copied to the album only when TK_stopRecording reports success;
			// exceptions are printed and swallowed.
			playerController.submit(new Runnable() {
				@Override
				public void run() {
					try {
						if (camera.TK_stopRecording(channel)) {
							StoragePathUtils.saveVideoToAlbum(deviceUid, recordFilePath);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			// A local copy is taken so the null check and the stop act on the same thread object.
			ElapsedTimer recordingThread = this.recordingThread;
			if (recordingThread != null) {
				recordingThread.stopTimer();
			}
			recording = false;
			statusText.setText(getText(R.string.live_record_end));
			statusText.setVisibility(View.VISIBLE);
			// The "recording ended" hint stays for 2 s; an older hide task is cancelled first.
			cancelDelayTask();
			delayTask = TaskExecutor.schedule(hideSnapshotHint, 2000L);//2秒延时隐藏提示
		}
	}

	/**
	 * Called by most buttons before acting. It hides the progress bar, the status hint and the
	 * recording panel, and closes the QVGA highlight and flag.
	 */
	private void resetVideoQuality() {
		progressBar.setVisibility(View.GONE);
		statusText.setVisibility(View.GONE);
		qvgaButton.setBackgroundResource(R.drawable.btn_qvga_switch);
		landQvgaButton.setBackgroundResource(R.drawable.btn_land_qvga_switch);
		isQvgaMode = false;
		loadingPanel.setVisibility(View.GONE);
	}

	private int dpToPx(Context context, float dp) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Rounds to the nearest pixel. For example, 36 dp at density 2.625 is 94.5 + 0.5 = 95 px,
		// and at density 3.0 it is 108.5, which truncates to 108.
		return (int) (dp * scale + 0.5f );
	}

	/**
	 * Reloads the screen for a new event notification by running getIntentData with the new
	 * extras, which also rebuilds the layout.
	 */
	private void handleEventIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		DebugLog.d("eventTPNS", "eventToLive");
		if (extras == null) {
			return;
		}
		// Intents without extras are ignored.
		this.getIntentData(extras);
	}

	private long getAvailableStorageMb() {
		long availableMb;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			File storageDir = Environment.getExternalStorageDirectory();
			StatFs statFs = new StatFs(storageDir.getPath());
			long blockSize = statFs.getBlockSizeLong();
			// Free space in MB, for example 1,000,000 free blocks × 4096 bytes / 1024 / 1024 =
			// 3906.
			availableMb = statFs.getAvailableBlocksLong() * blockSize / 1024L / 1024L;
		} else {
			// Before API 18 the result is -1, so the 300 MB recording check fails there.
			availableMb = -1L;
		}

		return availableMb;
	}

	/**
	 * Uses the camera's disconnect(), which is a different call from TK_disconnect.
	 */
	private void disconnectCamera() {
		if (this.camera != null) {
			this.camera.disconnect();
		}
	}

	/**
	 * Asks the OTA server for the newest firmware of this model. On an HTTP 200 reply with a body
	 * it stores version, checksum, size and URL, then runs compareVersion on the UI thread.
	 * Failures are only logged.
	 */
	private void requestOtaInfo(String company, String deviceName, String model, boolean isCN){
		LogUtils.I("LiveViewNewActivity", "getOTAInformation   company:"+company+", deviceName = "+deviceName
				+" , model:"+model+ "  , isCN:"+isCN);
		CloudApi.getOtaInformation(this, company, deviceName, model, isCN, new OtaApi.OtaCallback() {
			@Override
			public void onFailure(IOException e) {
                LogUtils.E("LiveViewNewActivity", "从服务器获取OTA信息失败");
			}
			@Override
			public void onResponse(Response response) throws IOException {
				// The body is read once into result, since a response body can be consumed only
				// once.
				int code=response.code();
				String result = response.body() != null ? response.body().string() : null;
				Log.i("LiveViewNewActivity","getOTA result " + result +", code = "+code);

				// Any other status code or an empty body leaves the stored firmware fields as they
				// were.
				if(!TextUtils.isEmpty(result)&&code==HttpURLConnection.HTTP_OK){
					try {
						// A reply without a "productmodel" object returns early, before
						// compareVersion.
						JSONObject obj = new JSONObject(result).optJSONObject("productmodel");
						if (obj == null) return;
						obj.optString("description");
						obj.optString("ios_version");
						obj.optString("android_version");

						// optString and optInt give "" and 0 for missing keys, so a missing
						// version leaves latestVersion empty and compareVersion is skipped.
						latestVersion = obj.optString("version");
						firmwareChecksum = obj.optString("file_checksum");
						String summary = obj.optString("summary");
						firmwareFileSize = obj.optInt("file_size");
						firmwareUrl = obj.optString("url");
                        LogUtils.I("LiveViewNewActivity", "version = " + latestVersion + ", file_checksum = " + firmwareChecksum
								+ ", file_size = " + firmwareFileSize + ", summary = "
								+ summary + ", url = " + firmwareUrl);
                        LogUtils.I("LiveViewNewActivity", "getNumbers = " + extractDigits(latestVersion));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// The callback runs off the UI thread, so compareVersion, which may show
					// views, is posted.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(!TextUtils.isEmpty(latestVersion))
								compareVersion();
						}
					});

				}
			}
		});
	}

	/**
	 * Session mode 0, 1 and 2 map to the P2P, relay and LAN strings; every other value, including
	 * -1, maps to none.
	 */
	private String getConnectionModeText(int mode) {
		return mode == 0 ? getText(R.string.connmode_p2p).toString()
				: mode == 1 ? getText(R.string.connmode_relay).toString()
				: mode == 2 ? getText(R.string.connmode_lan).toString()
				: getText(R.string.connmode_none).toString();
	}

	/**
	 * Reads a NUL-terminated byte string. For example, {0x41, 0x42, 0x00, 0x43} gives "AB".
	 */
	private static String bytesToString(byte[] bytes) {
		StringBuilder stringBuilder = new StringBuilder();
		// A field with no zero byte is read to its end.
		for (int i = 0; i < bytes.length && bytes[i] != (byte) 0; i++) {
			// Each byte is cast to char on its own, so ASCII is read as is, while a byte such as
			// 0xC3 sign-extends to U+FFC3.
			stringBuilder.append((char) bytes[i]);
		}
		return stringBuilder.toString();
	}

	/**
	 * Request code for initPermission; onRequestPermissionsResult clears permissionRequesting only
	 * for this code.
	 */
	private static final int AUDIO_PERMISSION_REQUEST_CODE = 100;
	private TextView bitrateText;
	private TextView labelText1;
	private ImageButton fullScreenButton;
	private LinearLayout ptzLayout;
	private String deviceUuid;
	private int selectedMode;
	private ImageView animImageView;
	private int viewHeight;
	private boolean isBorderMode = false;
	private boolean isStarted = false;
	private boolean needForceConnect = false;
	private boolean pausedForNotification = false;
	private int currentMode = 0;
	private boolean notCheckPassword = false;
	private boolean permissionRequesting = false;
	String[] Permissions = new String[]{
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.RECORD_AUDIO
	};
	List<String> mPermissionList = new ArrayList<>();
	private boolean isActive = false;
	private boolean isChecking = false;

	/**
	 * When the saved audio format differs from the camera's reported input codec, the camera's own
	 * codec id is set back on it. Negative ids are skipped, and deviceInfo is not updated.
	 */
	private void initAudioFormat() {

		if (deviceInfo.audioFormat != camera.TK_getAudioInputCodecId(channel)) {
			LogUtils.I("LiveViewNewActivity", "==== initAudioFormat ====  myCamera.getAudioInputCodecId = " + camera.TK_getAudioInputCodecId(channel) + " AudioFormat = " + deviceInfo.audioFormat);
			int inputCodeId = camera.TK_getAudioInputCodecId(channel);
			if (inputCodeId >= 0) {
				camera.TK_setAudioInputCodecId(channel, inputCodeId);
			}
		}
	}

	/**
	 * Sets up the screen for the device named by the extras. It finds the camera and DeviceInfo,
	 * connects if needed, builds the layout and asks for permissions. If channel 0 is connected it
	 * may demand a password change. Both lookups are expected to succeed, because deviceInfo is
	 * dereferenced without a check.
	 */
	private void getIntentData(Bundle bundle) {
		// The screen is kept on and shown without the status bar while live view is up.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		activityContext = this;
		isStarted = true;

		// conn_status may be null when the extra is missing; updateLiveBackground and onResume
		// check for null before using it.
		deviceUid = bundle.getString("dev_uid");
		deviceUuid = bundle.getString("dev_uuid");
		// Several extras are read and discarded; only uid, uuid, status, channel and event type
		// are kept.
		bundle.getString("view_pwd");
		connectionStatus = bundle.getString("conn_status");
		channel = bundle.getInt("camera_channel");
		bundle.getInt("camera_channel");
		bundle.getInt("MonitorIndex");
		eventType = bundle.getString("event_type","");
		// mTempDeviceId is set to the uid inside this call, and the stored flag is read into
		// notCheckPassword.
		notCheckPassword = (boolean) SharedPrefs.get(this, mTempDeviceId = deviceUid,  false);
		LogUtils.I("LiveViewNewActivity", "检测密码key：" + mTempDeviceId + ", notCheckPassword = " + notCheckPassword);
		String keyName =  deviceUid + "_auth_key";
		String keyValueName =  deviceUid + "_auth_key_value";
		// The auth key is read from the "<uid>_auth_key" and "<uid>_auth_key_value" preferences
		// and used by every connect in this class.
		authKeyEnabled = (boolean) SharedPrefs.get(this, keyName,  false);
		authKeyValue = (String) SharedPrefs.get(this, keyValueName,  "");

		// A camera matches on both uid and uuid, ignoring case; the first match is used.
		for (com.tutk.kalay.camera.CameraDevice c : InitCamActivity.cameraList) {
			if (deviceUid.equalsIgnoreCase(c.getUid())
					&& deviceUuid.equalsIgnoreCase(c.getUuid())) {
				camera = c;
				camera.isInLive = true;
				camera.TK_registerIOTCListener(iotcListener);
				// Decoded-frame listeners are registered only under their permission flags,
				// matching the show variants used later.
				if (isPermissionAsked)
					camera.TK_registerYuvListener(yuvListener);
				if (isPermissionGranted)
					camera.TK_registerRgbListener(rgbListener);
				break;
			}
		}
		// The DeviceInfo is picked from the same global list that the rename check searches.
		for (DeviceInfo info : InitCamActivity.deviceInfos) {
			if (deviceUid.equalsIgnoreCase(info.uid)
					&& deviceUuid.equalsIgnoreCase(info.uuid)) {
				deviceInfo = info;
				break;
			}
		}
		// Debug display follows the device's saved debugMode: 1 turns it on, anything else turns
		// it off.
		if(deviceInfo.debugMode == 1 )
			DebugLog.enabled = true;
		else
			DebugLog.enabled = false;

		LogUtils.E("LiveViewNewActivity", "推送类型-1：2000, 设备类型：" + deviceInfo.deviceType);
		// Event type "2000" on deviceType 1 turns on listening and talking. On other devices, and
		// for any non-empty type, the frame timeout is cancelled and a fresh connection is forced.
		if (eventType.equalsIgnoreCase("2000")) {
			if (deviceInfo.deviceType == 1) {
				listening = true;
				talking = true;
			}else{
				cancelIframeTask();
				needForceConnect = true;
			}

		}else if (eventType.equalsIgnoreCase("")){
			needForceConnect = false;
		}
		else{
			// Any other non-empty event type also forces a reconnect.
			cancelIframeTask();
			needForceConnect = true;
		}

		Log.i("LiveViewNewActivity", "==== myCamera != null ====" + deviceInfo.viewAccount);
		if (camera != null) {
			// Echo cancellation is started only for deviceType 1; onPause stops it for the same
			// type.
			if (deviceInfo.deviceType == 1){
				camera.TK_startAcousticEchoCanceler();
			}
			// The IOTC listener is registered a second time, after the one in the search loop.
			camera.TK_registerIOTCListener(iotcListener);
			// Pending camera commands are cleared before connecting.
			camera.TK_removeAllCmd();
			// A reconnect is forced when the session is down, an event requires it, or the status
			// extra is an empty string.
			if (!camera.TK_isSessionConnected() || needForceConnect || "".equals(connectionStatus)) {
				DebugLog.log("LiveViewNewActivity", "==== ! myCamera.isSessionConnected() ====");
				camera.TK_disconnect();
				if (authKeyEnabled)
					camera.TK_connect(deviceUid,deviceInfo.viewAccount, deviceInfo.viewPassword, authKeyValue);
				else
					camera.TK_connect(deviceUid,	deviceInfo.viewAccount, deviceInfo.viewPassword);
			}
			// The audio codec is re-applied on entry as well as on each full connect.
			initAudioFormat();
		}

		// Inflating the layout here means every call, including one from onNewIntent, rebuilds the
		// views and rebinds every listener.
		setupViewInPortraitLayout();
		initPermission();
		// The password check runs only when channel 0 is connected; this checks channel 0 rather
		// than the selected channel.
		if (!camera.TK_isChannelConnected(0)) {
			return;
		}
		// A password that is not letters/digits/special characters, or outside 8 to 20 characters, must be changed
		if ((!AppUtils.isAlphanumericMixed(deviceInfo.viewPassword) && !AppUtils.containsSpecialChar(deviceInfo.viewPassword))
				|| deviceInfo.viewPassword.length() < 8 || deviceInfo.viewPassword.length() > 20){
			// isActive records whether a password change was demanded on entry.
			isActive = true;
			cameraPassword = deviceInfo.viewPassword;
			MessageDialog dialog = new MessageDialog(this, getText(R.string.txt_modify_camera_password).toString(),getText(R.string.txt_modify_camera_password_ok).toString(), false);
			dialog.setCallback(new MessageDialog.DialogCallback() {
				@Override
				public void onConfirm() {
					showChangePasswordDialog();
				}
			});
			dialog.show();
		}else
			isActive = false;
	}

	/**
	 * Collects the missing permissions, then asks for the whole Permissions array if any are
	 * missing. permissionRequesting stays true until the result arrives, and onPause skips its
	 * teardown meanwhile.
	 */
	private void initPermission(){
		mPermissionList.clear();
		//逐个判断你需要的权限是否已经通过，没有添加到list中
		for (int i = 0; i < Permissions.length; i++) {
			if (ContextCompat.checkSelfPermission(this, Permissions[i]) != PackageManager.PERMISSION_GRANTED){
				mPermissionList.add(Permissions[i]);
			}
		}
		// The missing list only decides whether to ask; the request itself names both permissions.
		if (mPermissionList.size() > 0) {
			permissionRequesting=true;
			ActivityCompat.requestPermissions(this, Permissions, AUDIO_PERMISSION_REQUEST_CODE);
			Log.i("LiveViewNewActivity", "[initPermission]-正在申请权限，个数：" + mPermissionList.size());
		} else {
			permissionRequesting=false;
			Log.i("LiveViewNewActivity", "[initPermission]-有权限");
		}
	}

	/**
	 * Inflates live_view_acty and binds every view. Portrait and landscape buttons share
	 * clickListener, and the PTZ arrows use this activity as their touch listener. The monitor is
	 * attached before the portrait layout is applied.
	 */
	private void setupViewInPortraitLayout() {
		DebugLog.log("LiveViewNewActivity", "==== setupViewInPortraitLayout run ==== type = " + NewMultiViewActivity.isCodecUnavailable);
		// setContentView replaces the whole view tree, so every field below must be looked up
		// again after it.
		setContentView(R.layout.live_view_acty);
		bottomLayout = (RelativeLayout) findViewById(R.id.layout_switch_quality);
		otaLayout = (RelativeLayout) findViewById(R.id.layout_ota);
		ptzLayout = (LinearLayout) findViewById(R.id.layout_update_ota);
		containerLayout = (RelativeLayout) findViewById(R.id.relayoutContainler);
		cameraInfoLayout = (RelativeLayout) findViewById(R.id.layoutCameraInfo);
		topBar = (RelativeLayout) findViewById(R.id.layoutTitleBar);
		bottomBar2 = (RelativeLayout) findViewById(R.id.toolbarLayout);
		recordLayout = (RelativeLayout) findViewById(R.id.speakerLayout);
		audioLayout = (RelativeLayout) findViewById(R.id.layout_sound);
		portraitPtzColumn = (RelativeLayout) findViewById(R.id.layout_speak);
		// The round menu is the portrait PTZ control; its listeners are set by
		// setupRoundMenuListeners at the end.
		ptzRoundMenu = (DLRoundMenuView) findViewById(R.id.dl_rmv); //Round Menu
		btnPtzToggle = (ImageButton) findViewById(R.id.btn_ptz);
		btnPtzLandToggle = (ImageButton) findViewById(R.id.btn_lv_ptz);
		btnPtzToggle.setOnClickListener(clickListener);
		btnPtzLandToggle.setOnClickListener(clickListener);
		ptzLayout.setOnClickListener(clickListener);
		ptzRightButton = (ImageButton) findViewById(R.id.iv_lv_ptz_right);
		ptzLeftButton = (ImageButton) findViewById(R.id.iv_lv_ptz_left);
		ptzUpButton = (ImageButton) findViewById(R.id.iv_lv_ptz_up);
		ptzDownButton = (ImageButton) findViewById(R.id.iv_lv_ptz_down);
		// The arrows need press and release events, so they use onTouch instead of click
		// listeners.
		ptzRightButton.setOnTouchListener(this);
		ptzLeftButton.setOnTouchListener(this);
		ptzUpButton.setOnTouchListener(this);
		ptzDownButton.setOnTouchListener(this);

		titleText = (TextView) findViewById(R.id.tvTitle);
		titleText.setText(deviceInfo.nickname);
		titleText.setOnClickListener(clickListener);
		settingsButton = (ImageButton) findViewById(R.id.bar_right_imgBtn);
		settingsButton.setBackgroundResource(R.drawable.btn_seting_switch);
		settingsButton.setVisibility(View.VISIBLE);
		settingsButton.setOnClickListener(clickListener);
		loadingLayout2 = (RelativeLayout) findViewById(R.id.layout_loading);
		animTextView = (TextView) findViewById(R.id.tv_loading);
		animImageView = (ImageView) findViewById(R.id.iv_loading);
		// This animation is the one startUpgrade runs and the upgrade timeout stops.
		loadingAnimation = AnimationHelper.setupConnectingAnimation(this, animImageView);
		loadingLayout = (RelativeLayout) findViewById(R.id.rl_online);
		bgImageLeft = (ImageView) findViewById(R.id.item_first_image);
		bgImageRight = (ImageView) findViewById(R.id.item_bg_image);
		bgImageCenter = (ImageView) findViewById(R.id.play_img);
		// With auto-start pending, the overlay is hidden from the start; otherwise it waits to be
		// tapped.
		if (NewMultiViewActivity.isLiveViewPending){
			loadingLayout.setVisibility(View.GONE);
		}else{
			loadingLayout.setVisibility(View.VISIBLE);
		}

		// coverImage is assigned inside the call, and its animation is the connecting spinner
		// shown over the video.
		loadingAnimation2 = AnimationHelper.setupConnectingAnimation(this, coverImage = (ImageView) findViewById(R.id.iv_loading_play));
		progressBar = (ProgressBar) findViewById(R.id.recodingprogressBar);
		landSoundButton = (ImageButton) findViewById(R.id.btn_sound);
		soundButton = (ImageButton) findViewById(R.id.btnSound);
		landCallButton = (ImageButton) findViewById(R.id.btn_speaker);
		callButton = (ImageButton) findViewById(R.id.btnSpeaker);
		landRecordButton = (ImageButton) findViewById(R.id.button_recording);
		recordButton = (ImageButton) findViewById(R.id.buttonRecording);
		landSnapshotButton = (ImageButton) findViewById(R.id.button_snapshot);
		snapshotButton = (ImageButton) findViewById(R.id.buttonSnapshot);
		landQvgaButton = (ImageButton) findViewById(R.id.button_QVGA);
		qvgaButton = (ImageButton) findViewById(R.id.buttonQVGA);
		fullScreenButton = (ImageButton) findViewById(R.id.btnFullScreen);
		eventListButton = (ImageButton) findViewById(R.id.btn_eventlist);
		landVerticalFlipButton = (ImageButton) findViewById(R.id.button_vertical);
		verticalFlipButton = (ImageButton) findViewById(R.id.buttonVertical);
		landHorizontalButton = (ImageButton) findViewById(R.id.button_horizontal);
		horizontalFlipButton = (ImageButton) findViewById(R.id.buttonHorizontal);
		// bottomBar is bound to R.id.null_layout; the visible landscape toolbar is bottomBar2.
		bottomBar = (LinearLayout) findViewById(R.id.null_layout);
		controlPanel = (LinearLayout) findViewById(R.id.videoQualityLayout);
		loadingPanel = (LinearLayout) findViewById(R.id.layoutRecording);
		btnHighQuality = (Button) findViewById(R.id.btnMAX);
		btnMediumQuality = (Button) findViewById(R.id.btnMID);
		btnLowQuality = (Button) findViewById(R.id.btnMIN);
		statusText = (TextView) findViewById(R.id.recording_tip);
		elapsedTimeText = (TextView) findViewById(R.id.tvRecording);
		// Brought to the front so the status button stays visible over the video.
		connectButton = (Button) findViewById(R.id.btn_ConnectionStatus);
		connectButton.bringToFront();

		// init info
		fpsText2 = (TextView) findViewById(R.id.txtResolution);
		labelText0 = (TextView) findViewById(R.id.txtResolution1);
		cameraInfoPanel = (LinearLayout) findViewById(R.id.pnlCameraInfo);
		// The debug panel starts hidden; message 99 shows it only in debug mode.
		cameraInfoPanel.setVisibility(View.GONE);
		fpsText = (TextView) findViewById(R.id.txtShowFPS);
		bitrateText = (TextView) findViewById(R.id.txtShowBPS);
		labelText1 = (TextView) findViewById(R.id.txtShowOnlineNumber);
		cmdText = (TextView) findViewById(R.id.txtShowSID);
		frameRatioText = (TextView) findViewById(R.id.txtShowCMD);
		frameCountSlashText = (TextView) findViewById(R.id.txtShowFrameRatio);
		ioInfoText = (TextView) findViewById(R.id.txtFrameCountSlash);
		connectionModeText = (TextView) findViewById(R.id.txtConnectionMode);
		codecText = (TextView) findViewById(R.id.txtCodec);

		fpsText2 = (TextView) findViewById(R.id.txtResolution);
		frameRateText = (TextView) findViewById(R.id.txtFrameRate);
		bitRateText = (TextView) findViewById(R.id.txtBitRate);
		labelText9 = (TextView) findViewById(R.id.txtOnlineNumber);
		labelText10 = (TextView) findViewById(R.id.txtSID);
		frameCountText = (TextView) findViewById(R.id.txtCMD);
		audioFrameText = (TextView) findViewById(R.id.txtFrameCount);
		incompleteFrameCountText = (TextView) findViewById(R.id.txtIncompleteFrameCount);
		connectionModeText.setText("");
		speechLayout = (LinearLayout) findViewById(R.id.layout_speech);
		speechCancelView = (ImageView) findViewById(R.id.speech_cancel);
		// The cancel mark on the speech layout resets all controls and stops speech input.
		speechCancelView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resetControlButtons();
			}
		});
		voiceLineView = (VoiceLineView) findViewById(R.id.icon_speech);
		speechText = (TextView) findViewById(R.id.text_speech);

		landSoundButton.setOnClickListener(clickListener);
		soundButton.setOnClickListener(clickListener);
		landCallButton.setOnClickListener(clickListener);
		callButton.setOnClickListener(clickListener);
		landRecordButton.setOnClickListener(clickListener);
		recordButton.setOnClickListener(clickListener);
		landSnapshotButton.setOnClickListener(clickListener);
		snapshotButton.setOnClickListener(clickListener);
		landQvgaButton.setOnClickListener(clickListener);
		qvgaButton.setOnClickListener(clickListener);
		fullScreenButton.setOnClickListener(clickListener);
		eventListButton.setOnClickListener(clickListener);
		landVerticalFlipButton.setOnClickListener(clickListener);
		verticalFlipButton.setOnClickListener(clickListener);
		landHorizontalButton.setOnClickListener(clickListener);
		horizontalFlipButton.setOnClickListener(clickListener);
		btnHighQuality.setOnClickListener(clickListener);
		btnMediumQuality.setOnClickListener(clickListener);
		btnLowQuality.setOnClickListener(clickListener);
		titleText.setOnClickListener(clickListener);
		// The overlay is clickable so that tapping it connects or starts the stream.
		loadingLayout.setOnClickListener(clickListener);

		currentMode = 0;
		// The monitor reports readiness, taps and zoom through monitorListener.
		videoMonitor = (VideoMonitor) findViewById(R.id.mVideoMonitor);
		videoMonitor.TK_setMonitorListener(monitorListener);
		// The monitor is attached even before any show has been started.
		videoMonitor.TK_attachCamera(camera, channel);
		// Portrait params are applied right after inflating, since the screen starts in portrait.
		setupPortraitLayout();

		setupRoundMenuListeners();

	}

    private ScheduledFuture liveTimerTask = null;

    private ScheduledFuture heartbeatTask = null;
    /**
     * A press shorter than this many ms sends one step; a longer one repeats until release.
     */
    public int ptzHoldThresholdMs = 400;
    /**
     * Time of the latest PTZ press, compared on release with ptzHoldThresholdMs.
     */
    private long lastActivityTime;

    /**
     * This is the open/closed state of the PTZ panel. togglePtzPanel flips it, onPause closes it
     * and updatePtzLayout shows it.
     */
    private boolean ptzPanelOpen;

    /**
     * Rebuilds every control from the current flags, so it can be called again after any state
     * change. isLandscape selects which set of bars and buttons is shown.
     */
    private void refreshControls() {
        // The cover is removed only if a frame has already been seen (see hideLoading).
        hideLoading();
        if (isLandscape) {
            // Landscape hides the portrait-only status, settings and full-screen buttons and shows
            // the landscape toolbar.
            connectButton.setVisibility(View.GONE);
            settingsButton.setVisibility(View.GONE);
            fullScreenButton.setVisibility(View.GONE);
            bottomBar2.setVisibility(View.VISIBLE);
            // An ongoing recording keeps its stop icon and the disabled snapshot and QVGA buttons
            // after a layout change.
            if (recording) {
                loadingPanel.setVisibility(View.VISIBLE);
                landRecordButton.setBackgroundResource(R.drawable.btn_lv_record_stop);
                landSnapshotButton.setEnabled(false);
                landQvgaButton.setEnabled(false);
            }
        } else {
            connectButton.setVisibility(View.VISIBLE);
            settingsButton.setVisibility(View.VISIBLE);
            fullScreenButton.setVisibility(View.VISIBLE);
            bottomBar2.setVisibility(View.GONE);
            topBar.setVisibility(View.VISIBLE);
            if (recording) {
                loadingPanel.setVisibility(View.VISIBLE);
                recordButton.setBackgroundResource(R.drawable.btn_lv_record_stop);
                snapshotButton.setEnabled(false);
                qvgaButton.setEnabled(false);
            }
        }

        // Sound to the device starts only while talking and not yet started, and needs a camera.
        if ((talking) && (!soundToDeviceStarted)) {
            // Without a camera the call buttons keep their previous drawables in this branch.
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

        // Both call buttons are redrawn from talking at the end, so their final look depends only
        // on that flag.
        callButton
                .setBackgroundResource((talking) ? R.drawable.btn_lv_talking_h
                        : R.drawable.btn_call_on_switch);
        landCallButton
                .setBackgroundResource((talking) ? R.drawable.btn_lv_talking_s_h
                        : R.drawable.btn_land_call_on_switch);

        // Before the first frame of a connection the main controls stay disabled and full screen
        // is hidden, whatever the other flags say.
        if (!checkHwDecode) {
            recordButton.setEnabled(false);
            soundButton.setEnabled(false);
            callButton.setEnabled(false);
            snapshotButton.setEnabled(false);
            qvgaButton.setEnabled(false);
            eventListButton.setEnabled(false);
            settingsButton.setEnabled(false);
            verticalFlipButton.setEnabled(false);
            horizontalFlipButton.setEnabled(false);
            fullScreenButton.setVisibility(View.GONE);
        }

        // The status button's color follows the text: connecting, connected, and red for wrong
        // password or any other status.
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

        // The status text is written even when it matches no known state.
        connectButton.setText(this.connectionStatus);

        // Sound to the phone is started again so listening survives the relayout.
        if (listening && (camera != null))
            enableSoundToPhone(camera, channel, listening);

        // The quality highlight is redrawn only once a quality is known.
        if (currentQuality != -1)
            updateQualityButtons(currentQuality);
    }

    /**
     * Only shows the panel; qvgaRunnable and the toggle hide it.
     */
    private void showControlPanel() {

        controlPanel.setVisibility(View.VISIBLE);
    }

    /**
     * True only when external storage is mounted read-write.
     */
    private static boolean isSdCardMounted() {
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }


    // A press shorter than ptzHoldThresholdMs sends a single step; a longer one ends with a stop command
    private void handlePtzCommand(final int p, int action) {

        // Press start: the time is recorded and message 101 is queued to fire after ptzHoldThresholdMs
        // ms. It only fires if the finger is still down by then, because release removes it.
        if (action == MotionEvent.ACTION_DOWN) {
            lastActivityTime = System.currentTimeMillis();
            Bundle data = new Bundle();
            data.putInt("ptz_cmd", p);
            Message msg = uiHandler.obtainMessage();
            msg.what = 101;
            msg.setData(data);
            uiHandler.sendMessageDelayed(msg, ptzHoldThresholdMs);

        } else if (action == MotionEvent.ACTION_UP) {
            // Releasing the finger drops a pending message 101, so a short press never starts
            // repeated sending.
            uiHandler.removeMessages(101);
            // With ptzHoldThresholdMs = 400, a release at 250 ms sends one step with sendPtzCommand(p,
            // false). A release at 600 ms takes the else branch and sends the fixed command below.
            if (System.currentTimeMillis() - lastActivityTime < ptzHoldThresholdMs) {
                sendPtzCommand(p, false);
            } else {
                // After a long press the repeating sends are ended by shutting down the executor.
                if (ptzExecutor != null) {
                    ptzExecutor.shutdownNow();
                    ptzExecutor = null;
                }

                // Command 0 with the same second byte (38) is sent to stop the move.
                camera
                        .TK_sendIOCtrlToChannel(
                                deviceInfo.channel,
                                AVIOCTRLDEFs.IOTYPE_USER_IPCAM_PTZ_COMMAND,
                                AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent(
                                        (byte) 0,
                                        (byte) 38, (byte) 0, (byte) 0, (byte) 0,
                                        (byte) 0));

            }
        }
    }

    /**
     * Round-menu index 0 sends command 1, index 1 sends 6, index 2 sends 2 and index 3 sends 3.
     * These match the up, right, down and left arrows, so the indices run clockwise from the top.
     */
    private void setupRoundMenuListeners() {
        // A short tap sends one step.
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
        // A long press repeats the command; its end shuts the executor down and sends the stop
        // command, as a long arrow release does.
        ptzRoundMenu.setOnMenuLongClickListener(new OnMenuLongClickListener() {
            @Override
            public void onMenuLongClickEnd() {
                if (ptzExecutor != null) {
                    ptzExecutor.shutdownNow();
                    ptzExecutor = null;
                }

                camera
                        .TK_sendIOCtrlToChannel(
                                deviceInfo.channel,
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
     * ptzPanelOpen is read before it is flipped at the end, so true means the panel is open and
     * this call closes it. In portrait, closing hides the round menu and brings back the row and
     * column layouts.
     */
    private void togglePtzPanel() {
        // The configuration is read on each call, so the toggle always acts on the controls of the
        // current orientation.
        Configuration cf = getResources().getConfiguration();
        int i = cf.orientation;
        if (i == Configuration.ORIENTATION_LANDSCAPE) {
            if (ptzPanelOpen) {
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
            if (ptzPanelOpen) {
                btnPtzToggle.setBackgroundResource(R.drawable.btn_ptz_n);
                ptzRoundMenu.setVisibility(View.GONE);
                audioLayout.setVisibility(View.VISIBLE);
                portraitPtzColumn.setVisibility(View.VISIBLE);
            } else {
                btnPtzToggle.setBackgroundResource(R.drawable.btn_ptz_h);
                ptzRoundMenu.setVisibility(View.VISIBLE);
                audioLayout.setVisibility(View.GONE);
                portraitPtzColumn.setVisibility(View.GONE);
            }
        }
        // The flip happens after the views change, so a second toggle undoes the first.
        ptzPanelOpen = !ptzPanelOpen;
    }

    /**
     * The audio mode left on the camera goes by priority: listening gives 1, otherwise talking
     * gives 2, otherwise 0. Recording is stopped before leaving.
     */
    private void onBackKeyPressed(int action) {
        DebugLog.d("LiveViewNewActivity", "==== onKeyDown KEYCODE_BACK myCamera = "
                + this.camera);
        hideLoading();

        // camera.isInLive is cleared and audioMode is recorded on the shared camera object.
        if (camera != null) {
            camera.isInLive = false;
            if (listening) {
                camera.audioMode = 1;
            } else if (talking) {
                camera.audioMode = 2;
            } else {
                camera.audioMode = 0;
            }

            // Only the camera's recording is stopped here; the recording flag and buttons are left
            // as they are.
            camera.TK_stopRecording(channel);
        }

        // Actions 0 and 1 finish the screen, while 2 keeps it open.
        if (2 != action) {
            this.finish();
        }
    }

    /**
     * Delayed work uses two mechanisms: runnables posted on uiHandler are removed with
     * removeCallbacks, and TaskExecutor futures are cancelled and nulled.
     */
    private void cancelUpgradeTimeout() {
        if (upgradeTimeoutRunnable != null)
            uiHandler.removeCallbacks(upgradeTimeoutRunnable);
    }

    /**
     * Cancelling with interrupt stops a pending 2 s hint; the field is nulled so a later call does
     * nothing.
     */
    private void cancelDelayTask() {
        if (delayTask != null) {
            DebugLog.d("LiveViewNewActivity", "==== reMoveDelayRun ====");
            delayTask.cancel(true);
            delayTask = null;
        }
    }

    /**
     * Only removes the pending idle check; the caller decides whether to post a new one.
     */
    private void cancelViewTimeout() {
        if (idleRunnable != null) {
            uiHandler.removeCallbacks(idleRunnable);
            Log.i("LiveViewNewActivity", "--取消观看超时--");
        }
    }

    /**
     * Cancels the 20 s password-change timeout.
     */
    private void cancelDialogTask() {
        if (connectTask != null) {
            DebugLog.d("LiveViewNewActivity", "==== reMoveDelayRunDlg ====");
            connectTask.cancel(true);
            connectTask = null;
        }
    }

    /**
     * Removes the frame timeout runnable from uiHandler.
     */
    private void cancelIframeTask() {
        if (timeoutRunnable != null) {
            DebugLog.d("LiveViewNewActivity", "==== reMoveDelayRunIframe ====");
            uiHandler.removeCallbacks(timeoutRunnable);
        }
    }

    /**
     * Cancels the 2 s QVGA auto-hide.
     */
    private void cancelQvgaTask() {
        if (qvgaTask != null) {
            DebugLog.d("LiveViewNewActivity", "==== reMoveDelayRunQVGA ====");
            qvgaTask.cancel(true);
            qvgaTask = null;
        }
    }

    /**
     * Removes finishRunnable from uiHandler before a snapshot-driven finish.
     */
    private void cancelFinishTask() {
        if (finishRunnable != null) {
            uiHandler.removeCallbacks(finishRunnable);
        }
    }


    /**
     * Cancels the stored listen task if there is one.
     */
    private void cancelListenTask() {
        if (heartbeatTask != null) {
            DebugLog.d("LiveViewNewActivity", "==== delayRunStartListen ====");
            heartbeatTask.cancel(true);
            heartbeatTask = null;
        }
    }

    /**
     * Removes the connecting cover only after the first frame (checkHwDecode), so it stays up
     * while the connection is still being set up. The change is posted because callers include
     * camera threads.
     */
    private void hideLoading() {
        DebugLog.d("LiveViewNewActivity", "==== reMoveprogress ====");
        if (coverImage != null) {
            // A cover that is already hidden is left alone.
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
    /**
     * The monitor height and width after the last rescaleMonitor, recorded for logging.
     */
    private int miniVideoHeight;
    private int miniVideoWidth;

    /**
     * Sets orientation from the display shape and, in landscape, sizes the monitor to the full
     * screen. Nothing happens before a frame size is known or while the monitor or container is
     * missing.
     */
    private void rescaleMonitor() {

        // A zero width or height means no frame yet, so the layout is left alone.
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

                // A display that is at least as tall as it is wide counts as portrait, and the
                // monitor keeps its params.
                if (screenHeight >= screenWidth) {
                    // Portrait mode
                    orientation = Orientation.PORTRAIT;
                } else if (videoMonitor.getLayoutParams().width > screenWidth) {
                    // After setupLandscapeLayout the width is MATCH_PARENT (-1), which is never
                    // greater than the screen width, so ROW_MAJOR is chosen. For example, -1
                    // against 2400 takes the else branch, and the width then becomes 2400, which
                    // again is not greater.
                    orientation = Orientation.LANDSCAPE_COL_MAJOR;
                    videoMonitor.getLayoutParams().width = screenWidth;
                    videoMonitor.getLayoutParams().height = screenHeight;
                } else {
                    orientation = Orientation.LANDSCAPE_ROW_MAJOR;
                    videoMonitor.getLayoutParams().width = screenWidth;
                    videoMonitor.getLayoutParams().height = screenHeight;
                }

                // These fields hold the monitor's resulting height and width.
                miniVideoHeight = videoMonitor.getLayoutParams().height;
                miniVideoWidth = videoMonitor.getLayoutParams().width;
                DebugLog.d("LiveViewNewActivity", "==== mMiniVideoHeight ==== " + miniVideoHeight
                        + " ==== mMiniVideoWidth ==== " + miniVideoWidth
                        + " mFrameMode = " + this.orientation);

                // The params were changed in place, so they are applied again on the UI thread to
                // request a new layout.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        // Re-applied only in landscape; portrait keeps the params set by
                        // setupPortraitLayout.
                        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                            videoMonitor
                                    .setLayoutParams(videoMonitor
                                            .getLayoutParams());
                    }
                });
            }
        }
    }

    /**
     * Cancels a pending restartShowRunnable from an earlier quality change.
     */
    private void cancelStreamTask() {
        if (liveTimerTask != null) {
            liveTimerTask.cancel(true);
            liveTimerTask = null;
        }
    }

    /**
     * Asks for the stream quality after 1 s. The 803 reply then updates currentQuality and the
     * buttons.
     */
    private void scheduleCameraRefresh() {
        if (this.camera != null)
            uiHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    // The camera is read when the runnable runs, not when it was posted.
                    camera.requestStreamQuality(channel);
                }
            }, 1000);
    }

    /**
     * Draws the overlay for a status text: a spinner while connecting, the last saved picture once
     * connected, a device icon for a wrong password, and a refresh icon for anything else. A null
     * status changes nothing.
     */
    public void updateLiveBackground(String status) {
        LogUtils.I("LiveViewNewActivity", "==== setLiveBgUI ====   ConnStatus = " + status);
        if (status == null) {
            return;
        }
        // Statuses are told apart by comparing localized text, so they must match the status
        // strings exactly.
        if (getText(R.string.connstus_connecting).toString().equals(status)) {
            coverImage.setVisibility(View.VISIBLE);
            AnimationHelper.startAnimation(loadingAnimation2);
            loadingLayout.setVisibility(View.VISIBLE);
            bgImageCenter.setVisibility(View.GONE);
        } else if (getText(R.string.connstus_connected).toString().equals(status)) {

            // Being connected re-enables the event list and settings buttons.
            eventListButton.setEnabled(true);
            settingsButton.setEnabled(true);

            loadingLayout.setVisibility(View.VISIBLE);
            coverImage.setVisibility(View.GONE);
            AnimationHelper.stopAnimation(loadingAnimation2);
            bgImageCenter.setVisibility(View.GONE);

            // The picture comes from getLiveViewPicPath for this uid, which onPause writes from
            // the current frame.
            File f = new File(StoragePathUtils.getLiveViewPicPath(deviceInfo.uid));
            if (f.exists()) {
                Bitmap bmp = BitmapFactory.decodeFile(f.getAbsolutePath());
                if (bmp != null) {
                    // hasSnapshot records whether the saved picture could be decoded.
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
            // A wrong password shows the device icon over the blank background.
            loadingLayout.setVisibility(View.VISIBLE);
            coverImage.setVisibility(View.GONE);
            AnimationHelper.stopAnimation(loadingAnimation2);

            bgImageLeft.setVisibility(View.GONE);
            bgImageRight.setVisibility(View.VISIBLE);
            bgImageCenter
                    .setImageResource(R.drawable.btn_add_device_unknow);
            bgImageCenter.setVisibility(View.VISIBLE);
        } else {
            // Every other status shows the refresh icon, which invites a tap that reconnects.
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
     * The camera and channel parameters shadow the fields of the same name. Both sound buttons are
     * redrawn from b and enabled.
     */
    public void enableSoundToPhone(CameraDevice camera, int channel,
                                   boolean b) {
        // The flag is passed through, so false asks the camera to stop sending sound.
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
     * Changes the stream quality and restarts the show. Runs only when videoWidth is nonzero, that
     * is after a frame size has been seen.
     */
    public void resetStream(int videoQuality) {

        int width = 0;
        // Both sides of the test compare videoWidth with 0.
        if ((videoWidth != width) || (videoWidth != width)) {
            CameraDevice cam = this.camera;
            if (cam != null) {
                // The quality byte is sent before the show is stopped.
                cam.changeVideoQuality(channel, (byte) videoQuality);
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // The stop is posted to the UI thread, so it runs after this method
                        // returns.
                        camera.TK_stopShow(channel);
                    }
                });
            }

            VideoMonitor monitor = this.videoMonitor;
            if (monitor != null) {
                // The monitor is detached so it shows no frames while the stream restarts.
                monitor.TK_deattachCamera();
            }

            // A restart still pending from an earlier change is cancelled, so only the latest
            // change restarts the show.
            cancelStreamTask();

            // The show comes back 500 ms later through restartShowRunnable.
            liveTimerTask = TaskExecutor.schedule(
                    restartShowRunnable, 500);
        }
    }

    private String mDeviceName;
    private int mAuthority;
    private int mGroup = 0;
    private int mDecodeStatus = 0;
    /**
     * Longest local recording, 180000 ms; ElapsedTimer stops recording when it is reached and
     * restores this value if it drops to 0 or below.
     */
    private long maxRecordingMs = 3 * 60 * 1000; // 录像时长上限
    private boolean isZoomed = false;
    private boolean isResumed = false;
    private boolean initialized = false;
    private boolean isCreate = false;
    /**
     * The portrait call, sound and snapshot buttons each have a landscape twin declared next to
     * them.
     */
    private ImageButton soundButton; //监听
    private ImageButton callButton; //呼叫
    private ImageButton snapshotButton; //截图
    private ImageButton landSoundButton; //横屏监听
    private ImageButton landCallButton; //横屏呼叫
    private ImageButton landSnapshotButton; //横屏截图
    private ImageButton ptzUpButton; //云台上
    private ImageButton ptzDownButton; //云台下
    private ImageButton ptzLeftButton; //云台左
    private ImageButton ptzRightButton; //云台右
    private ImageButton verticalFlipButton; //上下翻转
    private ImageButton landVerticalFlipButton; //横屏上下翻转
    private ImageButton landHorizontalButton; //横屏左右翻转
    private ImageButton horizontalFlipButton; //左右翻转
    /**
     * Shown while a recording is starting and hidden by readyListener or on failure.
     */
    private ProgressBar progressBar; //中央进度条
    private TextView elapsedTimeText, animTextView; //时间显示为00:00
    private Button connectButton, btnHighQuality, btnMediumQuality; //连接状态按钮
    private int devIndex;
    private boolean isNeedShowLoading = false;
    private boolean isTouch2start = false;
    private boolean ptzClick = false;

    // 播放界面初始化
    public void initLiveUI() {
        // Runs once per connection: checkHwDecode blocks repeats until deinitLiveUI clears it.
        if (!checkHwDecode) {
            checkHwDecode = true;
            // mDecodeStatus is reset only when the hardware codec is usable.
            if (!NewMultiViewActivity.isCodecUnavailable) mDecodeStatus = 0;
            // Setting isLiveViewPending makes later connects start the stream on their own.
            NewMultiViewActivity.isLiveViewPending = true;
            cancelIframeTask();
            hideLoading();

            // The buttons are enabled on the UI thread, because the caller may be a monitor
            // callback.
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
                    snapshotButton.setEnabled(true);
                    landSnapshotButton.setEnabled(true);
                    qvgaButton.setEnabled(true);
                    landQvgaButton.setEnabled(true);
                    eventListButton.setEnabled(true);
                    settingsButton.setEnabled(true);
                    fullScreenButton.setVisibility(View.VISIBLE);

                    // The flip buttons stay disabled until the device has reported its video mode.
                    if (ptzEnabled) {
                        verticalFlipButton.setEnabled(true);
                        horizontalFlipButton.setEnabled(true);
                        landVerticalFlipButton.setEnabled(true);
                        landHorizontalButton.setEnabled(true);
                    } else {
                        verticalFlipButton.setEnabled(false);
                        horizontalFlipButton.setEnabled(false);
                        landVerticalFlipButton.setEnabled(false);
                        landHorizontalButton.setEnabled(false);
                    }
                    Log.i("LiveViewNewActivity", "设置Enable-1：" + ptzEnabled);
                }
            });
            // Requests channel info and the stream quality; the quality reply (803) sets
            // currentQuality and the highlight.
            camera.requestChannelInfo(0);
            camera.requestStreamQuality(deviceInfo.channel);
        }
    }

    /**
     * Resets all controls to their disconnected look and clears the audio and recording flags.
     * Everything runs on the UI thread, so it can be called from camera callbacks and from
     * onResume.
     */
    public void deinitLiveUI() {
        DebugLog.d("LiveViewNewActivity", "==== deinitLiveUI ====");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Clearing checkHwDecode lets initLiveUI run again on the next connect.
                if (checkHwDecode) {
                    NewMultiViewActivity.isLiveViewPending = true;
                    checkHwDecode = false;
                }

                // resetControlButtons re-enables the buttons, and the lines below disable them
                // again, so the final state is disabled.
                resetControlButtons();
                hideLoading();
                progressBar.setVisibility(View.GONE);

                landSoundButton.setBackgroundResource(R.drawable.btn_land_sound_switch);
                landCallButton.setBackgroundResource(R.drawable.btn_land_call_on_switch);
                landSnapshotButton.setBackgroundResource(R.drawable.btn_land_snapshot_off_switch);
                landQvgaButton.setBackgroundResource(R.drawable.btn_land_qvga_switch);
                landVerticalFlipButton.setBackgroundResource(R.drawable.btn_land_vertical_switch);
                landHorizontalButton.setBackgroundResource(R.drawable.btn_land_horizontal_switch);

                soundButton.setBackgroundResource(R.drawable.btn_tb_sound_switch);
                callButton.setBackgroundResource(R.drawable.btn_call_on_switch);
                snapshotButton.setBackgroundResource(R.drawable.btn_snapshot_off_switch);
                qvgaButton.setBackgroundResource(R.drawable.btn_qvga_switch);
                verticalFlipButton.setBackgroundResource(R.drawable.btn_vertical_switch);
                horizontalFlipButton.setBackgroundResource(R.drawable.btn_horizontal_switch);

                // stopRecording runs while recording is still true, so an open file is finished
                // before the flag is cleared below.
                stopRecording();
                recordButton.setEnabled(false);
                landRecordButton.setEnabled(false);
                landSoundButton.setEnabled(false);
                soundButton.setEnabled(false);
                landCallButton.setEnabled(false);
                callButton.setEnabled(false);
                snapshotButton.setEnabled(false);
                landSnapshotButton.setEnabled(false);
                qvgaButton.setEnabled(false);
                landQvgaButton.setEnabled(false);
                eventListButton.setEnabled(false);
                settingsButton.setEnabled(false);
                landVerticalFlipButton.setEnabled(false);
                verticalFlipButton.setEnabled(false);
                landHorizontalButton.setEnabled(false);
                horizontalFlipButton.setEnabled(false);
                fullScreenButton.setVisibility(View.GONE);

                // The flags are cleared last, after the camera-side stops have been requested.
                listening = false;
                talking = false;
                recording = false;
                isZoomed = false;
                soundToDeviceStarted = false;
                // The overlay comes back so the user can tap to reconnect.
                loadingLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    // 取出字符串中的第一段数字
    public String extractDigits(String text) {
        // Returns the first run of decimal digits, for example "120" from "V120.3", or "" when
        // there is none.
        Matcher matcher = Pattern.compile("\\d+").matcher(text);
        if (matcher.find()) {
            return matcher.group(0);
        }
        return "";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A RESULT_OK from the event list leaves this screen as it is.
        if ((requestCode == 3) && (resultCode == RESULT_OK)) {
            return;
        }

        // Result code 1 from the edit screen closes live view.
        if ((requestCode == 2) && (resultCode == 1)) {
            finish();
            return;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DebugLog.d("LiveViewNewActivity", "==== onConfigurationChanged run ====");

        // Any zoom is reset before the new layout is applied.
        if (videoMonitor != null) videoMonitor.scaleReset();
        // This local shadows the orientation field, which each branch sets before the relayout.
        // Orientations other than landscape or portrait keep the current layout.
        int orientation = getResources().getConfiguration().orientation;

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.orientation = Orientation.LANDSCAPE_ROW_MAJOR;
            setupLandscapeLayout();
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            this.orientation = Orientation.PORTRAIT;
            setupPortraitLayout();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Marks auto-start, so the first connected report starts the stream on its own.
        NewMultiViewActivity.isLiveViewPending = true;
        Bundle bundle = getIntent().getExtras();
        // Both handlers exist before getIntentData runs.
        uiHandler = new WeakHandler<>(messageListener);
        // delayHandler is built with the uiHandler above; getIntentData may already post to
        // uiHandler.
        delayHandler = new WeakHandler<>(readyListener);
        // Extras are read without a null check.
        getIntentData(bundle);
        // The recording executor is created after getIntentData; it is first used by a recording
        // click.
        playerController = new TaskExecutor(2, 3, 10000L);
    }

    @Override
    protected void onDestroy() {
        // Removes the idle check and stops both upgrade timers so none of them fires after the
        // screen is gone.
        cancelViewTimeout();
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
        // The camera is disconnected and every listener this screen registered is removed.
        if (null != camera) {
            camera.TK_disconnect();
            camera.TK_unregisterIOTCListener(iotcListener);
            camera.TK_setCameraListener(null);
            // The YUV stream save is closed along with its listener.
            if (isPermissionAsked) {
                camera.TK_unRegisterYuvListener(yuvListener);
                SavaDataUtils.closeStream();
            }
            if (isPermissionGranted) {
                camera.TK_unRegisterRgbListener(rgbListener);
            }
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        DebugLog.d("LiveViewNewActivity", "==== onKeyDown ====");
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            DebugLog.d("LiveViewNewActivity", "==== onKeyDown KEYCODE_BACK====");
            // In landscape, back only returns to sensor portrait and returns false without calling
            // super.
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
                // Leaving from portrait cancels the frame timeout, then onBackKeyPressed(0) saves
                // the audio mode and finishes.
                cancelIframeTask();

                onBackKeyPressed(0);
            }
        }
        // super.onKeyDown still runs for the back key in portrait and for every other key.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // The new event type replaces the stored one even when it is empty.
            eventType = bundle.getString("event_type", "");
            boolean isOnNew = "".equalsIgnoreCase(eventType);
            Log.i("LiveViewNewActivity", "onNewIntent mIsOnNew = " + isOnNew + " eventType = " + eventType);
            // Only a non-empty event type reloads the screen.
            if (!isOnNew) handleEventIntent(intent);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The PTZ panel is always closed when the screen pauses.
        ptzPanelOpen = false;
        updatePtzLayout();
        Log.i("LiveViewNewActivity", "[onPause]-是否在申请权限：" + permissionRequesting);
        // The permission dialog pauses this screen, so while it is open the stream and audio are
        // left running.
        if (permissionRequesting) return;
        cancelViewTimeout();
        cancelIframeTask();
        initialized = false;
        if (camera != null) {
            // The current frame is saved as the live picture that updateLiveBackground shows later
            // for this uid.
            String filePath = StoragePathUtils.getLiveViewPicPath(camera.getUid());
            boolean isSetOK = camera.TK_setSnapshotByCurrentBitmap(channel, filePath, 0L, false);
            Log.i("LiveViewNewActivity", "截图, 解码方式：" + NewMultiViewActivity.isCodecUnavailable + ", 是否成功：" + isSetOK);
            // The monitor is detached and the camera marked as not in the foreground before the
            // streams stop.
            if (videoMonitor != null) videoMonitor.TK_deattachCamera();
            camera.isInForeground = false;
            // Echo cancellation is stopped for the same device type that started it.
            if (deviceInfo.deviceType == 1) camera.TK_stopAcousticEchoCanceler();
            camera.TK_unregisterIOTCListener(iotcListener);
            camera.TK_stopSoundToDevice(channel);
            camera.TK_stopSoundToPhone(channel);
            camera.TK_stopShow(channel);
        }
        if (isCreate) resetControlButtons();
        // An ongoing recording is stopped and saved before the flags are cleared.
        if (recording) stopRecording();
        listening = false;
        talking = false;
        recording = false;
        soundToDeviceStarted = false;
        // The next resume can start the stream on its own.
        NewMultiViewActivity.isLiveViewPending = true;
        // Leaving in landscape switches back to sensor portrait.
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
        // Any answer to request 100 ends the requesting state, granted or not.
        if (AUDIO_PERMISSION_REQUEST_CODE == requestCode) {
            permissionRequesting = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // camera is dereferenced here, before the null check further down.
        camera.isInForeground = true;
        // The current uid and channel are published to AppContext.
        AppContext.getInstance().setCurrentUid(deviceUid);
        AppContext.getInstance().setCurrentChannel(channel);

        // Controls start disabled on each resume until the monitor reports a frame.
        deinitLiveUI();
        boolean isConnected = camera.TK_isChannelConnected(channel);
        LogUtils.I("LiveViewNewActivity", "onResume isConnected = " + isConnected + ", mConnStatus = " + connectionStatus + ", mSelectedChannel, = " + channel + ", on = " + getResources().getString(R.string.connstus_connected).equals(connectionStatus));
        // A status still saying "connected" while the channel is down is rewritten as
        // disconnected.
        if (!isConnected && getText(R.string.connstus_connected).toString().equals(connectionStatus)) {
            connectionStatus = getText(R.string.connstus_disconnect).toString();
            if (connectButton != null) {
                connectButton.setText(connectionStatus);
                connectButton.setBackgroundResource(R.drawable.btn_corners_wrongpw);
            }
        }

        // The background is drawn only for a non-empty status.
        if (connectionStatus != null && !connectionStatus.equals("")) {
            // update connection status
            updateLiveBackground(connectionStatus);
        }

        isResumed = true;
        // From here on the frame callbacks track frame size.
        currentFrameZoom = true;

        if (camera != null) {
            camera.TK_registerIOTCListener(iotcListener);

            DebugLog.d("LiveViewNewActivity", "LiveView 0x1ff, onResume----->startShow() isAutoRunLive = " + NewMultiViewActivity.isLiveViewPending);
            // The show starts on its own only when auto-start is pending and no password prompt
            // holds it back.
            if (NewMultiViewActivity.isLiveViewPending && !isPaused) {
                // Event type "2000" on a device with deviceType 1 turns on both listening and talking
                // for this resume.
                if (eventType.equalsIgnoreCase("2000") && deviceInfo.deviceType == 1) {
                    listening = true;
                    talking = true;
                }
                // Each automatic start arms a fresh 30-minute idle check.
                cancelViewTimeout();
                uiHandler.postDelayed(idleRunnable, 30 * 60 * 1000);
                loadingLayout.setVisibility(View.GONE);
                // Only when initialized and isFirstLaunch are both set is the show started with
                // its second argument false, and isFirstLaunch is then cleared.
                if (initialized && NewMultiViewActivity.isFirstLaunch) {
                    camera.TK_startShow(channel, false, NewMultiViewActivity.isCodecUnavailable, false);
                    NewMultiViewActivity.isFirstLaunch = false;
                } else {
                    DebugLog.d("LiveViewNewActivity", "LiveView 0x1ff, onResume----->startShow()");
                    camera.TK_startShow(channel, true, NewMultiViewActivity.isCodecUnavailable, false);
                }
            } else {
                loadingLayout.setVisibility(View.VISIBLE);
            }
            // Listening is resumed in either orientation; without it the sound button is drawn as
            // off.
            if (listening && orientation == Orientation.PORTRAIT)
                enableSoundToPhone(camera, channel, listening);//竖屏听呼叫
            else if (listening && orientation != Orientation.PORTRAIT)
                enableSoundToPhone(camera, channel, listening);//横屏听呼叫
            else soundButton.setBackgroundResource(R.drawable.btn_tb_sound_switch);

            // Talking is resumed by starting sound to the device, and soundToDeviceStarted keeps
            // refreshControls from starting it again.
            if (talking && orientation == Orientation.PORTRAIT) { //竖屏说呼叫
                soundToDeviceStarted = true;
                camera.TK_startSoundToDevice(channel);
            } else if (talking && orientation != Orientation.PORTRAIT) { //横屏说呼叫
                soundToDeviceStarted = true;
                camera.TK_startSoundToDevice(channel);
            }
            callButton.setBackgroundResource(talking ? R.drawable.btn_lv_talking_h : R.drawable.btn_call_on_switch);
            landCallButton.setBackgroundResource(talking ? R.drawable.btn_lv_talking_s_h : R.drawable.btn_land_call_on_switch);

            LogUtils.I("LiveViewNewActivity", "isConnected = " + isConnected + ", mConnStatus = " + connectionStatus);
            // When the channel is up and the status is connected, the quality is asked for again
            // after 1 s.
            if (isConnected && getText(R.string.connstus_connected).toString().equals(connectionStatus)) {
                scheduleCameraRefresh();
            }
        }
        // The monitor is attached at the end of every resume.
        videoMonitor.TK_attachCamera(camera, channel);
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Counts recording time on its own thread and shows it as mm:ss. It stops recording once the
     * total reaches maxRecordingMs.
     */
    private class ElapsedTimer extends Thread {
        long now = 0; //当前系统时间
        long last = 0; //上次系统时间
        long timeElasped = 0l; //持续时间
        public volatile boolean running = false; // 线程运行标志位
        /**
         * A UTC Time turns the elapsed milliseconds into minutes and seconds without any time-zone
         * shift.
         */
        Time mTime = new Time(Time.TIMEZONE_UTC);
        String curTime; // 格式化后的持续时间

        /**
         * running is volatile, so the loop sees the change on its next pass.
         */
        public void stopTimer() {
            running = false;
        }

        @Override
        public void run() {
            // The loop polls without sleeping and acts only when at least a second has passed
            // since the last tick.
            running = true;
            while (running) {
                now = System.currentTimeMillis();
                // A gap of 2 s or more adds nothing. The first tick, with last still 0, therefore
                // shows 00:00, and a 2.5 s stall adds no time.
                if (now - last >= 1000) {
                    if (now - last >= 2000) timeElasped += 0;
                    else timeElasped += (now - last);
                    // For example, 75000 ms of elapsed time is shown as "01:15".
                    mTime.set(timeElasped);
                    // curTime is read later on the UI thread, so the text shown is the newest
                    // value when that runnable runs.
                    curTime = mTime.format("%M:%S");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            elapsedTimeText.setText(curTime);
                            if (maxRecordingMs <= 0)
                                maxRecordingMs = 3 * 60 * 1000;
                            // Recording stops once the accumulated time reaches maxRecordingMs, e.g.
                            // 180000 ms at 03:00.
                            if (timeElasped >= maxRecordingMs && recording)
                                stopRecording();    //到达时长上限时停止录像
                        }
                    });
                    // last moves on every tick, so each step measures only the time since the
                    // previous tick.
                    last = now;
                }
            }
        }
    }

    /**
     * Confirm from a dialog that uses this activity as its ConfirmDialogListener opens the
     * password change dialog.
     */
    @Override
    public void onConfirm() {
        showChangePasswordDialog();
    }

    @Override
    public void cancel() {
        cancelled = true;
        // The mTempDeviceId key is stored as TRUE before the stream is restarted.
        SharedPrefs.put(this, mTempDeviceId, Boolean.TRUE);
        // Declining the change restarts the stream with the current password and re-arms the
        // 30-minute idle check.
        if (videoMonitor != null) {
            videoMonitor.TK_deattachCamera();
        }
        cancelViewTimeout();
        uiHandler.postDelayed(idleRunnable, 30 * 60 * 1000);
        coverImage.setVisibility(View.VISIBLE);
        AnimationHelper.startAnimation(loadingAnimation2);
        loadingLayout.setVisibility(View.VISIBLE);
        bgImageCenter.setVisibility(View.GONE);
        // The same RGB, YUV or plain order as the overlay click picks the start variant.
        if (isPermissionGranted) {
            camera.TK_startShowWithRGB(channel, true, NewMultiViewActivity.isCodecUnavailable, false);
        }
        else if (isPermissionAsked) {
            camera.TK_startShowWithYUV(channel, true, NewMultiViewActivity.isCodecUnavailable, false);
        }
        else {
            camera.TK_startShow(channel, true, NewMultiViewActivity.isCodecUnavailable, false);
        }
        videoMonitor.TK_attachCamera(camera, channel);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Each arrow redraws its pressed or normal image and passes the press and release to
        // handlePtzCommand, with command 1 up, 2 down, 3 left and 6 right. Other actions, such as
        // moves, are ignored.
        switch (v.getId()) {
            case R.id.iv_lv_ptz_up:
                // getAction is compared whole, so only single-pointer down and up events match.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ptzUpButton.setBackgroundResource(R.drawable.btn_lv_ptz_up_h);
                    handlePtzCommand(1, MotionEvent.ACTION_DOWN);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    ptzUpButton.setBackgroundResource(R.drawable.btn_lv_ptz_up_n);
                    handlePtzCommand(1, MotionEvent.ACTION_UP);
                }
                break;
            case R.id.iv_lv_ptz_down:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ptzDownButton.setBackgroundResource(R.drawable.btn_lv_ptz_down_h);
                    handlePtzCommand(2, MotionEvent.ACTION_DOWN);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    ptzDownButton.setBackgroundResource(R.drawable.btn_lv_ptz_down_n);
                    handlePtzCommand(2, MotionEvent.ACTION_UP);
                }
                break;
            case R.id.iv_lv_ptz_left:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ptzLeftButton.setBackgroundResource(R.drawable.btn_lv_ptz_left_h);
                    handlePtzCommand(3, MotionEvent.ACTION_DOWN);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    ptzLeftButton.setBackgroundResource(R.drawable.btn_lv_ptz_left_n);
                    handlePtzCommand(3, MotionEvent.ACTION_UP);
                }
                break;
            case R.id.iv_lv_ptz_right:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ptzRightButton.setBackgroundResource(R.drawable.btn_lv_ptz_right_h);
                    handlePtzCommand(6, MotionEvent.ACTION_DOWN);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    ptzRightButton.setBackgroundResource(R.drawable.btn_lv_ptz_right_n);
                    handlePtzCommand(6, MotionEvent.ACTION_UP);
                }
                break;
            default:
                break;
        }
        // Returning true claims the whole gesture, so the arrow receives the release that ends the
        // move.
        return true;
    }

}
