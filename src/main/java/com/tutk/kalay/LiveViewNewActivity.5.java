package com.tutk.kalay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.clarecontrols.clarevisionplustutk.R;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.VideoMonitor;
import com.tutk.kalay.camera.CameraDevice;
import com.tutk.kalay.net.OtaApi;
import com.tutk.kalay.util.AnimationHelper;
import com.tutk.kalay.util.CloudApi;
import com.tutk.kalay.util.StoragePathUtils;
import com.tutk.kalay.util.TaskExecutor;
import com.tutk.kalay.view.ConfirmDialog;
import com.tutk.utils.LogUtils;

import okhttp3.Response;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ScheduledFuture;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveViewNewActivity extends Activity implements ConfirmDialog.ConfirmDialogListener, View.OnTouchListener {

	/**
	 * Static, so it is shared by every instance of this activity.
	 */
	private static boolean isConnected;//当前相机是否在线
	private CameraDevice camera = null;//活跃的摄像头
	private DeviceInfo deviceInfo = null;//设备信息
	private VideoMonitor videoMonitor = null;
	Handler uiHandler = null;//发送各种延时任务
	private Handler delayHandler = null;
	private int channel = 0; //当前频道ID
	private boolean talking = false;//对讲开关

	private boolean recording = false;//录像开关
	private boolean isQvgaMode = false;
	private String deviceName;//设备名称，相机
	private String deviceUid;//设备UUID，相机
	//相机状态描述
	private String connectionStatus = "";
	//播放控制条
	private LinearLayout controlPanel;
	private ImageButton btnMute;
	private ImageButton btnExtra;
	private ImageButton btnPtzToggle;
	private ImageButton btnFlipAlt;
	private ImageButton btnMuteAlt;
	private ImageButton recordButton;//开始录像按钮
	private ImageButton soundButton;
	private ImageButton qvgaButton;//竖屏下视频大小
	private ImageButton btnBack;
	private LinearLayout bottomBar;
	private ImageButton landRecordButton;//横屏下视频按钮
	private ImageButton landSnapshotButton;
	private ImageButton landQvgaButton;//横屏下视频大小
	private RelativeLayout otaLayout;//固件升级控制条
	private ProgressBar progressBar;
	private TextView statusText;
	private LinearLayout loadingPanel;
	private TaskExecutor playerController;
	private String recordingPath = null;
	private int screenOrientation;
	private boolean checkHwDecode = false;
	private boolean barsHidden = false;

	private RelativeLayout loadingLayout2;
	private ElapsedTimer recordingThread;

	private Button connectButton;
	private String cameraPassword = "";
	private String newPassword = "";
	private boolean changingPassword = false;
	private boolean cancelled = false;
	private String preferenceKey;

	private boolean isHeld = false;
	private ScheduledFuture connectTask = null;
	private ScheduledFuture delayTask = null;
	private AnimationDrawable loadingAnimation;
	private String latestVersion;
	private int currentVersion;
	private TextView animTextView;
	private int otaProgress = 0;
	private int maxProgress = 100;
	private String firmwareUrl = "";
	private String firmwareChecksum = "";
	private int errorCode = 0;
	private Timer progressTimer = null;//这个定时器是用来处理升级进度改变的
	private Timer countdownTimer = null;//进度条走完之后使用倒计时
	private int countdownSeconds = 180;
	private TextView titleText;
	private int connectTimeoutMs = 60000;//60s

	//延时隐藏提示文字
	private Runnable hideSnapshotHint = new Runnable() {
		@Override
		public void run() {
			DebugLog.d("LiveViewNewActivity", "==== delayRun Run ====");
			// Runs on a TaskExecutor thread, so the view change is posted to the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					statusText.setVisibility(View.GONE);
				}
			});
		}
	};

	private void startUpgrade() {
		// errorCode holds the file_size read from the OTA response; the UI only switches when the
		// camera reports the request as issued.
		boolean issued = this.camera.startFirmwareUpgrade(firmwareChecksum, firmwareUrl, errorCode);
		if(issued) {
			otaLayout.setVisibility(View.GONE);
			loadingLayout2.setVisibility(View.VISIBLE);

			if(loadingAnimation!=null){
				AnimationHelper.startAnimation(loadingAnimation);
			}

			startProgressTimer();
			// Pending tasks are cleared before arming the stop, so only this 60 s
			// (connectTimeoutMs) playback stop remains queued.
			cancelPendingTasks();
			uiHandler.postDelayed(stopPlaybackRunnable, connectTimeoutMs);
		}
	}

	//每5秒刷新升级进度，进度走完后断开设备并开始倒计时
	private void startProgressTimer() {
		// Fires at once and then every 5 s at a fixed rate; each tick only reads otaProgress and
		// never advances it.
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Clamp first so a reading past maxProgress still counts as finished and
						// the equality test below fires.
						if (otaProgress >= maxProgress)  {
							otaProgress = maxProgress;
						}
						if (otaProgress == maxProgress) {
							// This cancels only this TimerTask; progressTimer stays alive and can
							// take a new task later.
							cancel();
							String str = getResources().getString(R.string.txt_upgrade_firmware_wait_hint3);
							// Cleared before the disconnect so the countdown treats the device as
							// offline until a reconnect sets it again.
							isConnected = false;

							animTextView.setText(str);
							startCountdownTimer();
							if(camera != null) {
								LogUtils.I("LiveViewNewActivity", "--断线--");
								camera.stop(0);
								camera.TK_disconnect();
								deinitLiveUI();
								connectionStatus = getText(R.string.connstus_disconnect).toString();
								if(connectButton != null) {
									connectButton.setText(connectionStatus);
									connectButton.setBackgroundResource(R.drawable.btn_corners_wrongpw);
								}
								updateLiveBackground(connectionStatus);
							}
						}else {
							animTextView.setText(String.format(getResources().getString(R.string
                                    .txt_upgrade_firmware_ing2), otaProgress) + "%");
						}
					}
				});
				LogUtils.I("LiveViewNewActivity", "执行定时任务, mProgress = " + otaProgress);
			}
		};
		if (progressTimer == null) {
			progressTimer = new Timer();
		}
		progressTimer.scheduleAtFixedRate(task, 0, 5000);
	}

	private void showChangePasswordDialog(){
		if (camera != null){
			camera.TK_stopShow();
		}

		cancelled = true;
		// The flag is stored before the dialog opens, so it stays set even if the user cancels.
		PreferenceUtils.put(LiveViewNewActivity.this, preferenceKey, true);
		changingPassword = false;
        AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style
				.HoloAlertDialog)).create();
        dialog.setIcon(android.R.drawable.ic_menu_more);
        LayoutInflater inflater = dialog.getLayoutInflater();
        View layout = inflater.inflate(R.layout.modify_security_code, null);
        dialog.setView(layout);
        // Only the two buttons can close the dialog.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        final EditText oldPasswordEdit = (EditText) layout.findViewById(R.id.edtOldPassword);
        final EditText newPasswordEdit = (EditText) layout.findViewById(R.id.edtNewPassword);
        final EditText confirmPasswordEdit = (EditText) layout.findViewById(R.id.edtConfirmPassword);

        Button btnOK = (Button) layout.findViewById(R.id.btnOK);
		btnOK.setText(R.string.ok);
        Button btnCancel = (Button) layout.findViewById(R.id.btnCancel);
        btnOK.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
				cancelDialogTask();
				// The 20 s timeout is armed before validation; every rejecting branch below
				// cancels it again.
				connectTask = TaskExecutor.schedule(timeoutDialogRunnable, 20000L);
                String oldPwd = oldPasswordEdit.getText().toString();
                String newPwd = newPasswordEdit.getText().toString();
                String confirmPwd = confirmPasswordEdit.getText().toString();

				DebugLog.d("LiveViewNewActivity", "==== CheckPw easy password ====");

                // Rules, in order: all three fields filled, old password matches cameraPassword
                // ignoring case, new matches confirm ignoring case, and old differs from the new
                // one.
                if (oldPwd.length() == 0 || newPwd.length() == 0 || confirmPwd.length() == 0) {
					cancelDialogTask();
					loadingLayout2.setVisibility(View.GONE);
                    showTipDialog(getString(R.string.txt_input_password), getString(R.string.ok));
                    return;
                }
                if (!oldPwd.equalsIgnoreCase(cameraPassword)) {
					cancelDialogTask();
					loadingLayout2.setVisibility(View.GONE);
					showTipDialog(getString(R.string.tips_old_password_is_wrong), getString(R.string.ok));
                    return;
                }
                if (!newPwd.equalsIgnoreCase(confirmPwd)) {
					cancelDialogTask();
					loadingLayout2.setVisibility(View.GONE);
					showTipDialog(getString(R.string.tips_new_passwords_do_not_match), getString(R.string
                            .ok));
                    return;
                }
				if (oldPwd.equalsIgnoreCase(confirmPwd)) {
					cancelDialogTask();
					loadingLayout2.setVisibility(View.GONE);
					showTipDialog(getString(R.string.tips_old_password_is_sametonewpwd), getString(R.string
							.ok));
					return;
				}
				// && binds tighter than ||, so a password is refused when its length is outside
				// 8..20, or when it is neither alphanumeric-mixed nor has a special character.
				if (newPwd.length() < 8 || newPwd.length() > 20
						|| !AppUtils.isAlphanumericMixed(newPwd) && !AppUtils.containsSpecialChar(newPwd)) {
					cancelDialogTask();
					loadingLayout2.setVisibility(View.GONE);
					showTipDialog(getString(R.string.txt_Change_Password), getString(R.string.ok));
                    return;
                }
                if (camera != null) {
					camera.changePassword(oldPwd, newPwd);
					// Kept with changingPassword so the reply to the change request can be matched
					// to the new value.
					newPassword = newPwd;
					changingPassword = true;
					DebugLog.d("LiveViewNewActivity", "==== IOTYPE_USER_IPCAM_SETPASSWORD_REQ ====");
                }

                // The dialog closes even when there is no camera to send the change to.
                dialog.dismiss();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

	private void compareVersion(){
		int current = currentVersion;
		String extractedString = extractDigits(latestVersion);
		// Versions are compared as plain integers built from the digits of the server string.
		int New = Integer.valueOf(extractedString);
		LogUtils.I("LiveViewNewActivity", "mCurrent = " + current + ", mNew = " + New);
		// After a finished upgrade, equal versions mean success; a lower current version means
		// failure; a higher one gets no message.
		if (otaProgress == maxProgress) {//设备升级完成后，比较前后版本号是否一致，判断升级是否成功
			if (current == New) {
				loadingLayout2.setVisibility(View.GONE);

				if(loadingAnimation!=null){
					AnimationHelper.stopAnimation(loadingAnimation);
				}
				showOptionDialog(getString(R.string.ota_update_success),getString(R.string.ok),true,false,getResources().getColor(R.color.black));
			} else {
				if (current < New)
					Toast.makeText(this, getResources().getString(R.string.txt_upgrade_firmware_faile), Toast
                            .LENGTH_SHORT).show();
			}
		} else {
			// Zero means the current version is not known yet, so no upgrade is offered.
			if (currentVersion == 0) {
				LogUtils.E("LiveViewNewActivity", "versionCompare 未获取到当前版本");
				return;
			}

			if (TextUtils.isEmpty(latestVersion)) {
				LogUtils.E("LiveViewNewActivity", "versionCompare 未获取到新版本");
				return;
			}

			if (current >= New) {
				LogUtils.E("LiveViewNewActivity", "versionCompare 当前版本大于或等于最新版本");
			} else {
				// The upgrade bar appears only when the device is strictly older than the server
				// version.
				otaLayout.setVisibility(View.VISIBLE);
				LogUtils.I("LiveViewNewActivity", "可以升级固件");
			}
		}
	}

	private void startCountdownTimer() {
		// Ticks every second from countdownSeconds (180, about three minutes), clamping at zero.
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						countdownSeconds--;//倒计时
						if (countdownSeconds <= 0) {
							countdownSeconds = 0;
						}

						if (countdownSeconds == 0) {
							// At zero, playback is stopped at once and the device is dropped if it
							// never came back.
							uiHandler.postDelayed(stopPlaybackRunnable, 0);
							cancel();
							if (!isConnected) {
								if (camera != null) {
									camera.TK_disconnect();
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											deinitLiveUI();
											connectionStatus = getText(R.string.connstus_disconnect).toString();
											if (connectButton != null) {
												connectButton.setText(connectionStatus);
												connectButton.setBackgroundResource(R.drawable.btn_corners_wrongpw);
											}
											updateLiveBackground(connectionStatus);
										}
									});

								}
							}
						} else {
						// Only the last 20 s try to reconnect, on even counts (20, 18 … 2, ten
						// tries); odd ticks just check the result.
						if (countdownSeconds <= 20) {
							//每2秒尝试重连一次，连上后结束倒计时
							if (countdownSeconds % 2 == 0 && !isConnected) {
								if (camera != null) {
									LogUtils.I("LiveViewNewActivity", "尝试与设备连线，mCount = " + countdownSeconds);
									camera.TK_connect(deviceInfo.uid, deviceInfo.viewAccount, deviceInfo.viewPassword);
									camera.TK_start(0, 0);

								}
							} else {
								// Any tick that sees the device back online ends the countdown and
								// hands control to issueStop.
								if (isConnected) {
									isConnected = false;
									cancel();
									LiveViewNewActivity.this.issueStop();
								}
							}
						}
						}

					}

				});
				LogUtils.E("LiveViewNewActivity", "倒计时任务, mCount = " + countdownSeconds);
			}
		};
		if (countdownTimer == null) {
			countdownTimer = new Timer();
		}
		countdownTimer.scheduleAtFixedRate(task, 0, 1000);
	}

	private void stopRecording() {
		if (recording) {
			recordButton.setBackgroundResource(R.drawable.btn_recording_switch_start);
			btnMute.setEnabled(true);
			qvgaButton.setEnabled(true);
			btnExtra.setEnabled(true);
			btnMuteAlt.setEnabled(true);

			landRecordButton.setBackgroundResource(R.drawable.btn_land_recording_switch_start);
			landSnapshotButton.setEnabled(true);
			landQvgaButton.setEnabled(true);
			btnFlipAlt.setEnabled(true);
			btnBack.setEnabled(true);
			progressBar.setVisibility(View.GONE);
			bottomBar.setVisibility(View.GONE);
			// Stopping the recording runs on the executor, off the UI thread; the file is saved
			// only when the stop succeeds, and errors are only printed.
			playerController.submit(new Runnable() {
				@Override
				public void run() {
					try {
						if (camera.TK_stopRecording(channel)) {
							StoragePathUtils.saveRecordedVideo(deviceUid, recordingPath);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			// A local copy is null-checked, so a later change to the field cannot hit stopTimer
			// with null.
			ElapsedTimer recordingThread = this.recordingThread;
			if (recordingThread != null) {
				recordingThread.stopTimer();
			}
			recording = false;
			statusText.setText(getText(R.string.live_record_end));
			statusText.setVisibility(View.VISIBLE);
			// Any earlier hide task is cancelled first so it cannot hide this new hint early.
			cancelDelayTask();
			delayTask = TaskExecutor.schedule(hideSnapshotHint, 2000L);//2秒延时隐藏提示
		}
	}

	private void resetVideoQuality() {
		progressBar.setVisibility(View.GONE);
		statusText.setVisibility(View.GONE);
		qvgaButton.setBackgroundResource(R.drawable.btn_qvga_switch);
		landQvgaButton.setBackgroundResource(R.drawable.btn_land_qvga_switch);
		isQvgaMode = false;
		loadingPanel.setVisibility(View.GONE);
	}

	private int dpToPx(Context context, float dp) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 rounds to the nearest pixel: 3 dp at density 1.5 is 4.5 + 0.5 = 5 px.
		return (int) (dp * scale + 0.5f );
	}

	private void handleEventIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		DebugLog.d("eventTPNS", "eventToLive");
		// An intent without extras leaves the current state unchanged.
		if (extras == null) {
			return;
		}
		this.initFromBundle(extras);
	}

	private long getAvailableStorageMb() {
		long availableMb;
		// The long StatFs getters need API 18; older devices get -1, meaning unknown.
		if (Build.VERSION.SDK_INT >= 18) {
			File storageDir = Environment.getExternalStorageDirectory();
			StatFs statFs = new StatFs(storageDir.getPath());
			long blockSize = statFs.getBlockSizeLong();
			// For example, 262144 free blocks of 4096 bytes is 1 GiB, giving 1024.
			availableMb = statFs.getAvailableBlocksLong() * blockSize / 1024L / 1024L;
		} else {
			availableMb = -1L;
		}

		return availableMb;
	}

	/**
	 * Does nothing when there is no camera.
	 */
	private void issueStop() {
		if (this.camera != null) {
			this.camera.resumeAfterReconnect();
		}
	}

	private void requestOtaInfo(String company, String deviceName, String model, boolean isCN){
		LogUtils.I("LiveViewNewActivity", "getOTAInformation   company:"+company+", deviceName = "+deviceName
				+" , model:"+model+ "  , isCN:"+isCN);
		CloudApi.getOtaInformation(this, company, deviceName, model, isCN, new OtaApi.OtaCallback() {
			@Override
			public void onFailure(IOException e) {
                LogUtils.E("LiveViewNewActivity", "从服务器获取OTA信息失败");
			}
			@Override
			public void onResponse(Response response) throws IOException {
				int code=response.code();
				// The body can be read only once, so it is read here and reused.
				String result = response.body() != null ? response.body().string() : null;
				Log.i("LiveViewNewActivity","getOTA result " + result +", code = "+code);

				if(!TextUtils.isEmpty(result)&&code==HttpURLConnection.HTTP_OK){
					try {
						// optString yields "" and optInt yields 0 for absent keys, so missing
						// fields leave empty values rather than throwing.
						JSONObject obj = new JSONObject(result).optJSONObject("productmodel");
						obj.optString("description");
						obj.optString("ios_version");
						obj.optString("android_version");

						latestVersion = obj.optString("version");
						firmwareChecksum = obj.optString("file_checksum");
						String summary = obj.optString("summary");
						errorCode = obj.optInt("file_size");
						firmwareUrl = obj.optString("url");
                        LogUtils.I("LiveViewNewActivity", "version = " + latestVersion + ", file_checksum = " + firmwareChecksum
								+ ", file_size = " + errorCode + ", summary = "
								+ summary + ", url = " + firmwareUrl);
                        LogUtils.I("LiveViewNewActivity", "getNumbers = " + extractDigits(latestVersion));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// compareVersion touches views, so it is moved to the UI thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(!TextUtils.isEmpty(latestVersion))
								compareVersion();
						}
					});

				}
			}
		});
	}

	private String getConnectionModeText(int mode) {
		// 0 is P2P, 1 relay, 2 LAN; any other value shows the "none" text.
		return mode == 0 ? getText(R.string.connmode_p2p).toString()
				: mode == 1 ? getText(R.string.connmode_relay).toString()
				: mode == 2 ? getText(R.string.connmode_lan).toString()
				: getText(R.string.connmode_none).toString();
	}

	private static String bytesToString(byte[] bArr) {
		StringBuilder stringBuilder = new StringBuilder();
		// Reads up to the first zero byte or the array end, one char per byte with no charset
		// decoding: {'A','B',0,'C'} gives "AB".
		for (int i = 0; i < bArr.length && bArr[i] != (byte) 0; i++) {
			stringBuilder.append((char) bArr[i]);
		}
		return stringBuilder.toString();
	}

}
