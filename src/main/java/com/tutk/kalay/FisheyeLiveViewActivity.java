package com.tutk.kalay;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tutk.IOTC.Camera;
import com.tutk.IOTC.CameraListener;
import com.tutk.IOTC.MediaCodecListener;
import com.tutk.IOTC.MonitorClickListener;
import com.tutk.IOTC.camera.InterfaceCtrl;
import com.tutk.ffmpeg.FFmpeg;
import com.tutk.kalay.camera.CameraDevice;
import com.tutk.kalay.dewarp.ClickListener;
import com.tutk.kalay.dewarp.DewarpView;
import com.tutk.kalay.util.TaskExecutor;
import com.tutk.kalay.util.WeakHandler;
import com.tutk.kalay.view.ConfirmDialog;
import com.tutk.utils.LogUtils;

/**
 * Live view for a fisheye camera. Decoded frames become ARGB bitmaps for a DewarpView, and IOTC
 * callbacks are forwarded to uiHandler as messages keyed by their what code.
 */
public class FisheyeLiveViewActivity extends Activity implements MediaCodecListener,
		MonitorClickListener, CameraListener, ConfirmDialog.ConfirmDialogListener, ActivityCallbacks {

	private static final String TAG = "FisheyeLiveViewActivity";

	enum Orientation {
		PORTRAIT,
		LANDSCAPE_ROW_MAJOR,
		LANDSCAPE_COL_MAJOR
	}

	private ImageButton snapshotButton;
	private ImageButton recordButton;
	private ImageButton soundButton;
	private ImageButton speakerButton;
	private ImageButton qvgaButton;
	private RelativeLayout rootLayout;
	private ImageButton hardFullScreenButton;
	private ImageButton dewarpButton;
	private ImageButton fullScreenButton;
	private ImageButton eventListButton;
	private ImageButton fullScreenButton2;
	private ImageButton ptzRightButton;
	private ImageButton ptzLeftButton;
	private RelativeLayout monitorLayout;
	private ImageView firstImage;
	private String authKeyValue;
	private ImageView secondImage;
	private boolean authKeyEnabled;
	private ImageView thirdImage;
	private String newAuthKey;
	private LinearLayout controlBar;
	private LinearLayout controlBar2;
	private TaskExecutor playbackController;
	private Button minButton;
	private Button connectButton;
	private Button confirmButton;
	private TextView cmdInfoText;
	private TextView dateText;
	private TimerThread recordThread;
	private Button cancelButton;
	private String deviceUid;
	private TextView recordingText;
	private String deviceUuid;
	private LinearLayout bottomBar;
	private TextView IPCamText;
	private TextView frameCountSlashText;
	private RelativeLayout connectingOverlay;
	private TextView channelText;
	private RelativeLayout dialogLayout;
	private TextView errorText;
	private ProgressBar progressBar;
	private TextView batteryText;
	private ProgressBar loadingProgressBar;
	private TextView fpsText;
	private boolean viewReady;
	private TextView bpsText;
	private RelativeLayout bottomPanel;
	private TextView frameRateText;
	private RelativeLayout topBar;
	private TextView bitRateText;
	private TextView statusText;
	private TextView codecText;
	private int videoWidth;
	private TextView audioFpsText;
	private int videoHeight;
	private TextView localAddrText;
	private TextView connInfoText;
	private TextView cmdText;
	private TextView onlineCountText;
	private TextView onlineNumberInfoText;
	private TextView recordingTip;
	private Context appContext;
	private CameraDevice camera = null;
	private DeviceInfo deviceInfo = null;

	private int channel = 0;

	private int frameRate = 0;
	private long bitrate = 0;
	private int frameCount = 0;

	private int lastFrameCount = 0;

	private int audioFps = 0;

	private int connectionStep = 0;

	private boolean soundOn = false;

	private boolean talkingToDevice = false;

	private boolean recording = false;

	private boolean channelReady = false;

	private boolean frameListening = false;

	private boolean deviceTalkEnabled = false;

	private String connectionStatus = "";

	private String snapshotPath = null;

	private boolean snapshotPending = false;

	private boolean controlsEnabled = false;

	private boolean iframeRequested = false;

	private boolean barsVisible = false;

	private String eventType = "";

	private int displayMode = -1;

	private String currentPassword = "";
	private String pendingPassword = "";
	private boolean awaitingPasswordResult = false;

	private Handler uiHandler = null;
	private Handler recordHandler = null;

	private int selectedIndex = 0;

	private boolean cancelled = false;

	private boolean stoppedByPause = false;

	private boolean autoHideEnabled = true;
	/**
	 * 180 * 1000 = 180000 ms, which is three minutes.
	 */
	private long autoHideDelayMs = 180 * 1000L;

	private boolean flipEnabled = false;

	private Orientation currentOrientation = Orientation.PORTRAIT;

	/**
	 * Only onReceiveVideoData acts. The raw frame and audio callbacks are left empty.
	 */
	private InterfaceCtrl.SimpleIRegisterVideoDataListener videoDataListener = new InterfaceCtrl.SimpleIRegisterVideoDataListener() {
		@Override
		public void onReceiveVideoData(Camera camera, int channel, byte[] data,
				byte[] header, long presentationTimeUs, boolean isKeyFrame) {
			// videoWidth and videoHeight stay 0 until receiveFrameData reports a size, so any
			// frame arriving before that is dropped.
			if (header == null || videoWidth == 0 || videoHeight == 0) {
				LogUtils.E(TAG,
						"[onReceiveVideoData]-error, decodeAfter = " + header
								+ ", mVideoWidth = " + videoWidth
								+ ", mVideoHeight = " + videoHeight);
				return;
			}

			// Convert the decoded I420 frame to an ARGB bitmap for the dewarp view
			int[] rgb = new int[videoWidth * videoHeight];
			// The buffer holds one int per pixel, so 1280x720 needs 921600 entries. The dimensions
			// must match the I420 data in header.
			FFmpeg.nativeI420ToArgb(header, rgb, videoWidth, videoHeight);

			final Bitmap bitmap = Bitmap.createBitmap(rgb, videoWidth,
					videoHeight, Bitmap.Config.ARGB_8888);

			// This is a one-shot request. The flag is cleared after arming a capture, so only the
			// next frame triggers it.
			if (FisheyeLiveViewActivity.this.snapshotPending) {
				FisheyeLiveViewActivity.this.dewarpView.setFrameCallback(FisheyeLiveViewActivity.this);
				FisheyeLiveViewActivity.this.dewarpView.requestCapture(false);
				FisheyeLiveViewActivity.this.snapshotPending = false;				
			}
			
			// This is also one-shot, with requestCapture(true) instead of false. It is skipped
			// while dewarpView is null, so the flag stays set until a view exists.
			if (FisheyeLiveViewActivity.this.stoppedByPause && FisheyeLiveViewActivity.this.dewarpView != null) {
				Log.e("FisheyeLiveViewActivity", "--test 2--");
				FisheyeLiveViewActivity.this.dewarpView.setFrameCallback(FisheyeLiveViewActivity.this);
				FisheyeLiveViewActivity.this.dewarpView.requestCapture(true);
				FisheyeLiveViewActivity.this.stoppedByPause = false;				
			}
			
			// The capture requests above are made before this frame's bitmap is handed over.
			if (FisheyeLiveViewActivity.this.dewarpView != null) {
				FisheyeLiveViewActivity.this.dewarpView.setBitmap(bitmap);				
			}
		}

		@Override
		public void onRecvVideoFrame(Camera camera, int channel, int size,
				long timestamp, boolean isKeyFrame, byte[] frameBuffer) {

		}

		@Override
		public void onRecvAudioData(Camera camera, int channel, int sampleRate,
				long timestamp, byte[] frameBuffer) {

		}
	};

	/**
	 * Each callback posts to uiHandler, so uiHandler must be assigned before this listener can
	 * fire.
	 */
	private InterfaceCtrl.SimpleIRegisterIOTCListener iotcListener = new InterfaceCtrl.SimpleIRegisterIOTCListener() {

		@Override
		public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {

			DebugLog.log(TAG, "==== receiveChannelInfo ==== chanel = "
					+ avChannel);

			// Events for another camera or another channel are ignored. resultCode is posted
			// directly as msg.what, so it shares one number space with the fixed codes 95 to 99.
			if (camera != FisheyeLiveViewActivity.this.camera || avChannel != FisheyeLiveViewActivity.this.channel)
				return;

			Bundle bundle = new Bundle();
			bundle.putInt("avChannel", avChannel);
			Message msg = uiHandler.obtainMessage();
			msg.what = resultCode;
			msg.setData(bundle);
			uiHandler.sendMessage(msg);
		}

		@Override
		public void receiveFrameData(Camera camera, int avChannel,
				int videoWidth, int videoHeight, boolean isKeyFrame) {
			// Nothing here runs until frameListening is set.
			if (frameListening == false) {
				return;
			}

			if (camera != FisheyeLiveViewActivity.this.camera || avChannel != channel) {
				return;
			}

			// initLiveUI runs on every key frame as well as on every size change below.
			if (isKeyFrame) {
				initLiveUI();
			}

			// The stored size changes only here, and onReceiveVideoData sizes its buffer from it.
			if (videoWidth != FisheyeLiveViewActivity.this.videoWidth || videoHeight != FisheyeLiveViewActivity.this.videoHeight) {
				initLiveUI();
				
				FisheyeLiveViewActivity.this.videoWidth = videoWidth;
				FisheyeLiveViewActivity.this.videoHeight = videoHeight;
				
				// Heights of 1080 and above turn on the larger zoom limit, so 1920x1080 gives true
				// and 1280x720 gives false.
				if (FisheyeLiveViewActivity.this.videoHeight >= 1080) {
					if (FisheyeLiveViewActivity.this.dewarpView != null) {
						FisheyeLiveViewActivity.this.dewarpView.setScaleMax(true);
					}
				}
				else {
					if (FisheyeLiveViewActivity.this.dewarpView != null) {
						FisheyeLiveViewActivity.this.dewarpView.setScaleMax(false);
					}
				}
				
				DebugLog.log(TAG,
						"==== receiveFrameData(Camera camera, int i, Bitmap bitmap) ==== mVideoWidth = "
								+ FisheyeLiveViewActivity.this.videoWidth + " mVideoHeight = "
								+ FisheyeLiveViewActivity.this.videoHeight);
			}
			Log.e("Dewarp", "receiveFrameData---Dewarp---");
		}

		@Override
		public void receiveFrameInfo(Camera camera, int avChannel, long bitrate, int frameRate,
				int onlineNm, int frameCount, int incompleteFrameCount) {
			if (camera != FisheyeLiveViewActivity.this.camera || avChannel != FisheyeLiveViewActivity.this.channel) {
				return;
			}

			// frameCount is cumulative, so the difference between reports gives the new frames
			// since the last one. For example, 300 then 325 gives 25. Because lastFrameCount
			// starts at 0, the first report yields the whole count.
			FisheyeLiveViewActivity.this.connectionStep = frameCount - lastFrameCount;
			FisheyeLiveViewActivity.this.frameRate = frameRate;
			FisheyeLiveViewActivity.this.bitrate = bitrate;
			// The field frameCount holds onlineNm, and audioFps below holds incompleteFrameCount.
			// Whatever handles message 99 reads them under those names.
			FisheyeLiveViewActivity.this.frameCount = onlineNm;
			FisheyeLiveViewActivity.this.lastFrameCount = frameCount;
			FisheyeLiveViewActivity.this.audioFps = incompleteFrameCount;

			Bundle bundle = new Bundle();
			bundle.putInt("avChannel", avChannel);

			Message msg = uiHandler.obtainMessage();
			// 99 tells the handler to refresh the statistics fields set above.
			msg.what = 99;
			msg.setData(bundle);
			uiHandler.sendMessage(msg);

			DebugLog.log(TAG,
					"==== receiveFrameInfo ==== mVideoWidth = "
							+ FisheyeLiveViewActivity.this.videoWidth + " mVideoHeight = "
							+ FisheyeLiveViewActivity.this.videoHeight + " frameRate = "
							+ frameRate + " mVideoBPS = " + FisheyeLiveViewActivity.this.bitrate
							+ " mRecvFPS = " + FisheyeLiveViewActivity.this.connectionStep);

		}

		@Override
		public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType,
				byte[] data) {

			DebugLog.log(TAG,
					"==== receiveIOCtrlData ==== type = " + avIOCtrlMsgType);

			// Only the camera is checked, so IO control data from any channel is forwarded.
			// msg.what is the IO control message type, and the payload travels under "data".
			if (FisheyeLiveViewActivity.this.camera != camera) {
				return;
			}

			hideProgressBar();

			Bundle bundle = new Bundle();
			bundle.putInt("avChannel", avChannel);
			bundle.putByteArray("data", data);
			Message msg = uiHandler.obtainMessage();
			msg.what = avIOCtrlMsgType;
			msg.setData(bundle);
			uiHandler.sendMessage(msg);
		}

		@Override
		public void receiveSessionInfo(Camera camera,
				int resultCode) {
			DebugLog.log(TAG, "==== receiveSessionInfo ==== stat = "
					+ resultCode);

			if (camera != FisheyeLiveViewActivity.this.camera)
				return;

			Bundle bundle = new Bundle();

			Message msg = uiHandler.obtainMessage();
			// The bundle is empty. The handler gets only the session result code through what.
			msg.what = resultCode;
			msg.setData(bundle);
			uiHandler.sendMessage(msg);
		}

		@Override
		public void debugChannelInfo(Camera camera, int avChannel, int resultCode) {
			if (FisheyeLiveViewActivity.this.camera != camera)
				return;

			Message msg = uiHandler.obtainMessage();
			// All three debug callbacks post the same code, 95, with no payload.
			msg.what = 95;
			uiHandler.sendMessage(msg);
		}

		@Override
		public void debugSessionInfo(Camera camera, int avChannel) {
			if (FisheyeLiveViewActivity.this.camera != camera)
				return;

			Message msg = uiHandler.obtainMessage();
			msg.what = 95;
			uiHandler.sendMessage(msg);
		}

		@Override
		public void debugIOCtrlData(Camera camera, int avChannel,
				int avIOCtrlMsgType, int size, byte[] stringData) {
			if (FisheyeLiveViewActivity.this.camera != camera)
				return;

			Message msg = uiHandler.obtainMessage();
			msg.what = 95;
			uiHandler.sendMessage(msg);
		}

		@Override
		public void retStartChannel(Camera camera, int avChannel,
				int resultCode) {
			DebugLog.log(TAG, "==== retStartChannel ==== ret = " + resultCode);

			if (FisheyeLiveViewActivity.this.camera != camera)
				return;

			Bundle bundle = new Bundle();
			bundle.putInt("ret", resultCode);

			Message msg = uiHandler.obtainMessage();
			// 97 carries the start-channel result under "ret".
			msg.what = 97;
			msg.setData(bundle);
			uiHandler.sendMessage(msg);
		}

		@Override
		public void retStartListen(Camera camera, int avChannel,
				Boolean ret) {
			DebugLog.log(TAG, "==== retStartListen ==== ret = " + ret);

			if (FisheyeLiveViewActivity.this.camera != camera)
				return;

			Bundle bundle = new Bundle();
			bundle.putBoolean("listenRet", ret);

			Message msg = uiHandler.obtainMessage();
			// 96 carries the listen result under "listenRet".
			msg.what = 96;
			msg.setData(bundle);
			uiHandler.sendMessage(msg);
		}
	};

	private boolean firstLayout = true;

	private DewarpView dewarpView = null;

	private ClickListener dewarpClickListener = new ClickListener() {

		@Override
		public void OnClick() {
			// This tap toggles both bars. The bottom panel goes INVISIBLE and keeps its space,
			// while the top bar goes GONE and frees it.
			if (barsVisible) {
				barsVisible = false;
				
				if (bottomPanel != null) {
					bottomPanel.startAnimation(AnimationUtils.loadAnimation(FisheyeLiveViewActivity.this,
							com.clarecontrols.clarevisionplustutk.R.anim.bottombar_slide_hide));
					bottomPanel.setVisibility(View.INVISIBLE);
				}
				
				if (topBar != null) {
					topBar.startAnimation(AnimationUtils.loadAnimation(FisheyeLiveViewActivity.this,
							com.clarecontrols.clarevisionplustutk.R.anim.topbar_slide_hide));
					topBar.setVisibility(View.GONE);					
				}
			}
			else {
				barsVisible = true;
				
				if (bottomPanel != null) {
					bottomPanel.startAnimation(AnimationUtils.loadAnimation(FisheyeLiveViewActivity.this,
							com.clarecontrols.clarevisionplustutk.R.anim.bottombar_slide_show));
					bottomPanel.setVisibility(View.VISIBLE);
				}
				
				if (topBar != null) {
					topBar.startAnimation(AnimationUtils.loadAnimation(FisheyeLiveViewActivity.this,
							com.clarecontrols.clarevisionplustutk.R.anim.topbar_slide_show));
					topBar.setVisibility(View.VISIBLE);					
				}
			}
			// These resets happen on every tap, whether the bars were shown or hidden.
			controlBar.setVisibility(View.GONE);
			qvgaButton.setBackgroundResource(com.clarecontrols.clarevisionplustutk.R.drawable.btn_land_qvga_switch);
			channelReady = false;
		}
	};

	private WeakHandler.MessageCallback loadingCallback = new WeakHandler.MessageCallback() {

		@Override
		public void handleMessage(Message msg) {
			// Each message starts a new TimerThread and stores it in recordThread.
			progressBar.setVisibility(View.GONE);
			controlBar2.setVisibility(View.VISIBLE);
			recordThread = new TimerThread();
			recordThread.start();
		}

	};
	
}
