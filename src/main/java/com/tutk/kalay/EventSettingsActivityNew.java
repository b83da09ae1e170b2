/*
 * Shows and changes one camera's motion detection setting. onCreate finds the camera and its
 * DeviceInfo in InitCamActivity's shared lists by uuid and uid, registers as listener and asks for
 * the current value. Camera replies reach receiveIOCtrlData and are posted to handler, which fills
 * in the switch and sensitivity on a type 807 reply and confirms or reverts the toggle on a type
 * 805 reply. A switch click turns the chosen sensitivity into a value, sends it, and posts a
 * 20-second timeout that undoes the toggle if no reply comes. The click, handler and timeout share
 * waitingResponse and motionEnabled to decide whether a reply still counts.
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

public class EventSettingsActivityNew extends Activity implements IRegisterIOTCListener{
	
	/**
	 * Set in onCreate only if a camera matches both ids; while null, toggles are refused and the
	 * unregister calls are skipped.
	 */
	private CameraDevice device;
	/**
	 * Supplies the channel passed to setMotionDetection; while null, toggles are refused.
	 */
	private DeviceInfo deviceInfo;
	private Switch motionSwitch;
	private TextView sensText;
    private TextView sensLeftText;
	private LinearLayout sensLayout;
	private RelativeLayout eventTypeLayout;

	String devUuid = "";
	String devUid = "";
	/**
	 * Labels from the motion_detection_ignore array, indexed by sensPosition 0 to 3.
	 */
	private String[] sensitive;
	
	private int motionValue = -1;
	/**
	 * Stays -1 until a reply or the sensitivity screen sets it; enabling the switch while it is -1
	 * maps to value -1 and is refused.
	 */
	private int sensPosition = -1;
	/**
	 * The state the user asked for; the handler and the timeout use it to confirm the toggle or
	 * restore the opposite state.
	 */
	private boolean motionEnabled=false;

	/**
	 * True only between a switch click and its reply, refusal or timeout; type 805 replies outside
	 * that window are ignored.
	 */
	private boolean waitingResponse = false;
	private static final String TAG = "EventSettingsActivity";
	private String[] noActionBarPackages = new String[] { "com.tutk.shamolang" };

	private RelativeLayout loadingLayout;
	private boolean firstLoad = true;

    /**
     * This runnable is intended as a timeout response in case the camera does not give response on time
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run(){
			// Clearing the flag first makes a late reply be ignored; the views then return to the
			// state before the toggle.
			waitingResponse = false;
			loadingLayout.setVisibility(View.GONE);
			motionSwitch.setChecked(!motionEnabled);
			sensLayout.setEnabled(!motionEnabled);
			sensText.setEnabled(!motionEnabled);
            sensLeftText.setEnabled(!motionEnabled);
			showMessageDialog(getString(R.string.txtTimeout),getString(R.string.ok));
        }
    };

	/**
	 * This function will cancel the timeout response from camera that given in the timeoutRunnable
	 */
    private void cancelTimeout(){
		if(timeoutRunnable!=null) {
			handler.removeCallbacks(timeoutRunnable);
		}
    }

	@Override
	public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate,
			int onlineNumber, int frameCount, int incompleteFrameCount) {
	}

	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {
	}

	@Override
	public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
	}

	@Override
	public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {

		// Only replies from this screen's camera are forwarded; the payload and channel go in a
		// bundle and the message type in what, so handling runs on the handler's thread.
		if(device == camera) {
			Bundle bundle = new Bundle();
			bundle.putInt("sessionChannel", avChannel);
			bundle.putByteArray("data", data);
			
			Message msg = handler.obtainMessage();
			msg.what = avIOCtrlMsgType;
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
	}

	@Override
	public void receiveFrameData(Camera camera, int avChannel, int width, int height, boolean isIFrame) {
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch(requestCode){
		case 0:
			if (resultCode==RESULT_OK) {
				// A missing extra falls back to position 0; the label changes here but nothing is
				// sent until the next switch click.
				sensPosition = intent.getIntExtra("sens", 0);
				sensText.setText(sensitive[sensPosition]);
			}
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Packages in noActionBarPackages get no action bar. All others get the custom title bar.
		if (!AppUtils.isCurrentPackageIn(this, noActionBarPackages)) {
			ActionBar actionBar = getActionBar();
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			actionBar.setCustomView(R.layout.titlebar);
			TextView titleText = (TextView) this.findViewById(R.id.bar_text);
			titleText.setText(getText(R.string.txtEventSetting));
		}else{
			ActionBar actionBar = getActionBar();
			actionBar.hide();
		}

		setContentView(R.layout.event_settings);

		loadingLayout = (RelativeLayout) findViewById(R.id.layout_loading);
		loadingLayout.setVisibility(View.VISIBLE);

		eventTypeLayout = (RelativeLayout) findViewById(R.id.layout_event_type);
		
		Bundle bundle = getIntent().getExtras();
		devUuid = bundle.getString("dev_uuid");
		devUid = bundle.getString("dev_uid");

		// Takes the first camera whose uuid and uid both match, ignoring case; the listener is
		// registered before the request so the reply is delivered here.
		for(CameraDevice cam : InitCamActivity.cameraList) {
        	if(devUuid.equalsIgnoreCase(cam.getUuid())
        	        && devUid.equalsIgnoreCase(cam.getUid())) {
				device = cam;
				device.registerIOTCListener(this);
				device.requestMotionDetection();
				break;
			}
		}

		for(DeviceInfo info : InitCamActivity.deviceInfos){
        	if(devUuid.equalsIgnoreCase(info.uuid) && devUid.equalsIgnoreCase(info.uid)){
				deviceInfo = info;
				break;
			}
		}
		
		motionSwitch=(Switch)findViewById(R.id.swMain);
		sensLeftText=(TextView)findViewById(R.id.tvSens_left);
		// The sensitivity views start disabled and are enabled only once a reply shows detection
		// on.
		sensLeftText.setEnabled(false);
		sensText=(TextView)findViewById(R.id.tvSens);
		sensText.setEnabled(false);
		sensLayout=(LinearLayout)findViewById(R.id.layoutSens);
		sensLayout.setEnabled(false);
		sensitive=getResources().getStringArray(R.array.motion_detection_ignore);

		motionSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Set before sending so the type 805 reply is accepted; isChecked already reflects
				// the click.
				waitingResponse = true;
				motionEnabled = motionSwitch.isChecked();
				setMotionDetection(motionEnabled);
            }
		});
		
		sensLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(EventSettingsActivityNew.this, SensitivityActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("dev_uid", devUid);
				bundle.putString("dev_uuid", devUuid);
				// The current position, possibly -1, is passed so the sensitivity screen can show
				// it.
				bundle.putInt("sens", sensPosition);
				intent.putExtras(bundle);
				startActivityForResult(intent, 0);
			}
		});

		eventTypeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(EventSettingsActivityNew.this, EventConfigureActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("dev_uid", devUid);
				bundle.putString("dev_uuid", devUuid);
				bundle.putInt("type", 1);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
	}
	
	/**
	 * This function handles the motion detection setting option
	 *
	 * @param enable send true to enable motion detection, false for disable
	 */
    private void setMotionDetection(Boolean enable){
        LogUtils.I(TAG, "[SettingSwich]-ischeck = " + enable + ", mSensPosition = " + sensPosition );

        // 0 disables motion detection
        int value = 0;
        loadingLayout.setVisibility(View.VISIBLE);
		cancelTimeout();
        // Any earlier timeout was cancelled just above, so only one is pending; it fires after
        // 20000 ms.
        handler.postDelayed(timeoutRunnable, 20000);

        if(enable){
			// Each step raises the value by 25, for example position 2 sends 75; a disabled switch
			// keeps value 0.
			switch(sensPosition){
				case 0:
					value = 25;
					break;
				case 1:
					value = 50;
					break;
				case 2:
					value = 75;
					break;
				case 3:
					value = 100;
					break;
				default:
					value = -1;
					break;
			}
		}
        // On refusal, everything started above is undone and the switch is flipped back, because
        // the click had already toggled it.
        if(value < 0 || device == null || deviceInfo == null){
			cancelTimeout();
			loadingLayout.setVisibility(View.GONE);
			waitingResponse = false;
			motionSwitch.setChecked(!enable);
            return;
		}

        // The outcome comes back as a type 805 reply in handler, or as the timeout.
        device.setMotionDetection(deviceInfo.channel, value);
    }

    /**
     * This function will handle the IOTYPE returned by the camera
     */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			byte[] data = bundle.getByteArray("data");
			byte[] temp = null;
			int result = -1;

			// Any other message type is ignored.
			switch (msg.what) {
				case 807:
					loadingLayout.setVisibility(View.GONE);
					// Reads a little-endian int at byte offset 4; while firstLoad is set it drives
					// the views, for example 50 falls in 36 to 65 and selects position 1.
					motionValue = Packet.byteArrayToInt_Little(data, 4);
					if(firstLoad) {
						if (motionValue > 0) {
							motionSwitch.setChecked(true);
							sensLayout.setEnabled(true);
							sensText.setEnabled(true);
							sensLeftText.setEnabled(true);
							if (motionValue <= 35) {
								sensText.setText(sensitive[0]);
								sensPosition = 0;
							} else if (motionValue > 35 && motionValue <= 65) {
								sensText.setText(sensitive[1]);
								sensPosition = 1;
							} else if (motionValue > 65 && motionValue <= 95) {
								sensText.setText(sensitive[2]);
								sensPosition = 2;
							} else if (motionValue > 95) {
								sensText.setText(sensitive[3]);
								sensPosition = 3;
							}
						} else {
							// Zero or less means detection is off, so the label is cleared and
							// position 3 is kept, making a later enable send 100.
							sensText.setText("");
							sensPosition = 3;
						}
					}
					break;

				case 805:
					// Replies with no pending toggle, including those after a timeout, change
					// nothing.
					if(!waitingResponse) break;

					waitingResponse = false;
					cancelTimeout();
					loadingLayout.setVisibility(View.GONE);
					temp = new byte[4];
					// The result is the little-endian int in the first four bytes; 0 counts as
					// success and anything else as failure.
					System.arraycopy(data, 0, temp, 0, 4);
					result = Packet.byteArrayToInt_Little(temp);
					DebugLog.debug(TAG, "==== IOTYPE_USER_IPCAM_SETPASSWORD_RESP ==== result ="+result);
					if(result == 0){
						// On success the requested state and its sensitivity label are applied.
						motionSwitch.setChecked(motionEnabled);
						sensLayout.setEnabled(motionEnabled);
						sensText.setEnabled(motionEnabled);
						sensLeftText.setEnabled(motionEnabled);
						if (motionEnabled) {
							sensText.setText(sensitive[sensPosition]);
						} else {
							sensText.setText("");
						}
						Toast.makeText(EventSettingsActivityNew.this, getText(R.string.tips_edit_camera_success).toString(), Toast.LENGTH_SHORT).show();
					} else {
						// On failure the views return to the opposite of the requested state.
						motionSwitch.setChecked(!motionEnabled);
						sensLayout.setEnabled(!motionEnabled);
						sensText.setEnabled(!motionEnabled);
						sensLeftText.setEnabled(!motionEnabled);
						sensText.setText("");
						Toast.makeText(EventSettingsActivityNew.this, getText(R.string.tips_edit_camera_fail).toString(), Toast.LENGTH_SHORT).show();
					}
					break;
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// Unregisters before finishing so no further replies reach this screen; the caller
				// receives RESULT_OK.
				if(device != null) {
					device.unregisterIOTCListener(this);
				}
				setResult(RESULT_OK);
				finish();
				break;
		}
		// The superclass still gets the key event after finish.
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * This function will show message dialog
	 *
	 * @param text input the text content of the dialog
	 * @param btnText input the text of the positive button
	 */
	private void showMessageDialog(String text, String btnText){
		MessageDialog dialog = new MessageDialog(EventSettingsActivityNew.this, text, btnText);
		dialog.show();
	}

	@Override
	protected void onDestroy() {
		//Remove any posted data/action related to this Activity before destroy
		waitingResponse = false;
		// Removing the pending timeout keeps it from touching views after destroy.
		cancelTimeout();
		if(device != null) {
			DebugLog.info(TAG, " ==== onDestroy ====");
			device.unregisterIOTCListener(this);
		}
		super.onDestroy();
	}

	@Override
	public void receiveJsonIOCtrlData(Camera camera, int avChannel, String request,
									  String[] response, int timeoutSec, int result) {
	}

	@Override
	public void retStartChannel(Camera camera, int avChannel, int result) {
	}

	@Override
	public void receiveFrameDataForMediaCodec(Camera camera, int avChannel,
			byte[] buf, int length, int frameNumber, byte[] frameInfo, boolean isIFrame,
			int codecId) {
	}

	@Override
	public void debugSessionInfo(Camera camera, int sid) {
	}

	@Override
	public void debugChannelInfo(Camera camera, int avChannel, int avIndex) {
	}

	@Override
	public void debugIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, int result,
			byte[] data) {
	}

	@Override
	public void retStartListen(Camera camera, int avChannel, Boolean isDecoding) {
	}
}
