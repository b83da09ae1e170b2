/*
 * Plays back one recorded camera event: the device is found by uuid in a shared camera list, asked
 * to start playback of the event time, and the control response carries the playback channel,
 * which is then started and attached to a soft- or hard-decoding monitor view. Camera callbacks
 * are turned into Messages on messageHandler, whose switch drives the static mediaState machine
 * (stopped, starting, started, paused, ended) and the play/pause icon. Frame timestamps go through
 * progressHandler to move the seek bar, while a user seek sends a delayed request and freezes
 * progress updates until playback comes within 20 seconds of the target or 10 seconds pass. The
 * layout is rebuilt on every orientation change, and the back key in portrait returns the event
 * identity and a snapshot path as the activity result.
 */
package com.tutk.kalay;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.clarecontrols.clarevisionplustutk.R;
import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.AVIOCTRLDEFs.STimeDay;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.CameraListener;
import com.tutk.IOTC.IMonitor;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.IRegisterVideoDataListener;
import com.tutk.IOTC.MediaCodecListener;
import com.tutk.IOTC.NewMediaCodecMonitor;
import com.tutk.IOTC.Packet;
import com.tutk.kalay.camera.CameraDevice;
import com.tutk.kalay.camera.HeaderBuilder;
import com.tutk.kalay.camera.SessionHeader;
import com.tutk.kalay.util.WeakHandler;

import java.util.Formatter;
import java.util.Locale;

/**
 * Registers itself as IOTC, media codec and camera listener on the matched device in onCreate and
 * removes those registrations in onDestroy.
 */
public class PlaybackActivity extends SherlockActivity implements IRegisterIOTCListener, MediaCodecListener, CameraListener {
	/**
	 * Points at whichever monitor view the last layout setup found, so it changes on every rebuild
	 * and the old one has to be detached first.
	 */
	private IMonitor				monitor						= null;
	private CameraDevice			camera						= null;
	private TextView				eventTypeText;
	private TextView				eventTimeText;
	private ImageButton				playPauseButton;
	private TextView				resolutionText;
	private TextView				frameRateText;
	private TextView				bitRateText;
	private TextView				frameCountText;
	private TextView				incompleteFrameCountText;
	private ProgressBar				progressBar;
	/**
	 * Playback channel taken from the PLAY_START response (0 to 64); -1 means no channel, and many
	 * branches use a value of 0 or more to mean one exists.
	 */
	private int						playChannel					= -1;
	/**
	 * Static, so the value is shared by every instance of this activity and is still there when a
	 * new one starts.
	 */
	private static int				mediaState;
	private boolean					listening					= true;
	/**
	 * Set by the first Unavailable call so the decoder restart runs only once per activity.
	 */
	private boolean 				unavailable 				= false;
	private String					devUuid;
	private String					devUid;
	private int						cameraChannel;
	private String					viewAccount;
	private String					viewPassword;
	private String					eventUuid;
	private int						eventType;
	private STimeDay				eventTime;
	private int						videoWidth;
	private int						videoHeight;
	/**
	 * Cleared after the first disconnect toast so repeated session errors show it once.
	 */
	private boolean					showDisconnectToast			= true;

	/**
	 * False from the moment the user touches the seek bar until playback lands near seekTarget, a
	 * seek fails, or progressRunnable fires; while false, frame timestamps don't move the bar.
	 */
	private boolean					progressUpdatable			= true;
	private int						seekTarget					= 0;
	private String					snapshotPath				= "";

	private long					videoSize					= 0;
	/**
	 * Event start in whole seconds, subtracted from frame timestamps to get the position in the
	 * recording.
	 */
	private long					startTimestamp				= 0;
	private LinearLayout			seekProgressLayout;
	private FrameLayout				progressLayout;
	private RelativeLayout			softMonitorLayout;

	private RelativeLayout			hardMonitorLayout;
	private ImageButton				fullScreenButton;
	private ImageButton				fullScreenHardButton;
	private VideoSeekBar			seekBar;
	/**
	 * Recording length in seconds from the total-time response; 0 until it arrives, and seeks are
	 * dropped while it is 0 or less.
	 */
	private int						videoTotalTime				= 0;
	private int						currentTime					= 0;
	private TextView				seekTimeText;
	/**
	 * formatTime clears and reuses these three objects on each call instead of allocating new
	 * ones.
	 */
	private StringBuilder			formatBuilder				= new StringBuilder();
	private Formatter				formatter					= new Formatter(formatBuilder, Locale.getDefault());
	private final Object[]			formatArgs					= new Object[3];

	// Playback states kept in mediaState; STREAM_LISTENED means paused
	private static final class MediaState {
		static final int	STREAM_STOPPED	= 0;
		static final int	STREAM_STARTED	= 1;
		static final int	STREAM_LISTENED	= 2;
		static final int	STREAM_STARTING	= 3;
		static final int	STREAM_ENDED	= 4;
	}

	/**
	 * Splits seconds into hours, minutes and seconds, each padded to two digits; e.g. 3725 gives 1
	 * hour, leaves 125, so 2 minutes and 5 seconds, "01:02:05". Hours aren't capped, so 360000
	 * gives "100:00:00".
	 */
	private String formatTime(int seconds){
		formatBuilder.setLength(0);
	    formatArgs[0] = seconds/3600;
	    seconds %= 3600;
	    formatArgs[1] = seconds/60;
	    formatArgs[2] = (seconds%60)%60;

	    return formatter.format("%1$02d:%2$02d:%3$02d", formatArgs).toString().trim();
	}

	/**
	 * Packs the event type, time and uuid, the snapshot path and both device ids into the result
	 * Intent with RESULT_OK, then finishes; reached from the back key in portrait.
	 */
	private void returnResult() {
		Intent i;

		Bundle bundle = new Bundle();
		bundle.putInt("event_type", eventType);
		bundle.putByteArray("event_time2", eventTime.toByteArray());
		bundle.putString("event_uuid", eventUuid);

		bundle.putString("file_path", snapshotPath);
		bundle.putString("dev_uuid", devUuid);
		bundle.putString("dev_uid", devUid);
		i = new Intent();
		i.putExtras(bundle);
		setResult(RESULT_OK, i);
		finish();
		return;
	}

	
	@Override
	public void debugChannelInfo(Camera camera, int avChannel, int avIndex) {
		DebugLog.debug("PlaybackActivity", "==== debugChannelInfo ==== " + "chanel = " + avChannel + " resultCode = " + avIndex);
	}

	@Override
	public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
		DebugLog.debug("PlaybackActivity", "==== receiveChannelInfo ==== " + "chanel = " + avChannel + " resultCode = " + resultCode);
	}

	@Override
	public void monitorIsReady() {
		if (null != progressBar) {
			runOnUiThread(new Runnable() {
				public void run() {
					progressBar.setVisibility(View.GONE);
				}
			});
		}
	}
	@Override
	public void Unavailable() {
		if(unavailable){
			return;
		}else{
			unavailable = true;
		}
		if (monitor != null) {
			monitor.deattachCamera();
		}
		final int current = this.getResources().getConfiguration().orientation;
		if (current == Configuration.ORIENTATION_PORTRAIT) { //portrait
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(camera != null){
						camera.stopShow(playChannel);
						messageHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								camera.startShow(playChannel, true,NewMultiViewActivity.isCodecUnavailable, false);
								setupPortraitLayout(NewMultiViewActivity.isCodecUnavailable);
							}
						}, 1000);
							
					}
				}
			});
			
		} else if (current == Configuration.ORIENTATION_LANDSCAPE) {//landscape
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(camera != null){
						camera.stopShow(playChannel);
						messageHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								camera.startShow(playChannel, true,NewMultiViewActivity.isCodecUnavailable, false);
								setupLandscapeLayout(NewMultiViewActivity.isCodecUnavailable);
							}
						}, 1000);
					}					
				}
			});
		}
	}

	/**
	 * Posted 5 s after each play-start request; only if no channel arrived and the state is still
	 * STARTING does it fall back to STOPPED, show the timeout toast and re-enable the button with
	 * the play icon. A start response with a bad channel leaves exactly that case, so this also
	 * cleans up after a failed start.
	 */
	private Runnable playTimeoutRunnable = new Runnable() {

		@Override
		public void run() {
			DebugLog.debug("PlaybackActivity", "==== delayRun Run ====");
			runOnUiThread(new Runnable() {
				public void run() {
					if (playChannel < 0) {
						if (mediaState == MediaState.STREAM_STARTING) {
							mediaState = MediaState.STREAM_STOPPED;
							Toast.makeText(PlaybackActivity.this, PlaybackActivity.this.getText(R.string.tips_play_record_timeout), Toast.LENGTH_SHORT).show();
							if (null != playPauseButton) {
								playPauseButton.setEnabled(true);
								playPauseButton.setBackgroundResource(R.drawable.btn_video_play);
							}
						}
					}
				}
			});
		}
	};

	/**
	 * Asks for landscape unless it is already requested; the back key in landscape asks for sensor
	 * portrait to leave full screen.
	 */
	private OnClickListener	fullScreenClickListener	= new OnClickListener() {

														@Override
														public void onClick(View v) {
															runOnUiThread(new Runnable() {

																@Override
																public void run() {

																	int orientation = PlaybackActivity.this.getRequestedOrientation();
																	if (orientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
																		PlaybackActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
																	}
																}
															});
														}
													};

	/**
	 * True only while the user's finger is on the seek bar; PROGRESS_SET messages are ignored
	 * during that time.
	 */
	private boolean seeking = false;

	private OnSeekBarChangeListener seekBarListener = new OnSeekBarChangeListener(){


		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// While dragging, the popup shows the dragged position as hh:mm:ss; progress changes
			// made by code, such as setProgress from progressHandler, hide it.
			if (seeking) {
				PlaybackActivity.this.seekBar.showTime(formatTime(progress));
			} else {
				PlaybackActivity.this.seekBar.hidePopup();
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			seeking = true;
			progressUpdatable = false;

		}

		@Override
		public void onStopTrackingTouch(final SeekBar seekBar) {

			// Without a known length the release is ignored, so no seek request is sent.
			if (videoTotalTime <= 0) {
				return;
			}
			// The seek goes out as PROGRESS_SEEKTO 500 ms later; removing any pending one first
			// means several quick drags send only the last position. seekTarget is kept for
			// progressHandler's catch-up check.
			Message localMessage = Message.obtain();
			localMessage.what = PROGRESS_SEEKTO;
			localMessage.arg1 = seekBar.getProgress();
			seekTarget = seekBar.getProgress();			
			progressHandler.removeMessages(PROGRESS_SEEKTO);
			progressHandler.sendMessageDelayed(localMessage, 500);
			seeking = false;

		}
	};


	/**
	 * Disables the button until a play-control response re-enables it (or the start timeout does).
	 * Without a channel it requests a start and arms the 5 s timeout; with one, a started or
	 * starting stream gets a pause request whose effect is applied later in togglePlayPause, and
	 * any other state gets a start request with listening, showing and the monitor resumed at
	 * once.
	 */
	private OnClickListener playPauseClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			playPauseButton.setEnabled(false);
			if (playChannel < 0) {
				if (camera != null) {
					camera.sendPlayRecordCtrl(cameraChannel, AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_START, 0, eventTime.toByteArray());
					mediaState = MediaState.STREAM_STARTING;
					messageHandler.postDelayed(playTimeoutRunnable, 5000);
				}
			} else {
				if ((mediaState == MediaState.STREAM_STARTED) || (mediaState == MediaState.STREAM_STARTING)) {
					if (camera != null) {
						camera.sendPlayRecordCtrl(cameraChannel, AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_PAUSE, 0, eventTime.toByteArray());
					}
				} else {
					if (camera != null) {
						camera.sendPlayRecordCtrl(cameraChannel, AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_START, 0, eventTime.toByteArray());
						camera.startListening(playChannel, listening);						
						camera.startShow(playChannel, false,NewMultiViewActivity.isCodecUnavailable, false);
						if (null != monitor) {
							monitor.enableDither(camera.mEnableDither);
							monitor.attachCamera(camera, playChannel);
							monitor.setMediaCodecListener(PlaybackActivity.this);
						}
					}
				}
				
			}
		}
	};

	/**
	 * Full-screen landscape with only the monitor and spinner; the portrait-only text fields are
	 * nulled so handlers that test them for null skip them.
	 */
	private void setupLandscapeLayout(boolean isSoftDecode) {

		// Keeps the screen on and full screen while playback is visible.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

		setContentView(R.layout.playback_landscape);
		getActionBar().hide();

		eventTypeText = null;
		eventTimeText = null;
		resolutionText = null;
		frameRateText = null;
		bitRateText = null;

		softMonitorLayout = (RelativeLayout) findViewById(R.id.layoutSoftMonitor);
		hardMonitorLayout = (RelativeLayout) findViewById(R.id.layoutHardMonitor);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);



		if (isSoftDecode) {
			softMonitorLayout.setVisibility(View.VISIBLE);
			hardMonitorLayout.setVisibility(View.GONE);
			monitor = (IMonitor) findViewById(R.id.softMonitor);
		} else {
			softMonitorLayout.setVisibility(View.GONE);
			hardMonitorLayout.setVisibility(View.VISIBLE);
			monitor = (IMonitor) findViewById(R.id.hardMonitor);
		}

		// Reattaches only when a channel exists, since onConfigurationChanged detached the
		// previous monitor and the layout brings a new one.
		if (playChannel >= 0) {
			monitor.enableDither(camera.mEnableDither);
			monitor.attachCamera(camera, playChannel);
			monitor.setMediaCodecListener(PlaybackActivity.this);
		}

	}

	/**
	 * Binds every portrait view and listener again, shows the event type and local time, picks the
	 * soft or hard monitor, and sets the play/pause icon from mediaState: pause while starting or
	 * started, play otherwise.
	 */
	private void setupPortraitLayout(boolean isSoftDecode) {

		// Same window flags as landscape, so the screen stays on in both orientations.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		ActionBar actionBar = getActionBar();
		actionBar.show();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.titlebar);
		TextView title = (TextView) findViewById(R.id.bar_text);
		title.setText(this.getText(R.string.dialog_Playback));
		setContentView(R.layout.playback_portrait);

		eventTypeText = (TextView) findViewById(R.id.txtEventType);
		eventTimeText = (TextView) findViewById(R.id.txtEventTime);
		resolutionText = (TextView) findViewById(R.id.txtResolution);
		frameRateText = (TextView) findViewById(R.id.txtFrameRate);
		bitRateText = (TextView) findViewById(R.id.txtBitRate);
		seekTimeText = (TextView) findViewById(R.id.text_seek);

		frameCountText = (TextView) findViewById(R.id.txtFrameCount);
		incompleteFrameCountText = (TextView) findViewById(R.id.txtIncompleteFrameCount);
		playPauseButton = (ImageButton) findViewById(R.id.btn_playpause);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);

		seekProgressLayout = (LinearLayout) findViewById(R.id.layout_seek_progress);
		progressLayout = (FrameLayout) findViewById(R.id.layout_progress);
		seekBar = (VideoSeekBar) findViewById(R.id.seek_progress);
		seekBar.setOnSeekBarChangeListener(seekBarListener);
		playPauseButton.setOnClickListener(playPauseClickListener);
		playPauseButton.setBackgroundResource(R.drawable.btn_pause);

		eventTypeText.setText(InitCamActivity.getEventTypeText(this, eventType, false));

		eventTimeText.setText(eventTime.getLocalTime());

		fullScreenButton = (ImageButton) findViewById(R.id.btn_FullScreen);
		fullScreenButton.setOnClickListener(fullScreenClickListener);
		
		fullScreenHardButton = (ImageButton) findViewById(R.id.btn_FullScreen_Hard);
		fullScreenHardButton.setOnClickListener(fullScreenClickListener);

		softMonitorLayout = (RelativeLayout) findViewById(R.id.layoutSoftMonitor);
		hardMonitorLayout = (RelativeLayout) findViewById(R.id.layoutHardMonitor);

		// 根据解码方式，找到对应的Monitor
		if (isSoftDecode) {
			Log.i("PlaybackActivity", "软解");
			softMonitorLayout.setVisibility(View.VISIBLE);
			hardMonitorLayout.setVisibility(View.GONE);
			monitor = (IMonitor) findViewById(R.id.softMonitor);
			
		} else {
			Log.i("PlaybackActivity", "硬解");
			softMonitorLayout.setVisibility(View.GONE);
			hardMonitorLayout.setVisibility(View.VISIBLE);
			monitor = (IMonitor) findViewById(R.id.hardMonitor);
		}
		// Unlike the landscape setup, this attaches whenever a camera matched, even while
		// playChannel is still -1.
		if (null != camera) {
			monitor.enableDither(camera.mEnableDither);
			monitor.attachCamera(camera, playChannel);			
		}
		monitor.setMediaCodecListener(PlaybackActivity.this);

		
		if ((mediaState == MediaState.STREAM_STARTING) || (mediaState == MediaState.STREAM_STARTED)) {
			playPauseButton.setBackgroundResource(R.drawable.btn_pause);
		} else {
			playPauseButton.setBackgroundResource(R.drawable.btn_video_play);
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (monitor != null) {
			monitor.deattachCamera();
		}

		int orientation = this.getResources().getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setupLandscapeLayout(NewMultiViewActivity.isCodecUnavailable);
		} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			setupPortraitLayout(NewMultiViewActivity.isCodecUnavailable);
		}

	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The portrait layout set here is replaced by whichever setup runs below.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.playback_portrait);

		Bundle bundle = getIntent().getExtras();
		// Without extras the strings become "", the ints -1 and the event fields null.
		devUuid = bundle != null ? bundle.getString("dev_uuid") : "";
		devUid = bundle != null ? bundle.getString("dev_uid") : "";

		String nickname = bundle != null ? bundle.getString("dev_nickname") : "";
		cameraChannel = bundle != null ? bundle.getInt("camera_channel") : -1;
		viewAccount = bundle != null ? bundle.getString("view_acc") : "";
		viewPassword = bundle != null ? bundle.getString("view_pwd") : "";
		eventType = bundle != null ? bundle.getInt("event_type") : -1;
		eventUuid = bundle != null ? bundle.getString("event_uuid") : null;
		eventTime = bundle != null ? new STimeDay(bundle.getByteArray("event_time2")) : null;
		if (eventTime != null) {

			// 取得时间
			String tmp = String.valueOf(eventTime.getTimeInMillis());
			// Dropping the last three digits of the millisecond value turns it into whole seconds;
			// e.g. 86400123 becomes "86400" and startTimestamp 86400.
			tmp = tmp.substring(0, tmp.length() - 3);
			startTimestamp = Long.valueOf(tmp);
		}

		// Uses the first device whose uuid matches ignoring case, registers all listeners before
		// connect, and stops looking; with no match camera stays null and no playback is
		// requested.
		for (CameraDevice dev : InitCamActivity.cameraList) {
			if (devUuid.equalsIgnoreCase(dev.getUuid())) {
				camera = dev;
				camera.registerIOTCListener(this);
				camera.SetCameraListener(this);
				camera.registerVideoDataListeners(videoDataListener);
				camera.connect();
				break;
			}
		}
		// Display rotation 0 or 180 selects portrait, 90 or 270 landscape.
		int rotation = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getOrientation();

		if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
			// 竖屏
			setupPortraitLayout(NewMultiViewActivity.isCodecUnavailable);
		} else {
			setupLandscapeLayout(NewMultiViewActivity.isCodecUnavailable);
		}

		if (camera != null) {
			// Starts playback right away, like a press of the play button: request sent, state
			// STARTING, 5 s timeout armed.
			camera.sendPlayRecordCtrl(cameraChannel, AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_START, 0, eventTime.toByteArray());
			camera.registerVideoDataListeners(videoDataListener);
			mediaState = MediaState.STREAM_STARTING;
			messageHandler.postDelayed(playTimeoutRunnable, 5000);
		}

		if (camera != null) {
			// The snapshot file goes in the app's files directory, named from the camera uid,
			// channel and event local time; onPause writes it.
			snapshotPath = this.getFilesDir().toString() + "/" + camera.getUid() + "_" + cameraChannel + "_" + eventTime.getLocalTime2() + ".png";
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		removeTimeoutRunnable();
        if (monitor != null) {
            monitor.deattachCamera();
        }
		if (camera != null) {
			DebugLog.info("PlaybackActivity", " ==== onDestroy ====");
			Log.d("jdoe", "unregisterIOTCListener");
			camera.unregisterIOTCListener(this);
			camera.SetCameraListener(null);
			camera.unregisterVideoDataListeners(videoDataListener);
			camera.sendPlayRecordCtrl(cameraChannel, AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_STOP, 0, eventTime.toByteArray());
			if (playChannel >= 0) {
				DebugLog.debug("PlaybackActivity", "==== quit stop====");
				camera.stop(playChannel);
				playChannel = -1;
			}
		}
	}

	/**
	 * Removes a pending start timeout from messageHandler.
	 */
	private void removeTimeoutRunnable() {
		if (playTimeoutRunnable != null) {
			DebugLog.debug("PlaybackActivity", "==== reMoveDelayRun ====");
			messageHandler.removeCallbacks(playTimeoutRunnable);
		}
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			int newOrientation = this.getResources().getConfiguration().orientation;
			if (newOrientation == Configuration.ORIENTATION_LANDSCAPE) {
				DebugLog.debug("PlaybackActivity", "==== onKeyDown SCREEN_ORIENTATION_SENSOR_PORTRAIT====");
				runOnUiThread(new Runnable() {
					public void run() {
                        PlaybackActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
					}
				});
				return false;
			} else if (newOrientation == Configuration.ORIENTATION_PORTRAIT) {
				DebugLog.debug("PlaybackActivity", "==== onKeyDown quit====");
				returnResult();
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (camera != null) {
			Log.i("PlaybackActivity", "截图-通道："+playChannel+"，路径：" + snapshotPath+", isRunSoft: "+NewMultiViewActivity.isCodecUnavailable);
			camera.setSnapshotByCurrentBitmap(this, playChannel, snapshotPath);

			if (mediaState == MediaState.STREAM_STARTED) {
				if (camera != null) {
					camera.sendPlayRecordCtrl(cameraChannel, AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_PAUSE, 0, eventTime.toByteArray());
					if (null != playPauseButton) {
						playPauseButton.setBackgroundResource(R.drawable.btn_pause);
					}
				}
				camera.stopListening(playChannel);

				camera.stopShow(playChannel);

                if (monitor != null) {
                    monitor.deattachCamera();
                }

			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();


	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void debugSessionInfo(Camera camera, int avChannel) {

	}

	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {
		if (this.camera == camera) {
			Bundle bdl = new Bundle();
			Message msg = messageHandler.obtainMessage();
			msg.what = resultCode;
			msg.setData(bdl);
			messageHandler.sendMessage(msg);
		}
	}

	/**
	 * Every camera callback ends up here as a Message; data is the IO control payload, or null for
	 * session and frame-statistics messages.
	 */
	private Handler	messageHandler	= new WeakHandler<>(new WeakHandler.MessageCallback() {
										@Override
										public void handleMessage(Message msg) {

											Bundle bundle = msg.getData();
											byte[] data = bundle.getByteArray("data");

											switch (msg.what) {
											// session states reporting a lost or failed connection
											case 3:
											case 4:
											case 5:
											case 6:
											case 8:
												if (showDisconnectToast) {
													showDisconnectToast = false;
													Toast.makeText(PlaybackActivity.this, PlaybackActivity.this.getString(R.string.connstus_disconnect), Toast.LENGTH_SHORT).show();
												}
												break;
											// Refreshes only the resolution from fields set by the
											// frame callbacks; in landscape the text view is null
											// and nothing is shown.
											case HANDLE_UPDATE_FRAME_COUNT_BPS:
												if (null != resolutionText) {
													resolutionText.setText(String.valueOf(videoWidth) + "x" + String.valueOf(videoHeight));
												}
												break;
											case 827://设置总时间

												// The first 4 bytes are the length in seconds and
												// the next 4 the size, both little-endian; e.g. 2C
												// 01 00 00 gives 300, so the bar's max is 300 and
												// the end time reads "00:05:00".
												if(data==null){
													return;
												}
												seekProgressLayout.setVisibility(View.VISIBLE);
												videoTotalTime = Packet.byteArrayToInt_Little(data, 0);
												videoSize = Packet.byteArrayToInt_Little(data, 4);
												Log.e("playbackActy", "videoTotalTime:"+videoTotalTime);
												Log.e("playbackActy", "videoSize:"+videoSize);
												Log.e("playbackActy", "videoTotalTime--:"+formatTime(videoTotalTime));	
												seekBar.setMax(videoTotalTime);
												seekTimeText.setText(formatTime(currentTime)+"/"+formatTime(videoTotalTime));
												break;
											case 829://设置SeekBar回调
												
												Log.e("playbackActy", "IOTYPE_USER_IPCAM_SET_RECORD_PROGRESS_RESP--data[0]:"+data[0]);
												// On a zero status the channel's IOTC, video and
												// audio buffers are cleared; any other status ends
												// the freeze on progress updates and shows a long
												// toast.
												if (data[0] == 0x00) {
													// 1.clear the buffer of iotc
													AVAPIs.avClientCleanBuf(playChannel);
													// 2.clear the video buffer
													AVAPIs.avClientCleanVideoBuf(playChannel);
													// 3.clear the buffer of dropped audio frames by AV library
													AVAPIs.avClientCleanAudioBuf(playChannel);
												
												} else {
													progressUpdatable = true;
													Toast.makeText(PlaybackActivity.this, "跳转失败", Toast.LENGTH_LONG).show();
												}
												break;											
											case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_RECORD_PLAYCONTROL_RESP:											
												
												// Command and result are each 4-byte little-endian
												// ints; the button is re-enabled for every command,
												// including ones the switch below ignores.
												int command = Packet.byteArrayToInt_Little(data, 0);
												int result = Packet.byteArrayToInt_Little(data, 4); 														
												
												Log.i("PlaybackActivity", "command = " + command + "----result = " + result+"------mMediaState = "+mediaState);
												
												if (null != playPauseButton) {
													playPauseButton.setEnabled(true);
												}
												
												switch(command){
												case AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_PAUSE:
													Log.i("PlaybackActivity", "AVIOCTRL_RECORD_PLAY_PAUSE");
													// The pause response flips between started and
													// paused, whichever is current.
													togglePlayPause();
													break;
												case AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_STOP:
													System.out.println("AVIOCTRL_RECORD_PLAY_STOP");
													// Release Resources
													if (playChannel >= 0 && camera!=null) {
														camera.stopListening(playChannel);
														camera.stopShow(playChannel);
														camera.stop(playChannel);                                            	
	                                                    if (monitor != null) {
	                                                        monitor.deattachCamera();
	                                                    }
	                                                }												
													// Restore 
													playChannel = -1;
													mediaState = MediaState.STREAM_STOPPED;
													if (null != playPauseButton) {
														playPauseButton.setBackgroundResource(R.drawable.btn_video_play);
													}
													break;
												case AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_START:
												
													Log.i("PlaybackActivity", "AVIOCTRL_RECORD_PLAY_START");
													// A start is acted on only while STARTING (a new
													// channel) or paused (resume). A result outside 0 to
													// 64 shows the failure toast and leaves STARTING
													// with no channel, which the 5 s timeout later turns
													// into STOPPED.
													if(mediaState == MediaState.STREAM_STARTING){
												
														if(result >= 0 && result <= 64){
															playChannel = result;
															mediaState = MediaState.STREAM_STARTED;
															
															if (camera != null) {
																camera.start(playChannel, viewAccount, viewPassword);
																camera.startListening(playChannel, listening);
                                                                camera.startShow(playChannel, false, NewMultiViewActivity.isCodecUnavailable, false);
																monitor.enableDither(camera.mEnableDither);
																monitor.attachCamera(camera, playChannel);
																monitor.setMediaCodecListener(PlaybackActivity.this);
																
																// ask for the playback information (total time and size)
																camera.sendIOCtrl(cameraChannel, 826, HeaderBuilder.build(cameraChannel, eventTime.toByteArray()));																															
															}
															if (null != playPauseButton) {
																playPauseButton.setBackgroundResource(R.drawable.btn_pause);
															}
														}else{
															Toast.makeText(PlaybackActivity.this, PlaybackActivity.this.getText(R.string.tips_play_record_failed), Toast.LENGTH_SHORT).show();
														}														
													}else if(mediaState == MediaState.STREAM_LISTENED){
														togglePlayPause();
													}												
													break;
												case AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_END:
													// Stops and detaches the channel, sends a stop
													// request whose response later only sets STOPPED
													// because playChannel is already -1, zeroes the rate
													// texts and marks the stream ENDED.
													System.out.println("AVIOCTRL_RECORD_PLAY_END = " + playChannel);
													// Release Resources
													if (playChannel >= 0 && camera!=null) {
														camera.stop(playChannel);
														if(monitor!=null){
															monitor.deattachCamera();
														}												
														camera.sendPlayRecordCtrl(cameraChannel,AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_STOP, 0, eventTime.toByteArray());
												        
													}
													Toast.makeText(PlaybackActivity.this, PlaybackActivity.this.getText(R.string.tips_play_record_end), Toast.LENGTH_LONG).show();
													if (null != frameRateText) {
														frameRateText.setText("" + 0);
													}
													if (null != bitRateText) {
														bitRateText.setText("" + 0 + "kb");
													}														
												
													// Restore
													playChannel = -1;													
													mediaState = MediaState.STREAM_ENDED;
													if (null != playPauseButton) {
														playPauseButton.setBackgroundResource(R.drawable.btn_video_play);
													}
													break;
												
												
												}											
											
												break;
											}
											
										}
									});

	@Override
	public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
		if (this.camera == camera) {
			Bundle bdl = new Bundle();
			bdl.putInt("sessionChannel", avChannel);

			bdl.putByteArray("data", data);
			Message msg = new Message();
			msg.what = avIOCtrlMsgType;
			msg.setData(bdl);
			messageHandler.sendMessage(msg);

		}
	}

	@Override
	public void debugIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, int dataSize, byte[] data) {

	}

	/**
	 * Needs a channel and a camera. Flips STARTED and LISTENED with the matching icon, then a
	 * paused stream stops listening and detaches while any other state resumes listening and
	 * reattaches; a state outside the two also takes the resume path without changing mediaState.
	 */
	private void togglePlayPause() {
		if (playChannel >= 0 && camera!=null) {
			
			switch (mediaState) {
			
			case MediaState.STREAM_STARTED:
				mediaState = MediaState.STREAM_LISTENED;
				if (null != playPauseButton) {
					playPauseButton.setBackgroundResource(R.drawable.btn_video_play);
				}
				break;
			case MediaState.STREAM_LISTENED:
				mediaState = MediaState.STREAM_STARTED;
				if (null != playPauseButton) {
					playPauseButton.setBackgroundResource(R.drawable.btn_pause);
				}
				break;				
			}
			if (monitor != null) {
				if (MediaState.STREAM_LISTENED == mediaState) {
					camera.stopListening(playChannel);
                    monitor.deattachCamera();
                } else {
					camera.startListening(playChannel, true);
					monitor.enableDither(camera.mEnableDither);
					monitor.attachCamera(camera, playChannel);
				}
			}
		}
	}

	@Override
	public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {

		if (this.camera == camera && avChannel == playChannel) {
			Bundle bdl = new Bundle();
			bdl.putInt("sessionChannel", avChannel);

			bdl.putInt("videoFPS", frameRate);
			bdl.putLong("videoBPS", bitRate);
			bdl.putInt("frameCount", frameCount);
			bdl.putInt("inCompleteFrameCount", incompleteFrameCount);

			Message msg = messageHandler.obtainMessage();
			msg.what = HANDLE_UPDATE_FRAME_COUNT_BPS;
			msg.setData(bdl);
			messageHandler.sendMessage(msg);
		}
	}

	@Override
	public void receiveFrameData(Camera camera, int avChannel, int width, int height, boolean isIFrame) {
		DebugLog.debug("PlaybackActivity", "avChannel=" + avChannel + "------mPlay=" + playChannel + ", videoWidth = " + width + ", videoHeight = " + height);
		if (this.camera == camera && avChannel == playChannel) {
			this.videoWidth = width;
			this.videoHeight = height;
		}
	}
	
	@Override
	public void receiveFrameDataForMediaCodec(Camera camera, int avChannel, byte[] buf, int length, int frameNumber, byte[] frameInfo, boolean isIFrame, int codecId) {
		DebugLog.debug("PlaybackActivity", "mVideoWidth = " + ((NewMediaCodecMonitor) monitor).getVideoWidth() + ", mVideoHeight = " + ((NewMediaCodecMonitor) monitor).getVideoHeight());
		// Reads the size from the monitor only when its class is exactly NewMediaCodecMonitor;
		// subclasses don't match equals.
		if(monitor != null){
			if(monitor.getClass().equals(NewMediaCodecMonitor.class)){
				videoWidth = ((NewMediaCodecMonitor)monitor).getVideoWidth();
				videoHeight = ((NewMediaCodecMonitor)monitor).getVideoHeight();
			}
		}
	}
	@Override
	public void receiveJsonIOCtrlData(Camera camera, int avChannel, String request, String[] response, int timeoutSec, int result) {
		
	}

    @Override
    public void zoomSurface(final float scale) {
    }	

	@Override
	public void OnSnapshotComplete() {
	}

	@Override
	public void retStartChannel(Camera camera, int avChannel, int resultCode) {
	}

	@Override
	public void retStartListen(Camera camera, int avChannel, Boolean isDecoding) {
	}

	/**
	 * PROGRESS_SET and PROGRESS_SEEKTO go to progressHandler; HANDLE_UPDATE_FRAME_COUNT_BPS goes
	 * to messageHandler and must not equal any IO type or session code handled there.
	 */
	private static final int	HANDLE_UPDATE_FRAME_COUNT_BPS	= 99;
	private static final int	PROGRESS_SET					= 102;
	private static final int	PROGRESS_SEEKTO					= 101;

	
	/**
	 * Each video frame's timestamp becomes a PROGRESS_SET message; the channel isn't checked here.
	 */
	private IRegisterVideoDataListener videoDataListener = new IRegisterVideoDataListener(){

		@Override
		public void onReceiveVideoData(Camera camera, int avChannel, byte[] frame, byte[] decodedFrame, long timestamp, boolean isIFrame) {
			Log.e("playbackActy", "onTimestamp----"+"timestamp:"+timestamp);

			Message localMessage = Message.obtain();
			localMessage.what = PROGRESS_SET;
			localMessage.obj = timestamp;
			progressHandler.sendMessage(localMessage);			
			
		}

		@Override
		public void onRecvAudioData(Camera camera, int avChannel,
				int frameNumber, long timestamp, byte[] data) {
			
		}

		@Override
		public void onRecvVideoFrame(Camera camera, int avChannel,
				int size, long timestamp, boolean isIFrame, byte[] frame) {
			
		}		
	};
	
	/**
	 * Ends the freeze on progress updates; posted on messageHandler 10 s after each seek request
	 * and removed once playback reaches the target.
	 */
	private Runnable progressRunnable = new Runnable(){
		@Override
		public void run() {
			progressUpdatable = true;
		}
	};
	
	private Handler	progressHandler	= new WeakHandler<>(new WeakHandler.MessageCallback() {
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what){
		
				case PROGRESS_SEEKTO:
					// The seek request carries the channel, event time and target second; the 10 s
					// fallback restarts with each seek so only the last one counts.
					if(camera==null){
						return;
					}
					Log.e("playbackActy", "PROGRESS_SEEKTO----"+"progressTime--msg.arg1:"+msg.arg1);
					Log.e("playbackActy", "PROGRESS_SEEKTO----"+"makeTimeString.msg.arg1:"+formatTime(msg.arg1));
					
					// seek the recording to the chosen second
					camera.sendIOCtrl(cameraChannel, 828, SessionHeader.build(cameraChannel, eventTime.toByteArray(), msg.arg1));
					
					messageHandler.removeCallbacks(progressRunnable);
					messageHandler.postDelayed(progressRunnable, 10 * 1000);
					
					break;
				
				case PROGRESS_SET:
					// Timestamps are ignored while dragging or when earlier than the event start,
					// which also keeps currentTime from going negative.
					if(seeking){
						return;
					}
					long timestamp = (Long)msg.obj;
					if(timestamp < startTimestamp ){
						return;
					}
					
				
					// Timestamp and startTimestamp must share a unit (seconds); e.g. start 86400
					// and timestamp 86530 give 130, shown as "00:02:10".
					currentTime = (int)(timestamp - startTimestamp);
					Log.e("playbackActy", "PROGRESS_SET----makeTimeString:"+formatTime(currentTime));

					if(!progressUpdatable){
						
						// While frozen, a position strictly within 20 s of seekTarget ends the
						// freeze; e.g. target 300: 285 unfreezes and updates, 270 holds the bar at
						// 300 and leaves the time text as it was.
						if(currentTime > seekTarget-20 && currentTime < seekTarget+20){
							messageHandler.removeCallbacks(progressRunnable);
							progressUpdatable = true;
						}else{
							seekBar.setProgress(seekTarget);
							return;
						}
					}					
					seekTimeText.setText(formatTime(currentTime)+"/"+formatTime(videoTotalTime));
					seekBar.setProgress(currentTime);
					break;
					
				default:
					break;
					
				}
			}			
	});
}
