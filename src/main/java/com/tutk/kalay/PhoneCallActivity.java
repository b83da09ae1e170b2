/*
 * Shows an incoming doorbell call screen for one camera, chosen by the uid and uuid extras, and
 * lets the user answer or reject it. Setup finds the matching CameraDevice and DeviceInfo in
 * InitCamActivity's shared static lists. It starts a looping ringtone, shows a round snapshot and
 * reconnects the camera. IOTC listener callbacks are forwarded to the handler as messages, and
 * messageCallback updates connStatus or handles the answer reply. A 30-second auto-finish runs
 * from creation; pressing answer swaps it for a 30-second reply timeout, which the answer reply
 * (type 1794) cancels.
 */
package com.tutk.kalay;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.clarecontrols.clarevisionplustutk.R;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.camera.InterfaceCtrl;
import com.tutk.kalay.camera.CameraDevice;
import com.tutk.kalay.util.WeakHandler;
import com.tutk.utils.LogUtils;

import java.io.File;

public class PhoneCallActivity extends Activity {
	TextView callText;
	ImageView callImage;
	private ImageButton answerButton, rejectButton;
	Uri ringtoneUri;
	private RelativeLayout loadingLayout;
	private boolean isRequesting;
	
	private String uid, uuid, authKeyValue;
	private boolean hasAuthKey;
	private String connStatus = "";
	private int channel = 0;
	private String eventType = "";
	private String pushSound = "";
	
	private CameraDevice camera = null;
	private DeviceInfo device = null;

	private Handler handler = null ;
	private static final String TAG = "PhoneCallActivity";
	
	/**
	 * Answering sends the answer command at once only when connStatus equals the localized
	 * connected text; otherwise it reconnects first. It then replaces the pending auto-finish with
	 * the reply timeout, so the screen closes 30 s after answering if no 1794 reply arrives.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ibt_ringoff:
				ToneListActity.releasePlayer();
				rejectCall();
				break;
			case R.id.ibt_ringon:
				ToneListActity.releasePlayer();
				isRequesting = true;
				loadingLayout.setVisibility(View.VISIBLE);
				DebugLog.debug(TAG, "==== reconnect ==== mConnStatus" + connStatus);
	
					if(!TextUtils.isEmpty(connStatus) && connStatus.equalsIgnoreCase(getString(R.string.connstus_connected))){
						camera.answerDoorPhone();
					}else{
						reconnectCamera();
					}
				cancelFinish();
				handler.postDelayed(timeoutRunnable,30*1000);
				break;
			default:
				break;
			}
		}
	};

	private String ringtoneDingling = "dingling.mp3";
	private String ringtoneRing01 = "ring01.mp3";
	private String ringtoneRing02 = "ring02.mp3";
	private String ringtoneRing03 = "ring03.wav";

	
	/**
	 * Each callback posts to the handler, so the messages are handled on the handler's thread.
	 * Session and channel results use their result code as msg.what, and IO control data uses its
	 * IO type, so both kinds share one set of cases in messageCallback.
	 */
	private InterfaceCtrl.SimpleIRegisterIOTCListener iotcListener = new InterfaceCtrl.SimpleIRegisterIOTCListener() {

		@Override
		public void receiveChannelInfo(Camera camera, int channelID, int resultCode) {
			DebugLog.debug(TAG, "==== receiveChannelInfo ==== chanel = " + channelID);
			// Channel results count only for this activity's camera and its own channel. IO
			// control data below is accepted from any channel of the camera.
			if (PhoneCallActivity.this.camera == camera && channelID == channel) {
				Bundle bundle = new Bundle();
				bundle.putInt("avChannel",channelID);
				
				Message msg = handler.obtainMessage();
				msg.what = resultCode;
				msg.setData(bundle);
				handler.sendMessage(msg);
			}
		}

		@Override
		public void receiveIOCtrlData(Camera camera, int channelID, int type, byte[] data) {
			DebugLog.debug(TAG, "==== receiveIOCtrlData ==== type = " + type);
			if (PhoneCallActivity.this.camera == camera) {
				
				Bundle bundle = new Bundle();
				bundle.putInt("avChannel",channelID);
				bundle.putByteArray("data", data);

				Message msg = handler.obtainMessage();
				msg.what = type;
				msg.setData(bundle);
				handler.sendMessage(msg);
			}
		}

		@Override
		public void receiveSessionInfo(Camera camera, int resultCode) {
			DebugLog.debug(TAG, "==== receiveSessionInfo ==== stat = " + resultCode);
			if (PhoneCallActivity.this.camera == camera) {
				Bundle bundle = new Bundle();
				
				Message msg = handler.obtainMessage();
				msg.what = resultCode;
				msg.setData(bundle);
				handler.sendMessage(msg);
			}
		}
	};
		
	/**
	 * Session messages carry no "data" entry, so ioData is read only in the 1794 case, which comes
	 * from receiveIOCtrlData.
	 */
	private WeakHandler.MessageCallback  messageCallback = new WeakHandler.MessageCallback() {

		@Override
		public void handleMessage(Message msg) {
			Bundle data=msg.getData() ;
			data.getInt("avChannel");
			byte[] ioData = data.getByteArray("data");
			
			switch (msg.what) {
			case 1:
				DebugLog.debug(TAG, "==== CONNECTION_STATE_CONNECTING run ==== ");
				// A late CONNECTING state does not overwrite the status when the session and
				// channel are already up. Without this check, answering would force a needless
				// reconnect.
				if(!camera.TK_isSessionConnected() || !camera.TK_isChannelConnected(channel)){
					connStatus = getText(R.string.connstus_connecting).toString();
				}
				break;
			case 2:
				// connected
				connStatus = getText(R.string.connstus_connected).toString();
				break;
			case 3:
				DebugLog.debug(TAG, "==== CONNECTION_STATE_DISCONNECTED run ==== ");
				connStatus = getText(R.string.connstus_disconnect).toString();
				break;
			case 4:
				DebugLog.debug(TAG, "==== CONNECTION_STATE_UNKNOWN_DEVICE run ==== ");
				connStatus = getText(R.string.connstus_disconnect).toString();
				break;
			case 6:
				DebugLog.debug(TAG, "==== CONNECTION_STATE_TIMEOUT run ==== ");
				connStatus = getText(R.string.connstus_disconnect).toString();
				break;
			case 8:
				DebugLog.debug(TAG, "==== CONNECTION_STATE_CONNECT_FAILED run ==== ");
				connStatus = getText(R.string.connstus_disconnect).toString();
				break;
			case 1794:
				// answer reply to the doorbell call; byte 1 == 1 means another client already answered
				cancelTimeout();
				// Byte index 1 of the reply decides the outcome: a value of 1 closes the screen
				// with a notice, and any other value opens live view.
				byte responseCode = ioData[1];
				Log.i(TAG,"--接听门铃呼叫--"+responseCode);
				if (responseCode == 1) {
					Toast.makeText(PhoneCallActivity.this, getText(R.string.txt_SomeoneResponded).toString(), Toast.LENGTH_SHORT).show();
					ToneListActity.releasePlayer();
					PhoneCallActivity.this.finish();
				}else{
					openLiveView();
				}
				break;
			}
		}
	};
	
	/**
	 * Hands the device's identity, view credentials, current connStatus and event type to
	 * LiveViewNewActivity, with isAnswer set to true. It then finishes this screen and sets the
	 * static isLiveViewPending flag on NewMultiViewActivity first.
	 */
	private void openLiveView(){
		Bundle bundle = new Bundle();
		Intent intent = new Intent();
		bundle.putString("dev_uid", device.uid);
		bundle.putString("dev_uuid", device.uuid);
		bundle.putString("dev_nickname", device.nickname);
		bundle.putString("conn_status", connStatus);
		bundle.putString("view_acc", device.viewAccount);
		bundle.putString("view_pwd", device.viewPassword);
		bundle.putInt("camera_channel", device.channel);
		bundle.putString("event_type", eventType);
		bundle.putBoolean("isAnswer", true);
		NewMultiViewActivity.isLiveViewPending = true;
		DebugLog.info("robinTPNS","startActivity TO LiveViewNewActivity dev_uid = "+device.uid+" event_type = "+eventType);

		intent.putExtras(bundle);
		intent.setClass(PhoneCallActivity.this,
				LiveViewNewActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Must run after initViews, because it writes into callImage and callText. It needs a non-null
	 * "push_sound" extra for selectRingtone.
	 */
	private void readIntentExtras() {
		Intent liveIntent = getIntent();
		Bundle iBundle = liveIntent.getExtras();
		uid = iBundle.getString("dev_uid");
		uuid = iBundle.getString("dev_uuid");
		iBundle.getString("view_pwd");
		connStatus  = iBundle.getString("conn_status");
		this.channel = iBundle.getInt("camera_channel");
		eventType = iBundle.getString("event_type");
		pushSound = iBundle.getString("push_sound");
		
		selectRingtone(pushSound);
		
		// The auth key flag and value are stored per device under keys built from the uid, for
		// example "abc_auth_key" and "abc_auth_key_value" for uid "abc".
		String auth_key = uid + "_auth_key";
		String auth_key_value = uid + "_auth_key_value";
		this.hasAuthKey = (Boolean) SharedPrefs.get(this, auth_key, false);
		this.authKeyValue = (String)SharedPrefs.get(this, auth_key_value, "");
		
		for (CameraDevice mCamera : InitCamActivity.cameraList) {
			if(uid.equalsIgnoreCase(mCamera.getUid()) && uuid.equalsIgnoreCase(mCamera.getUuid())){
				camera = mCamera;
				this.camera.isInLive = true;
				DebugLog.debug(TAG, "==== myCamera.bIsInLive = true; ====");
				// Registering here ties callbacks to this screen; onDestroy unregisters the same
				// listener.
				camera.TK_registerIOTCListener(iotcListener);
				break;
			}
		}
		
		for(DeviceInfo deviceInfo : InitCamActivity.deviceInfos){
			if(uid.equalsIgnoreCase(deviceInfo.uid) && uuid.equalsIgnoreCase(deviceInfo.uuid)){
				device = deviceInfo;
				break;
			}
		}
		// Without a matching DeviceInfo the screen closes before any reconnect, since
		// reconnectCamera and openLiveView read device fields.
		if (device == null) {
			finish();
			return;
		}
		
		File thumbnailfile  = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Thumbnail/" +device.uid+ "/Snapshot/Snapshot.png");
		// If the snapshot exists but fails to decode, the image stays INVISIBLE, as initViews set
		// it.
		if(thumbnailfile.exists()){
			Bitmap iBitmap = BitmapFactory.decodeFile(thumbnailfile.getAbsolutePath());
			if (iBitmap != null){
				DebugLog.debug(TAG, "mCamera3.iState.getState(ATTACH_IMAGE, bitmap);");
				callImage.setVisibility(View.VISIBLE);
				callImage.setImageBitmap(createCircleBitmap(iBitmap));
			}
		}else{
			callImage.setVisibility(View.VISIBLE);
			callImage.setImageResource(R.drawable.ic_push_default_logo);
		}

		callText.setText(device.nickname);
		
		reconnectCamera();
	}

	/**
	 * Scales the source to 600x600 and draws an opaque circle centred at (300, 300) with radius
	 * 300. It then draws the bitmap with SRC_IN, so only pixels inside the circle survive and the
	 * corners stay transparent.
	 */
	private Bitmap createCircleBitmap(Bitmap bitmap){
		int width = 600, height = 600;
		Bitmap bmp = Bitmap.createScaledBitmap(bitmap, width, height, true);
		
		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(output);
	    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	    float x = (float) (width * 0.5);
		float y = (float) (height * 0.5);
	    canvas.drawCircle(x, y, x, paint);
	    paint.reset();
	    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bmp, 0, 0, paint);
	    
		return output;
	}
	
	/**
	 * Posted 30 s after onCreate by scheduleFinish; it closes an unanswered call with a fade
	 * transition. onDestroy then releases the ringtone.
	 */
	private Runnable finishRunnable = new Runnable() {

		@Override
		public void run() {
			finish();
			overridePendingTransition(R.anim.mainfadein, R.anim.splashfadeout);
		}
	};
	
	
	/**
	 * Posted when answer is pressed and removed by cancelTimeout on a 1794 reply or in onDestroy.
	 */
	private Runnable timeoutRunnable = new Runnable() {
		
		@Override
		public void run() {
			isRequesting = false;
			Toast.makeText(PhoneCallActivity.this, getText(R.string.txtTimeout).toString(), Toast.LENGTH_SHORT).show();
			ToneListActity.releasePlayer();
			PhoneCallActivity.this.finish();
		}
	};
	
	private void initViews() {
		callImage = (ImageView) findViewById(R.id.bg_callimage);
		callText = (TextView) findViewById(R.id.txt_call);
		
		answerButton = (ImageButton) findViewById(R.id.ibt_ringon);
		rejectButton = (ImageButton) findViewById(R.id.ibt_ringoff);
		this.loadingLayout = (RelativeLayout) this.findViewById(R.id.layout_loading);
		this.loadingLayout.setVisibility(View.GONE);
		
		callImage.setVisibility(View.INVISIBLE);
		answerButton.setOnClickListener(clickListener);
		rejectButton.setOnClickListener(clickListener);
	}

	private void selectRingtone(String ringtone) {
		if(ringtone.equalsIgnoreCase(ringtoneDingling)){
			ringtoneUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE+"://"+ this.getApplicationContext().getPackageName()+"/"+R.raw.dingling);
		}else if(ringtone.equalsIgnoreCase(ringtoneRing01)){
			ringtoneUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE+"://"+ this.getApplicationContext().getPackageName()+"/"+R.raw.ring01);
		}else if(ringtone.equalsIgnoreCase(ringtoneRing02)){
			ringtoneUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE+"://"+ this.getApplicationContext().getPackageName()+"/"+R.raw.ring02);
		}else if(ringtone.equalsIgnoreCase(ringtoneRing03)){
			ringtoneUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE+"://"+ this.getApplicationContext().getPackageName()+"/"+R.raw.ring03);
		}else{
			ringtoneUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE+"://"+ this.getApplicationContext().getPackageName()+"/"+R.raw.dingling);
		}
		
		ToneListActity.playLooping(this, ringtoneUri);
	}
	
	/**
	 * The live and session flags are cleared only when a camera was found. The caller receives
	 * RESULT_OK with an empty intent.
	 */
	private void rejectCall() {
		if(camera != null){
			camera.isInLive = false;
			InitCamActivity.isSessionAlive = false;
		}		
		setResult(RESULT_OK, new Intent());
		finish();
	}

	private void cancelTimeout(){
		if(timeoutRunnable != null){
			handler.removeCallbacks(timeoutRunnable);
		}
	}
	
	private void cancelFinish(){
		if(finishRunnable != null){
			handler.removeCallbacks(finishRunnable);
		}
	}
	
	/**
	 * Precondition: device is non-null, since its view account and password are read. The old
	 * session is dropped before connecting, and the four-argument connect is used only when a
	 * stored auth key exists.
	 */
	private void reconnectCamera() {
		if (camera != null) {
			DebugLog.debug(TAG, "==== myCamera != null ====");
			DebugLog.debug(TAG, "==== ! myCamera.isSessionConnected() ====");
			camera.TK_disconnect();
			if(hasAuthKey){
				camera.TK_connect(uid, device.viewAccount, device.viewPassword, authKeyValue);
			}else{
				camera.TK_connect(uid, device.viewAccount, device.viewPassword);
			}
			String key = uid+"_auth_token";
			// The per-device "<uid>_auth_token" flag becomes the second start argument: true
			// passes 1 and false passes 0.
			boolean isAuthToken = (Boolean) SharedPrefs.get(PhoneCallActivity.this, key, false);
			LogUtils.E(TAG, "添加方式, isAuthToken = "+isAuthToken+", key = "+key);
			camera.TK_start(0, isAuthToken ? 1 : 0);
			camera.TK_start(0);
		}
		DebugLog.debug(TAG, "==== reconnect ====");
	}

	private void scheduleFinish() {
		handler.postDelayed(finishRunnable, 30*1000);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getActionBar().hide();
		
		setContentView(R.layout.activity_call);
		
		handler = new WeakHandler<>(messageCallback);
		
		scheduleFinish();
		
		initViews();
		
		readIntentExtras();
	}

	@Override
	protected void onDestroy() {
		cancelTimeout();
		cancelFinish();
		ToneListActity.releasePlayer();
		if (camera != null) {
			camera.isInLive = false;
			camera.TK_unregisterIOTCListener(iotcListener);
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (camera != null) {
			camera.isInLive = false;
		}
	}
}
