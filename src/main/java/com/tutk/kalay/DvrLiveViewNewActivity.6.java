package com.tutk.kalay;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import com.clarecontrols.clarevisionplustutk.R;
import com.tutk.IOTC.VideoMonitor;
import com.tutk.kalay.adapter.ChannelAdapter;
import com.tutk.kalay.camera.CameraDevice;
import com.tutk.kalay.util.AnimationHelper;
import com.tutk.kalay.view.MessageDialog;
import com.tutk.utils.LogUtils;

import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DvrLiveViewNewActivity extends Activity implements ChannelAdapter.OnChannelSelectListener {
    private RelativeLayout speakerLayout;
    enum Orientation {
        PORTRAIT,
        LANDSCAPE_ROW_MAJOR,
        LANDSCAPE_COL_MAJOR
    }

    private static final String TAG = DvrLiveViewNewActivity.class.getSimpleName();
    private MessageDialog dialog;
    private CameraDevice camera = null;
    private VideoMonitor videoMonitor = null;
    private LinearLayout landscapeBottomBar;
    private RelativeLayout otaLayout;
    private RelativeLayout qualitySwitchLayout;
    private ImageButton soundButton,portraitSoundButton,landscapeCallButton;
    private ImageButton callButton;
    private RelativeLayout loadingLayout, disconnectOverlay, loadingLayout2;
    private LinearLayout channelPanelB;
    private Button cancelButton;
    private Button confirmButton;
    private Button highQualityButton;
    private TextView loadingLabel;
    private ProgressBar loadingProgress;
    private TextView sessionInfoText;
    private Button connectionStatusButton;
    private ImageButton landRecordButton;
    private ImageButton recordButton;
    private ImageButton portraitQvgaButton;
    private ImageButton fullscreenButton;
    private ImageButton landscapeSnapshotButton;
    private ImageButton qvgaButton;
    private ImageButton fullScreenButton;
    private ImageButton channelListButton;
    private ImageButton backButton;
    private ImageButton portraitVerticalButton;
    private ImageButton landscapeHorizontalButton;
    private ImageButton horizontalToggleButton;
    private RelativeLayout bottomLayout;
    private RelativeLayout channelPanelA;

    private AnimationDrawable loadingAnimation;
    private int mediaState = 0;//升级进度
    private int bitrateLimit = 100;

    private int frameSize = 0;
    private boolean autoPlay = false;
    private boolean isFullScreen = false;
    private boolean callOn = false;
    private boolean autoStopEnabled = false;
    private boolean qvgaOn = false;
    private boolean modeFlag = false;
    private boolean talking = false;
    private int videoHeight;
    private int streamQuality;
    private String authToken;
    private int currentVersion;
    private String devicePassword2 = "";
    private String deviceUid3 = "";
    private int deviceChannel = 0;
    private static boolean isConnected;

    private String connStatus = "";

/**
 * 设置视频监控界面的尺寸和显示方向。
 * 在需要调整视频监控视图大小时，可以调用此方法。
 */
private void rescaleMonitor(){
    // 检查视频高度和流质量是否有效
    if (videoHeight == 0 || streamQuality == 0){
        // Nothing is resized until both a video height and a stream quality are known. A zero in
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
        // This does nothing when no camera is bound.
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
        // The DST savings are always added, whether or not DST is in effect now. For example, a
        // raw offset of -18000000 ms with 3600000 ms savings gives -14400000 ms, which is sent as
        // -14400 s. A zone without DST adds 0.
        int zoneOffset = defaultTimeZone.getRawOffset() + defaultTimeZone.getDSTSavings();
        // getRawOffset and getDSTSavings return milliseconds. The camera takes seconds, so the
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
            // Quality 1 highlights highQualityButton, 3 highlights cancelButton, and 5 or any
            // other value highlights confirmButton.
            switch (quality){
                case 1:
                    //超清
                    cancelButton.setTextColor(getResources().getColor(R.color.white));
                    confirmButton.setTextColor(getResources().getColor(R.color.white));
                    highQualityButton.setTextColor(getResources().getColor(R.color.color_custom_content_text_highlight));
                    break;
                case 3:
                    //高清
                    cancelButton.setTextColor(getResources().getColor(R.color.color_custom_content_text_highlight));
                    confirmButton.setTextColor(getResources().getColor(R.color.white));
                    highQualityButton.setTextColor(getResources().getColor(R.color.white));
                    break;
                case 5:
                    //普清
                    cancelButton.setTextColor(getResources().getColor(R.color.white));
                    confirmButton.setTextColor(getResources().getColor(R.color.color_custom_content_text_highlight));
                    highQualityButton.setTextColor(getResources().getColor(R.color.white));
                    break;

                    default:
                    //普清
                    cancelButton.setTextColor(getResources().getColor(R.color.white));
                    confirmButton.setTextColor(getResources().getColor(R.color.color_custom_content_text_highlight));
                    highQualityButton.setTextColor(getResources().getColor(R.color.white));
                    break;
            }
    }

    private int displayMode = -1;
    /**
     * 新增质量文本
     */
    private void setQualityText(TextView qualityText) {
        if (qualityText==null){
            return;
        }else {
            // The text comes from the displayMode field, not a parameter. Its initial value of -1
            // falls into default and shows the low-quality text.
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


    private void updateButtonsEnabled() {
        // The null checks let this run before the views are bound. Both buttons always mirror
        // buttonsEnabled.
        if (backButton != null){
            if (buttonsEnabled){
                backButton.setEnabled(true);
            }else {
                backButton.setEnabled(false);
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

    private LinearLayoutManager channelLayoutManager;
    private boolean buttonsEnabled = false;

    private void setupLandscapeLayout(){
        Log.d(TAG, "---setupViewInLandscapeLayout---");

        isFullScreen = true;
        // 创建LayoutParams实例并设置其宽度和高度为MATCH_PARENT
        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.MATCH_PARENT);
        // 将新的布局参数应用到channelPanelA视图上
        channelPanelA.setLayoutParams(layoutParams);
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
        channelPanelB.setOrientation(LinearLayout.VERTICAL);
        channelPanelB.setLayoutParams(lPanelBParams);

        // loadingLayout2 固定高度并置于最前
        int tabHeight =  dpToPx(DvrLiveViewNewActivity.this,36);
        ConstraintLayout.LayoutParams layoutLoadingParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, tabHeight);

        loadingLayout2.setLayoutParams(layoutLoadingParams);
        // In landscape, loadingLayout2 is pinned to a 36 dp strip and drawn above the full-screen
        // panel.
        loadingLayout2.bringToFront();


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

        // Rescaling runs after the new params are set, so it reads this layout's values rather
        // than the previous one's.
        rescaleMonitor();
        refreshViewState();

    }



    private void setupPortraitLayout2(){
        Log.d(TAG, "---setupViewInPortraitLayout---");
        isFullScreen = false;

        WindowManager wm = getWindowManager();
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size); // 获取屏幕尺寸
        int screenHeight = size.y; // 设置屏幕高度
        // getHeight returns 0 for views not yet laid out, so before the first layout this equals
        // half the screen height.
        int videoHeight = (screenHeight - toolbarLayout.getHeight() - loadingLayout2.getHeight()) / 2;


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
        // The 35 dp top and bottom margins keep the video clear of the bars above and below it.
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

        channelPanelB.setOrientation(LinearLayout.HORIZONTAL);

        channelPanelB.setLayoutParams(lPanelBParams);

        ConstraintLayout.LayoutParams relativeParams2 = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT, 0);
        relativeParams2.topToBottom = R.id.relayoutContainler;
        relativeParams2.matchConstraintPercentHeight = 0.4f;
        speakerLayout.setLayoutParams(relativeParams2);

        ConstraintLayout.LayoutParams layoutLoadingParams = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT, 0);
        layoutLoadingParams.matchConstraintPercentHeight = 0.1f;
        loadingLayout2.setLayoutParams(layoutLoadingParams);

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


    private void showMessageDialog(String strTitle, String strMsg) {
        // This creates a new dialog on every call, unlike showDialog, which reuses the cached one.
        MessageDialog dialog = new MessageDialog(DvrLiveViewNewActivity.this, strTitle, strMsg);
        dialog.show();
    }

    private void showDialog(String title, String message, boolean isNeedTag, boolean isNeedOk, int txtColor) {
        // The dialog is built once and then reused, so later calls show the title and text of the
        // first call. The isFinishing check keeps it from being shown while the activity is
        // closing.
        if (dialog == null) {
            dialog = new MessageDialog(DvrLiveViewNewActivity.this, title, message, isNeedTag, isNeedOk, txtColor);
        }
        if (!isFinishing() && !dialog.isShowing()) {
            dialog.show();
        }
    }

    /**
     * 60000 ms is 60 s, the time allowed before liveTimeoutRunnable fires during an upgrade.
     */
    private int otaTimeoutMs = 60000; //1分钟=1000*60

    private Timer hideToolbarTimer = null;
    private Handler handler = null;
    /**
     * PORTRAIT until rescaleMonitor picks another value from the screen size.
     */
    private Orientation orientation = Orientation.PORTRAIT;//默认显示竖屏画面
    private void startUpgrade() {
        // Nothing changes unless upgradeFirmware returns true.
        if (camera.upgradeFirmware(devicePassword2, deviceUid3, deviceChannel)) {
            otaLayout.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.VISIBLE);
            if (loadingAnimation != null) {
                //開始動畫
                AnimationHelper.startAnimation(loadingAnimation);
            }

            startUpgradeTimer();
            // Any pending timeout is removed before the new one is posted, so only one 60 s
            // timeout is queued at a time. handler must already be set here.
            cancelLiveTimeoutRun();
            handler.postDelayed(liveTimeoutRunnable, otaTimeoutMs);
        }
    }

    /**
     * 开启升级计时器
     */
    private void startUpgradeTimer() {
        TimerTask task = new TimerTask() {
            public void run() {
                DvrLiveViewNewActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        // The task runs every 5000 ms from the first run, but this body runs on
                        // the UI thread. It clamps progress at bitrateLimit (100), so 130 is
                        // treated as 100 and finishes the upgrade.
                        if (mediaState >= bitrateLimit) {
                            DvrLiveViewNewActivity.this.mediaState = bitrateLimit;
                        }
                        if (mediaState == bitrateLimit) {
                            // This cancel() belongs to the TimerTask, so only this task stops.
                            // hideToolbarTimer stays alive and can take the next task from a later
                            // startUpgradeTimer call.
                            cancel();
                            String txtStatus = getResources().getString(R.string.txt_upgrade_firmware_wait_hint3);
                            isConnected = false;
                            loadingLabel.setText(txtStatus);
                            startCountdown();
                            if (camera != null){
                                LogUtils.I(TAG,"--断线--");
                                // On completion the order is: stop the stream, disconnect the
                                // session, reset the views, then show the disconnected status.
                                // isConnected is static, so clearing it affects every instance of
                                // this activity.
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
                            // appended. For example, mediaState 42 gives the hint text with 42
                            // followed by "%".
                            String txt = String.format(getResources().getString(R.string.txt_upgrade_firmware_ing2), mediaState);
                            loadingLabel.setText(txt + "%");
                        }
                    }
                });
                // This log runs on the timer thread before the posted UI runnable may have run, so
                // it can show a value the UI has not yet clamped.
                LogUtils.I(TAG, "执行定时任务, mProgress = " + mediaState);
            }
        };
        if (hideToolbarTimer == null) {
            hideToolbarTimer = new Timer();
        }

        hideToolbarTimer.scheduleAtFixedRate(task, 0L, 5000L);
    }


    /**
     * 版本对比
     */
    private void compareVersion() {
        int mCurrent = currentVersion;
        // 新版本未知或不含数字时按 0 处理
        String newVersionDigits = TextUtils.isEmpty(authToken) ? "" : extractVersionNumber(authToken);
        // Only the first run of digits counts, so "1.2.3" compares as 1 and "v120" as 120. A digit
        // run beyond Integer.MAX_VALUE makes Integer.valueOf throw NumberFormatException.
        int mNew = TextUtils.isEmpty(newVersionDigits) ? 0 : Integer.valueOf(newVersionDigits);
        LogUtils.I(TAG, "mCurrent = " + mCurrent + ", mNew = " + mNew);
        // Once progress reaches the limit, equal versions count as success and a current version
        // below the new one counts as failure. A current version above the new one shows nothing.
        if (mediaState == bitrateLimit) {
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
            // Before an upgrade, the offer is shown only when both versions are known and the
            // current one is lower. A current version of 0 is treated as unknown.
            if (currentVersion == 0) {
                LogUtils.E(TAG, "versionCompare 未获取到当前版本");
                return;
            }
            if (TextUtils.isEmpty(authToken)) {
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

    private boolean isToolbarShown = false;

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
                backButton.setBackgroundResource(R.drawable.btn_land_vertical_switch);
                landscapeHorizontalButton.setBackgroundResource(R.drawable.btn_land_horizontal_switch);

                portraitSoundButton.setBackgroundResource(R.drawable.btn_tb_sound_switch);
                callButton.setBackgroundResource(R.drawable.btn_call_on_switch);
                fullscreenButton.setBackgroundResource(R.drawable.btn_snapshot_off_switch);
                portraitQvgaButton.setBackgroundResource(R.drawable.btn_qvga_switch);
                portraitVerticalButton.setBackgroundResource(R.drawable.btn_vertical_switch);
                horizontalToggleButton.setBackgroundResource(R.drawable.btn_horizontal_switch);

                // Recording is stopped before its buttons are disabled, so the stop happens while
                // the controls are still in their connected state.
                stopRecording();

                recordButton.setEnabled(false);
                landRecordButton.setEnabled(false);
                soundButton.setEnabled(false);
                portraitSoundButton.setEnabled(false);
                landscapeCallButton.setEnabled(false);
                callButton.setEnabled(false);
                fullscreenButton.setEnabled(false);
                landscapeSnapshotButton.setEnabled(false);
                portraitQvgaButton.setEnabled(false);
                qvgaButton.setEnabled(false);
                fullScreenButton.setEnabled(false);
                channelListButton.setEnabled(false);
                backButton.setEnabled(false);
                portraitVerticalButton.setEnabled(false);
                landscapeHorizontalButton.setEnabled(false);
                horizontalToggleButton.setEnabled(false);

                autoPlay = false;
                callOn = false;
                autoStopEnabled = false;
                qvgaOn = false;
                modeFlag = false;

                // The disconnect overlay is shown last, after every control has been disabled and
                // every flag reset.
                disconnectOverlay.setVisibility(View.VISIBLE);

            }
        });
    }
    public String extractVersionNumber(String input) {
        // 匹配数字的正则表达式
        Pattern pattern = Pattern.compile("\\d+");
        // The input must not be null, because Pattern.matcher throws NullPointerException on null.
        // compareVersion checks for empty first. Input with no digits returns "".
        Matcher matcher = pattern.matcher(input);

        // 如果找到匹配，返回匹配的字符串
        if (matcher.find()) {
            return matcher.group(0);
        }else{
            return "";
        }

    }

}
