package com.tutk.kalay;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.format.Time;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.clarecontrols.clarevisionplustutk.R;
import com.tutk.IOTC.CameraListener;
import com.tutk.IOTC.MediaCodecListener;
import com.tutk.IOTC.MonitorClickListener;
import com.tutk.kalay.camera.CameraDevice;
import com.tutk.kalay.dewarp.DewarpView;
import com.tutk.kalay.util.TaskExecutor;
import com.tutk.kalay.view.ConfirmDialog;

import java.io.File;

public class FisheyeLiveViewActivity extends Activity implements MediaCodecListener, MonitorClickListener, CameraListener, ConfirmDialog.ConfirmDialogListener, ActivityCallbacks{

	private String deviceUid;

	private RelativeLayout connectingOverlay;
	private ImageView backgroundImage, playIcon;
	private ImageButton eventListButton, fullscreenButton, speakerButton, soundButton ;
	private Handler uiHandler = null;

	private TaskExecutor playbackController;
	private boolean recording = false;
	private TextView recordingText;
	private String connectionStatus = "";
	private ImageView firstImage;
	private ProgressBar progressBar;
	private String eventType = "";
	private LinearLayout bottomBar;
	private LinearLayout controlBar2;
	private TextView titleText;
	private TextView infoText;

	private CameraDevice camera = null;
	private DeviceInfo deviceInfo = null;
	private int channel = 0;
	private int selectedIndex = 0;
	private int counter = 0;
	private boolean soundOn = false;
	private boolean talkingToDevice = false;
	private boolean frameListening = false;
	private boolean deviceTalkEnabled = false;
	private String snapshotPath = null;

	private boolean stoppedByPause = false;
	private boolean autoHideEnabled = true;
	private long autoHideDelayMs = 180000L;

	private boolean cancelled = false;

	enum Orientation {
		PORTRAIT, LANDSCAPE_ROW_MAJOR, LANDSCAPE_COL_MAJOR
	}

	private Orientation currentOrientation = Orientation.PORTRAIT;
	private DewarpView dewarpView = null;
	private boolean released = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DebugLog.log("FisheyeLiveViewActivity", "==== onCreate run ====");
		// This static flag is later passed to both layout setups on rotation.
		NewMultiViewActivity.isCodecUnavailable = true;
		initWithExtras(getIntent().getExtras());
		playbackController = new TaskExecutor(2, 3, 10000L);
	}

	@Override
	protected void onDestroy() {
		removeThirtyMinCallback();
		// The camera is disconnected before its listeners are unregistered.
		CameraDevice cameraDevice = camera;
		if (cameraDevice != null) {
			cameraDevice.TK_disconnect();
			camera.TK_unregisterIOTCListener(iotcListener);
			camera.TK_unregisterVideoDataListeners(videoDataListener);
		}
		super.onDestroy();
	}

	@Override
	public void monitorIsReady() {
		handleMonitorReady();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		DebugLog.log("FisheyeLiveViewActivity", "==== onKeyDown ====");
		if(keyCode == KeyEvent.KEYCODE_BACK){
			DebugLog.log("FisheyeLiveViewActivity", "==== onKeyDown KEYCODE_BACK====");
			// In landscape, Back only returns to portrait and marks live view pending, so the
			// stream restarts on resume. Returning false without calling super keeps the activity
			// open.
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
				removeIframeTimeoutCallback();
				exitLiveView(0);
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		camera.liveActive = true;
		if (dewarpView != null) {
			dewarpView.onResume();
		}
		deinitLiveUI();
		updateConnectionUi(connectionStatus);

		frameListening = true;
		if (camera != null) {
			camera.TK_registerIOTCListener(iotcListener);
			DebugLog.log("FisheyeLiveViewActivity", "LiveView 0x1ff, onResume----->startShow() isAutoRunLive = " + NewMultiViewActivity.isLiveViewPending);
			if (NewMultiViewActivity.isLiveViewPending) {
				if(eventType.equalsIgnoreCase("2000") && deviceInfo.audioMode == 1){
					soundOn = true;
					talkingToDevice = true;
				}
				// Removing the task first keeps only one 30-minute (1800000 ms) task pending.
				removeThirtyMinCallback();
				uiHandler.postDelayed(thirtyMinTask, 1800000L);
				connectingOverlay.setVisibility(View.GONE);
				camera.setNoMonitorFlag(true);
				camera.TK_startShowWithYUV(channel, true, true, false);
			} else {
				connectingOverlay.setVisibility(View.VISIBLE);
			}

			// Both branches call the same method because applySoundState picks the drawable for
			// the current orientation itself.
			if (soundOn && currentOrientation == Orientation.PORTRAIT) {
				applySoundState(camera, channel, soundOn);
			} else if (soundOn && currentOrientation != Orientation.PORTRAIT) {
				applySoundState(camera, channel, soundOn);
			} else {
				soundButton.setBackgroundResource(R.drawable.btn_tb_sound_switch);
			}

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

		// Only request 2 returning result 1 closes this screen.
		if (requestCode == 2 && resultCode == 1) {
			finish();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		DebugLog.log("FisheyeLiveViewActivity",
				"==== onConfigurationChanged run ====");
		// The orientation is read from the current resources, not from newConfig. Orientations
		// other than landscape and portrait leave the layout unchanged.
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
		cameraDevice.TK_startSoundToPhone(soundChannel, on);
		if (currentOrientation == Orientation.PORTRAIT)
			soundButton.setBackgroundResource(on ? R.drawable.btn_tb_sound_h : R.drawable.btn_tb_sound_switch);
		else
			soundButton.setBackgroundResource(on ? R.drawable.btn_lv_sound_s_h : R.drawable.btn_land_sound_switch);
	}

	public void updateConnectionUi(String status) {
		DebugLog.log("FisheyeLiveViewActivity", "==== setLiveBgUI ====");
		// Status is matched against localized strings, so it must come from the same resources. A
		// null status changes nothing. Any unmatched status shows the refresh icon.
		if (status != null) {
			if (getText(R.string.connstus_connecting).toString().equals(
					status)) {
				progressBar.setVisibility(View.VISIBLE);
				connectingOverlay.setVisibility(View.VISIBLE);
				playIcon.setVisibility(View.GONE);

			} else if(getText(R.string.connstus_connected).toString()
					.equals(status)) {
				eventListButton.setEnabled(true);
				fullscreenButton.setEnabled(true);
				connectingOverlay.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
				playIcon.setImageResource(R.drawable.btn_play);
				playIcon.setVisibility(View.VISIBLE);

				// Show the last stored snapshot of the device as the background, if any
				File file = new File(
						Environment.getExternalStorageDirectory()
								.getAbsolutePath()
								+ "/Thumbnail/"
								+ deviceInfo.uid
								+ "/Snapshot/Snapshot.png");
				if (file.exists()) {
					Bitmap bitmap = BitmapFactory
							.decodeFile(file.getAbsolutePath());
					// A file that exists but cannot be decoded counts as having no snapshot.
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
				playIcon.setImageResource(R.drawable.btn_add_device_unknow);
				playIcon.setVisibility(View.VISIBLE);

			}else{
				connectingOverlay.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
				firstImage.setVisibility(View.GONE);
				backgroundImage.setVisibility(View.VISIBLE);
				playIcon.setImageResource(R.drawable.btn_add_device_refresh);
				playIcon.setVisibility(View.VISIBLE);

			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Bundle bundle = intent.getExtras();
		// eventType is overwritten here even when the new value is empty. A null bundle leaves it
		// unchanged. Only a non-empty event type is handled.
		boolean mIsOnNew = bundle == null || "".equalsIgnoreCase(eventType=bundle.getString("event_type", ""));
		DebugLog.log("FisheyeLiveViewActivity"," onNewIntent mIsOnNew = "+mIsOnNew+" eventType = "+eventType);
		if (bundle != null && !mIsOnNew) {
			handleEventIntent(intent);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.i("FisheyeLiveViewActivity","[onPause]-是否有存储权限："+autoHideEnabled);
		// autoHideEnabled is cleared only by a result for permission request 100. After that,
		// pausing leaves the stream, sound and listeners running.
		if (!autoHideEnabled) {
			return;
		}
		removeThirtyMinCallback();
		removeIframeTimeoutCallback();
		if (camera != null) {
			stoppedByPause = true;
			camera.TK_stopShow(channel);
			CameraDevice cameraDevice = (CameraDevice) camera;
			cameraDevice.liveActive = false;
			if(deviceInfo.audioMode == 1)
				cameraDevice.TK_stopAcousticEchoCanceler();
			camera.TK_unregisterIOTCListener(iotcListener);
			camera.TK_stopSoundToDevice(channel);
			camera.TK_stopSoundToPhone(channel);
		}
		if (recording) {
			endRecording();
		}
		// Sound and talk flags are reset so that onResume does not restore audio. The exception is
		// a "2000" event with audioMode 1.
		soundOn = false;
		talkingToDevice = false;
		recording = false;
		deviceTalkEnabled = false;
		// Clearing this flag makes the next onResume show the connecting overlay instead of
		// restarting the stream, unless something sets it again.
		NewMultiViewActivity.isLiveViewPending = false;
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
		if (grantResults.length > 0) {
			if (requestCode == 100) {
				autoHideEnabled = false;
			}
		}
	}

	@Override
	public void onSnapshotReady(Bitmap snapshot, boolean isOnKeyBack) {
		Log.e("FisheyeLiveViewActivity","--test 1--isOnKeyBack = "+isOnKeyBack+" ,   bitmap==null:"+(snapshot == null));
		if (snapshot != null) {
			// A snapshot taken on Back goes to saveSnapshot. Any other snapshot is written to
			// snapshotPath, and message 98 is sent only if that save succeeds. A null bitmap is
			// ignored.
			if (isOnKeyBack) {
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
		cancelled = true;
		// Stores TRUE under this device's UID, then restarts the 30-minute task and the stream the
		// same way onResume does.
		SharedPrefs.put(this, deviceUid, Boolean.TRUE);
		removeThirtyMinCallback();
		uiHandler.postDelayed(thirtyMinTask, 1800000L);
		progressBar.setVisibility(View.VISIBLE);
		connectingOverlay.setVisibility(View.VISIBLE);
		playIcon.setVisibility(View.GONE);
		camera.setNoMonitorFlag(true);
		camera.TK_startShowWithYUV(channel, true, true, false);
	}

	private class TimerThread extends Thread {
		public boolean running;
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
			this.timeFormat = new Time();
		}

		public void requestStop() {
			this.running = false;
		}

		@Override
		public void run() {
			this.running = true;
			while (this.running) {
				this.nowMs = System.currentTimeMillis();
				// Each tick adds the real gap since the last tick to the recording time. Example:
				// ticks at 10000 and 11000 add 1000 ms, but a tick at 13500 after 11000 adds
				// nothing. On the first tick lastMs is 0, so the gap is huge and nothing is added.
				if (this.nowMs - this.lastMs >= 1000) {

					// Gaps of two seconds or more are not counted as recording time
					if ((this.nowMs - this.lastMs) >= (1000 * 2)) {
						this.elapsedMs += 0;
					} else {
						this.elapsedMs += this.nowMs - this.lastMs;
					}

					this.timeFormat.set(this.elapsedMs);
					// The text shows minutes and seconds of elapsed recording time, such as
					// "02:05" for 125000 ms.
					this.timeText = this.timeFormat.format("%M:%S");

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							recordingText.setText(timeText);
							// A non-positive limit is reset to 180000 ms (3 minutes), so recording
							// always stops at some point.
							if (autoHideDelayMs <= 0) {
								autoHideDelayMs = 180000;
							}
							// Recording ends once elapsed time reaches the limit. With the default
							// of 180000, that happens after 3 counted minutes.
							if ((elapsedMs >= autoHideDelayMs) && (recording)) {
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
