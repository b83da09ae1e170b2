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

	private CameraDevice mCamera = null;
	private VideoMonitor mMonitor = null;

	private DeviceInfo mDevice = null;
	private ChannelInfo mSelectedChannel = null;
	private ArrayList<ChannelInfo> mChannelList = new ArrayList<ChannelInfo>();

	private int mChannel = 0;

	private int mFrameRate = 0;

	private boolean isSpeakerOn = false;
	private boolean isCallOn = false;
	private boolean isRecordOn = false;

	private boolean isStartToTalk = false;

	private TextView mSID, mFrameCount, mIncompleteFrameCount, mOnlineNm,
			mFrameRateText, mBitRateText, mCodecText,
			mNetworkMode, mCMD;

	private Handler mHandler = null;

	private Handler mCameraHandler = null;

	private String strConnectionStatus = "";
	private Context context;

	private String deviceUid;
	private String deviceUuid;
	private String channelName;

	private boolean isActivity = false;

	private boolean isMonitorReady = false;

	private boolean isNeedRecon = false;

	private String mEventType = "";
	private int mConnReconCount = 0;
	private int displayMode = -1;
	private boolean hasStoragePermission = true;
	private boolean isFullScreen = false;
	private boolean hasAuthKey;
	private String authKey;
	private int currentVersion;
	private String latestVersion;

	private Timer mTimer = null;

	private ScheduledFuture dialogDelayFuture = null;

	private Button btnMax, btnMid, btnMin, btnConnectionStatus;

	private TextView txtShowFPS, txtShowBPS, txtOnlineNum, txtShowSID,
			txtShowCMD, txtShowFrameRatio, txtFrameCountSlash,
			txtResolution, txtResolution1, tvTitle, tvRecording, tvRecordingTip;

	private ProgressBar sProgressBar, recodingProgressBar;

	private LinearLayout layoutUpdateOTA, nulllayout,
			videoQualityLayout, layoutRecording, pnlCameraInfo;

	// Buttons with snake_case ids belong to the full-screen toolbar, the others to the portrait layout
	private ImageButton btnSoundFull, btnSound, btnSpeakerFull, btnSpeaker,
			btnRecordingFull, btnRecording, btnSnapshotFull, btnSnapshot,
			btnQvgaFull, btnQvga, btnFullScreen, btnEventList, bar_right_imgBtn,
			btnVerticalFull, btnVertical, btnHorizontalFull, btnHorizontal;

	private TextView tvLoading;

	private ImageView iv_loading, item_first_image, item_bg_image, play_img;

	private RelativeLayout layoutcall, rlOnline, speakerLayout,
			layoutQuality, loadingLayout, toolbarLayout, layoutCameraInfo,
			layoutTitleBar, layout_ptz;

	private AnimationDrawable loadingAnimation;
	private RelativeLayout ota_layout;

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
		isActivity = true;
		// Both handlers must exist before cancelIframeDelayRun or connectRunnable use them a few
		// lines below.
		mHandler = new WeakHandler<>(handlerCallback);
		mCameraHandler = new WeakHandler<>(cameraHandlerCallback);
		deviceUid = bundle.getString("dev_uid");
		deviceUuid = bundle.getString("dev_uuid");
		bundle.getString("view_pwd");
		strConnectionStatus = bundle.getString("conn_status");
		mChannel = bundle.getInt("camera_channel");
		bundle.getInt("camera_channel", 0);
		bundle.getInt("MonitorIndex", 0);
		mEventType = bundle.getString("event_type", "");
		DebugLog.log(TAG, "eventType = " + mEventType);

		// Keys are built from the device uid, so each device keeps its own auth flag and value.
		String saveKey = deviceUid + "_auth_key";
		String saveValueKey = deviceUid + "_auth_key_value";
		hasAuthKey = (Boolean) SharedPrefs.get(this, saveKey, Boolean.FALSE);
		authKey = (String) SharedPrefs.get(this, saveValueKey, "");

		// A camera matches only when both uid and uuid agree, ignoring case. The match is marked
		// active, given the channel, and registered for IOTC callbacks.
		for (CameraDevice cam : InitCamActivity.mCameraList) {
			if (!deviceUid.equalsIgnoreCase(cam.getUid()) || !deviceUuid.equalsIgnoreCase(cam.getUuid())) {
				continue;
			}
			mCamera = cam;
			cam.active = true;
			cam.channelIndex = mChannel;
			cam.TK_registerIOTCListener(iotcListener);
			break;
		}
		for (DeviceInfo dev : InitCamActivity.mDeviceList) {
			if (deviceUid.equalsIgnoreCase(dev.uid) && deviceUuid.equalsIgnoreCase(dev.uuid)) {
				mDevice = dev;
				break;
			}
		}

		// Matched on uid only and case-sensitively, unlike the lookups above. mChannelList becomes
		// the terminal's own list object rather than a copy of it.
		for (int i = 0; i < InitCamActivity.mBatteryDoorbellTerminalList.size(); i++) {
			if (InitCamActivity.mBatteryDoorbellTerminalList.get(i).uid.equals(deviceUid)) {
				mChannelList = InitCamActivity.mBatteryDoorbellTerminalList.get(i).channels;
				for (int j = 0; j < mChannelList.size(); j++) {
					// mSelectedChannel stays null when no entry carries mChannel; channelName is
					// read from it below without a check.
					if (mChannel == mChannelList.get(j).channel) {
						mSelectedChannel = mChannelList.get(j);
						Log.i(TAG, "mSelectedChannel =: " + mChannel);
						break;
					}
				}
				break;
			}
		}

		// Event type 2000 on a type 1 device opens with speaker and call both on. On other device
		// types, and for any other non-empty event, a reconnect is forced instead. An empty event
		// type means no forced reconnect.
		if (mEventType.equalsIgnoreCase("2000")) {
			// mDevice is used here without a null check, so a device entry with the same uid and
			// uuid is expected to exist.
			if (mDevice.type == 1) {
				isSpeakerOn = true;
				isCallOn = true;
			} else {
				cancelIframeDelayRun();
				isNeedRecon = true;
			}
		} else if (mEventType.equalsIgnoreCase("")) {
			isNeedRecon = false;
		} else {
			cancelIframeDelayRun();
			isNeedRecon = true;
		}

		DebugLog.log(TAG, "mDevice.Type == DEVICE_TYEP_DVR-----> mDevice.Type " + mDevice.type);
		// Type 2 sets the shared auto-run flag before setupPortraitLayout reads it to hide the
		// online overlay.
		if (mDevice.type == 2) {
			NewMultiViewActivity.isAutoRunLive = true;
			DebugLog.log(TAG, "mDevice.Type == DEVICE_TYEP_DVR-----> isAutoRunLive = " + NewMultiViewActivity.isAutoRunLive);
		}

		if (mCamera != null) {
			DebugLog.log(TAG, "==== myCamera != null ====");
			mCamera.TK_registerIOTCListener(iotcListener);
			// The reconnect is posted 800 ms later on mHandler so cancelConnectDelayRun can still
			// withdraw it. It runs when the session is down, a reconnect was forced, or no status
			// was passed in.
			if (!mCamera.TK_isSessionConnected() || isNeedRecon || "".equals(strConnectionStatus)) {
				DebugLog.log(TAG, "==== ! myCamera.TK_isSessionConnected() ====  mConnStatus:" + strConnectionStatus + ", isNeedRecon:" + isNeedRecon);
				mHandler.postDelayed(connectRunnable, 800L);
			}
			// A live session with a closed channel starts that channel now. The stored auth-token
			// flag picks mode 1, and mode 0 otherwise. This can happen together with the delayed
			// reconnect above when isNeedRecon is set.
			if ((mCamera.TK_isSessionConnected()) && (!mCamera.TK_isChannelConnected(mChannel))) {
				String saveKey1 = deviceUid + "_auth_token";
				boolean isAuthToken = (Boolean) SharedPrefs.get(this, saveKey1, Boolean.FALSE);
				LogUtils.E(TAG, "添加方式-1, isAuthToken = " + isAuthToken + ", key = " + saveKey1);
				mCamera.TK_start(mChannel, isAuthToken ? 1 : 0);
			}

			initAudioFormat();
			Log.i(TAG, "---onCreate getVideoMode---");
			mCamera.getVideoMode(mChannel);

			syncTimeZone();

			checkOtaSupport();
		}

		channelName = mSelectedChannel.getName();
		setupPortraitLayout();

		hasStoragePermission = checkStoragePermission(this);
	}

	/**
	 * Inflates the layout and wires every control to the shared clickListener. It then attaches
	 * the monitor to the camera and channel chosen in initArguments.
	 */
	private void setupPortraitLayout() {
		DebugLog.log(TAG, "==== setupViewInPortraitLayout run ==== type = " + NewMultiViewActivity.viewType);

		setContentView(R.layout.dvr_live_view_acty);

		layoutQuality = ((RelativeLayout) findViewById(R.id.layout_switch_quality));
		ota_layout = ((RelativeLayout) findViewById(R.id.layout_ota));
		layoutUpdateOTA = ((LinearLayout) findViewById(R.id.layout_update_ota));
		layoutcall = ((RelativeLayout) findViewById(R.id.relayoutContainler));
		speakerLayout = ((RelativeLayout) findViewById(R.id.speakerLayout));
		layoutCameraInfo = ((RelativeLayout) findViewById(R.id.layoutCameraInfo));

		layoutTitleBar = ((RelativeLayout) findViewById(R.id.layoutTitleBar));
		toolbarLayout = ((RelativeLayout) findViewById(R.id.toolbarLayout));
		layout_ptz = ((RelativeLayout) findViewById(R.id.layout_ptz));
		layout_ptz.setVisibility(View.GONE);

		tvTitle = ((TextView) findViewById(R.id.tvTitle));
		tvTitle.setText(channelName);
		tvTitle.setOnClickListener(clickListener);

		layoutUpdateOTA.setOnClickListener(clickListener);

		bar_right_imgBtn = ((ImageButton) findViewById(R.id.bar_right_imgBtn));
		bar_right_imgBtn
				.setBackgroundResource(R.drawable.btn_live_channel_switch);
		bar_right_imgBtn.setVisibility(View.VISIBLE);
		bar_right_imgBtn.setOnClickListener(channelSwitchClickListener);

		// Channel switching is enabled only while the selected channel reports connected.
		if (mSelectedChannel.connected) {
			bar_right_imgBtn.setEnabled(true);
		} else {
			bar_right_imgBtn.setEnabled(false);
		}

		loadingLayout = ((RelativeLayout) findViewById(R.id.layout_loading));
		tvLoading = ((TextView) findViewById(R.id.tv_loading));
		iv_loading = ((ImageView) findViewById(R.id.iv_loading));

		loadingAnimation = AnimationHelper.setupConnectingAnimation(this, iv_loading);

		rlOnline = ((RelativeLayout) findViewById(R.id.rl_online));
		item_first_image = ((ImageView) findViewById(R.id.item_first_image));
		item_bg_image = ((ImageView) findViewById(R.id.item_bg_image));
		play_img = ((ImageView) findViewById(R.id.play_img));

		if (NewMultiViewActivity.isAutoRunLive) {
			rlOnline.setVisibility(View.GONE);
		} else {
			rlOnline.setVisibility(View.VISIBLE);
		}

		sProgressBar = ((ProgressBar) findViewById(R.id.s_progressBar));
		recodingProgressBar = ((ProgressBar) findViewById(R.id.recodingprogressBar));

		btnSoundFull = ((ImageButton) findViewById(R.id.btn_sound));
		btnSound = ((ImageButton) findViewById(R.id.btnSound));
		btnSpeakerFull = ((ImageButton) findViewById(R.id.btn_speaker));
		btnSpeaker = ((ImageButton) findViewById(R.id.btnSpeaker));
		btnRecordingFull = ((ImageButton) findViewById(R.id.button_recording));
		btnRecording = ((ImageButton) findViewById(R.id.buttonRecording));
		btnSnapshotFull = ((ImageButton) findViewById(R.id.button_snapshot));
		btnSnapshot = ((ImageButton) findViewById(R.id.buttonSnapshot));
		btnQvgaFull = ((ImageButton) findViewById(R.id.button_QVGA));
		btnQvga = ((ImageButton) findViewById(R.id.buttonQVGA));
		btnFullScreen = ((ImageButton) findViewById(R.id.btnFullScreen));
		btnEventList = ((ImageButton) findViewById(R.id.btn_eventlist));

		btnVerticalFull = ((ImageButton) findViewById(R.id.button_vertical));
		btnVertical = ((ImageButton) findViewById(R.id.buttonVertical));

		btnHorizontalFull = ((ImageButton) findViewById(R.id.button_horizontal));
		btnHorizontal = ((ImageButton) findViewById(R.id.buttonHorizontal));
		nulllayout = ((LinearLayout) findViewById(R.id.null_layout));
		videoQualityLayout = ((LinearLayout) findViewById(R.id.videoQualityLayout));

		layoutRecording = ((LinearLayout) findViewById(R.id.layoutRecording));

		btnMax = ((Button) findViewById(R.id.btnMAX));
		btnMid = ((Button) findViewById(R.id.btnMID));
		btnMin = ((Button) findViewById(R.id.btnMIN));

		tvRecordingTip = ((TextView) findViewById(R.id.recording_tip));
		tvRecording = ((TextView) findViewById(R.id.tvRecording));
		btnConnectionStatus = ((Button) findViewById(R.id.btn_ConnectionStatus));
		btnConnectionStatus.bringToFront();

		txtResolution = ((TextView) findViewById(R.id.txtResolution));
		txtResolution1 = ((TextView) findViewById(R.id.txtResolution1));

		pnlCameraInfo = ((LinearLayout) findViewById(R.id.pnlCameraInfo));
		pnlCameraInfo.setVisibility(View.GONE);

		txtShowFPS = ((TextView) findViewById(R.id.txtShowFPS));
		txtShowBPS = ((TextView) findViewById(R.id.txtShowBPS));
		txtOnlineNum = ((TextView) findViewById(R.id.txtShowOnlineNumber));
		txtShowSID = ((TextView) findViewById(R.id.txtShowSID));
		txtShowCMD = ((TextView) findViewById(R.id.txtShowCMD));
		txtShowFrameRatio = ((TextView) findViewById(R.id.txtShowFrameRatio));
		txtFrameCountSlash = ((TextView) findViewById(R.id.txtFrameCountSlash));
		mNetworkMode = ((TextView) findViewById(R.id.txtConnectionMode));
		mCodecText = ((TextView) findViewById(R.id.txtCodec));
		txtResolution = ((TextView) findViewById(R.id.txtResolution));
		mFrameRateText = ((TextView) findViewById(R.id.txtFrameRate));
		mBitRateText = ((TextView) findViewById(R.id.txtBitRate));
		mOnlineNm = ((TextView) findViewById(R.id.txtOnlineNumber));
		mSID = ((TextView) findViewById(R.id.txtSID));
		mCMD = ((TextView) findViewById(R.id.txtCMD));
		mFrameCount = ((TextView) findViewById(R.id.txtFrameCount));
		mIncompleteFrameCount = ((TextView) findViewById(R.id.txtIncompleteFrameCount));

		mNetworkMode.setText("");

		btnSoundFull.setOnClickListener(clickListener);
		btnSound.setOnClickListener(clickListener);
		btnSpeakerFull.setOnClickListener(clickListener);
		btnSpeaker.setOnClickListener(clickListener);
		btnRecordingFull.setOnClickListener(clickListener);
		btnRecording.setOnClickListener(clickListener);
		btnSnapshotFull.setOnClickListener(clickListener);
		btnSnapshot.setOnClickListener(clickListener);
		btnQvgaFull.setOnClickListener(clickListener);
		btnQvga.setOnClickListener(clickListener);
		btnFullScreen.setOnClickListener(clickListener);
		btnEventList.setOnClickListener(clickListener);
		btnVerticalFull.setOnClickListener(clickListener);
		btnVertical.setOnClickListener(clickListener);
		btnHorizontalFull.setOnClickListener(clickListener);
		btnHorizontal.setOnClickListener(clickListener);

		btnMax.setOnClickListener(clickListener);
		btnMid.setOnClickListener(clickListener);
		btnMin.setOnClickListener(clickListener);
		tvTitle.setOnClickListener(clickListener);
		rlOnline.setOnClickListener(clickListener);

		// Restarts the reconnect count each time the layout is built.
		mConnReconCount = 0;

		mMonitor = ((VideoMonitor) findViewById(R.id.mVideoMonitor));
		mMonitor.TK_setMonitorListener(monitorListener);
		mMonitor.TK_attachCamera(mCamera, mChannel);

		setupPortraitLayout2();
	}

	/**
	 * Reapplies UI state from the flags after the layout or mode changes. updateButtonsEnabled
	 * runs last and sees the state set here.
	 */
	private void refreshViewState() {

		hideProgressBar();

		if (isFullScreen) {
			btnFullScreen.setVisibility(View.GONE);
			toolbarLayout.setVisibility(View.VISIBLE);
			layoutTitleBar.setVisibility(View.VISIBLE);

			// While recording, snapshot and quality switching are disabled in whichever toolbar is
			// showing.
			if (isRecordOn) {
				layoutRecording.setVisibility(View.VISIBLE);
				btnRecordingFull.setBackgroundResource(R.drawable.btn_lv_record_stop);
				btnSnapshotFull.setEnabled(false);
				btnQvgaFull.setEnabled(false);
			}
		} else {
			btnFullScreen.setVisibility(View.VISIBLE);
			toolbarLayout.setVisibility(View.GONE);
			layoutTitleBar.setVisibility(View.VISIBLE);

			if (isRecordOn) {
				layoutRecording.setVisibility(View.VISIBLE);
				btnRecording.setBackgroundResource(R.drawable.btn_lv_record_stop);
				btnSnapshot.setEnabled(false);
				btnQvga.setEnabled(false);
			}
		}

		// Each refresh with the call on but talking not yet started sends sound to the device
		// again.
		if (isCallOn && !isStartToTalk) {
			Camera camera = mCamera;
			if (camera != null) {
				camera.TK_startSoundToDevice(mChannel);
				btnSpeaker
						.setBackgroundResource(R.drawable.btn_lv_talking_h);
				btnSpeakerFull.setBackgroundResource(R.drawable.btn_lv_talking_s_h);
			}
		} else {
			recodingProgressBar.setVisibility(View.GONE);
			btnSpeaker.setBackgroundResource(R.drawable.btn_call_on_switch);
			btnSpeakerFull.setBackgroundResource(R.drawable.btn_land_call_on_switch);
		}

		// This only disables controls; nothing here enables them again once the monitor is ready.
		if (!isMonitorReady) {
			btnRecording.setEnabled(false);
			btnSound.setEnabled(false);
			btnSpeaker.setEnabled(false);
			btnSnapshot.setEnabled(false);
			btnQvga.setEnabled(false);
			btnFullScreen.setEnabled(false);
			btnEventList.setEnabled(false);
			btnVertical.setEnabled(false);
			btnHorizontal.setEnabled(false);
		}

		// Any status other than connecting or connected, including an empty one, gets the
		// wrong-password background.
		if (btnConnectionStatus != null) {
			if (getText(R.string.connstus_connecting).toString()
					.equals(strConnectionStatus)) {
				btnConnectionStatus
						.setBackgroundResource(R.drawable.btn_corners_connecting);

			} else if (getText(R.string.connstus_connected).toString()
					.equals(strConnectionStatus)) {
				btnConnectionStatus
						.setBackgroundResource(R.drawable.btn_corners_online);

			} else if (getText(R.string.connstus_wrong_password).toString()
					.equals(strConnectionStatus)) {
				btnConnectionStatus
						.setBackgroundResource(R.drawable.btn_corners_wrongpw);
			} else {
				btnConnectionStatus
						.setBackgroundResource(R.drawable.btn_corners_wrongpw);
			}

		}

		btnConnectionStatus.setText(strConnectionStatus);

		if (this.isSpeakerOn && this.mCamera != null) {
			this.setPhoneSoundEnabled(this.mCamera, this.mChannel, this.isSpeakerOn);
		}

		// displayMode -1 means no display mode has been picked; otherwise the last one is applied
		// again.
		if (displayMode != -1) {
			onClickLiveview(displayMode);
		}

		updateButtonsEnabled();
	}

	private void showVideoQualityLayout() {

		videoQualityLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * True only for the exact MEDIA_MOUNTED state, so read-only or absent storage gives false.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	private void handleBackKey(int keyCode) {

		DebugLog.log(TAG, "==== onKeyDown KEYCODE_BACK myCamera = " + mCamera);
		hideProgressBar();

		// Records how the view was left: 1 for speaker, 2 for call, 0 for neither. Speaker wins
		// when both are on, as after a 2000 event on a type 1 device.
		if (mCamera != null) {
			mCamera.active = false;
			if (isSpeakerOn) {
				mCamera.viewMode = 1;
			} else if (isCallOn) {
				mCamera.viewMode = 2;
			} else {
				mCamera.viewMode = 0;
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
			mHandler.removeCallbacks(liveTimeoutRunnable);
		}
	}

	private void cancelDelayRun() {
		if (hideStatusRunnable != null) {
			DebugLog.log(TAG, "==== reMoveDelayRun ====");
			mHandler.removeCallbacks(hideStatusRunnable);
		}
	}

	private void cancelDelayRun30Min() {
		if (watchTimeoutRunnable != null) {
			DebugLog.log(TAG, "==== reMoveDelayRun30Min ====");
			mHandler.removeCallbacks(watchTimeoutRunnable);
		}
	}

	private void cancelConnectDelayRun() {
		if (connectRunnable != null) {
			DebugLog.log(TAG, "==== reMoveDelayRunConnect ====");
			mHandler.removeCallbacks(connectRunnable);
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
			mHandler.removeCallbacks(iframeTimeoutRunnable);
		}
	}

	private void cancelQvgaDelayRun() {
		if (hideQvgaRunnable != null) {
			DebugLog.log(TAG, "==== reMoveDelayRunQVGA ====");
			mHandler.removeCallbacks(hideQvgaRunnable);
		}
	}

	private void cancelStartListenDelayRun() {
		if (startListenRunnable != null) {

			DebugLog.log(TAG, "==== delayRunStartListen ====");
			mHandler.removeCallbacks(startListenRunnable);
		}
	}

	/**
	 * The bar is hidden only once the monitor is ready, so it stays visible while video is still
	 * loading. The change is posted to the UI thread so camera callbacks can call this from other
	 * threads.
	 */
	private void hideProgressBar() {
		DebugLog.log(TAG, "==== reMoveprogress ====");
		if (sProgressBar != null && sProgressBar.getVisibility() == View.VISIBLE && isMonitorReady) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					sProgressBar.setVisibility(View.GONE);
				}
			});
		}
	}
}
