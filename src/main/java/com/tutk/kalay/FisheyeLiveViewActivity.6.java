package com.tutk.kalay;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.clarecontrols.clarevisionplustutk.R;
import com.tutk.IOTC.CameraListener;
import com.tutk.IOTC.MediaCodecListener;
import com.tutk.IOTC.MonitorClickListener;
import com.tutk.kalay.camera.CameraDevice;
import com.tutk.kalay.dewarp.DewarpView;
import com.tutk.kalay.view.ConfirmDialog;
import com.tutk.module.kidewarp.KIDewarp;

/**
 * Live view of one fisheye camera channel, drawn through a DewarpView. Each orientation rebuilds
 * the whole view tree and then restores talk, sound, recording, quality and dewarp state from the
 * fields below.
 */
public class FisheyeLiveViewActivity extends Activity implements MediaCodecListener, MonitorClickListener, CameraListener, ConfirmDialog.ConfirmDialogListener, ActivityCallbacks {

    /**
     * Records which layout setup ran last. Each setup method assigns it as its final step.
     */
    enum Orientation {
        PORTRAIT,
        LANDSCAPE_ROW_MAJOR,
        LANDSCAPE_COL_MAJOR
    }

    private String deviceUid;
    private RelativeLayout loadingLayout;
    private ProgressBar progressBar;
    private RelativeLayout connectingOverlay;
    private ImageView firstImage;
    private ImageView backgroundImage;
    private ImageView playImage;
    private RelativeLayout softMonitorLayout;
    private RelativeLayout hardMonitorLayout;
    private ProgressBar recordingProgressBar;
    private ImageButton soundButton;
    private ImageButton speakerButton;
    private ImageButton recordButton;
    private ImageButton snapshotButton;
    private ImageButton qvgaButton;
    private ImageButton fullScreenButton;
    private ImageButton dewarpButton;
    private ImageButton hardFullScreenButton;
    private ImageButton eventListButton;
    private ImageButton verticalButton;
    private ImageButton horizontalButton;

    private LinearLayout qualityLayout;
    private LinearLayout recordingLayout;
    private Button maxButton;
    private Button midButton;
    private Button minButton;
    private TextView recordingTip;
    private TextView recordingText;
    private TextView titleText;

    private TextView resolutionText;
    private TextView resolutionText1;
    private LinearLayout cameraInfoPanel;

    private TextView fpsText;
    private TextView bpsText;
    private TextView onlineNumberInfoText;
    private TextView sidText;
    private TextView cmdText;
    private TextView frameRatioText;

    private TextView frameCountSlashText;
    private TextView connInfoText;
    private TextView codecText;
    private TextView frameRateText;
    private TextView bitRateText;
    private TextView onlineCountText;
    private TextView sidInfoText;
    private TextView cmdInfoText;
    private TextView frameCountText;
    private TextView incompleteFrameCountText;
    private Button connectButton;

    private CameraDevice camera = null;
    private DeviceInfo deviceInfo = null;

    private int channel = 0;
    private boolean soundOn = false;
    private boolean talkingToDevice = false;

    private boolean recording = false;

    private boolean deviceTalkEnabled = false;

    private int videoHeight;
    private String connectionStatus = "";
    private boolean controlsEnabled = false;
    private boolean barsVisible = false;

    private int qualityLevel = -1;

    private boolean flipEnabled = false;
    private RelativeLayout toolbarLayout;
    private RelativeLayout topBar;
    private Orientation currentOrientation = Orientation.PORTRAIT;

    private boolean firstLayout = true;
    private ImageButton settingsButton;
    private DewarpView dewarpView = null;
    private boolean dewarpEnabled = false;

    /**
     * A lower level number means higher quality: 1 highlights MAX, 3 highlights MID, and 5
     * highlights MIN.
     */
    private void setQualityHighlight(int level) {
        switch (level) {
            case 1:
                minButton.setTextColor(getResources().getColor(R.color.white));
                midButton.setTextColor(getResources().getColor(R.color.white));
                maxButton.setTextColor(getResources().getColor(R.color.bg_hightlight));
                break;
            case 3:
                minButton.setTextColor(getResources().getColor(R.color.white));
                midButton.setTextColor(getResources().getColor(R.color.bg_hightlight));
                maxButton.setTextColor(getResources().getColor(R.color.white));
                break;
            case 5:
                minButton.setTextColor(getResources().getColor(R.color.bg_hightlight));
                midButton.setTextColor(getResources().getColor(R.color.white));
                maxButton.setTextColor(getResources().getColor(R.color.white));
                break;
            // Any other level, including -1, highlights MIN, the same as 5.
            default:
                minButton.setTextColor(getResources().getColor(R.color.bg_hightlight));
                midButton.setTextColor(getResources().getColor(R.color.white));
                maxButton.setTextColor(getResources().getColor(R.color.white));
                break;
        }
    }

    /**
     * Uses the same mapping as setQualityHighlight: 1 is high, 3 is medium, and 5 or any other
     * value is low. A null view is ignored.
     */
    private void setQualityLevelText(TextView tv) {
        if (tv != null) {
            Log.i("FisheyeLiveViewActivity", "level = " + qualityLevel);
            switch (qualityLevel) {
                case 1:
                    tv.setText(R.string.txt_high);
                    break;
                case 3:
                    tv.setText(R.string.txt_medium);
                    break;
                case 5:
                    tv.setText(R.string.txt_low);
                    break;
                default:
                    tv.setText(R.string.txt_low);
                    break;
            }
        }
    }

    /**
     * Rebuilds the screen from the landscape layout. Every view field used later must be looked up
     * again here, because setContentView discards the previous views.
     */
    private void setupLandscapeLayout(boolean force) {
        DebugLog.debug("FisheyeLiveViewActivity", "==== setupViewInLandscapeLayout run ==== type = " + NewMultiViewActivity.viewType);

        // recordingProgressBar is not looked up in this layout. It keeps whatever the last
        // portrait setup found.
        setContentView(R.layout.live_view_dewarp_landscape);
        softMonitorLayout = (RelativeLayout) findViewById(R.id.softMonitorLayout);
        hardMonitorLayout = (RelativeLayout) findViewById(R.id.hardMonitorLayout);

        toolbarLayout = (RelativeLayout) findViewById(R.id.toolbar_layout);
        // Landscape starts with the toolbar and title bar hidden, and barsVisible is kept in step
        // with the toolbar.
        barsVisible = false;
        toolbarLayout.setVisibility(View.INVISIBLE);

        topBar = (RelativeLayout) findViewById(R.id.layoutTitleBar);
        topBar.setVisibility(View.GONE);
        titleText = (TextView) findViewById(R.id.tvTitle);

        // deviceInfo must already be set before either layout is built.
        titleText.setText(this.deviceInfo.name);

        soundButton = (ImageButton) findViewById(R.id.btn_sound);
        speakerButton = (ImageButton) findViewById(R.id.btn_speaker);
        recordButton = (ImageButton) findViewById(R.id.button_recording);
        snapshotButton = (ImageButton) findViewById(R.id.button_snapshot);
        qvgaButton = (ImageButton) findViewById(R.id.button_QVGA);

        dewarpButton = (ImageButton) findViewById(R.id.btn_DewarpMode);

        verticalButton = (ImageButton) findViewById(R.id.button_vertical);
        horizontalButton = (ImageButton) findViewById(R.id.button_horizontal);

        qualityLayout = (LinearLayout) findViewById(R.id.video_quality_Layout);
        recordingLayout = (LinearLayout) findViewById(R.id.layoutRecording);
        maxButton = (Button) findViewById(R.id.btnMAX);
        midButton = (Button) findViewById(R.id.btnMID);
        minButton = (Button) findViewById(R.id.btnMIN);
        recordingTip = (TextView) findViewById(R.id.recording_tip);
        recordingText = (TextView) findViewById(R.id.tvRecording);

        soundButton.setOnClickListener(clickListener);
        speakerButton.setOnClickListener(clickListener);
        recordButton.setOnClickListener(clickListener);
        snapshotButton.setOnClickListener(clickListener);
        qvgaButton.setOnClickListener(clickListener);

        dewarpButton.setOnClickListener(clickListener);

        verticalButton.setOnClickListener(clickListener);
        horizontalButton.setOnClickListener(clickListener);

        maxButton.setOnClickListener(clickListener);
        midButton.setOnClickListener(clickListener);
        minButton.setOnClickListener(clickListener);
        titleText.setOnClickListener(clickListener);

        // The recording block below runs after this one, so recording disables the flip buttons
        // even when flip is enabled.
        if (this.flipEnabled) {
            verticalButton.setEnabled(true);
            horizontalButton.setEnabled(true);
        } else {
            verticalButton.setEnabled(false);
            horizontalButton.setEnabled(false);
        }

        if (this.recording) {
            recordingLayout.setVisibility(View.VISIBLE);
            recordButton.setBackgroundResource(R.drawable.btn_lv_record_stop);
            snapshotButton.setEnabled(false);
            qvgaButton.setEnabled(false);

            verticalButton.setEnabled(false);
            horizontalButton.setEnabled(false);
        }

        // After a layout rebuild, talk is restarted only when talkingToDevice is set and
        // deviceTalkEnabled is not. It also needs a camera.
        if (this.talkingToDevice && !this.deviceTalkEnabled) {
            if (this.camera != null) {
                camera.TK_startSoundToDevice(channel);
                speakerButton.setBackgroundResource(R.drawable.btn_lv_talking_s_h);
            }
        } else {
            recordingProgressBar.setVisibility(View.GONE);
            speakerButton.setBackgroundResource(R.drawable.btn_land_call_on_switch);
        }
        // Whatever drawable the branch above chose, this line sets the final one from
        // talkingToDevice alone.
        speakerButton.setBackgroundResource(this.talkingToDevice ? R.drawable.btn_lv_talking_s_h : R.drawable.btn_land_call_on_switch);

        // Sound is re-applied to the camera only when it was on. Otherwise the camera is left
        // alone and only the icon is updated.
        if (this.soundOn) {
            if (this.camera != null)
                this.applySoundState(this.camera, this.channel, this.soundOn);
        }

        soundButton.setBackgroundResource(this.soundOn ? R.drawable.btn_lv_sound_s_h : R.drawable.btn_land_sound_switch);

        // -1 means no quality has been chosen yet, so the buttons keep their layout colours.
        if (this.qualityLevel != -1) {
            setQualityHighlight(this.qualityLevel);
        }

        // This is a new DewarpView instance. The first layout ever built skips loadSettings, and
        // every later rebuild calls it so the view keeps its dewarp state across rotation.
        dewarpView = (DewarpView) findViewById(R.id.dewarpview);
        dewarpView.setDevice(this.deviceUid);
        if (!firstLayout)
            dewarpView.loadSettings();
        else
            firstLayout = false;

        // In landscape the activity receives events from the GL view. Portrait passes null
        // instead.
        dewarpView.setSkwiGLViewListener(this.dewarpClickListener);
        // Video of 1080 rows or more allows the larger maximum zoom. For example, a height of 720
        // sets false.
        if (this.videoHeight >= 1080) {
            if (this.dewarpView != null)
                this.dewarpView.setScaleMax(true);
        } else {
            if (this.dewarpView != null)
                this.dewarpView.setScaleMax(false);
        }

        // This must run after loadSettings so that the icon and dewarpEnabled match the restored
        // mode. Pano gives the pano icon with dewarpEnabled false, and Sphere gives the flat icon
        // with dewarpEnabled true. Any other mode leaves both unchanged.
        if (dewarpView.getmMode() == KIDewarp.KIDewarpMode.KIDewarp_Pano) {
            dewarpButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.btn_dewarp_fisheye_pano));
            dewarpEnabled = false;
        } else if (dewarpView.getmMode() == KIDewarp.KIDewarpMode.KIDewarp_Sphere) {
            dewarpButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.btn_dewarp_fisheye_flat));
            dewarpEnabled = true;
        }

        // Landscape is always recorded as LANDSCAPE_COL_MAJOR.
        currentOrientation = Orientation.LANDSCAPE_COL_MAJOR;
    }

    /**
     * Rebuilds the screen from the portrait layout, with the title bar, settings button,
     * connection status and camera info views, all wired to toolbarClickListener.
     */
    private void setupPortraitLayout(boolean force) {
        DebugLog.debug("FisheyeLiveViewActivity", "==== setupViewInPortraitLayout run ==== type = " + NewMultiViewActivity.viewType);

        // Every view field is looked up again because setContentView replaces the whole tree.
        setContentView(R.layout.live_view_dewarp_portrait);
        titleText = (TextView) findViewById(R.id.tvTitle);
        titleText.setText(this.deviceInfo.name);
        settingsButton = (ImageButton) findViewById(R.id.bar_right_imgBtn);
        settingsButton.setBackgroundResource(R.drawable.btn_seting_switch);
        settingsButton.setVisibility(View.VISIBLE);
        settingsButton.setOnClickListener(toolbarClickListener);

        loadingLayout = (RelativeLayout) findViewById(R.id.layout_loading);
        connectingOverlay = (RelativeLayout) findViewById(R.id.rl_online);
        firstImage = (ImageView) findViewById(R.id.item_first_image);
        backgroundImage = (ImageView) findViewById(R.id.item_bg_image);
        playImage = (ImageView) findViewById(R.id.play_img);
        // The overlay follows the shared online flag, not this activity's connectionStatus.
        if (NewMultiViewActivity.deviceOnline) {
            connectingOverlay.setVisibility(View.GONE);
        } else
            connectingOverlay.setVisibility(View.VISIBLE);

        progressBar = (ProgressBar) findViewById(R.id.s_progressBar);
        hideProgressBar();

        softMonitorLayout = (RelativeLayout) findViewById(R.id.softMonitorLayout);
        hardMonitorLayout = (RelativeLayout) findViewById(R.id.hardMonitorLayout);

        recordingProgressBar = (ProgressBar) findViewById(R.id.recodingprogressBar);
        soundButton = (ImageButton) findViewById(R.id.btn_sound);
        speakerButton = (ImageButton) findViewById(R.id.btn_speaker);
        recordButton = (ImageButton) findViewById(R.id.button_recording);
        snapshotButton = (ImageButton) findViewById(R.id.button_snapshot);
        qvgaButton = (ImageButton) findViewById(R.id.button_QVGA);
        fullScreenButton = (ImageButton) findViewById(R.id.btn_FullScreen);
        dewarpButton = (ImageButton) findViewById(R.id.btn_DewarpMode);
        hardFullScreenButton = (ImageButton) findViewById(R.id.btn_FullScreen_Hard);
        eventListButton = (ImageButton) findViewById(R.id.btn_eventlist);
        verticalButton = (ImageButton) findViewById(R.id.button_vertical);
        horizontalButton = (ImageButton) findViewById(R.id.button_horizontal);
        qualityLayout = (LinearLayout) findViewById(R.id.video_quality_Layout);
        recordingLayout = (LinearLayout) findViewById(R.id.layoutRecording);
        maxButton = (Button) findViewById(R.id.btnMAX);
        midButton = (Button) findViewById(R.id.btnMID);
        minButton = (Button) findViewById(R.id.btnMIN);
        recordingTip = (TextView) findViewById(R.id.recording_tip);
        recordingText = (TextView) findViewById(R.id.tvRecording);
        connectButton = (Button) findViewById(R.id.btn_ConnectionStatus);
        // Raised above its siblings so the status button stays visible over the video area.
        connectButton.bringToFront();
        resolutionText = (TextView) findViewById(R.id.txtResolution);
        resolutionText1 = (TextView) findViewById(R.id.txtResolution1);

        cameraInfoPanel = (LinearLayout) findViewById(R.id.pnlCameraInfo);
        // The camera info panel always starts hidden on a rebuild.
        cameraInfoPanel.setVisibility(View.GONE);
        fpsText = (TextView) findViewById(R.id.txtShowFPS);
        bpsText = (TextView) findViewById(R.id.txtShowBPS);
        onlineNumberInfoText = (TextView) findViewById(R.id.txtShowOnlineNumber);
        sidText = (TextView) findViewById(R.id.txtShowSID);
        cmdText = (TextView) findViewById(R.id.txtShowCMD);
        frameRatioText = (TextView) findViewById(R.id.txtShowFrameRatio);

        frameCountSlashText = (TextView) findViewById(R.id.txtFrameCountSlash);
        connInfoText = (TextView) findViewById(R.id.txtConnectionMode);
        codecText = (TextView) findViewById(R.id.txtCodec);
        resolutionText = (TextView) findViewById(R.id.txtResolution);
        frameRateText = (TextView) findViewById(R.id.txtFrameRate);
        bitRateText = (TextView) findViewById(R.id.txtBitRate);
        onlineCountText =(TextView) findViewById(R.id.txtOnlineNumber);
        sidInfoText = (TextView) findViewById(R.id.txtSID);
        cmdInfoText = (TextView) findViewById(R.id.txtCMD);
        frameCountText =(TextView) findViewById(R.id.txtFrameCount);
        incompleteFrameCountText = (TextView) findViewById(R.id.txtIncompleteFrameCount);

        connInfoText.setText("");

        // Controls start disabled until controlsEnabled is set. The flip block further down can
        // still enable the vertical and horizontal buttons when flipEnabled is true.
        if (!this.controlsEnabled) {
            recordButton.setEnabled(false);
            soundButton.setEnabled(false);
            speakerButton.setEnabled(false);
            snapshotButton.setEnabled(false);
            qvgaButton.setEnabled(false);
            eventListButton.setEnabled(false);
            settingsButton.setEnabled(false);
            verticalButton.setEnabled(false);
            horizontalButton.setEnabled(false);
        }

        soundButton.setOnClickListener(toolbarClickListener);
        speakerButton.setOnClickListener(toolbarClickListener);
        recordButton.setOnClickListener(toolbarClickListener);
        snapshotButton.setOnClickListener(toolbarClickListener);
        qvgaButton.setOnClickListener(toolbarClickListener);
        fullScreenButton.setOnClickListener(toolbarClickListener);
        dewarpButton.setOnClickListener(toolbarClickListener);
        hardFullScreenButton.setOnClickListener(toolbarClickListener);
        eventListButton.setOnClickListener(toolbarClickListener);

        verticalButton.setOnClickListener(toolbarClickListener);
        horizontalButton.setOnClickListener(toolbarClickListener);
        maxButton.setOnClickListener(toolbarClickListener);
        midButton.setOnClickListener(toolbarClickListener);
        minButton.setOnClickListener(toolbarClickListener);
        titleText.setOnClickListener(toolbarClickListener);

        connectingOverlay.setOnClickListener(toolbarClickListener);

        // Status is matched against the localized strings. The default empty status, or any
        // unmatched text, gets the connecting style.
        if (connectButton != null) {
            if (getText(R.string.connstus_connecting).toString().equals(connectionStatus)) {
                connectButton.setBackgroundResource(R.drawable.btn_corners_connecting);
            } else if (getText(R.string.connstus_connected).toString().equals(connectionStatus)) {
                connectButton.setBackgroundResource(R.drawable.btn_corners_online);
            } else if (getText(R.string.connstus_wrong_password).toString().equals(connectionStatus)) {
                connectButton.setBackgroundResource(R.drawable.btn_corners_wrongpw);
            } else {
                connectButton.setBackgroundResource(R.drawable.btn_corners_connecting);
            }
        }
        connectButton.setText(connectionStatus);

        // This runs after the controlsEnabled block, so flipEnabled decides the flip buttons even
        // while the other controls are disabled.
        if (this.flipEnabled) {
            verticalButton.setEnabled(true);
            horizontalButton.setEnabled(true);
        } else {
            verticalButton.setEnabled(false);
            horizontalButton.setEnabled(false);
        }

        // Recording overrides the flip state set just above and locks snapshot and quality
        // changes.
        if (this.recording) {
            recordingLayout.setVisibility(View.VISIBLE);
            recordButton.setBackgroundResource(R.drawable.btn_lv_record_stop);
            snapshotButton.setEnabled(false);
            qvgaButton.setEnabled(false);
            verticalButton.setEnabled(false);
            horizontalButton.setEnabled(false);
        }
        // Same talk restore as in landscape, using the portrait drawables.
        if (this.talkingToDevice && !this.deviceTalkEnabled) {
            if (this.camera != null) {
                camera.TK_startSoundToDevice(channel);
                speakerButton.setBackgroundResource(R.drawable.btn_lv_talking_h);
            }
        } else {
            recordingProgressBar.setVisibility(View.GONE);
            speakerButton.setBackgroundResource(R.drawable.btn_call_on_switch);
        }
        // The final speaker drawable depends only on talkingToDevice, whatever the branch above
        // set.
        speakerButton.setBackgroundResource(this.talkingToDevice ? R.drawable.btn_lv_talking_h : R.drawable.btn_call_on_switch);
        if (this.soundOn) {
            if (this.camera != null)
                this.applySoundState(this.camera, this.channel, this.soundOn);
        }
        soundButton.setBackgroundResource(this.soundOn ? R.drawable.btn_tb_sound_h : R.drawable.btn_tb_sound_switch);

        if (this.qualityLevel != -1) {
            setQualityHighlight(this.qualityLevel);
        }

        Log.e("Kavi", "---Dewarp---findViewById");

        dewarpView = (DewarpView) findViewById(R.id.dewarpview);
        dewarpView.setDevice(this.deviceUid);
        if (!firstLayout)
            dewarpView.loadSettings();
        else
            firstLayout = false;

        // Portrait detaches the GL view listener, so taps on the video do not reach the activity
        // here.
        dewarpView.setSkwiGLViewListener(null);
        if (this.videoHeight >= 1080) {
            if (this.dewarpView != null)
                this.dewarpView.setScaleMax(true);
        } else {
            if (this.dewarpView != null)
                this.dewarpView.setScaleMax(false);
        }

        // This must follow loadSettings so the icon and dewarpEnabled reflect the restored mode.
        // Modes other than Pano and Sphere leave both unchanged.
        if (dewarpView.getmMode() == KIDewarp.KIDewarpMode.KIDewarp_Pano) {
            dewarpButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.btn_dewarp_fisheye_pano));
            dewarpEnabled = false;
        } else if (dewarpView.getmMode() == KIDewarp.KIDewarpMode.KIDewarp_Sphere) {
            dewarpButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.btn_dewarp_fisheye_flat));
            dewarpEnabled = true;
        }
        Log.e("Kavi", "---Dewarp---setSkwiGLViewListener");

        // This is set last, after all views are bound.
        this.currentOrientation = Orientation.PORTRAIT;
    }
}
