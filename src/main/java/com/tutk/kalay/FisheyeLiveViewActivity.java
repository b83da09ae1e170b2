/*
 * Shows one fisheye camera's live stream and its controls. Camera callbacks are filtered to this
 * camera and posted to uiHandler. The what code is a session or channel state (1 to 8), an IOCtrl
 * reply type or a local code (95 to 99), and messageCallback applies it to the UI. Decoded frames
 * become ARGB bitmaps for a DewarpView, which also serves snapshot and thumbnail captures.
 * loadIntentExtras must run first, since it finds the camera and DeviceInfo, creates the handlers
 * and registers the listeners; each later layout setup rebinds the views and restores audio,
 * recording, quality and dewarp state from fields.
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
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.text.format.Time;
import android.util.Log;
import android.view.ContextThemeWrapper;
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.clarecontrols.clarevisionplustutk.R;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.CameraListener;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.MediaCodecListener;
import com.tutk.IOTC.MonitorClickListener;
import com.tutk.IOTC.Packet;
import com.tutk.IOTC.St_SInfo;
import com.tutk.IOTC.camera.InterfaceCtrl;
import com.tutk.ffmpeg.FFmpeg;
import com.tutk.kalay.camera.CameraDevice;
import com.tutk.kalay.dewarp.ClickListener;
import com.tutk.kalay.dewarp.DewarpView;
import com.tutk.kalay.util.TaskExecutor;
import com.tutk.kalay.util.WeakHandler;
import com.tutk.kalay.view.ConfirmDialog;
import com.tutk.kalay.view.MessageDialog;
import com.tutk.module.kidewarp.KIDewarp;
import com.tutk.utils.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

/**
 * Live view for a fisheye camera. Decoded frames become ARGB bitmaps for a DewarpView, and IOTC
 * callbacks are forwarded to uiHandler as messages keyed by their what code.
 * <p>
 * It receives codec, monitor-click and camera callbacks and drives its controls through
 * clickListener (landscape) and toolbarClickListener (portrait): recording, snapshots, QVGA,
 * two-way audio, display and split modes, rename, reconnect and full screen.
 * <p>
 * It finds the camera and its DeviceInfo from intent extras, reconnects when needed, and drives the
 * snapshot, recording, sound, QVGA and dewarp controls with delayed tasks posted on uiHandler.
 * Each orientation rebuilds the whole view tree and then restores talk, sound, recording, quality
 * and dewarp state from the fields below.
 */
public class FisheyeLiveViewActivity extends Activity implements MediaCodecListener, MonitorClickListener, CameraListener, ConfirmDialog.ConfirmDialogListener, ActivityCallbacks {

	private static final String TAG = "FisheyeLiveViewActivity";

	/**
	 * Records which layout setup ran last. Each setup method assigns it as its final step.
	 * Only PORTRAIT is compared against in this file, so both landscape values share the land
	 * drawables.
	 */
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
	private ImageButton ptzLeftButton;
	private RelativeLayout monitorLayout;
	private ImageView firstImage;
	/**
	 * Auth key passed as the fourth TK_connect argument whenever authKeyEnabled is true. Both
	 * values come from SharedPrefs in loadIntentExtras, under keys built from the device UID plus
	 * "_auth_key_value" and "_auth_key"; with the default false, the three-argument connect is
	 * used everywhere.
	 */
	private String authKeyValue;
	private ImageView secondImage;
	private boolean authKeyEnabled;
	private ImageView thirdImage;
	private String newAuthKey;
	/**
	 * Runs the start and stop recording calls off the main thread. It is created in onCreate right
	 * after loadIntentExtras returns, which is before any tap can be delivered, so the record
	 * handlers can submit to it without a null check.
	 */
	private TaskExecutor recordExecutor;
	private Button minButton;
	private Button connectButton;
	private Button confirmButton;
	private TextView cmdInfoText;
	private TextView dateText;
	/**
	 * Clock thread for the recording bar. recordStartedCallback creates a new one each time a
	 * recording starts, and endRecording asks it to stop; a stopped thread is not reused.
	 */
	private TimerThread recordThread;
	private Button cancelButton;
	/**
	 * Copy of deviceUid2 set in loadIntentExtras. It is the bare SharedPrefs key for skipping the
	 * password check, the DewarpView device key and the UID folder in the landscape snapshot and
	 * record paths; the portrait paths use deviceUid2, which holds the same value.
	 */
	private String deviceUid;
	private TextView recordingText;
	private String deviceUuid;
	private TextView IPCamText;
	private TextView frameCountSlashText;
	/**
	 * Overlay over the video with view id rl_online. Tapping it runs the rl_online branch of
	 * toolbarClickListener, which reconnects, asks for a password or starts the stream depending
	 * on connectionStatus. Reply 819's success dialog also triggers it through performClick.
	 */
	private RelativeLayout connectingOverlay;
	private ProgressBar progressBar;
	private TextView batteryText;
	private ProgressBar loadingProgressBar;
	private TextView fpsText;
	private boolean viewReady;
	private TextView bpsText;
	private TextView frameRateText;
	private RelativeLayout topBar;
	private TextView bitRateText;
	private TextView codecText;
	// 要显示的视频宽度
	private int videoWidth;
	// 要显示的视频高度
	private int videoHeight;
	private TextView connInfoText;
	private TextView cmdText;
	private TextView onlineCountText;
	private TextView onlineNumberInfoText;
	private TextView recordingTip;
	private Context appContext;
	/**
	 * Entry from InitCamActivity.cameraList whose UID and UUID both match the extras, ignoring
	 * case. If nothing matches it stays null, so several paths test it before use.
	 */
	private CameraDevice camera = null;
	/**
	 * Entry from InitCamActivity.deviceInfos matched by UID and UUID. loadIntentExtras reads
	 * debugMode right after the lookup, and most handlers read deviceType or the credentials, so a
	 * matching entry is a precondition for this screen.
	 */
	private DeviceInfo deviceInfo = null;

	/**
	 * AV channel from the "camera_channel" extra. Channel callbacks for other channels are
	 * dropped. Snapshot and record folders are named "CH" plus channel + 1, so channel 0 writes
	 * under CH1.
	 */
	private int channel = 0;

	/**
	 * Frame rate, bitrate and viewer count from the latest receiveFrameInfo; message 99 shows them
	 * only while debug output is on.
	 */
	private int frameRate = 0;
	private long bitrate = 0;
	private int onlineCount = 0;

	/**
	 * Frame count from the previous receiveFrameInfo. recvFps is the difference between two
	 * reports, e.g. counts 300 then 315 give 15.
	 */
	private int lastFrameCount = 0;

	/**
	 * Incomplete-frame count from the latest receiveFrameInfo, shown in the debug panel by message
	 * 99.
	 */
	private int incompleteFrameCount = 0;

	private int recvFps = 0;

	/**
	 * True while device audio plays on the phone. The layout setups and applySoundState pick the
	 * sound drawable from it, onPause and deinitLiveUI clear it, and exitLiveView turns it into
	 * camera.audioMode 1.
	 */
	private boolean soundOn = false;

	/**
	 * True while the phone talks to the device. For device types 0 and 3, the sound and speaker
	 * handlers keep it exclusive with soundOn. exitLiveView maps it to audioMode 2 when sound is
	 * off.
	 */
	private boolean talkingToDevice = false;

	/**
	 * True from a record tap that passes the storage and codec checks until endRecording. The
	 * layout setups use it to show the recording bar and the stop drawable after a rotation.
	 */
	private boolean recording = false;

	/**
	 * True while the MIN, MID and MAX panel is shown. qvgaTask closes it 2 s after opening, and
	 * resetQvgaUi, a landscape tap or a second QVGA tap also clears it.
	 */
	private boolean qvgaPanelOpen = false;

	/**
	 * Gate for receiveFrameData. It is false until the first onResume, so frame-size callbacks
	 * before that neither store a size nor enable the controls.
	 */
	private boolean frameListening = false;

	/**
	 * Set in onResume when talk is restarted there. The layout setups call TK_startSoundToDevice
	 * only when talk is on and this is still false, so a rotation right after a resume does not
	 * start talk a second time.
	 */
	private boolean deviceTalkEnabled = false;

	/**
	 * Localized status text, compared by string equality with the connstus_* resources to drive
	 * the overlay, the connect button and the rl_online branch. It starts as the "conn_status"
	 * extra; an empty value forces a connect in loadIntentExtras.
	 */
	private String connectionStatus = "";

	/**
	 * Destination of the next non-thumbnail capture. Starting a recording also points it at a .png
	 * beside the new .mp4 file.
	 */
	private String snapshotPath = null;

	/**
	 * Set by the snapshot buttons. The next decoded frame in videoDataListener clears it and asks
	 * the DewarpView for a capture.
	 */
	private boolean snapshotPending = false;

	/**
	 * True once initLiveUI has enabled the controls for a running stream; deinitLiveUI clears it.
	 * hideProgressBar acts only while it is true, and message 99 writes the quality label only
	 * while it is true.
	 */
	private boolean controlsEnabled = false;

	/**
	 * Set for any non-empty event launch other than a device-type-1 "2000" event. It forces
	 * TK_connect in loadIntentExtras even when a session already exists.
	 */
	private boolean iframeRequested = false;

	/**
	 * Tracks whether the landscape toolbar and title bar are shown. setupLandscapeLayout starts it
	 * at false with both bars hidden, and each landscape tap flips it.
	 */
	private boolean barsVisible = false;

	/**
	 * The "event_type" extra, empty for a normal launch. onNewIntent overwrites it, and "2000" on
	 * device type 1 turns sound and talk on in loadIntentExtras and again in onResume.
	 */
	private String eventType = "";

	/**
	 * Quality level from the last get-stream reply; -1 until one arrives.
	 * -1 until one of the MIN, MID or MAX buttons picks 5, 3 or 1.
	 */
	private int currentQuality = -1;

	/**
	 * Password the weak-password prompt was raised for. In onConfirm the old password typed by the
	 * user must equal it, ignoring case, and a failed change reply restores pendingPassword to it.
	 */
	private String currentPassword = "";
	/**
	 * New password sent with changePassword. It reaches deviceInfo and the database only when
	 * reply 819 reports 0.
	 */
	private String pendingPassword = "";
	/**
	 * Gate for reply 819. onConfirm clears it and a sent change sets it, so with it false that
	 * reply only hides the loading layout and cancels the timeout.
	 */
	private boolean awaitingPasswordResult = false;

	/**
	 * WeakHandler around messageCallback, created once in loadIntentExtras before any listener is
	 * registered. Every callback message and every delayed task in this class goes through it,
	 * which lets the remove* helpers cancel the tasks.
	 */
	private Handler uiHandler = null;
	/**
	 * Receives message 0 from the record executor after a successful start. recordStartedCallback
	 * then shows the recording bar and starts a new TimerThread. It is recreated on every
	 * loadIntentExtras call.
	 */
	private Handler recordHandler = null;

	private int selectedIndex = 0;

	// whether password verification is skipped
	private boolean skipPasswordCheck = false;

	/**
	 * Set in onPause when the stream is stopped. The first frame after that requests a thumbnail
	 * capture with requestCapture(true). onFrameCaptured saves it as Snapshot.png, which
	 * updateConnectionUi shows as the offline background.
	 */
	private boolean stoppedByPause = false;

	// initial set permission
	private boolean storagePermissionGranted = true;
	/**
	 * 180 * 1000 = 180000 ms, which is three minutes.
	 * It is passed as the last argument when recording starts.
	 */
	private long maxRecordDurationMs = 180 * 1000L;

	/**
	 * Becomes true on the first get-video-mode reply (883) and is not cleared anywhere in this
	 * class. Until then both flip buttons stay disabled in each layout setup and in initLiveUI.
	 */
	private boolean flipEnabled = false;

	/**
	 * Starts as PORTRAIT to match the layout that loadIntentExtras builds first. Every handler
	 * that chooses between portrait and land drawables tests it against PORTRAIT only.
	 */
	private Orientation currentOrientation = Orientation.PORTRAIT;

	/**
	 * Frame sink registered with the camera in loadIntentExtras and removed in onDestroy. Only
	 * onReceiveVideoData does work. It needs the size stored earlier by receiveFrameData, because
	 * the pixel buffer and bitmap are sized from videoWidth and videoHeight rather than from the
	 * incoming array.
	 */
	private InterfaceCtrl.SimpleIRegisterVideoDataListener videoDataListener = new InterfaceCtrl.SimpleIRegisterVideoDataListener() {
		@Override
		public void onReceiveVideoData(Camera camera, int channel, byte[] data,
				byte[] header, long presentationTimeUs, boolean isKeyFrame) {
			// A frame that arrives before receiveFrameData has stored a size is dropped here,
			// since a zero size would give an empty pixel buffer.
			if (header == null || videoWidth == 0 || videoHeight == 0) {
				LogUtils.E(TAG,
						"[onReceiveVideoData]-error, decodeAfter = " + header
								+ ", mVideoWidth = " + videoWidth
								+ ", mVideoHeight = " + videoHeight);
				return;
			}

			// Convert the decoded I420 frame to an ARGB bitmap for the dewarp view
			int[] rgb = new int[videoWidth * videoHeight];
			// The buffer holds one int per pixel and is allocated for every frame: 1280x720 needs
			// 921,600 ints, about 3.7 MB.
			FFmpeg.nativeI420ToArgb(header, rgb, videoWidth, videoHeight);

			// This overload copies the pixel array into a new immutable ARGB_8888 bitmap, so the
			// array is not referenced afterwards.
			final Bitmap bitmap = Bitmap.createBitmap(rgb, videoWidth,
					videoHeight, Bitmap.Config.ARGB_8888);

			// Registers this activity as the view's frame callback before asking for a capture.
			// onFrameCaptured handles a bitmap with forThumbnail false by writing it to
			// snapshotPath. The flag is cleared here, so one tap yields one request.
			if (FisheyeLiveViewActivity.this.snapshotPending) {
				FisheyeLiveViewActivity.this.dewarpView.setFrameCallback(FisheyeLiveViewActivity.this);
				FisheyeLiveViewActivity.this.dewarpView.requestCapture(false);
				FisheyeLiveViewActivity.this.snapshotPending = false;				
			}
			
			// First frame after a pause: requests a thumbnail capture and clears the flag. The
			// true argument matches the forThumbnail branch of onFrameCaptured, which calls
			// saveSnapshot.
			if (FisheyeLiveViewActivity.this.stoppedByPause && FisheyeLiveViewActivity.this.dewarpView != null) {
				Log.e("FisheyeLiveViewActivity", "--test 2--");
				FisheyeLiveViewActivity.this.dewarpView.setFrameCallback(FisheyeLiveViewActivity.this);
				FisheyeLiveViewActivity.this.dewarpView.requestCapture(true);
				FisheyeLiveViewActivity.this.stoppedByPause = false;				
			}
			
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
	 * Receives camera events, drops those for other cameras and, for channel events, other
	 * channels. It then forwards them to uiHandler so the UI work happens in messageCallback.
	 * Session and channel states use their result code as the what code, IOCtrl replies use the
	 * IOCtrl type, and the rest use fixed codes 95, 96, 97 and 99.
	 */
	private InterfaceCtrl.SimpleIRegisterIOTCListener iotcListener = new InterfaceCtrl.SimpleIRegisterIOTCListener() {

		@Override
		public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {

			DebugLog.log(TAG, "==== receiveChannelInfo ==== chanel = "
					+ avChannel);

			if (camera != FisheyeLiveViewActivity.this.camera || avChannel != FisheyeLiveViewActivity.this.channel)
				return;

			// messageCallback compares this avChannel with channel before treating state 2 as a
			// connected channel.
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
			// Size changes are ignored until onResume has set frameListening, which keeps
			// initLiveUI from enabling controls early.
			if (frameListening == false) {
				return;
			}

			if (camera != FisheyeLiveViewActivity.this.camera || avChannel != channel) {
				return;
			}

			// Both a key frame and a size change call initLiveUI. It acts only once between two
			// deinitLiveUI calls, because it checks and sets controlsEnabled first.
			if (isKeyFrame) {
				initLiveUI();
			}

			// A new size is stored for the frame converter and decides the scale limit. A height
			// of 1080 or more, e.g. 1920x1080, passes true; 1280x720 passes false.
			if (videoWidth != FisheyeLiveViewActivity.this.videoWidth || videoHeight != FisheyeLiveViewActivity.this.videoHeight) {
				initLiveUI();
				
				FisheyeLiveViewActivity.this.videoWidth = videoWidth;
				FisheyeLiveViewActivity.this.videoHeight = videoHeight;
				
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

			// recvFps is the number of frames since the previous report, from the counter
			// difference. lastFrameCount is updated only after the subtraction.
			FisheyeLiveViewActivity.this.recvFps = frameCount - lastFrameCount;
			FisheyeLiveViewActivity.this.frameRate = frameRate;
			FisheyeLiveViewActivity.this.bitrate = bitrate;
			FisheyeLiveViewActivity.this.onlineCount = onlineNm;
			FisheyeLiveViewActivity.this.lastFrameCount = frameCount;
			FisheyeLiveViewActivity.this.incompleteFrameCount = incompleteFrameCount;

			Bundle bundle = new Bundle();
			bundle.putInt("avChannel", avChannel);

			Message msg = uiHandler.obtainMessage();
			// Code 99 makes messageCallback refresh the resolution, quality and, in debug mode,
			// the statistics panel.
			msg.what = 99;
			msg.setData(bundle);
			uiHandler.sendMessage(msg);

			DebugLog.log(TAG,
					"==== receiveFrameInfo ==== mVideoWidth = "
							+ FisheyeLiveViewActivity.this.videoWidth + " mVideoHeight = "
							+ FisheyeLiveViewActivity.this.videoHeight + " frameRate = "
							+ frameRate + " mVideoBPS = " + FisheyeLiveViewActivity.this.bitrate
							+ " mRecvFPS = " + FisheyeLiveViewActivity.this.recvFps);

		}

		@Override
		public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType,
				byte[] data) {

			DebugLog.log(TAG,
					"==== receiveIOCtrlData ==== type = " + avIOCtrlMsgType);

			// IOCtrl replies are filtered by camera only, so replies for any channel of this
			// camera reach the handler.
			if (FisheyeLiveViewActivity.this.camera != camera) {
				return;
			}

			// Any IOCtrl reply counts as a sign of life; hideProgressBar still hides the spinner
			// only when the controls are enabled.
			hideProgressBar();

			Bundle bundle = new Bundle();
			bundle.putInt("avChannel", avChannel);
			// The raw reply payload. The 801, 819, 881 and 883 cases read fixed offsets from it,
			// the quality and mode byte at offset 4 and the result int at offset 0.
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

			// No "avChannel" is put here, so messageCallback reads the Bundle default 0; a session
			// state 2 then passes the avChannel check only when channel is 0.
			Bundle bundle = new Bundle();

			Message msg = uiHandler.obtainMessage();
			msg.what = resultCode;
			msg.setData(bundle);
			uiHandler.sendMessage(msg);
		}

		@Override
		public void debugChannelInfo(Camera camera, int avChannel, int resultCode) {
			if (FisheyeLiveViewActivity.this.camera != camera)
				return;

			Message msg = uiHandler.obtainMessage();
			// Code 95 only refreshes the SID and command counters, and only in debug mode.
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
			// Code 97 carries the start result under "ret" and hides the recording spinner.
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
			// Code 96 carries the listen result under "listenRet"; the handler only logs it.
			msg.what = 96;
			msg.setData(bundle);
			uiHandler.sendMessage(msg);
		}
	};

	/**
	 * True until the first layout setup. From the second setup on, the freshly inflated DewarpView
	 * calls loadSettings, so its saved settings, including the dewarp mode, carry across
	 * rotations.
	 */
	private boolean firstLayout = true;

	/**
	 * Rebound on every layout setup, since setContentView inflates a new view. The frame listener
	 * hands bitmaps to whichever instance is current.
	 */
	private DewarpView dewarpView = null;

	/**
	 * Tap handler set on the landscape DewarpView; portrait passes null, so this runs only in
	 * landscape. It toggles both bars with slide animations using barsVisible, the same logic as
	 * OnClick below.
	 */
	private ClickListener dewarpClickListener = new ClickListener() {

		@Override
		public void OnClick() {
			if (barsVisible) {
				barsVisible = false;
				
				if (toolbarLayout != null) {
					toolbarLayout.startAnimation(AnimationUtils.loadAnimation(FisheyeLiveViewActivity.this,
							com.clarecontrols.clarevisionplustutk.R.anim.bottombar_slide_hide));
					toolbarLayout.setVisibility(View.INVISIBLE);
				}
				
				if (topBar != null) {
					topBar.startAnimation(AnimationUtils.loadAnimation(FisheyeLiveViewActivity.this,
							com.clarecontrols.clarevisionplustutk.R.anim.topbar_slide_hide));
					topBar.setVisibility(View.GONE);					
				}
			}
			else {
				barsVisible = true;
				
				if (toolbarLayout != null) {
					toolbarLayout.startAnimation(AnimationUtils.loadAnimation(FisheyeLiveViewActivity.this,
							com.clarecontrols.clarevisionplustutk.R.anim.bottombar_slide_show));
					toolbarLayout.setVisibility(View.VISIBLE);
				}
				
				if (topBar != null) {
					topBar.startAnimation(AnimationUtils.loadAnimation(FisheyeLiveViewActivity.this,
							com.clarecontrols.clarevisionplustutk.R.anim.topbar_slide_show));
					topBar.setVisibility(View.VISIBLE);					
				}
			}
			// Every tap also closes the quality panel and resets the QVGA button to its land
			// drawable, even when the bars are being shown.
			qualityLayout.setVisibility(View.GONE);
			qvgaButton.setBackgroundResource(com.clarecontrols.clarevisionplustutk.R.drawable.btn_land_qvga_switch);
			qvgaPanelOpen = false;
		}
	};

	/**
	 * Runs on the handler's thread after the executor reports a successful start. The timer starts
	 * only then, so a failed start leaves the spinner and no clock.
	 */
	private WeakHandler.MessageCallback recordStartedCallback = new WeakHandler.MessageCallback() {

		@Override
		public void handleMessage(Message msg) {
			recordingProgressBar.setVisibility(View.GONE);
			recordingLayout.setVisibility(View.VISIBLE);
			// A new TimerThread starts its count at zero, so each recording's clock and length
			// limit begin fresh.
			recordThread = new TimerThread();
			recordThread.start();
		}

	};
	
    /**
     * Values passed to restartStream by the zoom buttons.
     */
    private static final int DISPLAY_MIN = 5;
    /**
     * setQualityHighlight and setQualityLevelText map 1 to the MAX button and the high label, 3 to
     * MID and medium, and 5 or any other value, including -1, to MIN and low.
     */
    private static final int DISPLAY_MAX     = 1;
    private static final int DISPLAY_MID     = 3;
    private RelativeLayout bottomLayout;
    private ImageView imageView;
    private boolean          ptzControlsReady = false;
    // Handles the live-view controls: zoom modes, sound, speaker, recording, snapshots,
    // QVGA, flip modes and the device rename dialog on the title.
    private View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Attached only by setupLandscapeLayout, so it uses the land drawables. The event
            // list, settings and overlay IDs are handled only by toolbarClickListener.
            switch (v.getId()) {
                case R.id.button_snapshot:
                        // On Android 6 and later the tap does nothing unless
                        // AppUtils.checkStoragePermission returns true.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !AppUtils.checkStoragePermission(FisheyeLiveViewActivity.this)) {
                            break;
                        }
                        // Closes the quality panel and hides the spinner and tip before acting, so
                        // only the outcome of this tap is shown.
                        resetQvgaUi();
                        if (!FisheyeLiveViewActivity.isExternalStorageMounted()) {
                            break;
                        }
                        // Snapshot, then the UID folder, then CH plus channel + 1, e.g.
                        // Snapshot/<uid>/CH1 for channel 0. File.mkdir creates only the last path
                        // element, so each level is made in order, and a failed mkdir is not
                        // reported.
                        File f  = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Snapshot/");
                        File f2 = new File(f.getAbsolutePath() + File.separator + deviceUid);
                        File f3 = new File(f2.getAbsolutePath() + File.separator + "CH" + (channel + 1));
                        if (!f.exists()) {
                            try { f.mkdir(); } catch (SecurityException ignored) {}
                        }
                        if (!f2.exists()) {
                            try { f2.mkdir(); } catch (SecurityException ignored) {}
                        }
                        if (!f3.exists()) {
                            try { f3.mkdir(); } catch (SecurityException ignored) {}
                        }
                        // A second-resolution name, so two taps within the same second produce the
                        // same path.
                        String timestamp = FisheyeLiveViewActivity.buildPngFileName();
                        snapshotPath  = f3.getAbsolutePath() + File.separator + timestamp;
                        // Nothing is written here; the next decoded frame sees the flag and
                        // requests the capture.
                        snapshotPending = true;
                        break;
                case R.id.btnMIN:
                        currentQuality = DISPLAY_MIN;
                        // restartStream sends the quality and restarts the stream. Reply 801 with
                        // result 0 then highlights the button picked here.
                        restartStream(currentQuality);
                        resetQvgaUi();
                        break;
                case R.id.btnMID:
                        currentQuality = DISPLAY_MID;
                        restartStream(currentQuality);
                        resetQvgaUi();
                        break;
                case R.id.btnMAX:
                        currentQuality = DISPLAY_MAX;
                        restartStream(currentQuality);
                        resetQvgaUi();
                        break;
                case R.id.btn_sound:
                        resetQvgaUi();
                        // A tap with sound on stops phone playback; a tap with sound off starts it
                        // through applySoundState, which also swaps the drawable.
                        if (soundOn) {
                            camera.TK_stopSoundToPhone(channel);
                            soundOn = false;
                            // For device types 0 and 3, listening and talking are not kept on
                            // together. Turning sound off also ends talk, and turning it on first
                            // stops talk.
                            if (deviceInfo.deviceType == 0 || deviceInfo.deviceType == 3) {
                                camera.TK_stopSoundToDevice(channel);
                                talkingToDevice = false;
                            }
                            soundButton.setBackgroundResource(R.drawable.btn_land_sound_switch);
                        } else {
                            if (deviceInfo.deviceType == 0 || deviceInfo.deviceType == 3) {
                                talkingToDevice = false;
                                camera.TK_stopSoundToDevice(channel);
                                speakerButton.setBackgroundResource(R.drawable.btn_land_call_on_switch);
                            }
                            soundOn = true;
                            // applySoundState calls TK_startSoundToPhone with true and sets the
                            // orientation's "on" drawable.
                            applySoundState(camera, channel, soundOn);
                        }
                        break;
                case R.id.btn_speaker:
                        // On Android 6 and later talk needs AppUtils.checkRecordPermission to pass
                        // first.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !AppUtils.checkRecordPermission(FisheyeLiveViewActivity.this)) {
                            break;
                        }
                        resetQvgaUi();
                        // This toggles talk to the device. For device types 0 and 3, phone sound is
                        // switched off both when talk stops and when it starts.
                        if (talkingToDevice) {
                            // Also hides the recording spinner, which the talk path may have left
                            // showing.
                            recordingProgressBar.setVisibility(View.GONE);
                            if (deviceInfo.deviceType == 0 || deviceInfo.deviceType == 3) {
                                soundOn = false;
                                camera.TK_stopSoundToPhone(channel);
                            }
                            talkingToDevice   = false;
                            deviceTalkEnabled = false;
                            camera.TK_stopSoundToDevice(channel);
                            speakerButton.setBackgroundResource(R.drawable.btn_land_call_on_switch);
                            speakerButton.setEnabled(true);
                        } else if (AppUtils.canRecordAudio(appContext)) {
                            if (deviceInfo.deviceType == 0 || deviceInfo.deviceType == 3) {
                                soundOn = false;
                                camera.TK_stopSoundToPhone(channel);
                                removeStartListenCallback();
                                soundButton.setEnabled(true);
                                soundButton.setBackgroundResource(R.drawable.btn_land_sound_switch);
                            }
                            talkingToDevice = true;
                            // The talk stream is stopped before it is started, so a tap never
                            // stacks a second start on a running one.
                            camera.TK_stopSoundToDevice(channel);
                            camera.TK_startSoundToDevice(channel);
                            // talkingToDevice was just set true, so the talking drawable is the
                            // one chosen.
                            speakerButton.setBackgroundResource(
                                    talkingToDevice
                                            ? R.drawable.btn_lv_talking_s_h
                                            : R.drawable.btn_land_call_on_switch);
                        } else {
                            Toast.makeText(FisheyeLiveViewActivity.this, getText(R.string.txt_permission), Toast.LENGTH_SHORT).show();
                        }
                        break;
                case R.id.btn_DewarpMode:
                        // Switches the DewarpView between pano and sphere and swaps the icon.
                        toggleDewarpMode();
                        break;
                case R.id.button_recording:
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !AppUtils.checkStoragePermission(FisheyeLiveViewActivity.this)) {
                            break;
                        }
                        resetQvgaUi();
                        if (recording) {
                            endRecording();
                        } else if (getAvailableStorageMb() > 300L) {
                            recordingProgressBar.setVisibility(View.VISIBLE);
                            // Recording starts only when the channel's video codec id is one of
                            // these six values. Any other id hides the spinner and shows the
                            // format toast.
                            if (camera.TK_getVideoCodecId(channel) != 78
                                    && camera.TK_getVideoCodecId(channel) != 80
                                    && camera.TK_getVideoCodecId(channel) != 79
                                    && camera.TK_getVideoCodecId(channel) != 76
                                    && camera.TK_getVideoCodecId(channel) != 81
                                    && camera.TK_getVideoCodecId(channel) != 82) {
                                recordingProgressBar.setVisibility(View.GONE);
                                Toast.makeText(appContext, R.string.recording_tips_format, Toast.LENGTH_SHORT).show();
                            } else {
                                // Snapshot, QVGA and both flip buttons are disabled while
                                // recording. endRecording enables snapshot and QVGA again.
                                snapshotButton.setEnabled(false);
                                qvgaButton.setEnabled(false);
                                verticalButton.setEnabled(false);
                                horizontalButton.setEnabled(false);
                                recording = true;
                                camera.TK_startSoundToPhone(channel, soundOn);
                                recordButton.setBackgroundResource(R.drawable.btn_lv_record_stop);
                                // Same layout as snapshots but under Record: Record/<uid>/CH<n>,
                                // each level made one mkdir at a time.
                                File f4 = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Record/");
                                File f5 = new File(f4.getAbsolutePath() + File.separator + deviceUid);
                                File f6 = new File(f5.getAbsolutePath() + File.separator + "CH" + (channel + 1));
                                if (!f4.exists()) {
                                    try { f4.mkdir(); } catch (SecurityException ignored) {}
                                }
                                if (!f5.exists()) {
                                    try { f5.mkdir(); } catch (SecurityException ignored) {}
                                }
                                if (!f6.exists()) {
                                    try { f6.mkdir(); } catch (SecurityException ignored) {}
                                }
                                final String mp4Name  = FisheyeLiveViewActivity.buildMp4FileName();
                                final String mp4Path = f6.getAbsolutePath() + File.separator + mp4Name;
                                // The snapshot path becomes the recording name with "mp4" replaced
                                // by "png", e.g. 20xxxxxx_070809.mp4 becomes 20xxxxxx_070809.png.
                                snapshotPath = f6.getAbsolutePath() + File.separator + mp4Name.replace("mp4", "png");
                                // The final path is captured in the task, so a later tap cannot
                                // change the file this start writes.
                                recordExecutor.submit(new Runnable() {
                                    public void run() {
                                        // The start call runs on recordExecutor rather than on
                                        // the UI thread, so camera is checked again in case it was
                                        // cleared before the task ran. recordHandler gets message
                                        // 0 only when the start call returns true.
                                        if (camera != null && camera.TK_startRecordingForChannel(mp4Path, true, 0, maxRecordDurationMs)) {
                                            camera.SetCameraListener(null);
                                            camera.setRecordingPath(mp4Path, appContext);
                                            recordHandler.sendEmptyMessage(0);
                                        }
                                    }
                                });
                            }
                        } else {
                            Toast.makeText(appContext, R.string.recording_tips_size, Toast.LENGTH_SHORT).show();
                        }
                        break;
                case R.id.btn_FullScreen:
                case R.id.btn_FullScreen_Hard:
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // SCREEN_ORIENTATION_LANDSCAPE is only
                                // requested when not already set. onClick runs on the UI thread,
                                // so runOnUiThread runs the task at once.
                                if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                                }
                            }
                        });
                        break;
                case R.id.button_vertical:
                        // Only a camera command is sent. Reply 881 with status 0 asks for the mode
                        // again, and reply 883 then stores it in videoMode and thus decides the
                        // next toggle.
                        if (camera != null) {
                            // mode sent to the device; the current view mode itself is left as it is
                            int mode;
                            // Vertical flip toggles the lowest bit of the mode, 0 and 1 swapping
                            // and 2 and 3 swapping, so videoMode 2 sends 3. Any value outside 0..3
                            // sends 0.
                            switch (videoMode) {
                                default:
                                    mode = 0;
                                    break;
                                case 0:
                                    mode = 1;
                                    break;
                                case 1:
                                    mode = 0;
                                    break;
                                case 2:
                                    mode = 3;
                                    break;
                                case 3:
                                    mode = 2;
                                    break;
                            }
                            Log.i("FisheyeLiveViewActivity", "设置模式-上下：" + mode);
                            camera.setVideoMode(channel, (byte) mode);
                        }
                        break;
                case R.id.button_horizontal:
                        if (camera != null) {
                            // mode sent to the device; the current view mode itself is left as it is
                            int mode;
                            // Horizontal toggle: 0 sends 2, 1 sends 3, 3 sends 1, and 2 or any
                            // other value sends 0 through the default branch.
                            switch (videoMode) {
                                default:
                                    mode = 0;
                                    break;
                                case 0:
                                    mode = 2;
                                    break;
                                case 1:
                                    mode = 3;
                                    break;
                                case 3:
                                    mode = 1;
                                    break;
                            }
                            Log.i("FisheyeLiveViewActivity", "设置模式-左右：" + mode);
                            camera.setVideoMode(channel, (byte) mode);
                        }
                        break;
                case R.id.tvTitle:
                        // Renaming needs deviceInfo; with none, the title tap does nothing.
                        if (deviceInfo != null) {
                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(
                                    FisheyeLiveViewActivity.this, R.style.HoloAlertDialog));
                            final AlertDialog dialog = dialogBuilder.create();
                            dialog.setIcon(android.R.drawable.ic_menu_more);
                            View dialogView = dialog.getLayoutInflater().inflate(R.layout.modify_dev_name, null);
                            dialog.setView(dialogView);
                            ((TextView) dialogView.findViewById(R.id.txt_titiletip)).setText(getText(R.string.txtName));
                            final EditText  nameField   = (EditText) dialogView.findViewById(R.id.edtText);
                            Button          okButton    = (Button)   dialogView.findViewById(R.id.btnOK);
                            Button          cancelButton = (Button)  dialogView.findViewById(R.id.btnCancel);
                            okButton.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    String newName = nameField.getText().toString();
                                    // An empty name shows a message. The rename dialog is
                                    // dismissed only when the field did not have focus; otherwise
                                    // it stays open behind the message.
                                    if (newName.length() == 0) {
                                        showMessageDialog(
                                                getString(R.string.tips_all_field_can_not_empty),
                                                getString(R.string.ok));
                                        if (!nameField.isFocused()) {
                                            nameField.requestFocus();
                                            dialog.dismiss();
                                        }
                                        return;
                                    }
                                    // The comparison ignores case, so renaming "Kitchen" to
                                    // "kitchen" counts as unchanged and is neither shown nor
                                    // saved.
                                    if (!newName.equalsIgnoreCase(deviceInfo.nickname)) {
                                        titleText.setText(newName);
                                        deviceInfo.nickname = newName;
                                        // The new nickname is written with the other stored fields
                                        // passed through from deviceInfo and empty strings in the
                                        // fourth and fifth places.
                                        new DeviceDatabase(FisheyeLiveViewActivity.this).updateDevice(
                                                deviceInfo.dbId, deviceInfo.uid, deviceInfo.nickname,
                                                "", "", deviceInfo.viewAccount, deviceInfo.viewPassword,
                                                deviceInfo.eventNotification, deviceInfo.channel);
                                    }
                                    dialog.dismiss();
                                }
                            });
                            cancelButton.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });
                            dialog.show();
                        }
                        break;
                case R.id.button_QVGA:
                        // A second press closes the open QVGA panel.
                        if (qvgaPanelOpen) {
                            resetQvgaUi();
                            qvgaButton.setBackgroundResource(R.drawable.btn_land_qvga_switch);
                            qvgaPanelOpen = false;
                            removeQvgaCallback();
                        } else {
                            // Both bars are hidden before the panel opens, so in landscape the
                            // panel appears over a clear video.
                            barsVisible = false;
                            if (toolbarLayout != null) {
                                toolbarLayout.startAnimation(
                                        AnimationUtils.loadAnimation(FisheyeLiveViewActivity.this, R.anim.bottombar_slide_hide));
                                toolbarLayout.setVisibility(View.INVISIBLE);
                            }
                            if (topBar != null) {
                                topBar.startAnimation(
                                        AnimationUtils.loadAnimation(FisheyeLiveViewActivity.this, R.anim.topbar_slide_hide));
                                topBar.setVisibility(View.GONE);
                            }
                            resetQvgaUi();
                            showQvgaPanel();
                            qvgaButton.setBackgroundResource(R.drawable.btn_lv_qvga_h);
                            qvgaPanelOpen = true;
                            removeQvgaCallback();
                            // The panel auto-closes after 2 s. The removal just before keeps
                            // repeated openings from leaving older, earlier-firing copies pending.
                            uiHandler.postDelayed(qvgaTask, 2000L);
                        }
                        break;
                default:
                        break;
            }
        }
    };

    /**
     * UID from the "dev_uid" extra. It matches the camera and DeviceInfo entries, prefixes the
     * auth SharedPrefs keys and names the UID folder in portrait snapshot and record paths.
     */
    private String deviceUid2;
    private boolean controlsLocked;
    private RelativeLayout bottomLayout2;
    private int channel1 = 0;
    /**
     * Current split mode, read by the vertical and horizontal toggles to choose the next mode.
     * Video mode byte from the last get-video-mode reply.
     * Read by the flip buttons. Values 0 to 3 are mapped, and any other value sends 0.
     */
    private int videoMode = 0;

    /**
     * Portrait counterpart of clickListener, attached in setupPortraitLayout. It also handles the
     * event list, the settings button and the overlay (rl_online), and uses the portrait
     * drawables.
     */
    private View.OnClickListener toolbarClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            int id = view.getId();
            // Same order as the landscape branch: permission, storage space, codec check, UI
            // switch, folder creation, then the start call on recordExecutor.
            if (id == R.id.button_recording) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !AppUtils.checkStoragePermission(FisheyeLiveViewActivity.this)) {
                    return;
                }
                resetQvgaUi();
                if (recording) {
                    endRecording();
                } else if (getAvailableStorageMb() > 300) {
                    recordingProgressBar.setVisibility(View.VISIBLE);
                    // The same six codec ids as the landscape branch, written in hex (0x4e is 78,
                    // 0x52 is 82).
                    if (camera.TK_getVideoCodecId(channel) != 0x4e
                            && camera.TK_getVideoCodecId(channel) != 0x50
                            && camera.TK_getVideoCodecId(channel) != 0x4f
                            && camera.TK_getVideoCodecId(channel) != 0x4c
                            && camera.TK_getVideoCodecId(channel) != 0x51
                            && camera.TK_getVideoCodecId(channel) != 0x52) {
                        recordingProgressBar.setVisibility(View.GONE);
                        Toast.makeText(appContext, R.string.recording_tips_format,
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The snapshot and QVGA buttons are disabled until endRecording enables them
                    // again.
                    snapshotButton.setEnabled(false);
                    qvgaButton.setEnabled(false);
                    recording = true;
                    camera.TK_startSoundToPhone(channel, soundOn);
                    recordButton.setBackgroundResource(R.drawable.btn_lv_record_stop);
                    File recordDir = new File(Environment.getExternalStorageDirectory()
                            .getAbsolutePath()
                            + "/Record/");
                    File uidDir = new File(recordDir.getAbsolutePath()
                            + File.separator
                            + deviceUid2);
                    File chDir = new File(uidDir.getAbsolutePath()
                            + File.separator
                            + "CH"
                            + (channel + 1));
                    if (!recordDir.exists()) {
                        try {
                            recordDir.mkdir();
                        } catch (SecurityException e) {
                        }
                    }
                    if (!uidDir.exists()) {
                        try {
                            uidDir.mkdir();
                        } catch (SecurityException e2) {
                        }
                    }
                    if (!chDir.exists()) {
                        try {
                            chDir.mkdir();
                        } catch (SecurityException e3) {
                        }
                    }
                    // The record file and its paired .png share one timestamped base name.
                    String mp4FileName = buildMp4FileName();
                    String recordFilePath = chDir.getAbsolutePath()
                            + File.separator + mp4FileName;
                    snapshotPath = chDir.getAbsolutePath()
                            + File.separator + mp4FileName.replace("mp4", "png");
                    recordExecutor.submit(new Runnable() {

                        @Override
                        public void run() {
                            // The task runs later on recordExecutor, so camera is checked for
                            // null again at that point. The listener is removed and the UI is
                            // signalled only when the start returns true.
                            if (camera != null
                                    && camera.TK_startRecordingForChannel(recordFilePath, true, 0, 180000L)) {
                                camera.SetCameraListener(null);
                                camera.setRecordingPath(recordFilePath, appContext);
                                recordHandler.sendEmptyMessage(0);
                            }
                        }
                    });
                } else {
                    Toast.makeText(appContext, R.string.recording_tips_size,
                            Toast.LENGTH_SHORT).show();
                }
            } else if (id == R.id.button_snapshot) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !AppUtils.checkStoragePermission(FisheyeLiveViewActivity.this)) {
                    return;
                }
                resetQvgaUi();
                // Without mounted external storage the tap does nothing after resetQvgaUi.
                if (isExternalStorageMounted()) {
                    File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                            + "/Snapshot/");
                    File dir2 = new File(dir.getAbsolutePath() + File.separator + deviceUid2);
                    File dir3 = new File(dir2.getAbsolutePath() + File.separator + "CH" + (channel + 1));
                    if (!dir.exists()) {
                        try {
                            dir.mkdir();
                        } catch (SecurityException e4) {
                        }
                    }
                    if (!dir2.exists()) {
                        try {
                            dir2.mkdir();
                        } catch (SecurityException e5) {
                        }
                    }
                    if (!dir3.exists()) {
                        try {
                            dir3.mkdir();
                        } catch (SecurityException e6) {
                        }
                    }
                    String pngFileName = buildPngFileName();
                    snapshotPath = dir3.getAbsolutePath() + File.separator + pngFileName;
                    // The file is written later by onFrameCaptured once the next frame has been
                    // captured.
                    snapshotPending = true;
                }
            } else if (id == R.id.button_QVGA) {
                // A tap while the QVGA panel is open closes the panel; a tap while it is closed
                // opens it.
                if (qvgaPanelOpen) {
                    resetQvgaUi();
                    // Portrait drawable, unlike btn_land_qvga_switch in the landscape listener.
                    qvgaButton.setBackgroundResource(R.drawable.btn_qvga_switch);
                    qvgaPanelOpen = false;
                    removeQvgaCallback();
                    return;
                }
                resetQvgaUi();
                showQvgaPanel();
                qvgaButton.setBackgroundResource(R.drawable.btn_lv_qvga_h);
                qvgaPanelOpen = true;
                removeQvgaCallback();
                // Auto-close after 2 s through qvgaTask, which acts only while qvgaPanelOpen is
                // still true.
                uiHandler.postDelayed(qvgaTask, 2000);
            } else if (id == R.id.btn_sound) {
                resetQvgaUi();
                // For device types 0 and 3, listening and talking exclude each other. Turning sound
                // off also stops talk, and turning sound on stops talk first.
                if (soundOn) {
                    camera.TK_stopSoundToPhone(channel);
                    soundOn = false;
                    if (deviceInfo.deviceType == 0 || deviceInfo.deviceType == 3) {
                        camera.TK_stopSoundToDevice(channel);
                        talkingToDevice = false;
                    }
                    // Returning here skips the start branch below, so one tap either stops or
                    // starts sound, never both.
                    soundButton.setBackgroundResource(R.drawable.btn_tb_sound_switch);
                    return;
                } else if (deviceInfo.deviceType == 0 || deviceInfo.deviceType == 3) {
                    talkingToDevice = false;
                    camera.TK_stopSoundToDevice(channel);
                    speakerButton.setBackgroundResource(R.drawable.btn_call_on_switch);
                }
                soundOn = true;
                // Sets the portrait "on" sound drawable because currentOrientation is PORTRAIT
                // while this listener is attached.
                applySoundState(camera, channel, soundOn);
            } else if (id == R.id.btn_speaker) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !AppUtils.checkRecordPermission(FisheyeLiveViewActivity.this)) {
                    return;
                }
                resetQvgaUi();
                // Stopping talk also stops phone sound for device types 0 and 3, matching the
                // sound handler's rule that the two are not on together.
                if (talkingToDevice) {
                    recordingProgressBar.setVisibility(View.GONE);
                    if (deviceInfo.deviceType == 0 || deviceInfo.deviceType == 3) {
                        soundOn = false;
                        camera.TK_stopSoundToPhone(channel);
                    }
                    talkingToDevice = false;
                    deviceTalkEnabled = false;
                    camera.TK_stopSoundToDevice(channel);
                    speakerButton.setBackgroundResource(R.drawable.btn_call_on_switch);
                    speakerButton.setEnabled(true);
                } else if (AppUtils.canRecordAudio(appContext)) {
                    // For device types 0 and 3, starting talk turns listening off and resets the sound
                    // button.
                    if (deviceInfo.deviceType == 0 || deviceInfo.deviceType == 3) {
                        soundOn = false;
                        camera.TK_stopSoundToPhone(channel);
                        removeStartListenCallback();
                        soundButton.setEnabled(true);
                        soundButton.setBackgroundResource(R.drawable.btn_tb_sound_switch);
                    }
                    talkingToDevice = true;
                    // Stop-then-start, as in the landscape handler, so talk is never started
                    // twice.
                    camera.TK_stopSoundToDevice(channel);
                    camera.TK_startSoundToDevice(channel);
                    speakerButton.setBackgroundResource(talkingToDevice
                            ? R.drawable.btn_lv_talking_h
                            : R.drawable.btn_call_on_switch);
                } else {
                    Toast.makeText(FisheyeLiveViewActivity.this, getText(R.string.txt_permission), Toast.LENGTH_SHORT).show();
                }
            } else if (id == R.id.btnMIN) {
                // MIN, MID and MAX set currentQuality to 5, 3 and 1 respectively and restart the
                // stream with that value.
                currentQuality = DISPLAY_MIN;
                restartStream(currentQuality);
                resetQvgaUi();
            } else if (id == R.id.btnMID) {
                currentQuality = DISPLAY_MID;
                restartStream(currentQuality);
                resetQvgaUi();
            } else if (id == R.id.btnMAX) {
                currentQuality = DISPLAY_MAX;
                restartStream(currentQuality);
                resetQvgaUi();
            } else if (id == R.id.btn_DewarpMode) {
                // Shared with landscape; toggleDewarpMode also keeps sphereMode in step with the
                // icon.
                toggleDewarpMode();
            } else if (id == R.id.button_vertical) {
                if (camera != null) {
                    // Next mode for the vertical split, derived from the current mode
                    int currentModeLocal = videoMode;
                    int newMode;
                    // Vertical toggle mapping: 0→1, 2→3, 3→2, and any other value (including 1)
                    // →0. videoMode is only read here, not updated.
                    if (currentModeLocal == 0) {
                        newMode = 1;
                    } else if (currentModeLocal == 2) {
                        newMode = 3;
                    } else if (currentModeLocal == 3) {
                        newMode = 2;
                    } else {
                        newMode = 0;
                    }
                    Log.i("FisheyeLiveViewActivity", "设置模式-上下：" + newMode);
                    // The reply chain 881 then 883 updates videoMode; until that reply arrives, a
                    // second tap computes its target from the old mode.
                    camera.setVideoMode(channel, (byte) newMode);
                }
            } else if (id == R.id.button_horizontal) {
                if (camera != null) {
                    // Next mode for the horizontal split, derived from the current mode
                    int currentModeLocal = videoMode;
                    int newMode;
                    // Horizontal mapping: 0 gives 2, 1 gives 3, 3 gives 1, and 2 or any other
                    // value gives 0.
                    if (currentModeLocal == 0) {
                        newMode = 2;
                    } else if (currentModeLocal == 1) {
                        newMode = 3;
                    } else if (currentModeLocal == 3) {
                        newMode = 1;
                    } else {
                        newMode = 0;
                    }
                    Log.i("FisheyeLiveViewActivity", "设置模式-左右：" + newMode);
                    camera.setVideoMode(channel, (byte) newMode);
                }
            } else if (id == R.id.btn_eventlist) {
                // The event list always gets camera_channel 0 and the live connection text rather
                // than deviceInfo.connStatus.
                Bundle args = new Bundle();
                args.putString("dev_uid", deviceInfo.uid);
                args.putString("dev_uuid", deviceInfo.uuid);
                args.putString("dev_nickname", deviceInfo.nickname);
                args.putString("conn_status", connectionStatus);
                args.putString("view_acc", deviceInfo.viewAccount);
                args.putString("view_pwd", deviceInfo.viewPassword);
                args.putInt("camera_channel", 0);
                Intent eventListIntent = new Intent();
                eventListIntent.putExtras(args);
                eventListIntent.setClass(FisheyeLiveViewActivity.this, EventListNewActivity.class);
                startActivityForResult(eventListIntent, 3);
            } else if (id == R.id.tvTitle) {
                // Tapping the device name opens a rename dialog; a changed name is saved to the device database.
                if (deviceInfo != null) {
                    final AlertDialog alert = new AlertDialog.Builder(
                            new ContextThemeWrapper(FisheyeLiveViewActivity.this, R.style.HoloAlertDialog)).create();
                    alert.setIcon(android.R.drawable.ic_menu_more);
                    View layout = alert.getLayoutInflater().inflate(R.layout.modify_dev_name, null);
                    alert.setView(layout);
                    TextView titleText = (TextView) layout.findViewById(R.id.txt_titiletip);
                    titleText.setText(getText(R.string.txtName));
                    final EditText nameInput = (EditText) layout.findViewById(R.id.edtText);
                    Button okBtn = (Button) layout.findViewById(R.id.btnOK);
                    Button cancelBtn = (Button) layout.findViewById(R.id.btnCancel);
                    okBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String newName = nameInput.getText().toString();
                            if (newName.length() == 0) {
                                showMessageDialog(getString(R.string.tips_all_field_can_not_empty), getString(R.string.ok));
                                if (!nameInput.isFocused()) {
                                    nameInput.requestFocus();
                                    alert.dismiss();
                                }
                            } else if (!newName.equalsIgnoreCase(deviceInfo.nickname)) {
                                FisheyeLiveViewActivity.this.titleText.setText(newName);
                                deviceInfo.nickname = newName;
                                DeviceDatabase db = new DeviceDatabase(FisheyeLiveViewActivity.this);
                                db.updateDevice(deviceInfo.dbId, deviceInfo.uid, deviceInfo.nickname, "", "", deviceInfo.viewAccount, deviceInfo.viewPassword, deviceInfo.eventNotification, deviceInfo.channel);
                                alert.dismiss();
                            } else {
                                alert.dismiss();
                            }
                        }
                    });
                    cancelBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alert.dismiss();
                        }
                    });
                    alert.show();
                }
            } else if (id == R.id.bar_right_imgBtn) {
                // Request code 2: onActivityResult finishes this screen when the edit screen
                // returns result code 1.
                Bundle args = new Bundle();
                args.putString("dev_uid", deviceInfo.uid);
                args.putString("dev_uuid", deviceInfo.uuid);
                args.putString("dev_nickname", deviceInfo.nickname);
                args.putString("conn_status", deviceInfo.connStatus);
                args.putString("view_acc", deviceInfo.viewAccount);
                args.putString("view_pwd", deviceInfo.viewPassword);
                args.putInt("camera_channel", deviceInfo.channel);
                Intent editIntent = new Intent();
                editIntent.putExtras(args);
                editIntent.setClass(FisheyeLiveViewActivity.this, EditDeviceActivity.class);
                startActivityForResult(editIntent, 2);
            } else if (id == R.id.rl_online) {
                // Taps are ignored while the status reads connecting, and also when connectButton
                // has not been bound.
                if (connectButton != null && !getText(R.string.connstus_connecting).toString().equals(connectionStatus)) {
                    if (!getText(R.string.connstus_connected).toString().equals(connectionStatus)) {
                        // Offline: a wrong password asks for a new one, any other state reconnects.
                        if (getText(R.string.connstus_wrong_password).toString().equals(connectionStatus)) {
                            final AlertDialog alert = new AlertDialog.Builder(
                                    new ContextThemeWrapper(FisheyeLiveViewActivity.this, R.style.HoloAlertDialog)).create();
                            alert.setIcon(android.R.drawable.ic_menu_more);
                            View table = alert.getLayoutInflater().inflate(R.layout.modify_dev_password, null);
                            alert.setView(table);
                            TextView titleText = (TextView) table.findViewById(R.id.txt_titiletip);
                            titleText.setText(getText(R.string.txt_input_password));
                            final EditText passwordInput = (EditText) table.findViewById(R.id.edtText);
                            Button okBtn = (Button) table.findViewById(R.id.btnOK);
                            Button cancelBtn = (Button) table.findViewById(R.id.btnCancel);
                            okBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Any text is accepted, including an empty one. It is stored
                                    // in deviceInfo and the database before the reconnect, so the
                                    // next session uses it.
                                    String newPassword = passwordInput.getText().toString();
                                    deviceInfo.viewPassword = newPassword;
                                    DeviceDatabase db = new DeviceDatabase(FisheyeLiveViewActivity.this);
                                    db.updateDevice(deviceInfo.dbId, deviceInfo.uid, deviceInfo.nickname, "", "", deviceInfo.viewAccount, deviceInfo.viewPassword, deviceInfo.eventNotification, deviceInfo.channel);
                                    // Disconnects and reconnects at once with the entered
                                    // password, using the auth-key variant when authKeyEnabled is
                                    // set.
                                    camera.TK_disconnect();
                                    if (authKeyEnabled) {
                                        camera.TK_connect(deviceInfo.uid, deviceInfo.viewAccount, deviceInfo.viewPassword, authKeyValue);
                                    } else {
                                        camera.TK_connect(deviceInfo.uid, deviceInfo.viewAccount, deviceInfo.viewPassword);
                                    }
                                    alert.dismiss();
                                }
                            });
                            cancelBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    alert.dismiss();
                                }
                            });
                            alert.show();
                        } else if (camera != null) {
                            // Disconnects now and again inside a zero-delay post before
                            // connecting, so the connect runs only after the current tap has
                            // finished.
                            camera.TK_disconnect();
                            uiHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    camera.TK_disconnect();
                                    if (authKeyEnabled) {
                                        camera.TK_connect(deviceInfo.uid, deviceInfo.viewAccount, deviceInfo.viewPassword, authKeyValue);
                                    } else {
                                        camera.TK_connect(deviceInfo.uid, deviceInfo.viewAccount, deviceInfo.viewPassword);
                                    }
                                }
                            }, 0);
                        }
                    } else {
                        // Online: restart the 30-minute timer, then either ask to change a weak
                        // password or start the live stream.
                        removeThirtyMinCallback();
                        // LIVE_VIEW_PENDING_DELAY_MS is 30 minutes. The old callback is
                        // removed first so the timer restarts rather than stacking.
                        uiHandler.postDelayed(thirtyMinTask, LIVE_VIEW_PENDING_DELAY_MS);
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The prompt appears only when the password is not a letter-digit
                                // mix or is outside 8 to 20 characters; for example, a 7-character
                                // password prompts. When skipPasswordCheck is true, the else branch runs
                                // instead, so the stream starts even for a weak password.
                                if (!skipPasswordCheck && (!AppUtils.isAlphanumericMixed(deviceInfo.viewPassword)
                                        || deviceInfo.viewPassword.length() < 8 || deviceInfo.viewPassword.length() > 20)) {
                                    currentPassword = deviceInfo.viewPassword;
                                    ConfirmDialog confirmDialog = new ConfirmDialog(FisheyeLiveViewActivity.this,
                                            FisheyeLiveViewActivity.this.getString(R.string.txt_modify_camera_password),
                                            FisheyeLiveViewActivity.this.getString(R.string.txt_modify_camera_password_no),
                                            FisheyeLiveViewActivity.this.getString(R.string.txt_modify_camera_password_ok));
                                    confirmDialog.setListener(FisheyeLiveViewActivity.this);
                                    confirmDialog.show();
                                } else {
                                    // Shows the spinner over the overlay until the first frame
                                    // lets initLiveUI hide the overlay.
                                    progressBar.setVisibility(View.VISIBLE);
                                    connectingOverlay.setVisibility(View.VISIBLE);
                                    playImage.setVisibility(View.GONE);
                                    camera.setNoMonitorFlag(true);
                                    // Every stream start in this class sets the no-monitor flag
                                    // first and then calls TK_startShowWithYUV with these same
                                    // arguments.
                                    camera.TK_startShowWithYUV(channel, true, true, false);
                                }
                            }
                        }, 0);
                    }
                }
            } else if (id == R.id.btn_FullScreen || id == R.id.btn_FullScreen_Hard) {
                // Request landscape orientation if not already landscape.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Taps on either full-screen button only request landscape; the layout
                        // switch itself happens in onConfigurationChanged.
                        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        }
                    }
                });
            }
        }
    };
    private boolean goToRecordMngList = false;

    /* command */
    private String devUuid;
    private ImageView snapshotView;

    /* video */
    private boolean wakeup = false;

    /* ui */

    private WeakHandler.MessageCallback messageCallback = new WeakHandler.MessageCallback() {
        // Applies every message posted to uiHandler on the thread that created it in onCreate. The
        // bundle keys are read first with defaults: avChannel 0, ret -1 and listenRet false. data
        // is null unless the message came from receiveIOCtrlData.
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            int temp;
            int avChannel = bundle.getInt("avChannel");
            byte data[] = bundle.getByteArray("data");
            int ret = bundle.getInt("ret", -1);
            Boolean listenRet = bundle.getBoolean("listenRet", false);
            St_SInfo stSInfo = new St_SInfo();

            switch (msg.what){
                // deinitLiveUI always runs. The status switches to connecting only when the
                // session and channel do not both already report connected.
                case 1: // connecting
                    DebugLog.debug("FisheyeLiveViewActivity", "==== CONNECTION_STATE_CONNECTING run ==== ");
                    deinitLiveUI();
                    if(camera.TK_isSessionConnected() && camera.TK_isChannelConnected( channel)){
                    }else{
                        connectionStatus = getText(R.string.connstus_connecting).toString();
                        if(connectButton != null){
                            connectButton.setText(connectionStatus);
                            connectButton.setBackgroundResource(R.drawable.btn_corners_connecting);
                        }
                        updateConnectionUi(connectionStatus);
                    }
                    break;
                case 2: // connected
                    DebugLog.debug("FisheyeLiveViewActivity", "==== CONNECTION_STATE_CONNECTED run ==== isAutoRunLive = " + NewMultiViewActivity.isLiveViewPending);

                    // A fully connected channel asks for its video mode, whose reply 883 enables
                    // the flip buttons, and syncs the audio input codec.
                    if(camera.TK_isSessionConnected () && avChannel == channel && camera.TK_isChannelConnected( channel)) {
                        camera.requestVideoMode(channel);

                        initAudioFormat();

                        connectionStatus = getText(R.string.connstus_connected).toString();
                        if(connectButton != null){
                            connectButton.setText(connectionStatus);
                            connectButton.setBackgroundResource(R.drawable.btn_corners_online);
                        }

                        // The shared pending flag auto-starts the stream. It is cleared first so a
                        // repeated state 2 does not start a second stream, and the 30-minute timer
                        // is re-armed.
                        if(NewMultiViewActivity.isLiveViewPending) {
                            NewMultiViewActivity.isLiveViewPending = false;
                            connectingOverlay.setVisibility(View.GONE);
                            // Drop any earlier 30-minute task first so only one is ever pending;
                            // LIVE_VIEW_PENDING_DELAY_MS is 1,800,000 ms.
                            removeThirtyMinCallback();
                            uiHandler.postDelayed(thirtyMinTask,LIVE_VIEW_PENDING_DELAY_MS);
                            // Posted with 0 delay so it runs after this message is handled. It
                            // rechecks skipPasswordCheck in case the screen was left meanwhile.
                            uiHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // A camera still on a weak password is asked to change it first
                                    if(!skipPasswordCheck && !AppUtils.isAlphanumericMixed(deviceInfo.viewPassword)){
                                        currentPassword = deviceInfo.viewPassword;

                                        ConfirmDialog dialogm=new ConfirmDialog(FisheyeLiveViewActivity.this,getString(R.string.txt_modify_camera_password),getString(R.string.txt_modify_camera_password_no),getString(R.string.txt_modify_camera_password_ok));
                                        dialogm.setListener(FisheyeLiveViewActivity.this);
                                        dialogm.show();
                                    } else{
                                        camera.setNoMonitorFlag(true);
                                        camera.TK_startShowWithYUV( channel,true,true, false);
                                    }
                                }
                            },0);

                        } else {
                            // Without the pending flag the overlay shows the connected state with
                            // a play button and the stored thumbnail, and waits for a tap.
                            updateConnectionUi(connectionStatus);
                        }

                    } else if(camera.TK_isSessionConnected()) {
                        // A session without its channel starts the channel, passing 1 or 0 from
                        // the "<uid>_auth_token" SharedPrefs flag, which defaults to false.
                        String auth_token_key = deviceUid2 + "_auth_token";
                        boolean auth_token_value = (Boolean) SharedPrefs.get(FisheyeLiveViewActivity.this, auth_token_key,
                                Boolean.FALSE);
                        camera.TK_start(0, auth_token_value?1:0);
                    }
                    break;
                // Codes 3, 4, 6 and 8 are handled identically: the live UI is torn down and the
                // disconnected state is shown with the refresh image. Code 5 differs only in its
                // text, which selects the wrong-password image in updateConnectionUi.
                case 3:
                    deinitLiveUI();
                    connectionStatus = getText(R.string.connstus_disconnect).toString();
                    if(connectButton != null){
                        connectButton.setText(connectionStatus);
                        connectButton.setBackgroundResource(R.drawable.btn_corners_connecting);
                    }
                    updateConnectionUi(connectionStatus);
                    break;
                case 4:
                    deinitLiveUI();
                    connectionStatus = getText(R.string.connstus_disconnect).toString();
                    if(connectButton != null){
                        connectButton.setText(connectionStatus);
                        connectButton.setBackgroundResource(R.drawable.btn_corners_connecting);
                    }
                    updateConnectionUi(connectionStatus);
                    break;
                case 5: // wrong password
                    deinitLiveUI();
                    connectionStatus = getText(R.string.connstus_wrong_password).toString();
                    if(connectButton != null){
                        connectButton.setText(connectionStatus);
                        connectButton.setBackgroundResource(R.drawable.btn_corners_connecting);
                    }
                    updateConnectionUi(connectionStatus);
                    break;
                case 6:
                    deinitLiveUI();
                    connectionStatus = getText(R.string.connstus_disconnect).toString();
                    if(connectButton != null){
                        connectButton.setText(connectionStatus);
                        connectButton.setBackgroundResource(R.drawable.btn_corners_connecting);
                    }
                    updateConnectionUi(connectionStatus);
                    break;
                case 8:
                    deinitLiveUI();
                    connectionStatus = getText(R.string.connstus_disconnect).toString();
                    if(connectButton != null){
                        connectButton.setText(connectionStatus);
                        connectButton.setBackgroundResource(R.drawable.btn_corners_connecting);
                    }
                    updateConnectionUi(connectionStatus);
                    break;
                case 801: // IOTYPE_USER_IPCAM_SETSTREAMCTRL_RESP
                    // The first four payload bytes are a little-endian result, e.g. 00 00 00 00
                    // gives 0. Only a zero result highlights the quality the user picked.
                    byte[] streamResult = new byte[4];
                    System.arraycopy(data, 0, streamResult, 0, 4);
                    temp = Packet.byteArrayToInt_Little(streamResult);
                    DebugLog.debug("FisheyeLiveViewActivity", " IOTYPE_USER_IPCAM_SETSTREAMCTRL_RESP ret = " + temp);
                    if (temp == 0) {
                        setQualityHighlight(currentQuality);
                    }
                    break;
                case 803: // IOTYPE_USER_IPCAM_GETSTREAMCTRL_RESP
                    // Quality is the single byte at offset 4. It becomes currentQuality, which stays
                    // -1 until this reply arrives.
                    int videoQuality = data[4];
                    DebugLog.debug("FisheyeLiveViewActivity", " IOTYPE_USER_IPCAM_GETSTREAMCTRL_RESP videoQuality = " + videoQuality);

                     currentQuality = videoQuality;
                     setQualityHighlight(currentQuality);
                    break;
                case 819: // IOTYPE_USER_IPCAM_SETPASSWORD_RESP
                    // The timeout and loading layout are cleared for any 819 reply, even one not
                    // awaited.
                    removeDialogTimeoutCallback();
                    loadingLayout.setVisibility(View.GONE);
                    if (awaitingPasswordResult) {
                        byte[] result = new byte[4];
                        System.arraycopy(data, 0, result, 0, 4);
                        // Little-endian int from the first four bytes; 0 means the device accepted
                        // the new password.
                        int res = Packet.byteArrayToInt_Little(result);

                        DebugLog.debug("FisheyeLiveViewActivity", " IOTYPE_USER_IPCAM_SETPASSWORD_RESP = " + res);
                        if (res == 0) {
                            // Only after success does the new password reach memory and the
                            // database, followed by a reconnect with it.
                            deviceInfo.viewPassword = pendingPassword;

                            DeviceDatabase database = new DeviceDatabase(FisheyeLiveViewActivity.this);
                            database.updatePassword(deviceInfo.uid, pendingPassword);
                            camera.TK_disconnect();

                            if (authKeyEnabled) {
                                camera.TK_connect(deviceInfo.uid
                                        , deviceInfo.viewAccount, deviceInfo.viewPassword
                                        , authKeyValue);
                            } else {
                                camera.TK_connect(deviceInfo.uid
                                        , deviceInfo.viewAccount, deviceInfo.viewPassword);

                            }
                            MessageDialog dialog = new MessageDialog(FisheyeLiveViewActivity.this, getString(R.string.txt_Change_Password_Success), getString(R.string.ok), false);
                            dialog.show();
                            Button btnOk = (Button) dialog.findViewById(R.id.btn_dialog_ok);
                            btnOk.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    NewMultiViewActivity.isLiveViewPending = true;
                                    DebugLog.debug("FisheyeLiveViewActivity", "btnOk.setOnClickListener-----> isAutoRunLive = " + NewMultiViewActivity.isLiveViewPending);
                                    // Setting the pending flag first makes the overlay tap in
                                    // toolbarClickListener start the live stream once the
                                    // reconnect is up.
                                    connectingOverlay.performClick();
                                }
                            });
                        } else {
                            // On failure, pendingPassword returns to the old value and the stored
                            // password is left unchanged.
                            pendingPassword = currentPassword;
                            showMessageDialog(getString(R.string.tips_new_passwords_do_not_match), getString(R.string.ok));
                        }
                    }
                    break;
                case 881: // set video mode response
                    // Status byte at offset 4. Zero re-requests the mode so that reply 883 stores
                    // what the device now uses.
                    if(data[4] == 0 && camera != null){
                        camera.requestVideoMode(channel);
                        Log.i("FisheyeLiveViewActivity","设置视频模式成功，准备获取");
                    }

                    break;
                case 883: // get video mode response
                    flipEnabled = true;
                    // data[4] is a signed byte, so a value above 127 becomes negative here, e.g.
                    // 0x83 gives -125, and the flip toggles then send 0.
                    videoMode = data[4];
                    Log.i("FisheyeLiveViewActivity","获取视频模式："+videoMode);
                    break;
                case 1089:
                    Packet.byteArrayToInt_Little(data, 0);
                    break;
                case 1091:
                    Packet.byteArrayToInt_Little(data, 0);
                    Packet.byteArrayToInt_Little(data, 4);
                    break;
                case 95:
                    // The session and command counters are only shown when debug output is on.
                    if (DebugLog.enabled) {
                        if (sidInfoText != null) {
                            sidInfoText.setText(String.valueOf(camera.sid) + "," + String.valueOf(camera.avIndex) + "  ");
                        }
                        if (cmdInfoText != null) {
                            cmdInfoText.setText(String.valueOf(camera.avIOType) + "," + String.valueOf(camera.avIOTypeResult) + "  ");
                        }
                    }
                    break;
                case 96:
                    DebugLog.debug("FisheyeLiveViewActivity", "==== START_LISTEN_RET run ==== starListenRet = " + listenRet);
                    break;
                case 97:
                    DebugLog.debug("FisheyeLiveViewActivity", "==== START_CHANNEL_RET run ==== starChannelRet = " + ret);
                    // The recording spinner is hidden when the start-channel result arrives,
                    // whatever the result.
                    recordingProgressBar.setVisibility(View.GONE);
                    break;
                case 98: // snapshot saved
                    recordingTip.setText(getText(R.string.tips_snapshot_ok));
                    recordingTip.setVisibility(View.VISIBLE);
                    removeHideStatusCallback();
                    // The snapshot tip hides after 2 s. The earlier hide task is removed first so
                    // the tip gets its full 2 s.
                    uiHandler.postDelayed(hideStatusTask, 2000);
                    break;
                case 99:
                    // Codec ids are logged as two-digit hex, e.g. id 78 prints as 0x4E.
                    DebugLog.debug("FisheyeLiveViewActivity", "\n==== txtResolution : "+ videoWidth + "x" + videoHeight
                            + "\n==== AudioInputCodecId audioformat : " + String.format("AIN : 0x%02X", camera.TK_getAudioInputCodecId(channel))
                            + "\n==== AudioOutputCodecId " + String.format("AOUT : 0x%02X", camera.TK_getAudioOutputCodecId(channel))
                            + "\n==== VideoCodecId run ==== " + String.format("VOUT : 0x%02X", camera.TK_getVideoCodecId(channel)));

                    if (DebugLog.enabled) {
                        // Fills stSInfo for this session; Mode and NatType are then shown in
                        // connInfoText.
                        IOTCAPIs.IOTC_Session_Check(camera.getMSID(), stSInfo);
                        resolutionText1.setVisibility(View.GONE);
                        cameraInfoPanel.setVisibility(View.VISIBLE);
                        // The quality label is written only after initLiveUI, because reply 803
                        // that sets currentQuality is requested there.
                        if(controlsEnabled && resolutionText != null){
                            setQualityLevelText(resolutionText);
                        }

                        if (frameRateText != null) {
                            frameRateText.setText(String.valueOf(frameRate) + "  ");
                        }
                        if (bitRateText != null) {
                            bitRateText.setText(String.valueOf(bitrate) + "Kbps");
                        }
                        if (onlineCountText != null) {
                            onlineCountText.setText(String.valueOf(onlineCount) + "  ");
                        }
                        if (sidInfoText != null) {
                            sidInfoText.setText(String.valueOf(camera.sid) + "," + String.valueOf(camera.avIndex) + "  ");
                        }
                        if (cmdInfoText != null) {
                            cmdInfoText.setText(String.valueOf(camera.avIOType) + "," + String.valueOf(camera.avIOTypeResult) + "  ");
                        }
                        if (frameCountText != null) {
                            frameCountText.setText(String.valueOf(lastFrameCount) + "  ");
                        }
                        if (incompleteFrameCountText != null) {
                            incompleteFrameCountText.setText(String.valueOf(incompleteFrameCount) + "  ");
                        }
                        if (connInfoText != null) {
                            connInfoText.setText(getConnModeText(camera != null ? stSInfo.Mode : -1) + " C: " + IOTCAPIs.IOTC_Get_Nat_Type()+ ", D: " + stSInfo.NatType + ",R"+camera.getbResend()+"   ");
                        }
                        if (codecText != null) {
                            codecText.setText(NewMultiViewActivity.isCodecUnavailable ?" SW":" HW");
                        }
                    } else {
                        // Without debug output only the single resolution label is shown, carrying
                        // the quality level text.
                        resolutionText1.setVisibility(View.VISIBLE);
                        cameraInfoPanel.setVisibility(View.GONE);
                        if(controlsEnabled && resolutionText1 != null){
                            setQualityLevelText(resolutionText1);
                        }
                    }
                    break;
            }
        }
    };

	/**
	 * True while the DewarpView is in sphere mode. toggleDewarpMode flips it, and each layout
	 * setup resyncs it from the view's restored mode.
	 */
	private boolean sphereMode = false;

	// Runnable task: Hide the status tip
	private Runnable hideStatusTask = new Runnable() {
		// Posted for 2 s after each status tip. The inner runOnUiThread lets it run safely
		// whatever thread calls it.
		@Override
		public void run() {
			DebugLog.debug("FisheyeLiveViewActivity", "==== delayRun Run ====");
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					recordingTip.setVisibility(View.GONE);
				}
			});
		}
	};

	// Runnable task: Auto close progress dialog
	private Runnable dialogTimeoutTask = new Runnable() {
		// Armed for DIALOG_TIMEOUT_MS when a password change is submitted. Reply 819 and every
		// validation failure remove it, so it fires only when the device never answers within 20
		// s.
		@Override
		public void run() {
			DebugLog.debug("FisheyeLiveViewActivity", "==== delayRunDlg Run ====");
			controlsLocked = false;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressBar.setVisibility(View.GONE);
					loadingLayout.setVisibility(View.GONE);
				}
			});

			showMessageDialog(getString(R.string.txtTimeout), getString(R.string.ok));
		}
	};

	// Runnable task: Hide QVGA bar
	private Runnable qvgaTask = new Runnable() {
		@Override
		public void run() {
			DebugLog.debug("FisheyeLiveViewActivity", "==== delayRunQVGA Run ====");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Acts only while the QVGA bar is marked open, and clears the mark, so a late
                    // run after resetQvgaUi does nothing.
                    if (qvgaPanelOpen) {
                        qualityLayout.setVisibility(View.GONE);
                        qvgaButton.setBackgroundResource(R.drawable.btn_qvga_switch);
                        qvgaPanelOpen = false;
                    }
                }
            });
		}
	};

	// Runnable task: Stop listening and show the no-audio tip
	private Runnable startListenTask = new Runnable() {
		// Gives up on listening: stops phone sound, resets the sound button for the current
		// orientation and shows the no-audio tip for 2 s.
		@Override
		public void run() {
			DebugLog.debug("FisheyeLiveViewActivity", "==== delayRunStartListen Run ====");
			soundOn = false;
			camera.TK_stopSoundToPhone(channel);
			// sound on/off
            if (currentOrientation == Orientation.PORTRAIT){
                soundButton.setBackgroundResource(R.drawable.btn_tb_sound_switch);
            } else {
                soundButton.setBackgroundResource(R.drawable.btn_land_sound_switch);
            }
            soundButton.setEnabled(true);
			recordingProgressBar.setVisibility(View.GONE);
			recordingTip.setText(getText(R.string.txt_no_audio));
			recordingTip.setVisibility(View.VISIBLE);
			removeHideStatusCallback();
			uiHandler.postDelayed(hideStatusTask, 2000L);
		}
	};

	// Runnable task: I-frame timeout, leave live view
	private Runnable iframeTimeoutTask = new Runnable() {
		// Shows a timeout toast and leaves through exitLiveView, which stores the audio mode and
		// stops recording.
		@Override
		public void run() {
			DebugLog.debug("FisheyeLiveViewActivity", "==== delayRunIframe Run ====");
			Toast.makeText(FisheyeLiveViewActivity.this,
					getText(R.string.txtTimeout).toString(), Toast.LENGTH_SHORT)
					.show();
			exitLiveView(1);
		}
	};

	// Runnable task: Timeout for live streaming limit (30 mins.)
	private Runnable thirtyMinTask = new Runnable() {
		// Stops the stream and asks whether to keep watching. Yes restarts the stream and re-arms
		// this task for another 30 minutes; no leaves through exitLiveView(0). The stream is
		// already stopped while the dialog shows.
		@Override
		public void run() {
			DebugLog.debug("FisheyeLiveViewActivity", "==== delayRun30Min Run ====");
			final ConfirmDialog dialog = new ConfirmDialog(FisheyeLiveViewActivity.this, getString(R.string.txtliveview), getString(R.string.btnNo), getString(R.string.btnYes));
			dialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
				@Override
				public void onConfirm() {
					dialog.dismiss();
					if (camera != null) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								camera.setNoMonitorFlag(true);
								camera.TK_startShowWithYUV(channel, true, true, false);
							}
						});
					}
					uiHandler.postDelayed(thirtyMinTask, LIVE_VIEW_PENDING_DELAY_MS);
				}

				@Override
				public void cancel() {
					dialog.dismiss();
					exitLiveView(0);
				}
			});

			if (camera != null) {
				camera.TK_stopShow(channel);
			}
			dialog.show();
		}
	};

	/**
	 * Called from both record handlers, onPause, deinitLiveUI and the timer when the length limit
	 * is reached. It restores the record drawable for the orientation, hides the recording bar and
	 * shows the end tip for 2 s.
	 */
	private void endRecording() {
		// A no-op unless recording. The stop call runs on recordExecutor, and its exceptions
		// are only printed.
		if (recording) {
			if (currentOrientation == Orientation.PORTRAIT) {
				recordButton.setBackgroundResource(R.drawable.btn_recording_switch_start);
			} else {
				recordButton.setBackgroundResource(R.drawable.btn_land_recording_switch_start);
			}
			recordingProgressBar.setVisibility(View.GONE);
			snapshotButton.setEnabled(true);
			qvgaButton.setEnabled(true);
            recordingLayout.setVisibility(View.GONE);
			recordExecutor.submit(new Runnable() {
				@Override
				public void run() {
					try {
						camera.TK_stopRecording(channel);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});
			// The timer thread sees the volatile flag and leaves its loop; recordThread keeps its
			// reference until the next recording replaces it.
			if (recordThread != null) {
				recordThread.requestStop();
			}
			recording = false;
			recordingTip.setText(getText(R.string.live_record_end));
			recordingTip.setVisibility(View.VISIBLE);
			removeHideStatusCallback();
			uiHandler.postDelayed(hideStatusTask, 2000L);
		}
	}

	/**
	 * Closes the quality panel and hides the spinner and tip, choosing the QVGA drawable for the
	 * orientation. Most control taps call it first so older transient UI disappears.
	 */
	private void resetQvgaUi() {
        if (currentOrientation == Orientation.PORTRAIT) {
            recordingProgressBar.setVisibility(View.GONE);
            qualityLayout.setVisibility(View.GONE);
            recordingTip.setVisibility(View.GONE);
            qvgaButton.setBackgroundResource(R.drawable.btn_qvga_switch);
            qvgaPanelOpen = false;
        } else {
            recordingProgressBar.setVisibility(View.GONE);
            qualityLayout.setVisibility(View.GONE);
            recordingTip.setVisibility(View.GONE);
            qvgaButton.setBackgroundResource(R.drawable.btn_land_qvga_switch);
            qvgaPanelOpen = false;
        }
	}

	// Start live view from the intent extras, if any
	private void handleEventIntent(Intent fcm) {
		// Runs the whole setup again for the new extras: camera lookup, listener registration,
		// connect decision and a fresh portrait layout.
		Bundle b = fcm.getExtras();
		DebugLog.debug("devTPNS", "eventToLive");
		if (b == null) return;
		loadIntentExtras(b);
	}

	// 当前系统可用存储空间
	private long getAvailableStorageMb() {
		// Free external storage in whole MB: e.g. 100,000 available blocks of 4,096 bytes is
		// 409,600,000 bytes, which is 390 MB. Below API 18 it stays -1, which fails the 300 MB
		// check.
		long freeSpaceMb = -1;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			File path = Environment.getExternalStorageDirectory();
			StatFs statFs = new StatFs(path.getPath());
			long blockSize = statFs.getBlockSizeLong();
			long availableBlocks = statFs.getAvailableBlocksLong();
			long fileSize = availableBlocks * blockSize;
			freeSpaceMb = fileSize / 1024 / 1024;
		}
		return freeSpaceMb;
	}

	private static String buildPngFileName() {
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		// Calendar months start at 0, so one is added; month 3 is then written as "03".
		int month = c.get(Calendar.MONTH) + 1;
		int date = c.get(Calendar.DATE);
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		int second = c.get(Calendar.SECOND);
		c.get(Calendar.MILLISECOND);
		// Format yyyyMMdd_HHmmss.png in local time with zero padding, e.g. 7:08:09 gives _070809.
		StringBuffer sb = new StringBuffer();
		sb.append(year);
		if (month < 10) {
			sb.append('0');
		}
		sb.append(month);
		if (date < 10) {
			sb.append('0');
		}
		sb.append(date);
		sb.append('_');
		if (hour < 10) {
			sb.append('0');
		}
		sb.append(hour);
		if (minute < 10) {
			sb.append('0');
		}
		sb.append(minute);
		if (second < 10) {
			sb.append('0');
		}
		sb.append(second);
		sb.append('.');
		sb.append("png");
		return sb.toString();
	}

	private static String buildMp4FileName() {
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		// Same zero-padded yyyyMMdd_HHmmss pattern as the png name, ending in .mp4; the record
		// handlers derive the paired .png by text replacement.
		int month = c.get(Calendar.MONTH) + 1;
		int date = c.get(Calendar.DATE);
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		int second = c.get(Calendar.SECOND);
		c.get(Calendar.MILLISECOND);
		StringBuffer sb = new StringBuffer();
		sb.append(year);
		if (month < 10) {
			sb.append('0');
		}
		sb.append(month);
		if (date < 10) {
			sb.append('0');
		}
		sb.append(date);
		sb.append('_');
		if (hour < 10) {
			sb.append('0');
		}
		sb.append(hour);
		if (minute < 10) {
			sb.append('0');
		}
		sb.append(minute);
		if (second < 10) {
			sb.append('0');
		}
		sb.append(second);
		sb.append(".mp4");
		sb.toString();
		return sb.toString();
	}

	// Requests the permission when it is not granted yet
	public static boolean checkAndRequestPermission(Context context, String permission, int code) {
		// Returns true at once when granted. Otherwise it fires the system request and returns
		// false, and the answer arrives later in onRequestPermissionsResult with the given code.
		if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
			return true;
		} else {
			ActivityCompat.requestPermissions((Activity) context, new String[]{permission}, code);
			return false;
		}
	}

	// Show mode name
	private String getConnModeText(int connMode) {
		// Maps the session mode from IOTC_Session_Check for the debug panel: 0 P2P, 1 relay, 2
		// LAN, and anything else, including the -1 used without a camera, to none.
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

	// external storage permission
	private boolean checkStoragePermission(Activity activity) {
		// Below API 23 it always reports true. Otherwise it uses request code 100, which
		// onRequestPermissionsResult matches.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			boolean granted = checkAndRequestPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, 100);
			Log.e("FisheyeLiveViewActivity", "[getStoragePermissions]-申请存储权限：" + granted);
			return granted;
		}
		return true;
	}

	private void initAudioFormat() {
		// Compares the stored format with the input codec id the camera reports. On a mismatch it
		// passes that reported id to TK_setAudioInputCodecId when it is 0 or more;
		// deviceInfo.audioFormat is not changed.
		if (deviceInfo.audioFormat != camera.TK_getAudioInputCodecId(channel)) {
			DebugLog.debug("FisheyeLiveViewActivity", "==== initAudioFormat ====  myCamera.getAudioInputCodecId = "
					+ camera.TK_getAudioInputCodecId(channel)
					+ " AudioFormat = " + deviceInfo.audioFormat);
			int ret = camera.TK_getAudioInputCodecId(channel);
			if (ret >= 0) {
				camera.TK_setAudioInputCodecId(channel, ret);
			}
		}
	}

	// Load intent extras
	private void loadIntentExtras(Bundle b) {
		// Keeps the screen on and hides the status bar for the whole live view.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

		appContext = FisheyeLiveViewActivity.this;
		deviceUid2 = b.getString("dev_uid");
		devUuid = b.getString("dev_uuid");
		b.getString("view_pwd");
		connectionStatus = b.getString("conn_status");
		channel = b.getInt("camera_channel");
		b.getInt("camera_channel");
		b.getInt("MonitorIndex");

		eventType = b.getString("event_type", "");
		DebugLog.debug("FisheyeLiveViewActivity", "eventType = " + eventType);

		// +++ Check whether password verification is skipped
		deviceUid = deviceUid2;
		// The skip flag is stored under the bare UID and becomes true once either choice of the
		// weak-password prompt is made.
		skipPasswordCheck = (Boolean) SharedPrefs.get(FisheyeLiveViewActivity.this, deviceUid, Boolean.FALSE);
		LogUtils.I("FisheyeLiveViewActivity", "检测密码key：" + deviceUid + ", notCheckPassword = " + skipPasswordCheck);
		// ---

		// +++ Check authentication key
		String s_auth_key_name = deviceUid2 + "_auth_key";
		String s_auth_key_values_name = deviceUid2 + "_auth_key_value";
		authKeyEnabled = (Boolean) SharedPrefs.get(FisheyeLiveViewActivity.this, s_auth_key_name, Boolean.FALSE);
		authKeyValue = (String) SharedPrefs.get(FisheyeLiveViewActivity.this, s_auth_key_values_name, "");
		// ---

		if (uiHandler == null) {
			// Created only once so messages already queued keep working; recordHandler is rebuilt
			// on every call.
			uiHandler = new WeakHandler<>(messageCallback);
		}
		recordHandler = new WeakHandler<>(recordStartedCallback);

		// +++ Register to session
		for (CameraDevice temp : InitCamActivity.cameraList) {
			if (deviceUid2.equalsIgnoreCase(temp.getUid()) && devUuid.equalsIgnoreCase(temp.getUuid())) {
				camera = temp;
				camera.isInLive = true;
				camera.TK_registerIOTCListener(iotcListener);
				camera.TK_registerVideoDataListeners(videoDataListener);
				break;
			}
		}
		// ---

		// +++ Find device info
		for (DeviceInfo tempDeviceInfo : InitCamActivity.deviceInfos) {
			if (deviceUid2.equalsIgnoreCase(tempDeviceInfo.uid) && devUuid.equalsIgnoreCase(tempDeviceInfo.uuid)) {
				deviceInfo = tempDeviceInfo;
				break;
			}
		}

		// Debug output is a shared flag that follows the device's debugMode, which enables the
		// statistics panel in message 99.
		if (deviceInfo.debugMode == 1) {
			DebugLog.enabled = true;
		} else {
			DebugLog.enabled = false;
		}

		// Event "2000" turns on sound and talk when audio mode is 1. Otherwise it requests an
		// I-frame like every other non-empty event, and an empty event type never requests one.
		if (eventType.equalsIgnoreCase("2000")) {
			if (deviceInfo.deviceType == 1) {
				soundOn = true;
				talkingToDevice = true;
			} else {
				removeIframeTimeoutCallback();
				iframeRequested = true;
			}
		} else if (eventType.equalsIgnoreCase("")) {
			iframeRequested = false;
		} else {
			removeIframeTimeoutCallback();
			iframeRequested = true;
		}
		// ---

		// +++ Connect if not connected
		if (camera != null) {
			DebugLog.debug("FisheyeLiveViewActivity", "==== myCamera != null ====");
			// Echo cancelling runs only for device type 1; onPause stops it for the same type.
			if (deviceInfo.deviceType == 1) { // 消音功能
				camera.TK_startAcousticEchoCanceler();
			}
			camera.TK_registerIOTCListener(iotcListener);
			camera.TK_removeAllCmd();

			// Connects when there is no session, when an event asked for a fresh I-frame, or when
			// the launch carried no status text.
			if (!camera.isSessionConnected() || iframeRequested || "".equals(connectionStatus)) {
				DebugLog.debug("FisheyeLiveViewActivity", "==== ! myCamera.isSessionConnected() ====");
				if (authKeyEnabled) {
					camera.TK_connect(deviceUid2, deviceInfo.viewAccount, deviceInfo.viewPassword, authKeyValue);
				} else {
					camera.TK_connect(deviceUid2, deviceInfo.viewAccount, deviceInfo.viewPassword);
				}
			}
			initAudioFormat();
		}

        // Called on the main thread during onCreate, so the portrait layout is built before
        // loadIntentExtras returns.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setupPortraitLayout(NewMultiViewActivity.isCodecUnavailable);
            }
        });

		// +++ Check storage permission for snapshot and recording
		storagePermissionGranted = checkStoragePermission(FisheyeLiveViewActivity.this);
		// ---
	}
	
	private void showQvgaPanel() {
		qualityLayout.setVisibility(View.VISIBLE);
	}

	private static boolean isExternalStorageMounted() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Leaves the live view: clears isInLive, stores an audio mode hint on the camera, stops
	 * recording on the calling thread and finishes. The flag argument is ignored.
	 */
	private void exitLiveView(int flag) {
		DebugLog.debug("FisheyeLiveViewActivity", "==== onKeyDown KEYCODE_BACK myCamera = " + camera);
		hideProgressBar();

		if (camera != null) {
			camera.isInLive = false;
			// Audio mode left on the camera is 1 if sound is on, else 2 if talking, else 0. Sound
			// wins when both are set.
			if (soundOn) {
				camera.audioMode = 1;
			} else if (talkingToDevice) {
				camera.audioMode = 2;
			} else {
				camera.audioMode = 0;
			}
			camera.TK_stopRecording(channel); // Stop recording on exit
		}

		finish();
	}

	/**
	 * Each remove* helper drops pending runs of one task from uiHandler, so the postDelayed that
	 * usually follows restarts its timer rather than adding a second run.
	 */
	private void removeHideStatusCallback() {
		if (hideStatusTask != null) {
			DebugLog.debug("FisheyeLiveViewActivity", "==== reMoveDelayRun ====");
			uiHandler.removeCallbacks(hideStatusTask);
		}
	}

	private void removeThirtyMinCallback() {
		if (thirtyMinTask != null) {
			DebugLog.debug("FisheyeLiveViewActivity", "==== reMoveDelayRun30Min ====");
			uiHandler.removeCallbacks(thirtyMinTask);
		}
	}

	private void removeDialogTimeoutCallback() {
		if (dialogTimeoutTask != null) {
			DebugLog.debug("FisheyeLiveViewActivity", "==== reMoveDelayRunDlg ====");
			uiHandler.removeCallbacks(dialogTimeoutTask);
		}
	}

	private void removeIframeTimeoutCallback() {
		if (iframeTimeoutTask != null) {
			DebugLog.debug("FisheyeLiveViewActivity", "==== reMoveDelayRunIframe ====");
			uiHandler.removeCallbacks(iframeTimeoutTask);
		}
	}

	private void removeQvgaCallback() {
		if (qvgaTask != null) {
			DebugLog.debug("FisheyeLiveViewActivity", "==== reMoveDelayRunQVGA ====");
			uiHandler.removeCallbacks(qvgaTask);
		}
	}

	private void removeStartListenCallback() {
		if (startListenTask != null) {
			DebugLog.debug("FisheyeLiveViewActivity", "==== delayRunStartListen ====");
			uiHandler.removeCallbacks(startListenTask);
		}
	}

	/**
	 * The spinner is hidden only while it is visible and the controls are enabled, so during a
	 * connect before the first frame it stays up.
	 */
	private void hideProgressBar() {
		DebugLog.debug("FisheyeLiveViewActivity", "==== reMoveprogress ====");
		if (progressBar == null) {
			return;
		}
		if (progressBar.getVisibility() != View.VISIBLE || !controlsEnabled) {
			return;
		}

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressBar.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * 保存指定画面视图大小的 jpg 图片, 比例缩放，质量压缩
	 *
	 * @param filePath  注意字符串要包括文件的后缀
	 * @param bitmap    原图，从sdk获取的实时数据
	 * @return true if success
	 */
	private boolean saveScaledJpeg(String filePath, Bitmap bitmap) {
		// 图片原始尺寸
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		// 计算缩放比例
		float scaleW = (float) videoWidth / width;
		// Scales the capture to the video frame size, e.g. a 1280x720 capture of a 1920x1080
		// stream scales by 1.5 in each direction.
		float scaleH = (float) videoHeight / height;

		Matrix matrix = new Matrix();
		matrix.postScale(scaleW, scaleH);

		Bitmap mBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);

		File file = new File(filePath);
		// Any earlier file at this path is removed before writing.
		if (file.exists()) {
			file.delete();//删除当前文件
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);

			final int maxSize = 1200*1000;// 1.2M 最大值

			int qua = 100;
			int qual = 10;//最低10
			// 质量压缩：超过 1.2M 时每次降低 5，最低 10
			if(mBitmap.getByteCount() > maxSize) {
				// Lowers quality in steps of 5 while the raw pixel bytes times quality/100 exceed
				// 1.2 MB. A 1920x1080 bitmap (8,294,400 bytes) is at 15 still 1,244,160, so it
				// ends at 10; a 640x360 one (921,600 bytes) keeps 100.
				for(; qua > qual;) {
					if (mBitmap.getByteCount() * (qua / 100f) > maxSize) {
						qua -= 5;
					}else {
						break;
					}
				}
			}

			mBitmap.compress(Bitmap.CompressFormat.JPEG, qua, out);

			out.flush();
			//关闭流
			out.close();
			Log.i("FisheyeLiveViewActivity", "saveImage: path = " + filePath);
		} catch (IOException e) {
			Log.e("FisheyeLiveViewActivity", e.toString());
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException ignored) {
				}
			}
			// Both the scaled bitmap and the caller's bitmap are recycled, so the caller must not
			// use the bitmap after this call, even after a failure.
			if (mBitmap != null && !mBitmap.isRecycled()) {
				mBitmap.recycle();
			}
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
		}
		// True only after a write without IOException.
		return true;
	}

	private void toggleDewarpMode() {
		Log.e("Dewarp", "---Dewarp---setBtnDewarpMode");
		// Sphere goes to pano and anything else goes to sphere; the icon shows the mode just set
		// and sphereMode follows it.
		if (sphereMode) {
			if (dewarpView != null) {
				dewarpView.setMode(KIDewarp.KIDewarpMode.KIDewarp_Pano);
			}
			dewarpButton.setImageDrawable(ContextCompat.getDrawable(FisheyeLiveViewActivity.this, R.drawable.btn_dewarp_fisheye_pano));
			sphereMode = false;
		} else {
			if (dewarpView != null) {
				dewarpView.setMode(KIDewarp.KIDewarpMode.KIDewarp_Sphere);
			}
			dewarpButton.setImageDrawable(ContextCompat.getDrawable(FisheyeLiveViewActivity.this, R.drawable.btn_dewarp_fisheye_flat));
			sphereMode = true;
		}
	}

    private RelativeLayout loadingLayout;
    private ImageView backgroundImage;
    private ImageView playImage;
    private RelativeLayout softMonitorLayout;
    private RelativeLayout hardMonitorLayout;
    private ProgressBar recordingProgressBar;
    private ImageButton verticalButton;
    private ImageButton horizontalButton;

    private LinearLayout qualityLayout;
    private LinearLayout recordingLayout;
    private Button maxButton;
    private Button midButton;
    private TextView titleText;

    private TextView resolutionText;
    private TextView resolutionText1;
    private LinearLayout cameraInfoPanel;

    private TextView sidText;
    private TextView frameRatioText;

    private TextView sidInfoText;
    private TextView frameCountText;
    private TextView incompleteFrameCountText;

    private RelativeLayout toolbarLayout;

    private ImageButton settingsButton;

    private void setQualityHighlight(int level) {
        // Highlights one button from the quality level: 1 MAX, 3 MID, and 5 or any other value
        // MIN.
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
            default:
                minButton.setTextColor(getResources().getColor(R.color.bg_hightlight));
                midButton.setTextColor(getResources().getColor(R.color.white));
                maxButton.setTextColor(getResources().getColor(R.color.white));
                break;
        }
    }

    private void setQualityLevelText(TextView tv) {
        if (tv != null) {
            Log.i("FisheyeLiveViewActivity", "level = " + currentQuality);
            // Level text for the resolution label: 1 high, 3 medium, and 5 or any other value,
            // including -1 before the first reply, low.
            switch (currentQuality) {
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

    private void setupLandscapeLayout(boolean force) {
        // Replaces the content view with the landscape layout, so every view field it looks up is
        // rebound. Fields it does not look up, such as progressBar, connectingOverlay and
        // recordingProgressBar, keep pointing at the views from the last portrait setup.
        DebugLog.debug("FisheyeLiveViewActivity", "==== setupViewInLandscapeLayout run ==== type = " + NewMultiViewActivity.isCodecUnavailable);

        setContentView(R.layout.live_view_dewarp_landscape);
        softMonitorLayout = (RelativeLayout) findViewById(R.id.softMonitorLayout);
        hardMonitorLayout = (RelativeLayout) findViewById(R.id.hardMonitorLayout);

        toolbarLayout = (RelativeLayout) findViewById(R.id.toolbar_layout);
        // Landscape starts with both bars hidden; a tap on the video shows them.
        barsVisible = false;
        toolbarLayout.setVisibility(View.INVISIBLE);

        topBar = (RelativeLayout) findViewById(R.id.layoutTitleBar);
        topBar.setVisibility(View.GONE);
        titleText = (TextView) findViewById(R.id.tvTitle);

        titleText.setText(this.deviceInfo.nickname);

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

        // The flip buttons follow flipEnabled, and recording below may disable them again.
        if (this.flipEnabled) {
            verticalButton.setEnabled(true);
            horizontalButton.setEnabled(true);
        } else {
            verticalButton.setEnabled(false);
            horizontalButton.setEnabled(false);
        }

        // Restores the recording look after a rotation; the TimerThread keeps running, so the
        // clock continues.
        if (this.recording) {
            recordingLayout.setVisibility(View.VISIBLE);
            recordButton.setBackgroundResource(R.drawable.btn_lv_record_stop);
            snapshotButton.setEnabled(false);
            qvgaButton.setEnabled(false);

            verticalButton.setEnabled(false);
            horizontalButton.setEnabled(false);
        }

        // Restarts talk only if it was on and onResume has not already started it.
        if (this.talkingToDevice && !this.deviceTalkEnabled) {
            if (this.camera != null) {
                camera.TK_startSoundToDevice(channel);
                speakerButton.setBackgroundResource(R.drawable.btn_lv_talking_s_h);
            }
        } else {
            recordingProgressBar.setVisibility(View.GONE);
            speakerButton.setBackgroundResource(R.drawable.btn_land_call_on_switch);
        }
        // This final assignment decides the speaker drawable whichever branch above ran.
        speakerButton.setBackgroundResource(this.talkingToDevice ? R.drawable.btn_lv_talking_s_h : R.drawable.btn_land_call_on_switch);

        // Calls TK_startSoundToPhone again so playback continues after the view tree is rebuilt.
        if (this.soundOn) {
            if (this.camera != null)
                this.applySoundState(this.camera, this.channel, this.soundOn);
        }

        soundButton.setBackgroundResource(this.soundOn ? R.drawable.btn_lv_sound_s_h : R.drawable.btn_land_sound_switch);

        // -1 means no quality reply yet; then all three buttons keep their layout colors.
        if (this.currentQuality != -1) {
            setQualityHighlight(this.currentQuality);
        }

        // setDevice comes before loadSettings, so the settings for this device UID are the ones
        // restored.
        dewarpView = (DewarpView) findViewById(R.id.dewarpview);
        dewarpView.setDevice(this.deviceUid);
        if (!firstLayout)
            dewarpView.loadSettings();
        else
            firstLayout = false;

        dewarpView.setSkwiGLViewListener(this.dewarpClickListener);
        // The same 1080-line threshold as receiveFrameData, applied to the new view from the
        // stored height.
        if (this.videoHeight >= 1080) {
            if (this.dewarpView != null)
                this.dewarpView.setScaleMax(true);
        } else {
            if (this.dewarpView != null)
                this.dewarpView.setScaleMax(false);
        }

        // This must run after loadSettings so that the icon and sphereMode match the restored
        // mode. Pano gives the pano icon with sphereMode false, and Sphere gives the flat icon
        // with sphereMode true. Any other mode leaves both unchanged.
        if (dewarpView.getmMode() == KIDewarp.KIDewarpMode.KIDewarp_Pano) {
            dewarpButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.btn_dewarp_fisheye_pano));
            sphereMode = false;
        } else if (dewarpView.getmMode() == KIDewarp.KIDewarpMode.KIDewarp_Sphere) {
            dewarpButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.btn_dewarp_fisheye_flat));
            sphereMode = true;
        }

        // LANDSCAPE_COL_MAJOR is the only landscape value this class assigns.
        currentOrientation = Orientation.LANDSCAPE_COL_MAJOR;
    }

    /**
     * Portrait counterpart of setupLandscapeLayout. It also binds the overlay, the connect button,
     * the debug panel and the spinners, and is the only setup that attaches toolbarClickListener.
     */
    private void setupPortraitLayout(boolean force) {
        DebugLog.debug("FisheyeLiveViewActivity", "==== setupViewInPortraitLayout run ==== type = " + NewMultiViewActivity.isCodecUnavailable);

        setContentView(R.layout.live_view_dewarp_portrait);
        titleText = (TextView) findViewById(R.id.tvTitle);
        titleText.setText(this.deviceInfo.nickname);
        settingsButton = (ImageButton) findViewById(R.id.bar_right_imgBtn);
        settingsButton.setBackgroundResource(R.drawable.btn_seting_switch);
        settingsButton.setVisibility(View.VISIBLE);
        settingsButton.setOnClickListener(toolbarClickListener);

        loadingLayout = (RelativeLayout) findViewById(R.id.layout_loading);
        connectingOverlay = (RelativeLayout) findViewById(R.id.rl_online);
        firstImage = (ImageView) findViewById(R.id.item_first_image);
        backgroundImage = (ImageView) findViewById(R.id.item_bg_image);
        playImage = (ImageView) findViewById(R.id.play_img);
        // The overlay follows the shared live-view-pending flag, not this activity's connectionStatus.
        if (NewMultiViewActivity.isLiveViewPending) {
            connectingOverlay.setVisibility(View.GONE);
        } else
            connectingOverlay.setVisibility(View.VISIBLE);

        progressBar = (ProgressBar) findViewById(R.id.s_progressBar);
        // Rebinding progressBar first lets hideProgressBar act on the new view.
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
        // Keeps the connection button drawn above the video and overlay.
        connectButton.bringToFront();
        resolutionText = (TextView) findViewById(R.id.txtResolution);
        resolutionText1 = (TextView) findViewById(R.id.txtResolution1);

        cameraInfoPanel = (LinearLayout) findViewById(R.id.pnlCameraInfo);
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

        // Until initLiveUI runs for a stream, the controls stay disabled in the new layout.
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

        if (connectButton != null) {
            // Picks the button background from the status text: connecting, online, wrong
            // password, and any other text, including disconnected, the connecting look.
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
        // Same talk restore as in landscape, with the portrait talking drawable.
        if (this.talkingToDevice && !this.deviceTalkEnabled) {
            if (this.camera != null) {
                camera.TK_startSoundToDevice(channel);
                speakerButton.setBackgroundResource(R.drawable.btn_lv_talking_h);
            }
        } else {
            recordingProgressBar.setVisibility(View.GONE);
            speakerButton.setBackgroundResource(R.drawable.btn_call_on_switch);
        }
        speakerButton.setBackgroundResource(this.talkingToDevice ? R.drawable.btn_lv_talking_h : R.drawable.btn_call_on_switch);
        if (this.soundOn) {
            if (this.camera != null)
                this.applySoundState(this.camera, this.channel, this.soundOn);
        }
        soundButton.setBackgroundResource(this.soundOn ? R.drawable.btn_tb_sound_h : R.drawable.btn_tb_sound_switch);

        if (this.currentQuality != -1) {
            setQualityHighlight(this.currentQuality);
        }

        Log.e("Kavi", "---Dewarp---findViewById");

        dewarpView = (DewarpView) findViewById(R.id.dewarpview);
        dewarpView.setDevice(this.deviceUid);
        if (!firstLayout)
            dewarpView.loadSettings();
        else
            firstLayout = false;

        // Portrait gives the view no tap listener, so taps there do not toggle any bars.
        dewarpView.setSkwiGLViewListener(null);
        if (this.videoHeight >= 1080) {
            if (this.dewarpView != null)
                this.dewarpView.setScaleMax(true);
        } else {
            if (this.dewarpView != null)
                this.dewarpView.setScaleMax(false);
        }

        // This must follow loadSettings so the icon and sphereMode reflect the restored mode.
        // Modes other than Pano and Sphere leave both unchanged.
        if (dewarpView.getmMode() == KIDewarp.KIDewarpMode.KIDewarp_Pano) {
            dewarpButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.btn_dewarp_fisheye_pano));
            sphereMode = false;
        } else if (dewarpView.getmMode() == KIDewarp.KIDewarpMode.KIDewarp_Sphere) {
            dewarpButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.btn_dewarp_fisheye_flat));
            sphereMode = true;
        }
        Log.e("Kavi", "---Dewarp---setSkwiGLViewListener");

        // Set last, so the restore steps above still saw the previous orientation.
        this.currentOrientation = Orientation.PORTRAIT;
    }

    // ========== Constants ==========
    public static final int LIVE_VIEW_PENDING_DELAY_MS = 30 * 60 * 1000; // 30 minutes
    /**
     * How long a password change may wait for reply 819 before dialogTimeoutTask reports a
     * timeout.
     */
    public static final int DIALOG_TIMEOUT_MS = 20000;

    private String deviceName;
    private TextView infoText;
    private TextView qualityText;
    private boolean isOldDeviceSetting = false;

    // Shows a message dialog with a single button label
    private void showMessageDialog(String title, String message) {
        // Every caller passes the message text first and the button label second.
        new MessageDialog(this, title, message).show();
    }

    /**
     * Writes the thumbnail to Thumbnail/<camera uid>/Snapshot/Snapshot.png, replacing the previous
     * one. updateConnectionUi later shows that file as the overlay background. The 50 is ignored
     * because PNG is lossless.
     */
    private void saveSnapshot(Bitmap bitmap) {
        if (bitmap == null) return;
        File SDCardRoot = new File(
                Environment.getExternalStorageDirectory().getAbsolutePath()
                        + "/Thumbnail/");

        File ThumbnailCardRoot = new File(SDCardRoot.getAbsolutePath()
                + File.separator + camera.getUid());
        File SnapshotCardRoot = new File(ThumbnailCardRoot.getAbsolutePath()
                + File.separator + "Snapshot");
        if (!SDCardRoot.exists()) {
            try {
                SDCardRoot.mkdir();
            } catch (SecurityException se) {
            }
        }
        if (!ThumbnailCardRoot.exists()) {
            try {
                ThumbnailCardRoot.mkdir();
            } catch (SecurityException se) {
            }
        }
        if (!SnapshotCardRoot.exists()) {
            try {
                SnapshotCardRoot.mkdir();
            } catch (SecurityException se) {
            }
        }
        String filePath = SnapshotCardRoot.getAbsoluteFile() + File.separator + "Snapshot.png";
        File SnapshotFile = new File(filePath);
        if (SnapshotFile.exists()) {
            SnapshotFile.delete();
        }
        FileOutputStream fous = null;
        try {
            // Opened in append mode, but the old file was deleted just before, so the content is
            // only this snapshot.
            fous = new FileOutputStream(filePath, true);
            bitmap.compress(Bitmap.CompressFormat.PNG, 50, fous);
            fous.flush();
            fous.close();

            LogUtils.I(TAG, "saveImage suceess, path = " + filePath);
        } catch (Exception e) {
            LogUtils.E(TAG, "saveImage Exception = " + e.getMessage());
        } finally {
            try {
                if (fous != null) {
                    fous.flush();
                    fous.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the new quality, stops the stream on the main thread and starts it again 500 ms later.
     * It returns early while videoWidth is 0, before any frame size is known.
     */
    public void restartStream(int quality) {
        if (videoWidth==0 && videoWidth==0)
            return;

        if (camera!=null)
        {
        	// The quality byte is 1, 3 or 5 from the MIN, MID and MAX buttons; reply 801 reports
        	// whether it was accepted.
        	camera.changeVideoQuality(channel, (byte) quality);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    camera.TK_stopShow(channel);
                }
            });
        }
        
        // The 500 ms delay lets the stop run before the restart.
        uiHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				camera.setNoMonitorFlag(true);
				camera.TK_startShowWithYUV(channel,true,true,false);
			}
		}, 500);
    }




    /**
     * Tears the live UI down on the main thread: resets drawables for the orientation, ends any
     * recording, disables the controls, clears the audio and panel flags and shows the overlay. It
     * runs for every disconnect-type state and in onResume.
     */
    public void deinitLiveUI() {
        DebugLog.debug(TAG, "==== deinitLiveUI ====");
        runOnUiThread(new Runnable() {
            public void run() {
                // The shared pending flag is cleared only when a stream had enabled the controls,
                // so a pending auto-start survives an early connecting state.
                if (controlsEnabled) {
                    NewMultiViewActivity.isLiveViewPending = false;
                    controlsEnabled = false;
                }
                hideProgressBar();
                progressBar.setVisibility(View.GONE);
                if (currentOrientation != Orientation.PORTRAIT){
                    soundButton.setBackgroundResource(R.drawable.btn_land_sound_switch);
                    speakerButton.setBackgroundResource(R.drawable.btn_land_call_on_switch);
                    snapshotButton.setBackgroundResource(R.drawable.btn_land_snapshot_off_switch);
                    qvgaButton.setBackgroundResource(R.drawable.btn_land_qvga_switch);
                    verticalButton.setBackgroundResource(R.drawable.btn_land_vertical_switch);
                    horizontalButton.setBackgroundResource(R.drawable.btn_land_horizontal_switch);
                }
                else{
                    soundButton.setBackgroundResource(R.drawable.btn_tb_sound_switch);
                    speakerButton.setBackgroundResource(R.drawable.btn_call_on_switch);
                    snapshotButton.setBackgroundResource(R.drawable.btn_snapshot_off_switch);
                    qvgaButton.setBackgroundResource(R.drawable.btn_qvga_switch);
                    verticalButton.setBackgroundResource(R.drawable.btn_vertical_switch);
                    horizontalButton.setBackgroundResource(R.drawable.btn_horizontal_switch);
                }
                endRecording();
                recordButton.setEnabled(false);
                soundButton.setEnabled(false);
                speakerButton.setEnabled(false);
                snapshotButton.setEnabled(false);
                qvgaButton.setEnabled(false);
                hardFullScreenButton.setEnabled(false);
                eventListButton.setEnabled(false);
                fullScreenButton.setEnabled(false);
                verticalButton.setEnabled(false);
                horizontalButton.setEnabled(false);
                soundOn = false;
                talkingToDevice = false;
                recording = false;
                qvgaPanelOpen = false;
                isOldDeviceSetting = false;
                connectingOverlay.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Enables the controls once per stream; later key frames return at the controlsEnabled check.
     * Called from receiveFrameData and monitorIsReady.
     */
    public void initLiveUI() {
        if (!controlsEnabled) {
            controlsEnabled = true;
            NewMultiViewActivity.isLiveViewPending = false;
            removeIframeTimeoutCallback();
            hideProgressBar();
            runOnUiThread(new Runnable() {
                public void run() {
                    connectingOverlay.setVisibility(View.GONE);
                    recordButton.setEnabled(true);
                    soundButton.setEnabled(true);
                    speakerButton.setEnabled(true);
                    snapshotButton.setEnabled(true);
                    qvgaButton.setEnabled(true);
                    eventListButton.setEnabled(true);
                    fullScreenButton.setEnabled(true);
                    if (flipEnabled) {
                        verticalButton.setEnabled(true);
                        horizontalButton.setEnabled(true);
                    } else {
                        verticalButton.setEnabled(false);
                        horizontalButton.setEnabled(false);
                    }
                }
            });
            // Asks for channel 0's info and for the stream quality of deviceInfo.channel; reply
            // 803 then sets currentQuality and the highlight.
            camera.requestChannelInfo(0);
            camera.requestStreamQuality(this.deviceInfo.channel);
        }
    }

    @Override
    public void OnClick() {
        if (currentOrientation != Orientation.PORTRAIT) {
            if (barsVisible) {
                barsVisible = false;
                if (toolbarLayout != null) {
                    toolbarLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.bottombar_slide_hide));
                    toolbarLayout.setVisibility(View.INVISIBLE);
                }
                if (topBar != null) {
                    topBar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.topbar_slide_hide));
                    topBar.setVisibility(View.GONE);
                }
            } else {
                barsVisible = true;
                if (toolbarLayout != null) {
                    toolbarLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.bottombar_slide_show));
                    toolbarLayout.setVisibility(View.VISIBLE);
                }
                if (topBar != null) {
                    topBar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.topbar_slide_show));
                    topBar.setVisibility(View.VISIBLE);
                }
            }
            // Every landscape tap also hides the control bar, resets the qvga drawable and clears
            // qvgaPanelOpen.
            qualityLayout.setVisibility(View.GONE);
            qvgaButton.setBackgroundResource(R.drawable.btn_land_qvga_switch);
            this.qvgaPanelOpen = false;
        }
    }

    @Override
    public void OnSnapshotComplete() {
        // Makes the saved file visible to the media scanner. On completion it posts message 98, so
        // the success tip is shown from messageCallback rather than the scanner's callback.
        MediaScannerConnection.scanFile(FisheyeLiveViewActivity.this,
                new String[]{snapshotPath.toString()}, new String[]{"image/*"},
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                        DebugLog.debug("ExternalStorage", "Scanned " + path + ":");
                        DebugLog.debug("ExternalStorage", "-> uri=" + uri);
                        Message msg = uiHandler.obtainMessage();
                        msg.what = 98;
                        uiHandler.sendMessage(msg);
                    }
                });
    }

    @Override
    public void Unavailable() {
        DebugLog.debug(TAG, "==== Unavailable() return ==== type = " + NewMultiViewActivity.isCodecUnavailable);
        if (NewMultiViewActivity.isCodecUnavailable) {
            return;
        }
        NewMultiViewActivity.isLiveViewPending = true;
        removeThirtyMinCallback();
        uiHandler.postDelayed(thirtyMinTask, LIVE_VIEW_PENDING_DELAY_MS);
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT)//vertical
        {
            runOnUiThread(new Runnable() {
                public void run() {
                    if (camera != null) {
                        camera.TK_stopShow(channel);
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                camera.setNoMonitorFlag(true);
                                camera.TK_startShowWithYUV(channel,true,true,false);
                                setupPortraitLayout(NewMultiViewActivity.isCodecUnavailable);
                            }
                        }, 1000);
                    }
                }
            });
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            runOnUiThread(new Runnable() {
                public void run() {
                    if (camera != null) {
                        camera.TK_stopShow(channel);
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                            	camera.setNoMonitorFlag(true);
                            	camera.TK_startShowWithYUV(channel,true,true,false);
                                setupLandscapeLayout(NewMultiViewActivity.isCodecUnavailable);
                            }
                        }, 1000);
                    }
                }
            });
        }
    }

    // Confirm on the weak-password ConfirmDialog: shows the change-password dialog.
    @Override
    public void onConfirm() {
        // skipPasswordCheck is set and the device UID is recorded in SharedPrefs as soon as the dialog
        // opens, before the user confirms or cancels.
        skipPasswordCheck = true;
        SharedPrefs.put(this, deviceUid, Boolean.TRUE);
        awaitingPasswordResult = false;
        // The change-password dialog ignores outside touches, so it closes only through its
        // buttons.
        AlertDialog changePasswordDialog = new AlertDialog.Builder(
                new ContextThemeWrapper(this, R.style.HoloAlertDialog)).create();
        changePasswordDialog.setIcon(android.R.drawable.ic_menu_more);

        LayoutInflater inflater = changePasswordDialog.getLayoutInflater();
        View settingsView = inflater.inflate(R.layout.modify_security_code, null);
        changePasswordDialog.setView(settingsView);
        changePasswordDialog.setCanceledOnTouchOutside(false);
        final EditText oldPasswordEdit = (EditText) settingsView.findViewById(R.id.edtOldPassword);
        final EditText newPasswordEdit = (EditText) settingsView.findViewById(R.id.edtNewPassword);
        final EditText confirmNewPasswordEdit = (EditText) settingsView.findViewById(R.id.edtConfirmPassword);
        Button btnOK = (Button) settingsView.findViewById(R.id.btnOK);
        Button btnCancel = (Button) settingsView.findViewById(R.id.btnCancel);
        btnOK.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The loading view and 20 s timeout are set before validation; each failed check
                // below undoes both before its message.
                loadingLayout.setVisibility(View.VISIBLE);
                removeDialogTimeoutCallback();
                uiHandler.postDelayed(dialogTimeoutTask, DIALOG_TIMEOUT_MS);
                String oldPwd = oldPasswordEdit.getText().toString();
                String newPwd = newPasswordEdit.getText().toString();
                String confirmPwd = confirmNewPasswordEdit.getText().toString();
                DebugLog.debug(TAG, "==== CheckPw easy password ====");
                // Checks run in order: empty fields, old password match, new equals confirm, new
                // differs from old, then strength. E.g. old "abc123" with new and confirm "Abc123"
                // stops at the fourth check, since the comparison ignores case.
                if (oldPwd.length() == 0 || newPwd.length() == 0 || confirmPwd.length() == 0) {
                    removeDialogTimeoutCallback();
                    loadingLayout.setVisibility(View.GONE);
                    changePasswordDialog.dismiss();
                    showMessageDialog(getString(R.string.txt_input_password), getString(R.string.ok));
                } else if (!oldPwd.equalsIgnoreCase(FisheyeLiveViewActivity.this.currentPassword)) {
                    removeDialogTimeoutCallback();
                    loadingLayout.setVisibility(View.GONE);
                    changePasswordDialog.dismiss();
                    showMessageDialog(getString(R.string.tips_old_password_is_wrong), getString(R.string.ok));
                } else if (!newPwd.equals(confirmPwd)) {
                    removeDialogTimeoutCallback();
                    loadingLayout.setVisibility(View.GONE);
                    changePasswordDialog.dismiss();
                    showMessageDialog(getString(R.string.tips_new_passwords_do_not_match), getString(R.string.ok));
                } else if (oldPwd.equalsIgnoreCase(confirmPwd)) {
                    removeDialogTimeoutCallback();
                    loadingLayout.setVisibility(View.GONE);
                    changePasswordDialog.dismiss();
                    showMessageDialog(getString(R.string.tips_old_password_is_sametonewpwd), getString(R.string.ok));
                //enforce light validation
                } else if (newPwd.length() < 6 || newPwd.length() > 20 || !AppUtils.isAlphanumericMixed(newPwd)) {
                    removeDialogTimeoutCallback();
                    loadingLayout.setVisibility(View.GONE);
                    changePasswordDialog.dismiss();
                    showMessageDialog(getString(R.string.txt_Change_Password), getString(R.string.ok));
				} else {
                    if (camera != null) {
                        camera.changePassword(oldPwd, newPwd);
                        // The new password is kept in pendingPassword and awaitingPasswordResult marks a request
                        // in flight until the device replies. If camera is null, nothing is sent
                        // but the dialog still closes.
                        pendingPassword = newPwd;
                        awaitingPasswordResult = true;
                        DebugLog.debug(TAG, "==== IOTYPE_USER_IPCAM_SETPASSWORD_REQ ====");
                    }
                    changePasswordDialog.dismiss();
                }
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cancelling the change closes the whole live view, not only the dialog.
                finish();
                changePasswordDialog.dismiss();
            }
        });

        changePasswordDialog.show();
    }

	private int counter = 0;

	private boolean released = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DebugLog.log("FisheyeLiveViewActivity", "==== onCreate run ====");
		// Set before loadIntentExtras, so the first portrait setup and Unavailable see true.
		NewMultiViewActivity.isCodecUnavailable = true;
		loadIntentExtras(getIntent().getExtras());
		recordExecutor = new TaskExecutor(2, 3, 10000L);
	}

	@Override
	protected void onDestroy() {
		// The timer is removed before the camera disconnects, so it cannot fire for a finished
		// screen.
		removeThirtyMinCallback();
		if (camera != null) {
			camera.TK_disconnect();
			camera.TK_unregisterIOTCListener(iotcListener);
			camera.TK_unregisterVideoDataListeners(videoDataListener);
		}
		super.onDestroy();
	}

	@Override
	public void monitorIsReady() {
		initLiveUI();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		DebugLog.log("FisheyeLiveViewActivity", "==== onKeyDown ====");
		// Back in landscape only requests portrait and sets the pending flag. It returns without
		// calling super, so the activity stays open.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			DebugLog.log("FisheyeLiveViewActivity", "==== onKeyDown KEYCODE_BACK====");
			if(currentOrientation != Orientation.PORTRAIT){
				DebugLog.log("FisheyeLiveViewActivity", "==== onKeyDown SCREEN_ORIENTATION_SENSOR_PORTRAIT====");
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
						NewMultiViewActivity.isLiveViewPending = true;
					}
				});
				return false;
			}
			else if (currentOrientation == Orientation.PORTRAIT) {
				DebugLog.log("FisheyeLiveViewActivity", "==== onKeyDown quit====");
				// Back in portrait leaves through exitLiveView, then still passes the key to
				// super.
				removeIframeTimeoutCallback();
				exitLiveView(0);
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		camera.isInForeground = true;
		if (dewarpView != null) {
			dewarpView.onResume();
		}
		// Starts from a torn-down UI and the overlay for the current status; the first frame then
		// enables the controls again.
		deinitLiveUI();
		updateConnectionUi(connectionStatus);

		// From now on receiveFrameData may store sizes and call initLiveUI.
		frameListening = true;
		if (camera != null) {
			camera.TK_registerIOTCListener(iotcListener);
			DebugLog.log("FisheyeLiveViewActivity", "LiveView 0x1ff, onResume----->startShow() isAutoRunLive = " + NewMultiViewActivity.isLiveViewPending);
			// The stream auto-starts only when the shared pending flag is set; otherwise the
			// overlay waits for a tap.
			if (NewMultiViewActivity.isLiveViewPending) {
				if(eventType.equalsIgnoreCase("2000") && deviceInfo.deviceType == 1){
					soundOn = true;
					talkingToDevice = true;
				}
				removeThirtyMinCallback();
				uiHandler.postDelayed(thirtyMinTask, LIVE_VIEW_PENDING_DELAY_MS);
				connectingOverlay.setVisibility(View.GONE);
				camera.setNoMonitorFlag(true);
				camera.TK_startShowWithYUV(channel, true, true, false);
			} else {
				connectingOverlay.setVisibility(View.VISIBLE);
			}

			if (soundOn && currentOrientation == Orientation.PORTRAIT) {
				applySoundState(camera, channel, soundOn);
			} else if (soundOn && currentOrientation != Orientation.PORTRAIT) {
				applySoundState(camera, channel, soundOn);
			} else {
				soundButton.setBackgroundResource(R.drawable.btn_tb_sound_switch);
			}

			// Talk started here sets deviceTalkEnabled so the layout setups do not start it a
			// second time.
			if (talkingToDevice && currentOrientation == Orientation.PORTRAIT) {
				deviceTalkEnabled = true;
				camera.TK_startSoundToDevice(channel);
				speakerButton.setBackgroundResource(R.drawable.btn_lv_talking_h);
			} else if (talkingToDevice && currentOrientation != Orientation.PORTRAIT) {
				deviceTalkEnabled = true;
				camera.TK_startSoundToDevice(channel);
			} else {
				speakerButton.setBackgroundResource(R.drawable.btn_call_on_switch);
			}


		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 2 is the settings screen; result code 1 closes this one too.
		if (requestCode == 2 && resultCode == 1) {
			finish();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		DebugLog.log("FisheyeLiveViewActivity",
				"==== onConfigurationChanged run ====");
		// Rebuilds the layout for the new orientation in place. Any other orientation value leaves
		// the current layout.
		switch (getResources().getConfiguration().orientation) {
			case Configuration.ORIENTATION_LANDSCAPE:
				setupLandscapeLayout(NewMultiViewActivity.isCodecUnavailable);
				break;
			case Configuration.ORIENTATION_PORTRAIT:
				setupPortraitLayout(NewMultiViewActivity.isCodecUnavailable);
				break;
		}
	}

	public void applySoundState(CameraDevice cameraDevice, int soundChannel, boolean on) {
		// Passes the flag straight through, so this call also serves to turn playback off when on
		// is false.
		cameraDevice.TK_startSoundToPhone(soundChannel, on);
		if (currentOrientation == Orientation.PORTRAIT)
			soundButton.setBackgroundResource(on ? R.drawable.btn_tb_sound_h : R.drawable.btn_tb_sound_switch);
		else
			soundButton.setBackgroundResource(on ? R.drawable.btn_lv_sound_s_h : R.drawable.btn_land_sound_switch);
	}

	public void updateConnectionUi(String status) {
		DebugLog.log("FisheyeLiveViewActivity", "==== setLiveBgUI ====");
		// Branches on the status text: connecting shows the spinner, connected shows a play button
		// and the thumbnail, wrong password shows the unknown image, and any other text shows
		// refresh. A null status changes nothing.
		if (status != null) {
			if (getText(R.string.connstus_connecting).toString().equals(
					status)) {
				progressBar.setVisibility(View.VISIBLE);
				connectingOverlay.setVisibility(View.VISIBLE);
				playImage.setVisibility(View.GONE);

			} else if(getText(R.string.connstus_connected).toString()
					.equals(status)) {
				eventListButton.setEnabled(true);
				fullScreenButton.setEnabled(true);
				connectingOverlay.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
				playImage.setImageResource(R.drawable.btn_play);
				playImage.setVisibility(View.VISIBLE);

				// Show the last stored snapshot of the device as the background, if any
				File file = new File(
						Environment.getExternalStorageDirectory()
								.getAbsolutePath()
								+ "/Thumbnail/"
								+ deviceInfo.uid
								+ "/Snapshot/Snapshot.png");
				// A missing or undecodable thumbnail falls back to the default background and
				// marks deviceInfo.hasSnapshot false.
				if (file.exists()) {
					Bitmap bitmap = BitmapFactory
							.decodeFile(file.getAbsolutePath());
					if (bitmap != null) {
						deviceInfo.hasSnapshot = true;
						firstImage.setImageBitmap(bitmap);
						firstImage.setVisibility(View.VISIBLE);
						backgroundImage.setVisibility(View.GONE);
						DebugLog.log("FisheyeLiveViewActivity",
								"==== imageView.setImageBitmap(bitmap); ====");
					} else {
						deviceInfo.hasSnapshot = false;
						firstImage.setVisibility(View.GONE);
						backgroundImage.setVisibility(View.VISIBLE);
					}
				} else {
					deviceInfo.hasSnapshot = false;
					firstImage.setVisibility(View.GONE);
					backgroundImage.setVisibility(View.VISIBLE);
				}
			}else if (getText(R.string.connstus_wrong_password).toString().equals(
					status)){
				connectingOverlay.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
				firstImage.setVisibility(View.GONE);
				backgroundImage.setVisibility(View.VISIBLE);
				playImage.setImageResource(R.drawable.btn_add_device_unknow);
				playImage.setVisibility(View.VISIBLE);

			}else{
				connectingOverlay.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
				firstImage.setVisibility(View.GONE);
				backgroundImage.setVisibility(View.VISIBLE);
				playImage.setImageResource(R.drawable.btn_add_device_refresh);
				playImage.setVisibility(View.VISIBLE);

			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Bundle bundle = intent.getExtras();
		// eventType is overwritten by this expression even when the new value is empty. Only a
		// non-empty event type reruns setup, e.g. "2000" does and a plain relaunch does not.
		boolean mIsOnNew = bundle == null || "".equalsIgnoreCase(eventType=bundle.getString("event_type", ""));
		DebugLog.log("FisheyeLiveViewActivity"," onNewIntent mIsOnNew = "+mIsOnNew+" eventType = "+eventType);
		if (bundle != null && !mIsOnNew) {
			handleEventIntent(intent);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.i("FisheyeLiveViewActivity","[onPause]-是否有存储权限："+storagePermissionGranted);
		// storagePermissionGranted is false only while the storage permission request 100 is pending (its
		// dialog pauses the activity); the request's result sets it again.
		if (!storagePermissionGranted) {
			return;
		}
		removeThirtyMinCallback();
		removeIframeTimeoutCallback();
		if (camera != null) {
			// Marks that the stream is being stopped, so the first frame after the next resume
			// captures a thumbnail.
			stoppedByPause = true;
			camera.TK_stopShow(channel);
			camera.isInForeground = false;
			if(deviceInfo.deviceType == 1)
				camera.TK_stopAcousticEchoCanceler();
			camera.TK_unregisterIOTCListener(iotcListener);
			camera.TK_stopSoundToDevice(channel);
			camera.TK_stopSoundToPhone(channel);
		}
		if (recording) {
			endRecording();
		}
		// Sound and talk flags are reset so that onResume does not restore audio. The exception is
		// a "2000" event on device type 1.
		soundOn = false;
		talkingToDevice = false;
		recording = false;
		deviceTalkEnabled = false;
		NewMultiViewActivity.isLiveViewPending = false;
		// A pause in landscape requests portrait, so the screen returns in the portrait layout.
		if (currentOrientation != Orientation.PORTRAIT) {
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
		// Any non-empty result for request 100 marks the permission step as finished, letting
		// onPause stop the stream again.
		if (grantResults.length > 0) {
			if (requestCode == 100) {
				storagePermissionGranted = true;
			}
		}
	}

	@Override
	public void onFrameCaptured(Bitmap snapshot, boolean forThumbnail) {
		Log.e("FisheyeLiveViewActivity","--test 1--isOnKeyBack = "+forThumbnail+" ,   bitmap==null:"+(snapshot == null));
		if (snapshot != null) {
			// A thumbnail capture goes to saveSnapshot. Any other snapshot is written to
			// snapshotPath, and message 98 is sent only if that save succeeds. A null bitmap is
			// ignored.
			if (forThumbnail) {
				saveSnapshot(snapshot);
				return;
			}
			boolean saved = saveScaledJpeg(snapshotPath, snapshot);
			if (saved) {
				uiHandler.sendEmptyMessage(98);
			}
		}
	}

	@Override
	public void cancel() {
		skipPasswordCheck = true;
		SharedPrefs.put(this, deviceUid, Boolean.TRUE);
		removeThirtyMinCallback();
		uiHandler.postDelayed(thirtyMinTask, LIVE_VIEW_PENDING_DELAY_MS);
		progressBar.setVisibility(View.VISIBLE);
		connectingOverlay.setVisibility(View.VISIBLE);
		playImage.setVisibility(View.GONE);
		camera.setNoMonitorFlag(true);
		camera.TK_startShowWithYUV(channel, true, true, false);
	}

	/**
	 * Recording clock: it checks the wall clock on every pass and, once at least 1000 ms have
	 * passed since the last tick, adds the gap and posts the mm:ss text and the length check to
	 * the main thread.
	 */
	private class TimerThread extends Thread {
		/**
		 * Written by the main thread through requestStop and read by the loop, hence volatile.
		 */
		public volatile boolean running;
		long nowMs;
		long lastMs;
		long elapsedMs;
		String timeText;
		Time timeFormat;

		private TimerThread() {
			super();
			this.nowMs = 0;
			this.lastMs = 0;
			this.elapsedMs = 0;
			this.running = false;
			this.timeFormat = new Time(Time.TIMEZONE_UTC);
		}

		public void requestStop() {
			this.running = false;
		}

		@Override
		public void run() {
			this.running = true;
			while (this.running) {
				this.nowMs = System.currentTimeMillis();
				if (this.nowMs - this.lastMs >= 1000) {

					// Gaps of two seconds or more are not counted as recording time
					if ((this.nowMs - this.lastMs) >= (1000 * 2)) {
						// The first tick sees lastMs 0, so its huge gap lands here and the clock
						// starts at 00:00.
						this.elapsedMs += 0;
					} else {
						this.elapsedMs += this.nowMs - this.lastMs;
					}

					// Formatted in UTC so the elapsed time is not shifted by a zone, e.g. 65,000
					// ms shows 01:05.
					this.timeFormat.set(this.elapsedMs);
					this.timeText = this.timeFormat.format("%M:%S");

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							recordingText.setText(timeText);
							// A non-positive limit falls back to 180000 ms, i.e. three minutes.
							if (maxRecordDurationMs <= 0) {
								maxRecordDurationMs = 180000;
							}
							// Reaching the limit ends the recording once; endRecording clears
							// recording, so later ticks do not call it again.
							if ((elapsedMs >= maxRecordDurationMs) && (recording)) {
								endRecording();
							}
						}
					});
					this.lastMs = this.nowMs;
				}
			}
		}
	}

	@Override
	public void zoomSurface(float delta) {
	}

}
