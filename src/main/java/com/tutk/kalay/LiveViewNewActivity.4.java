package com.tutk.kalay;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.clarecontrols.clarevisionplustutk.R;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.VideoMonitor;
import com.tutk.kalay.camera.CameraDevice;
import com.tutk.kalay.util.AnimationHelper;
import com.tutk.kalay.view.ConfirmDialog;
import com.tutk.kalay.view.MessageDialog;
import com.tutk.kalay.view.roundmenu.DLRoundMenuView;
import com.tutk.utils.LogUtils;

import java.util.TimeZone;
import java.util.Timer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Live view for one camera channel. It owns the stream, the PTZ controls, and the delayed tasks
 * for timeouts, idle prompts and hint hiding.
 */
public class LiveViewNewActivity extends Activity implements ConfirmDialog.ConfirmDialogListener, View.OnTouchListener {
    private CameraDevice camera = null;
    private VideoMonitor videoMonitor = null;
    private LinearLayout speechLayout; // 讯飞语音
    private LinearLayout bottomBar;
    private LinearLayout controlPanel;
    private RelativeLayout loadingLayout2;
    private RelativeLayout bottomLayout;
    private RelativeLayout topBar;
    private RelativeLayout bottomBar2;
    private RelativeLayout cameraInfoLayout;//上半部分
    private RelativeLayout containerLayout;//视频显示区域
    private RelativeLayout audioLayout;
    private RelativeLayout recordLayout;
    private DeviceInfo deviceInfo = null;
    private String deviceUid;
    private String deviceName;
    private int videoHeight;
    private boolean isQvgaMode = false;
    /**
     * -1 means no quality chosen yet, which the label code shows as low.
     */
    private int displayMode = -1;
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            DebugLog.log("LiveViewNewActivity", "==== delayRunIframe Run ====");
            // Toast and the exit call run directly here, so this runnable has to run on the main
            // thread.
            Toast.makeText(LiveViewNewActivity.this, getText(R.string.txtTimeout).toString(), Toast.LENGTH_SHORT).show();
            // Leaves the live view with code 1. The cancel path of the idle prompt uses 0.
            onBackKeyPressed(1);
        }
    };
    private String connectionStatus = "";
    private Runnable idleRunnable = new Runnable() {
        @Override
        public void run() {
            Log.i("LiveViewNewActivity", "delayRun30Min Run, 连线状态：" + connectionStatus);
            ConfirmDialog confirmDialog = new ConfirmDialog(LiveViewNewActivity.this, LiveViewNewActivity.this.getString(R.string.txtliveview));
            confirmDialog.setListener(new ConfirmDialog.ConfirmDialogListener() {

                @Override
                public void onConfirm() {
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
                    // 1800000 ms is 30 minutes. Confirming re-arms this same runnable, so the
                    // prompt comes back after every further 30 minutes of viewing, and only as
                    // long as the user keeps confirming.
                    uiHandler.postDelayed(idleRunnable, 1800000L);// 再设置新的30分钟倒计时任务
                    Log.i("LiveViewNewActivity", "--设置观看超时-3--");
                }

                @Override
                public void cancel() {
                    confirmDialog.dismiss();
                    onBackKeyPressed(0);
                }
            });
            confirmDialog.show();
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
                confirmDialog.show();
            } else {
                Log.i("LiveViewNewActivity", "---不在线，不提示超时观看---");
            }
        }
    };
    private Runnable hideSnapshotHint = new Runnable() {
        @Override
        public void run() {
            DebugLog.log("LiveViewNewActivity", "==== delayRun Run ====");
            // The view change is posted to the UI thread, so this runnable may run on any thread.
            LiveViewNewActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    statusText.setVisibility(View.GONE);
                }
            });
        }
    };
    private Runnable qvgaRunnable = new Runnable() {
        @Override
        public void run() {
            DebugLog.log("LiveViewNewActivity", "==== delayRunQVGA Run ====");
            LiveViewNewActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The state is checked again at run time, so a delayed run after QVGA mode was
                    // already left changes nothing.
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
    private boolean barsHidden = false;
    private boolean ptzEnabled = false;
    private boolean extraButtonsEnabled = false;
    private ImageButton callButton;
    private ImageButton qvgaButton;
    private ImageButton landQvgaButton;
    private ImageButton recordButton;
    private ImageButton soundButton;
    private ImageButton ptzToggleButton;
    private ImageButton btnPtzLandToggle;
    private ImageButton btnPlay;
    private ImageButton ptzLeftButton;
    private ImageButton ptzRightButton;
    private ImageButton ptzUpButton;
    private ImageButton ptzDownButton;
    private ImageButton btnBack;
    private ImageView coverImage;
    private Button qualityLow;
    private Button qualityMid;
    private Button qualityHigh;
    private TextView statusText;
    private ImageButton btnAudio;
    private ImageButton btnFlip;
    private ImageButton btnFlipAlt;
    private ImageButton btnExtra;
    private ImageButton btnMute;
    private MessageDialog debugLog;
    private AnimationDrawable loadingAnimation;
    private AnimationDrawable loadingAnimation2;
    Handler uiHandler = null;
    /**
     * Used for starting and stopping the video stream. PTZ commands use deviceInfo.channelId
     * instead.
     */
    private int channel = 0;
    private Timer progressTimer = null;
    private Timer countdownTimer = null;
    private boolean audioEnabled = false;
    private boolean channelStarted = false;  // 讯飞语音
    private com.tutk.kalay.xunfei.SpeechRecognizer speechRecognizer = null;         // 讯飞语音助理
    private ScheduledExecutorService ptzExecutor;         // 连续发送云台命令
    private RelativeLayout portraitPtzColumn;
    private DLRoundMenuView ptzRoundMenu;                 // 圆盘云台
    private Runnable timeoutDialogRunnable = new Runnable() {
        @Override
        public void run() {
            DebugLog.log("LiveViewNewActivity", "==== delayRunDlg Run ====");
            LiveViewNewActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    coverImage.setVisibility(View.GONE);
                    AnimationHelper.stopAnimation(loadingAnimation2);
                    loadingLayout2.setVisibility(View.GONE);
                }
            });
            showTipDialog(getString(R.string.txtTimeout), getString(R.string.ok));
        }
    };
    private Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };
    private Runnable stopPlaybackRunnable = new Runnable() {
        @Override
        public void run() {
            loadingLayout2.setVisibility(View.GONE);
            AnimationHelper.stopAnimation(loadingAnimation);
            // Timers are cancelled and set to null so other code sees that none is running and can
            // create a new one.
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
        if (camera != null) {
            if (continuous) {
                // The executor is created once with two threads and reused by later continuous
                // commands.
                if (ptzExecutor == null) {
                    ptzExecutor = Executors.newScheduledThreadPool(2);
                }
                // Each continuous call adds another task to the shared executor. It first runs at
                // once and then every second until ptzExecutor is shut down. The returned future
                // is discarded, so a single task cannot be cancelled on its own.
                ptzExecutor.scheduleWithFixedDelay(new Runnable() {
                    @Override
                    public void run() {
                        // deviceInfo is read every time the task runs, not when it is scheduled,
                        // so it must stay non-null while the task repeats.
                        camera.TK_sendIOCtrlToChannel(deviceInfo.channelId, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_PTZ_COMMAND, AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) ptzCommand, (byte) 0x26, (byte) 0, (byte) 0, (byte) 0, (byte) 0x00));
                    }
                }, 0, 1, TimeUnit.SECONDS);
            } else {
                // A one-shot command uses the same payload as the repeating one. The cast to byte
                // keeps only the low 8 bits of ptzCommand, so values must fit in 0–255.
                camera.TK_sendIOCtrlToChannel(deviceInfo.channelId, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_PTZ_COMMAND, AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) ptzCommand, (byte) 0x26, (byte) 0, (byte) 0, (byte) 0, (byte) 0x00));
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
        // getDSTSavings returns the zone's daylight saving amount whether or not DST is in effect
        // right now. A zone at UTC-5 with a 1 h saving gives -18000000 + 3600000 = -14400000 ms
        // all year. A zone without DST, such as UTC+8, gives 28800000 + 0.
        int dstOffset = timeZone.getDSTSavings();
        // zoneOffset是时区+夏令时偏移量
        int zoneOffset = timeZoneOffset + dstOffset;
        // Offsets are whole seconds in milliseconds, so dividing by 1000 is exact. 28800000 ms
        // becomes 28800 s.
        setTimeZoneOffset(zoneOffset / 1000);
        LogUtils.I("LiveViewNewActivity", "zoneOffset = " + zoneOffset);
    }

    /**
     * 设置时区
     *
     * @param zoneOffset 时区偏移（秒）
     */
    private void setTimeZoneOffset(int zoneOffset) {
        // When no camera is set, the offset is silently dropped.
        if (camera != null) {
            camera.setTimeZone(zoneOffset);
        }
    }

    /**
     * 根据屏幕方向和PTZ开关更新云台控件
     */
    private void updatePtzLayout() {
        // Only landscape and portrait are handled. Any other orientation value leaves every PTZ
        // view as it was.
        int o = getResources().getConfiguration().orientation;

        if (o == Configuration.ORIENTATION_LANDSCAPE) { // 横屏
            // 处理设备PTZ开关
            if (ptzEnabled) {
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
            if (ptzEnabled) {
                ptzToggleButton.setBackgroundResource(R.drawable.btn_ptz_h);
                ptzRoundMenu.setVisibility(View.VISIBLE);
                audioLayout.setVisibility(View.GONE);
                portraitPtzColumn.setVisibility(View.GONE);
            } else {
                ptzToggleButton.setBackgroundResource(R.drawable.btn_ptz_n);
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
        // 1 highlights high, 3 medium and 5 low. Any other value, including the initial -1, is
        // treated like 5.
        switch (videoQuality) {
            case 1:
                qualityMid.setTextColor(getResources().getColor(R.color.white));
                qualityLow.setTextColor(getResources().getColor(R.color.white));
                qualityHigh.setTextColor(getResources().getColor(R.color.color_custom_content_text_highlight));
                break;
            case 3:
                qualityMid.setTextColor(getResources().getColor(R.color.color_custom_content_text_highlight));
                qualityLow.setTextColor(getResources().getColor(R.color.white));
                qualityHigh.setTextColor(getResources().getColor(R.color.white));
                break;
            case 5:
                qualityMid.setTextColor(getResources().getColor(R.color.white));
                qualityLow.setTextColor(getResources().getColor(R.color.color_custom_content_text_highlight));
                qualityHigh.setTextColor(getResources().getColor(R.color.white));
                break;
            default:
                qualityMid.setTextColor(getResources().getColor(R.color.white));
                qualityLow.setTextColor(getResources().getColor(R.color.color_custom_content_text_highlight));
                qualityHigh.setTextColor(getResources().getColor(R.color.white));
                break;
        }
    }

    /**
     * 设置画质文字
     *
     * @param qualityLabel TextView
     */
    private void setQualityLabel(TextView qualityLabel) {
        if (qualityLabel != null) {
            // Uses the same mapping as updateQualityButtons: 1 is high, 3 medium, 5 and anything
            // else low. A null label is ignored.
            switch (displayMode) {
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
        // Landscape sets audioEnabled to true and portrait sets it to false. The flag follows the
        // last layout applied.
        audioEnabled = true;//更新

        // 设置播放窗口为全部展开
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        containerLayout.setLayoutParams(params);
        barsHidden = true;

        // 设置VideoMonitor全屏
        RelativeLayout.LayoutParams videoParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        videoParams.addRule(RelativeLayout.CENTER_VERTICAL);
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
        controlPanel.setOrientation(LinearLayout.VERTICAL);
        controlPanel.setLayoutParams(paramsToolLayout);

        ConstraintLayout.LayoutParams paramsTop = new ConstraintLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dpToPx(this, 36.0F)); // 高度设为36dp
        topBar.setLayoutParams(paramsTop);
        topBar.bringToFront();

        RelativeLayout.LayoutParams paramsPtzUp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        paramsPtzUp.setMargins(0, dpToPx(this, 36.0F), 0, 0);
        paramsPtzUp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        paramsPtzUp.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        int padding = dpToPx(this, 10.0F); // 四周10dp内边距
        ptzDownButton.setPadding(padding, padding, padding, padding);

        ptzUpButton.setLayoutParams(paramsPtzUp);
        // Landscape re-anchors otaLayout and bottomLayout to the parent top. topToBottom is
        // cleared so only the parent constraint applies. setupPortraitLayout undoes exactly this,
        // so the two methods must keep resetting each other's constraints.
        ConstraintLayout.LayoutParams params1 = (ConstraintLayout.LayoutParams) otaLayout.getLayoutParams();
        params1.topToBottom = ConstraintLayout.LayoutParams.UNSET;
        params1.topToTop = ConstraintLayout.LayoutParams.PARENT_ID; // 顶部与父布局的顶部对齐
        otaLayout.setLayoutParams(params1);
        // bringToFront order matters here: the view raised last is drawn on top of the full-screen
        // video.
        otaLayout.bringToFront();
        ConstraintLayout.LayoutParams params2 = (ConstraintLayout.LayoutParams) bottomLayout.getLayoutParams();
        params2.topToBottom = ConstraintLayout.LayoutParams.UNSET;
        params2.topToTop = ConstraintLayout.LayoutParams.PARENT_ID; // 顶部与父布局的顶部对齐
        bottomLayout.setLayoutParams(params2);
        bottomLayout.bringToFront();
        // 更新界面显示 -> 确保显示 ptz 图标
        updateToolbarButtons();

        refreshControls();

        updatePtzLayout();

        // 布局完成后按工具栏高度放置下方向键
        bottomBar2.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                bottomBar2.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int bottomBarHeight = bottomBar2.getHeight();
                LogUtils.E("LiveViewNewActivity", "工具栏高度：" + bottomBarHeight);
                RelativeLayout.LayoutParams paramsPtzDown = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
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
        audioEnabled = false;//更新
        // 获取屏幕尺寸
        Display defaultDisplay = getWindowManager().getDefaultDisplay();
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

        params.topToBottom = R.id.layoutCameraInfo;
        params.O = 0.4f;
        containerLayout.setLayoutParams(params);
        containerLayout.setBackgroundColor(Color.BLACK);

        // 设置VideoMonitor
        RelativeLayout.LayoutParams videoParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        videoParams.addRule(RelativeLayout.CENTER_VERTICAL); // 垂直居中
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
        controlPanel.setOrientation(LinearLayout.HORIZONTAL);
        controlPanel.setLayoutParams(paramsToolLayout);
        /////////////////////////////////////////////////////////////////////////////////////
        // 设置recordLayout，位于relayoutContainler下方
        ConstraintLayout.LayoutParams params2 = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT, // 宽度匹配父级
                0);
        params2.topToBottom = R.id.relayoutContainler;
        params2.O = 0.4f;
        recordLayout.setLayoutParams(params2);
        /////////////////////////////////////////////////////////////////////////////////////
        // 设置 topBar
        ConstraintLayout.LayoutParams paramsTop = new ConstraintLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0);
        paramsTop.O = 0.1f;
        topBar.setLayoutParams(paramsTop);
        /////////////////////////////////////////////////////////////////////////////////////
        ConstraintLayout.LayoutParams params1 = (ConstraintLayout.LayoutParams) otaLayout.getLayoutParams();
        // This is the inverse of the landscape anchoring. The parent-top constraint is cleared
        // before the layout is hung below layoutTitleBar.
        params1.topToTop = ConstraintLayout.LayoutParams.UNSET;
        params1.topToBottom = R.id.layoutTitleBar; // 顶部位于layoutTitleBar下方
        otaLayout.setLayoutParams(params1);

        ConstraintLayout.LayoutParams params3 = (ConstraintLayout.LayoutParams) bottomLayout.getLayoutParams();
        params3.topToTop = ConstraintLayout.LayoutParams.UNSET;
        params3.topToBottom = R.id.layoutTitleBar; // 顶部位于layoutTitleBar下方
        bottomLayout.setLayoutParams(params3);
        ////////////////////////////////////////////////////////////////////////////////////
        // 更新界面显示 -> 确保显示 ptz 图标
        updateToolbarButtons();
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
        // This local dialog shadows the field, so it is never stored and showOptionDialog cannot
        // see or reuse it.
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
        // The dialog is built only once. Later calls reuse it, so their message, button text and
        // flags are ignored.
        if (debugLog == null) {
            debugLog = new MessageDialog(this, message, btnText, hiddenView, showLoading, mod);
            debugLog.setListener(null);
        }
        // Nothing is shown while the activity is finishing, so no dialog window opens for an
        // activity that is going away. An already visible dialog is not shown a second time.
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
        // Every view is null-checked, so this can run before the views are bound.
        if (speechLayout != null) {
            speechLayout.setVisibility(View.GONE);
        }
        Log.i("SpeechRecognition", "isSpeech = " + channelStarted + ", mSpeechRecognitionIat = " + speechRecognizer);
        // channelStarted is cleared only when a recognizer exists. Without one, the flag keeps its
        // value.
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
        if (btnMute != null) {
            btnMute.setEnabled(true);
        }
        if (qvgaButton != null) {
            qvgaButton.setEnabled(true);
        }
        if (btnAudio != null) {
            btnAudio.setEnabled(true);
        }
        if (btnPlay != null) {
            btnPlay.setEnabled(true);
        }
        if (btnFlip != null) {
            // btnFlipAlt is toggled under btnFlip's null check, so both must be bound together.
            if (extraButtonsEnabled) {
                btnFlip.setEnabled(true);
                btnFlipAlt.setEnabled(true);
            } else {
                btnFlip.setEnabled(false);
                btnFlipAlt.setEnabled(false);
            }
        }
        if (btnExtra != null) {
            // The same holds for btnBack, which is toggled under btnExtra's check.
            if (extraButtonsEnabled) {
                btnExtra.setEnabled(true);
                btnBack.setEnabled(true);
            } else {
                btnExtra.setEnabled(false);
                btnBack.setEnabled(false);
            }
        }
        Log.i("LiveViewNewActivity", "设置Enable-2：" + extraButtonsEnabled);
    }

}
