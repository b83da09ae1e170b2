package com.tutk.kalay;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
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
import com.tutk.kalay.adapter.ChannelAdapter;
import com.tutk.kalay.camera.CameraDevice;
import com.tutk.kalay.util.AnimationHelper;
import com.tutk.kalay.util.WeakHandler;
import com.tutk.utils.LogUtils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.concurrent.ScheduledFuture;

public class DvrLiveViewNewActivity extends Activity implements ChannelAdapter.OnChannelSelectListener {
	private static final String TAG = DvrLiveViewNewActivity.class.getSimpleName();

	private CameraDevice camera = null;
	private VideoMonitor videoMonitor = null;

	private DeviceInfo deviceInfo = null;
	private ChannelInfo selectedChannel = null;
	private ArrayList<ChannelInfo> channelList = new ArrayList<ChannelInfo>();

	private int channelIndex = 0;

	private int frameRate = 0;

	private boolean autoPlay = false;
	private boolean callOn = false;
	private boolean autoStopEnabled = false;

	private boolean talking = false;

	private TextView sidText, frameCountText, incompleteFrameCountText, channelLabelB,
			frameRateText, bitRateText, codecText,
			connectionInfoText, ptzLayout;

	private Handler handler = null;

	private Handler cameraHandler = null;

	private String connStatus = "";
	private Context context;

	private String deviceUid2;
	private String deviceUuid;
	private String channelName;

	private boolean isActivityReady = false;

	private boolean isHwCheckEnabled = false;

	private boolean isNeedRecon = false;

	private String eventType = "";
	private int mConnReconCount = 0;
	private int displayMode = -1;
	private boolean autoRetry = true;
	private boolean isFullScreen = false;
	private boolean hasAuthKey;
	private String authKey;
	private int currentVersion;
	private String latestVersion;

	private Timer mTimer = null;

	private ScheduledFuture dialogDelayFuture = null;

	private Button highQualityButton, cancelButton, confirmButton, connectionStatusButton;

	private TextView txtShowFPS, txtShowBPS, txtOnlineNum, txtShowSID,
			txtShowCMD, txtShowFrameRatio, txtFrameCountSlash,
			lowerStatusText, frameLabel, channelNameView, fpsLabel, channelNameLabel;

	private ProgressBar loadingProgressBar, loadingProgress;

	private LinearLayout layoutUpdateOTA, landscapeBottomBar,
			contentPanel, channelPanelB, cameraInfoPanel;

	// Buttons with snake_case ids belong to the full-screen toolbar, the others to the portrait layout
	private ImageButton soundButton, portraitSoundButton, landscapeCallButton, callButton,
			landRecordButton, recordButton, landscapeSnapshotButton, fullscreenButton,
			qvgaButton, portraitQvgaButton, fullScreenButton, channelListButton, bar_right_imgBtn,
			backButton, portraitVerticalButton, landscapeHorizontalButton, horizontalToggleButton;

	private TextView loadingLabel;

	private ImageView iv_loading, firstImage, backgroundImage, coverView;

	private RelativeLayout channelPanelA, disconnectOverlay, speakerLayout,
			qualitySwitchLayout, loadingLayout, toolbarLayout, layoutCameraInfo,
			loadingLayout2, layout_ptz;

	private AnimationDrawable loadingAnimation;
	private RelativeLayout otaLayout;

	/**
	 * Runs once at creation and reads every argument before any view exists. Steps depend on
	 * order: handlers first, then camera, device and channel lookup, then connection work, and the
	 * layout last.
	 */
	private void initArguments(Bundle bundle) {
		// Keeps the display awake and full screen while live video is shown.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

		this.context = this;
		isActivityReady = true;
		// Both handlers must exist before cancelIframeDelayRun or connectRunnable use them a few
		// lines below.
		handler = new WeakHandler<>(messageListener);
		cameraHandler = new WeakHandler<>(streamReadyListener);
		deviceUid2 = bundle.getString("dev_uid");
		deviceUuid = bundle.getString("dev_uuid");
		bundle.getString("view_pwd");
		connStatus = bundle.getString("conn_status");
		channelIndex = bundle.getInt("camera_channel");
		bundle.getInt("camera_channel", 0);
		bundle.getInt("MonitorIndex", 0);
		eventType = bundle.getString("event_type", "");
		DebugLog.log(TAG, "eventType = " + eventType);

		// Keys are built from the device uid, so each device keeps its own auth flag and value.
		String saveKey = deviceUid2 + "_auth_key";
		String saveValueKey = deviceUid2 + "_auth_key_value";
		hasAuthKey = (Boolean) SharedPrefs.get(this, saveKey, Boolean.FALSE);
		authKey = (String) SharedPrefs.get(this, saveValueKey, "");

		// A camera matches only when both uid and uuid agree, ignoring case. The match is marked
		// active, given the channel, and registered for IOTC callbacks.
		for (CameraDevice cam : InitCamActivity.cameraList) {
			if (!deviceUid2.equalsIgnoreCase(cam.getUid()) || !deviceUuid.equalsIgnoreCase(cam.getUuid())) {
				continue;
			}
			camera = cam;
			cam.active = true;
			cam.channelIndex = channelIndex;
			cam.TK_registerIOTCListener(cameraListener);
			break;
		}
		for (DeviceInfo dev : InitCamActivity.deviceInfos) {
			if (deviceUid2.equalsIgnoreCase(dev.uid) && deviceUuid.equalsIgnoreCase(dev.uuid)) {
				deviceInfo = dev;
				break;
			}
		}

		// Matched on uid only and case-sensitively, unlike the lookups above. channelList becomes
		// the terminal's own list object rather than a copy of it.
		for (int i = 0; i < InitCamActivity.doorbellDevices.size(); i++) {
			if (InitCamActivity.doorbellDevices.get(i).name.equals(deviceUid2)) {
				channelList = InitCamActivity.doorbellDevices.get(i).channels;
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

		// Event type 2000 on a type 1 device opens with speaker and call both on. On other device
		// types, and for any other non-empty event, a reconnect is forced instead. An empty event
		// type means no forced reconnect.
		if (eventType.equalsIgnoreCase("2000")) {
			// deviceInfo is used here without a null check, so a device entry with the same uid and
			// uuid is expected to exist.
			if (deviceInfo.deviceType == 1) {
				autoPlay = true;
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
		// Type 2 sets the shared auto-run flag before setupPortraitLayout reads it to hide the
		// online overlay.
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
			// A live session with a closed channel starts that channel now. The stored auth-token
			// flag picks mode 1, and mode 0 otherwise. This can happen together with the delayed
			// reconnect above when isNeedRecon is set.
			if ((camera.TK_isSessionConnected()) && (!camera.TK_isChannelConnected(channelIndex))) {
				String saveKey1 = deviceUid2 + "_auth_token";
				boolean isAuthToken = (Boolean) SharedPrefs.get(this, saveKey1, Boolean.FALSE);
				LogUtils.E(TAG, "添加方式-1, isAuthToken = " + isAuthToken + ", key = " + saveKey1);
				camera.TK_start(channelIndex, isAuthToken ? 1 : 0);
			}

			initAudioFormat();
			Log.i(TAG, "---onCreate getVideoMode---");
			camera.requestVideoMode(channelIndex);

			syncTimeZone();

			checkOtaSupport();
		}

		channelName = selectedChannel.getName();
		setupPortraitLayout();

		autoRetry = checkStoragePermission(this);
	}

	/**
	 * Inflates the layout and wires every control to the shared clickListener. It then attaches
	 * the monitor to the camera and channel chosen in initArguments.
	 */
	private void setupPortraitLayout() {
		DebugLog.log(TAG, "==== setupViewInPortraitLayout run ==== type = " + NewMultiViewActivity.viewType);

		setContentView(R.layout.dvr_live_view_acty);

		qualitySwitchLayout = ((RelativeLayout) findViewById(R.id.layout_switch_quality));
		otaLayout = ((RelativeLayout) findViewById(R.id.layout_ota));
		layoutUpdateOTA = ((LinearLayout) findViewById(R.id.layout_update_ota));
		channelPanelA = ((RelativeLayout) findViewById(R.id.relayoutContainler));
		speakerLayout = ((RelativeLayout) findViewById(R.id.speakerLayout));
		layoutCameraInfo = ((RelativeLayout) findViewById(R.id.layoutCameraInfo));

		loadingLayout2 = ((RelativeLayout) findViewById(R.id.layoutTitleBar));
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

		// Channel switching is enabled only while the selected channel reports connected.
		if (selectedChannel.connected) {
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

		if (NewMultiViewActivity.isLiveViewPending) {
			disconnectOverlay.setVisibility(View.GONE);
		} else {
			disconnectOverlay.setVisibility(View.VISIBLE);
		}

		loadingProgressBar = ((ProgressBar) findViewById(R.id.s_progressBar));
		loadingProgress = ((ProgressBar) findViewById(R.id.recodingprogressBar));

		soundButton = ((ImageButton) findViewById(R.id.btn_sound));
		portraitSoundButton = ((ImageButton) findViewById(R.id.btnSound));
		landscapeCallButton = ((ImageButton) findViewById(R.id.btn_speaker));
		callButton = ((ImageButton) findViewById(R.id.btnSpeaker));
		landRecordButton = ((ImageButton) findViewById(R.id.button_recording));
		recordButton = ((ImageButton) findViewById(R.id.buttonRecording));
		landscapeSnapshotButton = ((ImageButton) findViewById(R.id.button_snapshot));
		fullscreenButton = ((ImageButton) findViewById(R.id.buttonSnapshot));
		qvgaButton = ((ImageButton) findViewById(R.id.button_QVGA));
		portraitQvgaButton = ((ImageButton) findViewById(R.id.buttonQVGA));
		fullScreenButton = ((ImageButton) findViewById(R.id.btnFullScreen));
		channelListButton = ((ImageButton) findViewById(R.id.btn_eventlist));

		backButton = ((ImageButton) findViewById(R.id.button_vertical));
		portraitVerticalButton = ((ImageButton) findViewById(R.id.buttonVertical));

		landscapeHorizontalButton = ((ImageButton) findViewById(R.id.button_horizontal));
		horizontalToggleButton = ((ImageButton) findViewById(R.id.buttonHorizontal));
		landscapeBottomBar = ((LinearLayout) findViewById(R.id.null_layout));
		contentPanel = ((LinearLayout) findViewById(R.id.videoQualityLayout));

		channelPanelB = ((LinearLayout) findViewById(R.id.layoutRecording));

		highQualityButton = ((Button) findViewById(R.id.btnMAX));
		cancelButton = ((Button) findViewById(R.id.btnMID));
		confirmButton = ((Button) findViewById(R.id.btnMIN));

		channelNameLabel = ((TextView) findViewById(R.id.recording_tip));
		fpsLabel = ((TextView) findViewById(R.id.tvRecording));
		connectionStatusButton = ((Button) findViewById(R.id.btn_ConnectionStatus));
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
		channelLabelB = ((TextView) findViewById(R.id.txtOnlineNumber));
		sidText = ((TextView) findViewById(R.id.txtSID));
		ptzLayout = ((TextView) findViewById(R.id.txtCMD));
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
		fullscreenButton.setOnClickListener(clickListener);
		qvgaButton.setOnClickListener(clickListener);
		portraitQvgaButton.setOnClickListener(clickListener);
		fullScreenButton.setOnClickListener(clickListener);
		channelListButton.setOnClickListener(clickListener);
		backButton.setOnClickListener(clickListener);
		portraitVerticalButton.setOnClickListener(clickListener);
		landscapeHorizontalButton.setOnClickListener(clickListener);
		horizontalToggleButton.setOnClickListener(clickListener);

		highQualityButton.setOnClickListener(clickListener);
		cancelButton.setOnClickListener(clickListener);
		confirmButton.setOnClickListener(clickListener);
		channelNameView.setOnClickListener(clickListener);
		disconnectOverlay.setOnClickListener(clickListener);

		// Restarts the reconnect count each time the layout is built.
		mConnReconCount = 0;

		videoMonitor = ((VideoMonitor) findViewById(R.id.mVideoMonitor));
		videoMonitor.TK_setMonitorListener(monitorListener);
		videoMonitor.TK_attachCamera(camera, channelIndex);

		setupPortraitLayout2();
	}

	/**
	 * Reapplies UI state from the flags after the layout or mode changes. updateButtonsEnabled
	 * runs last and sees the state set here.
	 */
	private void refreshViewState() {

		hideProgressBar();

		if (isFullScreen) {
			fullScreenButton.setVisibility(View.GONE);
			toolbarLayout.setVisibility(View.VISIBLE);
			loadingLayout2.setVisibility(View.VISIBLE);

			// While recording, snapshot and quality switching are disabled in whichever toolbar is
			// showing.
			if (autoStopEnabled) {
				channelPanelB.setVisibility(View.VISIBLE);
				landRecordButton.setBackgroundResource(R.drawable.btn_lv_record_stop);
				landscapeSnapshotButton.setEnabled(false);
				qvgaButton.setEnabled(false);
			}
		} else {
			fullScreenButton.setVisibility(View.VISIBLE);
			toolbarLayout.setVisibility(View.GONE);
			loadingLayout2.setVisibility(View.VISIBLE);

			if (autoStopEnabled) {
				channelPanelB.setVisibility(View.VISIBLE);
				recordButton.setBackgroundResource(R.drawable.btn_lv_record_stop);
				fullscreenButton.setEnabled(false);
				portraitQvgaButton.setEnabled(false);
			}
		}

		// Each refresh with the call on but talking not yet started sends sound to the device
		// again.
		if (callOn && !talking) {
			Camera camera = this.camera;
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

		// This only disables controls; nothing here enables them again once the monitor is ready.
		if (!isHwCheckEnabled) {
			recordButton.setEnabled(false);
			portraitSoundButton.setEnabled(false);
			callButton.setEnabled(false);
			fullscreenButton.setEnabled(false);
			portraitQvgaButton.setEnabled(false);
			fullScreenButton.setEnabled(false);
			channelListButton.setEnabled(false);
			portraitVerticalButton.setEnabled(false);
			horizontalToggleButton.setEnabled(false);
		}

		// Any status other than connecting or connected, including an empty one, gets the
		// wrong-password background.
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

		if (this.autoPlay && this.camera != null) {
			this.setPhoneSoundEnabled(this.camera, this.channelIndex, this.autoPlay);
		}

		// displayMode -1 means no display mode has been picked; otherwise the last one is applied
		// again.
		if (displayMode != -1) {
			highlightQualityButtons(displayMode);
		}

		updateButtonsEnabled();
	}

	private void showVideoQualityLayout() {

		contentPanel.setVisibility(View.VISIBLE);
	}

	/**
	 * True only for the exact MEDIA_MOUNTED state, so read-only or absent storage gives false.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	private void handleBackKey(int keyCode) {

		DebugLog.log(TAG, "==== onKeyDown KEYCODE_BACK myCamera = " + camera);
		hideProgressBar();

		// Records how the view was left: 1 for speaker, 2 for call, 0 for neither. Speaker wins
		// when both are on, as after a 2000 event on a type 1 device.
		if (camera != null) {
			camera.active = false;
			if (autoPlay) {
				camera.viewMode = 1;
			} else if (callOn) {
				camera.viewMode = 2;
			} else {
				camera.viewMode = 0;
			}
		}

		// -1 is Activity.RESULT_OK.
		setResult(-1);
		finish();
	}

	/**
	 * Removing a runnable that is not pending does nothing, so these cancel helpers may be called
	 * at any time.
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
	 * Cancels with interrupt and clears the field, so a second call does nothing.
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
	 * The bar is hidden only once the monitor is ready, so it stays visible while video is still
	 * loading. The change is posted to the UI thread so camera callbacks can call this from other
	 * threads.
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
}
