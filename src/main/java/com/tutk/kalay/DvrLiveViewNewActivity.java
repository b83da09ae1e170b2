/*
 * Shows the live video of one channel of a multi-channel recorder and drives its sound, talk,
 * recording, snapshot, quality, flip, channel switch, channel rename and firmware upgrade. Most
 * camera callbacks in cameraListener only post a Message to handler. Its what field holds a
 * session state, result code, internal code or IO-control type, and a Bundle carries the channel
 * and payload; messageListener then updates connStatus and the controls. onCreate must run
 * initArguments first, because that creates the handlers, finds camera, deviceInfo and the channel
 * list, and builds the views the later methods use. onResume registers the listener and starts the
 * stream, and onPause stops it. The upgrade is a chain of replies: support check, device info,
 * server lookup, version compare, upgrade, progress, then a reconnect countdown.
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
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.clarecontrols.clarevisionplustutk.R;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.Packet;
import com.tutk.IOTC.St_SInfo;
import com.tutk.IOTC.VideoMonitor;
import com.tutk.IOTC.camera.InterfaceCtrl;
import com.tutk.kalay.adapter.ChannelAdapter;
import com.tutk.kalay.camera.CameraDevice;
import com.tutk.kalay.network.OtaApi;
import com.tutk.kalay.util.AnimationHelper;
import com.tutk.kalay.util.CloudApi;
import com.tutk.kalay.util.StoragePathUtils;
import com.tutk.kalay.util.TaskExecutor;
import com.tutk.kalay.util.WeakHandler;
import com.tutk.kalay.view.ConfirmDialog;
import com.tutk.kalay.view.MessageDialog;
import com.tutk.utils.LogUtils;

import okhttp3.Response;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ScheduledFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Live view screen for the channels of a recorder (DVR/NVR).
 * <p>
 * Live view of a single DVR channel with sound, talk, recording, snapshot,
 * video quality and flip controls.
 * <p>
 * Live view of one DVR channel; connection, stream-control, password, channel-name and OTA replies
 * all reach the UI through messageListener.
 */
public class DvrLiveViewNewActivity extends Activity implements ChannelAdapter.OnChannelSelectListener {

    /**
     * Set by rescaleMonitor from the screen size. PORTRAIT means the screen is at least as tall as
     * it is wide. The two landscape values differ only in whether the monitor's layout width was
     * larger than the screen width. onKeyDown and onPause read it to decide whether Back or a
     * pause first returns the screen to sensor portrait.
     */
    enum Orientation {
        PORTRAIT,
        LANDSCAPE_ROW_MAJOR,
        LANDSCAPE_COL_MAJOR
    }

    /**
     * Static, so its value outlives this activity instance. Case 2 of messageListener sets it once
     * the session and channel are both up. startUpgradeTimer clears it before startCountdown,
     * which reads it on each tick to choose between retrying the connection and stopping.
     */
    private static boolean isConnected;
    private static final String TAG = DvrLiveViewNewActivity.class.getSimpleName();

    /**
     * Assigned to this in initArguments. Later code uses it for toasts and for the recording path
     * that is handed to the camera.
     */
    private Context context;

    /* ============================================================
     * VIEWS
     * ============================================================ */

    private TextView channelLabel;
    private TextView tipText;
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
    /**
     * Written in two places: by monitorIsReady from the decoder flag it receives, and by case 99
     * of messageListener from NewMultiViewActivity.isCodecUnavailable.
     */
    private TextView codecText;           // Decoder type ("HW" or "SW")
    private TextView fpsLabel;
    private TextView errorLabel;
    private TextView onlineNumberText;
    private TextView channelNameView;//通道名称
    private TextView dateLabel;
    private TextView frameLabel;
    private TextView statusLabel;
    private TextView loadingText;

    private RelativeLayout loadingLayout;
    private RelativeLayout toolbarLayout;          // Bottom bar
    private RelativeLayout channelPanelA;
    private RelativeLayout speakerLayout;
    private RelativeLayout disconnectOverlay;//灰色背板
    private RelativeLayout otaLayout;
    private RelativeLayout qualitySwitchLayout;
    private RelativeLayout titleBarLayout;

    private ImageButton snapshotButton;
    private ImageButton callButton;
    private ImageButton soundButton;//声音
    private ImageButton recordButton;
    private ImageButton landscapeSnapshotButton;
    private ImageButton landscapeSoundButton;
    private ImageButton landscapeCallButton;
    private ImageButton landRecordButton;
    private ImageButton landscapeBackButton;
    private ImageButton qvgaButton;
    private ImageButton portraitSnapshotButton;
    private ImageButton landscapeVerticalButton;
    private ImageButton portraitVerticalButton;
    private ImageButton rotateButton;
    private ImageButton horizontalToggleButton;
    private ImageButton channelSwitchButton;
    private ImageButton cameraPageSwitchButton;

    private ImageView firstImage;//快照图
    private ImageView coverView;//密码错误或刷新提示图标
    private ImageView thumbnailImage;
    private ImageView loadingImage;
    private AnimationDrawable loadingAnimation;

    private LinearLayout leftPanel;
    private LinearLayout camInfoPanel;
    private LinearLayout landscapeBottomBar;
    private LinearLayout videoQualityLayout;

    private Button lowQualityButton;
    private Button midQualityButton;
    private Button highQualityButton;
    private Button connectionStatusButton;

    private ProgressBar loadingProgress;
    private ProgressBar loadingProgressBar;//正在视频加载

    private String otaVersion;
    private String channelName;//当前通道名称
    private String devUid;
    private boolean hasAuthKey;
    private String newChannelName;
    private int currentVersion;
    private String authKey;

    /**
     * A new thread is created by streamReadyListener each time a recording actually starts.
     * stopRecording ends it through stopTimer, so a later recording never reuses the old elapsed
     * time.
     */
    private LiveStartThread liveStartThread;
    private MessageDialog dialog;
    /**
     * Created in onCreate only after initArguments returns. It runs the blocking camera calls off
     * the UI thread: starting and stopping a recording, and the TK_stopShow in onPause.
     */
    private TaskExecutor delayedRunner;

    /* ============================================================
     * CAMERA STATE
     * ============================================================ */

    private CameraDevice camera = null;//设备对象
    /**
     * Found in initArguments by matching both uid and uuid, ignoring letter case. Many paths read
     * deviceType, viewAccount and viewPassword from it without a null check.
     */
    private DeviceInfo deviceInfo = null;//设备信息对象
    private ChannelInfo selectedChannel = null;//子设备通道信息
    /**
     * After initArguments this is the group's own list object, so a rename in case 1459 also
     * changes the list that InitCamActivity holds.
     */
    private ArrayList<ChannelInfo> channelList = new ArrayList<>();//子设备通道信息列表
    private VideoMonitor videoMonitor = null;//监视器
    /**
     * Every camera call uses this channel number, and the listener callbacks drop data for any
     * other channel. Only initArguments and onChannelSelected change it.
     */
    private int channelIndex = 0;//通道序号
    /**
     * These five statistics are written by receiveFrameInfo just before it posts message 99. Case
     * 99 then reads them to fill the debug panel.
     */
    private int frameRate = 0;
    private long bitrateKbps = 0L;
    private int onlineCount = 0;
    private int frameCount = 0;
    private int incompleteFrameCount = 0;
    /**
     * soundOn, callOn and isRecording are cleared together by resetViewsOnDisconnect and onPause.
     * handleBackKey turns soundOn and callOn into the camera's audioMode.
     */
    private boolean soundOn = false;//声音是否开启
    private boolean callOn = false;//对讲是否开启
    private boolean isRecording = false;
    private boolean qvgaOn = false;
    /**
     * Set by onResume when it restarts talk. refreshViewState restarts talk only when callOn is
     * set and this is still false, so talk is not started twice.
     */
    private boolean talking = false;//true通话中，false 未通话
    /**
     * Starts false and is set in onResume. Both frame callbacks return early until then, so no
     * rescale happens before the first resume.
     */
    private boolean isReceiving = false;
    /**
     * Created in initArguments and bound to messageListener. It serves both as the target of every
     * camera message and as the queue for all delayed runnables, so the remove helpers must use
     * this same handler.
     */
    private Handler handler = null;
    /**
     * Bound to streamReadyListener. The recording task sends message 0 here once
     * TK_startRecordingForChannel succeeds.
     */
    private Handler cameraHandler = null;
    /**
     * Holds the localized text of one of the connstus_* strings. Branches compare it with
     * getText(...).toString(), so the connection state is keyed by displayed text and not by a
     * number.
     */
    private String connStatus = "";//连接状态
    private String snapshotFilePath = null;
    private String recordFilePath = null;

    /* ============================================================
     * MEDIA CODEC / STREAM STATE
     * ============================================================ */

    private int videoWidth;
    private int videoHeight;
    /**
     * Set true in initArguments and false in onPause. onResume uses the memory-start variant of
     * TK_startShow only while it is true and NewMultiViewActivity.isFirstLaunch is also set.
     */
    private boolean isActivityReady = false;
    /**
     * Becomes true once, in enableLiveControls, after the monitor reports ready. Until then
     * hideProgressBar does nothing, refreshViewState disables the portrait controls, and the
     * quality text is not shown.
     */
    private boolean isHwCheckEnabled = false;
    private boolean isHwDecoding = false;
    private boolean isHwChecked = false;
    private boolean isToolbarShown = false;
    private String eventType = "";//event_type
    /**
     * Counts I-frames that arrive while the video size is still 0x0. The counter is cleared when a
     * real size appears.
     */
    private int hwCheckCount = 0;
    /**
     * Holds -1 until a quality is known. After that it is 1, 3 or 5 from the quality buttons, or
     * whatever byte reply 803 carries. highlightQualityButtons and setQualityText map any value
     * other than 1 or 3 to low.
     */
    private int displayMode = -1;
    /**
     * Case 819 stores newPassword on success. On failure it copies savedPassword back into
     * newPassword. Both run only while passwordChangePending is set.
     */
    private String savedPassword = "";
    private String newPassword = "";
    private boolean passwordChangePending = false;
    /**
     * Holds the video mode byte from reply 883, expected to be 0 to 3. The flip buttons turn it
     * into the next mode to request.
     */
    private int orientationMode = 0;
    /**
     * Set true by the first 883 reply. From then on case 10, enableLiveControls and
     * updateButtonsEnabled enable the flip buttons.
     */
    private boolean buttonsEnabled = false;
    private boolean hasStoragePermission = true;//是否有存储权限
    /**
     * 180000 ms is 3 minutes. It is passed as the length to TK_startRecordingForChannel and is
     * also the limit at which LiveStartThread stops the recording. If it is ever zero or less,
     * that thread resets it to 3 minutes.
     */
    private long recordDurationMillis = 180000L;
    /**
     * Firmware upgrade progress. Case 32770 sets it, and it jumps to otaProgressLimit when the
     * device sends the end flag. startUpgradeTimer and compareVersion compare it against
     * otaProgressLimit.
     */
    private int otaProgress = 0;//升级进度
    private int otaProgressLimit = 100;
    private String otaFileChecksum = "";

    /* ============================================================
     * CHANNEL NAVIGATION
     * ============================================================ */

    private String otaUrl = "";
    /**
     * Set from the server's file_size field. It is sent with otaFileChecksum and otaUrl to
     * startFirmwareUpgrade.
     */
    private int otaFileSize = 0;

    /* ============================================================
     * TIMERS AND SCHEDULING
     * ============================================================ */

    private Timer upgradeTimer = null;
    /**
     * Runs startCountdown's once-per-second task. liveTimeoutRunnable and onDestroy cancel it and
     * set it to null, so the next startCountdown creates a new Timer.
     */
    private Timer countdownTimer = null;
    private int toolbarHideDelay = 180;
    /**
     * Starts at 180 and is not reset by startCountdown, so a second countdown carries on from the
     * value the first one left.
     */
    private int countdown = 180;
    /**
     * 60000 ms. This OTA timeout is armed when the upgrade starts and re-armed on every non-final
     * progress reply, so it fires only after 60 s with no progress report.
     */
    private int otaTimeoutMs = 60000; //1分钟=1000*60

    /* ============================================================
     * ORIENTATION
     * ============================================================ */

    private Orientation orientation = Orientation.PORTRAIT;//当前屏幕方向 默认竖向

    /* ============================================================
     * P2P CAMERA EVENT LISTENER
     * ============================================================
     * Handles IOTC events from the camera connection.
     * ============================================================ */

    private InterfaceCtrl.SimpleIRegisterIOTCListener cameraListener = new InterfaceCtrl.SimpleIRegisterIOTCListener() {

        // All three debug callbacks ignore their arguments and just post 95. Case 95 then
        // refreshes the sid and command text, but only when DebugLog.enabled is set.
        @Override
        public void debugChannelInfo(Camera camera, int avChannel, int bitRate) {
            // The camera is compared by reference, so callbacks from any other camera object that
            // shares this listener are ignored.
            if (DvrLiveViewNewActivity.this.camera == camera) {
                Message message = handler.obtainMessage();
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

        // resultCode itself becomes message.what. A channel state such as 2 (connected) or 5
        // (wrong password) therefore reaches the same messageListener cases as a session state.
        @Override
        public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
            DebugLog.log(TAG, "==== receiveChannelInfo ==== chanel = " + avChannel + "  ,resultCode:" + resultCode + "  ,mSelectedChannel:" + channelIndex);
            // Only the channel on screen is forwarded. A result for any other channel of the same
            // device is only logged.
            if (camera == DvrLiveViewNewActivity.this.camera && avChannel == channelIndex) {
                Bundle bundle = new Bundle();
                bundle.putInt("avChannel", avChannel);
                Message message = handler.obtainMessage();
                message.what = resultCode;
                message.setData(bundle);
                handler.sendMessage(message);
            }
        }

        // Takes the size from the callback. When the width or height differs from the stored
        // values, the new size is stored and the monitor layout is resized.
        @Override
        public void receiveFrameData(Camera camera, int avChannel, int width, int height, boolean isIFrame) {

            // isReceiving is false until onResume, so a frame that arrives before that changes no
            // size.
            if (!isReceiving) {
                return;
            }

            if (DvrLiveViewNewActivity.this.camera == camera && avChannel == channelIndex
                    && (width != videoWidth || height != videoHeight)) {
                videoWidth = width;
                videoHeight = height;
                rescaleMonitor();
                DebugLog.log(TAG, "==== receiveFrameData(Camera camera, int i, Bitmap bitmap) ==== mVideoWidth = " + videoWidth + " mVideoHeight = " + videoHeight);
            }
        }

        // Follows the size reported by videoMonitor rather than the callback arguments. While the
        // hardware check is enabled and not yet settled, it also counts I-frames that arrive with
        // no size.
        @Override
        public void receiveFrameDataForMediaCodec(Camera camera, int avChannel, byte[] buffer, int len, int pFrmNo, byte[] pFrmInfoBuf, boolean isIFrame, int connectiontype) {
            if (!isReceiving) {
                return;
            }
            // Size fields cannot be compared before setupPortraitLayout has found the monitor
            // view.
            if (videoMonitor == null) {
                return;
            }
            // Follow the size reported by the monitor
            if (videoWidth != videoMonitor.getVideoWidth()
                    || videoHeight != videoMonitor.getVideoHeight()) {
                LogUtils.I(TAG, "receiveFrameDataForMediaCodec mVideoWidth = " + videoWidth + ", monitorWidth = " + videoMonitor.getVideoWidth() + ", mVideoHeight = " + videoHeight + ", monitorHeight = " + videoMonitor.getVideoHeight());
                videoWidth = videoMonitor.getVideoWidth();
                videoHeight = videoMonitor.getVideoHeight();
                rescaleMonitor();
            }
            // The check settles as soon as a real size is known. Until then each I-frame adds one
            // to hwCheckCount; after more than 5 the code only logs.
            if(isHwCheckEnabled && !isHwChecked){
                if(videoWidth != 0 && videoHeight != 0){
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

        // Statistics are stored in fields, not in the bundle. Case 99 therefore shows whatever the
        // latest callback wrote by the time the message is handled.
        @Override
        public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {
            if (DvrLiveViewNewActivity.this.camera == camera && avChannel == channelIndex) {
                DvrLiveViewNewActivity.this.frameRate = frameRate;
                bitrateKbps = bitRate;
                onlineCount = onlineNm;
                DvrLiveViewNewActivity.this.frameCount = frameCount;
                DvrLiveViewNewActivity.this.incompleteFrameCount = incompleteFrameCount;

                Bundle bundle = new Bundle();
                bundle.putInt("avChannel", avChannel);
                Message message = handler.obtainMessage();
                message.what = 99;
                message.setData(bundle);
                handler.sendMessage(message);
            }

        }

        // type becomes message.what, so replies such as 803, 819, 881 or 32790 go straight to
        // their own cases with the raw bytes under "data". Unlike the frame callbacks, this one is
        // not filtered by channel.
        @Override
        public void receiveIOCtrlData(Camera camera, int avChannel, int type, byte[] data) {
            DebugLog.log(TAG, "==== receiveIOCtrlData ==== type = " + type);

            if (DvrLiveViewNewActivity.this.camera == camera) {
                // Every IO-control reply from this camera goes through hideProgressBar. That
                // method does nothing until isHwCheckEnabled is set.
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

        // The bundle has no "avChannel", so messageListener reads 0 for it. With channelIndex 3, a
        // session state 2 fails the avChannel == channelIndex test and takes the branch that
        // starts a channel.
        @Override
        public void receiveSessionInfo(Camera camera, int sessionState) {
            // The log line reads this.camera before the identity check, so camera has to be set by
            // the time any session callback arrives.
            DebugLog.log(TAG, "==== receiveSessionInfo ==== stat = " + sessionState + "  ,uid:" + camera.getDevUID() + "   ,myCamera--uid:" + DvrLiveViewNewActivity.this.camera.getUid());
            if (DvrLiveViewNewActivity.this.camera == camera) {
                Bundle bundle = new Bundle();
                Message message = handler.obtainMessage();
                message.what = sessionState;
                message.setData(bundle);
                handler.sendMessage(message);
                DebugLog.log(TAG, "==== receiveSessionInfo ==== send ");
            }

        }

        // Posted as 97 with the result under "ret". Case 97 only logs it; when no "ret" is
        // present, messageListener reads -1.
        @Override
        public void retStartChannel(Camera camera, int avChannel, int ret) {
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

        // Posted as 96 with the result under "listenRet". Case 96 only logs it.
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

    private PopupWindow channelPopup = null;//通道选择弹窗
    private ChannelAdapter channelAdapter;
    private LinearLayoutManager channelLayoutManager;
    private RelativeLayout channelPopupAnchorLayout;
    /**
     * Works as a toggle on the channel-switch button. A click while the popup is showing dismisses
     * it and drops the popup, adapter and layout manager; otherwise a new popup is built from
     * ChannelViewActivity.monitorChannels.
     */
    private View.OnClickListener channelPopupClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (channelPopup != null && channelPopup.isShowing()) {
                channelPopup.dismiss();
                channelPopup = null;
                channelLayoutManager = null;
                channelAdapter = null;
            } else {
                LayoutInflater inflater = LayoutInflater.from(DvrLiveViewNewActivity.this);
                View layout = inflater.inflate(R.layout.popup_new_liveview_ch, null);
                RecyclerView rlChannel = (RecyclerView) layout.findViewById(R.id.recycler_view_channel);
                // The popup is 136 dp wide. It is 160 dp tall for up to four channels and 280 dp
                // for more; at density 2.0 that is 320 or 560 px.
                int height = 160;
                if (ChannelViewActivity.monitorChannels.size() > 4) {
                    height = 280;
                }
                channelPopup = new PopupWindow(layout,
                        dpToPx(DvrLiveViewNewActivity.this, 136),
                        dpToPx(DvrLiveViewNewActivity.this, height));
                // The layout manager and adapter are made here only when their fields are null.
                // Dismissing the popup through this listener or onChannelSelected sets them back
                // to null, so the next open builds them again.
                if (channelLayoutManager == null) {
                    channelLayoutManager = new LinearLayoutManager(DvrLiveViewNewActivity.this);
                    rlChannel.setLayoutManager(channelLayoutManager);
                }
                if (channelAdapter == null) {
                    channelAdapter = new ChannelAdapter(DvrLiveViewNewActivity.this, ChannelViewActivity.monitorChannels, channelIndex);
                    rlChannel.setAdapter(channelAdapter);
                }
                // The adapter reports a pick to onChannelSelected, which switches the stream and
                // closes this popup.
                channelAdapter.setOnChannelSelectListener(DvrLiveViewNewActivity.this);
                // The popup drops down from the button with a horizontal offset in landscape and a
                // vertical offset in portrait. Any other orientation value shows nothing.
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
    /**
     * Monitor events: taps toggle the full-screen bars, the ready signal enables the controls, and
     * a zoom back to 1.0 refits the view.
     */
    private InterfaceCtrl.SimpleMonitorListener monitorListener = new InterfaceCtrl.SimpleMonitorListener() {

        @Override
        public void OnClick() {
            Log.d("tutk_toco", "mMonitorListener  OnClick  --- mIsInLandscape:" + isFullScreen + "   isShowToolBar:" + isToolbarShown);
            // A tap does nothing in portrait. In full screen it toggles both bars with slide
            // animations and keeps isToolbarShown in step with what is visible.
            if (isFullScreen) {
                if (isToolbarShown) {
                    isToolbarShown = false;
                    if (toolbarLayout != null) {
                        toolbarLayout.startAnimation(AnimationUtils.loadAnimation(DvrLiveViewNewActivity.this, R.anim.bottombar_slide_hide));
                        toolbarLayout.setVisibility(View.GONE);
                    }
                    if (titleBarLayout != null) {
                        titleBarLayout.startAnimation(AnimationUtils.loadAnimation(DvrLiveViewNewActivity.this, R.anim.topbar_slide_hide));
                        titleBarLayout.setVisibility(View.GONE);
                    }
                } else {
                    isToolbarShown = true;
                    if (toolbarLayout != null) {
                        toolbarLayout.startAnimation(AnimationUtils.loadAnimation(DvrLiveViewNewActivity.this, R.anim.bottombar_slide_show));
                        toolbarLayout.setVisibility(View.VISIBLE);
                    }
                    if (titleBarLayout != null) {
                        titleBarLayout.startAnimation(AnimationUtils.loadAnimation(DvrLiveViewNewActivity.this, R.anim.topbar_slide_show));
                        titleBarLayout.setVisibility(View.VISIBLE);
                    }
                }
                // A tap in full screen also resets the landscape quality button and clears qvgaOn.
                // It does not hide videoQualityLayout.
                qvgaButton.setBackgroundResource(R.drawable.btn_land_qvga_switch);
                qvgaOn = false;
            }
        }

        // The codec label is set through runOnUiThread. enableLiveControls acts only the first
        // time, so a second ready report just refreshes the label and the progress bar.
        @Override
        public void monitorIsReady(int codec, boolean isSoftwareDecode) {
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
        // Called through cameraHandler when a recording has started. It hides the recording
        // spinner, shows recordingLayout and starts a fresh LiveStartThread.
        @Override
        public void handleMessage(Message msg) {
            loadingProgress.setVisibility(View.GONE);
            recordingLayout.setVisibility(View.VISIBLE);
            liveStartThread = new LiveStartThread();
            liveStartThread.start();
        }

    };

	private ImageButton portraitSoundButton;
	private ImageButton portraitQvgaButton;
	private ImageButton optionButton;
	private String nickname;

	private int viewIndex = 0;

	private boolean firstShow = true;


	private int counter = 0;
	/**
	 * Each control exists as a portrait and a landscape button with different ids. Both ids share
	 * one case, so the two layouts behave the same.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.buttonRecording:
			case R.id.button_recording:
				Log.i(TAG, "buttonRecording    onClick---mIsRecording:"+isRecording);
				// On Android 6.0 and later, AppUtils.checkStoragePermission decides the click.
				// When it returns false, recording is not started and no state changes.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
						&& !AppUtils.checkStoragePermission(DvrLiveViewNewActivity.this)) {
					return;
				}
				// resetQvgaState also hides the tip text and the spinner, so recording starts from
				// a clean overlay.
				resetQvgaState();
				// The first click starts a recording and the next click stops it.
				if (isRecording) {
					stopRecording();
				} else {
					// getAvailableStorageMb returns -1 below API 18, so recording is refused there
					// with the size toast. Above it, more than 300 MB of free external storage is
					// needed.
					if (getAvailableStorageMb() > 300) {
						loadingProgress.setVisibility(View.VISIBLE);
					
						// Recording is allowed only for these six video codec ids. The id is read
						// again for each test, and any other id hides the spinner and shows the
						// format toast.
						if( !(camera.TK_getVideoCodecId(channelIndex) == 78
								|| camera.TK_getVideoCodecId(channelIndex) == 80
								|| camera.TK_getVideoCodecId(channelIndex) == 79
								|| camera.TK_getVideoCodecId(channelIndex) == 76
								|| camera.TK_getVideoCodecId(channelIndex) == 81
								|| camera.TK_getVideoCodecId(channelIndex) == 82)){
							loadingProgress.setVisibility(View.GONE);
							Toast.makeText(context, R.string.recording_tips_format, Toast.LENGTH_SHORT).show();
							return;
						}
						// While recording, snapshot and quality are disabled. isRecording is set
						// now, before the asynchronous start, so the next click goes to
						// stopRecording.
						portraitSnapshotButton.setEnabled(false);
						landscapeSnapshotButton.setEnabled(false);
						isRecording = true;
						// The sound-to-phone stream is set to the current soundOn, so the
						// recording carries audio only if the user had sound on.
						camera.TK_startSoundToPhone(channelIndex, soundOn);
						recordButton.setBackgroundResource(R.drawable.btn_lv_record_stop);
						portraitQvgaButton.setEnabled(false);
						qvgaButton.setEnabled(false);
						landRecordButton.setBackgroundResource(R.drawable.btn_lv_record_stop);
						

						// The path is computed on the UI thread and read again by stopRecording's
						// task, so it must not change until the recording has been saved.
						recordFilePath = StoragePathUtils.getRecordFilePath(devUid, channelIndex);
						// 开始编码录像
						delayedRunner.submit(new Runnable() {
							@Override
							public void run() {
								if(camera!=null){
									// Runs on delayedRunner. On success it clears the camera
									// listener (this removes snapshotListener), registers the
									// path, and sends message 0 to start the timer. On failure no
									// message is sent and the timer never starts.
									if(camera.TK_startRecordingForChannel(recordFilePath, true, channelIndex, recordDurationMillis)){
										camera.TK_setCameraListener(null);
										camera.setRecordingPath(recordFilePath, context);
										cameraHandler.sendEmptyMessage(0);
									}
								}
							}
						});
					} else {
						Toast.makeText(context, R.string.recording_tips_size, Toast.LENGTH_SHORT).show();
					}
				}
				break;

			case R.id.btnSpeaker:
			case R.id.btn_speaker:
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
						&& !AppUtils.checkRecordPermission(DvrLiveViewNewActivity.this)) {
					return;
				}
				resetQvgaState();
				// Works as a toggle. Turning talk off always stops sound to the device; on device
				// type 0 it also stops sound to the phone, since that type handles only one
				// direction at a time.
				if (callOn) {
					loadingProgress.setVisibility(View.GONE);
					if (deviceInfo.deviceType == 0) {
						soundOn = false;
						camera.TK_stopSoundToPhone(channelIndex);
					}
					callOn = false;
					talking = false;

					camera.TK_stopSoundToDevice(channelIndex);
					landscapeCallButton
							.setBackgroundResource(R.drawable.btn_land_call_on_switch);
					callButton.setBackgroundResource(R.drawable.btn_call_on_switch);
					landscapeCallButton.setEnabled(true);
					callButton.setEnabled(true);
				} else {
					// Talk needs audio recording permission. Without it only a toast is shown and
					// callOn stays false.
					if (AppUtils.canRecordAudio(context)) {
						// For device type 0, listening is turned off first and any pending
						// no-audio runnable is cancelled, so talk and listen never run together.
						if (deviceInfo.deviceType == 0) {
							soundOn = false;
							camera.TK_stopSoundToPhone(channelIndex);
							cancelStartListenDelayRun();
							landscapeCallButton.setEnabled(true);
							portraitSoundButton.setEnabled(true);

							soundButton
									.setBackgroundResource(R.drawable.btn_land_sound_switch);
							portraitSoundButton
									.setBackgroundResource(R.drawable.btn_tb_sound_switch);

						}
						callOn = true;
						// The device stream is stopped before it starts again, so a talk session
						// that is still open is restarted instead of stacked.
						camera.TK_stopSoundToDevice(channelIndex);
						camera.TK_startSoundToDevice(channelIndex);
						callButton.setBackgroundResource(callOn ? R.drawable.btn_lv_talking_h :
								 R.drawable.btn_call_on_switch);
						landscapeCallButton
								.setBackgroundResource(callOn ? R.drawable.btn_lv_talking_s_h :
									R.drawable.btn_land_call_on_switch);
					} else {
						Toast.makeText(DvrLiveViewNewActivity.this, getText(R.string.txt_permission), 
								Toast.LENGTH_SHORT).show();
					}
				}
				break;
			// The snapshot path is taken only when external storage is mounted. Otherwise the
			// click only resets the quality overlay.
			case R.id.buttonSnapshot:
			case R.id.button_snapshot:
				resetQvgaState();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
						&& !AppUtils.checkStoragePermission(DvrLiveViewNewActivity.this)) {
					return;
				}
				// snapshotListener reads snapshotFilePath again when it copies the image to the album,
				// so it must not change until the snapshot completes.
				if (isExternalStorageMounted()) {
					snapshotFilePath = StoragePathUtils.getSnapshotFilePath(devUid,
							channelIndex);
					if (camera != null) {
						// snapshotListener is installed before the snapshot call, so the
						// completion callback can reach it.
						camera.TK_setCameraListener(snapshotListener);
						// Message 98 is sent right away when the call returns true, and again by
						// snapshotListener when the album save succeeds. The tip can therefore
						// show twice; each time the 2-second hide is re-armed.
						if (camera.TK_setSnapshotByCurrentBitmap(channelIndex,
								snapshotFilePath, 0L)) {
							handler.sendEmptyMessage(98);
						}
					}
				}
				break;
			// Only asks for landscape. The layout change happens later, in onConfigurationChanged,
			// which calls setupLandscapeLayout.
			case R.id.btnFullScreen:
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// Landscape is only requested when not already set, so repeated clicks do
						// nothing.
						if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
						}
					}
				});
				break;
			case R.id.tvTitle: {
				if (deviceInfo == null)
					return;
				AlertDialog alertDialog = new AlertDialog.Builder(
						new ContextThemeWrapper(DvrLiveViewNewActivity.this,
								R.style.HoloAlertDialog)).create();
				alertDialog.setIcon(android.R.drawable.ic_menu_more);
				LayoutInflater inflater = alertDialog.getLayoutInflater();
				View v1 = inflater.inflate(R.layout.modify_dev_name, null);

				alertDialog.setView(v1);
				((TextView) v1.findViewById(R.id.txt_titiletip))
						.setText(getText(R.string.txtChannelName));
				// The dialog checks for an empty name, then for a name already used on this
				// device, and only then sends the request. channelName changes only when reply
				// 1459 arrives.
				final EditText editText = (EditText) v1.findViewById(R.id.edtText);
				Button btok = (Button) v1.findViewById(R.id.btnOK);
				Button btcancel = (Button) v1.findViewById(R.id.btnCancel);

				btok.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						newChannelName = editText.getText().toString();
						// With an empty name the message dialog is shown. The rename dialog is
						// closed only if the text field did not already have focus.
						if (newChannelName.length() == 0) {
							showMessageDialog(
									getString(R.string.tips_all_field_can_not_empty),
									getString(R.string.ok));

							if (!editText.isFocused()) {
								editText.requestFocus();

								alertDialog.dismiss();

							}
							return;
						}
						// only the first device with this UID is checked for a duplicate channel name
						boolean isChange = false;
						// The labelled break leaves both loops when a match is found. The plain
						// break after the inner loop stops the search at the first group whose
						// name equals the device uid.
						changeChannelName: for (int i = 0; i < InitCamActivity.dvrChannelGroups.size(); i ++){
							if(InitCamActivity.dvrChannelGroups.get(i).name.equals(deviceInfo.uid)){
								ArrayList<ChannelInfo> channelInfos = InitCamActivity.dvrChannelGroups.get(i).channels;
								for (int j = 0; j < channelInfos.size(); j++) {
									if(channelInfos.get(j).name.equals(newChannelName)){
										isChange = true;
										break changeChannelName;
									}
								}
								break;
							}
						}
						if(isChange){
							Toast.makeText(DvrLiveViewNewActivity.this, getText(R.string.txt_add_camera_name_already_exists), Toast.LENGTH_SHORT).show();
							return;
						}
						
						// The request always goes to channel 0 and carries channelIndex in its
						// payload. A name that differs only in letter case from channelName is
						// not sent.
						if (!newChannelName.equalsIgnoreCase(channelName)) {
							camera.TK_sendIOCtrlToChannel(
									0,
									1458,
									AVIOCTRLDEFs.SMsgAVIoctrlSetChannelNameReq.parseContent(channelIndex, newChannelName));
						}

						alertDialog.dismiss();
					}
				});
				btcancel.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						alertDialog.dismiss();
					}
				});

				alertDialog.show();
			}
				
				break;
			case R.id.buttonQVGA:
			case R.id.button_QVGA:

				// qvgaOn toggles the quality chooser. Opening it calls resetQvgaState first, which
				// also hides the chooser, and then shows it again.
				if (qvgaOn) {// current mode is QVGA
					resetQvgaState();
					qvgaButton.setBackgroundResource(R.drawable.btn_qvga_switch);
					qvgaOn = false;

					cancelQvgaDelayRun();
				} else {
					resetQvgaState();
					showVideoQualityLayout();
					qvgaButton.setBackgroundResource(R.drawable.btn_lv_qvga_h);
					qvgaOn = true;

					// The old hide runnable is removed before a new one is posted, so only one is
					// ever pending. The chooser closes 2000 ms after it opens unless another click
					// comes first.
					cancelQvgaDelayRun();
					handler.postDelayed(hideQvgaRunnable,
							2 * 1000);
				}

				break;

			// Horizontal flip maps mode 0→2, 1→3, 2→0 and 3→1, which flips bit 1 of the current
			// mode. From mode 1 this sends 3. Reply 881 then asks for the mode again, and 883
			// stores the new value.
			case R.id.buttonHorizontal:
			case R.id.button_horizontal: {
				if (null != camera) {
					int mode = 0;
					switch (orientationMode) {
					case 1:
						mode = 3;
						break;
					case 2:
						mode = 0;
						break;
					case 3:
						mode = 1;
						break;
					case 0:
						mode = 2;
						break;
					}
					Log.i(TAG, "设置模式-左右：" + mode);
					camera.setVideoMode(channelIndex, (byte) mode);
				}
			}
				break;
				
			// Vertical flip maps 0→1, 1→0, 2→3 and 3→2, which flips bit 0. From mode 3 this sends
			// 2. As with horizontal, orientationMode changes only when reply 883 arrives.
			case R.id.buttonVertical:
			case R.id.button_vertical: {
				if (null != camera) {
					int mode = 0;
					switch (orientationMode) {
					case 1:
						mode = 0;
						break;
					case 2:
						mode = 3;
						break;
					case 3:
						mode = 2;
						break;
					case 0:
						mode = 1;
						break;
					}
					
					Log.i(TAG, "设置模式-上下：" + mode);
					camera.setVideoMode(channelIndex, (byte) mode);
				}
			}
				break;
				
			case R.id.btn_sound:
			case R.id.btnSound:
				resetQvgaState();

				// Works as a toggle. On device type 0, sound and talk exclude each other: turning
				// sound off also stops talk, and turning it on stops talk and resets both call
				// buttons first.
				if (soundOn) {
					camera.TK_stopSoundToPhone(channelIndex);
					soundOn = false;
					if (deviceInfo.deviceType == 0){
						camera.TK_stopSoundToDevice(channelIndex);
						callOn = false;
					}
					soundButton.setBackgroundResource(R.drawable.btn_land_sound_switch);
					portraitSoundButton
							.setBackgroundResource(R.drawable.btn_tb_sound_switch);							
				} else {
					if (deviceInfo.deviceType == 0) {
						callOn = false;
						camera.TK_stopSoundToDevice(channelIndex);
						landscapeCallButton
								.setBackgroundResource(R.drawable.btn_land_call_on_switch);
						callButton.setBackgroundResource(R.drawable.btn_call_on_switch);
					}
					soundOn = true;
					
					// setPhoneSoundEnabled starts the stream and sets both sound buttons to their
					// on images.
					setPhoneSoundEnabled(camera, channelIndex, soundOn);
				}
				break;

			// The device and channel details go to the event list in a Bundle, with request code
			// 3. onActivityResult does nothing for code 3 with RESULT_OK.
			case R.id.btn_eventlist:
				Bundle bundle = new Bundle();
				bundle.putString("dev_uid", deviceInfo.uid);
				bundle.putString("dev_uuid", deviceInfo.uuid);
				bundle.putString("dev_nickname", deviceInfo.nickname);
				bundle.putString("conn_status", connStatus);
				bundle.putString("view_acc", deviceInfo.viewAccount);
				bundle.putString("view_pwd", deviceInfo.viewPassword);
				bundle.putInt("camera_channel", channelIndex);
				bundle.putInt("dev_type", deviceInfo.deviceType);

				Intent intent = new Intent();
				intent.putExtras(bundle);
				intent.setClass(DvrLiveViewNewActivity.this, EventListNewActivity.class);
				startActivityForResult(intent, 3);
				break;
			// displayMode is set before the request, so when reply 801 reports success (0) the
			// button that was pressed is highlighted.
			case R.id.btnMAX:
				displayMode = 1;

				changeVideoQuality(displayMode);
				
				resetQvgaState();
				break;
			case R.id.btnMID:
				displayMode = 3;

				changeVideoQuality(displayMode);
				
				resetQvgaState();
				break;
			case R.id.btnMIN:
				displayMode = 5;

				changeVideoQuality(displayMode);
				
				resetQvgaState();
				break;				
			case R.id.layout_update_ota: {
				startUpgrade();
			}
				break;
			// A tap on the gray overlay depends on connStatus. While connecting it does nothing.
			// When connected it restarts the stream. With a wrong password it asks for a new one.
			// In any other state it reconnects.
			case R.id.rl_online:
				if(connectionStatusButton != null){
					if (!getText(R.string.connstus_connecting).toString()
							.equals(connStatus)) {

						if (getText(R.string.connstus_connected).toString().equals(
								connStatus)) {
							loadingProgressBar.setVisibility(View.VISIBLE);
							disconnectOverlay.setVisibility(View.VISIBLE);
							coverView.setVisibility(View.GONE);
							Log.e(TAG, "---progressBar show 2---");
							if (videoMonitor != null) {
								videoMonitor.TK_deattachCamera();
							}
							// The 30-minute watch timer is removed and posted again, so restarting
							// the stream also restarts the watch limit.
							cancelDelayRun30Min();
							handler.postDelayed(watchTimeoutRunnable, WATCH_TIMEOUT_MS);
							// A delay of 0 only queues the start behind the current message, after
							// the detach above.
							handler.postDelayed(new Runnable() {

								@Override
								public void run() {
									if (NewMultiViewActivity.isCodecUnavailable) {
										camera.TK_startShow(channelIndex, true, NewMultiViewActivity.isCodecUnavailable, false);
									} else {
										camera.TK_startShow(channelIndex, true, NewMultiViewActivity.isCodecUnavailable, false);
									}
									videoMonitor.TK_attachCamera(camera,
											channelIndex);
								}
							}, 0);
						} else if (getText(R.string.connstus_wrong_password)
								.toString().equals(connStatus)) {

							AlertDialog alertDialog = new AlertDialog.Builder(
									new ContextThemeWrapper(
											DvrLiveViewNewActivity.this,
											R.style.HoloAlertDialog)).create();
							alertDialog.setIcon(android.R.drawable.ic_menu_more);
							LayoutInflater factory = alertDialog.getLayoutInflater();
							View view = factory
									.inflate(R.layout.modify_dev_password, null);

							alertDialog.setView(view);
							((TextView) view.findViewById(R.id.txt_titiletip))
									.setText(getText(R.string.txt_input_password));
							final EditText editText = (EditText) view
									.findViewById(R.id.edtText);
							Button btok = (Button) view.findViewById(R.id.btnOK);
							Button btcancel = (Button) view
									.findViewById(R.id.btnCancel);

							btok.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									// The new password replaces viewPassword and is written to the
									// database with empty strings in the two middle fields. The
									// camera then reconnects with it, using the auth key when one
									// is stored.
									String inputPwd = editText.getText().toString();

									// The new password is saved to deviceInfo and the database before
									// reconnecting, so the next connect uses it. An empty input is
									// stored as is.
									deviceInfo.viewPassword = inputPwd;

									DeviceDatabase db = new DeviceDatabase(
											DvrLiveViewNewActivity.this);
									db.updateDevice(deviceInfo.dbId, deviceInfo.uid,
											deviceInfo.nickname, "", "", deviceInfo.viewAccount,
											deviceInfo.viewPassword, deviceInfo.eventNotification,
											deviceInfo.channel);

									camera.TK_disconnect();
									if (hasAuthKey) {
										camera.TK_connect(deviceInfo.uid,
												deviceInfo.viewAccount, deviceInfo.viewPassword, authKey);
									} else {
										camera.TK_connect(deviceInfo.uid,
												deviceInfo.viewAccount, deviceInfo.viewPassword);
									}

									alertDialog.dismiss();
								}
							});
							btcancel.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									alertDialog.dismiss();
								}
							});

							alertDialog.show();
						} else {
							// In a disconnected state the camera is disconnected and the monitor
							// detached at once. The reconnect is queued on handler so it runs
							// after this click returns.
							if (camera != null) {
								camera.TK_disconnect();
								if (videoMonitor != null) {
									videoMonitor.TK_deattachCamera();
								}

								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										if (hasAuthKey) {
											camera.TK_connect(devUid,
													deviceInfo.viewAccount, deviceInfo.viewPassword, authKey);
										} else {
											camera.TK_connect(devUid,
													deviceInfo.viewAccount, deviceInfo.viewPassword);
										}
									}
								}, 0);
							}
						}
					}
				}
				
				break;
			
			// This rename path sends the same request as the title one, but it does not check the
			// device's other channel names for a duplicate.
			case R.id.bar_text:
				if (deviceInfo != null) {
					AlertDialog alertDialog = new AlertDialog.Builder(
							new ContextThemeWrapper(DvrLiveViewNewActivity.this, R.style.HoloAlertDialog)).create();
					alertDialog.setIcon(android.R.drawable.ic_menu_more);
					LayoutInflater inflater = alertDialog.getLayoutInflater();
					View v2 = inflater.inflate(R.layout.modify_dev_name, null);

					alertDialog.setView(v2);
					((TextView) v2.findViewById(R.id.txt_titiletip)).setText(getText(R.string.txtChannelName));
					final EditText editText = (EditText) v2.findViewById(R.id.edtText);
					Button btok = (Button) v2.findViewById(R.id.btnOK);
					Button btcancel = (Button) v2.findViewById(R.id.btnCancel);

					btok.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							newChannelName = editText.getText().toString();

							if (newChannelName.length() == 0) {
								showMessageDialog(getString(R.string.tips_all_field_can_not_empty),
										getString(R.string.ok));

								if (!editText.isFocused()) {
									editText.requestFocus();

									alertDialog.dismiss();
								}
								return;

							} else {
								
								if (!newChannelName.equalsIgnoreCase(channelName)) {
									camera.TK_sendIOCtrlToChannel(
											0,
											1458,
											AVIOCTRLDEFs.SMsgAVIoctrlSetChannelNameReq
													.parseContent(channelIndex, newChannelName));
								}

								alertDialog.dismiss();
							}

						}
					});
					btcancel.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							alertDialog.dismiss();
						}
					});

					alertDialog.show();
				}

				break;
			}

		}
	};


	/**
	 * When the snapshot finishes, the file at snapshotFilePath is copied to the album for devUid.
	 * Message 98 is sent only if that save succeeds.
	 */
	private InterfaceCtrl.SimpleCameraListener snapshotListener = new InterfaceCtrl.SimpleCameraListener() {
		@Override
		public void OnSnapshotComplete() {
			Log.i(TAG, "  OnSnapshotComplete-----");
			boolean success = StoragePathUtils.saveImageToAlbum(
					devUid, snapshotFilePath);
			if (success) {
				Message message = handler.obtainMessage();
				message.what = 98;
				handler.sendMessage(message);
			}
		}
	};

    private TextView cmdText;
    private ImageButton primaryImageButton;
    private ImageButton secondaryImageButton;
    private String cameraName;
    private ProgressBar progressBar;
    private RelativeLayout contentLayout;
    private LinearLayout cameraInfoPanel;
    private int position;
    private TextView statusText;
    private TextView infoText;
    private TextView connectionInfoText;

    /**
     * Central dispatcher on the UI side. msg.what holds a session or channel state, one of the
     * internal codes 10 and 95 to 99, or an IO-control reply type.
     */
    private WeakHandler.MessageCallback messageListener = new WeakHandler.MessageCallback() {

        @Override
        public void handleMessage(Message msg) {

            // Missing bundle keys give defaults: avChannel 0, data null, ret -1 and listenRet
            // false. Cases that index info assume the reply carried data.
            Bundle bundle = msg.getData();
            int avChannel = bundle.getInt("avChannel");
            byte[] info = bundle.getByteArray("data");
            int ret = bundle.getInt("ret", -1);

            Boolean listenRet = bundle.getBoolean("listenRet", false);
            // Filled only in case 99, by IOTC_Session_Check for the camera's session id.
            St_SInfo sInfo = new St_SInfo();

            switch (msg.what) {
                // Connecting: the controls are reset first. The status text changes only if the
                // session and this channel are not both already connected.
                case 1:
                    DebugLog.print(TAG, "==== CONNECTION_STATE_CONNECTING run ==== ");
                    resetViewsOnDisconnect();
                    if (camera.TK_isSessionConnected() && camera.TK_isChannelConnected(channelIndex)) {

                    } else {
                        connStatus = getText(R.string.connstus_connecting).toString();
                        if (connectionStatusButton != null) {
                            connectionStatusButton.setText(connStatus);
                            connectionStatusButton.setBackgroundResource(R.drawable.btn_corners_connecting);
                        }
                        updateLiveBackground(connStatus);
                    }

                    break;
                // Connected: the pending reconnect is cancelled and the video mode is requested.
                // With session and channel both up, the status turns online. Otherwise the session
                // may be up with no channel, and a channel is started.
                case 2:
                    cancelConnectDelayRun();

                    LogUtils.I(TAG, "==== CONNECTION_STATE_CONNECTED run ==== isAutoRunLive = " + NewMultiViewActivity.isLiveViewPending);
                    Log.i(TAG, "---Connected getVideoMode---");
                    camera.requestVideoMode(channelIndex);
                    if (camera.TK_isSessionConnected() && avChannel == channelIndex && camera.TK_isChannelConnected(channelIndex)) {
                        isConnected = true;
                        initAudioFormat();
                        connStatus = getText(R.string.connstus_connected).toString();
                        if (connectionStatusButton != null) {
                            connectionStatusButton.setText(connStatus);
                            connectionStatusButton.setBackgroundResource(R.drawable.btn_corners_online);
                        }

                        // With isLiveViewPending set, the stream starts by itself and the overlay
                        // hides. Without it, updateLiveBackground shows the overlay and a
                        // thumbnail, and the user taps to start.
                        if (NewMultiViewActivity.isLiveViewPending) {
                            NewMultiViewActivity.isLiveViewPending = false;
                            Log.i(TAG, "CONNECTION_STATE_CONNECTED-----> isAutoRunLive = " + NewMultiViewActivity.isLiveViewPending);

                            disconnectOverlay.setVisibility(View.GONE);
                            if (videoMonitor != null) {
                                videoMonitor.TK_deattachCamera();
                            }
                            cancelDelayRun30Min();
                            // 30 minutes
                            handler.postDelayed(watchTimeoutRunnable, WATCH_TIMEOUT_MS);

                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    camera.TK_startShow(channelIndex, true, NewMultiViewActivity.isCodecUnavailable, false);
                                    videoMonitor.TK_attachCamera(camera, channelIndex);
                                }
                            }, 0);

                        } else {
                            updateLiveBackground(connStatus);
                        }

                    } else {
                        if (camera.TK_isSessionConnected()) {
                            // If channel 0 is not open yet, channel 0 is started instead of
                            // channelIndex. The per-device preference key is devUid + "_auth_token",
                            // and a stored true becomes mode 1, otherwise 0.
                            if (!camera.TK_isChannelConnected(0)) {
                                String auth_token = devUid + "_auth_token";
                                boolean isAuthToken = (boolean) SharedPrefs.get(DvrLiveViewNewActivity.this, auth_token, false);
                                LogUtils.E(TAG, "添加方式-2, isAuthToken = " + isAuthToken + ", key = " + auth_token);
                                camera.TK_start(0, (isAuthToken ? 1 : 0));
                            } else {
                                String auth_token = devUid + "_auth_token";
                                boolean isAuthToken = (boolean) SharedPrefs.get(DvrLiveViewNewActivity.this, auth_token, false);
                                LogUtils.E(TAG, "添加方式-3, isAuthToken = " + isAuthToken + ", key = " + auth_token);
                                camera.TK_start(channelIndex, (isAuthToken ? 1 : 0));
                            }
                        }
                    }
                    break;
                // States 3, 4, 6 and 8 are treated the same: controls reset, status set to
                // disconnected, refresh cover shown.
                case 3:
                    resetViewsOnDisconnect();
                    connStatus = getText(R.string.connstus_disconnect).toString();
                    if (connectionStatusButton != null) {
                        connectionStatusButton.setText(connStatus);
                        connectionStatusButton.setBackgroundResource(R.drawable.btn_corners_wrongpw);
                    }
                    updateLiveBackground(connStatus);
                    break;
                case 4:
                    resetViewsOnDisconnect();
                    connStatus = getText(R.string.connstus_disconnect).toString();
                    if (connectionStatusButton != null) {
                        connectionStatusButton.setText(connStatus);
                        connectionStatusButton.setBackgroundResource(R.drawable.btn_corners_wrongpw);
                    }
                    updateLiveBackground(connStatus);
                    break;
                case 6:
                    resetViewsOnDisconnect();
                    connStatus = getText(R.string.connstus_disconnect).toString();
                    if (connectionStatusButton != null) {
                        connectionStatusButton.setText(connStatus);
                        connectionStatusButton.setBackgroundResource(R.drawable.btn_corners_wrongpw);
                    }
                    updateLiveBackground(connStatus);
                    break;
                case 8:
                    resetViewsOnDisconnect();
                    connStatus = getText(R.string.connstus_disconnect).toString();
                    if (connectionStatusButton != null) {
                        connectionStatusButton.setText(connStatus);
                        connectionStatusButton.setBackgroundResource(R.drawable.btn_corners_wrongpw);
                    }
                    updateLiveBackground(connStatus);
                    break;
                // Wrong password: the cover shows the unknown-device icon. A tap on the overlay
                // then opens the password dialog.
                case 5:
                    resetViewsOnDisconnect();
                    connStatus = getText(R.string.connstus_wrong_password).toString();
                    if (connectionStatusButton != null) {
                        connectionStatusButton.setText(connStatus);
                        connectionStatusButton.setBackgroundResource(R.drawable.btn_corners_wrongpw);
                    }
                    updateLiveBackground(connStatus);
                    break;
                // Posted by case 883. The portrait flip buttons follow buttonsEnabled here; the
                // landscape ones follow it in updateButtonsEnabled.
                case 10:
                    Log.i(TAG, "--Handler Get Video Mode--" + buttonsEnabled);
                    if (buttonsEnabled) {
                        portraitVerticalButton.setEnabled(true);
                        horizontalToggleButton.setEnabled(true);
                    } else {
                        portraitVerticalButton.setEnabled(false);
                        horizontalToggleButton.setEnabled(false);
                    }
                    break;
                case 97:
                    DebugLog.print(TAG, "==== START_CHANNEL_RET run ==== starChannelRet = " + ret);
                    break;
                case 96:
                    DebugLog.print(TAG, "==== START_LISTEN_RET run ==== starListenRet = " + listenRet);
                    break;
                // Shows only the session id, AV index and last IO type and result. Nothing is
                // shown when debug logging is off.
                case 95:
                    if (DebugLog.enabled) {
                        if (null != sidText)
                            sidText.setText(String.valueOf(camera.sid) + "," + String.valueOf(camera.avIndex) + "  ");
                        if (null != cmdText)
                            cmdText.setText(String.valueOf(camera.avIOType) + "," + String.valueOf(camera.avIOTypeResult) + "  ");
                    }
                    break;
                // In debug mode the full statistics panel is shown. Otherwise only frameLabel is
                // visible, and it shows the quality name once the hardware check is enabled.
                case 99:
                    if (DebugLog.enabled) {
                        IOTCAPIs.IOTC_Session_Check(camera.getMSID(), sInfo);
                        frameLabel.setVisibility(View.GONE);
                        cameraInfoPanel.setVisibility(View.VISIBLE);

                        if (isHwCheckEnabled && (null != lowerStatusText)) {
                            setQualityText(lowerStatusText);
                        }
                        if (null != frameRateText)
                            frameRateText.setText(String.valueOf(frameRate) + "  ");
                        if (null != bitRateText)
                            bitRateText.setText(String.valueOf(bitrateKbps) + "Kbps");
                        if (null != onlineNumberText)
                            onlineNumberText.setText(String.valueOf(onlineCount) + "  ");//个（帧）
                        if (null != sidText)
                            sidText.setText(String.valueOf(camera.sid) + "," + String.valueOf(camera.avIndex) + "  ");
                        if (null != cmdText)
                            cmdText.setText(String.valueOf(camera.avIOType) + "," + String.valueOf(camera.avIOTypeResult) + "  ");
                        if (null != frameCountText)
                            frameCountText.setText(String.valueOf(frameCount) + "  ");
                        if (null != incompleteFrameCountText)
                            incompleteFrameCountText.setText(String.valueOf(incompleteFrameCount) + "  ");
                        // The connection line joins the mode name (0 P2P, 1 relay, 2 LAN, else
                        // none) with the local NAT type, the device NAT type from sInfo and the
                        // resend flag. Mode 1 gives the relay text followed by " C: ".
                        if (null != connectionInfoText)
                            connectionInfoText.setText(new StringBuilder().append(getConnectModeName((null != camera) ? sInfo.Mode : (byte) -1))
                                    .append(" C: ").append(IOTCAPIs.IOTC_Get_Nat_Type())
                                    .append(", D: ").append(sInfo.NatType)
                                    .append(",R").append(camera.getbResend())
                                    .append("   ").toString());
                        if (null != codecText) codecText.setText((NewMultiViewActivity.isCodecUnavailable) ? " SW" : " HW");


                    } else {
                        frameLabel.setVisibility(View.VISIBLE);
                        cameraInfoPanel.setVisibility(View.GONE);

                        if (isHwCheckEnabled && (null != frameLabel)) {
                            setQualityText(frameLabel);
                        }
                    }
                    break;
                // Snapshot saved. Any pending hide runnable is removed and a new one is posted, so
                // the tip stays for 2000 ms after the last snapshot.
                case 98:
                    tipText.setText(getText(R.string.tips_snapshot_ok));
                    tipText.setVisibility(View.VISIBLE);
                    cancelDelayRun();
                    handler.postDelayed(hideStatusRunnable, 2000);
                    break;
                case 819:
                    cancelDialogDelayRun();
                    loadingLayout.setVisibility(View.GONE);

                    // The password-change reply is handled only while passwordChangePending is set. Its first
                    // 4 bytes are a little-endian result code, and 0 means success.
                    if (passwordChangePending) {
                        byte[] resultBytes = new byte[4];
                        System.arraycopy(info, 0, resultBytes, 0, 4);
                        int result = Packet.byteArrayToInt_Little(resultBytes);

                        DebugLog.print(TAG, " IOTYPE_USER_IPCAM_SETPASSWORD_RESP = " + result);
                        if (result == 0) {
                            deviceInfo.viewPassword = newPassword;
                            DeviceDatabase db = new DeviceDatabase(DvrLiveViewNewActivity.this);
                            db.updatePassword(deviceInfo.uid, newPassword);
                            camera.TK_disconnect();
                            if (hasAuthKey) {
                                camera.TK_connect(deviceInfo.uid, deviceInfo.viewAccount, deviceInfo.viewPassword, authKey);
                            } else {
                                camera.TK_connect(deviceInfo.uid, deviceInfo.viewAccount, deviceInfo.viewPassword);
                            }

                            // On success a dialog confirms the change. Its OK button sets
                            // isLiveViewPending and taps the overlay, which restarts the stream if
                            // connStatus is already connected.
                            final MessageDialog dialog = new MessageDialog(DvrLiveViewNewActivity.this, getString(R.string.txt_Change_Password_Success), getString(R.string.ok), false);
                            dialog.show();
                            Button btnOk = (Button) dialog.findViewById(R.id.btn_dialog_ok);
                            btnOk.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialog.dismiss();

                                    NewMultiViewActivity.isLiveViewPending = true;
                                    DebugLog.print(TAG, "btnOk.setOnClickListener-----> isAutoRunLive = " + NewMultiViewActivity.isLiveViewPending);
                                    disconnectOverlay.performClick();
                                }
                            });
                        } else {
                            newPassword = savedPassword;
                            showMessageDialog(getString(R.string.tips_new_passwords_do_not_match), getString(R.string.ok));
                        }
                    }
                    break;
                // info[4] is the current video mode. The reply also sets buttonsEnabled, so the
                // flip buttons stay disabled until the first mode reply arrives.
                case 883:
                    buttonsEnabled = true;

                    byte videoMode = info[4];
                    orientationMode = (int) videoMode;
                    handler.sendEmptyMessage(10);
                    Log.i(TAG, "获取视频模式：" + orientationMode);
                    break;
                // A 0 in info[4] means the mode was set. A new mode request follows so
                // orientationMode matches the device.
                case 881:
                            if (info[4] == 0x00) {
                                if (camera != null) {
                                    // 设置视频模式成功后，再重新获取一次视频模式
                                    camera.requestVideoMode(channelIndex);
                                    Log.i(TAG, "设置视频模式成功，准备获取");
                                }
                            }
                    break;
                // Only the first byte is logged. Nothing else depends on this acknowledgement of
                // setTimeZone.
                case 805306378:
                    byte isOk = info[0];
                    LogUtils.I(TAG, "设备是否接收到TimeZone：" + isOk);
                    break;
                // The first 4 bytes are a little-endian result. Only 0 updates the highlight,
                // using the displayMode set by the button click; other results leave the buttons
                // as they were.
                case 801:

                    byte[] resultBytes = new byte[4];
                    System.arraycopy(info, 0, resultBytes, 0, 4);
                    int mode = Packet.byteArrayToInt_Little(resultBytes);
                    DebugLog.print(TAG, " IOTYPE_USER_IPCAM_SETSTREAMCTRL_RESP ret = " + mode);
                    switch (mode) {
                        case 0:
                            // 设置成功后更新选中状态
                            highlightQualityButtons(displayMode);
                            break;
                    }
                    break;
                // info[4] is the device's current quality and replaces displayMode. If a sixth
                // byte is present and equals 1, a notice shows for 2000 ms.
                case 803:

                    int videoQuality = info[4];
                    DebugLog.print(TAG, " IOTYPE_USER_IPCAM_GETSTREAMCTRL_RESP videoQuality = " + videoQuality);

                    displayMode = videoQuality;
                    highlightQualityButtons(displayMode);

                    int data_length = info.length;
                    if (data_length > 5) {
                        int isSwitch = info[5];
                        LogUtils.I(TAG, "isSwitch = " + isSwitch);
                        if (1 == isSwitch) {
                            qualitySwitchLayout.setVisibility(View.VISIBLE);
                            handler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        qualitySwitchLayout.setVisibility(View.GONE);
                                                    }
                                                }
                                    ,
                                    2000);
                        }
                    }
                    break;
                case 1459:
                    // Commits the name stored in newChannelName. Only the first list entry
                    // whose channel number matches channelIndex is renamed and persisted.
                    channelName = newChannelName;
                    channelNameView.setText(channelName);
                    selectedChannel.setName(channelName);
                    for (int i = 0; i < channelList.size(); i++) {
                        ChannelInfo channel = channelList.get(i);
                        if (channel.channel == channelIndex) {
                            channel.name = channelName;
                            new DeviceDatabase(DvrLiveViewNewActivity.this).updateChannelName(devUid, channel.channel, channel.monitorIndex, channel.name);
                            break;
                        }
                    }
                    break;
                // The reply holds progress as a little-endian int at offset 0 and an end flag at
                // offset 4. The timeout is removed on every reply and is re-armed only while the
                // upgrade is still running.
                case 32770:
                    cancelLiveTimeoutRun();
                    int progress = Packet.byteArrayToInt_Little(info, 0);
                    int endflag = Packet.byteArrayToInt_Little(info, 4);
                    LogUtils.I(TAG, "OTA升级, progress = " + progress + ", endflag = " + endflag);
                    // When the end flag is 1, otaProgress jumps to otaProgressLimit (100 by default)
                    // instead of the reported progress.
                    if (endflag == 1) {
                        otaProgress = otaProgressLimit;
                    } else {
                        otaProgress = progress;
                        cancelLiveTimeoutRun();
                        handler.postDelayed(liveTimeoutRunnable, otaTimeoutMs);
                    }
                    break;
                // Reply to checkOtaSupport. A 1 in the first byte starts the device-info request,
                // whose reply is case 32790.
                case 32779:
                    byte isSupportOta = info[0];
                    if (isSupportOta == 1) {
                        checkOtaUpdate();
                    }
                    LogUtils.I(TAG, "是否支持OTA isSupportOTA = " + isSupportOta);
                    break;
                case 32790:
                    byte[] model_bytes;
                    byte[] deviceName_bytes;
                    byte[] vender_bytes;
                    // Replies shorter than 112 bytes are ignored. The layout is three
                    // NUL-terminated 32-byte strings at offsets 0, 32 and 64, little-endian ints
                    // at 96 (version), 100 and 104, and a region byte at 108.
                    if (info != null && info.length >= 112) {
                        model_bytes = new byte[32];
                        deviceName_bytes = new byte[32];
                        vender_bytes = new byte[32];
                        System.arraycopy(info, 0, model_bytes, 0, model_bytes.length);
                        System.arraycopy(info, 32, deviceName_bytes, 0, deviceName_bytes.length);
                        System.arraycopy(info, 64, vender_bytes, 0, vender_bytes.length);
                        final String model = bytesToString(model_bytes);
                        final String deviceName = bytesToString(deviceName_bytes);
                        final String vender = bytesToString(vender_bytes);
                        // currentVersion is kept for compareVersion. free and total are only
                        // logged.
                        currentVersion = Packet.byteArrayToInt_Little(info, 96);
                        final int free = Packet.byteArrayToInt_Little(info, 100);
                        final int total = Packet.byteArrayToInt_Little(info, 104);
                        // A region byte of 0 is passed to the OTA lookup as true in its fourth,
                        // isCN, argument.
                        byte region = info[108];
                        final boolean isNALMode = (region == 0x00);

                        LogUtils.I(TAG, "model = " + model + ", deviceName = " + deviceName + ", vender = " + vender + ", version = " + currentVersion + ", free = " + free + ", total = " + total + " ,region = " + region);

                        DvrLiveViewNewActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                fetchOtaInfo(vender,deviceName,model,isNALMode);
                            }
                        });

                    }

                    break;
            }
        }

    };

	private RelativeLayout bottomBar = null;
	/**
	 * Shown by streamReadyListener when a recording starts and hidden by stopRecording. Each
	 * layout method gives it its own orientation and size.
	 */
	private LinearLayout recordingLayout = null;
	private boolean firstShowUpgradeDialog = true;
	private int maxProgress = 100;

	/**
	 * When run, it shows a timeout toast and leaves through handleBackKey. initArguments, onPause,
	 * onKeyDown and enableLiveControls remove it from handler.
	 */
	private Runnable iframeTimeoutRunnable = new Runnable() {
		@Override
		public void run() {
			DebugLog.log(TAG, "==== delayRunIframe Run ====");
			Toast.makeText(DvrLiveViewNewActivity.this, getText(R.string.txtTimeout).toString(), Toast.LENGTH_SHORT).show();
			handleBackKey(1);
		}
	};

	/**
	 * 30 × 60 × 1000 = 1,800,000 ms. It is the longest a stream plays before the keep-watching
	 * prompt.
	 */
	private static final int WATCH_TIMEOUT_MS = 30 * 60 * 1000;
	/**
	 * The stream is stopped before the prompt, and the prompt appears only while connected.
	 * Confirm restarts the stream and arms another 30 minutes. Cancel leaves through
	 * handleBackKey. When offline, the stream stays stopped and no prompt is shown.
	 */
	private Runnable watchTimeoutRunnable = new Runnable() {
		@Override
		public void run() {
			DebugLog.log(TAG, "==== delayRun30Min Run ====");
			final ConfirmDialog dialog =
					new ConfirmDialog(DvrLiveViewNewActivity.this, getString(R.string.txtliveview)
							, getString(R.string.btnNo)
							, getString(R.string.btnYes));
			dialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
				@Override
				public void onConfirm() {
					dialog.dismiss();
					if (camera != null) {
						runOnUiThread(new Runnable() {
							public void run() {
								camera.TK_startShow(channelIndex, true, NewMultiViewActivity.isCodecUnavailable, false);
								videoMonitor.TK_attachCamera(camera, channelIndex);
							}
						});
					}

					handler.postDelayed(watchTimeoutRunnable, WATCH_TIMEOUT_MS); //如果观看30分钟则断开
				}

				@Override
				public void cancel() {
					dialog.dismiss();
					handleBackKey(0);
				}
			});

			if (camera != null) {
				if (videoMonitor != null) {
					videoMonitor.TK_deattachCamera();
				}

				camera.TK_stopShow(channelIndex);
			}

			if (getText(R.string.connstus_connected).toString().equals(connStatus)) {
				dialog.show();
			} else {
				Log.i(TAG, "---不在线，不提示超时观看---");
			}

		}
	};

	/**
	 * Hides the tip through runOnUiThread. It is always posted after cancelDelayRun, so at most
	 * one is waiting.
	 */
	private Runnable hideStatusRunnable = new Runnable() {
		public void run() {
			DebugLog.log(TAG, "==== delayRun Run ====");
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					tipText.setVisibility(View.GONE);
				}

			});

		}
	};

	/**
	 * When run, it turns sound off, shows the no-audio tip for 2000 ms and enables the sound
	 * button again. The button image depends on orientation.
	 */
	private Runnable startListenRunnable = new Runnable() {
		public void run() {
			DebugLog.log(TAG, "==== delayRunStartListen Run ====");
			soundOn = false;
			camera.TK_stopSoundToPhone(channelIndex);
			if (orientation == Orientation.PORTRAIT) {
				soundButton.setBackgroundResource(R.drawable.btn_tb_sound_switch);
			} else {
				soundButton.setBackgroundResource(R.drawable.btn_land_sound_switch);
			}

			soundButton.setEnabled(true);

			loadingProgress.setVisibility(View.GONE);
			tipText.setText(getText(R.string.txt_no_audio));
			tipText.setVisibility(View.VISIBLE);
			cancelDelayRun();
			handler.postDelayed(hideStatusRunnable, 2000);
		}
	};

	/**
	 * Closes the quality chooser 2000 ms after it opens, but only if it is still open.
	 */
	private Runnable hideQvgaRunnable = new Runnable() {
		@Override
		public void run() {
			DebugLog.log(TAG, "==== delayRunQVGA Run ====");
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (qvgaOn) {
						videoQualityLayout.setVisibility(View.GONE);
						qvgaButton.setBackgroundResource(R.drawable.btn_qvga_switch);
						qvgaOn = false;
					}
				}
			});
		}
	};

	/**
	 * Posted 800 ms after start by initArguments. Case 2 removes it, so a connection that arrives
	 * first stops a second connect.
	 */
	private Runnable connectRunnable = new Runnable() {
		public void run() {
			Log.i(TAG, "==== delayRunConnect Run ====" + "mSelectedChannel = " + channelIndex);
			if (hasAuthKey) {
				camera.TK_connect(devUid, deviceInfo.viewAccount, deviceInfo.viewPassword, authKey);
			} else {
				camera.TK_connect(devUid, deviceInfo.viewAccount, deviceInfo.viewPassword);
			}

		}
	};

	/**
	 * Used as the OTA timeout. It hides the loading layout, stops the animation, cancels and
	 * clears both timers, and shows a timeout toast.
	 */
	private Runnable liveTimeoutRunnable = new Runnable() {
		public void run() {
			loadingLayout.setVisibility(View.GONE);
			AnimationHelper.stopAnimation(loadingAnimation);

			if (countdownTimer != null) {
				countdownTimer.cancel();
				countdownTimer = null;
			}

			if (upgradeTimer != null) {
				upgradeTimer.cancel();
				upgradeTimer = null;
			}

			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(DvrLiveViewNewActivity.this, getString(R.string.txtTimeout), Toast.LENGTH_SHORT).show();
				}
			});

		}
	};

	// Ticks once per second; during the last 20 seconds it retries the connection every other tick.
	private void startCountdown() {
		// Works through a worked run from 180: ticks 179 to 21 do nothing. At 20, 18, down to 2,
		// it reconnects and starts channel 0 if not yet connected. Once isConnected is set it
		// clears the flag, stops and disconnects. At 0 it fires the timeout and, if still offline,
		// shows disconnected.
		TimerTask countdownTask = new TimerTask() {

			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						countdown--;
						if (countdown <= 0) {
							countdown = 0;
						}

						if (countdown == 0) {
							handler.postDelayed(liveTimeoutRunnable, 0);

							cancel();//停止定时器

							if (!isConnected && camera != null) {
								camera.TK_disconnect();
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										resetViewsOnDisconnect();

										connStatus = getText(R.string.connstus_disconnect).toString();
										if (connectionStatusButton != null) {
											connectionStatusButton.setText(connStatus);
											connectionStatusButton.setBackgroundResource(R.drawable.btn_corners_wrongpw);
										}
										updateLiveBackground(connStatus);
									}
								});
							}

						} else {
							if (countdown <= 20) {
								if (countdown % 2 == 0 && !isConnected) {
									if (camera != null) {
										LogUtils.I(TAG, "尝试与设备连线，mCount = " + countdown);
										if (hasAuthKey) {
											camera.TK_connect(deviceInfo.uid, deviceInfo.viewAccount, deviceInfo.viewPassword, authKey);
										} else {
											camera.TK_connect(deviceInfo.uid, deviceInfo.viewAccount, deviceInfo.viewPassword);
										}
										camera.TK_start(0, 0);
									}
								} else if (isConnected) {
									isConnected = false;
									cancel();//停止定时器

									disconnectCamera();
								}
							}
						}

					}
				});

				LogUtils.E(TAG, "倒计时任务, mCount = " + countdown);
			}
		};

		// The same Timer is reused if one already exists. liveTimeoutRunnable clears the field, so
		// after a timeout a new Timer is made.
		if (countdownTimer == null) {
			countdownTimer = new Timer();
			countdownTimer.scheduleAtFixedRate(countdownTask, 0, 1000);
		} else {
			countdownTimer.scheduleAtFixedRate(countdownTask, 0, 1000);
		}
	}

	/**
	 * Does nothing unless isRecording is set, so resetViewsOnDisconnect and onPause can call it
	 * freely. The UI is restored at once; stopping and copying the file to the album happen on
	 * delayedRunner.
	 */
	private void stopRecording() {
		if (isRecording) {
			recordButton.setBackgroundResource(R.drawable.btn_recording_switch_start);
			portraitSnapshotButton.setEnabled(true);
			landscapeSnapshotButton.setEnabled(true);

			landRecordButton.setBackgroundResource(R.drawable.btn_land_recording_switch_start);
			portraitQvgaButton.setEnabled(true);
			qvgaButton.setEnabled(true);

			loadingProgress.setVisibility(View.GONE);
			recordingLayout.setVisibility(View.GONE);
			delayedRunner.submit(new Runnable() {
				@Override
				public void run() {
					try {
						// The album copy runs only when TK_stopRecording reports success.
						// Exceptions from either call are only printed.
						if (camera.TK_stopRecording(channelIndex)) {
							StoragePathUtils.saveVideoToAlbum(devUid, recordFilePath);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			if (liveStartThread != null) {
				liveStartThread.stopTimer();
			}

			isRecording = false;
			tipText.setText(getText(R.string.live_record_end));
			tipText.setVisibility(View.VISIBLE);
			cancelDelayRun();
			handler.postDelayed(hideStatusRunnable, 2000);
		}
	}

	/**
	 * Any click that calls this also hides the tip and the spinner.
	 */
	private void resetQvgaState() {
		loadingProgress.setVisibility(View.GONE);
		tipText.setVisibility(View.GONE);

		portraitQvgaButton.setBackgroundResource(R.drawable.btn_qvga_switch);
		qvgaButton.setBackgroundResource(R.drawable.btn_land_qvga_switch);
		qvgaOn = false;
		videoQualityLayout.setVisibility(View.GONE);
	}

	/**
	 * Rounds to the nearest pixel. At density 2.0, 136 dp gives 272.5, which truncates to 272; at
	 * 1.5, 36 dp gives 54.5, which becomes 54.
	 */
	private int dpToPx(Context context, float dp) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dp * scale + 0.5f);
	}

	/**
	 * The camera's input codec is set only when it differs from deviceInfo.audioFormat and the
	 * reported id is not negative.
	 */
	private void initAudioFormat() {
		if (deviceInfo.audioFormat != camera.TK_getAudioInputCodecId(channelIndex)) {
			DebugLog.log(TAG, "==== initAudioFormat ====  myCamera.getAudioInputCodecId = "
					+ camera.TK_getAudioInputCodecId(channelIndex)
					+ " AudioFormat = " + deviceInfo.audioFormat);
			final int codecId = camera.TK_getAudioInputCodecId(channelIndex);
			if (codecId >= 0) {
				camera.TK_setAudioInputCodecId(channelIndex, codecId);
			}
		}
	}

	/**
	 * Runs initArguments again for the new extras. That calls setContentView again, so every view
	 * field is looked up once more.
	 */
	private void handleEventIntent(Intent intent) {
		Bundle data = intent.getExtras();
		DebugLog.log("alexTPNS", "eventToLive");
		if (data == null) {
			return;
		}

		initArguments(data);
	}

	/**
	 * Free space in MB, from available blocks times block size. Example: 100000 blocks of 4096
	 * bytes is 409,600,000 bytes, which is 390 MB after the two divisions. Below API 18 the method
	 * returns -1.
	 */
	private long getAvailableStorageMb() {
		long showMB = -1;
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			File pathFile = Environment.getExternalStorageDirectory();
			android.os.StatFs statfs = new android.os.StatFs(pathFile.getPath());
			long blocSize = statfs.getBlockSizeLong();
			long blockCount = statfs.getAvailableBlocksLong();
			showMB = (blockCount * blocSize) / 1024 / 1024;
		}
		return showMB;
	}

	private void disconnectCamera() {
		if (camera != null) {
			camera.TK_disconnect();
		}
	}

	/**
	 * The lookup result is read only for HTTP 200 with a non-empty body. Version, checksum, size
	 * and URL come from productmodel. compareVersion then runs on the UI thread if otaVersion is
	 * non-empty, even if parsing failed and left an older value.
	 */
	private void fetchOtaInfo(String vendor, String deviceName, String model, boolean isCN) {
		LogUtils.I(TAG, "getOTAInformation   company:" + vendor + ", deviceName = " + deviceName + " , model:" + model + "  , isCN:" + isCN);
		CloudApi.getOtaInformation(this, vendor, deviceName, model, isCN, new OtaApi.OtaCallback() {
			@Override
			public void onFailure(IOException e) {
				LogUtils.E(TAG, "从服务器获取OTA信息失败");
			}

			@Override
			public void onResponse(Response response) throws IOException {
				String body = null;
				int code = response.code();
				if (response.body() != null) {
					body = response.body().string();
				}

				Log.i(TAG, "getOTA result " + body + ", code = " + code);
				if (!TextUtils.isEmpty(body) && code == 200) {
					String produce = "productmodel";
					String description = "description";
					String ios_version = "ios_version";
					String android_version = "android_version";
					String version = "version";
					String file_checksum = "file_checksum";
					String file_size = "file_size";
					String summary = "summary";
					String url = "url";

					try {
						JSONObject jObject = new JSONObject(body);
						JSONObject productObject = jObject.optJSONObject(produce);
						if (productObject == null) {
							return;
						}
						String description2 = productObject.optString(description);
						String ios_version2 = productObject.optString(ios_version);
						String android_version2 = productObject.optString(android_version);
						otaVersion = productObject.optString(version);
						otaFileChecksum = productObject.optString(file_checksum);
						String summary2 = productObject.optString(summary);
						otaFileSize = productObject.optInt(file_size);
						otaUrl = productObject.optString(url);

						LogUtils.I(TAG, "version = " + otaVersion + ", file_checksum = " + otaFileChecksum + ", file_size = " + otaFileSize + ", summary = " + summary2 + ", url = " + otaUrl);
						LogUtils.I(TAG, "getNumbers = " + extractVersionNumber(otaVersion));
					} catch (JSONException e) {
						e.printStackTrace();
					}

					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (!TextUtils.isEmpty(otaVersion)) {
								compareVersion();
							}
						}
					});
				}
			}
		});
	}

	/**
	 * Returns true only if the permission is already granted. Otherwise it starts the system
	 * request and returns false; the answer comes later in onRequestPermissionsResult.
	 */
	public static boolean requestPermission(Context context, String permission, int requestCode) {
		if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
			return true;
		} else {
			ActivityCompat.requestPermissions((Activity) context, new String[]{permission}, requestCode);
		}
		return false;
	}

	/**
	 * Maps the session mode to a label: 0 P2P, 1 relay, 2 LAN, and anything else, including the -1
	 * case 99 can pass, none.
	 */
	private String getConnectModeName(int connMode) {
		if (connMode == 0) {
			return getText(R.string.connmode_p2p).toString();
		} else if (connMode == 1) {
			return getText(R.string.connmode_relay).toString();
		} else if (connMode == 2) {
			return getText(R.string.connmode_lan).toString();
		} else {
			return getText(R.string.connmode_none).toString();
		}
	}


	/**
	 * Below Android 6.0 it returns true without asking. The result becomes hasStoragePermission,
	 * which decides whether onPause does its cleanup.
	 */
	private boolean checkStoragePermission(Activity activity) {
		boolean isPermission = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//6.0才用动态权限
			isPermission = requestPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, 100);
			Log.e(TAG, "[getStoragePermissions]-申请存储权限：" + isPermission);
		}

		return isPermission;
	}

	/**
	 * Stops at the first zero byte or at the array end. Each byte is cast straight to char, so
	 * {0x41, 0x42, 0, 0x43} gives "AB", and a byte above 0x7F becomes a char from U+FF80 upward
	 * because of sign extension.
	 */
	private static String bytesToString(byte[] bytes) {
		StringBuilder string = new StringBuilder();
		for (int ii = 0; ii < bytes.length && bytes[ii] != 0x00; ++ii)
			string.append((char) bytes[ii]);
		return string.toString();
	}

	/**
	 * Matched together with devUid when initArguments looks up the camera and the device entry.
	 */
	private String deviceUuid;

	/**
	 * Set from the event type in initArguments. When true, the 800 ms reconnect is posted even if
	 * the session is already up.
	 */
	private boolean isNeedRecon = false;

	private int mConnReconCount = 0;

	private Timer mTimer = null;

	private ScheduledFuture dialogDelayFuture = null;

	private TextView txtShowFPS, txtShowBPS, txtOnlineNum, txtShowSID,
			txtShowCMD, txtShowFrameRatio, txtFrameCountSlash;

	private LinearLayout layoutUpdateOTA;

	private ImageButton bar_right_imgBtn;

	private TextView loadingLabel;

	private ImageView iv_loading;

	private RelativeLayout layoutCameraInfo, layout_ptz;

	/**
	 * Order matters here: the window flags keep the screen on and full screen, and the handlers
	 * must exist before the camera listener is registered or anything is posted.
	 */
	private void initArguments(Bundle bundle) {
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

		this.context = this;
		isActivityReady = true;
		if (handler == null) handler = new WeakHandler<>(messageListener);
		if (cameraHandler == null) cameraHandler = new WeakHandler<>(streamReadyListener);
		devUid = bundle.getString("dev_uid");
		deviceUuid = bundle.getString("dev_uuid");
		bundle.getString("view_pwd");
		connStatus = bundle.getString("conn_status");
		channelIndex = bundle.getInt("camera_channel");
		bundle.getInt("camera_channel", 0);
		bundle.getInt("MonitorIndex", 0);
		eventType = bundle.getString("event_type", "");
		DebugLog.log(TAG, "eventType = " + eventType);

		// The auth-key flag and value are stored per device under devUid plus a suffix. They
		// decide which TK_connect overload each reconnect uses.
		String saveKey = devUid + "_auth_key";
		String saveValueKey = devUid + "_auth_key_value";
		hasAuthKey = (Boolean) SharedPrefs.get(this, saveKey, Boolean.FALSE);
		authKey = (String) SharedPrefs.get(this, saveValueKey, "");

		// The first camera with matching uid and uuid, ignoring case, is used. It is marked as in
		// live view, told the channel, and given cameraListener.
		for (CameraDevice cam : InitCamActivity.cameraList) {
			if (!devUid.equalsIgnoreCase(cam.getUid()) || !deviceUuid.equalsIgnoreCase(cam.getUuid())) {
				continue;
			}
			camera = cam;
			cam.isInLive = true;
			cam.channelIndex = channelIndex;
			cam.TK_registerIOTCListener(cameraListener);
			break;
		}
		for (DeviceInfo dev : InitCamActivity.deviceInfos) {
			if (devUid.equalsIgnoreCase(dev.uid) && deviceUuid.equalsIgnoreCase(dev.uuid)) {
				deviceInfo = dev;
				break;
			}
		}

		// Matched on uid only and case-sensitively, unlike the lookups above. channelList becomes
		// the terminal's own list object rather than a copy of it.
		for (int i = 0; i < InitCamActivity.dvrChannelGroups.size(); i++) {
			if (InitCamActivity.dvrChannelGroups.get(i).name.equals(devUid)) {
				channelList = InitCamActivity.dvrChannelGroups.get(i).channels;
				for (int j = 0; j < channelList.size(); j++) {
					// selectedChannel stays null when no entry carries channelIndex; channelName is
					// read from it below without a check.
					if (channelIndex == channelList.get(j).channel) {
						selectedChannel = channelList.get(j);
						Log.i(TAG, "mSelectedChannel =: " + channelIndex);
						break;
					}
				}
				break;
			}
		}

		// For event type "2000", a type 1 device starts with sound and talk on; any other type
		// forces a reconnect. An empty event type means no reconnect, and any other event type
		// also forces one.
		if (eventType.equalsIgnoreCase("2000")) {
			// deviceInfo is used here without a null check, so a device entry with the same uid and
			// uuid is expected to exist.
			if (deviceInfo.deviceType == 1) {
				soundOn = true;
				callOn = true;
			} else {
				cancelIframeDelayRun();
				isNeedRecon = true;
			}
		} else if (eventType.equalsIgnoreCase("")) {
			isNeedRecon = false;
		} else {
			cancelIframeDelayRun();
			isNeedRecon = true;
		}

		DebugLog.log(TAG, "mDevice.Type == DEVICE_TYEP_DVR-----> mDevice.Type " + deviceInfo.deviceType);
		// For device type 2 the stream starts by itself once case 2 reports the channel connected.
		if (deviceInfo.deviceType == 2) {
			NewMultiViewActivity.isLiveViewPending = true;
			DebugLog.log(TAG, "mDevice.Type == DEVICE_TYEP_DVR-----> isAutoRunLive = " + NewMultiViewActivity.isLiveViewPending);
		}

		if (camera != null) {
			DebugLog.log(TAG, "==== myCamera != null ====");
			camera.TK_registerIOTCListener(cameraListener);
			// The reconnect is posted 800 ms later on handler so cancelConnectDelayRun can still
			// withdraw it. It runs when the session is down, a reconnect was forced, or no status
			// was passed in.
			if (!camera.TK_isSessionConnected() || isNeedRecon || "".equals(connStatus)) {
				DebugLog.log(TAG, "==== ! myCamera.TK_isSessionConnected() ====  mConnStatus:" + connStatus + ", isNeedRecon:" + isNeedRecon);
				handler.postDelayed(connectRunnable, 800L);
			}
			// When the session is up but this channel is not, the channel is started right away,
			// with mode 1 if an auth token flag is stored and 0 otherwise.
			if ((camera.TK_isSessionConnected()) && (!camera.TK_isChannelConnected(channelIndex))) {
				String saveKey1 = devUid + "_auth_token";
				boolean isAuthToken = (Boolean) SharedPrefs.get(this, saveKey1, Boolean.FALSE);
				LogUtils.E(TAG, "添加方式-1, isAuthToken = " + isAuthToken + ", key = " + saveKey1);
				camera.TK_start(channelIndex, isAuthToken ? 1 : 0);
			}

			initAudioFormat();
			Log.i(TAG, "---onCreate getVideoMode---");
			camera.requestVideoMode(channelIndex);

			// Time zone, audio format and OTA support are requested at each initArguments call.
			// Only checkOtaSupport's reply (32779) leads to more requests.
			syncTimeZone();

			checkOtaSupport();
		}

		channelName = selectedChannel.getName();
		setupPortraitLayout();

		hasStoragePermission = checkStoragePermission(this);
	}

	/**
	 * Must run before any method that uses the view fields. It inflates the layout, looks up each
	 * view, wires every control to clickListener, attaches the monitor, and then applies the
	 * portrait sizes.
	 */
	private void setupPortraitLayout() {
		DebugLog.log(TAG, "==== setupViewInPortraitLayout run ==== type = " + deviceInfo.deviceType);

		setContentView(R.layout.dvr_live_view_acty);

		qualitySwitchLayout = ((RelativeLayout) findViewById(R.id.layout_switch_quality));
		otaLayout = ((RelativeLayout) findViewById(R.id.layout_ota));
		layoutUpdateOTA = ((LinearLayout) findViewById(R.id.layout_update_ota));
		channelPanelA = ((RelativeLayout) findViewById(R.id.relayoutContainler));
		speakerLayout = ((RelativeLayout) findViewById(R.id.speakerLayout));
		layoutCameraInfo = ((RelativeLayout) findViewById(R.id.layoutCameraInfo));

		titleBarLayout = ((RelativeLayout) findViewById(R.id.layoutTitleBar));
		toolbarLayout = ((RelativeLayout) findViewById(R.id.toolbarLayout));
		layout_ptz = ((RelativeLayout) findViewById(R.id.layout_ptz));
		layout_ptz.setVisibility(View.GONE);

		channelNameView = ((TextView) findViewById(R.id.tvTitle));
		channelNameView.setText(channelName);
		channelNameView.setOnClickListener(clickListener);

		layoutUpdateOTA.setOnClickListener(clickListener);

		bar_right_imgBtn = ((ImageButton) findViewById(R.id.bar_right_imgBtn));
		bar_right_imgBtn
				.setBackgroundResource(R.drawable.btn_live_channel_switch);
		bar_right_imgBtn.setVisibility(View.VISIBLE);
		bar_right_imgBtn.setOnClickListener(channelPopupClickListener);

		// Channel switching is enabled only while the channel is one chosen for display.
		if (selectedChannel.selected) {
			bar_right_imgBtn.setEnabled(true);
		} else {
			bar_right_imgBtn.setEnabled(false);
		}

		loadingLayout = ((RelativeLayout) findViewById(R.id.layout_loading));
		loadingLabel = ((TextView) findViewById(R.id.tv_loading));
		iv_loading = ((ImageView) findViewById(R.id.iv_loading));

		loadingAnimation = AnimationHelper.setupConnectingAnimation(this, iv_loading);

		disconnectOverlay = ((RelativeLayout) findViewById(R.id.rl_online));
		firstImage = ((ImageView) findViewById(R.id.item_first_image));
		backgroundImage = ((ImageView) findViewById(R.id.item_bg_image));
		coverView = ((ImageView) findViewById(R.id.play_img));

		// The overlay starts hidden when an automatic start is pending, and visible otherwise
		// until a tap or case 2 starts the stream.
		if (NewMultiViewActivity.isLiveViewPending) {
			disconnectOverlay.setVisibility(View.GONE);
		} else {
			disconnectOverlay.setVisibility(View.VISIBLE);
		}

		loadingProgressBar = ((ProgressBar) findViewById(R.id.s_progressBar));
		loadingProgress = ((ProgressBar) findViewById(R.id.recodingprogressBar));

		// Buttons with snake_case ids belong to the full-screen toolbar, the others to the portrait layout
		soundButton = ((ImageButton) findViewById(R.id.btn_sound));
		portraitSoundButton = ((ImageButton) findViewById(R.id.btnSound));
		landscapeCallButton = ((ImageButton) findViewById(R.id.btn_speaker));
		callButton = ((ImageButton) findViewById(R.id.btnSpeaker));
		landRecordButton = ((ImageButton) findViewById(R.id.button_recording));
		recordButton = ((ImageButton) findViewById(R.id.buttonRecording));
		landscapeSnapshotButton = ((ImageButton) findViewById(R.id.button_snapshot));
		portraitSnapshotButton = ((ImageButton) findViewById(R.id.buttonSnapshot));
		qvgaButton = ((ImageButton) findViewById(R.id.button_QVGA));
		portraitQvgaButton = ((ImageButton) findViewById(R.id.buttonQVGA));
		fullScreenButton = ((ImageButton) findViewById(R.id.btnFullScreen));
		eventListButton = ((ImageButton) findViewById(R.id.btn_eventlist));

		landscapeVerticalButton = ((ImageButton) findViewById(R.id.button_vertical));
		portraitVerticalButton = ((ImageButton) findViewById(R.id.buttonVertical));

		landscapeHorizontalButton = ((ImageButton) findViewById(R.id.button_horizontal));
		horizontalToggleButton = ((ImageButton) findViewById(R.id.buttonHorizontal));
		landscapeBottomBar = ((LinearLayout) findViewById(R.id.null_layout));
		videoQualityLayout = ((LinearLayout) findViewById(R.id.videoQualityLayout));

		recordingLayout = ((LinearLayout) findViewById(R.id.layoutRecording));

		highQualityButton = ((Button) findViewById(R.id.btnMAX));
		midQualityButton = ((Button) findViewById(R.id.btnMID));
		lowQualityButton = ((Button) findViewById(R.id.btnMIN));

		tipText = ((TextView) findViewById(R.id.recording_tip));
		fpsLabel = ((TextView) findViewById(R.id.tvRecording));
		connectionStatusButton = ((Button) findViewById(R.id.btn_ConnectionStatus));
		// Brought to the front so the status button stays tappable above the video and overlay.
		connectionStatusButton.bringToFront();

		lowerStatusText = ((TextView) findViewById(R.id.txtResolution));
		frameLabel = ((TextView) findViewById(R.id.txtResolution1));

		cameraInfoPanel = ((LinearLayout) findViewById(R.id.pnlCameraInfo));
		cameraInfoPanel.setVisibility(View.GONE);

		txtShowFPS = ((TextView) findViewById(R.id.txtShowFPS));
		txtShowBPS = ((TextView) findViewById(R.id.txtShowBPS));
		txtOnlineNum = ((TextView) findViewById(R.id.txtShowOnlineNumber));
		txtShowSID = ((TextView) findViewById(R.id.txtShowSID));
		txtShowCMD = ((TextView) findViewById(R.id.txtShowCMD));
		txtShowFrameRatio = ((TextView) findViewById(R.id.txtShowFrameRatio));
		txtFrameCountSlash = ((TextView) findViewById(R.id.txtFrameCountSlash));
		connectionInfoText = ((TextView) findViewById(R.id.txtConnectionMode));
		codecText = ((TextView) findViewById(R.id.txtCodec));
		lowerStatusText = ((TextView) findViewById(R.id.txtResolution));
		frameRateText = ((TextView) findViewById(R.id.txtFrameRate));
		bitRateText = ((TextView) findViewById(R.id.txtBitRate));
		onlineNumberText = ((TextView) findViewById(R.id.txtOnlineNumber));
		sidText = ((TextView) findViewById(R.id.txtSID));
		cmdText = ((TextView) findViewById(R.id.txtCMD));
		frameCountText = ((TextView) findViewById(R.id.txtFrameCount));
		incompleteFrameCountText = ((TextView) findViewById(R.id.txtIncompleteFrameCount));

		connectionInfoText.setText("");

		soundButton.setOnClickListener(clickListener);
		portraitSoundButton.setOnClickListener(clickListener);
		landscapeCallButton.setOnClickListener(clickListener);
		callButton.setOnClickListener(clickListener);
		landRecordButton.setOnClickListener(clickListener);
		recordButton.setOnClickListener(clickListener);
		landscapeSnapshotButton.setOnClickListener(clickListener);
		portraitSnapshotButton.setOnClickListener(clickListener);
		qvgaButton.setOnClickListener(clickListener);
		portraitQvgaButton.setOnClickListener(clickListener);
		fullScreenButton.setOnClickListener(clickListener);
		eventListButton.setOnClickListener(clickListener);
		landscapeVerticalButton.setOnClickListener(clickListener);
		portraitVerticalButton.setOnClickListener(clickListener);
		landscapeHorizontalButton.setOnClickListener(clickListener);
		horizontalToggleButton.setOnClickListener(clickListener);

		highQualityButton.setOnClickListener(clickListener);
		midQualityButton.setOnClickListener(clickListener);
		lowQualityButton.setOnClickListener(clickListener);
		channelNameView.setOnClickListener(clickListener);
		disconnectOverlay.setOnClickListener(clickListener);

		mConnReconCount = 0;

		videoMonitor = ((VideoMonitor) findViewById(R.id.mVideoMonitor));
		videoMonitor.TK_setMonitorListener(monitorListener);
		// The monitor is attached here at once, before any session state arrives.
		videoMonitor.TK_attachCamera(camera, channelIndex);

		setupPortraitLayout2();
	}

	/**
	 * Called at the end of both layout methods to apply the shared state to the new layout. It
	 * covers bar visibility, recording visuals, talk, connection colour, sound and quality
	 * highlight.
	 */
	private void refreshViewState() {

		hideProgressBar();

		if (isFullScreen) {
			fullScreenButton.setVisibility(View.GONE);
			toolbarLayout.setVisibility(View.VISIBLE);
			titleBarLayout.setVisibility(View.VISIBLE);

			if (isRecording) {
				recordingLayout.setVisibility(View.VISIBLE);
				landRecordButton.setBackgroundResource(R.drawable.btn_lv_record_stop);
				landscapeSnapshotButton.setEnabled(false);
				qvgaButton.setEnabled(false);
			}
		} else {
			fullScreenButton.setVisibility(View.VISIBLE);
			toolbarLayout.setVisibility(View.GONE);
			titleBarLayout.setVisibility(View.VISIBLE);

			if (isRecording) {
				recordingLayout.setVisibility(View.VISIBLE);
				recordButton.setBackgroundResource(R.drawable.btn_lv_record_stop);
				portraitSnapshotButton.setEnabled(false);
				portraitQvgaButton.setEnabled(false);
			}
		}

		// Talk is restarted only when callOn is set and talking is not, so a layout change does
		// not start it twice.
		if (callOn && !talking) {
			if (camera != null) {
				camera.TK_startSoundToDevice(channelIndex);
				callButton
						.setBackgroundResource(R.drawable.btn_lv_talking_h);
				landscapeCallButton.setBackgroundResource(R.drawable.btn_lv_talking_s_h);
			}
		} else {
			loadingProgress.setVisibility(View.GONE);
			callButton.setBackgroundResource(R.drawable.btn_call_on_switch);
			landscapeCallButton.setBackgroundResource(R.drawable.btn_land_call_on_switch);
		}

		// Until the monitor reports ready, the portrait controls are disabled on every layout
		// change.
		if (!isHwCheckEnabled) {
			recordButton.setEnabled(false);
			portraitSoundButton.setEnabled(false);
			callButton.setEnabled(false);
			portraitSnapshotButton.setEnabled(false);
			portraitQvgaButton.setEnabled(false);
			fullScreenButton.setEnabled(false);
			eventListButton.setEnabled(false);
			portraitVerticalButton.setEnabled(false);
			horizontalToggleButton.setEnabled(false);
		}

		if (connectionStatusButton != null) {
			if (getText(R.string.connstus_connecting).toString()
					.equals(connStatus)) {
				connectionStatusButton
						.setBackgroundResource(R.drawable.btn_corners_connecting);

			} else if (getText(R.string.connstus_connected).toString()
					.equals(connStatus)) {
				connectionStatusButton
						.setBackgroundResource(R.drawable.btn_corners_online);

			} else if (getText(R.string.connstus_wrong_password).toString()
					.equals(connStatus)) {
				connectionStatusButton
						.setBackgroundResource(R.drawable.btn_corners_wrongpw);
			} else {
				connectionStatusButton
						.setBackgroundResource(R.drawable.btn_corners_wrongpw);
			}

		}

		connectionStatusButton.setText(connStatus);

		if (this.soundOn && this.camera != null) {
			this.setPhoneSoundEnabled(this.camera, this.channelIndex, this.soundOn);
		}

		if (displayMode != -1) {
			highlightQualityButtons(displayMode);
		}

		updateButtonsEnabled();
	}

	private void showVideoQualityLayout() {

		videoQualityLayout.setVisibility(View.VISIBLE);
	}

	private static boolean isExternalStorageMounted() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Saves the audio state on the camera before finishing. Sound has priority: soundOn gives 1,
	 * callOn alone gives 2, neither gives 0. The keyCode argument is not read.
	 */
	private void handleBackKey(int keyCode) {

		DebugLog.log(TAG, "==== onKeyDown KEYCODE_BACK myCamera = " + camera);
		hideProgressBar();

		if (camera != null) {
			camera.isInLive = false;
			if (soundOn) {
				camera.audioMode = 1;
			} else if (callOn) {
				camera.audioMode = 2;
			} else {
				camera.audioMode = 0;
			}
		}

		setResult(RESULT_OK);
		finish();
	}

	/**
	 * The cancel helpers all remove their runnable from handler. Callers use them before each
	 * postDelayed, so at most one copy of each runnable waits.
	 */
	private void cancelLiveTimeoutRun() {
		if (liveTimeoutRunnable != null) {
			handler.removeCallbacks(liveTimeoutRunnable);
		}
	}

	private void cancelDelayRun() {
		if (hideStatusRunnable != null) {
			DebugLog.log(TAG, "==== reMoveDelayRun ====");
			handler.removeCallbacks(hideStatusRunnable);
		}
	}

	private void cancelDelayRun30Min() {
		if (watchTimeoutRunnable != null) {
			DebugLog.log(TAG, "==== reMoveDelayRun30Min ====");
			handler.removeCallbacks(watchTimeoutRunnable);
		}
	}

	private void cancelConnectDelayRun() {
		if (connectRunnable != null) {
			DebugLog.log(TAG, "==== reMoveDelayRunConnect ====");
			handler.removeCallbacks(connectRunnable);
		}
	}

	/**
	 * This one cancels a future with interruption and sets the field to null, so calling it twice
	 * does no harm.
	 */
	private void cancelDialogDelayRun() {
		if (dialogDelayFuture != null) {
			DebugLog.log(TAG, "==== reMoveDelayRunDlg ====");
			dialogDelayFuture.cancel(true);
			dialogDelayFuture = null;
		}

	}

	private void cancelIframeDelayRun() {
		if (iframeTimeoutRunnable != null) {
			DebugLog.log(TAG, "==== reMoveDelayRunIframe ====");
			handler.removeCallbacks(iframeTimeoutRunnable);
		}
	}

	private void cancelQvgaDelayRun() {
		if (hideQvgaRunnable != null) {
			DebugLog.log(TAG, "==== reMoveDelayRunQVGA ====");
			handler.removeCallbacks(hideQvgaRunnable);
		}
	}

	private void cancelStartListenDelayRun() {
		if (startListenRunnable != null) {

			DebugLog.log(TAG, "==== delayRunStartListen ====");
			handler.removeCallbacks(startListenRunnable);
		}
	}

	/**
	 * The spinner is hidden only when it is visible and the hardware check is enabled. Before
	 * monitorIsReady, calls from receiveIOCtrlData and resetViewsOnDisconnect leave it showing.
	 */
	private void hideProgressBar() {
		DebugLog.log(TAG, "==== reMoveprogress ====");
		if (loadingProgressBar != null && loadingProgressBar.getVisibility() == View.VISIBLE && isHwCheckEnabled) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					loadingProgressBar.setVisibility(View.GONE);
				}
			});
		}
	}

    private ImageButton fullScreenButton;
    private ImageButton eventListButton;
    private ImageButton landscapeHorizontalButton;

    private boolean modeFlag = false;

/**
 * 设置视频监控界面的尺寸和显示方向。
 * 在需要调整视频监控视图大小时，可以调用此方法。
 */
private void rescaleMonitor(){
    // 检查视频高度和宽度是否有效
    if (videoHeight == 0 || videoWidth == 0){
        // Nothing is resized until both a video height and a video width are known. A zero in
        // either leaves the current layout and orientation unchanged.
        return ;
    }
    int screenWidth, screenHeight; // 定义变量来存储屏幕宽度和高度
    WindowManager wm = getWindowManager();
    Display display = wm.getDefaultDisplay();
    Point size = new Point();
    display.getSize(size); // 获取屏幕尺寸
    screenWidth = size.x; // 设置屏幕宽度
    screenHeight = size.y; // 设置屏幕高度

    // 如果视频监控视图或通道面板为空，则直接返回
    if (videoMonitor == null || channelPanelA == null){
        return;
    }
    // Worked cases: a 1080×2340 screen is portrait and nothing is resized. A 2340×1080 screen with
    // a MATCH_PARENT width (-1) fails -1 > 2340, so it becomes LANDSCAPE_ROW_MAJOR and is set to
    // 2340×1080. COL_MAJOR needs an explicit width larger than the screen.
    LogUtils.I(TAG, "reScaleMonitor screenWidth = " + screenWidth + " screenHeight = " + screenHeight);
    // 根据屏幕尺寸调整视频监控视图的方向和大小
    if(screenHeight >= screenWidth) {
        orientation = Orientation.PORTRAIT; // 如果屏幕高度大于或等于宽度，则为竖屏方向
    } else if (videoMonitor.getLayoutParams().width > screenWidth) {
        orientation = Orientation.LANDSCAPE_COL_MAJOR; // 如果视频监控宽度大于屏幕宽度，则为横屏（列主方向）
        videoMonitor.getLayoutParams().width = screenWidth;
        videoMonitor.getLayoutParams().height = screenHeight;
    } else {
        orientation = Orientation.LANDSCAPE_ROW_MAJOR; // 否则为横屏（行主方向）
        videoMonitor.getLayoutParams().width = screenWidth;
        videoMonitor.getLayoutParams().height = screenHeight;
    }


    final int monitorHeight = videoMonitor.getLayoutParams().height; // 视频监控视图的高度
    final int monitorWidth = videoMonitor.getLayoutParams().width; // 视频监控视图的宽度

    // The changed params are applied only while the configuration is landscape. The portrait
    // branch above changes nothing to apply.
    runOnUiThread(new Runnable() {
        @Override
        public void run() {
            // 如果当前是横屏方向，则更新视频监控视图的布局参数
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                videoMonitor.setLayoutParams(videoMonitor.getLayoutParams());
            }
        }
    });
}


    /**
     * 监测OTA升级参数
     */
    private void checkOtaSupport() {
        // The reply comes back as 32779. It leads to the device-info request only when the first
        // byte is 1.
        if (camera != null) {
            LogUtils.E(TAG,"发送是否支持OTA cmd");
            camera.queryOtaSupport();
        }
    }

    /**
     * Asks the device for its info once it reports OTA support (32779). The reply (32790) carries
     * the model, name, vendor and version that fetchOtaInfo looks up on the server.
     */
    private void checkOtaUpdate() {
        if (camera != null) {
            camera.requestDeviceInfo();
        }
    }


    /**
     * 设置时区
     */
    private void syncTimeZone() {
        TimeZone defaultTimeZone = TimeZone.getDefault();
        // The offset in effect now is used, so DST savings count only while DST applies. For
        // example, a raw offset of -18000000 ms with 3600000 ms savings gives -14400000 ms in
        // summer, which is sent as -14400 s. A zone without DST adds 0.
        int zoneOffset = defaultTimeZone.getOffset(System.currentTimeMillis());
        // getOffset returns milliseconds. The camera takes seconds, so the
        // value is divided by 1000.
        sendTimeZoneOffset(zoneOffset / 1000);// 单位秒
        LogUtils.I(TAG, "zoneOffset = " + zoneOffset);
    }

    /**
     * 发送时区偏移
     */
    private void sendTimeZoneOffset(int zoneOff) {
        if (camera != null){
            camera.setTimeZone(zoneOff);//单位 second
        }
    }

    /**
     * 刷新质量图标样式
     */
    private void highlightQualityButtons(int quality) {
            // Quality 1 highlights highQualityButton, 3 highlights midQualityButton, and 5 or any
            // other value highlights lowQualityButton.
            switch (quality){
                case 1:
                    //超清
                    midQualityButton.setTextColor(getResources().getColor(R.color.white));
                    lowQualityButton.setTextColor(getResources().getColor(R.color.white));
                    highQualityButton.setTextColor(getResources().getColor(R.color.color_custom_content_text_highlight));
                    break;
                case 3:
                    //高清
                    midQualityButton.setTextColor(getResources().getColor(R.color.color_custom_content_text_highlight));
                    lowQualityButton.setTextColor(getResources().getColor(R.color.white));
                    highQualityButton.setTextColor(getResources().getColor(R.color.white));
                    break;
                case 5:
                    //普清
                    midQualityButton.setTextColor(getResources().getColor(R.color.white));
                    lowQualityButton.setTextColor(getResources().getColor(R.color.color_custom_content_text_highlight));
                    highQualityButton.setTextColor(getResources().getColor(R.color.white));
                    break;

                    default:
                    //普清
                    midQualityButton.setTextColor(getResources().getColor(R.color.white));
                    lowQualityButton.setTextColor(getResources().getColor(R.color.color_custom_content_text_highlight));
                    highQualityButton.setTextColor(getResources().getColor(R.color.white));
                    break;
            }
    }

    /**
     * 新增质量文本
     */
    private void setQualityText(TextView qualityText) {
        if (qualityText==null){
            return;
        }else {
            // Uses the same mapping as highlightQualityButtons: 1 high, 3 medium, and 5 or any
            // other value low.
            switch (displayMode){
                case 1:
                    //超清
                    qualityText.setText(R.string.txt_high);
                    break;
                case 3:
                    //高清
                    qualityText.setText(R.string.txt_medium);
                    break;
                case 5:
                    //普清
                    qualityText.setText(R.string.txt_low);
                    break;

                default:
                    //普清
                    qualityText.setText(R.string.txt_low);
                    break;

            }

        }
    }


    /**
     * Only the landscape flip buttons follow buttonsEnabled here. The portrait ones are set by
     * case 10 and enableLiveControls.
     */
    private void updateButtonsEnabled() {
        if (landscapeVerticalButton != null){
            if (buttonsEnabled){
                landscapeVerticalButton.setEnabled(true);
            }else {
                landscapeVerticalButton.setEnabled(false);
            }
        }
        if (landscapeHorizontalButton != null){
            if (buttonsEnabled){
                landscapeHorizontalButton.setEnabled(true);
            }else {
                landscapeHorizontalButton.setEnabled(false);
            }
        }
        Log.e(TAG, "设置Enable-4："+buttonsEnabled);
    }

    /**
     * Full-screen layout: the channel panel and monitor fill the screen, the bottom bar is 36 dp
     * and centred, the recording panel stands on the right, and the OTA and quality notices move
     * to the top of the parent.
     */
    private void setupLandscapeLayout(){
        Log.d(TAG, "---setupViewInLandscapeLayout---");

        isFullScreen = true;
        // 创建LayoutParams实例并设置其宽度和高度为MATCH_PARENT
        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.MATCH_PARENT);
        // 将新的布局参数应用到channelPanelA视图上
        channelPanelA.setLayoutParams(layoutParams);
        // Set to true to match refreshViewState, which shows both bars in full screen. The first
        // tap on the monitor then hides them.
        isToolbarShown = true;
        RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams1.addRule(RelativeLayout.CENTER_VERTICAL);
        videoMonitor.setLayoutParams(layoutParams1);

        // 下面工具栏
        RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                dpToPx(DvrLiveViewNewActivity.this, 36));
        lParams.addRule(RelativeLayout.CENTER_VERTICAL);
        landscapeBottomBar.setLayoutParams(lParams);

        RelativeLayout.LayoutParams lPanelBParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        lPanelBParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        recordingLayout.setOrientation(LinearLayout.VERTICAL);
        recordingLayout.setLayoutParams(lPanelBParams);

        // titleBarLayout 固定高度并置于最前
        int tabHeight =  dpToPx(DvrLiveViewNewActivity.this,36);
        ConstraintLayout.LayoutParams layoutLoadingParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, tabHeight);

        titleBarLayout.setLayoutParams(layoutLoadingParams);
        // In landscape, titleBarLayout is pinned to a 36 dp strip and drawn above the full-screen
        // panel.
        titleBarLayout.bringToFront();


        // 获取otaLayout视图的当前布局参数
        ConstraintLayout.LayoutParams lpAuto = (ConstraintLayout.LayoutParams) otaLayout.getLayoutParams();
        // 取消 topToBottom 约束，改为 topToTop 约束到父布局
        lpAuto.topToBottom = ConstraintLayout.LayoutParams.UNSET;
        lpAuto.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        // 将新的布局参数应用到otaLayout视图
        otaLayout.setLayoutParams(lpAuto);
        // 将otaLayout视图移到前台，确保它在其他视图之上
        otaLayout.bringToFront();

        ConstraintLayout.LayoutParams lpQuality = (ConstraintLayout.LayoutParams) qualitySwitchLayout.getLayoutParams();
        // 取消 topToBottom 约束，改为 topToTop 约束到父布局
        lpQuality.topToBottom = ConstraintLayout.LayoutParams.UNSET;
        lpQuality.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        // 将新的布局参数应用到qualitySwitchLayout视图
        qualitySwitchLayout.setLayoutParams(lpQuality);
        // 将qualitySwitchLayout视图移到前台，确保它在其他视图之上
        qualitySwitchLayout.bringToFront();

        rescaleMonitor();
        refreshViewState();

    }



    /**
     * Portrait layout: the video panel and speaker panel each take 40% of the height, the title
     * bar 10%, and the monitor is inset 35 dp at top and bottom. The two notices are anchored
     * below the title bar.
     */
    private void setupPortraitLayout2(){
        Log.d(TAG, "---setupViewInPortraitLayout---");
        isFullScreen = false;

        WindowManager wm = getWindowManager();
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size); // 获取屏幕尺寸
        int screenHeight = size.y; // 设置屏幕高度
        int videoHeight = (screenHeight - toolbarLayout.getHeight() - titleBarLayout.getHeight()) / 2;


        ConstraintLayout.LayoutParams relativeParams = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT, 0);
        relativeParams.topToBottom = R.id.layoutCameraInfo;
        relativeParams.matchConstraintPercentHeight = 0.4f;
        // A height of 0 together with matchConstraintPercentHeight sizes the panel from the
        // constraints instead of a fixed height. It is 0.4f for both this panel and speakerLayout.
        channelPanelA.setLayoutParams(relativeParams);
        channelPanelA.setBackgroundColor(Color.BLACK);

        RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        lParams.addRule(RelativeLayout.CENTER_VERTICAL);
        int tabHeightB =  dpToPx(DvrLiveViewNewActivity.this,35);
        lParams.setMargins(0, tabHeightB, 0, tabHeightB);// 添加上下间距
        videoMonitor.setLayoutParams(lParams);

        // 下面工具栏
        int tabHeight = dpToPx(DvrLiveViewNewActivity.this, 36);
        RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, tabHeight);
        layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        landscapeBottomBar.setLayoutParams(layoutParams2);

        RelativeLayout.LayoutParams lPanelBParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                tabHeight);
        lPanelBParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        recordingLayout.setOrientation(LinearLayout.HORIZONTAL);

        recordingLayout.setLayoutParams(lPanelBParams);

        ConstraintLayout.LayoutParams relativeParams2 = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT, 0);
        relativeParams2.topToBottom = R.id.relayoutContainler;
        relativeParams2.matchConstraintPercentHeight = 0.4f;
        speakerLayout.setLayoutParams(relativeParams2);

        ConstraintLayout.LayoutParams layoutLoadingParams = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT, 0);
        layoutLoadingParams.matchConstraintPercentHeight = 0.1f;
        titleBarLayout.setLayoutParams(layoutLoadingParams);

        // 获取otaLayout视图的当前布局参数
        ConstraintLayout.LayoutParams lpAuto = (ConstraintLayout.LayoutParams) otaLayout.getLayoutParams();
        // 约束到标题栏，取消 topToTop 约束
        lpAuto.topToBottom = R.id.layoutTitleBar;
        // MATCH_PARENT and UNSET both have the value -1, so this clears topToTop, as the comment
        // above says.
        lpAuto.topToTop = ConstraintLayout.LayoutParams.MATCH_PARENT;
        // 将新的布局参数应用到otaLayout视图
        otaLayout.setLayoutParams(lpAuto);

        ConstraintLayout.LayoutParams lpQuality = (ConstraintLayout.LayoutParams) qualitySwitchLayout.getLayoutParams();
        // 约束到标题栏，取消 topToTop 约束
        lpQuality.topToBottom = R.id.layoutTitleBar;
        lpQuality.topToTop = ConstraintLayout.LayoutParams.MATCH_PARENT;
        // 将新的布局参数应用到qualitySwitchLayout视图
        qualitySwitchLayout.setLayoutParams(lpQuality);


        rescaleMonitor();
        refreshViewState();

    }


    /**
     * The first argument is shown as the title and the second as the message.
     */
    private void showMessageDialog(String strTitle, String strMsg) {
        MessageDialog dialog = new MessageDialog(DvrLiveViewNewActivity.this, strTitle, strMsg);
        dialog.show();
    }

    /**
     * The dialog is built once and reused. Later calls show the text from the first call and never
     * open a second copy while one is showing or the activity is finishing.
     */
    private void showDialog(String title, String message, boolean isNeedTag, boolean isNeedOk, int txtColor) {
        if (dialog == null) {
            dialog = new MessageDialog(DvrLiveViewNewActivity.this, title, message, isNeedTag, isNeedOk, txtColor);
        }
        if (!isFinishing() && !dialog.isShowing()) {
            dialog.show();
        }
    }

    private void startUpgrade() {
        // Nothing changes unless upgradeFirmware returns true.
        if (camera.startFirmwareUpgrade(otaFileChecksum, otaUrl, otaFileSize)) {
            otaLayout.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.VISIBLE);
            if (loadingAnimation != null) {
                //開始動畫
                AnimationHelper.startAnimation(loadingAnimation);
            }

            startUpgradeTimer();
            cancelLiveTimeoutRun();
            handler.postDelayed(liveTimeoutRunnable, otaTimeoutMs);
        }
    }

    /**
     * 开启升级计时器
     */
    private void startUpgradeTimer() {
        // The task is added to the shared upgradeTimer every 5000 ms, starting at once. At 100% it
        // stops channel 0, disconnects, marks the controls disconnected and starts the reconnect
        // countdown.
        TimerTask task = new TimerTask() {
            public void run() {
                DvrLiveViewNewActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        // The task runs every 5000 ms from the first run, but this body runs on
                        // the UI thread. It clamps progress at otaProgressLimit (100), so 130 is
                        // treated as 100 and finishes the upgrade.
                        if (otaProgress >= otaProgressLimit) {
                            DvrLiveViewNewActivity.this.otaProgress = otaProgressLimit;
                        }
                        if (otaProgress == otaProgressLimit) {
                            // This cancel() belongs to the TimerTask, so only this task stops.
                            // upgradeTimer stays alive and can take the next task from a later
                            // startUpgradeTimer call.
                            cancel();
                            String txtStatus = getResources().getString(R.string.txt_upgrade_firmware_wait_hint3);
                            // isConnected is cleared so the countdown keeps retrying until case 2
                            // reports a connection again.
                            isConnected = false;
                            loadingLabel.setText(txtStatus);
                            startCountdown();
                            if (camera != null){
                                LogUtils.I(TAG,"--断线--");
                                camera.TK_stop(0);
                                camera.TK_disconnect();
                                resetViewsOnDisconnect();
                                connStatus = getText(R.string.connstus_disconnect).toString();
                                if (connectionStatusButton!=null){
                                    connectionStatusButton.setText(connStatus);
                                    connectionStatusButton.setBackgroundResource(R.drawable.btn_corners_wrongpw);
                                }
                                updateLiveBackground(connStatus);
                            }

                        }else {
                            // Below the limit the label shows the formatted progress with "%"
                            // appended. For example, otaProgress 42 gives the hint text with 42
                            // followed by "%".
                            String txt = String.format(getResources().getString(R.string.txt_upgrade_firmware_ing2), otaProgress);
                            loadingLabel.setText(txt + "%");
                        }
                    }
                });
                LogUtils.I(TAG, "执行定时任务, mProgress = " + otaProgress);
            }
        };
        if (upgradeTimer == null) {
            upgradeTimer = new Timer();
        }

        upgradeTimer.scheduleAtFixedRate(task, 0L, 5000L);
    }


    /**
     * 版本对比
     */
    private void compareVersion() {
        // Compares only the first run of digits in the server version with currentVersion. After
        // an upgrade, equal values give the success dialog and a higher server value gives the
        // failure toast. Before an upgrade, current 104 against "v105" gives 105 and shows the
        // upgrade panel.
        int mCurrent = currentVersion;
        // 新版本未知或不含数字时按 0 处理
        String newVersionDigits = TextUtils.isEmpty(otaVersion) ? "" : extractVersionNumber(otaVersion);
        int mNew = TextUtils.isEmpty(newVersionDigits) ? 0 : Integer.valueOf(newVersionDigits);
        LogUtils.I(TAG, "mCurrent = " + mCurrent + ", mNew = " + mNew);
        if (otaProgress == otaProgressLimit) {
            //更新成功
            if (mCurrent == mNew) {
                loadingLayout.setVisibility(View.GONE);
                if (loadingAnimation != null) {
                    //停止動畫
                    AnimationHelper.stopAnimation(loadingAnimation);
                }

                showDialog(getString(R.string.ota_update_success),
                        getString(R.string.ok), true, false,
                        getResources().getColor(R.color.black));
            } else if (mCurrent < mNew) {
                //升级失败
                Toast.makeText(DvrLiveViewNewActivity.this, getResources().getString(R.string.txt_upgrade_firmware_faile), Toast.LENGTH_SHORT).show();
            }
        } else {
            if (currentVersion == 0) {
                LogUtils.E(TAG, "versionCompare 未获取到当前版本");
                return;
            }
            if (TextUtils.isEmpty(otaVersion)) {
                LogUtils.E(TAG, "versionCompare 未获取到新版本");

                return;
            }
            if (mCurrent >= mNew) {
                LogUtils.E(TAG, "versionCompare 当前版本大于或等于最新版本");

                return;
            } else {
                otaLayout.setVisibility(View.VISIBLE);
                LogUtils.I(TAG,"可以升级固件");
            }
        }
    }

    /**
     * All UI changes run on the UI thread. stopRecording is called before isRecording is cleared,
     * so an active recording is still stopped and saved. Every control is disabled;
     * enableLiveControls turns them back on only the first time it runs.
     */
    public void resetViewsOnDisconnect() {
        // 在此处重置 UI 控件的状态，并显示“未连接”的遮罩
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                //需要重置状态变量初始值
                if (talking){
                    NewMultiViewActivity.isLiveViewPending = false;
                    talking = false;
                }
                hideProgressBar();
                loadingProgress.setVisibility(View.GONE);
                soundButton.setBackgroundResource(R.drawable.btn_land_sound_switch);
                landscapeCallButton.setBackgroundResource(R.drawable.btn_land_call_on_switch);
                landscapeSnapshotButton.setBackgroundResource(R.drawable.btn_land_snapshot_off_switch);
                qvgaButton.setBackgroundResource(R.drawable.btn_land_qvga_switch);
                landscapeVerticalButton.setBackgroundResource(R.drawable.btn_land_vertical_switch);
                landscapeHorizontalButton.setBackgroundResource(R.drawable.btn_land_horizontal_switch);

                portraitSoundButton.setBackgroundResource(R.drawable.btn_tb_sound_switch);
                callButton.setBackgroundResource(R.drawable.btn_call_on_switch);
                portraitSnapshotButton.setBackgroundResource(R.drawable.btn_snapshot_off_switch);
                portraitQvgaButton.setBackgroundResource(R.drawable.btn_qvga_switch);
                portraitVerticalButton.setBackgroundResource(R.drawable.btn_vertical_switch);
                horizontalToggleButton.setBackgroundResource(R.drawable.btn_horizontal_switch);

                stopRecording();

                recordButton.setEnabled(false);
                landRecordButton.setEnabled(false);
                soundButton.setEnabled(false);
                portraitSoundButton.setEnabled(false);
                landscapeCallButton.setEnabled(false);
                callButton.setEnabled(false);
                portraitSnapshotButton.setEnabled(false);
                landscapeSnapshotButton.setEnabled(false);
                portraitQvgaButton.setEnabled(false);
                qvgaButton.setEnabled(false);
                fullScreenButton.setEnabled(false);
                eventListButton.setEnabled(false);
                landscapeVerticalButton.setEnabled(false);
                portraitVerticalButton.setEnabled(false);
                landscapeHorizontalButton.setEnabled(false);
                horizontalToggleButton.setEnabled(false);

                soundOn = false;
                callOn = false;
                isRecording = false;
                qvgaOn = false;
                modeFlag = false;

                disconnectOverlay.setVisibility(View.VISIBLE);

            }
        });
    }
    /**
     * Returns the first run of digits, or "" when there is none. "v1.2.3" gives "1", and "abc"
     * gives "".
     */
    public String extractVersionNumber(String input) {
        // 匹配数字的正则表达式
        Pattern pattern = Pattern.compile("\\d+");
        Matcher matcher = pattern.matcher(input);

        // 如果找到匹配，返回匹配的字符串
        if (matcher.find()) {
            return matcher.group(0);
        }else{
            return "";
        }

    }

	private ImageView backgroundImage;//背景底图

	/**
	 * Acts only once, guarded by isHwCheckEnabled. It hides the overlay, enables the controls, and
	 * asks the camera for stream quality (reply 803) and channel info.
	 */
	public void enableLiveControls() {
		if (!isHwCheckEnabled) {
			isHwCheckEnabled = true;
			if (!NewMultiViewActivity.isCodecUnavailable) {
				hwCheckCount = 0;
			}

			NewMultiViewActivity.isLiveViewPending = false;
			cancelIframeDelayRun();
			hideProgressBar();

			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// 界面按钮赋值、背景图处理、各按钮是否可用

					disconnectOverlay.setVisibility(View.GONE);

					recordButton.setEnabled(true);
					landRecordButton.setEnabled(true);

					portraitSoundButton.setEnabled(true);
					soundButton.setEnabled(true);

					callButton.setEnabled(true);
					landscapeCallButton.setEnabled(true);

					portraitSnapshotButton.setEnabled(true);
					portraitQvgaButton.setEnabled(true);
					landscapeSnapshotButton.setEnabled(true);
					qvgaButton.setEnabled(true);
					fullScreenButton.setEnabled(true);
					eventListButton.setEnabled(true);


					if (buttonsEnabled) {
						portraitVerticalButton.setEnabled(true);
						horizontalToggleButton.setEnabled(true);
					} else {
						portraitVerticalButton.setEnabled(false);
						horizontalToggleButton.setEnabled(false);
					}

					Log.i(TAG, "设置Enable-1：" + buttonsEnabled);
				}
			});

			camera.requestStreamQuality(channelIndex);
			camera.requestChannelInfo(channelIndex);
		}
	}

	/**
	 * 点击 popupWindow 切换通道后
	 *
	 * @param position
	 */
	@Override
	public void onChannelSelected(int position) {
		// The old channel's stream and audio are stopped before channelIndex changes, because
		// those calls use the current index. The 500 ms sleep blocks the UI thread between stop
		// and restart.
		if (videoMonitor != null) {
			videoMonitor.TK_deattachCamera();
		}
		//打开灰色背板，隐藏视频画面
		camera.TK_stopShow(channelIndex);

		camera.TK_stopSoundToPhone(channelIndex);
		camera.TK_stopSoundToDevice(channelIndex);

		resetViewsOnDisconnect();
		disconnectOverlay.setVisibility(View.VISIBLE);
		firstImage.setVisibility(View.GONE);
		coverView.setVisibility(View.GONE);
		backgroundImage.setVisibility(View.VISIBLE);

		try {
			Thread.sleep(500);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}

		System.out.println("OnSpinStreamItemSelected: " + position);
		// The adapter position is used directly as the channel number. If no list entry has that
		// number, the title and selectedChannel keep the old channel.
		channelIndex = position;

		for (int i = 0; i < channelList.size(); i++) {
			if (channelIndex == channelList.get(i).channel) {
				Log.i(TAG, "[btnChangeCh]-mSelectedChannel = " + channelIndex);
				selectedChannel = channelList.get(i);
				channelName = selectedChannel.getName();
				channelNameView.setText(channelName);
				break;
			}
		}

		// The new channel is started if needed, using the same auth-token preference as
		// initArguments.
		if (!camera.TK_isChannelConnected(channelIndex)) {
			String key = devUid + "_auth_token";
			boolean isAuthToken = ((Boolean) SharedPrefs.get(this, key, Boolean.FALSE)).booleanValue();
			LogUtils.E(TAG, "添加方式-1, isAuthToken = " + isAuthToken + ", key = " + key);
			camera.TK_start(channelIndex, isAuthToken ? 1 : 0);
		}

		if (soundOn) {
			setPhoneSoundEnabled(camera, channelIndex, soundOn);
		}

		// Queued with delay 0, so the stream restarts after this method and the popup teardown.
		// isLiveViewPending is set first and the current orientation's layout is applied again.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				NewMultiViewActivity.isLiveViewPending = true;
				Log.i(TAG, "[btnChangeCh]-isAutoRunLive = " + NewMultiViewActivity.isLiveViewPending);

				camera.TK_startShow(channelIndex, true, NewMultiViewActivity.isCodecUnavailable, false);
				videoMonitor.TK_attachCamera(camera, channelIndex);
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					setupLandscapeLayout();
				} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					setupPortraitLayout2();
				}

			}
		}, 0);

		updateLiveBackground(connStatus);

		if (channelPopup != null && channelPopup.isShowing()) {
			channelPopup.dismiss();
			channelPopup = null;
			channelAdapter = null;
			channelLayoutManager = null;
		}
	}


	/**
	 * now 背景显示图 模式
	 *
	 * @param text
	 */
	public void updateLiveBackground(String text) {

		// Chooses the cover by connection text. Connecting shows the spinner. Connected shows the
		// saved channel thumbnail or the plain background. Wrong password shows the unknown icon.
		// Any other text shows the refresh icon.
		Log.i(TAG, "--- setLiveBgUI --- mConnStatus = " + text);

		if (text == null) {
			return;
		}

		if (getText(R.string.connstus_connecting).toString().equals(text)) {
			loadingProgressBar.setVisibility(View.VISIBLE);
			disconnectOverlay.setVisibility(View.VISIBLE); // 背景图
			coverView.setVisibility(View.GONE);    // 锁、刷新
			Log.e(TAG, "---progressBar show 1---");
		} else if (getText(R.string.connstus_connected).toString().equals(text)) {
			eventListButton.setEnabled(true);
			disconnectOverlay.setVisibility(View.VISIBLE);
			loadingProgressBar.setVisibility(View.GONE);
			coverView.setVisibility(View.GONE);

			// The thumbnail folder uses a 1-based channel number, so channelIndex 0 reads from the
			// CH1 folder. deviceInfo.hasSnapshot records whether a bitmap could be decoded.
			String fn = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Thumbnail" + "/" + deviceInfo.uid + "/CH" + (channelIndex + 1) + "/Snapshot/Snapshot.png";
			File file = new File(fn);
			if (file.exists()) {
				Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
				if (bitmap != null) {
					deviceInfo.hasSnapshot = true;
					firstImage.setImageBitmap(bitmap);
					firstImage.setVisibility(View.VISIBLE);
					backgroundImage.setVisibility(View.GONE);

					Log.i(TAG, "==== imageView.setImageBitmap(bitmap); ====");
				} else {
					deviceInfo.hasSnapshot = false;
					firstImage.setVisibility(View.GONE);
					backgroundImage.setVisibility(View.VISIBLE);
					Log.i(TAG, "==== imageView.setImageBitmap null; ====");
				}
			} else {
				deviceInfo.hasSnapshot = false;
				firstImage.setVisibility(View.GONE);
				coverView.setVisibility(View.GONE);
				backgroundImage.setVisibility(View.VISIBLE);
				Log.i(TAG, "==== imageView.setImageBitmap not exist ====");
			}
		} else if (getText(R.string.connstus_wrong_password).toString().equals(text)) {
			disconnectOverlay.setVisibility(View.VISIBLE);
			loadingProgressBar.setVisibility(View.GONE);
			firstImage.setVisibility(View.GONE);
			backgroundImage.setVisibility(View.VISIBLE);
			coverView.setImageResource(R.drawable.btn_add_device_unknow);
			coverView.setVisibility(View.VISIBLE);
		} else {
			disconnectOverlay.setVisibility(View.VISIBLE);//背景图显示
			loadingProgressBar.setVisibility(View.GONE);//隐藏进度条
			firstImage.setVisibility(View.GONE);
			backgroundImage.setVisibility(View.VISIBLE);//背景图显示
			coverView.setImageResource(R.drawable.btn_add_device_refresh);//刷新图标
			coverView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A result of 1 for request code 2 closes this screen as well. Request code 3 from the event
	 * list changes nothing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 3 && resultCode == Activity.RESULT_OK) {

		} else if (requestCode == 2 && resultCode == 1) {
			finish();
		}
	}

	/**
	 * An open channel popup is dismissed, but its fields are kept. The layout for the new
	 * orientation is then applied.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		DebugLog.debug(TAG, "==== onConfigurationChanged run ====");

		if (channelPopup != null) {
			channelPopup.dismiss();
		}

		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setupLandscapeLayout();
		} else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			setupPortraitLayout2();
		}
		Log.i(TAG, "[onConfigurationChanged]");
	}

	/**
	 * initArguments runs before delayedRunner exists. Nothing in initArguments may use
	 * delayedRunner.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DebugLog.debug(TAG, "==== onCreate run ====");

		Bundle arguments = getIntent().getExtras();
		initArguments(arguments);

		delayedRunner = new TaskExecutor(2, 3, 10000L);

	}

	/**
	 * Cancels the watch runnable and both timers, then detaches this screen from the camera. Other
	 * runnables still queued on handler are not removed here.
	 */
	@Override
	protected void onDestroy() {
		cancelDelayRun30Min();
		if (upgradeTimer != null) {
			upgradeTimer.cancel();
			upgradeTimer = null;
		}
		if (countdownTimer != null) {
			countdownTimer.cancel();
			countdownTimer = null;
		}
		if (camera != null) {
			DebugLog.info(TAG, " ==== onDestroy ====");
			camera.TK_unregisterIOTCListener(cameraListener);
			camera.TK_setCameraListener(null);
		}
		super.onDestroy();
	}

	/**
	 * In landscape, Back asks for sensor portrait, sets isLiveViewPending and returns false
	 * without calling super, so the screen stays. In portrait it leaves through handleBackKey and
	 * then still calls super.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		DebugLog.debug(TAG, "==== onKeyDown ====");

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			DebugLog.debug(TAG, "==== onKeyDown KEYCODE_BACK====");
			if (orientation != Orientation.PORTRAIT) { //横屏时按返回键，切换为传感器竖屏
				DebugLog.debug(TAG, "==== onKeyDown SCREEN_ORIENTATION_SENSOR_PORTRAIT====");
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
						NewMultiViewActivity.isLiveViewPending = true;
						DebugLog.debug(TAG, "onKeyDown-----> isAutoRunLive = " + NewMultiViewActivity.isLiveViewPending);
					}
				});
				return false;
			} else if (orientation == Orientation.PORTRAIT) {
				DebugLog.debug(TAG, "==== onKeyDown quit====");
				cancelIframeDelayRun();

				handleBackKey(0);
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 带有 event_type 的 intent 交给事件处理
	 *
	 * @param intent
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		// eventType is replaced on every new intent, and becomes "" when there are no extras. Only
		// a non-empty event type runs initArguments again.
		super.onNewIntent(intent);

		Bundle bundle = intent.getExtras();
		Boolean isOnNew = "".equalsIgnoreCase(eventType = bundle != null ? bundle.getString("event_type", "") : "");
		DebugLog.debug(TAG, " onNewIntent mIsOnNew = " + isOnNew + " eventType = " + eventType);
		if (bundle != null && !isOnNew) {
			handleEventIntent(intent);
		}
	}

	//切换到后台调用，回复函数为onResume
	@Override
	protected void onPause() {
		// When storage permission is held, the current frame is saved as the channel thumbnail and
		// copied to the device thumbnail. The stream then stops on delayedRunner, and the listener
		// and audio are released.
		super.onPause();

		Log.i(TAG, "[onPause]-是否有存储权限：" + hasStoragePermission);

		// hasStoragePermission is false only while the storage permission request 100 is pending (its dialog
		// pauses the screen); then onPause skips snapshot, stream stop, listener removal and flag
		// reset.
		if (!hasStoragePermission) return;//若用户刚取消存储权限

		cancelDelayRun30Min();
		cancelIframeDelayRun();

		isActivityReady = false;

		if (camera != null) {
			String thumbnailPathChannel = StoragePathUtils.getLiveViewChannelPicPath(deviceInfo.uid, channelIndex);
			boolean result = camera.TK_setSnapshotByCurrentBitmap(channelIndex, thumbnailPathChannel, 0L, false);
			Log.i(TAG, "截图, 解码方式：" + NewMultiViewActivity.isCodecUnavailable + ", 是否成功：" + result);

			String thumbnailPath = StoragePathUtils.getLiveViewPicPath(deviceInfo.uid);

			Log.i(TAG, "[onPause]-thumbnailPathChannel = " + thumbnailPathChannel + ", thumbnailPath = " + thumbnailPath);

			File originalFile = new File(thumbnailPathChannel);
			// The copy is skipped when the snapshot file was not written, for example when
			// TK_setSnapshotByCurrentBitmap failed.
			if (originalFile.exists()) {
				copyFile(thumbnailPathChannel, thumbnailPath);
			}

			delayedRunner.submit(new Runnable() {
				@Override
				public void run() {
					DebugLog.debug(TAG, "LiveView 0x2ff, onPause----->stopShow()");
					camera.TK_stopShow(channelIndex);
					DebugLog.debug(TAG, "LiveView 0x2ff, onPause----->stopShow()111");
				}
			});
			DebugLog.debug(TAG, "LiveView 0x2ff, onPause----->stopShow()222");

			camera.isInForeground = false;
			camera.TK_unregisterIOTCListener(cameraListener);

			camera.TK_stopSoundToDevice(channelIndex);
			camera.TK_stopSoundToPhone(channelIndex);
		}
		if (isRecording) {
			stopRecording();
		}

		if (videoMonitor != null) {
			videoMonitor.TK_deattachCamera();
		}

		soundOn = false;
		callOn = false;
		isRecording = false;
		talking = false;

		NewMultiViewActivity.isLiveViewPending = false;
		DebugLog.debug(TAG, "LiveView  onPause-----> isAutoRunLive = " + NewMultiViewActivity.isLiveViewPending);

		// A pause in landscape asks for sensor portrait, so the screen comes back in portrait.
		if (orientation != Orientation.PORTRAIT) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
				}
			});
		}
	}

	/**
	 * @param requestCode             请求码
	 * @param permissions             请求的权限列表
	 * @param grantResults            授予的权限结果
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Any non-empty result for request 100 ends the request, whether or not the permission was
		// granted, so later pauses stop the stream again.
		if (grantResults.length > 0 && requestCode == 100) {
			hasStoragePermission = true;
		}
	}

	@Override
	protected void onResume() {
		// Order: reset the controls, show the cover for the current status, register the listener,
		// arm the 30-minute limit, start the stream, then restore sound and talk. The local
		// isConnected hides the static field and only reflects this channel.
		super.onResume();

		if (camera != null) camera.isInForeground = true;
		AppContext.getInstance().setCurrentUid(devUid);
		AppContext.getInstance().setCurrentChannel(channelIndex);

		resetViewsOnDisconnect();

		updateLiveBackground(connStatus);

		boolean isConnected = camera != null && camera.TK_isChannelConnected(channelIndex);
		isReceiving = true;

		if (camera != null) {
			camera.TK_registerIOTCListener(cameraListener);

			Log.i(TAG, "LiveView 0x1ff, onResume----->startShow() isAutoRunLive = " + NewMultiViewActivity.isLiveViewPending);

			if (eventType.equalsIgnoreCase("2000") && deviceInfo.deviceType == 1) {//event_type 2000 时自动开启声音与对讲
				soundOn = true;
				callOn = true;
			}
			cancelDelayRun30Min();
			handler.postDelayed(watchTimeoutRunnable, WATCH_TIMEOUT_MS);//30分钟超时

			coverView.setVisibility(View.GONE);

			// The first launch passes isCodecUnavailable as the second argument and false as the
			// third. Other resumes pass true and isCodecUnavailable.
			if (isActivityReady && NewMultiViewActivity.isFirstLaunch) {
				camera.TK_startShow(channelIndex, NewMultiViewActivity.isCodecUnavailable, false, false);
				DebugLog.debug(TAG, "LiveView 0x1ff, onResume-----memory>startShow()");
				NewMultiViewActivity.isFirstLaunch = false;
			} else {
				DebugLog.debug(TAG, "LiveView 0x1ff, onResume----->startShow()");
				camera.TK_startShow(channelIndex, true, NewMultiViewActivity.isCodecUnavailable, false);
			}

			if (soundOn && orientation == Orientation.PORTRAIT) {
				setPhoneSoundEnabled(camera, channelIndex, soundOn);
			} else if (soundOn && orientation != Orientation.PORTRAIT) {
				setPhoneSoundEnabled(camera, channelIndex, soundOn);
			} else {
				portraitSoundButton.setBackgroundResource(R.drawable.btn_tb_sound_switch);
			}

			if (callOn && orientation == Orientation.PORTRAIT) {
				talking = true;
				camera.TK_startSoundToDevice(channelIndex);
				callButton.setBackgroundResource(R.drawable.btn_lv_talking_h);
			} else if (callOn && orientation != Orientation.PORTRAIT) {
				talking = true;
				camera.TK_startSoundToDevice(channelIndex);
			} else {
				callButton.setBackgroundResource(R.drawable.btn_call_on_switch);
			}

			// These two lines override the call-button images set just above, so the images always
			// follow callOn.
			callButton.setBackgroundResource(!callOn ?
					R.drawable.btn_call_on_switch : R.drawable.btn_lv_talking_h);
			landscapeCallButton.setBackgroundResource(callOn ?
					R.drawable.btn_lv_talking_s_h : R.drawable.btn_land_call_on_switch);

			LogUtils.E(TAG, "是否在线：isConnected = " + isConnected);
			// A connected channel replaces the status passed in the intent. OTA support is then
			// queried, so each resume while connected checks for firmware.
			if (isConnected) {
				connStatus = getText(R.string.connstus_connected).toString();
				updateLiveBackground(connStatus);
			}

			if (isConnected && getText(R.string.connstus_connected).toString().equals(connStatus)) {
				checkOtaSupport();
			}
		}

		videoMonitor.TK_attachCamera(camera, channelIndex);
	}

	//设置声音的开关
	public void setPhoneSoundEnabled(CameraDevice camera, int channelIndex, boolean isEnabled) {
		// Both sound buttons are enabled whichever state is set. The portrait and landscape images
		// both follow isEnabled.
		camera.TK_startSoundToPhone(channelIndex, isEnabled);

		portraitSoundButton.setBackgroundResource(isEnabled ? R.drawable.btn_tb_sound_h : R.drawable.btn_tb_sound_switch);
		portraitSoundButton.setEnabled(true);

		soundButton.setBackgroundResource(isEnabled ? R.drawable.btn_lv_sound_s_h : R.drawable.btn_land_sound_switch);
		soundButton.setEnabled(true);
	}

	/**
	 * 切换清晰度后重新开始显示
	 *
	 * @param qualityMode 清晰度
	 */
	public void changeVideoQuality(final int qualityMode) {
		// A videoWidth of 0 returns without changing anything.
		if (videoWidth == 0 && videoWidth == 0) {
			return;
		}
		// The quality request is sent first. The stream is stopped on the UI thread and the
		// monitor detached; 500 ms later the stream restarts and the monitor attaches again.
		if (camera != null) {
			camera.changeVideoQuality(channelIndex, (byte) qualityMode);
			DvrLiveViewNewActivity.this.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					camera.TK_stopShow(channelIndex);

				}
			});
		}
		if (videoMonitor != null) {
			videoMonitor.TK_deattachCamera();
		}

		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (NewMultiViewActivity.isCodecUnavailable) {
					camera.TK_startShow(channelIndex, true, NewMultiViewActivity.isCodecUnavailable, false);
				} else {
					camera.TK_startShow(channelIndex, true, NewMultiViewActivity.isCodecUnavailable, false);
				}
				videoMonitor.TK_attachCamera(camera, channelIndex);
			}
		}, 500);
	}

	//复制文件
	void copyFile(String oldPath, String newPath) {
		// Copies in 1024-byte chunks and overwrites the target. Missing files and IO errors are
		// only printed.
		File oldFile = new File(oldPath);
		File targetFile = new File(newPath);
		try (InputStream streamFrom = new FileInputStream(oldFile);
			 OutputStream streamTo = new FileOutputStream(targetFile)) {
			byte[] buf = new byte[1024];
			int bytesRead;
			while ((bytesRead = streamFrom.read(buf)) != -1) {
				streamTo.write(buf, 0, bytesRead);
			}
			streamFrom.close();
			streamTo.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	//计时线程，每秒刷新一次计时显示
	private class LiveStartThread extends Thread {
		/**
		 * Polls the clock in a busy loop. A pass at least 1000 ms after the last adds the gap, and
		 * a gap of 2000 ms or more adds nothing. The first pass, with lastTime 0, therefore adds 0
		 * and shows "00:00".
		 */
		long currentTime = 0;

		long lastTime = 0;

		long totalTime = 0;

		String runningTime;

		public volatile boolean isLoop = false;


		Time time = new Time(Time.TIMEZONE_UTC);

		public LiveStartThread() {
		}

		public void stopTimer() {
			isLoop = false;
		}

		@Override
		public void run() {
			isLoop = true;
			while (isLoop) {

				currentTime = System.currentTimeMillis();

				// Less than a second since the last tick: the loop spins without sleeping until a
				// full second has passed.
				if (currentTime - lastTime < 1000) {
					continue;
				} else if (currentTime - lastTime >= 2000) {
					totalTime += 0;
				} else {
					totalTime += currentTime - lastTime;
				}
				// Format example: totalTime 65000 ms shows "01:05". The default limit of 180000 ms
				// shows "03:00" and stops the recording if isRecording is still set.
				time.set(totalTime);
				runningTime = time.format("%M:%S");

				DvrLiveViewNewActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						fpsLabel.setText(runningTime);

						if (recordDurationMillis <= 0) {
							recordDurationMillis = 3 * 60 * 1000;
						}
						// Auto-stop only fires when isRecording is set. Reaching the limit
						// alone does nothing.
						if (totalTime >= recordDurationMillis && isRecording) {
							stopRecording();
						}
					}
				});
				lastTime = currentTime;
			}
		}
	}
}
