package com.tutk.kalay;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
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
import com.tutk.IOTC.CameraListener;
import com.tutk.IOTC.MediaCodecListener;
import com.tutk.IOTC.MonitorClickListener;
import com.tutk.kalay.camera.CameraDevice;
import com.tutk.kalay.dewarp.DewarpView;
import com.tutk.kalay.util.TaskExecutor;
import com.tutk.kalay.util.WeakHandler;
import com.tutk.kalay.view.ConfirmDialog;
import com.tutk.module.kidewarp.KIDewarp;
import com.tutk.utils.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

/**
 * Live view for one fisheye camera. It finds the camera and its DeviceInfo from intent extras,
 * reconnects when needed, and drives the snapshot, recording, sound, QVGA and dewarp controls with
 * delayed tasks posted on uiHandler.
 */
public class FisheyeLiveViewActivity extends Activity implements 
        MediaCodecListener, 
        MonitorClickListener,
		CameraListener,
		ConfirmDialog.ConfirmDialogListener,
		ActivityCallbacks {
	private CameraDevice camera = null;
	private DeviceInfo deviceInfo = null;
	private Context appContext;
	private String deviceUid;
	private String deviceUid2;
	private String deviceUid3;
	private String authKeyValue;
	private String connectionStatus = "";
	private String eventType = "";
	private int channel = 0;
	private int frameRate = 0;
	private long bitrate = 0L;
	private int connectionStep = 0;
	private boolean authKeyEnabled;
	private boolean recording = false;
	private boolean controlsLocked;
	private boolean controlsEnabled = false;
	private boolean iframeRequested = false;
	private boolean cancelled = false; // whether password verification is skipped
	private boolean channelReady = false;
	private boolean dewarpEnabled = false;
	private Handler uiHandler = null;
	private Handler recordHandler = null;
	private int videoWidth;  // 要显示的视频宽度
	private int videoHeight; // 要显示的视频高度

	private boolean autoHideEnabled = true; // initial set permission
	private boolean soundOn = false;
	private boolean talkingToDevice = false;

	private ImageButton snapshotButton;
	private ImageButton recordButton;
	private ImageButton soundButton;
	private ImageButton qvgaButton;
	private ImageButton dewarpButton;
	private ImageView imageView;
 	private TextView statusText;
	private TextView recordingTip;
	private ProgressBar progressBar;
	private TextView audioFpsText;
	private TimerThread recordThread;
    private LinearLayout controlBar;
	private LinearLayout controlBar2;
	private LinearLayout bottomBar;
	private RelativeLayout bottomLayout;
	private RelativeLayout bottomLayout2;
	private ProgressBar loadingBar;
	private RelativeLayout dialogLayout;
	private DewarpView dewarpView = null;
	private TaskExecutor playbackController;
    private Orientation currentOrientation = Orientation.PORTRAIT;

	// Runnable task: Hide the status tip
	private Runnable hideStatusTask = new Runnable() {
		@Override
		public void run() {
			DebugLog.debug("FisheyeLiveViewActivity", "==== delayRun Run ====");
			// The view change goes through runOnUiThread, so this task may be posted on any
			// handler.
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
		@Override
		public void run() {
			DebugLog.debug("FisheyeLiveViewActivity", "==== delayRunDlg Run ====");
			// Controls are unlocked before the dialog hides, and the timeout message is shown
			// after.
			controlsLocked = false;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressBar.setVisibility(View.GONE);
					dialogLayout.setVisibility(View.GONE);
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
                    // Acts only while the QVGA bar is marked ready, and clears the mark, so a late
                    // run after resetQvgaUi does nothing.
                    if (channelReady) {
                        controlBar.setVisibility(View.GONE);
                        qvgaButton.setBackgroundResource(R.drawable.btn_qvga_switch);
                        channelReady = false;
                    }
                }
            });
		}
	};

	// Runnable task: Stop listening and show the no-audio tip
	private Runnable startListenTask = new Runnable() {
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
			loadingBar.setVisibility(View.GONE);
			recordingTip.setText(getText(R.string.txt_no_audio));
			recordingTip.setVisibility(View.VISIBLE);
			// A pending hide is cancelled first so the new tip stays for the full 2000 ms.
			removeHideStatusCallback();
			uiHandler.postDelayed(hideStatusTask, 2000L);
		}
	};

	// Runnable task: I-frame timeout, leave live view
	private Runnable iframeTimeoutTask = new Runnable() {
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
		@Override
		public void run() {
			DebugLog.debug("FisheyeLiveViewActivity", "==== delayRun30Min Run ====");
			// Streaming stops while the dialog is up. Yes restarts it and rearms this task for
			// another 30 × 60 × 1000 = 1,800,000 ms, while No leaves live view.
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
					uiHandler.postDelayed(thirtyMinTask, 30 * 60 * 1000L);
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

	private void endRecording() {
		// A no-op unless recording. The stop call runs on playbackController, and its exceptions
		// are only printed.
		if (recording) {
			if (currentOrientation == Orientation.PORTRAIT) {
				recordButton.setBackgroundResource(R.drawable.btn_recording_switch_start);
			} else {
				recordButton.setBackgroundResource(R.drawable.btn_land_recording_switch_start);
			}
			loadingBar.setVisibility(View.GONE);
			snapshotButton.setEnabled(true);
			qvgaButton.setEnabled(true);
            controlBar2.setVisibility(View.GONE);
			playbackController.submit(new Runnable() {
				@Override
				public void run() {
					try {
						camera.TK_stopRecording(channel);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});
			if (recordThread != null) {
				recordThread.requestStop();
			}
			recording = false;
			recordingTip.setText(getText(R.string.live_record_end));
			recordingTip.setVisibility(View.VISIBLE);
			// Cancel first, as above, so the end-of-recording tip gets its full 2000 ms.
			removeHideStatusCallback();
			uiHandler.postDelayed(hideStatusTask, 2000L);
		}
	}

	private void resetQvgaUi() {
        // Both orientations reset the same views; only the QVGA drawable differs.
        if (currentOrientation == Orientation.PORTRAIT) {
            loadingBar.setVisibility(View.GONE);
            controlBar.setVisibility(View.GONE);
            recordingTip.setVisibility(View.GONE);
            qvgaButton.setBackgroundResource(R.drawable.btn_qvga_switch);
            channelReady = false;
        } else {
            loadingBar.setVisibility(View.GONE);
            controlBar.setVisibility(View.GONE);
            recordingTip.setVisibility(View.GONE);
            qvgaButton.setBackgroundResource(R.drawable.btn_land_qvga_switch);
            channelReady = false;
        }
	}

	// Start live view from the intent extras, if any
	private void handleEventIntent(Intent fcm) {
		Bundle b = fcm.getExtras();
		DebugLog.debug("devTPNS", "eventToLive");
		// Without extras nothing is set up, so camera, deviceInfo and the handlers stay null.
		if (b == null) return;
		loadIntentExtras(b);
	}

	// 当前系统可用存储空间
	private long getAvailableStorageMb() {
		long freeSpaceMb = -1;
		// Returns -1 below API 18. Example: 1,000,000 free blocks of 4096 bytes give 4,096,000,000
		// bytes, floored to 3906 MB.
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
		// Calendar.MONTH is zero-based, hence the +1. Each field below is zero-padded to two
		// digits, giving yyyyMMdd_HHmmss.png, so two snapshots in the same second get the same
		// name.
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
		sb.append('.');
		sb.append("png");
		return sb.toString();
	}

	private static String buildMp4FileName() {
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		// Same yyyyMMdd_HHmmss pattern as the PNG name, with the .mp4 extension.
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
		// Returns false while a request is pending; the user's answer arrives later through the
		// activity's permission result callback.
		if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
			return true;
		} else {
			// The context must be an Activity, or this cast throws ClassCastException.
			ActivityCompat.requestPermissions((Activity) context, new String[]{permission}, code);
			return false;
		}
	}

	// Show mode name
	private String getConnModeText(int connMode) {
		// 0 is P2P, 1 relay and 2 LAN. Any other value, negatives included, shows none.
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
		// Runtime permissions start at Android 6. Earlier versions grant them at install, so true
		// is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			boolean boo = checkAndRequestPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, 100);
			Log.e("FisheyeLiveViewActivity", "[getStoragePermissions]-申请存储权限：" + boo);
			return boo;
		}
		return true;
	}

	private void initAudioFormat() {
		if (deviceInfo.audioFormat != camera.TK_getAudioInputCodecId(channel)) {
			DebugLog.debug("FisheyeLiveViewActivity", "==== initAudioFormat ====  myCamera.getAudioInputCodecId = "
					+ camera.TK_getAudioInputCodecId(channel)
					+ " AudioFormat = " + deviceInfo.audioFormat);
			int ret = camera.TK_getAudioInputCodecId(channel);
			// A negative codec id from the camera is never written back.
			if (ret >= 0) {
				camera.TK_setAudioInputCodecId(channel, ret);
			}
		}
	}

	/**
	 * Only PORTRAIT is compared against in this file, so both landscape values share the land
	 * drawables.
	 */
	enum Orientation{
	    PORTRAIT,
        LANDSCAPE_ROW_MAJOR,
        LANDSCAPE_COL_MAJOR,
    }

	// Load intent extras
	private void loadIntentExtras(Bundle b) {
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

		appContext = FisheyeLiveViewActivity.this;
		deviceUid2 = b.getString("dev_uid");
		deviceUid3 = b.getString("dev_uuid");
		b.getString("view_pwd");
		connectionStatus = b.getString("conn_status");
		channel = b.getInt("camera_channel");
		b.getInt("camera_channel");
		b.getInt("MonitorIndex");

		eventType = b.getString("event_type", "");
		DebugLog.debug("FisheyeLiveViewActivity", "eventType = " + eventType);

		// +++ Check whether password verification is skipped
		deviceUid = deviceUid2;
		// The skip-password flag is stored under the bare uid. The auth key flag and value below
		// use the uid with "_auth_key" and "_auth_key_value" suffixes.
		cancelled = (Boolean) SharedPrefs.get(FisheyeLiveViewActivity.this, deviceUid, Boolean.FALSE);
		LogUtils.I("FisheyeLiveViewActivity", "检测密码key：" + deviceUid + ", notCheckPassword = " + cancelled);
		// ---

		// +++ Check authentication key
		String s_auth_key_name = deviceUid2 + "_auth_key";
		String s_auth_key_values_name = deviceUid2 + "_auth_key_value";
		authKeyEnabled = (Boolean) SharedPrefs.get(FisheyeLiveViewActivity.this, s_auth_key_name, Boolean.FALSE);
		authKeyValue = (String) SharedPrefs.get(FisheyeLiveViewActivity.this, s_auth_key_values_name, "");
		// ---

		uiHandler = new WeakHandler<>(messageCallback);
		recordHandler = new WeakHandler<>(loadingCallback);

		// +++ Register to session
		for (CameraDevice temp : InitCamActivity.cameraList) {
			// A camera matches only when both uid and uuid agree, ignoring case. The first match
			// is used and gets this activity's listeners.
			if (deviceUid2.equalsIgnoreCase(temp.getUid()) && deviceUid3.equalsIgnoreCase(temp.getUuid())) {
				camera = temp;
				camera.hasActiveView = true;
				camera.TK_registerIOTCListener(iotcListener);
				camera.TK_registerVideoDataListeners(videoDataListener);
				break;
			}
		}
		// ---

		// +++ Find device info
		for (DeviceInfo tempDeviceInfo : InitCamActivity.deviceInfos) {
			// Same uid and uuid rule as the camera lookup. deviceInfo is read right below, so a
			// matching entry must exist.
			if (deviceUid2.equalsIgnoreCase(tempDeviceInfo.uid) && deviceUid3.equalsIgnoreCase(tempDeviceInfo.uuid)) {
				deviceInfo = tempDeviceInfo;
				break;
			}
		}

		if (deviceInfo.debugMode == 1) {
			DebugLog.enabled = true;
		} else {
			DebugLog.enabled = false;
		}

		// Event "2000" turns on sound and talk when echo mode is 1. Otherwise it requests an
		// I-frame like every other non-empty event, and an empty event type never requests one.
		if (eventType.equalsIgnoreCase("2000")) {
			if (deviceInfo.echoMode == 1) {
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
			if (deviceInfo.echoMode == 1) { // 消音功能
				camera.TK_startAcousticEchoCanceler();
			}
			camera.TK_registerIOTCListener(iotcListener);
			camera.TK_removeAllCmd();

			// A connect is forced when the session is down, when an event asked for an I-frame, or
			// when no connection status was passed in, even if the session is already up.
			if (!camera.isSessionConnected() || iframeRequested || "".equals(connectionStatus)) {
				DebugLog.debug("FisheyeLiveViewActivity", "==== ! myCamera.isSessionConnected() ====");
				if (authKeyEnabled) {
					camera.TK_connect(deviceUid2, deviceInfo.username, deviceInfo.password, authKeyValue);
				} else {
					camera.TK_connect(deviceUid2, deviceInfo.username, deviceInfo.password);
				}
			}
			initAudioFormat();
		}

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setupPortraitLayout(NewMultiViewActivity.isCodecUnavailable);
            }
        });

		// +++ Check storage permission for snapshot and recording
		autoHideEnabled = checkStoragePermission(FisheyeLiveViewActivity.this);
		// ---
	}
	
	private void showQvgaPanel() {
		controlBar.setVisibility(View.VISIBLE);
	}

	private static boolean isExternalStorageMounted() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	private void exitLiveView(int flag) {
		DebugLog.debug("FisheyeLiveViewActivity", "==== onKeyDown KEYCODE_BACK myCamera = " + camera);
		hideProgressBar();

		if (camera != null) {
			camera.hasActiveView = false;
			// Stream mode left on the camera is 1 if sound is on, else 2 if talking, else 0. Sound
			// wins when both are set.
			if (soundOn) {
				camera.streamMode = 1;
			} else if (talkingToDevice) {
				camera.streamMode = 2;
			} else {
				camera.streamMode = 0;
			}
			camera.TK_stopRecording(channel); // Stop recording on exit
		}

		finish();
	}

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

	private void hideProgressBar() {
		DebugLog.debug("FisheyeLiveViewActivity", "==== reMoveprogress ====");
		if (progressBar == null) {
			return;
		}
		// Nothing is done unless the bar is visible and controls are enabled. The hide is posted
		// to the UI thread, so this can be called from any thread.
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
		float scaleH = (float) videoHeight / height;

		Matrix matrix = new Matrix();
		// Scales the frame so the saved image matches videoWidth × videoHeight rather than the
		// decoded size. For example, a 1920×1080 frame with a 960×540 view gets 0.5 on both axes.
		matrix.postScale(scaleW, scaleH);

		Bitmap mBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);

		File file = new File(filePath);
		// A file already at the path is deleted, so each save replaces it.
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
				for(; qua > qual;) {
					// The output size is estimated from the uncompressed byte count scaled by
					// quality, lowering quality by 5 and never below 10. Example: 4,000,000 bytes
					// needs 4,000,000 × q/100 ≤ 1,200,000, so q ends at 30.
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
			if (mBitmap != null && !mBitmap.isRecycled()) {
				mBitmap.recycle();
			}
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
		}
		return true;
	}

	private void toggleDewarpMode() {
		Log.e("Dewarp", "---Dewarp---setBtnDewarpMode");
		if (dewarpEnabled) {
			// True means sphere mode was last set. The flag and the icon flip even when dewarpView
			// is null.
			if (dewarpView != null) {
				dewarpView.setMode(KIDewarp.KIDewarpMode.KIDewarp_Pano);
			}
			dewarpButton.setImageDrawable(ContextCompat.getDrawable(FisheyeLiveViewActivity.this, R.drawable.btn_dewarp_fisheye_pano));
			dewarpEnabled = false;
		} else {
			if (dewarpView != null) {
				dewarpView.setMode(KIDewarp.KIDewarpMode.KIDewarp_Sphere);
			}
			dewarpButton.setImageDrawable(ContextCompat.getDrawable(FisheyeLiveViewActivity.this, R.drawable.btn_dewarp_fisheye_flat));
			dewarpEnabled = true;
		}
	}
}
