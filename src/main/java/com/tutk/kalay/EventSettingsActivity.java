/*
 * Turns a camera's motion detection on or off and shows its sensitivity level. onCreate finds the
 * CameraDevice and DeviceInfo matching the dev_uuid and dev_uid extras, registers this activity as
 * IOTC listener and requests the current settings. Replies reach receiveIOCtrlData, which forwards
 * them to handler so the views are updated on the handler's thread. Toggling the switch calls
 * applyMotionSettings, which maps sensLevel to a sensitivity value, sends it and arms a 20-second
 * timeoutTask. A type 805 reply or the timeout then settles the switch and labels. The sensitivity
 * row opens SensitivityActivity, whose result updates sensLevel.
 */
package com.tutk.kalay;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.clarecontrols.clarevisionplustutk.R;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;
import com.tutk.kalay.camera.CameraDevice;
import com.tutk.kalay.view.MessageDialog;
import com.tutk.utils.LogUtils;

public class EventSettingsActivity extends Activity implements IRegisterIOTCListener {
	private Switch mainSwitch;
	private TextView sensLeftText;
	private TextView sensText;
	private LinearLayout sensLayout;
	private RelativeLayout loadingLayout;
	
	private String[] sensLabels;
	/**
	 * A settings reply (type 807) overwrites the switch and labels only while this is set.
	 */
	private boolean initialLoad = true;
	private int motionValue = -1;
	/**
	 * Index into sensLabels, 0 to 3. It is -1 until settings arrive or a level is picked, and -1
	 * makes applyMotionSettings fail at once when switching on.
	 */
	private int sensLevel = -1;
	
	String devUuid = "";
	String devUid = "";
	/**
	 * The switch state being requested. The reply and timeout handlers use it to confirm or revert
	 * the views.
	 */
	private boolean targetEnabled = false;
	private CameraDevice camera;
	private DeviceInfo deviceInfo;
	/**
	 * True from a switch tap until a reply, the timeout or a failed send. Type 805 replies that
	 * arrive while it is false are ignored.
	 */
	private boolean waitingResponse = false;
	
	/**
	 * When AppUtils.isCurrentPackageIn reports the running package is listed here, the action bar
	 * is hidden instead of showing the title.
	 */
	private String[] blockedPackages = {
			"com.tutk.shamolang"
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 0 is the SensitivityActivity launch below. The returned sens value is used
		// directly as an index into sensLabels. Only the label and sensLevel change here; the
		// device gets the new level the next time the switch sends an "on" request.
		if ((requestCode == 0) && (resultCode == RESULT_OK)) {
			sensLevel = data.getIntExtra("sens", 0);
			sensText.setText(sensLabels[sensLevel]);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (!AppUtils.isCurrentPackageIn(this, blockedPackages)) {
			ActionBar bar = getActionBar();
	        bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			bar.setCustomView(R.layout.titlebar);
			
			TextView titleText = (TextView) findViewById(R.id.bar_text);
			titleText.setText(getText(R.string.txtEventSetting));
		} else {
			ActionBar bar = getActionBar();
			bar.hide();
		}

        setContentView(R.layout.event_settings);

	    loadingLayout = (RelativeLayout)findViewById(R.id.layout_loading);
	    // The loading overlay stays up until a settings reply arrives. With no matching camera
	    // nothing is requested, so it stays visible.
	    loadingLayout.setVisibility(View.VISIBLE);
	   
	    Bundle myBundle = getIntent().getExtras();
	    devUuid = myBundle.getString("dev_uuid");
	    devUid = myBundle.getString("dev_uid");

	    for(CameraDevice cam : InitCamActivity.cameraList){
	    	if(devUuid.equalsIgnoreCase(cam.getUuid()) && devUid.equalsIgnoreCase(cam.getUid())){
	    		camera = cam;
	    		camera.registerIOTCListener(this);
	    		camera.requestMotionDetection();
    			break;
	    	}
	    }
	    
	    // deviceInfo supplies the channel used when sending new settings. Without a match, every
	    // send fails in applyMotionSettings.
	    for (DeviceInfo device : InitCamActivity.deviceInfos) {
			if (devUuid.equalsIgnoreCase(device.uuid) && devUid.equalsIgnoreCase(device.uid)) {
				deviceInfo = device;
				break;
			}
		}
	    
		mainSwitch = (Switch) findViewById(R.id.swMain);
		sensLeftText = (TextView) findViewById(R.id.tvSens_left);
		// The sensitivity views start disabled and are enabled only once the device reports
		// detection as on, or after a successful "on" request.
		sensLeftText.setEnabled(false);
		sensText = (TextView) findViewById(R.id.tvSens);
		sensText.setEnabled(false);
		sensLayout = (LinearLayout) findViewById(R.id.layoutSens);
		sensLayout.setEnabled(false);
		sensLabels = getResources().getStringArray(R.array.motion_detection_ignore);

		mainSwitch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Set before sending; applyMotionSettings clears it again if it cannot send.
				waitingResponse = true;
				targetEnabled = mainSwitch.isChecked();
				applyMotionSettings(targetEnabled);
			}

		});

		sensLayout.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
					// The current sensLevel is passed as sens, so the picker can start from it.
					Intent intent = new Intent(EventSettingsActivity.this, SensitivityActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("dev_uid", devUid);
					bundle.putString("dev_uuid", devUuid);
					bundle.putInt("sens", sensLevel);
					intent.putExtras(bundle);
					startActivityForResult(intent, 0);
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		// Waiting is cleared and the timeout removed first, so a pending timeoutTask cannot touch
		// the views after the activity is gone.
		waitingResponse = false;
		cancelTimeout();
		if (camera != null) {
			DebugLog.info("EventSettingsActivity", " ==== onDestroy ====");
			camera.unregisterIOTCListener(this);
		}
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Back unregisters the listener and returns RESULT_OK before finishing. onDestroy then
			// unregisters again if camera is set.
			if (camera != null) {
				camera.unregisterIOTCListener(this);
			}
			setResult(RESULT_OK);
    		 
    	    finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {
	}

	@Override
	public void receiveChannelInfo(Camera camera, int channelId, int resultCode) {
		
	}
	
	@Override
	public void receiveIOCtrlData(Camera camera, int sessionChannel, int avIOCtrlMsgType, byte[] data) {
		// Only replies from this activity's camera are forwarded. The message type becomes
		// msg.what, and the payload and session channel travel in the bundle.
		if (this.camera == camera) {
			Bundle bundle = new Bundle();
			bundle.putInt("sessionChannel", sessionChannel);
			bundle.putByteArray("data", data);
			
			Message msg = handler.obtainMessage();
			msg.what = avIOCtrlMsgType;
			msg.setData(bundle);
			
			handler.sendMessage(msg);
		}
	}
	
	private Handler handler = new Handler() {
		public void handleMessage(final Message msg) {
			Bundle bundle = msg.getData();
			byte data[] = bundle.getByteArray("data");
			switch (msg.what) {
				// motion detection settings received
				case 807:
					loadingLayout.setVisibility(View.GONE);
					// Reads a little-endian int at byte offset 4 as the motion value; 0 or less
					// means detection is off.
					motionValue = Packet.byteArrayToInt_Little(data, 4);
					if (initialLoad) {
						if (motionValue > 0) {
							mainSwitch.setChecked(true);
							sensLayout.setEnabled(true);
							sensText.setEnabled(true);
							sensLeftText.setEnabled(true);
							// Ranges map to levels: up to 35 gives 0, 36 to 65 gives 1, 66 to 95
							// gives 2, above 95 gives 3. For example, 50 gives level 1 and
							// sensLabels[1], and applyMotionSettings would send 50 back for level
							// 1.
							if (motionValue <= 35) {
								sensText.setText(sensLabels[0]);
								sensLevel = 0;
							} else if ((motionValue > 35) && (motionValue <= 65)) {
								sensText.setText(sensLabels[1]);
								sensLevel = 1;
							} else if ((motionValue > 65) && (motionValue <= 95)) {
								sensText.setText(sensLabels[2]);
								sensLevel = 2;
							} else if ((motionValue > 95)) {
								sensText.setText(sensLabels[3]);
								sensLevel = 3;
							}
						} else {
							// Off is shown with the record-off text, but sensLevel becomes 3, so
							// switching on later sends 100.
							sensText.setText(R.string.txtRecordOff);
							sensLevel = 3;
						}
					}
				break;
					
				// result of changing the motion detection settings
				case 805: {
					if (waitingResponse) {
						waitingResponse = false;
						cancelTimeout();
						loadingLayout.setVisibility(View.GONE);
						// The first four payload bytes are the little-endian result code; 0 means
						// the device accepted the change.
						int[] result = new int[1];
						byte[] resultBytes = new byte[4];
						System.arraycopy(data, 0, resultBytes, 0, 4);
						result[0] = Packet.byteArrayToInt_Little(resultBytes);
						DebugLog.debug("EventSettingsActivity", "==== IOTYPE_USER_IPCAM_SETPASSWORD_RESP ==== "+"result ="+result[0]);
						if (result[0]==0) {
							// On success the views take the requested state. When switching on,
							// sensLevel is at least 0 here, because a -1 level never reaches the
							// camera.
							mainSwitch.setChecked(targetEnabled);
							sensLayout.setEnabled(targetEnabled);
							sensText.setEnabled(targetEnabled);
							sensLeftText.setEnabled(targetEnabled);
							if (targetEnabled) {
								sensText.setText(sensLabels[sensLevel]);
							} else {
								sensText.setText(R.string.txtRecordOff);
							}
							Toast.makeText(EventSettingsActivity.this, getText(R.string.tips_edit_camera_success).toString(), Toast.LENGTH_SHORT).show();
						} else {
							// On failure the views revert to the opposite of the request. When
							// reverting to on, the saved level label is restored if a level is
							// known; otherwise the off text is shown.
							mainSwitch.setChecked(!targetEnabled);
							sensLayout.setEnabled(!targetEnabled);
							sensText.setEnabled(!targetEnabled);
							sensLeftText.setEnabled(!targetEnabled);
							if (!targetEnabled && sensLevel >= 0) {
								sensText.setText(sensLabels[sensLevel]);
							} else {
								sensText.setText(R.string.txtRecordOff);
							}
							Toast.makeText(EventSettingsActivity.this, getText(R.string.tips_edit_camera_fail).toString(), Toast.LENGTH_SHORT).show();
						}
					}
				}
				break;
			}
		}
	};

	

	@Override
	public void receiveFrameData(Camera camera, int avChannel, int width, int height, boolean isIFrame) {
		
	}

	@Override
	public void receiveFrameDataForMediaCodec(Camera camera, int sessionChannel, byte[] buf, int length, int frameNumber, byte[] frameInfo, boolean isIFrame, int codecId) {
	}

	@Override
	public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {
		
	}

	private void applyMotionSettings(Boolean isCheck) {
		LogUtils.I("EventSettingsActivity", "[SettingSwich]-ischeck = " + isCheck + ", mSensPosition = " + sensLevel);
		loadingLayout.setVisibility(View.VISIBLE);
		cancelTimeout();
		// Any earlier pending timeout is removed first, so only one 20000 ms timer is armed. A
		// type 805 reply or onDestroy cancels it.
		handler.postDelayed(timeoutTask, 20000);
		int sensitivity = -1;
		// Levels 0 to 3 map to 25, 50, 75 and 100. Any other level, such as -1 before settings
		// load, leaves -1. Switching off always sends 0.
		if (isCheck) {
			switch (sensLevel) {
			case 0:
				sensitivity = 25;
				break;
			case 1:
				sensitivity = 50;
				break;
			case 2:
				sensitivity = 75;
				break;
			case 3:
				sensitivity = 100;
				break;
			default:
				break;
			}
		} else {
			sensitivity = 0;
		}

		// Sends only with a valid value, a camera and a deviceInfo. Otherwise it undoes the tap at
		// once: the timeout and loading overlay are dropped, and the failure toast is shown.
		if (sensitivity >= 0 && camera != null && deviceInfo != null) {
			camera.setMotionDetection(deviceInfo.channel, sensitivity);
		} else {
			cancelTimeout();
			loadingLayout.setVisibility(View.GONE);
			waitingResponse = false;
			mainSwitch.setChecked(!isCheck);
			sensLayout.setEnabled(!isCheck);
			sensText.setEnabled(!isCheck);
			sensLeftText.setEnabled(!isCheck);
			Toast.makeText(EventSettingsActivity.this, getText(R.string.tips_edit_camera_fail).toString(), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Runs if no type 805 reply arrives within 20 seconds. It stops waiting, reverts the switch
	 * and sensitivity views to the opposite of the request, and shows a timeout dialog.
	 */
	private Runnable timeoutTask = new Runnable() {
		
		@Override
		public void run() {
			waitingResponse = false;
			loadingLayout.setVisibility(View.GONE);
			mainSwitch.setChecked(!targetEnabled);
			sensLayout.setEnabled(!targetEnabled);
			sensText.setEnabled(!targetEnabled);
			sensLeftText.setEnabled(!targetEnabled);
			showMessage(getString(R.string.txtTimeout), getString(R.string.ok));
		}
	};

	private void cancelTimeout() {
		if (timeoutTask != null) {
			handler.removeCallbacks(timeoutTask);
		}
	}
	
	private void showMessage(String msg, String btn1) {
		final MessageDialog dialog = new MessageDialog(this, msg, btn1);
		dialog.show();
	}

	@Override
	public void retStartListen(Camera camera, int channel, Boolean isDecoding) {
		
	}
	
	@Override
	public void debugSessionInfo(Camera camera, int sid) {
		
	}

	@Override
	public void debugIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, int result, byte[] data) {
		
	}

	@Override
	public void debugChannelInfo(Camera camera, int avChannel, int avIndex) {
		
	}

	@Override
	public void retStartChannel(Camera camera, int channelId, int resultCode)
	{
		
	}

	@Override
	public void receiveJsonIOCtrlData(Camera camera, int avChannel, String request, String[] response, int timeoutSec, int result) {
		
	}
}
