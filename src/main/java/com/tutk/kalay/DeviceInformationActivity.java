/*
 * Shows a camera's model, vendor, name and firmware version, and runs an over-the-air firmware
 * upgrade for it. onCreate finds the matching CameraDevice and DeviceInfo in InitCamActivity's
 * lists, registers as the camera's IOTC listener and asks the device for its info.
 * receiveIOCtrlData fills the views from the reply, then getOTAInformation fetches the newest
 * firmware from the cloud and compareVersion decides whether the upgrade button is enabled.
 * Confirming starts the upgrade: a 5-second progress timer shows upgradeProgress, which IOCtrl
 * replies update; at maxProgress it disconnects the camera and starts a 1-second countdown that
 * tries to reconnect near its end. Connection results reach the countdown through
 * receiveSessionInfo and the static connected flag.
 */
package com.tutk.kalay;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.clarecontrols.clarevisionplustutk.R;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;
import com.tutk.kalay.camera.CameraDevice;
import com.tutk.kalay.network.OtaApi;
import com.tutk.kalay.util.CloudApi;
import com.tutk.kalay.view.ConfirmDialog;
import com.tutk.kalay.view.UpgradeProgressDialog;
import com.tutk.utils.LogUtils;

import okhttp3.Response;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered with the matched camera in onCreate and removed in onDestroy, so the receive
 * callbacks below arrive only while this screen exists.
 */
public class DeviceInformationActivity extends Activity implements
		IRegisterIOTCListener {
	private static String TAG = "DeviceInformationActivity";
	private TextView modelView, venderView, upgradeHintView,
			nowVersionView, productNameView, latestVersionView;
	private RelativeLayout productLayout, latestVersionLayout;
	private Button upgradeButton;
	/**
	 * latestVersion, downloadUrl and fileChecksum start empty and are filled only by a parsed
	 * cloud reply; with fileSize they are what startFirmwareUpgrade is given.
	 */
	private String model, vender, deviceName, latestVersion = "",
			downloadUrl = "", fileChecksum = "";
	/**
	 * upgradeProgress is written by type-32770 replies and read by the progress timer; reaching
	 * maxProgress (100) ends the progress phase and switches compareVersion into its after-upgrade
	 * branch.
	 */
	private int fileSize = 0, upgradeProgress = 0, maxProgress = 100;
	private CameraDevice camera;
	/**
	 * receivedInfo becomes true once a type-32790 reply arrives, after which type-817 replies are
	 * dropped; isCN comes from the region byte of that reply and is passed to the cloud query.
	 */
	private boolean isCN = false, receivedInfo = false;
	private Timer progressTimer = null, countdownTimer = null;
	private UpgradeProgressDialog progressDialog;
    /**
     * Copied from deviceInfo.otaSupport in initDeviceInfo; 1 or 2 allows the cloud firmware query,
     * and it stays 0 when no DeviceInfo matched.
     */
    private int isSupportOTA = 0;
	private SharedPreferences prefs;
    private DeviceInfo deviceInfo;
     /**
      * If the running package is in this list, onCreate hides the action bar instead of installing
      * the custom title bar.
      */
     private String [] packageWhitelist = {"com.tutk.shamolang"};
	private final int initialCountdown = 3 * 60;//初始化倒计时时间
    /**
     * Reset to initialCountdown (180) before each upgrade and decremented once per second by
     * startCountdown.
     */
    private int countdown = initialCountdown;
	/**
	 * hasAuthKey and authKeyValue are loaded in onCreate from preferences keyed "<uid>_auth_key"
	 * and "<uid>_auth_key_value", and choose which TK_connect overload the countdown uses.
	 */
	private boolean hasAuthKey = false;
	/**
	 * Static, so it is shared by every instance; the countdown reads it to decide whether to
	 * reconnect or finish.
	 */
	private static boolean connected;
    private String authKeyValue;
    /**
     * Receives the session result code as msg.what from receiveSessionInfo: 2 sets connected, 1
     * clears it, and any other code leaves it unchanged.
     */
    private static Handler connectHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
				case 2:
					LogUtils.I(TAG, "连线成功");
					connected = true;
					break;
				case 1:
					LogUtils.I(TAG, "连线中");
					connected = false;
					break;
				default:
					break;
			}
			return false;
		}
	});

	/***
	 * 开始倒计时
	 */
	private void startCountdown(){
		// Each tick runs on the UI thread; with 180 seconds and a 1-second rate the countdown
		// reaches 0 after about three minutes.
		TimerTask countdownTask = new TimerTask() {
			@Override
			public void run() {

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The value is clamped at 0 so ticks that still arrive after the end
						// cannot push it negative.
						countdown--;
						 if (countdown <= 0){
                             countdown = 0;
                        }
                        if (countdown == 0){
                            //倒计时已经结束
                            if (progressDialog != null){
                                progressDialog.dismiss();
                                // Inside the Runnable this resolves to the enclosing TimerTask's
                                // cancel, so it stops this countdown task from running again.
                                cancel();
                            }
                            // A failure toast is shown only if the device has not reported a
                            // connection by the time the countdown ends.
                            if(!connected){
                                Toast.makeText(DeviceInformationActivity.this, getResources().getString(R.string.txt_upgrade_firmware_faile), Toast.LENGTH_SHORT).show();
                            }
                            return;
                        }
						else {
                            if (progressDialog != null){
                                progressDialog.setCountdownText(countdown + "s");
                            }
                        }
						// In the last 10 seconds, even counts with no connection retry: at 10, 8,
						// 6, 4 and 2 it connects (with the stored auth key when there is one) and
						// starts channel 0; at 0 the earlier branch has already returned.
						if (countdown <= 10){
							if (countdown % 2 == 0 && !connected){
								//最后10秒内每两秒尝试重新连线
								if (camera!=null && deviceInfo!=null) {
									LogUtils.I(TAG ,"尝试与设备连线，mCount = " + countdown);
									if(hasAuthKey){
										camera.TK_connect(deviceInfo.uid ,deviceInfo.viewAccount , deviceInfo.viewPassword , authKeyValue);
									}else {
										camera.TK_connect(deviceInfo.uid ,deviceInfo.viewAccount ,deviceInfo.viewPassword);
									}
									String key = deviceInfo.uid + "_auth_token";
									// The second TK_start argument is 1 only when
									// "<uid>_auth_token" is stored as true in shared preferences.
									boolean isAuthToken = (boolean)SharedPrefs.get(DeviceInformationActivity.this , key , false);
									LogUtils.E(TAG ,  "isAuthToken = " + isAuthToken  + ", key = " + key);
									camera.TK_start(0, isAuthToken ? 1 : 0);
								}
							}else {
								// Reached on odd counts, or on even counts once connected; if
								// connected, it closes the dialog, stops the countdown and
								// requests the device info again so the new version is shown.
								if (connected){
								    //如果已经连线成功，app端手动结束流程
                                    if (progressDialog != null){
                                        progressDialog.dismiss();
                                        cancel();
                                    }
                                    initDeviceInfo();
								}
							}
						}
					}
				});
				LogUtils.E(TAG , "倒计时任务, mCount = " + countdown);
			}
		};

		// The Timer is reused across upgrades; each call schedules a new task on it at a fixed
		// rate, starting at once.
		if (countdownTimer == null){
			countdownTimer = new Timer();
		}
		countdownTimer.scheduleAtFixedRate(countdownTask , 0 , 1000);
	}

	/**
	 * Queries the cloud for the newest firmware of this vendor, name and model; the response
	 * handler updates the fields and then switches to the UI thread before touching views.
	 */
	private void getOTAInformation(final String company , final String deviceName ,String model,boolean isCN){
		Log.i(TAG, "getOTAInformation   company:"+company+", deviceName = " + deviceName+" , model:"+model + "  , isCN:"+isCN);
		CloudApi.getOtaInformation(this, company,deviceName ,model, isCN, new OtaApi.OtaCallback()
		{
			@Override
			public void onFailure(IOException e) {
				// Any network failure leaves the upgrade button disabled and grayed.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						upgradeButton.setEnabled(false);
						upgradeButton.setTextColor(getResources().getColor(R.color.bg_gray));
					}
				});
			}

			@Override
			public void onResponse(Response response) throws IOException {
				int code = response.code();
				String result = null;
				if (response.body() != null){
					// The body is read once into a string; it is only parsed when non-empty and
					// the status is 200.
					result = response.body().string();
				}

				Log.i(TAG, "getOTA result " + result + ", code = " + code);
				if (!TextUtils.isEmpty(result) && code == 200){
					//results包含最新固件信息
					try {
						JSONObject object = new JSONObject(result);
						JSONObject product = object.getJSONObject("productmodel") ;
						product.optString("description") ;
						product.optString("ios_version") ;
						product.optString("android_version") ;
						// optString gives "" for a missing key, so latestVersion stays empty when
						// the reply has no version and the comparison below is skipped.
						latestVersion = product.optString("version") ;
						fileChecksum = product.optString("file_checksum")  ;//文件校验码
						String  summary= product.optString("summary") ;
						fileSize = product.optInt("file_size");
						downloadUrl = product.optString("url") ;
						LogUtils.I(TAG  , "version = "+latestVersion + ", file_checksum = "+fileChecksum
								+  ", file_size = " + fileSize + ", summary = "+summary+ ", url = "+downloadUrl );
						LogUtils.I(TAG ,"getNumbers = " + extractNumber(latestVersion));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							latestVersionView.setText(latestVersion);
							if (!TextUtils.isEmpty(latestVersion)){
								compareVersion();
							}
						}
					});

				}else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							upgradeButton.setEnabled(false);
							upgradeButton.setTextColor(getResources().getColor(R.color.bg_gray));
						}
					});
				}
			}
		});
	}

	/**
	 * Converts a zero-padded byte field to text, one char per byte, stopping at the first zero
	 * byte; for example {'A','B',0,'C'} becomes "AB".
	 */
	private static String bytesToString(byte[] b) {
		StringBuilder dest = new StringBuilder();
		for (int i = 0; i < b.length; i++) {
			if (b[i] == 0x0) {
				break;
			}
			dest.append((char) b[i]);
		}
		return dest.toString();
	}

	private String formatVersion(int version) {
		byte versionBytes[] = new byte[4];
		StringBuffer versionBuffer = new StringBuffer();
		versionBytes[3] = (byte) version;
		versionBytes[2] = (byte) (version >>> 8);
		versionBytes[1] = (byte) (version >>> 16);
		versionBytes[0] = (byte) (version >>> 24);
		versionBuffer.append(versionBytes[0] & 0xff).append('.').append(versionBytes[1] & 0xff)
				.append('.').append(versionBytes[2] & 0xff).append('.').append(versionBytes[3] & 0xff);
		return versionBuffer.toString();
	}

	/**
	 * Puts the "processing" text in the views so compareVersion treats the current version as
	 * unknown until a reply replaces it, then asks the camera for info.
	 */
	private void initDeviceInfo(){
		modelView.setText(getText(R.string.txt_processing));
		nowVersionView.setText(getText(R.string.txt_processing));
		venderView.setText(getText(R.string.txt_processing));
		// 初始化设备信息
		if (deviceInfo !=null) {
			isSupportOTA = deviceInfo.otaSupport;
		}
		LogUtils.I(TAG, "获取设备信息 initDeviceInfo---  isSupportOTA:" + isSupportOTA);
		// otaSupport 1 requests only device info; 2 and all other values also request storage info
		// first.
		if (isSupportOTA==1) {
			if (camera != null) {
				camera.requestDeviceInfo();
			}
		} else if (isSupportOTA==2) {
			if (camera != null) {
				camera.requestStorageInfo();
				camera.requestDeviceInfo();
			}
		} else {
			if (camera != null) {
				camera.requestStorageInfo();
				camera.requestDeviceInfo();
			}
		}

		// The button stays disabled until compareVersion finds a newer version.
		upgradeButton.setEnabled(false);
		upgradeButton.setTextColor(getResources().getColor(R.color.bg_gray));
	}

	/**
	 * 显示固件升级对话框
	 */
	private void showUpgradeConfirm() {
		// On confirm the progress and countdown are reset before the upgrade starts; the progress
		// dialog and timer are created only if startFirmwareUpgrade returns true.
		final ConfirmDialog dialog = new ConfirmDialog(
				DeviceInformationActivity.this ,
				getString(R.string.txt_upgrade_firmware_hint));
		dialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
			@Override
			public void onConfirm() {
				dialog.dismiss();
				LogUtils.I(TAG ,"开始升级");
				upgradeProgress = 0;
				countdown = initialCountdown;
				boolean result = camera.startFirmwareUpgrade(fileChecksum ,
						downloadUrl ,fileSize);
				if (result){
					progressDialog = new UpgradeProgressDialog(
							DeviceInformationActivity.this);
					progressDialog.show();
					startProgressTimer();
				}
			}

			@Override
			public void cancel() {
				dialog.dismiss();
				LogUtils.I(TAG , "取消");
			}
		});
		dialog.show();
	}

	/**
	 * 启动定时器显示升级进度
	 */
	private void startProgressTimer() {
		// Every 5 seconds, on the UI thread, shows the latest upgradeProgress as a percentage
		// until it reaches maxProgress.
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (upgradeProgress >= maxProgress){
							upgradeProgress = maxProgress;

						}
						// At maxProgress the task cancels itself, switches the dialog to the wait
						// text, starts the countdown and then stops channel 0 and disconnects, so
						// the countdown can watch for the reconnect.
						if (upgradeProgress == maxProgress){
							cancel();
							String countdownStr = getResources().getString(R.string.txt_upgrade_firmware_wait_hint2);
							if (progressDialog != null){
								progressDialog.setProgressText(countdownStr);
								progressDialog.setProgress(0);
								startCountdown();
							}
							if (camera != null){
								LogUtils.I(TAG ,"--断线--");
								camera.stop(0);
								camera.TK_disconnect();
							}
						} else {
							String progressStr = String.format(
									getResources().getString(R.string.txt_upgrade_firmware_ing)
									,   upgradeProgress);
							if (progressDialog != null){
								progressDialog.setProgressText(progressStr + "%");
							}
						}
					}
				});
				LogUtils.I(TAG ,  "执行定时任务, mProgress = " + upgradeProgress);
			}
		};
		if (progressTimer == null){
			progressTimer = new Timer();
		}
		progressTimer.scheduleAtFixedRate(task , 0 , 5000) ;
	}

	private void compareVersion() {
		String currentVersion = nowVersionView.getText().toString();
		String newVersion = latestVersionView.getText().toString();
		LogUtils.I(TAG ,"versionCompare  currentVersion = " + currentVersion
				+ ", newVersion = " + newVersion);
		int mCurrent = TextUtils.isEmpty(extractNumber(currentVersion)) ? 0 : Integer.valueOf(extractNumber(currentVersion));
		int mNew = TextUtils.isEmpty(extractNumber(newVersion)) ? 0 : Integer.valueOf(extractNumber(newVersion));
		LogUtils.I(TAG , "mCurrent = " + mCurrent + ", mNew = " + mNew);
		// After an upgrade, equal numbers report success and disable the button, a lower current
		// number reports failure and enables it again, and a higher one changes nothing.
		if (upgradeProgress == maxProgress){
			//刚完成升级，对比版本号
			if (mCurrent == mNew){
				Toast.makeText(DeviceInformationActivity.this
						, getResources().getString(R.string.txt_upgrade_firmware_success),
						Toast.LENGTH_SHORT).show();
				upgradeButton.setEnabled(false);
				upgradeButton.setTextColor(getResources().getColor(R.color.bg_gray));
			}else if (mCurrent < mNew){
				Toast.makeText(DeviceInformationActivity.this,
						getResources().getString(R.string.txt_upgrade_firmware_faile)
						, Toast.LENGTH_SHORT).show();
				upgradeButton.setEnabled(true);
				upgradeButton.setTextColor(getResources().getColor(R.color.white));

			}
		}else {
			// Before an upgrade, the button is enabled only when both texts are real values
			// (neither empty nor "processing") and the current number is below the new one.
			if (TextUtils.isEmpty(currentVersion)
					|| getResources().getString(R.string.txt_processing).equals(currentVersion)){
				LogUtils.E(TAG , "versionCompare 未获取到当前版本");
				upgradeButton.setEnabled(false);
				upgradeButton.setTextColor(getResources().getColor(R.color.bg_gray));
				return;
			}
			if (TextUtils.isEmpty(newVersion)
					|| getResources().getString(R.string.txt_processing).equals(newVersion)){
				LogUtils.E(TAG, "versionCompare 未获取到新版本");
				upgradeButton.setEnabled(false);
				upgradeButton.setTextColor(getResources().getColor(R.color.bg_gray));
				return;
			}
			if (mCurrent >= mNew){
				LogUtils.E(TAG, "versionCompare 当前版本大于或等于最新版本");
				upgradeButton.setEnabled(false);
				upgradeButton.setTextColor(getResources().getColor(R.color.bg_gray));
				return;
			}
			upgradeButton.setEnabled(true);
			upgradeButton.setTextColor(getResources().getColor(R.color.white));
			LogUtils.I(TAG, "可以升级固件");
		}
	}

	/**
	 * Returns the first run of digits in str, or "" if there is none; for example "v2.10" gives
	 * "2".
	 */
	public String extractNumber(final String str) {
		Pattern pattern = Pattern.compile("\\d+");
		Matcher matcher = pattern.matcher(str);
		if (matcher.find()) {
			return matcher.group(0);
		}
		return "";
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean isWhitePkName = AppUtils.isCurrentPackageIn(DeviceInformationActivity.this, packageWhitelist);
		if (isWhitePkName) {
			getActionBar().hide();
		}else {
			ActionBar actionBar = getActionBar();
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			actionBar.setCustomView(R.layout.titlebar);
			TextView tv = (TextView) findViewById(R.id.bar_text);
			tv.setText(getText(R.string.txtDeviceInfo));
		}
		setContentView(R.layout.activity_device_info);
		// The "SDcard" preferences map a camera UID to whether the device reported a total of
		// zero; the IOCtrl handlers write it.
		prefs = getSharedPreferences("SDcard" , Context.MODE_MULTI_PROCESS);
		String uuid = getIntent().getStringExtra("dev_uuid") ;
		String uid =getIntent().getStringExtra("dev_uid") ;
        String NameAuthKey = uid + "_auth_key";
        String NameAuthKeyValue = uid + "_auth_key_value";
        hasAuthKey = (boolean) SharedPrefs.get(this , NameAuthKey , false);
        authKeyValue = (String)SharedPrefs.get(this , NameAuthKeyValue , "");

        // The camera must match both uuid and uid, case-insensitively; if none matches, camera
        // stays null and no device requests are sent.
        for (CameraDevice c : InitCamActivity.cameraList){
			if (uuid.equalsIgnoreCase(c.getUuid()) && uid.equalsIgnoreCase(c.getUid())){
				camera = c;
				camera.registerIOTCListener(this);
				break;
			}
		}


        // The matching DeviceInfo supplies otaSupport and the connect credentials used by the
        // countdown; it stays null if none matches.
        for (DeviceInfo deviceInfo : InitCamActivity.deviceInfos){
			if (uid.equalsIgnoreCase(deviceInfo.uid)
					&& uuid.equalsIgnoreCase(deviceInfo.uuid)){
				this.deviceInfo = deviceInfo;
				break ;
			}
		}
		productLayout = (RelativeLayout) findViewById(R.id.layoutProduc);
		latestVersionLayout = (RelativeLayout) findViewById(R.id.layoutLatestVersion);
		modelView = (TextView) findViewById(R.id.txtDeviceModel);
		nowVersionView = (TextView) findViewById(R.id.txtDeviceNowVersion);
		latestVersionView = (TextView) findViewById(R.id.txtDeviceLatestVersion);
		productNameView = (TextView) findViewById(R.id.txtProductName);
		venderView = (TextView) findViewById(R.id.txtVenderName);
		upgradeHintView = (TextView) findViewById(R.id.textUpgradeHint);
		upgradeButton = (Button) findViewById(R.id.buttonUpgrade);
		upgradeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//固件升级
				showUpgradeConfirm();
			}
		});
		// Runs last because it writes to the views bound just above.
		initDeviceInfo();
	}

	@Override
	protected void onDestroy() {
		// Unregistering and cancelling both timers stops camera callbacks and timer ticks from
		// touching this Activity after it is destroyed.
		if(camera != null){
			camera.unregisterIOTCListener(this);
			
		}
        if (countdownTimer != null){
            countdownTimer.cancel();
            countdownTimer = null;
        }
		if (progressTimer != null){
			progressTimer.cancel();
			progressTimer = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back closes the screen directly and reports the key as not consumed.
			finish();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * This and the other empty callbacks are required by IRegisterIOTCListener and need no
	 * handling here.
	 */
	@Override
	public void receiveFrameData(Camera camera, int avChannel,
			int width, int height, boolean isIFrame) {
		
	}

	@Override
	public void receiveFrameDataForMediaCodec(Camera camera, int avChannel,
			byte[] buf, int length, int frameNumber, byte[] frameInfo,
			boolean isIFrame, int codecId) {
		
	}

	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {
		// Only session results for this screen's own camera reach connectHandler, and none once
		// the Activity is finishing.
		if (isFinishing()) return;
		if (this.camera == camera){
			connectHandler.sendEmptyMessage(resultCode);
		}
	}

	@Override
	public void receiveChannelInfo(Camera camera, int avChannel,
			int resultCode) {

	}

	@Override
	public void receiveIOCtrlData(Camera camera, int  avChannel,
			int avIOCtrlMsgType, byte[] data) {
		// Replies of type 32790 use a fixed layout: model in bytes 0-31, device name in 32-63
		// and vender in 64-95, each zero-padded. Then come little-endian ints at 96 (version), 100
		// (free) and 104 (total), and a region byte at 108. The 112-byte minimum covers all of
		// these.
		if (avIOCtrlMsgType == 32790) {
			// Set before the length check, so even a short reply of this type makes later type-817
			// replies be ignored.
			this.receivedInfo = true;
			byte[] model = new byte[32], deviceName = new byte[32]
					, vender = new byte[32]; // 固定字节大小
			if (data != null && data.length >= 112) {
				System.arraycopy(data, 0, model, 0, model.length);
				System.arraycopy(data, 32, deviceName, 0, deviceName.length);
				System.arraycopy(data, 32 * 2, vender, 0, vender.length);
				this.model = bytesToString(model);
				this.deviceName = bytesToString(deviceName);
				this.vender = bytesToString(vender);
				int version = Packet.byteArrayToInt_Little(data, 96);
				int free = Packet.byteArrayToInt_Little(data, 100);
				int total = Packet.byteArrayToInt_Little(data, 104);
				byte region = data[108];
				// A region byte of 0 sets isCN; any other value clears it.
				isCN = (region == (byte) 0);
				LogUtils.I(TAG, "model = " + this.model + ", deviceName = " + this.deviceName + ", vender = "
						+ this.vender + ", version = " + version + ", free = "
						+ free + ", total = " + total +" ,region = "+region );

				// Stores true under the camera's UID when total is 0, otherwise false, committing
				// at once.
				if (total == 0) {
					prefs.edit().putBoolean(this.camera.getUid(), true).commit();

					DebugLog.log("devuser", "Devsd: " + prefs.getBoolean(this.camera.getUid(), false));

				} else {
					prefs.edit().putBoolean(this.camera.getUid(), false).commit();

					DebugLog.log("devuser", "Devsd: " + prefs.getBoolean(this.camera.getUid(), false));
				}
				this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						productLayout.setVisibility(View.VISIBLE);
						modelView.setText(DeviceInformationActivity.this.model);
						// The version is shown as a plain decimal int, which compareVersion then
						// reads as one number.
						nowVersionView.setText(version + "");
						venderView.setText(DeviceInformationActivity.this.vender);
						productNameView.setText(DeviceInformationActivity.this.deviceName);
						// The cloud query starts only after the device has reported its vendor,
						// name and model, because it needs them.
						if (isSupportOTA==1 || isSupportOTA==2){
							getOTAInformation(DeviceInformationActivity.this.vender,
									DeviceInformationActivity.this.deviceName,
									DeviceInformationActivity.this.model, isCN);
						}
					}
				});
			}
			
		} else if(avIOCtrlMsgType == 817) {
			// Once a 32790 reply has filled the views, later 817 replies are ignored so they
			// cannot overwrite them.
			if (this.receivedInfo){
				return;
			}
			// Replies of type 817 hold two 16-byte zero-padded strings, then little-endian ints
			// at 32, 40 and 44. That makes 48 bytes the minimum.
			if (data == null || data.length < 16 * 2 + 16) {
				return;
			}
			byte[] model = new byte[16], vender = new byte[16];
			System.arraycopy(data, 0, model, 0, model.length);
			System.arraycopy(data, 16, vender, 0, vender.length);
			final String modelText = bytesToString(model);
			final String venderText = bytesToString(vender);
			// The version int at byte 32 is shown in dotted form through formatVersion; the int at
			// 44 is read but not kept.
			final int version = Packet.byteArrayToInt_Little(data, 16 * 2);
			Packet.byteArrayToInt_Little(data, 16 * 2 + 12);
			int total = Packet.byteArrayToInt_Little(data, 16 * 2 + 8);
			// This writes the same UID key as the 32790 branch: true when total is zero.
			if (total == 0) {
				prefs.edit().putBoolean(this.camera.getUid(), true).commit();
				DebugLog.log("devuser", "Devsd: " + prefs.getBoolean(this.camera.getUid(), false));
			} else {
				prefs.edit().putBoolean(this.camera.getUid(), false).commit();
				DebugLog.log("devuser", "Devsd: " + prefs.getBoolean(this.camera.getUid(), false));
			}
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					modelView.setText(modelText);
					nowVersionView.setText(formatVersion(version));
					venderView.setText(venderText);
				}
			});
		} else if (avIOCtrlMsgType == 32770) {
			if (data == null || data.length < 8) {
				return;
			}
			// A reply carries the progress int at byte 0 and an end flag at byte 4; for example
			// progress 40 with flag 0 sets 40, while flag 1 sets 100 whatever the progress. The
			// progress timer shows the new value at its next 5-second tick.
			int progress = Packet.byteArrayToInt_Little(data, 0);
			int endFlag = Packet.byteArrayToInt_Little(data, 4);
			LogUtils.I(TAG, "OTA升级, progress = " + progress
					 + ", endflag = " + endFlag);
            if (endFlag == 1){
                upgradeProgress = maxProgress;
            }else {
                upgradeProgress = progress;
            }
		}
	}

	@Override
	public void receiveFrameInfo(Camera camera, int avChannel,
			long bitRate, int frameRate, int onlineNm,
			int frameCount, int incompleteFrameCount) {
		
	}

	@Override
	public void retStartListen(Camera camera, int avChannel, Boolean isDecoding) {
		
	}

	@Override
	public void retStartChannel(Camera camera, int avChannel, int result) {
		
	}

	@Override
	public void receiveJsonIOCtrlData(Camera camera, int avChannel,
			String jsonString, String[] keyPath, int timeoutSec, int result) {
		
	}

	@Override
	public void debugSessionInfo(Camera camera, int resultCode) {
		
	}

	@Override
	public void debugChannelInfo(Camera camera, int avChannel,
			int avIndex) {
		
	}

	@Override
	public void debugIOCtrlData(Camera camera, int avChannel,
			int avIOCtrlMsgType, int result, byte[] data) {
		
	}
}
