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
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import com.clarecontrols.clarevisionplustutk.R;
import com.tutk.IOTC.VideoMonitor;
import com.tutk.kalay.adapter.ChannelAdapter;
import com.tutk.kalay.camera.CameraDevice;
import com.tutk.kalay.util.StoragePathUtils;
import com.tutk.kalay.util.TaskExecutor;
import com.tutk.utils.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class DvrLiveViewNewActivity extends Activity implements ChannelAdapter.OnChannelSelectListener {
	private static final String TAG = DvrLiveViewNewActivity.class.getSimpleName();

	enum Orientation {
		PORTRAIT,
		LANDSCAPE_ROW_MAJOR,
		LANDSCAPE_COL_MAJOR
	}

	private RelativeLayout disconnectOverlay;//灰色背板

	private String deviceUid2;//devuid
	private String channelName;
	private String channelName;//当前通道名称
	private String eventType2;
	private int currentVersion;
	private boolean hasAuthKey;
	private String authKey;

	private CameraDevice camera = null;//设备对象
	private DeviceInfo deviceInfo = null;//设备信息对象
	private ChannelInfo selectedChannel = null;//子设备通道信息
	private ArrayList<ChannelInfo> channelList = new ArrayList<ChannelInfo>();//子设备通道信息列表
	private VideoMonitor videoMonitor = null;//监视器
	private ImageView firstImage;//快照图
	private ImageView backgroundImage;//背景底图
	private ImageView coverView;//密码错误或刷新提示图标
	private TextView channelNameLabel;
	private TextView sessionInfoText;
	private ProgressBar loadingProgressBar;//正在视频加载
	private RelativeLayout loadingLayout2;
	private ChannelAdapter channelAdapter;
	private LinearLayoutManager channelLayoutManager;
	private int streamQuality;
	private TextView channelNameView;//通道名称
	private TextView fpsLabel;
	private int channelIndex = 0;//通道序号
	private int frameSize = 0;
	private int frameFlags = 0;
	private boolean autoPlay = false;//声音是否开启
	private boolean callOn = false;//对讲是否开启
	private boolean autoStopEnabled = false;
	private boolean qvgaOn = false;
	private boolean talking = false;//true通话中，false 未通话
	private boolean isReceiving = false;
	private Handler handler = null;
	private TaskExecutor delayedRunner;
	private String connStatus = "";//连接状态
	private boolean isActivityReady = false;
	private boolean isHwCheckEnabled = false;
	private String eventType = "";//event_type
	private int hwCheckCount = 0;
	private boolean buttonsEnabled = false;
	private boolean autoRetry = true;//是否有存储权限
	private long recordDurationMillis = 3 * 60 * 1000;
	private String devicePassword2 = "";

	private ImageButton soundButton;//声音
	private ImageButton recordButton;
	private ImageButton qvgaButton;
	private ImageButton callButton;
	private ImageButton fullscreenButton;
	private ImageButton portraitQvgaButton;
	private ImageButton landRecordButton;
	private ImageButton channelListButton;
	private ImageButton landscapeCallButton;
	private ImageButton landscapeSnapshotButton;
	private ImageButton fullScreenButton;

	private ImageButton portraitSoundButton;
	private ImageButton portraitVerticalButton;
	private ImageButton horizontalToggleButton;

	private RelativeLayout bottomBar;
	private RelativeLayout bottomLayout;

	private Orientation orientation = Orientation.PORTRAIT;//当前屏幕方向 默认竖向

	private PopupWindow channelPopup = null;//通道选择弹窗

	public void enableLiveControls() {
		// The isHwCheckEnabled guard makes the body run only once until the flag is cleared.
		if (!isHwCheckEnabled) {
			isHwCheckEnabled = true;
			// hwCheckCount is reset only when the codec is available.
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

					fullscreenButton.setEnabled(true);
					portraitQvgaButton.setEnabled(true);
					landscapeSnapshotButton.setEnabled(true);
					qvgaButton.setEnabled(true);
					fullScreenButton.setEnabled(true);
					channelListButton.setEnabled(true);


					// The two orientation toggle buttons follow buttonsEnabled. All the other
					// buttons are always enabled here.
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

			// These camera calls run on the calling thread and may run before the queued UI
			// changes above.
			camera.notifyLiveReady(channelIndex);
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
		// Order matters here: detach the monitor, stop the stream, then stop audio in both
		// directions before switching channels.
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

		// This sleep blocks the calling thread for 500 ms before the new channel is started.
		try {
			Thread.sleep(500);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}

		System.out.println("OnSpinStreamItemSelected: " + position);
		// position is used as a channel number and matched against ChannelInfo.channel, not
		// against a list index. If nothing matches, selectedChannel and the name label stay as
		// they were.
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

		if (!camera.TK_isChannelConnected(channelIndex)) {
			// The per-device preference decides the second TK_start argument. A missing value
			// counts as false, which sends 0.
			String key = deviceUid2 + "_auth_token";
			boolean isAuthToken = ((Boolean) SharedPrefs.get(this, key, Boolean.FALSE)).booleanValue();
			LogUtils.E(TAG, "添加方式-1, isAuthToken = " + isAuthToken + ", key = " + key);
			camera.TK_start(channelIndex, isAuthToken ? 1 : 0);
		}

		if (autoPlay) {
			setPhoneSoundEnabled(camera, channelIndex, autoPlay);
		}

		// Even with a delay of 0, this runs after the method returns, so after the background
		// update and popup dismissal below.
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
			// The adapter and layout manager are dropped with the popup, so the next popup builds
			// new ones.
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

		Log.i(TAG, "--- setLiveBgUI --- mConnStatus = " + text);

		// A null status leaves every view unchanged.
		if (text == null) {
			return;
		}

		// Status is matched against localized strings, so connStatus must hold exactly one of
		// these resource texts.
		if (getText(R.string.connstus_connecting).toString().equals(text)) {
			loadingProgressBar.setVisibility(View.VISIBLE);
			disconnectOverlay.setVisibility(View.VISIBLE); // 背景图
			coverView.setVisibility(View.GONE);    // 锁、刷新
			Log.e(TAG, "---progressBar show 1---");
		} else if (getText(R.string.connstus_connected).toString().equals(text)) {
			channelListButton.setEnabled(true);
			disconnectOverlay.setVisibility(View.VISIBLE);
			loadingProgressBar.setVisibility(View.GONE);
			coverView.setVisibility(View.GONE);

			// channelIndex is 0-based and the folder is 1-based. For example, channel 0 reads
			// .../<uid>/CH1/Snapshot/Snapshot.png.
			String fn = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Thumbnail" + "/" + deviceInfo.uid + "/CH" + (channelIndex + 1) + "/Snapshot/Snapshot.png";
			File file = new File(fn);
			if (file.exists()) {
				Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
				// A file that exists but does not decode counts as no snapshot.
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 3 && resultCode == Activity.RESULT_OK) {

		} else if (requestCode == 2 && resultCode == 1) {
			finish();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		DebugLog.debug(TAG, "==== onConfigurationChanged run ====");

		if (channelPopup != null) {
			channelPopup.dismiss();
		}

		// The layout is rebuilt from the current orientation. An orientation that is neither
		// landscape nor portrait leaves the layout as it is.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setupLandscapeLayout();
		} else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			setupPortraitLayout2();
		}
		Log.i(TAG, "[onConfigurationChanged]");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DebugLog.debug(TAG, "==== onCreate run ====");

		Bundle arguments = getIntent().getExtras();
		initArguments(arguments);

		delayedRunner = new TaskExecutor(2, 3, 10000L);

	}

	@Override
	protected void onDestroy() {
		// The pending 30-minute timeout is removed before the listener is unregistered.
		cancelDelayRun30Min();
		if (camera != null) {
			DebugLog.info(TAG, " ==== onDestroy ====");
			camera.TK_unregisterIOTCListener(cameraListener);
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		DebugLog.debug(TAG, "==== onKeyDown ====");

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			DebugLog.debug(TAG, "==== onKeyDown KEYCODE_BACK====");
			// In landscape, Back asks for sensor portrait. It returns without calling super, so
			// the press does not leave the screen.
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

				// In portrait, handleBackKey runs and the event still goes on to super.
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
		super.onNewIntent(intent);

		Bundle bundle = intent.getExtras();
		// eventType is overwritten on every new intent, even with an empty value. onResume reads
		// it for the "2000" check.
		Boolean isOnNew = "".equalsIgnoreCase(eventType = bundle != null ? bundle.getString("event_type", "") : "");
		DebugLog.debug(TAG, " onNewIntent mIsOnNew = " + isOnNew + " eventType = " + eventType);
		// Only a non-empty event_type is passed on. A missing bundle or an empty value is ignored.
		if (bundle != null && !isOnNew) {
			handleEventIntent(intent);
		}
	}

	//切换到后台调用，回复函数为onResume
	@Override
	protected void onPause() {
		super.onPause();

		Log.i(TAG, "[onPause]-是否有存储权限：" + autoRetry);

		// Once permission request 100 has returned any result, autoRetry is false. After that,
		// onPause skips snapshot, stream stop, listener removal and flag reset.
		if (!autoRetry) return;//若用户刚取消存储权限

		cancelDelayRun30Min();
		cancelIframeDelayRun();

		isActivityReady = false;

		if (camera != null) {
			String thumbnailPathChannel = StoragePathUtils.getLiveViewChannelPicPath(deviceInfo.uid, channelIndex);
			// The current frame is saved per channel and then copied to the device-level thumbnail
			// path, but only if the save produced a file.
			boolean result = camera.TK_setSnapshotByCurrentBitmap(channelIndex, thumbnailPathChannel, 0L, false);
			Log.i(TAG, "截图, 解码方式：" + NewMultiViewActivity.isCodecUnavailable + ", 是否成功：" + result);

			String thumbnailPath = StoragePathUtils.getLiveViewPicPath(deviceInfo.uid);

			Log.i(TAG, "[onPause]-thumbnailPathChannel = " + thumbnailPathChannel + ", thumbnailPath = " + thumbnailPath);

			File originalFile = new File(thumbnailPathChannel);
			if (originalFile.exists()) {
				copyFile(thumbnailPathChannel, thumbnailPath);
			}

			// stopShow runs on the executor rather than here, so it may finish after onPause
			// returns.
			delayedRunner.submit(new Runnable() {
				@Override
				public void run() {
					DebugLog.debug(TAG, "LiveView 0x2ff, onPause----->stopShow()");
					camera.TK_stopShow(channelIndex);
					DebugLog.debug(TAG, "LiveView 0x2ff, onPause----->stopShow()111");
				}
			});
			DebugLog.debug(TAG, "LiveView 0x2ff, onPause----->stopShow()222");

			camera.isForeground = false;
			camera.TK_unregisterIOTCListener(cameraListener);

			camera.TK_stopSoundToDevice(channelIndex);
			camera.TK_stopSoundToPhone(channelIndex);
		}
		if (autoStopEnabled) {
			stopRecording();
		}

		if (videoMonitor != null) {
			videoMonitor.TK_deattachCamera();
		}

		// These flags are cleared so the next onResume starts with sound and talk off, unless
		// event 2000 turns them on again.
		autoPlay = false;
		callOn = false;
		autoStopEnabled = false;
		talking = false;

		NewMultiViewActivity.isLiveViewPending = false;
		DebugLog.debug(TAG, "LiveView  onPause-----> isAutoRunLive = " + NewMultiViewActivity.isLiveViewPending);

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
		// Any non-empty result for request 100 clears autoRetry, whether or not the permission was
		// granted.
		if (grantResults.length > 0 && requestCode == 100) {
			autoRetry = false;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		camera.isForeground = true;
		AppContext.getInstance().setCurrentUid(deviceUid2);
		AppContext.getInstance().setCurrentChannel(channelIndex);

		resetViewsOnDisconnect();

		updateLiveBackground(connStatus);

		boolean isConnected = camera.TK_isChannelConnected(channelIndex);
		isReceiving = true;

		if (camera != null) {
			camera.TK_registerIOTCListener(cameraListener);

			Log.i(TAG, "LiveView 0x1ff, onResume----->startShow() isAutoRunLive = " + NewMultiViewActivity.isLiveViewPending);

			// Event type 2000 with talkMode 1 turns on both sound and talk for this resume.
			if (eventType.equalsIgnoreCase("2000") && deviceInfo.talkMode == 1) {//event_type 2000 时自动开启声音与对讲
				autoPlay = true;
				callOn = true;
			}
			// The old timeout is removed first so only one is pending. 30*60*1000 is 1800000 ms.
			cancelDelayRun30Min();
			handler.postDelayed(watchTimeoutRunnable, 30*60*1000);//30分钟超时

			coverView.setVisibility(View.GONE);

			// This branch starts the stream with different flags. It runs only once, because
			// isFirstLaunch is cleared right after.
			if (isActivityReady && NewMultiViewActivity.isFirstLaunch) {
				camera.TK_startShow(channelIndex, NewMultiViewActivity.isCodecUnavailable, false, false);
				DebugLog.debug(TAG, "LiveView 0x1ff, onResume-----memory>startShow()");
				NewMultiViewActivity.isFirstLaunch = false;
			} else {
				DebugLog.debug(TAG, "LiveView 0x1ff, onResume----->startShow()");
				camera.TK_startShow(channelIndex, true, NewMultiViewActivity.isCodecUnavailable, false);
			}

			if (autoPlay && orientation == Orientation.PORTRAIT) {
				setPhoneSoundEnabled(camera, channelIndex, autoPlay);
			} else if (autoPlay && orientation != Orientation.PORTRAIT) {
				setPhoneSoundEnabled(camera, channelIndex, autoPlay);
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

			// This overrides the call button background set in the branches above.
			callButton.setBackgroundResource(!callOn ?
					R.drawable.btn_call_on_switch : R.drawable.btn_lv_talking_h);
			landscapeCallButton.setBackgroundResource(callOn ?
					R.drawable.btn_lv_talking_s_h : R.drawable.btn_land_call_on_switch);

			LogUtils.E(TAG, "是否在线：isConnected = " + isConnected);
			if (isConnected) {
				connStatus = getText(R.string.connstus_connected).toString();
				updateLiveBackground(connStatus);
			}

			if (isConnected && getText(R.string.connstus_connected).toString().equals(connStatus)) {
				checkOtaSupport();
			}
		}

		// The monitor is attached last, after startShow.
		videoMonitor.TK_attachCamera(camera, channelIndex);
	}

	//设置声音的开关
	public void setPhoneSoundEnabled(CameraDevice camera, int channelIndex, boolean isEnabled) {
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
		// A streamQuality of 0 returns without changing anything.
		if (streamQuality == 0 && streamQuality == 0) {
			return;
		}
		if (camera != null) {
			// The quality is sent as a byte, so values outside the byte range wrap.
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

		// The stream restarts 500 ms after it is stopped and the monitor is detached.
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
		File oldFile = new File(oldPath);
		File targetFile = new File(newPath);
		try {
			InputStream streamFrom = new FileInputStream(oldFile);
			OutputStream streamTo = new FileOutputStream(targetFile);
			// The file is copied in 1024-byte chunks and replaces any existing target. Errors are
			// only printed.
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
		 * Elapsed recording time in milliseconds; only gaps of 1000 to 1999 ms between ticks are
		 * added to it.
		 */
		long currentTime = 0;

		long lastTime = 0;

		long totalTime = 0;

		String runningTime;

		public boolean isLoop = false;


		Time time = new Time();

		public LiveStartThread() {
		}

		public void stopTimer() {
			isLoop = false;
		}

		@Override
		public void run() {
			isLoop = true;
			// The loop spins without sleeping until at least 1000 ms have passed since the last
			// tick.
			while (isLoop) {

				currentTime = System.currentTimeMillis();

				if (currentTime - lastTime < 1000) {
					continue;
				} else if (currentTime - lastTime >= 2000) {
					totalTime += 0;
				} else {
					totalTime += currentTime - lastTime;
				}
				time.set(totalTime);
				// Only minutes and seconds are shown, so the label rolls over after 59:59.
				runningTime = time.format("%M:%S");

				DvrLiveViewNewActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						fpsLabel.setText(runningTime);

						// A non-positive limit falls back to 3 minutes, which is 180000 ms.
						if (recordDurationMillis <= 0) {
							recordDurationMillis = 3 * 60 * 1000;
						}
						// Auto-stop only fires when autoStopEnabled is set. Reaching the limit
						// alone does nothing.
						if (totalTime >= recordDurationMillis && autoStopEnabled) {
							stopRecording();
						}
					}
				});
				lastTime = currentTime;
			}
		}
	}
}
