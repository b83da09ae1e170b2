/*
 * Plays back one recorded camera event from a connected device and lets the user pause, seek, take
 * snapshots and record what is shown. onCreate reads the event and device from the intent extras,
 * finds the matching device in InitCamActivity.cameraList and registers listeners on it, then
 * either reconnects first (live mode 0) or sends a play-start command at once. Device replies and
 * session changes reach iotcListener, which forwards them as Messages to mainHandler, and
 * messageCallback moves mediaState between NONE, WAITING, PLAYING, PAUSE and END while enabling or
 * disabling both the portrait and landscape control sets together. Decoded-frame timestamps go
 * through videoDataListener to progressHandler to move the two seek bars, and a finished drag
 * sends a seek request after a short delay. Snapshots and recording need storage permission and a
 * positive playChannel.
 */
package com.tutk.kalay;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.text.format.Time;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.actionbarsherlock.app.SherlockActivity;
import com.clarecontrols.clarevisionplustutk.R;
import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.Packet;
import com.tutk.IOTC.VideoMonitor;
import com.tutk.IOTC.camera.InterfaceCtrl;
import com.tutk.kalay.camera.CameraDevice;
import com.tutk.kalay.camera.HeaderBuilder;
import com.tutk.kalay.camera.SessionHeader;
import com.tutk.kalay.util.AnimationHelper;
import com.tutk.kalay.util.AppInfoHelper;
import com.tutk.kalay.util.StoragePathUtils;
import com.tutk.kalay.util.TaskExecutor;
import com.tutk.kalay.util.WeakHandler;
import com.tutk.utils.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

/**
 * Record and snapshot buttons of both orientations come through onClick; the play/pause buttons
 * use playPauseListener and the full-screen button uses fullScreenListener instead.
 */
public class PlaybackNewActivity extends SherlockActivity implements View.OnClickListener {

	/* 多媒体播放控制码 */
	private static final int MEDIA_STATE_NONE = 0;		//空闲状态
	private static final int MEDIA_STATE_PLAYING = 1;	//播放中
	private static final int MEDIA_STATE_PAUSE = 2;		//暂停中
	/**
	 * Entered right after a play-start command is sent; left only by a START reply carrying an
	 * accepted channel, or by playTimeoutRunnable five seconds later.
	 */
	private static final int MEDIA_STATE_WAITING = 3;	//等待设备回复中
	/**
	 * Set by the END reply; playChannel is -1 by then, so the next play tap takes the restart
	 * branch of playPauseListener.
	 */
	private static final int MEDIA_STATE_END = 4;		//播放结束

	/**
	 * Held per instance, so each screen starts idle. All play, pause
	 * and end decisions read it.
	 */
	private int mediaState = MEDIA_STATE_NONE;

	/**
	 * Read from the "live" extra with -1 as default; 0 makes onCreate reconnect first and defer
	 * startPlayback to the connected session event (case 2), any other value starts playback at
	 * once.
	 */
	private int liveMode = -1;//0--连接成功后再发送播放命令

	private VideoMonitor videoMonitor = null;

	private TextView tvTitle;
	private TextView tvEventInfo; //事件信息
	private TextView tvStartTime,tvStartTimeL; //开始时间
	private TextView tvEndTime,tvEndTimeL; //结束时间
	private ImageView ivLoading; //加载动画视图
	private AnimationDrawable loadingAnimation; //加载动画
	private RelativeLayout layoutView;
	private LinearLayout layoutPlaybackInfo, layoutMain, layoutSeekProgress;//横竖屏之间有差异的布局
	private ConstraintLayout layoutControlP,layoutControlL;

	private CameraDevice camera = null;
	private String devUuid;
	private String devUid;
	private String devNickname;
	private int cameraChannel;
	private String viewAcc;
	private String viewPwd;
	private int videoWidth;
	private int videoHeight;
	/**
	 * -1 means no playback channel is open; it gets the channel from an accepted START reply and
	 * goes back to -1 on STOP, END and onDestroy, and most calls test it for < 0 or > 0 before
	 * acting.
	 */
	private int playChannel = -1;
	private boolean audioEnabled = true;
	//控制seekProgress拖动过程中不受影响
	private boolean canUpdateProgress = true;

	private ImageButton btnFullScreen, btnPlayP, btnShotP,btnPlayL, btnShotL;

	/**
	 * The position, in seek-bar units (the same units as totalDuration), where the user released
	 * the thumb; progressCallback pins both bars to it until playback catches up.
	 */
	private int seekTarget=0;//seek bar 位置

	/**
	 * True from the moment startRecording commits to recording until stopRecording or a failed
	 * start on the worker thread clears it.
	 */
	private boolean isRecording;
	/*录像线程池*/
	private TaskExecutor threadPool;
	private String recordPath;
	private PlaybackTimerThread recordTimer;


	/**
	 * Guards the one-time thumbnail capture done on the first received frame; it only goes back to
	 * false when the capture call fails, so the next frame retries.
	 */
	private boolean snapshotPending;
	/**
	 * Filled in onCreate from the device uid, camera channel and event time, and handed back to
	 * the caller as "file_path" by exitWithResult.
	 */
	private String picPath = "";

	private RelativeLayout layoutShowResult;
	private ImageView ivType;
	private TextView tvType;

	/**
	 * Event start with the last three digits of its millisecond value dropped, see onCreate; frame
	 * timestamps are measured from it to get the current position.
	 */
	private long videoStartTime = 0;
	/**
	 * Stays 0 until case 827 supplies it, and while it is 0 or less a seek-bar release sends no
	 * seek.
	 */
	private int totalDuration = 0;
	private long timeOffset;
	/**
	 * Last position computed from a frame timestamp; also shown in the start-time labels when case
	 * 827 arrives.
	 */
	private int currentTime = 0;
	private ImageButton btnRecordP, btnRecordL;
	private VideoSeekBar seekProgress;
	private VideoSeekBar seekProgressL;
	private TextView tvRecordL, tvRecordP;
	/**
	 * formatTime clears this builder before each format, so the formatter and argument array can
	 * be shared by every call.
	 */
	private StringBuilder timeBuilder = new StringBuilder();
	private Formatter timeFormatter = new Formatter(timeBuilder, Locale.getDefault());
	private final Object[] timeArgs = new Object[3];
	private AVIOCTRLDEFs.STimeDay eventTime2;
	private int eventType;
	private String eventUuid;
	private Handler mainHandler = null,progressHandler = null;
	/**
	 * Ensures the disconnect toast appears at most once for the life of this screen, however many
	 * disconnect codes arrive.
	 */
	private boolean showDisconnectTip = true;//显示设备断开提示


	private ConstraintLayout layoutTitle;

	/**
	 * 以下是录像写权限相关参数
	 */
	String[] storagePermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE };
	/**
	 * Only used to count the denied permissions before deciding whether to ask.
	 */
	List<String> mPermissionList = new ArrayList<>();
	/**
	 * Gates the first-frame thumbnail, the record trigger in the frame callbacks, takeSnapshot and
	 * startRecording; it is set here and updated again in onRequestPermissionsResult.
	 */
	private boolean hasStoragePermission = false;
	/**
	 * Requests the whole storagePermissions array with request code 100 if any entry is missing;
	 * the answer arrives asynchronously in onRequestPermissionsResult, so hasStoragePermission
	 * stays false until then.
	 */
	private void initPermission() {

		mPermissionList.clear();//清空没有通过的权限

		//判断哪些权限未授予
		for (int i = 0; i < storagePermissions.length; i++) {

			if (ContextCompat.checkSelfPermission(this, storagePermissions[i])
					!= PackageManager.PERMISSION_GRANTED) {

				mPermissionList.add(storagePermissions[i]);

			}

		}
		//判断是否为空
		if (mPermissionList.size() > 0) {

			hasStoragePermission = false;

			ActivityCompat.requestPermissions(this, storagePermissions, 100);//请求权限方法

			Log.i(TAG,"[initPermission]-正在申请权限，个数："+mPermissionList.size());
		} else {

			hasStoragePermission = true;

			Log.i(TAG,"[initPermission]-有权限");
		}

	}


	/**
	 * Needs camera, eventType, eventTime2 and devNickname already set by onCreate, because it
	 * shows the event text and attaches the video view to the camera. Record and shot buttons
	 * start disabled until a START reply enables them, and the play buttons start with the pause
	 * icon because playback is requested when the screen opens.
	 */
	private void initViews() {
		tvTitle = (TextView) findViewById(R.id.text_title);
		tvTitle.setText(devNickname);
		tvEventInfo = (TextView) findViewById(R.id.tv_event_info);
		tvStartTime = (TextView) findViewById(R.id.tv_start_time);
		tvStartTimeL = (TextView) findViewById(R.id.tv_start_time_l);
		tvEndTime = (TextView) findViewById(R.id.tv_end_time);
		tvEndTimeL =  (TextView) findViewById(R.id.tv_end_time_l);
		ivLoading = (ImageView) findViewById(R.id.iv_loading);
		layoutTitle = (ConstraintLayout) findViewById(R.id.layout_title);

		layoutShowResult = (RelativeLayout) findViewById(R.id.layout_show_result);

		ivType = (ImageView) findViewById(R.id.iv_type);
		tvType = (TextView) findViewById(R.id.tv_type);

		layoutControlP = (ConstraintLayout) findViewById(R.id.layout_control_p);
		btnPlayP = (ImageButton) findViewById(R.id.btn_play_p);
		btnRecordP = (ImageButton) findViewById(R.id.btn_record_p);
		btnShotP = (ImageButton) findViewById(R.id.btn_shot_p);
		tvRecordP = (TextView) findViewById(R.id.tv_record_p);


		layoutControlL = (ConstraintLayout) findViewById(R.id.layout_control_l);
		btnPlayL = (ImageButton) findViewById(R.id.btn_play_l);
		btnRecordL = (ImageButton) findViewById(R.id.btn_record_l);
		btnShotL = (ImageButton) findViewById(R.id.btn_shot_l);
		tvRecordL = (TextView) findViewById(R.id.tv_record_l);

		btnRecordP.setOnClickListener(this);
		btnShotP.setOnClickListener(this);
		btnRecordP.setEnabled(false);
		btnShotP.setEnabled(false);
		btnPlayP.setOnClickListener(playPauseListener);
		btnPlayP.setBackgroundResource(R.drawable.btn_pause);

		btnRecordL.setOnClickListener(this);
		btnShotL.setOnClickListener(this);
		btnRecordL.setEnabled(false);
		btnShotL.setEnabled(false);
		btnPlayL.setOnClickListener(playPauseListener);
		btnPlayL.setBackgroundResource(R.drawable.btn_pause_l);


		loadingAnimation = AnimationHelper.setupConnectingAnimation(this, ivLoading);
		AnimationHelper.startAnimation(loadingAnimation);


		seekProgress = (VideoSeekBar) findViewById(R.id.seek_progress);
		seekProgressL = (VideoSeekBar) findViewById(R.id.seek_progress_l);
		seekProgress.setOnSeekBarChangeListener(seekBarListener);
		seekProgressL.setOnSeekBarChangeListener(seekBarListener);

		// Event line reads "<type text> - <local time>", or only the type text when no event time
		// was passed.
		String describe = InitCamActivity.getEventTypeText(this, eventType, false);
		String occurTime = "";
		if (eventTime2 != null) {
			occurTime = " - " + eventTime2.getLocalTime();
		}
		String eventInfo = describe + occurTime;
		tvEventInfo.setText(eventInfo);


		layoutView = (RelativeLayout) findViewById(R.id.layoutView);
		layoutPlaybackInfo = (LinearLayout) findViewById(R.id.playback_info);
		layoutMain = (LinearLayout) findViewById(R.id.layout);
		layoutSeekProgress = (LinearLayout) findViewById(R.id.layout_seek_progress);

		/*full screen button*/
		btnFullScreen = (ImageButton) findViewById(R.id.btn_FullScreen);
		btnFullScreen.setOnClickListener(fullScreenListener);

		LogUtils.I(TAG,NewMultiViewActivity.isCodecUnavailable?"软解":"硬解");


		// If camera is null here, the view is attached later when the START reply arrives.
		videoMonitor = (VideoMonitor) findViewById(R.id.mVideoMonitor);
		videoMonitor.TK_setMonitorListener(monitorListener);
		if (null != camera) {
			videoMonitor.TK_attachCamera(camera, playChannel);
		}


		//横竖屏处理
		WindowManager mWm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// Chooses the initial layout from the display rotation: 0 or 180 degrees counts as
		// portrait, 90 or 270 as landscape.
		final int rotation = mWm.getDefaultDisplay().getOrientation();
		if (rotation == Surface.ROTATION_0|| rotation == Surface.ROTATION_180) { // 竖屏
			setPortraitLayout(NewMultiViewActivity.isCodecUnavailable);
		} else { // 横屏
			setLandscapeLayout(NewMultiViewActivity.isCodecUnavailable);
		}
	}




	/**
	 * Tracks whether the landscape title and control bars are visible; setLandscapeLayout resets
	 * it to true because it shows the control bar.
	 */
	private boolean controlBarsShown = false;
	/**
	 * Callbacks from the video view: taps toggle the landscape bars, and the first ready frame
	 * hides the loading animation.
	 */
	private InterfaceCtrl.SimpleMonitorListener monitorListener = new InterfaceCtrl.SimpleMonitorListener() {

		@Override
		public void OnClick() {
			// Taps only act in landscape, where each tap slides the control and title bars in or
			// out.
			if (AppInfoHelper.isLandscape(PlaybackNewActivity.this)) {
				if (controlBarsShown == true) {
					controlBarsShown = false;
					if (layoutControlL != null) {
						layoutControlL.startAnimation(AnimationUtils.loadAnimation(PlaybackNewActivity.this,R.anim.bottombar_slide_hide));
						layoutControlL.setVisibility(View.INVISIBLE);
					}
					if (layoutTitle != null) {
						layoutTitle.startAnimation(AnimationUtils.loadAnimation(PlaybackNewActivity.this,R.anim.topbar_slide_hide));
						layoutTitle.setVisibility(View.GONE);
					}
				} else {
					controlBarsShown = true;
					if (layoutControlL != null) {
						layoutControlL.startAnimation(AnimationUtils.loadAnimation(PlaybackNewActivity.this,R.anim.bottombar_slide_show));
						layoutControlL.setVisibility(View.VISIBLE);
					}
					if (layoutTitle != null) {
						layoutTitle.startAnimation(AnimationUtils.loadAnimation(PlaybackNewActivity.this,R.anim.topbar_slide_show));
						layoutTitle.setVisibility(View.VISIBLE);
					}
				}
			}
		}

		@Override
		public void returnScaleLevel(float scaleLevel) {
		}

		// Hides the loading spinner whatever isReady says, switching to the UI thread before
		// touching the views.
		@Override
		public void monitorIsReady(int avChannel, boolean isReady) {
			if(ivLoading != null) {
				PlaybackNewActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ivLoading.setVisibility(View.GONE);
						AnimationHelper.stopAnimation(loadingAnimation);

					}
				});
			}

		}

	};





	/**
	 * True between touch start and release on a seek bar; progressCallback ignores frame
	 * timestamps while it is set.
	 */
	private boolean isSeeking = false;
	/**
	 * Shared by both seek bars; a drag freezes progress updates, and releasing queues a seek to
	 * the released position.
	 */
	private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// With no duration known yet, a release only unfreezes the bars and sends nothing to
			// the device.
			if(totalDuration <= 0) {
				isSeeking = false;
				canUpdateProgress = true;
				return;
			}
			int seekPosition = seekBar.getProgress();
			Message msg = Message.obtain();
			msg.what = PROGRESS_SEEKTO;
			msg.arg1 = seekPosition;
			seekTarget = seekBar.getProgress(); //获取拖动位置
			// Removing any queued seek first means quick successive releases inside 500 ms send
			// only the last position.
			progressHandler.removeMessages(PROGRESS_SEEKTO);
			progressHandler.sendMessageDelayed(msg, 500);
			// canUpdateProgress is left false here; progressCallback or resumeProgressRunnable
			// turns it back on.
			isSeeking = false;
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			isSeeking = true;
			canUpdateProgress = false;
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
									  boolean fromUser) {
		}

	};

	/**
	 * Three cases once the channel is connected: no playback channel (after STOP or END) restarts
	 * the event; playing or waiting asks the device to pause; otherwise asks it to resume and
	 * restarts sound and display locally.
	 */
	private View.OnClickListener playPauseListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			boolean isConnected = camera.TK_isChannelConnected(cameraChannel);
			LogUtils.I(TAG, "clickPlayPause isConnected = " + isConnected);
			if (isConnected == false) {
				LogUtils.E(TAG, "设备离线了");
				return;
			}

			// Restart path: the device must answer with START while mediaState is WAITING,
			// otherwise the five-second timeout returns the state to NONE.
			if (playChannel < 0) {
				/* 处于播放的结束状态 */
				if (null != camera) {
					camera.sendPlayRecordCtrl(cameraChannel, AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_START, 0, eventTime2.toByteArray());
					mediaState = MEDIA_STATE_WAITING;
					mainHandler.postDelayed(playTimeoutRunnable, 5000);
				}
			} else {
				/* 处于已连接状态 */
				if (mediaState == MEDIA_STATE_PLAYING || mediaState == MEDIA_STATE_WAITING) {
					// The state and icons do not change here; they flip only when the device's
					// PAUSE reply reaches togglePause.
					if (null != camera) {
						camera.sendPlayRecordCtrl(cameraChannel, AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_PAUSE, 0, eventTime2.toByteArray());
					}
				} else {
					if (null != camera) {
						// Sent while paused, the START reply finds mediaState PAUSE and goes
						// through togglePause back to PLAYING.
						camera.sendPlayRecordCtrl(cameraChannel, AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_START, 0, eventTime2.toByteArray());
						camera.TK_startSoundToPhone(playChannel, audioEnabled);
						camera.TK_startShow(playChannel, false, NewMultiViewActivity.isCodecUnavailable, false);
						if (null != videoMonitor) {
							videoMonitor.TK_attachCamera(camera, playChannel);
						}
					}
				}
			}
		}
	};

	/**
	 * Shares the value 101 with PROGRESS_SEEKTO, which is harmless because the two are posted to
	 * different handlers (mainHandler and progressHandler).
	 */
	private static final int CLEAR_SHOWRESULT = 101;
	/**
	 * Handler, 监听设备断开以及信息接受处理
	 */
	private WeakHandler.MessageCallback messageCallback = new WeakHandler.MessageCallback() {
		// Receives both session result codes (empty bundle, so data is null) and device IO control
		// replies (data holds the payload) forwarded by iotcListener, plus internal messages 99,
		// 100 and CLEAR_SHOWRESULT.
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			byte[] data = bundle.getByteArray("data");
			switch (msg.what) {
				// Session code 2 is treated as connected; only in live mode 0 does it start
				// playback, because that mode deferred startPlayback until the reconnect finished.
				case 2:
					/* 连接成功 */
					if (liveMode == 0) {
						LogUtils.I(TAG, "--CONNECTION_STATE_CONNECTED 发送cmd--");
						startPlayback();
					}
					break;
				// Each of these session codes shows the disconnect toast, once per screen because
				// of showDisconnectTip.
				case 3:
				case 4:
				case 5:
				case 6:
				case 8:
					if (showDisconnectTip) {
						showDisconnectTip = false;
						Toast.makeText(PlaybackNewActivity.this, getString(R.string.connstus_disconnect), Toast.LENGTH_SHORT).show();
					}
					break;
				// Payload holds two little-endian ints: the command being answered at offset 0 and
				// the device's playback channel at offset 4. The local playChannel shadows the
				// field, so the field is always written through PlaybackNewActivity.this.
				case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_RECORD_PLAYCONTROL_RESP:
					int result = Packet.byteArrayToInt_Little(data, 0);
					int playChannel = Packet.byteArrayToInt_Little(data, 4);
					LogUtils.I(TAG, "收到设备回复：command = " + result + ", playChannel = " + playChannel + ", mediaState = " + mediaState);
					switch (result) {
						case AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_PAUSE:
							LogUtils.I(TAG, "AVIOCTRL_RECORD_PLAY_PAUSE");
							togglePause();
							break;
						case AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_STOP:
							LogUtils.I(TAG, "AVIOCTRL_RECORD_PLAY_STOP");
							// Teardown of sound, display and channel runs only when a channel
							// greater than 0 is open; the state and buttons are reset in every
							// case.
							if (PlaybackNewActivity.this.playChannel > 0 && camera != null) {
								stopRecording();
								camera.TK_stopSoundToPhone(PlaybackNewActivity.this.playChannel);
								camera.TK_stopShow(PlaybackNewActivity.this.playChannel);
								camera.TK_stop(PlaybackNewActivity.this.playChannel);
								if (videoMonitor != null) {
									videoMonitor.TK_deattachCamera();
								}
							}
							PlaybackNewActivity.this.playChannel = -1;
							mediaState = MEDIA_STATE_NONE;
							btnRecordP.setEnabled(false);
							btnShotP.setEnabled(false);

							if (btnPlayP != null) {
								btnPlayP.setBackgroundResource(R.drawable.btn_video_play);
							}

							btnRecordL.setEnabled(false);
							btnShotL.setEnabled(false);

							if (btnPlayL != null) {
								btnPlayL.setBackgroundResource(R.drawable.btn_play_l);
							}

							break;
						// End of the recording on the device: the local channel is stopped and a
						// STOP is sent back, then state becomes END and both seek bars are
						// disabled until a new START reply.
						case AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_END:
							LogUtils.I(TAG, "AVIOCTRL_RECORD_PLAY_END playChannel = " + PlaybackNewActivity.this.playChannel);

							if (PlaybackNewActivity.this.playChannel > 0 && camera != null) {
								stopRecording();
								camera.TK_stop(PlaybackNewActivity.this.playChannel);
								if (videoMonitor != null) {
									videoMonitor.TK_deattachCamera();
								}
								camera.sendPlayRecordCtrl(cameraChannel, AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_STOP, 0, eventTime2.toByteArray());
							}
							Toast.makeText(PlaybackNewActivity.this, getText(R.string.tips_play_record_end), Toast.LENGTH_LONG).show();

							PlaybackNewActivity.this.playChannel = -1;
							mediaState = MEDIA_STATE_END;
							btnRecordP.setEnabled(false);
							btnShotP.setEnabled(false);
							if (seekProgress != null) {
								seekProgress.setEnabled(false);
							}
							if (seekProgressL != null) {
								seekProgressL.setEnabled(false);
							}

							btnRecordL.setEnabled(false);
							btnShotL.setEnabled(false);

							// The spinner may still be running if the event ended before the video
							// view reported ready.
							if (ivLoading != null && ivLoading.getVisibility() == View.VISIBLE) {
								ivLoading.setVisibility(View.GONE);
								AnimationHelper.stopAnimation(loadingAnimation);
							}

							if (btnPlayP != null) {
								btnPlayP.setBackgroundResource(R.drawable.btn_video_play);
							}

							if (btnPlayL != null) {
								btnPlayL.setBackgroundResource(R.drawable.btn_play_l);
							}

							break;
						case AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_START:
							LogUtils.I(TAG, "AVIOCTRL_RECORD_PLAY_START");
							// A START reply is only acted on while waiting or paused; in any other
							// state it is ignored.
							if (mediaState == MEDIA_STATE_WAITING) {
								// Channels outside 0..64 are rejected with a toast and mediaState
								// stays WAITING, so the five-second timeout later resets it.
								// Channel 0 is accepted, but recording and the STOP/END teardown
								// need a channel above 0.
								if (playChannel < 0 || playChannel > 64) {
									Toast.makeText(PlaybackNewActivity.this, getText(R.string.tips_play_record_failed), Toast.LENGTH_SHORT).show();
									break;
								}

								PlaybackNewActivity.this.playChannel = playChannel;
								mediaState = MEDIA_STATE_PLAYING;

								btnRecordP.setEnabled(true);
								btnShotP.setEnabled(true);

								if (seekProgress != null) {
									seekProgress.setEnabled(true);
								}
								if (seekProgressL != null) {
									seekProgressL.setEnabled(true);
								}

								btnRecordL.setEnabled(true);
								btnShotL.setEnabled(true);

								if (null != camera) {
									// A per-device boolean stored under the uid plus "_auth_token"
									// picks mode 1 or 0 for TK_start, defaulting to 0.
									boolean isTkMediaCodecEnabled = (boolean) SharedPrefs.get(PlaybackNewActivity.this, devUid + "_auth_token", false);
									camera.TK_start(PlaybackNewActivity.this.playChannel, isTkMediaCodecEnabled ? 1 : 0);
									camera.TK_startSoundToPhone(PlaybackNewActivity.this.playChannel, audioEnabled);
									camera.TK_startShow(PlaybackNewActivity.this.playChannel, false, NewMultiViewActivity.isCodecUnavailable, false);

									videoMonitor.TK_attachCamera(camera, PlaybackNewActivity.this.playChannel);
									// After the channel starts, an IO control of type 826 is sent
									// with a header built from the camera channel and event time;
									// the reply handled under 827 fills in the seek bar.
									camera.TK_sendIOCtrlToChannel(cameraChannel, 826, HeaderBuilder.build(cameraChannel, eventTime2.toByteArray()));
								}

								if (btnPlayP != null) {
									btnPlayP.setBackgroundResource(R.drawable.btn_pause);
								}

								if (btnPlayL != null) {
									btnPlayL.setBackgroundResource(R.drawable.btn_pause_l);
								}

							} else if (mediaState == MEDIA_STATE_PAUSE) {
								// A START reply while paused resumes through togglePause, which
								// re-enables the buttons and reattaches the view.
								togglePause();
							}
							break;
					}
					break;
				// Reads two little-endian ints, the duration at offset 0 and an offset at 4, sets
				// both seek bars' maximum to the duration and shows the progress row. With
				// duration 3725 the end labels read 01:02:05.
				case 827:
					LogUtils.I(TAG, "显示回复进度条：时长" + formatTime(totalDuration));
					if (data == null) break;
					layoutSeekProgress.setVisibility(View.VISIBLE);
					totalDuration = Packet.byteArrayToInt_Little(data, 0);
					timeOffset = Packet.byteArrayToInt_Little(data, 4);
					seekProgress.setMax(totalDuration);
					seekProgressL.setMax(totalDuration);
					tvStartTime.setText(formatTime(currentTime) + " /");
					tvStartTimeL.setText(formatTime(currentTime) + " /");
					tvEndTime.setText(formatTime(totalDuration));
					tvEndTimeL.setText(formatTime(totalDuration));
					break;
				// A first byte of 0 means the seek was accepted, and the AV client's buffers for
				// the playback channel are flushed so stale frames are not shown; any other value
				// unfreezes the bars and shows a failure toast.
				case 829:
					Log.e("playbackActy", "IOTYPE_USER_IPCAM_SET_RECORD_PROGRESS_RESP--data[0]:" + data[0]);
					if (data[0] == 0) {
						AVAPIs.avClientCleanBuf(PlaybackNewActivity.this.playChannel);
						AVAPIs.avClientCleanVideoBuf(PlaybackNewActivity.this.playChannel);
						AVAPIs.avClientCleanAudioBuf(PlaybackNewActivity.this.playChannel);
					} else {
						canUpdateProgress = true;
						Toast.makeText(PlaybackNewActivity.this, "跳转失败", Toast.LENGTH_LONG).show();
					}

					break;
				case 805306420:
					LogUtils.I(TAG, "设置eventType = " + data[0]);
					break;
				case 99:
					bundle.getInt("videoFPS");
					bundle.getLong("videoBPS");
					bundle.getInt("frameCount");
					bundle.getInt("inCompleteFrameCount");
					break;
				// Sent by a frame callback after the record button was pressed, so recording
				// starts on this handler, once a frame has arrived.
				case 100: //开始录像
					startRecording();
					break;
				// Posted two seconds after showResultMessage makes the result banner visible.
				case CLEAR_SHOWRESULT:
					layoutShowResult.setVisibility(View.GONE);
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Tells the device which event type is being played, sends play-start for the event time and
	 * registers the frame-timestamp listener again. The WAITING state and the five-second timeout
	 * let playTimeoutRunnable recover if no START reply comes.
	 */
	private void startPlayback() {
		if (null != camera) {
			LogUtils.I(TAG, "发送播放cmd, mCameraChannel = " + cameraChannel + ", eventType = " + eventType);
			camera.setPlaybackEventType(cameraChannel, eventType);
			//发送播放命令
			camera.sendPlayRecordCtrl(cameraChannel, AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_START, 0, eventTime2.toByteArray());
			camera.TK_registerVideoDataListeners(videoDataListener);
			mediaState = MEDIA_STATE_WAITING;
			mainHandler.postDelayed(playTimeoutRunnable, 5000);
		}
	}

	/**
	 * Flips between PLAYING and PAUSE and syncs both button sets; it does nothing without an open
	 * channel or camera. In any other state the buttons are left alone, but the sound and view
	 * still follow the last branch according to mediaState.
	 */
	private void togglePause() {
		if (playChannel < 0 || camera == null) {
			return;
		}

		if (mediaState == MEDIA_STATE_PAUSE) {
			mediaState = MEDIA_STATE_PLAYING;

			btnRecordP.setEnabled(true);
			btnShotP.setEnabled(true);

			if (btnPlayP != null) {
				btnPlayP.setBackgroundResource(R.drawable.btn_pause);
			}

			btnRecordL.setEnabled(true);
			btnShotL.setEnabled(true);

			if (btnPlayL != null) {
				btnPlayL.setBackgroundResource(R.drawable.btn_pause_l);
			}

		} else if (mediaState == MEDIA_STATE_PLAYING) {
			mediaState = MEDIA_STATE_PAUSE;

			btnRecordP.setEnabled(false);
			btnShotP.setEnabled(false);

			if (btnPlayP != null) {
				btnPlayP.setBackgroundResource(R.drawable.btn_video_play);
			}

			btnRecordL.setEnabled(false);
			btnShotL.setEnabled(false);

			if (btnPlayL != null) {
				btnPlayL.setBackgroundResource(R.drawable.btn_play_l);
			}

		}

		// Pausing stops sound and detaches the view; resuming starts sound with audio on and
		// reattaches the view to the playback channel.
		if (videoMonitor != null) {
			if (mediaState == MEDIA_STATE_PAUSE) {
				camera.TK_stopSoundToPhone(playChannel);
				videoMonitor.TK_deattachCamera();
			} else {
				camera.TK_startSoundToPhone(playChannel, true);
				videoMonitor.TK_attachCamera(camera, playChannel);
			}
		}
	}

	/**
	 * Runs five seconds after a play-start; if still waiting without a channel it returns to NONE,
	 * shows a timeout toast, stops the spinner and shows the play icons. A START reply that
	 * arrived in time has changed the state, so the check makes this a no-op.
	 */
	private Runnable playTimeoutRunnable = new Runnable() {
		@Override
		public void run() {
			PlaybackNewActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (playChannel < 0 && mediaState == MEDIA_STATE_WAITING) {
						mediaState = MEDIA_STATE_NONE;
						Toast.makeText(PlaybackNewActivity.this, getText(R.string.tips_play_record_timeout), Toast.LENGTH_SHORT).show();
						if (ivLoading != null) {
							ivLoading.setVisibility(View.GONE);
							AnimationHelper.stopAnimation(loadingAnimation);
						}
						if (btnPlayP != null) {
							btnPlayP.setBackgroundResource(R.drawable.btn_video_play);
						}

						if (btnPlayL != null) {
							btnPlayL.setBackgroundResource(R.drawable.btn_play_l);
						}

					}
				}
			});
		}
	};

	/**
	 * Only requests landscape orientation; layout switching is done by onConfigurationChanged.
	 */
	private View.OnClickListener fullScreenListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(PlaybackNewActivity.this.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
						PlaybackNewActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					}
				}
			});
		}

	};

	/**
	 * Hides the portrait-only info, main layout, full-screen button and portrait controls, fills
	 * the parent with the video area and lays the title bar on top of it. The result banner is
	 * moved from below the title to the top of the parent because the title now overlays the
	 * video. The isSoftDecode argument is not read.
	 */
	private void setLandscapeLayout(boolean isSoftDecode) {
		controlBarsShown = true;
		this.getActionBar().hide();
		layoutPlaybackInfo.setVisibility(View.GONE);
		layoutMain.setVisibility(View.GONE);
		btnFullScreen.setVisibility(View.GONE);
		layoutControlP.setVisibility(View.GONE);
		layoutControlL.setVisibility(View.VISIBLE);

		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		layoutView.setLayoutParams(layoutParams);

		layoutTitle.bringToFront();
		layoutTitle.setBackgroundColor(getResources().getColor(R.color.color_play_back_land_title));

		LayoutParams lp = (LayoutParams) layoutShowResult.getLayoutParams();
		lp.removeRule(RelativeLayout.BELOW);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		layoutShowResult.setLayoutParams(lp);
		layoutShowResult.bringToFront();

		// Landscape play icon reflects mediaState: pause while waiting or playing, play otherwise.
		if(mediaState == MEDIA_STATE_WAITING || mediaState == MEDIA_STATE_PLAYING) {
			btnPlayL.setBackgroundResource(R.drawable.btn_pause_l);
		} else {
			btnPlayL.setBackgroundResource(R.drawable.btn_play_l);
		}

	}

	/**
	 * Restores the portrait controls and sizes the video area to two thirds of the screen width
	 * under the info row; the result banner goes back below the title.
	 */
	private void setPortraitLayout(boolean isSoftDecode) {
		this.getActionBar().hide();
		layoutPlaybackInfo.setVisibility(View.VISIBLE);
		layoutMain.setVisibility(View.VISIBLE);
		btnFullScreen.setVisibility(View.VISIBLE);
		layoutControlP.setVisibility(View.VISIBLE);
		layoutControlL.setVisibility(View.GONE);

		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		// Height follows the width in a 3:2 ratio, for example 1080 pixels wide gives 720 pixels
		// high.
		int portraitVideoHeight = size.x * 2 / 3;
		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, portraitVideoHeight);
		layoutParams.addRule(RelativeLayout.BELOW, R.id.playback_info);
		layoutView.setLayoutParams(layoutParams);
		layoutView.setBackgroundColor(Color.BLACK);

		layoutTitle.setBackgroundColor(getResources().getColor(R.color.color_custom_title_bg));

		LayoutParams lp = (LayoutParams) layoutShowResult.getLayoutParams();
		lp.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
		lp.addRule(RelativeLayout.BELOW, R.id.layout_title);
		layoutShowResult.setLayoutParams(lp);

		if(mediaState == MEDIA_STATE_WAITING || mediaState == MEDIA_STATE_PLAYING) {
			btnPlayP.setBackgroundResource(R.drawable.btn_pause);
		} else {
			btnPlayP.setBackgroundResource(R.drawable.btn_video_play);
		}
	}

	/**
	 * Set by a record tap, cleared by the next frame callback that turns it into message 100;
	 * while it is set further record taps are ignored.
	 */
	private boolean recordPressed;

	/**
	 * Shows the snapshot or recording banner, then posts CLEAR_SHOWRESULT after two seconds to
	 * hide it again.
	 */
	private void showResultMessage(boolean isShot) {
		layoutShowResult.setVisibility(View.VISIBLE);
		if (isShot) {
			ivType.setBackgroundResource(R.drawable.event_msg_snapshot);
			tvType.setText(getString(R.string.play_back_shot_result));
		} else {
			ivType.setBackgroundResource(R.drawable.event_msg_record);
			tvType.setText(getString(R.string.play_back_record_result));
		}
		mainHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mainHandler.sendEmptyMessage(CLEAR_SHOWRESULT);
			}
		}, 2000);
	}

	/**
	 * Returns the event identifiers, the thumbnail path and the device ids to the caller with
	 * RESULT_OK, then finishes.
	 */
	private void exitWithResult() {
		Bundle bundle = new Bundle();
		bundle.putInt("event_type", eventType);
		bundle.putByteArray("event_time2", eventTime2.toByteArray());
		bundle.putString("event_uuid", eventUuid);
		bundle.putString("file_path", picPath);
		bundle.putString("dev_uuid", devUuid);
		bundle.putString("dev_uid", devUid);
		Intent intent = new Intent();
		intent.putExtras(bundle);
		setResult(RESULT_OK, intent);
		this.finish();
	}

	/**
	 * Called only from onDestroy so a pending timeout cannot run after the screen is gone.
	 */
	private void cancelTimeout() {
		if (playTimeoutRunnable != null) {
			DebugLog.debug(TAG,"==== reMoveDelayRun ====");
			mainHandler.removeCallbacks(playTimeoutRunnable);
		}
	}

	/**
	 *  播放进度条处理
	 **/

	private static final int PROGRESS_SEEKTO = 101;
	/**
	 * Carries a frame timestamp in msg.obj, sent from videoDataListener for each decoded frame.
	 */
	private static final int PROGRESS_SET = 102;

	/**
	 * Fallback that unfreezes progress updates ten seconds after a seek if playback never came
	 * near the target.
	 */
	private Runnable resumeProgressRunnable = new Runnable() {
		@Override
		public void run() {
			canUpdateProgress = true;
		}
	};

	/**
	 * Turns frame timestamps into seek-bar positions and sends queued seek requests to the device.
	 */
	private WeakHandler.MessageCallback progressCallback = new WeakHandler.MessageCallback() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case PROGRESS_SET:
					if(isSeeking) break;
					long timestamp = (long)msg.obj;

					// Timestamps before the event start would give a negative position and are
					// skipped.
					if(timestamp < videoStartTime){
						break;
					}

					currentTime = (int)(timestamp - videoStartTime);
					Log.e("playbackActy", "PROGRESS_SET----makeTimeString:" + formatTime(currentTime));

					// While frozen after a seek, the bars stay pinned to seekTarget until the
					// position is within 20 units of it; with seekTarget 120, positions 101 to 139
					// resume updates and cancel the ten-second fallback.
					if(!canUpdateProgress) {
						//拖动进度条后，播放位置接近拖动位置(±20)时才恢复更新进度条
						if(currentTime > seekTarget - 20 && currentTime < seekTarget + 20) {
							mainHandler.removeCallbacks(resumeProgressRunnable);
							canUpdateProgress = true;
						} else {
							seekProgress.setProgress(seekTarget);
							seekProgressL.setProgress(seekTarget);
							break;
						}
					}


					tvStartTime.setText(formatTime(currentTime) + " /");
					tvStartTimeL.setText(formatTime(currentTime) + " /");
					tvEndTime.setText(formatTime(totalDuration));
					tvEndTimeL.setText(formatTime(totalDuration));

					seekProgress.setProgress(currentTime);
					seekProgressL.setProgress(currentTime);
					break;
				case PROGRESS_SEEKTO:

					if(camera == null){
						return;
					}

					Log.e("playbackActy","PROGRESS_SEEKTO----progressTime--msg.arg1:" + msg.arg1);
					Log.e("playbackActy","PROGRESS_SEEKTO----makeTimeString.msg.arg1:" + formatTime(msg.arg1));

					// Seek request of IO control type 828 carries the camera channel, event time
					// and target position; the answer is handled as case 829 in messageCallback.
					camera.TK_sendIOCtrlToChannel(cameraChannel, 828, SessionHeader.build(cameraChannel, eventTime2.toByteArray(), msg.arg1));
					mainHandler.removeCallbacks(resumeProgressRunnable);
					mainHandler.postDelayed(resumeProgressRunnable, 10000);
					break;
			}
		}
	};

	/**
	 * Only onReceiveVideoData matters here: each decoded frame's timestamp becomes a PROGRESS_SET
	 * message.
	 */
	private InterfaceCtrl.SimpleIRegisterVideoDataListener videoDataListener  = new InterfaceCtrl.SimpleIRegisterVideoDataListener() {

		@Override
		public void onRecvVideoFrame(Camera camera, int avChannel, int size, long timestamp, boolean isIFrame, byte[] frame) {
		}

		@Override
		public void onRecvAudioData(Camera camera, int avChannel, int frameNumber, long timestamp, byte[] data) {
			LogUtils.I(TAG,"frameNum = "+ frameNumber+", timeStamp = "+timestamp + ", receiveAudioData = " + data);
		}

		@Override
		public void onReceiveVideoData(Camera camera, int avChannel, byte[] frame, byte[] decodedFrame, long timestamp, boolean isIFrame) {
			LogUtils.I(TAG, "onTimestamp----timestamp:" + timestamp);
			Message msg = Message.obtain();
			msg.what = PROGRESS_SET;
			msg.obj = timestamp;
			progressHandler.sendMessage(msg);
		}
	};

	/**
	 * Bridges camera callbacks to mainHandler; each callback first checks that it comes from this
	 * screen's camera object (same reference) and, for frame callbacks, the playback channel.
	 */
	private InterfaceCtrl.SimpleIRegisterIOTCListener iotcListener = new InterfaceCtrl.SimpleIRegisterIOTCListener() {
		@Override
		public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {
			if (camera == PlaybackNewActivity.this.camera && avChannel == playChannel) {
				Bundle bd = new Bundle();
				bd.putInt("sessionChannel", avChannel);
				bd.putInt("videoFPS", frameRate);
				bd.putLong("videoBPS", bitRate);
				bd.putInt("frameCount", frameCount);
				bd.putInt("inCompleteFrameCount", incompleteFrameCount);
				Message msg = mainHandler.obtainMessage();
				msg.what = 99;
				msg.setData(bd);
				mainHandler.sendMessage(msg);
			}
		}

		@Override
		public void receiveSessionInfo(Camera camera, int resultCode) {
			// Posts the result code itself as msg.what with an empty bundle, so messageCallback's
			// session cases see data as null.
			if(PlaybackNewActivity.this.camera != camera) return;

			Bundle bd = new Bundle();
			Message msg = mainHandler.obtainMessage();
			msg.what = resultCode;
			msg.setData(bd);
			mainHandler.sendMessage(msg);
		}

		@Override
		public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
			// Any IO control reply from this camera is posted with its type as msg.what and the
			// payload under "data", whatever channel it came on.
			if (PlaybackNewActivity.this.camera == camera) {
				Bundle bd = new Bundle();
				bd.putInt("sessionChannel", avChannel);
				bd.putByteArray("data", data);
				Message msg = new Message();
				msg.what = avIOCtrlMsgType;
				msg.setData(bd);
				mainHandler.sendMessage(msg);
			}
		}

		// Same handling as receiveFrameData, but the size is read from the video view instead of
		// the callback arguments.
		@Override
		public void receiveFrameDataForMediaCodec(Camera camera, int avChannel, byte[] buf, int length, int frameNumber, byte[] frameInfo,
												  boolean isIFrame, int codecId) {
			if (PlaybackNewActivity.this.camera == camera && avChannel == playChannel) {
				videoWidth = videoMonitor.getVideoWidth();
				videoHeight = videoMonitor.getVideoHeight();
				// The first frame after permission is granted triggers the thumbnail capture once,
				// and a pending record tap is turned into message 100 for the handler.
				if (hasStoragePermission) {
					if (!snapshotPending) {
						snapshotPending = true;
						applySnapshot();
					}
					//开始录像
					if (recordPressed) {
						recordPressed = false;
						mainHandler.sendEmptyMessage(100);
					}
				}
			}
		}

		@Override
		public void receiveFrameData(Camera camera, int avChannel, int width, int height, boolean keyFrame) {

			LogUtils.I(TAG,"[receiveFrameData]-avChannel="
					+avChannel
					+", playChannel = "
					+playChannel
					+", videoWidth = " + width
					+", videoHeight = " + height
					+", hasWritePermission = " + hasStoragePermission);

			if (PlaybackNewActivity.this.camera == camera && avChannel == playChannel) {
				videoWidth = width;
				videoHeight = height;
				if (hasStoragePermission) {
					if (!snapshotPending) {
						snapshotPending = true;
						applySnapshot();
					}
					//开始录像
					if (recordPressed) {
						recordPressed = false;
						mainHandler.sendEmptyMessage(100);
					}
				}
			}
		}
	};

	/**
	 * Writes the current frame to picPath; a false result clears snapshotPending so the next frame
	 * tries again.
	 */
	private void applySnapshot() {
		if (null != camera) {
			if (!camera.TK_setSnapshotByCurrentBitmap(playChannel, picPath, 0, false)) {
				snapshotPending = false;
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_record_p: //录像
			case R.id.btn_record_l:
				// The first tap arms recording for the next frame, a tap during recording stops
				// it, and a tap while armed does nothing.
				if (!recordPressed && !isRecording) {
					recordPressed = true;
				} else if (!recordPressed && isRecording) {
					// 停止录像
					stopRecording();
				}
				break;
			case R.id.btn_shot_p:
			case R.id.btn_shot_l:
				// Snapshots are only allowed while mediaState is PLAYING.
				if (mediaState == MEDIA_STATE_PLAYING) {
					takeSnapshot();
				}
				break;
		}
	}

	/**
	 * Splits seconds into hours, minutes and seconds as HH:MM:SS; 3725 gives 1 hour, 125 seconds
	 * left, so 2 minutes and 5 seconds, "01:02:05".
	 */
	private String formatTime(int seconds) {
		timeBuilder.setLength(0);
		timeArgs[0] = seconds / 3600;
		timeArgs[1] = (seconds % 3600) / 60;
		timeArgs[2] = (seconds % 3600) % 60 % 60;
		String strTime = timeFormatter.format("%1$02d:%2$02d:%3$02d", timeArgs).toString();

		return strTime.trim();
	}
	/******************
	 * 截图模块
	 ****************/

	String snapshotFilePath="";
	/**
	 * 抓拍当前图
	 */
	private void takeSnapshot() {


		// Saves the current frame of the playback channel to a new snapshot path; snapshotListener
		// then copies it to the album and shows the banner.
		if (!hasStoragePermission) {

			LogUtils.E(TAG, "doSnapShot 没有存储权限");

			return;
		}


		if ((camera != null) && camera.isChannelConnected(playChannel)) {

			snapshotFilePath = StoragePathUtils.getSnapshotFilePath(devUid, playChannel);

			LogUtils.I(TAG, "截图路径：" + snapshotFilePath);

			if (camera != null) {
				// The listener is set again on every snapshot because a successful startRecording
				// replaces it with null.
				camera.TK_setCameraListener(snapshotListener);
				camera.TK_setSnapshot(playChannel, snapshotFilePath);
			}

		}
	}

	/**
	 * 截图后，相册保存回调
	 */
	private InterfaceCtrl.SimpleCameraListener snapshotListener = new InterfaceCtrl.SimpleCameraListener() {
		// Runs when the camera reports the snapshot is written; the banner is only shown if the
		// copy to the album succeeds, and it is shown on the UI thread.
		@Override
		public void OnSnapshotComplete(){
			Log.i(TAG,"  OnSnapshotComplete-----");
			//相册保存图片
			if (StoragePathUtils.saveImageToAlbum(devUid, snapshotFilePath)) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showResultMessage(true);
					}
				});

				LogUtils.I(TAG,"截图成功");
			} else {
				LogUtils.E(TAG,"截图失败");
			}
		}
	};
	/*
    ==============
    录像模块
    ===============
    */
	/*录像计时器线程*/
	private class PlaybackTimerThread extends Thread {
		/**
		 * lastTimeStamp starts at 0, so the first pass sees a huge gap, adds nothing and shows
		 * 00:00.
		 */
		long curTimeStamp = 0, lastTimeStamp = 0,timeStamp = 0;
		String timeString = "00:00";
		/**
		 * Volatile so stopTimer, called from another thread, is seen by the loop.
		 */
		public volatile boolean isLooping = false;
		Time time = new Time(Time.TIMEZONE_UTC);

		public void stopTimer() {
			this.isLooping = false;
		}

		@Override
		public void run() {
			isLooping = true;
			while (isLooping) {
				curTimeStamp = System.currentTimeMillis();
				// Time is added only for gaps between one and two seconds; a gap of 1000 ms adds
				// 1000, a gap of 2500 ms adds nothing, so pauses in the loop do not inflate the
				// shown duration.
				if ((curTimeStamp - lastTimeStamp) >= 1000) {
					if ((curTimeStamp - lastTimeStamp) >= 2000) {
						timeStamp += 0;
					} else {
						timeStamp += (curTimeStamp - lastTimeStamp);
					}
					time.set(timeStamp);
					// Shows minutes and seconds of the accumulated UTC time only, so hours are not
					// displayed.
					timeString = time.format("%M:%S");
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							tvRecordP.setText(timeString);
							tvRecordL.setText(timeString);
						}
					});
					lastTimeStamp = curTimeStamp;
				}
			}
		}
	}

	/*开始录像*/
	private void startRecording() {
		// Disables the snapshot, play and seek controls and shows the timer before the recording
		// really starts; the start itself runs on the thread pool, and on failure the UI thread
		// restores every control.
		LogUtils.E(TAG,"开始录像...");

		if(!hasStoragePermission) {
			LogUtils.E(TAG, "startRecording 没有存储权限");
			return;
		}

		if (playChannel <= 0) {
			LogUtils.E(TAG, "startRecording 播放的Channel不正确");
			return;
		}

		// Low free space (300 MB or less) only shows a warning; recording still continues.
		if (getFreeSpaceMb() <= 300) {
			Toast.makeText(this, R.string.recording_tips_size, Toast.LENGTH_SHORT).show();
		}

		LogUtils.I(TAG, "mCamera.codec_ID_for_recording = " + camera.TK_getVideoCodecId(playChannel));

		// Only video codec ids 78 and 80 may be recorded; any other id only shows a format toast.
		if (camera.TK_getVideoCodecId(playChannel) == 78 || camera.TK_getVideoCodecId(playChannel) == 80) {
			isRecording = true;
			btnShotP.setEnabled(false);
			btnPlayP.setEnabled(false);
			tvRecordP.setText("00:00");
			tvRecordP.setVisibility(View.VISIBLE);
			btnRecordP.setBackgroundResource(R.drawable.event_record_stop_p);
			btnShotL.setEnabled(false);
			btnPlayL.setEnabled(false);
			tvRecordL.setText("00:00");
			tvRecordL.setVisibility(View.VISIBLE);
			btnRecordL.setBackgroundResource(R.drawable.event_record_stop_l);
			seekProgress.setEnabled(false);
			seekProgressL.setEnabled(false);
			camera.startListening(playChannel, audioEnabled);
			camera.stopSpeaking(playChannel);

			recordPath = StoragePathUtils.getRecordFilePath(devUid, playChannel);

			threadPool.submit(new Runnable() {
				@Override
				public void run() {
					LogUtils.I(TAG, "录像路径：" + recordPath + ", mPlaybackChannel = " + playChannel);
					if ((camera != null) && (camera.startRecording(recordPath, true, playChannel))) {
						// Clearing the camera listener drops snapshotListener, which takeSnapshot
						// sets again.
						camera.TK_setCameraListener(null);
						recordTimer = new PlaybackTimerThread();
						recordTimer.start();
						LogUtils.E(TAG, "---开启录像成功---");
					} else {
						LogUtils.E(TAG, "---开启录像失败---");
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								isRecording = false;
								btnShotP.setEnabled(true);
								btnPlayP.setEnabled(true);
								tvRecordP.setVisibility(View.INVISIBLE);
								btnRecordP.setBackgroundResource(R.drawable.btn_event_record);
								btnShotL.setEnabled(true);
								btnPlayL.setEnabled(true);
								tvRecordL.setVisibility(View.INVISIBLE);
								btnRecordL.setBackgroundResource(R.drawable.btn_event_record_land);
								seekProgress.setEnabled(true);
								seekProgressL.setEnabled(true);
							}
						});
					}
				}
			});
		} else {
			Toast.makeText(this, R.string.recording_tips_format, Toast.LENGTH_SHORT).show();
		}
	}

	/*停止录像*/
	private void stopRecording() {
		// Resets the recording UI, shows the recording banner and stops the camera recording; the
		// file is copied to the album only when the camera reports the stop succeeded. Does
		// nothing unless a channel above 0 is open and recording is active.
		if (playChannel <= 0) {
			LogUtils.E(TAG, "stopRecord 播放的Channel不正确");
			return;
		}
		if (isRecording) {
			isRecording = false;
			btnShotP.setEnabled(true);
			btnPlayP.setEnabled(true);
			tvRecordP.setVisibility(View.INVISIBLE);
			btnRecordP.setBackgroundResource(R.drawable.btn_event_record);
			btnShotL.setEnabled(true);
			btnPlayL.setEnabled(true);
			tvRecordL.setVisibility(View.INVISIBLE);
			btnRecordL.setBackgroundResource(R.drawable.btn_event_record_land);
			showResultMessage(false);
			seekProgress.setEnabled(true);
			seekProgressL.setEnabled(true);
			try {
				if (camera.TK_stopRecording(playChannel)) {
					StoragePathUtils.saveVideoToAlbum(devUid, recordPath);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (recordTimer != null) {
				recordTimer.stopTimer();
			}

			LogUtils.E(TAG,"停止录像了");
		}
	}

	/*
    ==============
    本地存储模块
    ===============
    */
	/*获取本地存储的剩余空间*/
	private long getFreeSpaceMb() {
		// Free space in whole megabytes: 1,000,000 free blocks of 4096 bytes are 4,096,000,000
		// bytes, which divided twice by 1024 gives 3906.
		StatFs sf = new StatFs(Environment.getExternalStorageDirectory().getPath());
		long blockSize = sf.getBlockSize();
		long freeBlocks = sf.getAvailableBlocks();
		return (freeBlocks * blockSize) / 1024 / 1024;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Keeps the screen on and hides the status bar for playback; the handlers are created
		// before any listener can post to them.
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		setContentView(R.layout.activity_playback);
		mainHandler = new WeakHandler<WeakHandler.MessageCallback>(messageCallback);
		progressHandler = new WeakHandler<WeakHandler.MessageCallback>(progressCallback);
		Bundle bundle = getIntent().getExtras();
		// Missing extras fall back to empty strings, -1 or null.
		devUuid = (null != bundle) ? bundle.getString("dev_uuid") : "";
		devUid = (null != bundle) ? bundle.getString("dev_uid") : "";
		devNickname = (null != bundle) ? bundle.getString("dev_nickname") : "";
		cameraChannel = (null != bundle) ? bundle.getInt("camera_channel") : -1;
		viewAcc = (null != bundle) ? bundle.getString("view_acc") : "";
		viewPwd = (null != bundle) ? bundle.getString("view_pwd") : "";

		eventType = (null != bundle) ? bundle.getInt("event_type") : -1;
		eventUuid = (null != bundle) ? bundle.getString("event_uuid") : null;
		eventTime2 = (null != bundle) ? new AVIOCTRLDEFs.STimeDay(bundle.getByteArray("event_time2")) : null;
		liveMode = bundle.getInt("live",-1);

		Log.i(TAG,"   mEvtTime2.getLocalTime = " + eventTime2.getLocalTime());
		Log.i(TAG, "   mEvtTime2.getTimeInMillis = " + eventTime2.getTimeInMillis());
		// Drops the last three digits of the millisecond time string, for example "12345678"
		// becomes 12345; strings of three or fewer digits leave videoStartTime at 0.
		if (eventTime2 != null) {
			String videoStartStamp = String.valueOf(eventTime2.getTimeInMillis());
			int stampLen = videoStartStamp.length();
			if (stampLen > 3) {
				videoStartTime = Long.valueOf(videoStartStamp.substring(0, stampLen - 3));
			}
			LogUtils.I(TAG, "videostartTime = " + videoStartTime);
		}

		// Attaches to the first device whose uuid matches, ignoring case, and registers the
		// session, snapshot and frame listeners before starting its session.
		for (CameraDevice tempCamera : InitCamActivity.cameraList) {
			if (devUuid.equalsIgnoreCase(tempCamera.getUuid())) {
				camera = tempCamera;
				camera.TK_registerIOTCListener(iotcListener);
				camera.TK_setCameraListener(snapshotListener);
				camera.TK_registerVideoDataListeners(videoDataListener);
				camera.startSession();
				break;
			}
		}

		// Runs after the lookup so the video view can be attached to the found camera.
		initViews();


		boolean bConnected = camera.TK_isChannelConnected(cameraChannel);

		LogUtils.I(TAG,"mLive = " + liveMode + ", isConnected = " + bConnected);

		// Live mode 0 reconnects on a background thread; playback then starts from the connected
		// session event in messageCallback.
		if(liveMode == 0 && camera != null){
			//重新连接设备
			new Thread(){
				@Override
				public void run() {
					super.run();
					camera.TK_disconnect();
					camera.TK_connect(devUid, viewAcc, viewPwd);
					camera.TK_start(0);
				}
			}.start();

		}else{
			startPlayback();
		}


		// Makes sure the app folder exists on external storage; a failed or refused mkdir is
		// ignored.
		String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + AppInfoHelper.getAppFolderName(this);
		File fPath = new File(filePath);
		if (!fPath.exists()) {
			try {
				fPath.mkdir();
			} catch (SecurityException se){

			}
		}

		// Thumbnail path is fixed per device, camera channel and event time, so replaying the same
		// event uses the same file.
		picPath = StoragePathUtils.getPlaybackPicPath(camera.getUid(), cameraChannel, eventTime2.getLocalTime2());

		// Pool used by startRecording so the camera's recording start runs off the main thread.
		threadPool = new TaskExecutor(2,3,10000);

		// Permission is asked last; until it is granted, no thumbnail, snapshot or recording is
		// taken.
		initPermission();

	}

	@Override
	protected void onStart() {
		super.onStart();

	}



	@Override
	protected void onResume() {
		super.onResume();


	}

	/**
	 * Applies the layout for the new orientation and keeps the play icons matched to mediaState.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {//屏幕旋转动作
		super.onConfigurationChanged(newConfig);
		switch (newConfig.orientation) {
			case Configuration.ORIENTATION_LANDSCAPE:
				setLandscapeLayout(NewMultiViewActivity.isCodecUnavailable);
				break;
			case Configuration.ORIENTATION_PORTRAIT:
				setPortraitLayout(NewMultiViewActivity.isCodecUnavailable);
				break;
		}
	}

	/**
	 * While playing, stops any recording and asks the device to pause, then stops local sound and
	 * display and detaches the view. mediaState stays PLAYING here; it changes only when the PAUSE
	 * reply reaches togglePause.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		LogUtils.I(TAG,"onPause, channel = " + cameraChannel + ", playChannel = " + playChannel + ", mediaState = " + mediaState);

		if (camera != null && mediaState == MEDIA_STATE_PLAYING) {
			stopRecording();
			camera.sendPlayRecordCtrl(cameraChannel, AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_PAUSE, 0, eventTime2.toByteArray());
			if (btnPlayP != null) {
				btnPlayP.setBackgroundResource(R.drawable.btn_pause);
			}

			if (btnPlayL != null) {
				btnPlayL.setBackgroundResource(R.drawable.btn_pause_l);
			}

			if (playChannel > 0) {
				camera.TK_stopSoundToPhone(playChannel);
				camera.TK_stopShow(playChannel);
			}

			if (videoMonitor != null) {
				videoMonitor.TK_deattachCamera();
			}
		}

	}

	@Override
	protected void onStop() {
		super.onStop();

	}

	/**
	 * Cancels the play timeout, detaches the view and unregisters this screen's listeners before
	 * sending STOP, so the STOP reply is not handled here; the open channel is then stopped
	 * locally and reset to -1.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		cancelTimeout();
		if (videoMonitor != null) {
			videoMonitor.TK_deattachCamera();
		}
		if (camera != null) {
			LogUtils.I(TAG,"onDestroy, channel = " + cameraChannel + ", playChannel = " + playChannel);
			camera.TK_unregisterIOTCListener(iotcListener);
			camera.TK_setCameraListener(null);

			camera.TK_unregisterVideoDataListeners(videoDataListener);
			camera.sendPlayRecordCtrl(cameraChannel, AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_STOP, 0, eventTime2.toByteArray());
			if (playChannel > 0) {
				stopRecording();

				camera.TK_stop(playChannel);
				playChannel = -1;
			}
		}

	}

	/**
	 * Back in landscape requests sensor portrait and returns false without calling the superclass;
	 * back in portrait returns the result to the caller and finishes before the superclass handles
	 * the key.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{


		if (keyCode == KeyEvent.KEYCODE_BACK) {

			final int orietation = getResources().getConfiguration().orientation;

			if( orietation == Configuration.ORIENTATION_LANDSCAPE){

				DebugLog.debug(TAG,"==== onKeyDown SCREEN_ORIENTATION_SENSOR_PORTRAIT====");
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						PlaybackNewActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
					}
				});
				return false;
			}else if( orietation == Configuration.ORIENTATION_PORTRAIT){

				DebugLog.debug(TAG,"==== onKeyDown quit====");

				exitWithResult();

			}


		}

		return super.onKeyDown(keyCode, event);
	}


	/**
	 * Only request code 100 is handled, and only the first permission's result decides
	 * hasStoragePermission.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (100 == requestCode && permissions.length > 0) {

			switch (permissions[0]){
				case Manifest.permission.WRITE_EXTERNAL_STORAGE:
					if (grantResults.length > 0
							&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

						hasStoragePermission = true;
					}else{

						hasStoragePermission = false;
					}
					break;
			default:
				break;
			}


		}

	}

	private static final String TAG = "PlaybackNewActivity";
}
