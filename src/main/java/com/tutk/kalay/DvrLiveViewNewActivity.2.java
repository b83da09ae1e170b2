package com.tutk.kalay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.clarecontrols.clarevisionplustutk.R;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.VideoMonitor;
import com.tutk.IOTC.camera.InterfaceCtrl;
import com.tutk.kalay.adapter.ChannelAdapter;
import com.tutk.kalay.camera.CameraDevice;
import com.tutk.kalay.util.StoragePathUtils;
import com.tutk.kalay.util.TaskExecutor;
import java.util.ArrayList;

/**
 * Live view of a single DVR channel with sound, talk, recording, snapshot,
 * video quality and flip controls.
 */
public class DvrLiveViewNewActivity extends Activity implements
ChannelAdapter.OnChannelSelectListener {
	private static final String TAG = DvrLiveViewNewActivity.class
			.getSimpleName();

	private ImageButton soundButton;
	private ImageButton portraitSoundButton;
	private ImageButton landscapeCallButton;
	private ImageButton callButton;
	private ImageButton landRecordButton;
	private ImageButton recordButton;
	private ImageButton portraitQvgaButton;
	private ImageButton fullscreenButton;
	private ImageButton qvgaButton;
	private ImageButton landscapeSnapshotButton;
	private ImageButton optionButton;
	private String nickname;

	private RelativeLayout loadingLayout2;
	private RelativeLayout disconnectOverlay;
	private TextView channelNameLabel;
	private Button connectionStatusButton;
	private ImageView coverView;
	private ProgressBar loadingProgressBar;

	private CameraDevice camera = null;
	private DeviceInfo deviceInfo = null;
	private ArrayList<ChannelInfo> channelList = new ArrayList<>();
	private VideoMonitor videoMonitor = null;
	private int channelIndex = 0;
	private int viewIndex = 0;
	private boolean autoPlay = false;
	private boolean callOn = false;
	private boolean autoStopEnabled = false;

	private boolean qvgaOn = false;
	private boolean talking = false;
	private Handler handler = null;
	private Handler cameraHandler = null;

	private String connStatus = "";
	private String deviceUid = null;
	private String devicePassword = null;

	private int displayMode = -1;
	private int orientationMode = 0;
	private boolean firstShow = true;


	private boolean hasAuthKey;
	private String authKey;

	private TaskExecutor delayedRunner;
	private String deviceUid2;
	private Context context;
	private String channelName;
	private String eventType2;
	private long recordDurationMillis = 180000L;
	private int bitrateLimit = 100;
	private int counter = 0;
	private ProgressBar loadingProgress;
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.buttonRecording:
			case R.id.button_recording:
				Log.i(TAG, "buttonRecording    onClick---mIsRecording:"+autoStopEnabled);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
						&& !AppUtils.checkStoragePermission(DvrLiveViewNewActivity.this)) {
					return;
				}
				resetQvgaState();
				// autoStopEnabled is the recording-in-progress flag: the first click starts a
				// recording and the next click stops it.
				if (autoStopEnabled) {
					stopRecording();
				} else {
					// More than 300 MB of free space is required. At exactly 300 the size toast is
					// shown instead.
					if (getAvailableStorageMb() > 300) {
						loadingProgress.setVisibility(View.VISIBLE);
					
						// Recording starts only when TK_getVideoCodecId reports one of these six
						// codec ids. For any other id the progress bar is hidden, a format toast
						// is shown and no recording state changes.
						if( !(camera.TK_getVideoCodecId(channelIndex) == 78
								|| camera.TK_getVideoCodecId(channelIndex) == 80
								|| camera.TK_getVideoCodecId(channelIndex) == 79
								|| camera.TK_getVideoCodecId(channelIndex) == 76
								|| camera.TK_getVideoCodecId(channelIndex) == 81
								|| camera.TK_getVideoCodecId(channelIndex) == 82)){
							loadingProgress.setVisibility(View.GONE);
							Toast.makeText(context, R.string.recording_tips_format, Toast.LENGTH_SHORT).show();
							return;
						}
						fullscreenButton.setEnabled(false);
						landscapeSnapshotButton.setEnabled(false);
						autoStopEnabled = true;
						camera.TK_startSoundToPhone(channelIndex, autoPlay);
						recordButton.setBackgroundResource(R.drawable.btn_lv_record_stop);
						portraitQvgaButton.setEnabled(false);
						qvgaButton.setEnabled(false);
						landRecordButton.setBackgroundResource(R.drawable.btn_lv_record_stop);
						

						// The record file path is kept in devicePassword, so the background task
						// and setThumbnailPath both read this same path.
						devicePassword = StoragePathUtils.getRecordFilePath(deviceUid2, channelIndex);
						// 开始编码录像
						delayedRunner.submit(new Runnable() {
							@Override
							public void run() {
								if(camera!=null){
									if(camera.TK_startRecordingForChannel(devicePassword, true, channelIndex, recordDurationMillis)){
										// Clearing the camera listener also drops snapshotListener
										// if a snapshot set it earlier.
										camera.TK_setCameraListener(null);
										camera.setThumbnailPath(devicePassword, context);
										cameraHandler.sendEmptyMessage(0);
									}
								}
							}
						});
					} else {
						Toast.makeText(context, R.string.recording_tips_size, Toast.LENGTH_SHORT).show();
					}
				}
				break;

			case R.id.btnSpeaker:
			case R.id.btn_speaker:
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
						&& !AppUtils.checkRecordPermission(DvrLiveViewNewActivity.this)) {
					return;
				}
				resetQvgaState();
				// When callOn is true the click ends talk. For deviceType 0 it also stops phone
				// sound, so listening and talking are never left on together.
				if (callOn) {
					loadingProgress.setVisibility(View.GONE);
					if (deviceInfo.deviceType == 0) {
						autoPlay = false;
						camera.TK_stopSoundToPhone(channelIndex);
					}
					callOn = false;
					talking = false;

					camera.TK_stopSoundToDevice(channelIndex);
					landscapeCallButton
							.setBackgroundResource(R.drawable.btn_land_call_on_switch);
					callButton.setBackgroundResource(R.drawable.btn_call_on_switch);
					landscapeCallButton.setEnabled(true);
					callButton.setEnabled(true);
				} else {
					if (AppUtils.canRecordAudio(context)) {
						// For deviceType 0, listening to the device is stopped before talk starts,
						// and the sound buttons are reset to their off image.
						if (deviceInfo.deviceType == 0) {
							autoPlay = false;
							camera.TK_stopSoundToPhone(channelIndex);
							cancelStartListenDelayRun();
							landscapeCallButton.setEnabled(true);
							portraitSoundButton.setEnabled(true);

							soundButton
									.setBackgroundResource(R.drawable.btn_land_sound_switch);
							portraitSoundButton
									.setBackgroundResource(R.drawable.btn_tb_sound_switch);

						}
						callOn = true;
						// Stopping then starting restarts the talk stream even if one was already
						// open on this channel.
						camera.TK_stopSoundToDevice(channelIndex);
						camera.TK_startSoundToDevice(channelIndex);
						// callOn was just set to true, so both ternaries always pick the talking
						// drawables here.
						callButton.setBackgroundResource(callOn ? R.drawable.btn_lv_talking_h :
								 R.drawable.btn_call_on_switch);
						landscapeCallButton
								.setBackgroundResource(callOn ? R.drawable.btn_lv_talking_s_h :
									R.drawable.btn_land_call_on_switch);
					} else {
						Toast.makeText(DvrLiveViewNewActivity.this, getText(R.string.txt_permission), 
								Toast.LENGTH_SHORT).show();
					}
				}
				break;
			case R.id.buttonSnapshot:
			case R.id.button_snapshot:
				resetQvgaState();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
						&& !AppUtils.checkStoragePermission(DvrLiveViewNewActivity.this)) {
					return;
				}
				// The snapshot path is stored in deviceUid. snapshotListener reads deviceUid again
				// when it copies the image to the album, so it must not change until the snapshot
				// completes.
				if (isExternalStorageMounted()) {
					deviceUid = StoragePathUtils.getSnapshotFilePath(deviceUid2,
							channelIndex);
					if (camera != null) {
						camera.TK_setCameraListener(snapshotListener);
						if (camera.TK_setSnapshotByCurrentBitmap(channelIndex,
								deviceUid, 0L)) {
							// Message 98 can reach the handler twice for one snapshot: once here
							// when the capture call succeeds, and again from OnSnapshotComplete
							// when the album save succeeds.
							handler.sendEmptyMessage(98);
						}
					}
				}
				break;
			case R.id.btnFullScreen:
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// Orientation 0 is SCREEN_ORIENTATION_LANDSCAPE. It is only requested when
						// not already set, so repeated clicks do nothing.
						if (getRequestedOrientation() != 0){
							setRequestedOrientation(0);
						}
					}
				});
				break;
			case R.id.tvTitle: {
				if (deviceInfo == null)
					return;
				AlertDialog alertDialog = new AlertDialog.Builder(
						new ContextThemeWrapper(DvrLiveViewNewActivity.this,
								R.style.HoloAlertDialog)).create();
				alertDialog.setIcon(android.R.drawable.ic_menu_more);
				LayoutInflater inflater = alertDialog.getLayoutInflater();
				View v1 = inflater.inflate(R.layout.modify_dev_name, null);

				alertDialog.setView(v1);
				((TextView) v1.findViewById(R.id.txt_titiletip))
						.setText(getText(R.string.txtChannelName));
				final EditText editText = (EditText) v1.findViewById(R.id.edtText);
				Button btok = (Button) v1.findViewById(R.id.btnOK);
				Button btcancel = (Button) v1.findViewById(R.id.btnCancel);

				btok.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						eventType2 = editText.getText().toString();
						if (eventType2.length() == 0) {
							showMessageDialog(
									getString(R.string.tips_all_field_can_not_empty),
									getString(R.string.ok));

							// For an empty name, the dialog is dismissed only when the edit text
							// was not focused. Otherwise it stays open with focus on the field.
							if (!editText.isFocused()) {
								editText.requestFocus();

								alertDialog.dismiss();

							}
							return;
						}
						// only the first device with this UID is checked for a duplicate channel name
						boolean isChange = false;
						// The duplicate check uses case-sensitive equals. If the current channel
						// appears in channelInfos, saving its unchanged name is rejected here as
						// already existing.
						changeChannelName: for (int i = 0; i < InitCamActivity.doorbellDevices.size(); i ++){
							if(InitCamActivity.doorbellDevices.get(i).name.equals(deviceInfo.uid)){
								ArrayList<ChannelInfo> channelInfos = InitCamActivity.doorbellDevices.get(i).channels;
								for (int j = 0; j < channelInfos.size(); j++) {
									if(channelInfos.get(j).name.equals(eventType2)){
										isChange = true;
										break changeChannelName;
									}
								}
								break;
							}
						}
						if(isChange){
							Toast.makeText(DvrLiveViewNewActivity.this, getText(R.string.txt_add_camera_name_already_exists), Toast.LENGTH_SHORT).show();
							return;
						}
						
						// The request always goes to channel 0 and carries channelIndex in its
						// payload. A name that differs only in letter case from channelName is
						// not sent.
						if (!eventType2.equalsIgnoreCase(channelName)) {
							camera.TK_sendIOCtrlToChannel(
									0,
									1458,
									AVIOCTRLDEFs.SMsgAVIoctrlSetChannelNameReq.parseContent(channelIndex, eventType2));
						}

						alertDialog.dismiss();
					}
				});
				btcancel.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						alertDialog.dismiss();
					}
				});

				alertDialog.show();
			}
				
				break;
			case R.id.buttonQVGA:
			case R.id.button_QVGA:

				if (qvgaOn) {// current mode is QVGA
					resetQvgaState();
					qvgaButton.setBackgroundResource(R.drawable.btn_qvga_switch);
					qvgaOn = false;

					// At most one hideQvgaRunnable is pending. It is cancelled before any new
					// post, so the quality popup hides 2 seconds after the last open.
					cancelQvgaDelayRun();
				} else {
					resetQvgaState();
					showVideoQualityLayout();
					qvgaButton.setBackgroundResource(R.drawable.btn_lv_qvga_h);
					qvgaOn = true;

					cancelQvgaDelayRun();
					handler.postDelayed(hideQvgaRunnable,
							2 * 1000);
				}

				break;

			case R.id.buttonHorizontal:
			case R.id.button_horizontal: {
				if (null != camera) {
					int mode = 0;
					// orientationMode is read as two bits. The horizontal flip toggles the value-2
					// bit: 0→2, 1→3, 2→0, 3→1. Any other value gives mode 0. orientationMode
					// itself is not updated here.
					switch (orientationMode) {
					case 1:
						mode = 3;
						break;
					case 2:
						mode = 0;
						break;
					case 3:
						mode = 1;
						break;
					case 0:
						mode = 2;
						break;
					}
					Log.i(TAG, "设置模式-左右：" + mode);
					camera.setVideoMode(channelIndex, (byte) mode);
				}
			}
				break;
				
			case R.id.buttonVertical:
			case R.id.button_vertical: {
				if (null != camera) {
					int mode = 0;
					// The vertical flip toggles the value-1 bit: 0→1, 1→0, 2→3, 3→2. Any other
					// value gives mode 0.
					switch (orientationMode) {
					case 1:
						mode = 0;
						break;
					case 2:
						mode = 3;
						break;
					case 3:
						mode = 2;
						break;
					case 0:
						mode = 1;
						break;
					}
					
					Log.i(TAG, "设置模式-上下：" + mode);
					camera.setVideoMode(channelIndex, (byte) mode);
				}
			}
				break;
				
			case R.id.btn_sound:
			case R.id.btnSound:
				resetQvgaState();

				if (autoPlay) {
					camera.TK_stopSoundToPhone(channelIndex);
					autoPlay = false;
					// For deviceType 0, turning listening off also ends talk, and turning it on
					// first stops talk, so the two are never active at once.
					if (deviceInfo.deviceType == 0){
						camera.TK_stopSoundToDevice(channelIndex);
						callOn = false;
					}
					soundButton.setBackgroundResource(R.drawable.btn_land_sound_switch);
					portraitSoundButton
							.setBackgroundResource(R.drawable.btn_tb_sound_switch);							
				} else {
					if (deviceInfo.deviceType == 0) {
						callOn = false;
						camera.TK_stopSoundToDevice(channelIndex);
						landscapeCallButton
								.setBackgroundResource(R.drawable.btn_land_call_on_switch);
						callButton.setBackgroundResource(R.drawable.btn_call_on_switch);
					}
					autoPlay = true;
					
					setPhoneSoundEnabled(camera, channelIndex, autoPlay);
				}
				break;

			case R.id.btn_eventlist:
				Bundle bundle = new Bundle();
				bundle.putString("dev_uid", deviceInfo.uid);
				bundle.putString("dev_uuid", deviceInfo.uuid);
				bundle.putString("dev_nickname", deviceInfo.nickname);
				bundle.putString("conn_status", connStatus);
				bundle.putString("view_acc", deviceInfo.viewAccount);
				bundle.putString("view_pwd", deviceInfo.viewPassword);
				bundle.putInt("camera_channel", channelIndex);
				bundle.putInt("dev_type", deviceInfo.deviceType);

				Intent intent = new Intent();
				intent.putExtras(bundle);
				intent.setClass(DvrLiveViewNewActivity.this, EventListNewActivity.class);
				// Request code 3 identifies the event list result. The extras give
				// EventListNewActivity the device identity, credentials, channel and connection
				// status.
				startActivityForResult(intent, 3);
				break;
			case R.id.btnMAX:
				displayMode = 1;

				// displayMode takes only 1, 3 or 5 here and is remembered after
				// changeVideoQuality.
				changeVideoQuality(displayMode);
				
				resetQvgaState();
				break;
			case R.id.btnMID:
				displayMode = 3;

				changeVideoQuality(displayMode);
				
				resetQvgaState();
				break;
			case R.id.btnMIN:
				displayMode = 5;

				changeVideoQuality(displayMode);
				
				resetQvgaState();
				break;				
			case R.id.layout_update_ota: {
				startUpgrade();
			}
				break;
			case R.id.rl_online:
				if(connectionStatusButton != null){
					// A click while the status is connecting does nothing. Connected restarts the
					// stream, wrong password asks for a new one, and any other status reconnects.
					if (!getText(R.string.connstus_connecting).toString()
							.equals(connStatus)) {

						if (getText(R.string.connstus_connected).toString().equals(
								connStatus)) {
							loadingProgressBar.setVisibility(View.VISIBLE);
							disconnectOverlay.setVisibility(View.VISIBLE);
							coverView.setVisibility(View.GONE);
							Log.e(TAG, "---progressBar show 2---");
							if (videoMonitor != null) {
								videoMonitor.TK_deattachCamera();
							}
							// Only one watch timeout stays pending. The old one is cancelled
							// before re-posting, and 30 * 60 * 1000 = 1,800,000 ms is thirty
							// minutes.
							cancelDelayRun30Min();
							handler.postDelayed(watchTimeoutRunnable, 30 * 60 * 1000);
							// With a delay of 0, the restart still runs after this click handler
							// returns, once the monitor has been detached.
							handler.postDelayed(new Runnable() {

								@Override
								public void run() {
									if (NewMultiViewActivity.isCodecUnavailable) {
										camera.TK_startShow(channelIndex, true, NewMultiViewActivity.isCodecUnavailable, false);
									} else {
										camera.TK_startShow(channelIndex, true, NewMultiViewActivity.isCodecUnavailable, false);
									}
									videoMonitor.TK_attachCamera(camera,
											channelIndex);
								}
							}, 0);
						} else if (getText(R.string.connstus_wrong_password)
								.toString().equals(connStatus)) {

							AlertDialog alertDialog = new AlertDialog.Builder(
									new ContextThemeWrapper(
											DvrLiveViewNewActivity.this,
											R.style.HoloAlertDialog)).create();
							alertDialog.setIcon(android.R.drawable.ic_menu_more);
							LayoutInflater factory = alertDialog.getLayoutInflater();
							View view = factory
									.inflate(R.layout.modify_dev_password, null);

							alertDialog.setView(view);
							((TextView) view.findViewById(R.id.txt_titiletip))
									.setText(getText(R.string.txt_input_password));
							final EditText editText = (EditText) view
									.findViewById(R.id.edtText);
							Button btok = (Button) view.findViewById(R.id.btnOK);
							Button btcancel = (Button) view
									.findViewById(R.id.btnCancel);

							btok.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									String inputPwd = editText.getText().toString();

									// The new password is saved to deviceInfo and the database before
									// reconnecting, so the next connect uses it. An empty input is
									// stored as is.
									deviceInfo.viewPassword = inputPwd;

									DeviceDatabase db = new DeviceDatabase(
											DvrLiveViewNewActivity.this);
									db.updateDevice(deviceInfo.dbId, deviceInfo.uid,
											deviceInfo.nickname, "", "", deviceInfo.viewAccount,
											deviceInfo.viewPassword, deviceInfo.eventNotification,
											deviceInfo.channel);

									camera.TK_disconnect();
									// With hasAuthKey, authKey is passed as the extra connect
									// argument. Otherwise the three-argument connect is used.
									if (hasAuthKey) {
										camera.TK_connect(deviceInfo.uid,
												deviceInfo.viewAccount, deviceInfo.viewPassword, authKey);
									} else {
										camera.TK_connect(deviceInfo.uid,
												deviceInfo.viewAccount, deviceInfo.viewPassword);
									}

									alertDialog.dismiss();
								}
							});
							btcancel.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									alertDialog.dismiss();
								}
							});

							alertDialog.show();
						} else {
							if (camera != null) {
								camera.TK_disconnect();
								if (videoMonitor != null) {
									videoMonitor.TK_deattachCamera();
								}

								// The reconnect is posted rather than called directly, so it runs
								// after the disconnect and detach in this handler have finished.
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										if (hasAuthKey) {
											camera.TK_connect(deviceUid2,
													deviceInfo.viewAccount, deviceInfo.viewPassword, authKey);
										} else {
											camera.TK_connect(deviceUid2,
													deviceInfo.viewAccount, deviceInfo.viewPassword);
										}
									}
								}, 0);
							}
						}
					}
				}
				
				break;
			
			case R.id.bar_text:
				if (deviceInfo != null) {
					// This rename dialog sends the new name without the duplicate-name check used
					// by the tvTitle dialog.
					AlertDialog alertDialog = new AlertDialog.Builder(
							new ContextThemeWrapper(DvrLiveViewNewActivity.this, R.style.HoloAlertDialog)).create();
					alertDialog.setIcon(android.R.drawable.ic_menu_more);
					LayoutInflater inflater = alertDialog.getLayoutInflater();
					View v2 = inflater.inflate(R.layout.modify_dev_name, null);

					alertDialog.setView(v2);
					((TextView) v2.findViewById(R.id.txt_titiletip)).setText(getText(R.string.txtChannelName));
					final EditText editText = (EditText) v2.findViewById(R.id.edtText);
					Button btok = (Button) v2.findViewById(R.id.btnOK);
					Button btcancel = (Button) v2.findViewById(R.id.btnCancel);

					btok.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							eventType2 = editText.getText().toString();

							if (eventType2.length() == 0) {
								showMessageDialog(getString(R.string.tips_all_field_can_not_empty),
										getString(R.string.ok));

								if (!editText.isFocused()) {
									editText.requestFocus();

									alertDialog.dismiss();
								}
								return;

							} else {
								
								if (!eventType2.equalsIgnoreCase(channelName)) {
									camera.TK_sendIOCtrlToChannel(
											0,
											1458,
											AVIOCTRLDEFs.SMsgAVIoctrlSetChannelNameReq
													.parseContent(channelIndex, eventType2));
								}

								alertDialog.dismiss();
							}

						}
					});
					btcancel.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							alertDialog.dismiss();
						}
					});

					alertDialog.show();
				}

				break;
			}

		}
	};


	/**
	 * When the snapshot finishes, the file at deviceUid is copied to the album for deviceUid2.
	 * Message 98 is sent only if that save succeeds.
	 */
	private InterfaceCtrl.SimpleCameraListener snapshotListener = new InterfaceCtrl.SimpleCameraListener() {
		@Override
		public void OnSnapshotComplete() {
			Log.i(TAG, "  OnSnapshotComplete-----");
			boolean success = StoragePathUtils.saveImageToAlbum(
					deviceUid2, deviceUid);
			if (success) {
				Message message = handler.obtainMessage();
				message.what = 98;
				handler.sendMessage(message);
			}
		}
	};
}
