package com.tutk.kalay;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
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
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import com.clarecontrols.clarevisionplustutk.R;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.VideoMonitor;
import com.tutk.IOTC.camera.InterfaceCtrl;
import com.tutk.kalay.util.AnimationHelper;
import com.tutk.kalay.view.ConfirmDialog;
import com.tutk.kalay.view.MessageDialog;
import com.tutk.kalay.view.roundmenu.DLRoundMenuView;
import com.tutk.kalay.xunfei.VoiceLineView;
import com.tutk.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Live view screen for one camera, picked by the "dev_uid" and "dev_uuid" extras; it is its own
 * touch listener so the four PTZ arrow buttons can react to press and release.
 */
public class LiveViewNewActivity extends Activity implements
	ConfirmDialog.ConfirmDialogListener, View.OnTouchListener {

	private static final int AUDIO_PERMISSION_REQUEST_CODE = 100;

	private LinearLayout cameraInfoPanel;
	private TextView fpsText;
	private TextView bitrateText;
	private ImageButton landSoundButton;
	private TextView labelText1;
	private ImageButton soundButton;
	private TextView cmdText;
	private ImageButton landCallButton;
	private TextView frameRatioText;
	private ImageButton callButton;
	private TextView frameCountSlashText;
	private ImageButton landRecordButton;
	private TextView connectionModeText;
	private ImageButton recordButton;
	private TextView codecText;
	private ImageButton landSnapshotButton;
	private TextView ioInfoText;
	private ImageButton btnMute;
	private TextView labelText0;
	private ImageButton landQvgaButton;
	private TextView frameRateText;
	private boolean enableAuthKey;
	private ImageButton qvgaButton;
	private TextView bitRateText;
	private String authKeyValue;
	private ImageButton btnZoomIn;
	private TextView labelText9;
	private ImageButton btnAudio;
	private TextView labelText10;
	private ImageButton btnPlay;
	private TextView frameCountText;
	private ImageButton btnFlipAlt;
	private TextView audioFrameText;
	private ImageButton landFlipAltButton;
	private TextView incompleteFrameCountText;
	private ImageButton btnBack;
	private LinearLayout speechLayout;
	private ImageButton btnExtra;
	private VoiceLineView voiceLineView;
	private RelativeLayout loadingLayout;
	private ImageView speechCancelView;
	private ImageView bgImageLeft;
	private TextView speechText;
	private ImageView bgImageRight;
	private ImageView bgImageCenter;
	private RelativeLayout layoutUTC;
	private RelativeLayout otaLayout;
	private Context activityContext;
	private LinearLayout ptzLayout;
	private String contacts;
	private LinearLayout bottomBar;
	private String user;
	private LinearLayout controlPanel;
	private LinearLayout loadingPanel;
	private RelativeLayout cameraInfoLayout;
	private RelativeLayout containerLayout;
	private ProgressBar progressBar;
	private RelativeLayout recordLayout;
	private ImageView coverImage;
	private RelativeLayout bottomBar2;
	private RelativeLayout topBar;
	private RelativeLayout audioLayout;
	private TextView titleText;
	private RelativeLayout portraitPtzColumn;
	private DLRoundMenuView ptzRoundMenu;
	private RelativeLayout loadingLayout2;
	private int selectedMode;
	private ImageButton btnPtzToggle;
	private TextView animTextView;
	private ImageButton btnPtzLandToggle;
	private ImageView animImageView;
	private ImageButton ptzRightButton;
	private AnimationDrawable loadingAnimation;
	private ImageButton ptzLeftButton;
	private AnimationDrawable loadingAnimation2;
	private ImageButton ptzUpButton;
	private ImageButton ptzDownButton;
	private String mTempDeviceId;
	private Button btnHighQuality;
	private Button btnMediumQuality;
	private Button btnLowQuality;
	private int viewHeight;
	private TextView elapsedTimeText;
	private TextView statusText;
	private Button connectButton;
	private TextView fpsText2;
	private com.tutk.kalay.camera.CameraDevice camera = null;
	private DeviceInfo deviceInfo = null;
	private VideoMonitor videoMonitor = null;
	private int channel = 0;
	private int deviceIndex = 0;
	private long bitRate = 0L;
	private boolean isStandardMode = false;
	private boolean canTalk = false;
	private boolean isBorderMode = false;
	private String connectStatus = "";
	private boolean isStarted = false;
	private boolean isConnected = false;
	private boolean needForceConnect = false;
	private boolean pausedForNotification = false;
	private String notificationType = "";
	private int currentMode = 0;
	private String cameraPassword = "";
	private boolean notCheckPassword = false;
	private boolean mShowRequestPermission = false;
	/**
	 * Both permissions are always requested together, even if only one is missing.
	 */
	String[] Permissions = new String[]{
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.RECORD_AUDIO
	};
	List<String> mPermissionList = new ArrayList<>();
	private boolean isPermissionAsked = false;
	private boolean isPermissionGranted = false;
	private boolean isActive = false;
	private boolean isChecking = false;
	/**
	 * Built when the activity is constructed, so it exists before getIntentData registers it with
	 * a camera.
	 */
	private InterfaceCtrl.OnDecoderRgbListener rgbListener = new RgbDecoderListener(this);

	/**
	 * Only acts when the stored audio format differs from the camera's input codec; a negative
	 * codec id leaves the camera unchanged. Needs camera and deviceInfo to be set, which is why it
	 * runs only inside the camera null check.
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
	 * Sets up window flags, reads the extras, binds the matching camera and device record,
	 * connects if needed, then builds the UI. Must run before anything that uses camera or
	 * deviceInfo.
	 */
	private void getIntentData(Bundle bundle) {
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		activityContext = this;
		isStarted = true;

		contacts = bundle.getString("dev_uid");
		user = bundle.getString("dev_uuid");
		bundle.getString("view_pwd");
		connectStatus = bundle.getString("conn_status");
		channel = bundle.getInt("camera_channel");
		bundle.getInt("camera_channel");
		bundle.getInt("MonitorIndex");
		notificationType = bundle.getString("event_type","");
		// The assignment inside the call also sets mTempDeviceId, so the password-check preference
		// key is the device uid itself.
		notCheckPassword = (boolean) SharedPrefs.get(this, mTempDeviceId = contacts,  false);
		LogUtils.I("LiveViewNewActivity", "检测密码key：" + mTempDeviceId + ", notCheckPassword = " + notCheckPassword);
		// Auth key settings are stored per device, e.g. uid "ABC" gives keys "ABC_auth_key" and
		// "ABC_auth_key_value"; missing values default to false and "".
		String keyName =  contacts + "_auth_key";
		String keyValueName =  contacts + "_auth_key_value";
		enableAuthKey = (boolean) SharedPrefs.get(this, keyName,  false);
		authKeyValue = (String) SharedPrefs.get(this, keyValueName,  "");

		// Uid and uuid must both match, ignoring case; the first match wins. If nothing matches,
		// camera stays null.
		for (com.tutk.kalay.camera.CameraDevice c : InitCamActivity.cameraList) {
			if (contacts.equalsIgnoreCase(c.getDeviceUid())
					&& user.equalsIgnoreCase(c.getDeviceUuid())) {
				camera = c;
				camera.liveViewActive = true;
				camera.TK_registerIOTCListener(mIOTCListener);
				// The YUV and RGB listeners are registered only if the permission flags are
				// already set when this runs.
				if (isPermissionAsked)
					camera.TK_registerYuvListener(yuvListener);
				if (isPermissionGranted)
					camera.TK_registerRgbListener(rgbListener);
				break;
			}
		}
		// Later lines use deviceInfo without a null check, so a matching entry must exist in
		// deviceInfos.
		for (DeviceInfo info : InitCamActivity.deviceInfos) {
			if (contacts.equalsIgnoreCase(info.uid)
					&& user.equalsIgnoreCase(info.uuid)) {
				deviceInfo = info;
				break;
			}
		}
		// DebugLog.enabled is a shared flag, so this device's debug mode turns logging on or off
		// for every user of DebugLog.
		if(deviceInfo.debugMode == 1 )
			DebugLog.enabled = true;
		else
			DebugLog.enabled = false;

		LogUtils.E("LiveViewNewActivity", "推送类型-1：2000, 设备类型：" + deviceInfo.deviceType);
		// A "2000" event on device type 1 opens in standard mode with talk allowed and no forced
		// reconnect. Any other device type, or any other non-empty event type, stops the current
		// task and forces a reconnect. An empty type, also the default when the extra is absent,
		// never forces one.
		if (notificationType.equalsIgnoreCase("2000")) {
			if (deviceInfo.deviceType == 1) {
				isStandardMode = true;
				canTalk = true;
			}else{
				stopCurrentTask();
				needForceConnect = true;
			}

		}else if (notificationType.equalsIgnoreCase("")){
			needForceConnect = false;
		}
		else{
			stopCurrentTask();
			needForceConnect = true;
		}

		Log.i("LiveViewNewActivity", "==== myCamera != null ====" + deviceInfo.viewAccount);
		if (camera != null) {
			if (deviceInfo.deviceType == 1){
				camera.TK_startAcousticEchoCanceler();
			}
			camera.TK_registerIOTCListener(mIOTCListener);
			camera.TK_removeAllCmd();
			// Reconnects when the session is down, a reconnect is forced, or the passed status is
			// empty. A null status (extra absent) does not trigger this on its own, because
			// "".equals(null) is false.
			if (!camera.TK_isSessionConnected() || needForceConnect || "".equals(connectStatus)) {
				DebugLog.log("LiveViewNewActivity", "==== ! myCamera.isSessionConnected() ====");
				// The old session is dropped first so TK_connect always starts from a disconnected
				// state.
				camera.TK_disconnect();
				// The four-argument connect is used only when an auth key was enabled for this
				// device.
				if (enableAuthKey)
					camera.TK_connect(contacts,deviceInfo.viewAccount, deviceInfo.viewPassword, authKeyValue);
				else
					camera.TK_connect(contacts,	deviceInfo.viewAccount, deviceInfo.viewPassword);
			}
			// Runs after any reconnect so the codec is checked against the current session.
			initAudioFormat();
		}

		// The layout is built before the permission request, and it needs both deviceInfo (title)
		// and camera (monitor attach).
		setupViewInPortraitLayout();
		initPermission();
		// When channel 0 is not connected the password check below is skipped, so no dialog
		// appears for an offline camera.
		if (!camera.TK_isChannelConnected(0)) {
			return;
		}
		// A password that is not letters/digits/special characters, or outside 8 to 20 characters, must be changed
		if ((!AppUtils.isAlphanumericMixed(deviceInfo.viewPassword) && !AppUtils.containsSpecialChar(deviceInfo.viewPassword))
				|| deviceInfo.viewPassword.length() < 8 || deviceInfo.viewPassword.length() > 20){
			// isActive marks that the change-password prompt is showing; cameraPassword keeps the
			// current password for the change dialog. Example: "abc123" is only 6 characters, so
			// it triggers the prompt.
			isActive = true;
			cameraPassword = deviceInfo.viewPassword;
			MessageDialog dialog = new MessageDialog(this, getText(R.string.txt_modify_camera_password).toString(),getText(R.string.txt_modify_camera_password_ok).toString(), false);
			dialog.setMessageDialogListener(new MessageDialog.DialogCallback() {
				@Override
				public void onYesCallback() {
					showChangePasswordDialog();
				}
			});
			dialog.show();
		}else
			isActive = false;
	}

	/**
	 * Rebuilds the list of missing permissions each call. If any are missing, the whole
	 * Permissions array is requested and the result comes back with AUDIO_PERMISSION_REQUEST_CODE.
	 */
	private void initPermission(){
		mPermissionList.clear();
		//逐个判断你需要的权限是否已经通过，没有添加到list中
		for (int i = 0; i < Permissions.length; i++) {
			if (ContextCompat.checkSelfPermission(this, Permissions[i]) != PackageManager.PERMISSION_GRANTED){
				mPermissionList.add(Permissions[i]);
			}
		}
		if (mPermissionList.size() > 0) {
			mShowRequestPermission=true;
			ActivityCompat.requestPermissions(this, Permissions, AUDIO_PERMISSION_REQUEST_CODE);
			Log.i("LiveViewNewActivity", "[initPermission]-正在申请权限，个数：" + mPermissionList.size());
		} else {
			mShowRequestPermission=false;
			Log.i("LiveViewNewActivity", "[initPermission]-有权限");
		}
	}

	/**
	 * setContentView must come first; every findViewById below depends on this layout.
	 */
	private void setupViewInPortraitLayout() {
		DebugLog.log("LiveViewNewActivity", "==== setupViewInPortraitLayout run ==== type = " + NewMultiViewActivity.isCodecUnavailable);
		setContentView(R.layout.live_view_acty);
		layoutUTC = (RelativeLayout) findViewById(R.id.layout_switch_quality);
		otaLayout = (RelativeLayout) findViewById(R.id.layout_ota);
		ptzLayout = (LinearLayout) findViewById(R.id.layout_update_ota);
		containerLayout = (RelativeLayout) findViewById(R.id.relayoutContainler);
		cameraInfoLayout = (RelativeLayout) findViewById(R.id.layoutCameraInfo);
		topBar = (RelativeLayout) findViewById(R.id.layoutTitleBar);
		bottomBar2 = (RelativeLayout) findViewById(R.id.toolbarLayout);
		recordLayout = (RelativeLayout) findViewById(R.id.speakerLayout);
		audioLayout = (RelativeLayout) findViewById(R.id.layout_sound);
		portraitPtzColumn = (RelativeLayout) findViewById(R.id.layout_speak);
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
		ptzRightButton.setOnTouchListener(this);
		ptzLeftButton.setOnTouchListener(this);
		ptzUpButton.setOnTouchListener(this);
		ptzDownButton.setOnTouchListener(this);

		titleText = (TextView) findViewById(R.id.tvTitle);
		titleText.setText(deviceInfo.nickName);
		titleText.setOnClickListener(clickListener);
		btnPlay = (ImageButton) findViewById(R.id.bar_right_imgBtn);
		btnPlay.setBackgroundResource(R.drawable.btn_seting_switch);
		btnPlay.setVisibility(View.VISIBLE);
		btnPlay.setOnClickListener(clickListener);
		loadingLayout2 = (RelativeLayout) findViewById(R.id.layout_loading);
		animTextView = (TextView) findViewById(R.id.tv_loading);
		animImageView = (ImageView) findViewById(R.id.iv_loading);
		loadingAnimation = AnimationHelper.setupConnectingAnimation(this, animImageView);
		loadingLayout = (RelativeLayout) findViewById(R.id.rl_online);
		bgImageLeft = (ImageView) findViewById(R.id.item_first_image);
		bgImageRight = (ImageView) findViewById(R.id.item_bg_image);
		bgImageCenter = (ImageView) findViewById(R.id.play_img);
		// The online overlay stays hidden while NewMultiViewActivity reports a live view is still
		// pending.
		if (NewMultiViewActivity.isLiveViewPending){
			loadingLayout.setVisibility(View.GONE);
		}else{
			loadingLayout.setVisibility(View.VISIBLE);
		}

		loadingAnimation2 = AnimationHelper.setupConnectingAnimation(this, coverImage = (ImageView) findViewById(R.id.iv_loading_play));
		progressBar = (ProgressBar) findViewById(R.id.recodingprogressBar);
		landSoundButton = (ImageButton) findViewById(R.id.btn_sound);
		soundButton = (ImageButton) findViewById(R.id.btnSound);
		landCallButton = (ImageButton) findViewById(R.id.btn_speaker);
		callButton = (ImageButton) findViewById(R.id.btnSpeaker);
		landRecordButton = (ImageButton) findViewById(R.id.button_recording);
		recordButton = (ImageButton) findViewById(R.id.buttonRecording);
		landSnapshotButton = (ImageButton) findViewById(R.id.button_snapshot);
		btnMute = (ImageButton) findViewById(R.id.buttonSnapshot);
		landQvgaButton = (ImageButton) findViewById(R.id.button_QVGA);
		qvgaButton = (ImageButton) findViewById(R.id.buttonQVGA);
		btnZoomIn = (ImageButton) findViewById(R.id.btnFullScreen);
		btnAudio = (ImageButton) findViewById(R.id.btn_eventlist);
		btnFlipAlt = (ImageButton) findViewById(R.id.button_vertical);
		landFlipAltButton = (ImageButton) findViewById(R.id.buttonVertical);
		btnBack = (ImageButton) findViewById(R.id.button_horizontal);
		btnExtra = (ImageButton) findViewById(R.id.buttonHorizontal);
		bottomBar = (LinearLayout) findViewById(R.id.null_layout);
		controlPanel = (LinearLayout) findViewById(R.id.videoQualityLayout);
		loadingPanel = (LinearLayout) findViewById(R.id.layoutRecording);
		btnHighQuality = (Button) findViewById(R.id.btnMAX);
		btnMediumQuality = (Button) findViewById(R.id.btnMID);
		btnLowQuality = (Button) findViewById(R.id.btnMIN);
		statusText = (TextView) findViewById(R.id.recording_tip);
		elapsedTimeText = (TextView) findViewById(R.id.tvRecording);
		connectButton = (Button) findViewById(R.id.btn_ConnectionStatus);
		// Kept above sibling views so the connection button is not covered by the video area.
		connectButton.bringToFront();

		// init info
		fpsText2 = (TextView) findViewById(R.id.txtResolution);
		labelText0 = (TextView) findViewById(R.id.txtResolution1);
		cameraInfoPanel = (LinearLayout) findViewById(R.id.pnlCameraInfo);
		// The camera info panel starts hidden.
		cameraInfoPanel.setVisibility(View.GONE);
		fpsText = (TextView) findViewById(R.id.txtShowFPS);
		bitrateText = (TextView) findViewById(R.id.txtShowBPS);
		labelText1 = (TextView) findViewById(R.id.txtShowOnlineNumber);
		cmdText = (TextView) findViewById(R.id.txtShowSID);
		frameRatioText = (TextView) findViewById(R.id.txtShowCMD);
		frameCountSlashText = (TextView) findViewById(R.id.txtShowFrameRatio);
		connectionModeText = (TextView) findViewById(R.id.txtFrameCountSlash);
		codecText = (TextView) findViewById(R.id.txtConnectionMode);
		ioInfoText = (TextView) findViewById(R.id.txtCodec);

		fpsText2 = (TextView) findViewById(R.id.txtResolution);
		frameRateText = (TextView) findViewById(R.id.txtFrameRate);
		bitRateText = (TextView) findViewById(R.id.txtBitRate);
		labelText9 = (TextView) findViewById(R.id.txtOnlineNumber);
		labelText10 = (TextView) findViewById(R.id.txtSID);
		frameCountText = (TextView) findViewById(R.id.txtCMD);
		audioFrameText = (TextView) findViewById(R.id.txtFrameCount);
		incompleteFrameCountText = (TextView) findViewById(R.id.txtIncompleteFrameCount);
		codecText.setText("");
		speechLayout = (LinearLayout) findViewById(R.id.layout_speech);
		speechCancelView = (ImageView) findViewById(R.id.speech_cancel);
		speechCancelView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resetUI();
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
		btnMute.setOnClickListener(clickListener);
		landQvgaButton.setOnClickListener(clickListener);
		qvgaButton.setOnClickListener(clickListener);
		btnZoomIn.setOnClickListener(clickListener);
		btnAudio.setOnClickListener(clickListener);
		btnFlipAlt.setOnClickListener(clickListener);
		landFlipAltButton.setOnClickListener(clickListener);
		btnBack.setOnClickListener(clickListener);
		btnExtra.setOnClickListener(clickListener);
		btnHighQuality.setOnClickListener(clickListener);
		btnMediumQuality.setOnClickListener(clickListener);
		btnLowQuality.setOnClickListener(clickListener);
		titleText.setOnClickListener(clickListener);
		loadingLayout.setOnClickListener(clickListener);

		// Mode is reset to 0 before the monitor is bound to the camera.
		currentMode = 0;
		videoMonitor = (VideoMonitor) findViewById(R.id.mVideoMonitor);
		// The listener is set before attaching, so monitor callbacks have somewhere to go as soon
		// as the camera is attached.
		videoMonitor.TK_setMonitorListener(monitorListener);
		// Uses the channel from the "camera_channel" extra, not a fixed channel.
		videoMonitor.TK_attachCamera(camera, channel);
		setupPortraitLayout();

		setupRoundMenuListeners();

	}
}
