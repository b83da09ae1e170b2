/*
 * Shows a tip containing a camera's IP address, with the title set for event recording or event
 * type depending on the type extra. onCreate finds the CameraDevice matching the dev_uuid and
 * dev_uid extras, registers cameraListener on it and asks for the device IP. The listener parses
 * the reply and fills tipsView through runOnUiThread. onDestroy unregisters the same listener
 * instance.
 */
package com.tutk.kalay;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.clarecontrols.clarevisionplustutk.R;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.Packet;
import com.tutk.IOTC.camera.InterfaceCtrl;
import com.tutk.utils.LogUtils;

public class EventConfigureActivity extends Activity {

	private final String TAG = EventConfigureActivity.class.getSimpleName();
	
	private int type;
	private String devUuid;
	private String devUid;
	private com.tutk.kalay.camera.CameraDevice camera;
	private TextView tipsView;
	
	InterfaceCtrl.SimpleIRegisterIOTCListener cameraListener = new InterfaceCtrl.SimpleIRegisterIOTCListener() {
		public void receiveIOCtrlData(Camera camera, int sessionChannel, int avIOCtrlMsgType, byte[] data) {
			// Replies from any other camera that reaches this listener are ignored; the check
			// compares object identity.
			if (EventConfigureActivity.this.camera != camera)
				return;
			switch (avIOCtrlMsgType) {
				case 805306370:
					// The payload must hold at least 20 bytes: a little-endian result int at
					// offset 0, then a 16-byte address field at offsets 4 to 19. A nonzero result
					// leaves the tip unchanged.
					if (data != null && data.length >= 20) {
						int result = Packet.byteArrayToInt_Little(data, 0);
						if (result == 0) {
							byte[] ip = new byte[16];
							System.arraycopy(data, 4, ip, 0, 16);
							String ipv4 = bytesToString(ip);
							LogUtils.I(TAG, "设备IP = " + ipv4);
							String tips = String.format(getResources().getString(R.string.configure_event_recording_tips), ipv4);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									tipsView.setText(tips);
								}
							});
						}
					}
					break;
			}
		}
	};
	
	/**
	 * Appends bytes as characters up to the first zero byte or the array end. For example, bytes
	 * '1', '.', '2', 0 give "1.2". Each byte is cast straight to char.
	 */
	private String bytesToString(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < data.length; ++i) {
			if (data[i] == 0) {
				break;
			}
			sb.append((char)data[i]);
		}
		return sb.toString();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		type = intent.getIntExtra("type", 0);
		devUuid = intent.getStringExtra("dev_uuid");
		devUid = intent.getStringExtra("dev_uid");
		
		ActionBar bar = getActionBar();
		bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		bar.setCustomView(R.layout.titlebar);
		
		TextView titleText = (TextView) findViewById(R.id.bar_text);
		if (type == 1) {
			titleText.setText(getText(R.string.configure_event_type));
		} else {
			titleText.setText(getText(R.string.configure_event_recording));
		}
		
		setContentView(R.layout.activity_event_configure);
		tipsView = (TextView) findViewById(R.id.tv_event_configure);
		
		// The first camera whose UUID and UID both match, ignoring case, is kept. With no match,
		// camera stays null, no IP request is sent and the tip keeps its layout text.
		for (com.tutk.kalay.camera.CameraDevice camera : InitCamActivity.cameraList) {
			if (devUuid.equalsIgnoreCase(camera.getUuid()) && devUid.equalsIgnoreCase(camera.getUid())) {
				this.camera = camera;
				camera.TK_registerIOTCListener(cameraListener);
				break;
			}
		}
		
		if (this.camera != null) {
			this.camera.requestDeviceIp();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (this.camera != null) {
			this.camera.TK_unregisterIOTCListener(cameraListener);
		}
	}
}
