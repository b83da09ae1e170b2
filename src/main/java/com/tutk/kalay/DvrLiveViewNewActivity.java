package com.tutk.kalay;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.clarecontrols.clarevisionplustutk.R;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.VideoMonitor;
import com.tutk.IOTC.camera.InterfaceCtrl;
import com.tutk.kalay.adapter.ChannelAdapter;
import com.tutk.kalay.camera.CameraDevice;
import com.tutk.kalay.util.TaskExecutor;
import com.tutk.kalay.util.WeakHandler;
import com.tutk.kalay.view.MessageDialog;
import com.tutk.utils.LogUtils;

import java.util.ArrayList;
import java.util.Timer;

/**
 * Live view screen for the channels of a recorder (DVR/NVR).
 */
public class DvrLiveViewNewActivity extends Activity implements ChannelAdapter.OnChannelSelectListener {

    /**
     * The three layouts the screen can be in: portrait, and two landscape arrangements that differ
     * in row- or column-major order.
     */
    enum Orientation {
        PORTRAIT,
        LANDSCAPE_ROW_MAJOR,
        LANDSCAPE_COL_MAJOR
    }

    /**
     * This field is static, so its value outlives any single instance of the screen and is shared
     * by all of them.
     */
    private static boolean isConnected;
    private static final String TAG = DvrLiveViewNewActivity.class.getSimpleName();

    private Context context;

    /* ============================================================
     * VIEWS
     * ============================================================ */

    private TextView channelLabel;
    private TextView channelNameLabel;
    private TextView channelIndexLabel;
    private TextView sessionInfoText;
    private TextView lowerStatusText;
    private TextView sidText;
    private TextView bpsText;
    private TextView fpsText;
    private TextView frameRateText;
    private TextView bitRateText;
    private TextView frameCountText;
    private TextView incompleteFrameCountText;
    private TextView codecText;           // Decoder type ("HW" or "SW")
    private TextView bitrateLabel;
    private TextView fpsLabel;
    private TextView errorLabel;
    private TextView channelLabelB;
    private TextView channelNameView;
    private TextView dateLabel;
    private TextView frameLabel;
    private TextView statusLabel;
    private TextView loadingText;

    private RelativeLayout loadingLayout;
    private RelativeLayout toolbarLayout;          // Bottom bar
    private RelativeLayout channelPanelA;
    private RelativeLayout channelPanelB;
    private RelativeLayout speakerLayout;
    private RelativeLayout disconnectOverlay;
    private RelativeLayout otaLayout;
    private RelativeLayout qualitySwitchLayout;
    private RelativeLayout bottomLayout;
    private RelativeLayout loadingLayout2;         // Top bar

    private ImageButton snapshotButton;
    private ImageButton callButton;
    private ImageButton soundButton;
    private ImageButton recordButton;
    private ImageButton landscapeSnapshotButton;
    private ImageButton landscapeSoundButton;
    private ImageButton landscapeCallButton;
    private ImageButton landRecordButton;
    private ImageButton landscapeBackButton;
    private ImageButton qvgaButton;
    private ImageButton fullscreenButton;
    private ImageButton backButton;
    private ImageButton portraitVerticalButton;
    private ImageButton rotateButton;
    private ImageButton horizontalToggleButton;
    private ImageButton channelSwitchButton;
    private ImageButton cameraPageSwitchButton;

    private ImageView firstImage;
    private ImageView coverView;
    private ImageView thumbnailImage;
    private ImageView loadingImage;
    private AnimationDrawable loadingAnimation;

    private LinearLayout leftPanel;
    private LinearLayout camInfoPanel;
    private LinearLayout landscapeBottomBar;
    private LinearLayout contentPanel;
    private LinearLayout ptzLayout;

    private Button confirmButton;
    private Button cancelButton;
    private Button highQualityButton;
    private Button connectionStatusButton;

    private ProgressBar loadingProgress;
    private ProgressBar loadingProgressBar;

    private String authToken;
    private String channelName;
    private String channelName2;
    private String deviceUid2;
    private boolean hasAuthKey;
    private String eventType2;
    private int currentVersion;
    private String authKey;

    private LiveStartThread liveStartThread;
    private MessageDialog dialog;
    private TaskExecutor delayedRunner;

    /* ============================================================
     * CAMERA STATE
     * ============================================================ */

    private CameraDevice camera = null;
    private DeviceInfo deviceInfo = null;
    private ChannelInfo selectedChannel = null;
    private ArrayList<ChannelInfo> channelList = new ArrayList<>();
    private VideoMonitor videoMonitor = null;
    private int channelIndex = 0;
    private int frameRate = 0;
    private long bitrateKbps = 0L;
    private int frameSize = 0;
    private int frameDropCount = 0;
    private int frameFlags = 0;
    private boolean autoPlay = false;
    private boolean callOn = false;
    private boolean autoStopEnabled = false;
    private boolean qvgaOn = false;
    private boolean talking = false;
    private boolean isReceiving = false;
    private Handler handler = null;
    private Handler cameraHandler = null;
    private String connStatus = "";
    private String deviceUid = null;
    private String devicePassword = null;

    /* ============================================================
     * MEDIA CODEC / STREAM STATE
     * ============================================================ */

    private int streamQuality;              // Video width
    private int videoHeight;
    private boolean isActivityReady = false;
    private boolean isHwCheckEnabled = false;
    private boolean isHwDecoding = false;
    private boolean isHwChecked = false;
    private boolean isToolbarShown = false;
    private String eventType = "";
    private int hwCheckCount = 0;
    private int displayMode = -1;
    private String savedPassword = "";
    private String newPassword = "";
    private boolean isAutoPlay = false;
    private int orientationMode = 0;
    private boolean buttonsEnabled = false;
    private boolean autoRetry = true;
    /**
     * 180000 ms is 180 s, or three minutes.
     */
    private long recordDurationMillis = 180000L;
    private int mediaState = 0;
    private int bitrateLimit = 100;
    private String devicePassword2 = "";

    /* ============================================================
     * CHANNEL NAVIGATION
     * ============================================================ */

    private String deviceUid3 = "";
    private int deviceChannel = 0;

    /* ============================================================
     * TIMERS AND SCHEDULING
     * ============================================================ */

    private Timer hideToolbarTimer = null;
    private Timer countdownTimer = null;
    private int toolbarHideDelay = 180;
    private int countdown = 180;
    /**
     * 60000 ms is 60 s.
     */
    private int otaTimeoutMs = 60000;

    /* ============================================================
     * ORIENTATION
     * ============================================================ */

    private Orientation orientation = Orientation.PORTRAIT;

    /* ============================================================
     * P2P CAMERA EVENT LISTENER
     * ============================================================
     * Handles IOTC events from the camera connection.
     * ============================================================ */

    private InterfaceCtrl.SimpleIRegisterIOTCListener cameraListener = new InterfaceCtrl.SimpleIRegisterIOTCListener() {

        @Override
        public void debugChannelInfo(Camera camera, int avChannel, int bitRate) {
            // The listener may see events from other Camera objects; only the camera held by this
            // screen is forwarded.
            if (DvrLiveViewNewActivity.this.camera == camera) {
                Message message = handler.obtainMessage();
                // All three debug callbacks send the same code with no data, so the handler cannot
                // tell which one fired.
                message.what = 95;
                handler.sendMessage(message);
            }
        }

        @Override
        public void debugIOCtrlData(Camera camera, int avChannel, int messageType, int dataSize, byte[] data) {
            if (DvrLiveViewNewActivity.this.camera == camera) {
                Message message = handler.obtainMessage();
                message.what = 95;
                handler.sendMessage(message);
            }
        }

        @Override
        public void debugSessionInfo(Camera camera, int avChannel) {
            if (DvrLiveViewNewActivity.this.camera == camera) {
                Message message = handler.obtainMessage();
                message.what = 95;
                handler.sendMessage(message);
            }
        }

        @Override
        public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
            DebugLog.log(TAG, "==== receiveChannelInfo ==== chanel = " + avChannel + "  ,resultCode:" + resultCode + "  ,mSelectedChannel:" + channelIndex);
            // The handler dispatches on message.what. Here the raw resultCode is used as what, as
            // IOCtrl types and session states are below, so these values share one space with the
            // fixed codes 95, 96, 97 and 99.
            if (camera == DvrLiveViewNewActivity.this.camera && avChannel == channelIndex) {
                Bundle bundle = new Bundle();
                bundle.putInt("avChannel", avChannel);
                Message message = handler.obtainMessage();
                message.what = resultCode;
                message.setData(bundle);
                handler.sendMessage(message);
            }
        }

        @Override
        public void receiveFrameData(Camera camera, int avChannel, int width, int height, boolean isIFrame) {

            // Frames that arrive while isReceiving is false are dropped before any size check, so
            // the monitor is not rescaled for a stream that is not being shown.
            if (!isReceiving) {
                return;
            }

            // Only the active camera and the selected channel may change the stored size, and the
            // rescale runs only when width or height actually differs, not on every frame.
            if (DvrLiveViewNewActivity.this.camera == camera && avChannel == channelIndex
                    && (width != streamQuality || height != videoHeight)) {
                streamQuality = width;
                videoHeight = height;
                rescaleMonitor();
                DebugLog.log(TAG, "==== receiveFrameData(Camera camera, int i, Bitmap bitmap) ==== mVideoWidth = " + streamQuality + " mVideoHeight = " + videoHeight);
            }
        }

        @Override
        public void receiveFrameDataForMediaCodec(Camera camera, int avChannel, byte[] buffer, int len, int pFrmNo, byte[] pFrmInfoBuf, boolean isIFrame, int connectiontype) {
            if (!isReceiving) {
                return;
            }
            if (videoMonitor == null) {
                return;
            }
            // Follow the size reported by the monitor
            if (streamQuality != videoMonitor.getVideoWidth()
                    || videoHeight != videoMonitor.getVideoHeight()) {
                LogUtils.I(TAG, "receiveFrameDataForMediaCodec mVideoWidth = " + streamQuality + ", monitorWidth = " + videoMonitor.getVideoWidth() + ", mVideoHeight = " + videoHeight + ", monitorHeight = " + videoMonitor.getVideoHeight());
                streamQuality = videoMonitor.getVideoWidth();
                videoHeight = videoMonitor.getVideoHeight();
                rescaleMonitor();
            }
            // The hardware check completes once, on the first frame where both dimensions are
            // non-zero. Until then only I-frames are counted. The log starts on the frame after
            // the sixth I-frame without a size and repeats on every later frame until a size
            // appears.
            if(isHwCheckEnabled && !isHwChecked){
                if(streamQuality != 0 && videoHeight != 0){
                    isHwChecked = true;
                    hwCheckCount = 0;
                } else{
                    if(hwCheckCount > 5){
                        DebugLog.log(TAG, "==== checkForHw >5 Run ====");
                    }
                    if(isIFrame){
                        hwCheckCount ++;
                    }
                }
            }
        }

        @Override
        public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {
            // The statistics are stored in fields before the message is sent, because the bundle
            // carries only the channel and the handler has to read the values from the fields.
            if (DvrLiveViewNewActivity.this.camera == camera && avChannel == channelIndex) {
                DvrLiveViewNewActivity.this.frameRate = frameRate;
                bitrateKbps = bitRate;
                frameSize = onlineNm;
                frameDropCount = frameCount;
                frameFlags = incompleteFrameCount;

                Bundle bundle = new Bundle();
                bundle.putInt("avChannel", avChannel);
                Message message = handler.obtainMessage();
                message.what = 99;
                message.setData(bundle);
                handler.sendMessage(message);
            }

        }

        @Override
        public void receiveIOCtrlData(Camera camera, int avChannel, int type, byte[] data) {
            DebugLog.log(TAG, "==== receiveIOCtrlData ==== type = " + type);

            // Unlike frame and channel events, IOCtrl replies are not filtered by channel. Any
            // reply from this camera hides the progress bar and is forwarded with its raw payload
            // under "data".
            if (DvrLiveViewNewActivity.this.camera == camera) {
                hideProgressBar();
                Bundle bundle = new Bundle();
                bundle.putInt("avChannel", avChannel);
                bundle.putByteArray("data", data);
                Message message = handler.obtainMessage();
                message.what = type;
                message.setData(bundle);
                handler.sendMessage(message);
            }

        }

        @Override
        public void receiveSessionInfo(Camera camera, int sessionState) {
            DebugLog.log(TAG, "==== receiveSessionInfo ==== stat = " + sessionState + "  ,uid:" + camera.getDevUID() + "   ,myCamera--uid:" + DvrLiveViewNewActivity.this.camera.uid);
            if (DvrLiveViewNewActivity.this.camera == camera) {
                Bundle bundle = new Bundle();
                Message message = handler.obtainMessage();
                // The session state itself becomes the message code, and the bundle is empty.
                message.what = sessionState;
                message.setData(bundle);
                handler.sendMessage(message);
                DebugLog.log(TAG, "==== receiveSessionInfo ==== send ");
            }

        }

        @Override
        public void retStartChannel(Camera camera, int avChannel, int ret) {
            // The start result travels in the bundle under "ret"; the message code is fixed.
            DebugLog.log(TAG, "==== retStartChannel ==== ret = " + ret);
            if (DvrLiveViewNewActivity.this.camera == camera) {
                Bundle bundle = new Bundle();
                bundle.putInt("ret", ret);
                Message message = handler.obtainMessage();
                message.what = 97;
                message.setData(bundle);
                handler.sendMessage(message);
            }
        }

        @Override
        public void retStartListen(Camera camera, int avChannel, Boolean ret) {
            DebugLog.log(TAG, "==== retStartListen ==== ret = " + ret);
            if (DvrLiveViewNewActivity.this.camera == camera) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("listenRet", ret);
                Message message = handler.obtainMessage();
                message.what = 96;
                message.setData(bundle);
                handler.sendMessage(message);
            }

        }

    };


    /* ============================================================
     * CHANNEL POPUP MENU
     * ============================================================ */

    private PopupWindow channelPopup = null;
    private ChannelAdapter channelAdapter;
    private LinearLayoutManager channelLayoutManager;
    private RelativeLayout channelPopupAnchorLayout;
    private View.OnClickListener channelPopupClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // A second tap closes the popup and drops the layout manager and adapter. Each open
            // inflates a new RecyclerView, and the null checks below attach a manager and adapter
            // only when these fields are null.
            if (channelPopup != null && channelPopup.isShowing()) {
                channelPopup.dismiss();
                channelPopup = null;
                channelLayoutManager = null;
                channelAdapter = null;
            } else {
                LayoutInflater inflater = LayoutInflater.from(DvrLiveViewNewActivity.this);
                View layout = inflater.inflate(R.layout.popup_new_liveview_ch, null);
                RecyclerView rlChannel = (RecyclerView) layout.findViewById(R.id.recycler_view_channel);
                // The height is 160 dp for up to four channels and 280 dp for more; for example,
                // eight channels give a 136 x 280 dp popup.
                int height = 160;
                if (ChannelViewActivity.monitorChannels.size() > 4) {
                    height = 280;
                }
                channelPopup = new PopupWindow(layout,
                        dpToPx(DvrLiveViewNewActivity.this, 136),
                        dpToPx(DvrLiveViewNewActivity.this, height));
                if (channelLayoutManager == null) {
                    channelLayoutManager = new LinearLayoutManager(DvrLiveViewNewActivity.this);
                    rlChannel.setLayoutManager(channelLayoutManager);
                }
                if (channelAdapter == null) {
                    // The adapter starts from the channel selected at the moment the popup is
                    // opened.
                    channelAdapter = new ChannelAdapter(DvrLiveViewNewActivity.this, ChannelViewActivity.monitorChannels, channelIndex);
                    rlChannel.setAdapter(channelAdapter);
                }
                // The select listener is set again on every open because the adapter may have been
                // rebuilt.
                channelAdapter.setOnChannelSelectListener(DvrLiveViewNewActivity.this);
                // In landscape the popup is offset sideways and in portrait downward. Any other
                // orientation value leaves the popup created but not shown.
                int ori = getResources().getConfiguration().orientation;
                if (ori == Configuration.ORIENTATION_LANDSCAPE)
                    channelPopup.showAsDropDown(v, getResources().getDimensionPixelSize(R.dimen.bubble_ch_offset_w_land), 0);
                else if (ori == Configuration.ORIENTATION_PORTRAIT)
                    channelPopup.showAsDropDown(v, 0, getResources().getDimensionPixelSize(R.dimen.bubble_ch_offset_w));
            }
        }

    };


    /* ============================================================
     * MONITOR LISTENER
     * ============================================================
     * A tap in landscape shows or hides the toolbars; a zoom back
     * to 1.0 rescales the monitor.
     * ============================================================ */

    private boolean isFullScreen = false;
    private InterfaceCtrl.SimpleMonitorListener monitorListener = new InterfaceCtrl.SimpleMonitorListener() {

        @Override
        public void OnClick() {
            Log.d("tutk_toco", "mMonitorListener  OnClick  --- mIsInLandscape:" + isFullScreen + "   isShowToolBar:" + isToolbarShown);
            // Taps toggle the bars only in full screen; in portrait a tap does nothing.
            if (isFullScreen) {
                if (isToolbarShown) {
                    isToolbarShown = false;
                    // Each bar is null-checked separately so a missing view does not stop the
                    // other bar from toggling.
                    if (toolbarLayout != null) {
                        toolbarLayout.startAnimation(AnimationUtils.loadAnimation(DvrLiveViewNewActivity.this, R.anim.bottombar_slide_hide));
                        toolbarLayout.setVisibility(View.GONE);
                    }
                    if (loadingLayout2 != null) {
                        loadingLayout2.startAnimation(AnimationUtils.loadAnimation(DvrLiveViewNewActivity.this, R.anim.topbar_slide_hide));
                        loadingLayout2.setVisibility(View.GONE);
                    }
                } else {
                    isToolbarShown = true;
                    if (toolbarLayout != null) {
                        toolbarLayout.startAnimation(AnimationUtils.loadAnimation(DvrLiveViewNewActivity.this, R.anim.bottombar_slide_show));
                        toolbarLayout.setVisibility(View.VISIBLE);
                    }
                    if (loadingLayout2 != null) {
                        loadingLayout2.startAnimation(AnimationUtils.loadAnimation(DvrLiveViewNewActivity.this, R.anim.topbar_slide_show));
                        loadingLayout2.setVisibility(View.VISIBLE);
                    }
                }
                // Every full-screen tap, whether it shows or hides the bars, resets the QVGA
                // button image and turns qvgaOn off.
                qvgaButton.setBackgroundResource(R.drawable.btn_land_qvga_switch);
                qvgaOn = false;
            }
        }

        @Override
        public void monitorIsReady(int codec, boolean isSoftwareDecode) {
            // Only the codec label is set through runOnUiThread; the two calls after it run on the
            // thread that reported readiness.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (codecText != null) {
                        codecText.setText(isSoftwareDecode ? " SW" : " HW");
                    }
                }
            });
            enableLiveControls();
            hideProgressBar();
        }

        @Override
        public void returnScaleLevel(float zoomLevel) {
            // This is an exact float comparison, so only a zoom that lands exactly on 1.0 triggers
            // the rescale.
            if (zoomLevel == 1.0f) {
                rescaleMonitor();
            }
        }
    };

    /* ============================================================
     * STREAM READY CALLBACK
     * ============================================================
     * Hides the progress bar, shows the content and starts the
     * live start thread.
     * ============================================================ */
    private WeakHandler.MessageCallback streamReadyListener = new WeakHandler.MessageCallback() {
        @Override
        public void handleMessage(Message msg) {
            // Each message starts a new LiveStartThread. The field keeps only the most recent one.
            loadingProgress.setVisibility(View.GONE);
            channelPanelB.setVisibility(View.VISIBLE);
            liveStartThread = new LiveStartThread();
            liveStartThread.start();
        }

    };

}
