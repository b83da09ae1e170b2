package com.tutk.kalay;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import com.clarecontrols.clarevisionplustutk.R;
import com.tutk.IOTC.VideoMonitor;
import com.tutk.kalay.adapter.ChannelAdapter.OnChannelSelectListener;
import com.tutk.kalay.camera.CameraDevice;
import com.tutk.kalay.network.OtaApi;
import com.tutk.kalay.util.AnimationHelper;
import com.tutk.kalay.util.CloudApi;
import com.tutk.kalay.util.StoragePathUtils;
import com.tutk.kalay.util.TaskExecutor;
import com.tutk.kalay.view.ConfirmDialog;
import com.tutk.utils.LogUtils;

import okhttp3.Response;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ScheduledFuture;

import org.json.JSONException;
import org.json.JSONObject;

public class DvrLiveViewNewActivity extends Activity
		implements OnChannelSelectListener {

	private static final String TAG = DvrLiveViewNewActivity.class.getSimpleName();

	private ImageButton soundButton = null;
	private ImageButton qvgaButton = null;
	private ImageButton snapshotButton = null;
	private ImageButton recordButton = null;
	private ImageButton fullscreenButton = null;
	private ImageButton portraitSoundButton = null;
	private ImageButton portraitQvgaButton = null;
	private ImageButton landRecordButton = null;
	private ImageButton landscapeSnapshotButton = null;

	private Button connectionStatusButton = null;
	private TextView channelNameLabel = null;
	private TextView bitrateLabel = null;
	private ProgressBar loadingProgress = null;
	private RelativeLayout bottomLayout = null;
	private RelativeLayout loadingLayout = null;
	private AnimationDrawable loadingAnimation = null;
	private RelativeLayout bottomBar = null;
	private LinearLayout contentPanel = null;
	private LinearLayout channelPanelB = null;
	private LiveStartThread liveStartThread;
	private CameraDevice camera = null;
	private DeviceInfo deviceInfo = null;
	private ArrayList<ChannelInfo> channelList = new ArrayList<>();
	private VideoMonitor videoMonitor = null;
	private int channelIndex = 0;
	private int frameSize = 0;
	private boolean autoPlay = false;
	private boolean callOn = false;
	private boolean autoStopEnabled = false;
	private boolean qvgaOn = false;
	private Handler handler = null;
	private String connStatus = "";
	private boolean hasAuthKey;
	private String authKey;
	private String deviceUid2;
	private String channelName;
	private String channelName2;
	private String eventType2;
	private String devicePassword = null;
	private boolean firstShowUpgradeDialog = true;
	private int maxProgress = 100;
	private Timer hideToolbarTimer = null;
	private Timer countdownTimer = null;
	private int countdown = 180;

	private TaskExecutor delayedRunner;

	/**
	 * Static, so the flag is shared by every instance of this activity.
	 */
	private static boolean isConnected;

	private Runnable iframeTimeoutRunnable = new Runnable() {
		@Override
		public void run() {
			DebugLog.log(TAG, "==== delayRunIframe Run ====");
			Toast.makeText(DvrLiveViewNewActivity.this, getText(R.string.txtTimeout).toString(), Toast.LENGTH_SHORT).show();
			handleBackKey(1);
		}
	};

	/**
	 * 30 * 60 * 1000 = 1,800,000 ms.
	 */
	private static final int WATCH_TIMEOUT_MS = 30 * 60 * 1000;
	private Runnable watchTimeoutRunnable = new Runnable() {
		@Override
		public void run() {
			DebugLog.log(TAG, "==== delayRun30Min Run ====");
			final ConfirmDialog dialog =
					new ConfirmDialog(DvrLiveViewNewActivity.this, getString(R.string.txtliveview)
							, getString(R.string.btnNo)
							, getString(R.string.btnYes));
			dialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
				@Override
				public void onConfirm() {
					dialog.dismiss();
					if (camera != null) {
						runOnUiThread(new Runnable() {
							public void run() {
								camera.TK_startShow(channelIndex, true, NewMultiViewActivity.isCodecUnavailable, false);
								videoMonitor.TK_attachCamera(camera, channelIndex);
							}
						});
					}

					// Re-arms the watch limit so each confirmation grants another 30 minutes.
					handler.postDelayed(watchTimeoutRunnable, WATCH_TIMEOUT_MS); //如果观看30分钟则断开
				}

				@Override
				public void cancel() {
					dialog.dismiss();
					handleBackKey(0);
				}
			});

			// The stream is stopped before asking, so it stays stopped whether or not the dialog
			// appears.
			if (camera != null) {
				if (videoMonitor != null) {
					videoMonitor.TK_deattachCamera();
				}

				camera.TK_stopShow(channelIndex);
			}

			// The prompt appears only when connStatus equals the connected text. Otherwise the
			// video stays stopped with no dialog and no re-armed timer.
			if (getText(R.string.connstus_connected).toString().equals(connStatus)) {
				dialog.show();
			} else {
				Log.i(TAG, "---不在线，不提示超时观看---");
			}

		}
	};

	private Runnable hideStatusRunnable = new Runnable() {
		public void run() {
			DebugLog.log(TAG, "==== delayRun Run ====");
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					channelNameLabel.setVisibility(View.GONE);
				}

			});

		}
	};

	/**
	 * Touches views directly, so it must run on the UI thread.
	 */
	private Runnable startListenRunnable = new Runnable() {
		public void run() {
			DebugLog.log(TAG, "==== delayRunStartListen Run ====");
			autoPlay = false;
			camera.TK_stopSoundToPhone(channelIndex);
			if (orientation == Orientation.PORTRAIT) {
				soundButton.setBackgroundResource(R.drawable.btn_tb_sound_switch);
			} else {
				soundButton.setBackgroundResource(R.drawable.btn_land_sound_switch);
			}

			soundButton.setEnabled(true);

			loadingProgress.setVisibility(View.GONE);
			channelNameLabel.setText(getText(R.string.txt_no_audio));
			channelNameLabel.setVisibility(View.VISIBLE);
			cancelDelayRun();
			handler.postDelayed(hideStatusRunnable, 2000);
		}
	};

	/**
	 * Does nothing if QVGA is already off.
	 */
	private Runnable hideQvgaRunnable = new Runnable() {
		@Override
		public void run() {
			DebugLog.log(TAG, "==== delayRunQVGA Run ====");
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (qvgaOn) {
						contentPanel.setVisibility(View.GONE);
						qvgaButton.setBackgroundResource(R.drawable.btn_qvga_switch);
						qvgaOn = false;
					}
				}
			});
		}
	};

	private Runnable connectRunnable = new Runnable() {
		public void run() {
			Log.i(TAG, "==== delayRunConnect Run ====" + "mSelectedChannel = " + channelIndex);
			// The four-argument connect is used only when hasAuthKey is set.
			if (hasAuthKey) {
				camera.TK_connect(deviceUid2, deviceInfo.viewAccount, deviceInfo.viewPassword, authKey);
			} else {
				camera.TK_connect(deviceUid2, deviceInfo.viewAccount, deviceInfo.viewPassword);
			}

		}
	};

	private ScheduledFuture scheduledFuture = null;

	/**
	 * Cancels and nulls both timers so the next startCountdown creates a fresh Timer. Only the
	 * toast goes through runOnUiThread.
	 */
	private Runnable liveTimeoutRunnable = new Runnable() {
		public void run() {
			loadingLayout.setVisibility(View.GONE);
			AnimationHelper.stopAnimation(loadingAnimation);

			if (countdownTimer != null) {
				countdownTimer.cancel();
				countdownTimer = null;
			}

			if (hideToolbarTimer != null) {
				hideToolbarTimer.cancel();
				hideToolbarTimer = null;
			}

			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(DvrLiveViewNewActivity.this, getString(R.string.txtTimeout), Toast.LENGTH_SHORT).show();
				}
			});

		}
	};

	// Ticks once per second; during the last 20 seconds it retries the connection every other tick.
	private void startCountdown() {
		TimerTask countdownTask = new TimerTask() {

			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						countdown--;
						// Clamping keeps countdown at 0 if a tick queued through runOnUiThread
						// lands after the task was cancelled.
						if (countdown <= 0) {
							countdown = 0;
						}

						if (countdown == 0) {
							handler.postDelayed(liveTimeoutRunnable, 0);

							// This cancel() resolves to the enclosing TimerTask, so only this task
							// stops. countdownTimer itself is cancelled and nulled by
							// liveTimeoutRunnable.
							cancel();//停止定时器

							// Disconnect at zero only when no retry succeeded.
							if (!isConnected && camera != null) {
								camera.TK_disconnect();
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										resetViewsOnDisconnect();

										connStatus = getText(R.string.connstus_disconnect).toString();
										if (connectionStatusButton != null) {
											connectionStatusButton.setText(connStatus);
											connectionStatusButton.setBackgroundResource(R.drawable.btn_corners_wrongpw);
										}
										updateLiveBackground(connStatus);
									}
								});
							}

						} else {
							if (countdown <= 20) {
								// Retries only on even ticks, so 20, 18, ... 2: ten attempts at
								// most. Once isConnected is true, the next tick clears the flag,
								// stops this task and disconnects.
								if (countdown % 2 == 0 && !isConnected) {
									if (camera != null) {
										LogUtils.I(TAG, "尝试与设备连线，mCount = " + countdown);
										camera.TK_connect(deviceInfo.uid, deviceInfo.viewAccount, deviceInfo.viewPassword);
										camera.TK_start(0, 0);
									}
								} else if (isConnected) {
									isConnected = false;
									cancel();//停止定时器

									disconnectCamera();
								}
							}
						}

					}
				});

				LogUtils.E(TAG, "倒计时任务, mCount = " + countdown);
			}
		};

		// Both branches schedule at delay 0 with a 1000 ms period. Countdown is not reset here, so
		// every task scheduled on the timer decrements the same counter.
		if (countdownTimer == null) {
			countdownTimer = new Timer();
			countdownTimer.scheduleAtFixedRate(countdownTask, 0, 1000);
		} else {
			countdownTimer.scheduleAtFixedRate(countdownTask, 0, 1000);
		}
	}

	private void stopRecording() {
		// Does nothing when no recording is active.
		if (autoStopEnabled) {
			recordButton.setBackgroundResource(R.drawable.btn_recording_switch_start);
			fullscreenButton.setEnabled(true);
			landscapeSnapshotButton.setEnabled(true);

			landRecordButton.setBackgroundResource(R.drawable.btn_land_recording_switch_start);
			portraitQvgaButton.setEnabled(true);
			qvgaButton.setEnabled(true);

			loadingProgress.setVisibility(View.GONE);
			channelPanelB.setVisibility(View.GONE);
			// The recorder is stopped off the UI thread. The album save happens only when
			// TK_stopRecording returns true, and any exception is printed and swallowed.
			delayedRunner.submit(new Runnable() {
				@Override
				public void run() {
					try {
						if (camera.TK_stopRecording(channelIndex)) {
							StoragePathUtils.saveVideoToAlbum(deviceUid2, devicePassword);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			if (liveStartThread != null) {
				liveStartThread.stopTimer();
			}

			autoStopEnabled = false;
			channelNameLabel.setText(getText(R.string.live_record_end));
			channelNameLabel.setVisibility(View.VISIBLE);
			cancelDelayRun();
			handler.postDelayed(hideStatusRunnable, 2000);
		}
	}

	private void resetQvgaState() {
		loadingProgress.setVisibility(View.GONE);
		channelNameLabel.setVisibility(View.GONE);

		portraitQvgaButton.setBackgroundResource(R.drawable.btn_qvga_switch);
		qvgaButton.setBackgroundResource(R.drawable.btn_land_qvga_switch);
		qvgaOn = false;
		contentPanel.setVisibility(View.GONE);
	}

	/**
	 * Adding 0.5 rounds to the nearest pixel, e.g. 10 dp at density 2.75 gives 27.5 + 0.5 → 28.
	 */
	private int dpToPx(Context context, float dp) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dp * scale + 0.5f);
	}

	private void initAudioFormat() {
		if (deviceInfo.audioFormat != camera.TK_getAudioInputCodecId(channelIndex)) {
			DebugLog.log(TAG, "==== initAudioFormat ====  myCamera.getAudioInputCodecId = "
					+ camera.TK_getAudioInputCodecId(channelIndex)
					+ " AudioFormat = " + deviceInfo.audioFormat);
			final int codecId = camera.TK_getAudioInputCodecId(channelIndex);
			// Negative codec ids are ignored, leaving the current setting.
			if (codecId >= 0) {
				camera.TK_setAudioInputCodecId(channelIndex, codecId);
			}
		}
	}

	private void handleEventIntent(Intent intent) {
		Bundle data = intent.getExtras();
		DebugLog.log("alexTPNS", "eventToLive");
		if (data == null) {
			return;
		}

		initArguments(data);
	}

	private long getAvailableStorageMb() {
		long showMB = -1;
		// getBlockSizeLong needs API 18, so -1 means unknown. E.g. 262144 free blocks of 4096
		// bytes → 1024 MB.
		if (android.os.Build.VERSION.SDK_INT >= 18) {
			File pathFile = Environment.getExternalStorageDirectory();
			android.os.StatFs statfs = new android.os.StatFs(pathFile.getPath());
			long blocSize = statfs.getBlockSizeLong();
			long blockCount = statfs.getAvailableBlocksLong();
			showMB = (blockCount * blocSize) / 1024 / 1024;
		}
		return showMB;
	}

	private void disconnectCamera() {
		if (camera != null) {
			camera.TK_disconnect();
		}
	}

	private String authToken, devicePassword2 = "", deviceUid3 = "";
	private int deviceChannel = 0;

	private void fetchOtaInfo(String vendor, String uuid, String version, boolean isCN) {
		LogUtils.I(TAG, "getOTAInformation   company:" + vendor + ", deviceName = " + uuid + " , model:" + version + "  , isCN:" + isCN);
		CloudApi.getOtaInformation(this, vendor, uuid, version, isCN, new OtaApi.OtaCallback() {
			@Override
			public void onFailure(IOException e) {
				LogUtils.E(TAG, "从服务器获取OTA信息失败");
			}

			@Override
			public void onResponse(Response response) throws IOException {
				String body = null;
				int code = response.code();
				if (response.body() != null) {
					body = response.body().string();
				}

				Log.i(TAG, "getOTA result " + body + ", code = " + code);
				// Only a non-empty body with code 200 is parsed. Any other result leaves the OTA
				// fields untouched.
				if (!TextUtils.isEmpty(body) && code == 200) {
					String produce = "productmodel";
					String description = "description";
					String ios_version = "ios_version";
					String android_version = "android_version";
					String version = "version";
					String file_checksum = "file_checksum";
					String file_size = "file_size";
					String summary = "summary";
					String url = "url";

					try {
						JSONObject jObject = new JSONObject(body);
						JSONObject productObject = jObject.optJSONObject(produce);
						String description2 = productObject.optString(description);
						String ios_version2 = productObject.optString(ios_version);
						String android_version2 = productObject.optString(android_version);
						// JSON "version" goes to authToken, "file_checksum" to devicePassword2,
						// "file_size" to deviceChannel and "url" to deviceUid3. Other code reads
						// these fields under those names.
						authToken = productObject.optString(version);
						devicePassword2 = productObject.optString(file_checksum);
						String summary2 = productObject.optString(summary);
						deviceChannel = productObject.optInt(file_size);
						deviceUid3 = productObject.optString(url);

						LogUtils.I(TAG, "version = " + authToken + ", file_checksum = " + devicePassword2 + ", file_size = " + deviceChannel + ", summary = " + summary2 + ", url = " + deviceUid3);
						LogUtils.I(TAG, "getNumbers = " + extractVersionNumber(authToken));
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// compareVersion is posted to the UI thread and skipped when no version was
					// read.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (!TextUtils.isEmpty(authToken)) {
								compareVersion();
							}
						}
					});
				}
			}
		});
	}

	/**
	 * Returns true only when the permission is already granted. Otherwise it starts an
	 * asynchronous request and returns false even if the user grants it afterwards. context must
	 * be an Activity.
	 */
	public static boolean requestPermission(Context context, String permission, int requestCode) {
		if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
			return true;
		} else {
			ActivityCompat.requestPermissions((Activity) context, new String[]{permission}, requestCode);
		}
		return false;
	}

	/**
	 * 0 is P2P, 1 relay, 2 LAN. Any other value maps to the "none" text.
	 */
	private String getConnectModeName(int connMode) {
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

	enum Orientation {
		PORTRAIT, LANDSCAPE_ROW_MAJOR, LANDSCAPE_COL_MAJOR
	}

	private Orientation orientation = Orientation.PORTRAIT;

	private boolean checkStoragePermission(Activity activity) {
		boolean isPermission = true;
		// Below Android 6.0 the permission is granted at install, so this returns true without
		// asking.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//6.0才用动态权限
			isPermission = requestPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, 100);
			Log.e(TAG, "[getStoragePermissions]-申请存储权限：" + isPermission);
		}

		return isPermission;
	}

	/**
	 * Stops at the first zero byte or at the array end. Each byte is sign-extended to char, so
	 * only ASCII bytes map to themselves.
	 */
	private static String bytesToString(byte[] bytes) {
		StringBuilder string = new StringBuilder();
		for (int ii = 0; ii < bytes.length && bytes[ii] != 0x00; ++ii)
			string.append((char) bytes[ii]);
		return string.toString();
	}
}
