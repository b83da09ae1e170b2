/*
 * Shows the user's cameras as a list of snapshot cards and lets the user add, remove and reorder
 * them, open live, channel, fisheye or playback screens, and answer push broadcasts. The lists
 * cameraList and deviceInfos are parallel, so a position means the same device in both. The
 * adapter, moveItem and confirmRemove all index the two lists by the same position. A new device
 * comes back through onActivityResult and is appended to both lists. A removal sends unbind
 * requests and counts the mapping results in deviceEventListener until updateRemoveProgress sees
 * all of them. mainReceiver is registered in onResume and released in onDestroy, which also
 * disconnects every camera.
 */
package com.tutk.kalay;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.clarecontrols.clarevisionplustutk.R;
import com.melvirex.PushManager;
import com.melvirex.TutkReceiver;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.CameraListener;
import com.tutk.IOTC.Packet;
import com.tutk.kalay.camera.CameraDevice;
import com.tutk.kalay.util.StoragePathUtils;
import com.tutk.kalay.util.WeakHandler;
import com.tutk.kalay.view.ConfirmDialog;
import com.tutk.kalay.view.MessageDialog;
import com.tutk.utils.LogUtils;

import java.io.File;
import java.util.Calendar;
import java.util.TimeZone;

public class NewMultiViewActivity extends InitCamActivity implements
		View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, CameraListener {
	private static final String TAG = "NewMultiViewActivity";
	public static boolean isFirstLaunch = false;
	
	/**
	 * Static so other screens can read it. reloadDevices loads it from the "unavailable" key of
	 * the "CodecSettings" preferences, defaulting to false.
	 */
	public static boolean isCodecUnavailable = false;
	/**
	 * While true, long-press dragging is allowed, rows show move and select icons, and the
	 * open*View methods return without starting anything.
	 */
	private boolean isEditMode = false;
	/**
	 * Every add path (no network, network search, LAN search) uses this request code, so
	 * onActivityResult handles all three results in one case.
	 */
	private static final int SETUP_DEVICE_REQ = 0;
	/**
	 * Channel, fisheye and live screens all use this code; on return onActivityResult finishes
	 * this activity when pendingLiveState is not -1.
	 */
	private static final int PLAY_CHANNEL_REQ = 1;
	private static final int CHANGE_PASSWORD_REQ = 2;
	private static final int ADD_LAN_DEVICE = 3;
	private static final int SCHEDULE_SETTING = 7;
	private static final int ACCOUNT_REQ = 99;
	private static final int PERMISSION_READ_PHONE_STATE = 100;
	private static final int DEVICE_SETTING_REQ = 0x106;
	/**
	 * Static flag that openFisheyeView and openLiveView clear before starting their screens.
	 */
	public static boolean isLiveViewPending = false;
	private static final int LOGOUT_RESULT = 200;
	/**
	 * onCreate resets it to -1. Any other value makes a return from a live screen finish this
	 * activity.
	 */
	private int pendingLiveState = -1;

	private ImageButton btnMenu = null;
	private RelativeLayout layoutNoDevice = null;
	private Button btnMorePhoto;
	private Button btnMoreEvent;

	// add device
	private Dialog addDeviceDialog;
	private ImageButton btnEmpty;// 空界面添加设备
	private TextView tvNoNetwork, tvAddByNetwork, tvAddByLan;
	private Button btnCancel;

	/**
	 * Display width in pixels, set in onCreate. Each card uses it as its width and width*9/16 as
	 * its height.
	 */
	private int screenWidth = 0; // 屏幕宽度

	/**
	 * oldPassword and newPassword are read by onSetPasswordResponse. On failure newPassword is put
	 * back to oldPassword.
	 */
	private String pendingUid = "";
	private String pendingNickname = "";
	private String oldPassword = "";
	private String newPassword = "";
	private boolean isSetupInProgress = false;
	private boolean isChangingPassword = false;
	/**
	 * Gates onSetPasswordResponse: a response that comes while this is false is ignored.
	 * timeoutRunnable sets it back to false.
	 */
	private boolean isWaitingForResponse = false;

	/**
	 * Only index 0 is used, as the handle passed to TK_stopShow when a camera is torn down.
	 */
	public int[] showHandles = new int[4];
	private RelativeLayout layoutLoading;
	private TextView tvProgress;
	private ImageButton btnPlus;
	private ImageButton btnEditDevice;
	/**
	 * Kept as a field so the edit toggle in onClick can reach it. The helper built from it is
	 * attached once in reloadDevices.
	 */
	private ItemTouchHelper.Callback itemTouchCallback;
	private ItemTouchHelper itemTouchHelper;

	// Drawer
	private DrawerLayout m_DrawerLayout;
	/**
	 * Set only by the drawer listener in initDrawer. It decides whether the menu button and the
	 * back key open or close the drawer.
	 */
	private boolean m_bIsDrawerOpen;
	private Button btnTerms;
	private Button mBtnAbout;

	// for add device success
	private DeviceTypeDialog m_DeviceType_Dialog = null;
	private RelativeLayout layoutAddSuccess;
	private ImageView ivDeviceIcon;
	private TextView tvDeviceText;
	private SharedPreferences prefSwitch;
	private SharedPreferences prefCodec;
	public static String PREF_PRIVACY_KEY = "sp_privacy";
	public static String PREF_VERSION_CODE_KEY = "sp_version_code";
	/**
	 * Holds only the latest share QR bitmap. The previous one is recycled before a new one is
	 * made.
	 */
	private Bitmap mBmpQRCode;

	// For list view
	private LinearLayoutManager mLinearLayout;

	/**
	 * Cancels the notifications with ids 0 and 1; disconnectAllCameras calls this first.
	 */
	private void cancelNotifications() {
		NotificationManager notification = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notification.cancel(0);
		notification.cancel(1);
	}
	/**
	 * Builds the list view, its adapter and the drag helper, then wires toolbar clicks and reads
	 * two preference files. It uses views found in onCreate, so it must run after those
	 * findViewById calls.
	 */
	private void reloadDevices() {
		m_pRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);

		mLinearLayout = new LinearLayoutManager(this);
		m_pRecyclerView.setLayoutManager(mLinearLayout);

		m_pAdapter = new DeviceListAdapter();
		m_pRecyclerView.setAdapter(m_pAdapter);

		// Drag works in all four directions and swipe is off. A drag starts only on long press,
		// and only while edit mode is on.
		itemTouchCallback = new ItemTouchHelper.Callback() {

			@Override
			public boolean onMove(RecyclerView recyclerView,
					RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {

				// Runs for each step of a drag, so both lists are reordered while the finger
				// moves. The database is rewritten only once, in clearView, when the drag ends.
				m_pAdapter.moveItem(viewHolder.getAdapterPosition(), target.getAdapterPosition());

				return true;
			}

			@Override
			public boolean isItemViewSwipeEnabled() {
				return false;
			}

			@Override
			public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
				// A swipe flag of 0 turns swiping off, so onSwiped is never reached.
				int swipeFlags = 0;

				return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN
						| ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, swipeFlags);
			}

			@Override
			public void onSwiped(RecyclerView.ViewHolder viewHolder, int actionState) {

			}

			@Override
			public boolean isLongPressDragEnabled() {
				// ItemTouchHelper reads this on each long press, so flipping isEditMode takes
				// effect without attaching the helper again.
				return isEditMode;
			}

			@Override
			public void clearView(RecyclerView recyclerView,
					RecyclerView.ViewHolder viewHolder) {
				// Rewrites the whole device table in the current in-memory order, so the stored
				// order follows the list. The other columns are written as fixed values here:
				// empty strings, "admin", 3 and 0.
				if (deviceDb == null) {
					deviceDb = new DeviceDatabase(NewMultiViewActivity.this);
				}
				// Because the table is cleared first, addDevice hands out new row ids. Each
				// device's dbId is replaced with its new id on the next line.
				deviceDb.clearDevices(NewMultiViewActivity.this);
				for (int i = 0; i < deviceInfos.size(); i++) {
					DeviceInfo dev = deviceInfos.get(i);
					String nickname = dev.nickname;
					String uid = dev.uid;
					String viewPassword = dev.viewPassword;
					int dev_type = dev.deviceType;
					int otaSupport = dev.otaSupport;
					dev.dbId = deviceDb.addDevice(nickname, uid, "", "",
							"admin", viewPassword, 3, 0, dev_type,
							otaSupport);
				}

				super.clearView(recyclerView, viewHolder);
			}

			@Override
			public void onChildDrawOver(Canvas c, RecyclerView recyclerView,
					RecyclerView.ViewHolder viewHolder, float dX, float dY,
					int actionState, boolean isCurrentlyActive) {
				super.onChildDrawOver(c, recyclerView, viewHolder, dX, dY,
						actionState, isCurrentlyActive);
			}

			@Override
			public void onChildDraw(Canvas c, RecyclerView recyclerView,
					RecyclerView.ViewHolder viewHolder, float dX, float dY,
					int actionState, boolean isCurrentlyActive) {
				super.onChildDraw(c, recyclerView, viewHolder, dX, dY,
						actionState, isCurrentlyActive);
			}

			@Override
			public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
				super.onSelectedChanged(viewHolder, actionState);
			}
		};

		itemTouchHelper = new ItemTouchHelper(itemTouchCallback);
		itemTouchHelper.attachToRecyclerView(m_pRecyclerView);

		btnMenu.setOnClickListener(this);
		layoutEditDevice.setOnClickListener(this);
		btnPlus.setOnClickListener(this);
		btnMorePhoto.setOnClickListener(this);
		btnMoreEvent.setOnClickListener(this);
		// layoutNoDevice must be assigned before updateEmptyState runs two lines below, which
		// changes its visibility.
		layoutNoDevice = (RelativeLayout) findViewById(R.id.layout_no_device);
		btnEmpty = (ImageButton) findViewById(R.id.btnEmp);
		btnEmpty.setOnClickListener(this);
		updateEmptyState();

		prefSwitch = getSharedPreferences("Swich Setting", MODE_PRIVATE);
		boolean bAutoSleep = prefSwitch.getBoolean("wakeup", false);

		prefCodec = getSharedPreferences("CodecSettings", MODE_PRIVATE);
		// isCodecUnavailable keeps its earlier value unless the preference object is non-null.
		if (prefCodec != null) {
			isCodecUnavailable = prefCodec.getBoolean("unavailable", false);
		}
	}

	/**
	 * On API 15 and up this opens the default gallery app through a main selector intent in a new
	 * task. Older versions use the gallery category string as the intent action. If no app
	 * matches, the failure is only logged.
	 */
	private void openGallery() {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
				Intent intent = Intent.makeMainSelectorActivity(
						Intent.ACTION_MAIN, Intent.CATEGORY_APP_GALLERY);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			} else {
				Intent intent = new Intent(Intent.CATEGORY_APP_GALLERY);
				startActivity(intent);
			}
		} catch (ActivityNotFoundException anfe) {
			LogUtils.E(TAG, "打开相册失败!");
		}
	}

	/**
	 * Opens the login screen with web_type "login", asks to clear the back stack, and finishes
	 * this screen.
	 */
	private void goToLogin() {
		Intent intent = new Intent(NewMultiViewActivity.this, LoginActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("web_type", "login");
		intent.putExtras(bundle);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		this.finish();
	}

	/**
	 * At most 16 devices. With 15 the add dialog opens, and with 16 or more only a message is
	 * shown. deviceType is 0 for IPC, 1 for bell, 2 for DVR and 3 for fisheye.
	 */
	private void checkDeviceLimit(int deviceType) {
		if (cameraList.size() >= 16) {
			String txtTips = getString(R.string.txt_ExceedMaxDevice);
			showMessage(txtTips, getString(R.string.ok));
			return;
		}

		showAddDeviceDialog(deviceType);
	}

	/**
	 * The message callback is empty. The handler is used only for delayed runnables: hiding the
	 * success banner after 2000 ms, and removing timeoutRunnable.
	 */
	private Handler handler = new WeakHandler<>(new WeakHandler.MessageCallback() {
		@Override
		public void handleMessage(Message msg) {
		}
	});

	/**
	 * Does the same stop, database and preference teardown as removeCamera but leaves cameraList,
	 * deviceInfos and the adapter untouched. updateRemoveProgress then reloads the list through
	 * loadDeviceList(true) once every result is in.
	 */
	private void clearDeviceAuth(CameraDevice mCamera, DeviceInfo device) {
		// Stops showing the video, then stops channel 0, then disconnects.
		mCamera.TK_stopShow(showHandles[0]);
		mCamera.TK_stop(0);
		mCamera.TK_disconnect();

		DeviceDatabase deviceDB = new DeviceDatabase(NewMultiViewActivity.this);
		// For a DVR (type 2), its channel rows are deleted and the "viewmode" value for its uid is
		// reset to 1, committed synchronously.
		if (device.deviceType == 2) {
			deviceDB.deleteChannels(device.uid);
			// 清除通道的预览状态
			getSharedPreferences("viewmode", MODE_PRIVATE).edit().putInt(device.uid, 1)
					.commit();
		}
		deviceDB.deleteDevice(device.uid);
		deleteSnapshot(device.uid);
		// Resets the four preference entries kept per uid: the uid itself, _auth_token, _auth_key
		// and _auth_key_value.
		SharedPrefs.put(NewMultiViewActivity.this, device.uid, false);
		SharedPrefs.put(NewMultiViewActivity.this, device.uid + "_auth_token", false);
		SharedPrefs.put(NewMultiViewActivity.this, device.uid + "_auth_key", false);
		SharedPrefs.put(NewMultiViewActivity.this, device.uid + "_auth_key_value", "");
	}

	/**
	 * Runs when a "deleteReceiver" broadcast names a device. Unlike clearDeviceAuth, it also
	 * updates the in-memory lists and the adapter, then shows a toast.
	 */
	private void removeCamera(CameraDevice mCamera, DeviceInfo device) {
		mCamera.TK_stopShow(showHandles[0]);
		mCamera.TK_stop(0);
		mCamera.TK_disconnect();

		if (device.deviceType == 2) {
			// Entries in dvrChannelGroups are matched by name against the camera uid, and only the
			// first match is removed.
			for (int i = 0; i < dvrChannelGroups.size(); i++) {
				if (mCamera.getUid().equals(dvrChannelGroups.get(i).name)) {
					dvrChannelGroups.remove(i);
					break;
				}
			}
		}

		// cameraList and deviceInfos both lose their entry here, so the adapter's positions stay
		// aligned.
		cameraList.remove(mCamera);
		dvrChannelGroups.remove(mCamera);

		DeviceDatabase deviceDB = new DeviceDatabase(NewMultiViewActivity.this);
		if (device.deviceType == 2) {
			deviceDB.deleteChannels(device.uid);
			// 清除通道的预览状态
			getSharedPreferences("viewmode", MODE_PRIVATE).edit().putInt(device.uid, 1)
					.commit();
		}
		deviceDB.deleteDevice(device.uid);

		deviceInfos.remove(device);
		// Runs before the adapter refresh, so the empty placeholder appears as soon as the last
		// device is gone.
		updateEmptyState();

		deleteSnapshot(device.uid);

		SharedPrefs.put(NewMultiViewActivity.this, device.uid, false);
		SharedPrefs.put(NewMultiViewActivity.this, device.uid
				+ "_auth_token", false);
		SharedPrefs.put(NewMultiViewActivity.this, device.uid
				+ "_auth_key", false);
		SharedPrefs.put(NewMultiViewActivity.this, device.uid
				+ "_auth_key_value", "");

		if (m_pAdapter != null)
			m_pAdapter.notifyDataSetChanged();

		Toast.makeText(this, getText(R.string.tips_remove_camera_ok),
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * removeCount is set by confirmRemove to the number of selected devices. The other two
	 * counters are bumped by each mapping result and reset to 0 in resetEditMode.
	 */
	private int removeCount = 0;
	private int removeSuccessCount = 0;
	private int removeFailCount = 0;

	/**
	 * Set only when exactly one device is being removed, for the single-device prompt and banner.
	 */
	private String removingDeviceName = "";

	/**
	 * Runs after each mapping result and acts only when the results are all in. With removeCount 3
	 * and results success, fail, success: the first two calls do nothing. The third has fail 1 and
	 * success 2, so neither the all-fail nor the all-success test holds. The last branch then
	 * reloads the list and shows the partial-failure toast. If every result fails, only the loader
	 * is hidden and a toast is shown; the list is not reloaded.
	 */
	private void updateRemoveProgress() {
		if (removeFailCount == removeCount) {
			layoutLoading.setVisibility(View.GONE);
			if (removeCount == 1) {
				Toast.makeText(this,
						getText(R.string.tips_remove_camera_faile),
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this,
						getText(R.string.tips_removes_camera_faile),
						Toast.LENGTH_SHORT).show();
			}
		} else if (removeSuccessCount == removeCount) {
			layoutLoading.setVisibility(View.GONE);
			loadDeviceList(true);
			updateEmptyState();
			if (m_pAdapter != null)
				m_pAdapter.notifyDataSetChanged();

			layoutAddSuccess.setVisibility(View.VISIBLE);
			ivDeviceIcon.setBackgroundResource(R.drawable.main_select);
			String message = getString(R.string.main_remove_some_device_tips);
			// For a single device, the nickname saved by confirmRemove is put into the banner
			// text.
			if (removeCount == 1) {
				message = String.format(
						getString(R.string.main_remove_one_device_tips),
						removingDeviceName);
			}
			tvDeviceText.setText(message);

			// The success banner hides itself 2000 ms later.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					layoutAddSuccess.setVisibility(View.GONE);
				}
			}, 2000);

		} else if (removeFailCount + removeSuccessCount == removeCount) {
			layoutLoading.setVisibility(View.GONE);
			loadDeviceList(true);
			updateEmptyState();
			if (m_pAdapter != null)
				m_pAdapter.notifyDataSetChanged();
			Toast.makeText(this,
					getText(R.string.tips_removes_camera_faile),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Opens the call screen for a pushed event. It does nothing when there are no extras, or when
	 * the camera whose uid matches (ignoring case) is already in live view. Otherwise it adds the
	 * first matching device's fields to the bundle and starts PhoneCallActivity.
	 */
	private void openPushEvent(Intent srcIntent) {
		Bundle bundle = srcIntent.getExtras();
		if (null == bundle) {
			return;
		}

		String dev_uid = bundle.getString("dev_uid");
		String event_type = bundle.getString("event_type");
		String push_sound = bundle.getString("push_sound");
		DebugLog.debug("NewMultiViewActivity", " event_type = " + event_type);

		// Only the first camera with a matching uid is checked. The loop breaks right after it.
		for (CameraDevice camera : cameraList) {
			if (!camera.getUid().equalsIgnoreCase(dev_uid)) {
				continue;
			} 

			if (camera.isInLive) {
				return;
			}
			break;
		}

		for (DeviceInfo device : deviceInfos) {
			if (device.uid.equalsIgnoreCase(dev_uid)) {
				Intent intent = new Intent();
				bundle.putString("dev_uid", device.uid);
				bundle.putString("dev_uuid", device.uuid);
				bundle.putString("dev_nickname", device.nickname);
				bundle.putString("conn_status", device.connStatus);
				bundle.putString("view_acc", device.viewAccount);
				bundle.putString("view_pwd", device.viewPassword);

				bundle.putInt("camera_channel", device.channel);

				bundle.putString("event_type", event_type);
				bundle.putString("push_sound", push_sound);

				Log.i(TAG, "startActivity dev_uid = " + device.uid
						+ " event_type = " + event_type + " dev_sound = "
						+ push_sound);

				intent.putExtras(bundle);
				intent.setClass(this, PhoneCallActivity.class);
				startActivity(intent);
				break;
			}
		}
	}

	/**
	 * Opens the DVR channel screen for a device. It returns without action for a null device or
	 * while in edit mode.
	 */
	private void openChannelView(CameraDevice mCamera, DeviceInfo device) {
		if (device == null) {
			return;
		}
		if (isEditMode) {
			return;
		}

		Bundle bundle = new Bundle();
		bundle.putString("dev_uid", device.uid);
		bundle.putString("dev_uuid", device.uuid);
		bundle.putString("dev_nickname", device.nickname);
		bundle.putString("view_acc", device.viewAccount);
		bundle.putString("view_pwd", device.viewPassword);
		bundle.putInt("camera_channel", device.channel);

		Intent intent = new Intent();
		intent.putExtras(bundle);
		intent.setClass(NewMultiViewActivity.this, ChannelViewActivity.class);
		startActivityForResult(intent, PLAY_CHANNEL_REQ);
	}

	/**
	 * Like openLiveView, but it starts FisheyeLiveViewActivity and logs the device type first.
	 */
	private void openFisheyeView(CameraDevice mCamera, DeviceInfo device) {
		if (device == null) {
			return;
		}
		if (isEditMode) {
			return;
		}

		Bundle bundle = new Bundle();
		bundle.putString("dev_uid", device.uid);
		bundle.putString("dev_uuid", device.uuid);
		bundle.putString("dev_nickname", device.nickname);
		bundle.putString("conn_status", device.connStatus);
		bundle.putString("view_acc", device.viewAccount);
		bundle.putString("view_pwd", device.viewPassword);
		bundle.putInt("camera_channel", device.channel);
		// The Originally* keys repeat uid and channel next to dev_uid and camera_channel.
		// openLiveView sets the same pair.
		bundle.putString("OriginallyUID", device.uid);
		bundle.putInt("OriginallyChannelIndex", device.channel);

		Log.e("Dewarp", "IntentFisheyeLiveViewActivity---Dewarp---Type:"
				+ device.deviceType);
		isLiveViewPending = false;

		Intent intent = new Intent();
		intent.putExtras(bundle);
		intent.setClass(NewMultiViewActivity.this, FisheyeLiveViewActivity.class);
		startActivityForResult(intent, PLAY_CHANNEL_REQ);
	}

	/**
	 * Starts the standard live screen. Besides row clicks, onSetPasswordResponse calls it after a
	 * successful password change.
	 */
	private void openLiveView(CameraDevice mCamera, DeviceInfo device) {
		if (device == null)
			return;
		if (isEditMode)
			return;

		Bundle bundle = new Bundle();
		bundle.putString("dev_uid", device.uid);
		bundle.putString("dev_uuid", device.uuid);
		bundle.putString("dev_nickname", device.nickname);
		bundle.putString("conn_status", device.connStatus);
		bundle.putString("view_acc", device.viewAccount);
		bundle.putString("view_pwd", device.viewPassword);
		bundle.putInt("camera_channel", device.channel);
		bundle.putString("OriginallyUID", device.uid);
		bundle.putInt("OriginallyChannelIndex", device.channel);

		isLiveViewPending = false;

		Intent intent = new Intent();
		intent.putExtras(bundle);

		intent.setClass(NewMultiViewActivity.this, LiveViewNewActivity.class);
		startActivityForResult(intent, PLAY_CHANNEL_REQ);
	}

	/**
	 * A new instance is made per clickable view on every bind. onClick branches on the id of the
	 * clicked view.
	 */
	public class DeviceItemClickListener implements View.OnClickListener {
		private CameraDevice mCamera;
		private DeviceInfo device;
		private DeviceListAdapter.ItemViewHolder m_pHolder;

		public DeviceItemClickListener(CameraDevice camera, DeviceInfo device) {
			this.mCamera = camera;
			this.device = device;
		}

		/**
		 * Only the select icon uses this constructor. The two-argument form leaves m_pHolder null,
		 * and the main_select branch dereferences it.
		 */
		public DeviceItemClickListener(CameraDevice camera, DeviceInfo device,
				DeviceListAdapter.ItemViewHolder m_pHolder) {
			this.mCamera = camera;
			this.device = device;
			this.m_pHolder = m_pHolder;
		}

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.item_image:
				// Device type 2 opens the channel view, 3 opens the fisheye view, and any other
				// type opens the standard live view.
				if (device.deviceType == 2) {
					openChannelView(mCamera, device);
				} else if (device.deviceType == 3) {
					openFisheyeView(mCamera, device);
				} else {
					openLiveView(mCamera, device);
				}
				break;
			case R.id.main_select:
				if (device.selected) {
					device.selected = false;
					m_pHolder.ivSelect.setBackgroundResource(R.drawable.main_unselect);
				} else {
					device.selected = true;
					m_pHolder.ivSelect.setBackgroundResource(R.drawable.main_select);
				}
				// Sets the edit action label from the current selection. The first selected device
				// sets the label to "remove" in red and returns at once. Each unselected device
				// before it sets "done" in white, so when nothing is selected the label ends as
				// "done".
				for (int i=0;i<deviceInfos.size();i++) {
					DeviceInfo mDeviceInfo= deviceInfos.get(i);
					if (mDeviceInfo.selected) {
						tvEditAction.setText(getResources().getString(R.string.main_remove));
						tvEditAction.setTextColor(getResources().getColor(R.color.color_custom_red));
						return;
					}
					tvEditAction.setText(getResources().getString(R.string.txt_done));
					tvEditAction.setTextColor(getResources().getColor(R.color.white));
				}

				break;

			case R.id.img_dev_share:
				// Encodes the camera uid as a 200 x 200 QR matrix with ZXing. A WriterException
				// only prints a stack trace, and no dialog appears.
				com.google.zxing.qrcode.QRCodeWriter writer = new com.google.zxing.qrcode.QRCodeWriter();

				try {
					com.google.zxing.common.BitMatrix matrix = writer.encode(mCamera.getUid(),
							com.google.zxing.BarcodeFormat.QR_CODE, 200, 200);

					// Only one QR bitmap is kept at a time. The earlier one is recycled before the
					// next is made.
					if (mBmpQRCode != null && !mBmpQRCode.isRecycled()) {
						mBmpQRCode.recycle();
						mBmpQRCode = null;
					}

					// The bitmap is 200 x 200 RGB_565, black where matrix.get(x, y) is true and
					// white elsewhere, for 40,000 setPixel calls.
					mBmpQRCode = Bitmap.createBitmap(200, 200,
							Bitmap.Config.RGB_565);

					for (int x = 0; x < 200; x++) {
						for (int y = 0; y < 200; y++) {
							if (matrix.get(x, y)) {
								mBmpQRCode.setPixel(x, y, Color.BLACK);
							} else {
								mBmpQRCode.setPixel(x, y, Color.WHITE);
							}
						}
					}

					LayoutInflater inflater = getLayoutInflater();
					View v_0 = inflater.inflate(R.layout.dialog_corner, null);

					ImageView m_pImageView = (ImageView) v_0
							.findViewById(R.id.imgView);
					m_pImageView.setImageBitmap(mBmpQRCode);

					// The dialog closes on a touch outside it. The bitmap stays in mBmpQRCode
					// until the next share.
					final Dialog dialog = new CornerDialog(
							NewMultiViewActivity.this, v_0,
							R.style.dialog_corner);
					dialog.setCanceledOnTouchOutside(true);
					dialog.show();
				} catch (com.google.zxing.WriterException e) {
					e.printStackTrace();
				}
				break;
			}
		}

	}

	/**
	 * Routes an incoming intent to a screen for the first device whose uid matches, ignoring case.
	 * A null uid matches nothing, so nothing starts. A live value of 0 or -1 opens playback, and 1
	 * opens the live screen chosen by device type.
	 */
	private void handleIntentTarget(String strUID, int nLive, long lEventTime,
			int nChannel, int nEventType) {
		for (DeviceInfo device : deviceInfos) {
			if (device.uid.equalsIgnoreCase(strUID)) {
				Intent intent = new Intent();

				Bundle bundle = new Bundle();
				bundle.putString("dev_uid", device.uid);
				bundle.putString("dev_uuid", device.uuid);
				bundle.putString("dev_nickname", device.nickname);
				bundle.putString("conn_status", device.connStatus);
				bundle.putString("view_acc", device.viewAccount);
				bundle.putString("view_pwd", device.viewPassword);
				bundle.putInt("camera_channel", device.channel);
				bundle.putInt("live", nLive);

				if (nLive == 0 || nLive == -1) {
					// Date fields are read in GMT. Calendar months start at 0, hence the +1 below.
					Calendar destCal = Calendar.getInstance(TimeZone
							.getTimeZone("gmt"));
					if (nLive == -1) {
						// With live -1 the event time is in seconds; with 0 it is already in
						// milliseconds. For example, 1000 with -1 becomes 1,000,000 ms, which is
						// 1970-01-01 00:16:40 GMT. The bundle's live value is then rewritten to 0.
						destCal.setTimeInMillis(lEventTime * 1000);
						bundle.putInt("live", 0);
					} else {
						destCal.setTimeInMillis(lEventTime);
					}

					byte[] pTime = AVIOCTRLDEFs.STimeDay
							.parseContent(destCal.get(Calendar.YEAR), destCal
									.get(Calendar.MONTH) + 1, destCal
									.get(Calendar.DAY_OF_MONTH), destCal
									.get(Calendar.DAY_OF_WEEK), destCal
									.get(Calendar.HOUR_OF_DAY), destCal
									.get(Calendar.MINUTE), destCal
									.get(Calendar.SECOND));

					AVIOCTRLDEFs.STimeDay mSTimeDay = new AVIOCTRLDEFs.STimeDay(
							pTime);
					bundle.putByteArray("event_time2", mSTimeDay.toByteArray());
					// Playback replaces the device's default channel with the event's channel.
					bundle.putInt("camera_channel", nChannel);
					bundle.putInt("event_type", nEventType);

					LogUtils.I(TAG, "跳转到事件回放, 时间：" + mSTimeDay.getLocalTime2() + ", channel = " + nChannel + ", eventType = " + nEventType);

					intent.setClass(this, PlaybackNewActivity.class);
				} else if (nLive == 1) {
					LogUtils.I(TAG, "跳转到LiveView");

					int nDevType = device.deviceType;
					// Only DVRs (type 2) get the event channel and type. Fisheye and other devices
					// keep the device's own channel.
					if (nDevType == 2) {
						bundle.putInt("camera_channel", nChannel);
						bundle.putInt("event_type", nEventType);
						intent.setClass(this, ChannelViewActivity.class);
					} else if (nDevType == 3) {
						intent.setClass(this, FisheyeLiveViewActivity.class);
					} else {
						intent.setClass(this, LiveViewNewActivity.class);
					}
				}

				// SINGLE_TOP delivers a repeat launch to an existing top instance through
				// onNewIntent instead of starting a new one.
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtras(bundle);
				startActivity(intent);
				break;
			}
		}
	}

	@Override
	public void OnSnapshotComplete() {
		DebugLog.debug(TAG, "==== OnSnapshotComplete ======= ");
	}

	/**
	 * Removes timeoutRunnable if it is pending. removeCallbacks does nothing when it is not
	 * queued.
	 */
	private void cancelTimeout() {
		if (timeoutRunnable != null) {
			handler.removeCallbacks(timeoutRunnable);
		}
	}

	/**
	 * Ends a pending password request: it clears the wait flag so a late response is ignored,
	 * hides the loader and shows the timeout message.
	 */
	private Runnable timeoutRunnable = new Runnable() {
		@Override
		public void run() {
			isWaitingForResponse = false;
			layoutLoading.setVisibility(View.GONE);
			showMessage(getString(R.string.txtTimeout),
					getString(R.string.ok));
		}
	};

	/**
	 * Deletes the stored live-view snapshot for a uid. Only when the delete succeeds, it sends a
	 * media-scan broadcast for a file URI under external storage
	 * /Thumbnail/<uid>/Snapshot/Snapshot.png. Exceptions are swallowed, and a missing file does
	 * nothing.
	 */
	private void deleteSnapshot(String uid) {
		DebugLog.debug(TAG, "========= reMoveSnapshot =============");

			File file = new File(StoragePathUtils.getLiveViewPicPath(uid));
			if (file.exists()) {
				try {
					if (file.delete()) {
						NewMultiViewActivity.this.getApplicationContext()
								.sendBroadcast(
										new Intent(
												Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
												Uri.parse("file://"
														+ Environment
																.getExternalStorageDirectory()
																.getAbsolutePath()
														+ "/Thumbnail/" + uid
														+ "/Snapshot/"
														+ "Snapshot.png")));
					}
				} catch (Exception ex) {

				}
			}
	}

	/**
	 * Handles a set-password reply only while a request is pending. It cancels the timeout first,
	 * then clears the flag, so the timeout can no longer fire. data must be at least 4 bytes, or
	 * arraycopy throws.
	 */
	@Override
	protected void onSetPasswordResponse(CameraDevice mCamera, DeviceInfo device,
			byte[] data) {

		if (!isWaitingForResponse) {
			return;
		} else {
			cancelTimeout();
			isWaitingForResponse = false;
		}

		// The loader is hidden even when isChangingPassword is false and nothing else is done.
		layoutLoading.setVisibility(View.GONE);

		if (isChangingPassword) {
			byte[] result = new byte[4];
			System.arraycopy(data, 0, result, 0, 4);
			// The first four bytes form a little-endian int. Bytes 00 00 00 00 give 0, which means
			// success; bytes 01 00 00 00 give 1, which takes the failure path.
			int number = Packet.byteArrayToInt_Little(result);

			DebugLog.debug(TAG, " IOTYPE_USER_IPCAM_SETPASSWORD_RESP = "
					+ number);
			if (number == 0) {
				// On success the new password goes to the in-memory device and the database.
				// Pressing OK in the dialog then opens the live view.
				device.viewPassword = newPassword;
				DeviceDatabase deviceDB = new DeviceDatabase(NewMultiViewActivity.this);
				deviceDB.updatePassword(device.uid, newPassword);
				final MessageDialog dialog = new MessageDialog(this,
						getString(R.string.txt_Change_Password_Success),
						getString(R.string.ok), false);
				dialog.show();

				Button btnDlgOk = (Button) dialog
						.findViewById(R.id.btn_dialog_ok);
				btnDlgOk.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						openLiveView(mCamera, device);
					}
				});
			} else {
				String warning = getString(R.string.tips_new_passwords_do_not_match);
				newPassword = oldPassword;
				showMessage(warning, getString(R.string.ok));
			}
		}
	}

	public void dismissDialog(Dialog dialog) {
		dialog.dismiss();
	}

	/**
	 * Back closes the drawer if it is open, and otherwise finishes the activity. In both cases it
	 * returns false. Other keys go to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (m_bIsDrawerOpen == true) {
				m_DrawerLayout.closeDrawers();
			} else {
				finish();
			}

			break;

		default:
			return super.onKeyDown(keyCode, event);
		}
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Bundle bundle;

		// A return from device settings starts a new instance of this activity and skips the
		// switch below.
		if (requestCode == DEVICE_SETTING_REQ) {
			startActivity(new Intent(NewMultiViewActivity.this, NewMultiViewActivity.class));
			return;

		}

		if (requestCode == ADD_LAN_DEVICE && resultCode == RESULT_OK) {
			return;
		}

		switch (requestCode) {
		case SCHEDULE_SETTING:
			// Result code 8 from schedule settings disconnects everything and finishes this
			// activity.
			if (resultCode == 8) {
				disconnectAllCameras();
			}
			break;
		case CHANGE_PASSWORD_REQ:
	
			// data must be non-null here, because getExtras is called on it. Matching needs both
			// uuid and uid to agree, ignoring case, and every path in this case returns.
			if (resultCode == 5) {
				bundle = data.getExtras();
				Boolean PWDChange = Boolean.valueOf(bundle
						.getBoolean("PWDChange"));

				if (PWDChange) {
					String strUUID = bundle.getString("dev_uuid");
					String strUID = bundle.getString("dev_uid");

					DeviceInfo device = null;
					CameraDevice camera = null;

					for (DeviceInfo d : deviceInfos) {
						if (strUUID.equalsIgnoreCase(d.uuid)
								&& strUID.equalsIgnoreCase(d.uid)) {
							device = d;
							break;
						}
					}

					for (CameraDevice c : cameraList) {
						if (strUUID.equalsIgnoreCase(c.getUuid())
								&& strUID.equalsIgnoreCase(c.getUid())) {
							camera = c;
							break;
						}
					}

					if (device == null || camera == null) {
						return;

					}
				}

			}

			return;
		case ADD_LAN_DEVICE:
	
			break;
		case PLAY_CHANNEL_REQ:
			// Leaving a live screen finishes this activity only when pendingLiveState is not -1.
			if (pendingLiveState != -1) {
				finish();
			}
			return;
		case SETUP_DEVICE_REQ:
	
			// Builds a camera and its DeviceInfo from the setup screen's extras. It is appended to
			// deviceInfos and cameraList at the same index, and a success banner is shown.
			if (resultCode != RESULT_OK) {
				return;
			}
			bundle = data.getExtras();
			if (bundle == null) {
				return;
			}

			long dbId = bundle.getLong("db_id");
			String dev_nickname = bundle.getString("dev_nickname");
			String uid = bundle.getString("dev_uid");
			String account = bundle.getString("view_acc");
			String password = bundle.getString("view_pwd");
			int channel = bundle.getInt("camera_channel");
			int dev_type = bundle.getInt("dev_type");
			int isSupportOTA = bundle.getInt("isSupportOTA");
			boolean isAp = bundle.getBoolean("isAp");
			LogUtils.I("NewMultiViewActivity", "是否是AP = " + isAp);

			final CameraDevice camera = new CameraDevice(dev_nickname, uid, account,
					password);
			final DeviceInfo newDevice = new DeviceInfo(dbId, camera.getUuid(),
					dev_nickname, uid, account, password,
					"", 3, channel, null, 0,
					dev_type, 0, 1, isSupportOTA);
			// Marks the new device as needing a mapping. Only this add path sets the flag.
			newDevice.needMapping = true;

			// for push msg
			deviceInfos.add(newDevice);
			PushManager.registerPush(this);
		

			String SSID = bundle.getString("wifi_ssid");
			// Wi-Fi details are saved only when both the SSID and the password are present. Each
			// key is committed in its own edit.
			if (SSID != null) {
				String PWD = bundle
						.getString("wifi_password");
				if (PWD != null) {
					final SharedPreferences sp = getApplicationContext()
							.getSharedPreferences(
									"WiFi Setting",
									MODE_PRIVATE);
					sp.edit().putString("wifi_uid", uid)
							.commit();
					sp.edit().putString("wifi_ssid", bundle.getString("wifi_ssid")).commit();
					sp.edit().putString("wifi_password", bundle.getString("wifi_password")).commit();
					sp.edit().putInt("wifi_enc", bundle.getInt("wifi_enc")).commit();
				}
			}

			// Appended after the deviceInfos add, so both lists grow by one and stay index-aligned
			// before the adapter refresh.
			cameraList.add(camera);

			if (dev_type == 2) {
				// A DVR replaces the first existing group with the same uid before a fresh group
				// is added, so re-adding does not leave two groups for it.
				for (int i = 0; i < dvrChannelGroups.size(); i++) {
					if (uid.equals(dvrChannelGroups.get(i).name)) {
						dvrChannelGroups.remove(i);
						break;
					}
				}
				ChannelGroup newItem = new ChannelGroup(uid);
				dvrChannelGroups.add(newItem);
			}

			if (m_pAdapter != null)
				m_pAdapter.notifyDataSetChanged();

			// 更新添加设备图标
			updateEmptyState();

			// 注册接收者
			camera.TK_registerIOTCListener(getCameraListener());

			layoutAddSuccess.setVisibility(View.VISIBLE);
			// Only DVRs get their own banner icon and text. Bells and fisheye cameras show the IP
			// camera banner.
			if (dev_type == 2) {
				ivDeviceIcon.setBackgroundResource(R.drawable.ic_list_dvr);
				String message = getString(R.string.txtDVR);
				message = String.format(
						getString(R.string.add_device_success_tips), message);
				tvDeviceText.setText(message);
			} else {
				ivDeviceIcon.setBackgroundResource(R.drawable.ic_list_ipc);
				String message = getString(R.string.txtIPCamera);
				message = String.format(
						getString(R.string.add_device_success_tips), message);
				tvDeviceText.setText(message);
			}

			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					layoutAddSuccess.setVisibility(View.GONE);
				}
			}, 2000);
			break;
		case ACCOUNT_REQ:
			// Account logout leads to the login screen, which clears the task.
			if (resultCode == LOGOUT_RESULT)
				goToLogin();
			break;

		}
	}

	/**
	 * Single click handler for the toolbar, empty-state and drawer buttons. The empty-state button
	 * and the plus button both open the device type menu.
	 */
	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.btnEmp:
			showAddDeviceMenu();
			break;
		case R.id.bar_btn:// menu
			if (!m_bIsDrawerOpen)
				m_DrawerLayout.openDrawer(Gravity.START);
			else
				m_DrawerLayout.closeDrawers();
			break;
		case R.id.btn_plus:
			showAddDeviceMenu();
			break;
		case R.id.btn_more_photo:
			DebugLog.debug(TAG, "==== toGallery()111 ====");
			openGallery();
			break;
		case R.id.layout_edit_device:
			// Does nothing when there are no devices.
			if (deviceInfos.size()>0) {

				String strRemove =tvEditAction.getText().toString();

				// The label text holds the state here. When it reads "remove", the selected
				// devices are counted and confirmed. removeDevNickName ends as the last selected
				// nickname and is used only when exactly one is selected.
				if (strRemove.equals(getString(R.string.main_remove))) {
					int selectCount = 0;
					String removeDevNickName = "";
					for (int i = 0; i < deviceInfos.size(); i++) {
						DeviceInfo mDeviceInfo = deviceInfos.get(i);
						if (mDeviceInfo.selected) {
							selectCount++;
							removeDevNickName = mDeviceInfo.nickname;
						}
					}
					confirmRemove(selectCount,removeDevNickName);
					break;
				}

				// Otherwise the click toggles edit mode. Both ways clear every selection: entering
				// shows "done" and hides the edit icon, and leaving restores "edit" and the icon.
				if (isEditMode) {
					tvEditAction.setText(getString(R.string.main_edit));
					btnEditDevice.setVisibility(View.VISIBLE);
					for (int i = 0; i < deviceInfos.size(); i++) {
						DeviceInfo mDeviceInfo = deviceInfos.get(i);
						mDeviceInfo.selected = false;
					}
				} else {
					tvEditAction.setText(getString(R.string.txt_done));
					btnEditDevice.setVisibility(View.GONE);
					for (int i = 0; i < deviceInfos.size(); i++) {
						DeviceInfo mDeviceInfo = deviceInfos.get(i);
						mDeviceInfo.selected = false;
					}

				}
				isEditMode = !isEditMode;
				itemTouchCallback.isLongPressDragEnabled();
				if (m_pAdapter != null)
					m_pAdapter.notifyDataSetChanged();

			}

			break;

		case R.id.btn_privacy:
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("https://www.vendor.example/privacy-policy/"));
			startActivity(intent);
			break;
		case R.id.btn_account:
			m_DrawerLayout.openDrawer(Gravity.START);
			startActivityForResult(
					new Intent(NewMultiViewActivity.this, AccountActivity.class), ACCOUNT_REQ);
			break;

		case R.id.btnAbout:
			m_DrawerLayout.openDrawer(Gravity.START);
			startActivity(new Intent(NewMultiViewActivity.this, AboutActivity.class));
			break;
		case R.id.btnTerms:
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/eula/")));
			break;
		}
	}

	private Button btnAccount;

	/**
	 * Builds the confirm prompt; the singular form uses the nickname. On confirm it shows the
	 * loader and routes mapping results to deviceEventListener. It unbinds each selected uid, then
	 * resets edit mode. The unbind loop runs before resetEditMode clears the selected flags.
	 */
	private void confirmRemove(int count,String name) {
		String txtTips = getString(R.string.main_remove_some_device);

		if (count==1) {
			txtTips = String.format(getString(R.string.main_remove_one_device),name);
			removingDeviceName = name;
		}

		removeCount = count;
	final ConfirmDialog dialog = new ConfirmDialog(this, txtTips,	getString(R.string.Cancel), getString(R.string.main_remove));
		dialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
			@Override
			public void onConfirm() {
				dialog.dismiss();
				layoutLoading.setVisibility(View.VISIBLE);
				TutkReceiver.setListener(deviceEventListener);
				tvProgress.setText(getText(R.string.txt_processing));
				for (int i = 0; i < deviceInfos.size(); i++) {
					DeviceInfo device = deviceInfos.get(i);
					final CameraDevice mCamera = cameraList.get(i);

					if (device.selected) {
						PushManager.unbindUid(device.uid);
					}

				}
				// Also zeroes the success and failure counters that deviceEventListener will add
				// to. removeCount keeps the value set above.
				resetEditMode();
			}

			@Override
			public void cancel() {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

		/**
		 * Leaves edit mode: it zeroes the removal counters, restores the "edit" label (gray when
		 * there are no cameras), clears every selection and redraws. onResume calls it too, so
		 * returning to this screen always ends edit mode.
		 */
		private void resetEditMode() {
		removeSuccessCount = 0;
		removeFailCount=0;
		tvEditAction.setText(getString(R.string.main_edit));
		if (cameraList.size()==0) {
			tvEditAction.setTextColor(getResources().getColor(R.color.bg_gray));
		}else {
			tvEditAction.setTextColor(getResources().getColor(R.color.white));
		}
			btnEditDevice.setVisibility(View.VISIBLE);
		isEditMode = false;
		for (int i = 0; i < deviceInfos.size(); i++) {
			DeviceInfo device = deviceInfos.get(i);
			device.selected = false;
		}
		if (m_pAdapter != null)
			m_pAdapter.notifyDataSetChanged();
	}

	/**
	 * Each device type choice dismisses the menu and calls checkDeviceLimit with its code: 0 IPC,
	 * 1 bell, 2 DVR, 3 fisheye.
	 */
	private void showAddDeviceMenu() {
		if (m_DeviceType_Dialog==null) {
			m_DeviceType_Dialog = new DeviceTypeDialog(NewMultiViewActivity.this);

			m_DeviceType_Dialog.setListener(new DeviceTypeDialog.DeviceTypeListener() {
						@Override
                        public void onIpcSelected() {
                                dismissDialog(m_DeviceType_Dialog);
                                checkDeviceLimit(0);
                        }

                        @Override
                        public void onBellSelected() {

								dismissDialog(m_DeviceType_Dialog);
								checkDeviceLimit(1);
						}

                        @Override
                        public void onDvrSelected() {
                                dismissDialog(m_DeviceType_Dialog);
                                checkDeviceLimit(2);
                        }

                        @Override
                        public void onCancel() {
                                dismissDialog(m_DeviceType_Dialog);
                        }
			@Override
			public void onFisheyeSelected() {
				dismissDialog(m_DeviceType_Dialog);
				checkDeviceLimit(3);
			}
                });
		}
		m_DeviceType_Dialog.show();
	}

		/**
		 * While the drawer slides, the main content shifts by drawer width × offset. For example,
		 * a 300 px drawer at 0.5 shifts it 150 px. The open and close callbacks keep
		 * m_bIsDrawerOpen in sync.
		 */
		private void initDrawer() {
		m_DrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		m_DrawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				int moveFactor = (int) (drawerView.getWidth() * slideOffset);
				m_DrawerLayout.getChildAt(0).setTranslationX(moveFactor);
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				m_bIsDrawerOpen = true;
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				m_bIsDrawerOpen = false;
			}

			@Override
			public void onDrawerStateChanged(int newState) {
			}
		});

		mBtnAbout = (Button) findViewById(R.id.btnAbout);
		btnTerms = (Button) findViewById(R.id.btnTerms);
		btnPrivacy = (Button) findViewById(R.id.btn_privacy);
		btnAccount = (Button) findViewById(R.id.btn_account);
		mBtnAbout.setOnClickListener(this);
		btnTerms.setOnClickListener(this);
		btnPrivacy.setOnClickListener(this);
		btnAccount.setOnClickListener(this);
	}

		/**
		 * Builds a new bottom sheet on each call, with three add paths. Each starts its screen for
		 * SETUP_DEVICE_REQ and passes deviceType as dev_tmptype.
		 */
		private void showAddDeviceDialog(final int deviceType) {
		addDeviceDialog = new Dialog(this, R.style.ActionSheetDialogStyle);

		View mActionSheetView = LayoutInflater.from(NewMultiViewActivity.this).inflate(
				R.layout.add_device_new_dialog, null);
		addDeviceDialog.setContentView(mActionSheetView);

		tvAddByNetwork = (TextView) addDeviceDialog.findViewById(R.id.btn_Nbcttr);
		tvAddByLan = (TextView) addDeviceDialog.findViewById(R.id.btn_Bcttr);
		tvNoNetwork = (TextView) addDeviceDialog.findViewById(R.id.btn_no_network);
		btnCancel = (Button) addDeviceDialog.findViewById(R.id.btn_cancel);

		// DVRs (type 2) cannot use the no-network setup, so that option is hidden.
		if (deviceType == 2) {
			tvNoNetwork.setVisibility(View.GONE);
		}

		tvNoNetwork.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissDialog(addDeviceDialog);
				Intent intent = new Intent();
				intent.putExtra("dev_tmptype", deviceType);
				intent.setClass(NewMultiViewActivity.this, SetUpDeviceActivity.class);
				startActivityForResult(intent, SETUP_DEVICE_REQ);
			}
		});
		tvAddByNetwork.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissDialog(addDeviceDialog);

                Intent intent = new Intent();
                intent.putExtra("dev_tmptype", deviceType);
			// The network-search path sends not_network and hide_no_device to the LAN search
			// screen. The LAN path just below sends neither.
			intent.putExtra("not_network", true);
			intent.putExtra("hide_no_device", true);
                intent.setClass(NewMultiViewActivity.this, LanSerchActivity.class);
                startActivityForResult(intent, SETUP_DEVICE_REQ);
			}
		});

                tvAddByLan.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                dismissDialog(addDeviceDialog);

                                Intent intent = new Intent();
                                intent.putExtra("dev_tmptype", deviceType);
				intent.setClass(NewMultiViewActivity.this, LanSerchActivity.class);
				startActivityForResult(intent, SETUP_DEVICE_REQ);
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissDialog(addDeviceDialog);
			}
		});

		Window dialogWindow = addDeviceDialog.getWindow();

		// With no window the sheet is never shown.
		if (dialogWindow == null)
			return;

		dialogWindow.setGravity(Gravity.BOTTOM);

		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		// Sheet is full width, pinned to the bottom and raised 5 px.
		lp.y = 5;

		dialogWindow.setAttributes(lp);
		addDeviceDialog.show();

	}

	/**
	 * Cancels notifications, then disconnects each camera and removes its listener. It then calls
	 * the global TK_unInitIOTC, sets RESULT_OK and finishes. Both onDestroy and a result code 8
	 * from schedule settings reach it.
	 */
	private void disconnectAllCameras() {
		cancelNotifications();
		for (CameraDevice camera : cameraList) {
			camera.TK_disconnect();
			camera.TK_unregisterIOTCListener(getCameraListener());
		}
		Camera.TK_unInitIOTC();
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * Empty cameraList shows the placeholder and disables the photo button and edit area.
	 * Otherwise the placeholder is hidden and both are enabled.
	 */
	private void updateEmptyState() {

		DebugLog.debug(TAG, "CameraList.size() = " + cameraList.size());
		if (cameraList.size() == 0) {
			layoutNoDevice.setVisibility(View.VISIBLE);
			btnMorePhoto.setEnabled(false);
			layoutEditDevice.setEnabled(false);
			tvEditAction.setTextColor(getResources().getColor(R.color.color_custom_content_bg));
			btnEditDevice.setBackgroundResource(R.drawable.main_edit_disable);
		} else {
			layoutNoDevice.setVisibility(View.GONE);
			btnMorePhoto.setEnabled(true);
			layoutEditDevice.setEnabled(true);
			tvEditAction.setTextColor(getResources().getColor(R.color.white));
			btnEditDevice.setBackgroundResource(R.drawable.main_edit);
		}
	}

	private void showMessage(String message, String btnTxt) {
		new MessageDialog(this, message, btnTxt).show();
	}

	private RecyclerView m_pRecyclerView;

	private DeviceListAdapter m_pAdapter;
	
	private LinearLayout layoutEditDevice;
	private TextView tvEditAction;
	private Button btnPrivacy;

	/**
	 * Item count comes from deviceInfos, but each bind also reads cameraList at the same position.
	 * cameraList must therefore be at least as long.
	 */
	private class DeviceListAdapter extends
			RecyclerView.Adapter<DeviceListAdapter.ItemViewHolder> {

		/**
		 * Moves one entry in both lists the same way. Moving 0 to 2 in [A, B, C, D] gives [B, C,
		 * A, D].
		 */
		public void moveItem(int originalPosition, int nextPosition) {
			LogUtils.I(TAG, "更改前位置：" + originalPosition + ", 更改后位置：" + nextPosition);
			DeviceInfo deviceInfo = deviceInfos.get(originalPosition);
			deviceInfos.remove(originalPosition);
			deviceInfos.add(nextPosition, deviceInfo);

			CameraDevice camera = cameraList.get(originalPosition);
			cameraList.remove(originalPosition);
			cameraList.add(nextPosition, camera);
			notifyItemMoved(originalPosition, nextPosition);
		}

		@Override
		public int getItemCount() {
			return deviceInfos.size();
		}

		@Override
		public DeviceListAdapter.ItemViewHolder onCreateViewHolder(ViewGroup viewGroup,
				int viewType) {
			View itemView = LayoutInflater.from(viewGroup.getContext())
					.inflate(R.layout.item_cam_list, viewGroup, false);
			return new ItemViewHolder(itemView);
		}

		/**
		 * Fills one card: nickname, snapshot or placeholder, 16:9 size, type icon, edit-mode icons
		 * and fresh click listeners.
		 */
		@Override
		public void onBindViewHolder(DeviceListAdapter.ItemViewHolder viewHolder, int i) {
				CameraDevice m_Camera = cameraList.get(i);
				DeviceInfo device = deviceInfos.get(i);
				viewHolder.btnLeft.setText(device.nickname);

			// The snapshot file is decoded again on every bind. When no file exists, the
			// placeholder is shown and the previous image is cleared.
			Bitmap bmp = BitmapFactory.decodeFile(StoragePathUtils.getLiveViewPicPath(device.uid));

			// hasSnapshot is refreshed on each bind from whether the file decoded.
			if (bmp != null) {
				device.hasSnapshot = true;
				viewHolder.ivBg.setVisibility(View.GONE);
				viewHolder.ivItem.setImageBitmap(bmp);
			} else {
				device.hasSnapshot = false;
				viewHolder.ivBg.setVisibility(View.VISIBLE);
				viewHolder.ivItem.setImageDrawable(null);
			}

			// Card height is width × 9 / 16 with integer division. A 1080 px width gives 9720 / 16
			// = 607 px. The image view reuses the same LayoutParams object.
			viewHolder.layoutNoLine.getLayoutParams().width = screenWidth;
				viewHolder.layoutNoLine.getLayoutParams().height = screenWidth*9/16;
				viewHolder.layoutNoLine.setLayoutParams(viewHolder.layoutNoLine
						.getLayoutParams());
				viewHolder.ivItem.setLayoutParams(viewHolder.layoutNoLine
                                        .getLayoutParams());



			// Device types outside 0–3 fall back to the IPC icon.
			switch (device.deviceType) {
			case 0:
					viewHolder.ivDevType.setImageResource(R.drawable.ic_list_ipc);
				break;
			case 1:
					viewHolder.ivDevType.setImageResource(R.drawable.ic_list_bell);
				break;
			case 2:
					viewHolder.ivDevType.setImageResource(R.drawable.ic_list_dvr);
				break;
			case 3:
					viewHolder.ivDevType.setImageResource(R.drawable.ic_list_fisheye);
				break;
			default:
					viewHolder.ivDevType.setImageResource(R.drawable.ic_list_ipc);
				break;
			}

			if (isEditMode) {
				viewHolder.ivMove.setVisibility(View.VISIBLE);
				viewHolder.ivSelect.setVisibility(View.VISIBLE);
				viewHolder.ivSelect.setBackgroundResource(device.selected
						? R.drawable.main_select : R.drawable.main_unselect);
			} else {
				viewHolder.ivMove.setVisibility(View.GONE);
				viewHolder.ivSelect.setVisibility(View.GONE);
			}

			// Image and share clicks use the two-argument listener. The select icon gets the
			// holder so it can change its own background.
			viewHolder.ivItem.setOnClickListener(new DeviceItemClickListener(m_Camera, device));
				viewHolder.ivShare.setOnClickListener(new DeviceItemClickListener(m_Camera, device));
				viewHolder.ivSelect.setOnClickListener(new DeviceItemClickListener(m_Camera, device, viewHolder));

		}

		public class ItemViewHolder extends RecyclerView.ViewHolder {
			ImageView ivMove;
			ImageView ivSelect;
			ImageView ivItem;
			ImageView ivBg;
			Button btnLeft;
			ImageView ivDevType;
			ImageView ivShare;
			LinearLayout layoutNoLine;
			/**
			 * Per-row view, separate from the activity's layoutLoading field of the same name.
			 */
			LinearLayout layoutLoading;

			public ItemViewHolder(View itemView) {
				super(itemView);
				ivMove = (ImageView) itemView.findViewById(R.id.main_move);
				ivSelect = (ImageView) itemView.findViewById(R.id.main_select);
				ivItem = (ImageView) itemView.findViewById(R.id.item_image);
				ivBg = (ImageView) itemView.findViewById(R.id.bg_image);
				btnLeft = (Button) itemView.findViewById(R.id.btn_left);
				ivDevType = (ImageView) itemView
						.findViewById(R.id.img_devtype);

				ivShare = (ImageView) itemView.findViewById(R.id.img_dev_share);
                                layoutNoLine = (LinearLayout) itemView.findViewById(R.id.rl_notline);
                                layoutLoading = (LinearLayout) itemView.findViewById(R.id.ll_loading);
			}
		}
	}


	/**
	 * View lookups come first because reloadDevices and updateEmptyState use them. Launch extras
	 * are routed through handleIntentTarget before the list is built. The receiver filter is
	 * created here, and its actions are added in onResume.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().hide();
		setContentView(R.layout.newmulti_view_activity);

		btnMenu = (ImageButton) findViewById(R.id.bar_btn);
		layoutEditDevice = (LinearLayout) findViewById(R.id.layout_edit_device);
		tvEditAction = (TextView) findViewById(R.id.tv_todo);
		btnEditDevice = (ImageButton) findViewById(R.id.btn_live);
		btnPlus = (ImageButton) findViewById(R.id.btn_plus);
		btnMoreEvent = (Button) findViewById(R.id.btn_more_event);
		btnMorePhoto = (Button) findViewById(R.id.btn_more_photo);
		layoutLoading = (RelativeLayout) findViewById(R.id.layout_loading);
		layoutLoading.setVisibility(View.GONE);
		tvProgress = (TextView) findViewById(R.id.progress_txt);
		layoutAddSuccess = (RelativeLayout) findViewById(R.id.layout_add_device_success);
		ivDeviceIcon = (ImageView) findViewById(R.id.iv_device_icon);
		tvDeviceText = (TextView) findViewById(R.id.iv_device_text);

		Display display = getWindowManager().getDefaultDisplay();

		Point size = new Point();

		display.getSize(size);

		screenWidth = size.x;

		pendingLiveState = -1;

		Bundle bundle = getIntent().getExtras();
		if (null != bundle) {
			String uid = bundle.getString("dev_uid");
			// Defaults to -1, so an intent with dev_uid but no "live" extra goes to playback, with
			// event_time read as seconds.
			int nLive = bundle.getInt("live", -1);
			long lLEventTime = bundle.getLong("event_time", 0);
			int nEventChannel = bundle.getInt("channel", 0);
			int nEventType = bundle.getInt("event_type", 0);
			LogUtils.I(TAG, "onCreate uid = " + uid + ", live = " + nLive + ", eventTime = " + lLEventTime + ", channel = " + nEventChannel + ", eventType = " + nEventType);

			handleIntentTarget(uid, nLive, lLEventTime, nEventChannel, nEventType);
		}
		reloadDevices();
		initDrawer();

		receiverFilter = new IntentFilter();
		AppUtils.saveLanguage(this, AppUtils.getLanguageCode(this));
	}

	/**
	 * Unregisters the receiver only if onResume registered it. It then cancels any timeout and
	 * disconnects every camera.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		DebugLog.debug(TAG, "onDestroy----");

		if (mainReceiver != null && isReceiverRegistered) {
			unregisterReceiver(mainReceiver);
			isReceiverRegistered = false;
		}

		cancelTimeout();
		disconnectAllCameras();
	}

	/**
	 * Same extras parsing and routing as onCreate, for intents delivered to an existing instance.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Bundle bundle = intent.getExtras();
		if (null != bundle) {
			String uid = bundle.getString("dev_uid");
			int nLive = bundle.getInt("live", -1);
			long lLEventTime = bundle.getLong("event_time", 0);
			int nEventChannel = bundle.getInt("channel", 0);
			int nEventType = bundle.getInt("event_type", 0);
			LogUtils.I(TAG, "onNewIntent uid = " + uid  + ", live = " + nLive + ", eventTime = " + lLEventTime + ", channel = " + nEventChannel + ", eventType = " + nEventType);

			handleIntentTarget(uid, nLive, lLEventTime, nEventChannel, nEventType);
		}
	}

	@Override
	protected void onPause() {
	      super.onPause();

	 }

	/**
	 * For the phone-state request, nResult stays 0 only when the first permission named is
	 * READ_PHONE_STATE; grantResults is not read. In that case push registration runs.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
		case PERMISSION_READ_PHONE_STATE:
			if (permissions.length == 0) {
				break;
			}

			String strPerm = permissions[0];
			int nResult = 0;
			switch (strPerm) {

			case "android.permission.READ_PHONE_STATE":
				break;

			default:
				nResult = -1;
				break;

			}
			if (nResult == 0) {
				LogUtils.I(TAG, "给予权限");
				registerPushIfNeeded();
			}
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		receiverFilter.addAction("pushReceiver");
		receiverFilter.addAction("deleteReceiver");

		// Registered once with RECEIVER_NOT_EXPORTED, so only broadcasts sent from inside the app
		// reach it. The flag stops a second registration on later resumes.
		if (!isReceiverRegistered) {
			registerReceiver(mainReceiver, receiverFilter,
					Context.RECEIVER_NOT_EXPORTED);
			isReceiverRegistered = true;
		}
		resetEditMode();
	}

	/**
	 * Handles two app broadcasts. "pushReceiver" opens the call screen when a listed device gets
	 * event type "2000". "deleteReceiver" removes a device only when both uuid and uid match
	 * entries in both lists.
	 */
	private BroadcastReceiver mainReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.i(TAG, "mainReceiver action = " + action);
			if (action.equals("pushReceiver")) {
				String dev_uid = intent.getExtras().getString(
						"push_dev_uid");
				String dev_alert = intent.getExtras().getString(
						"push_dev_alert");
				String event_type = intent.getExtras()
						.getString("push_event_type");
				String dev_sound = intent.getExtras().getString("push_sound");

				// This loop has no break, so openPushEvent runs once for each device whose uid
				// matches.
				for (DeviceInfo device : deviceInfos) {
					if (device.uid.equalsIgnoreCase(dev_uid)) {
						DebugLog.info("alexTPNS",
								"dev_uid = " + dev_uid + " dev_alert = "
										+ dev_alert + " event_type = "
										+ event_type + " dev_sound = "
										+ dev_sound);
						if (event_type.equalsIgnoreCase("2000")) {
							openPushEvent(intent);
						}

						DebugLog.info("alex", "pushReceiver");
					}
				}
			} else if (action.equals("deleteReceiver")) {

				String strUUID = intent.getExtras().getString(
						"dev_uuid");
				String strUID = intent.getExtras()
						.getString("dev_uid");
				DeviceInfo device = null;
				CameraDevice mCamera = null;

				for (DeviceInfo d : deviceInfos) {
					if (strUUID.equalsIgnoreCase(d.uuid)
							&& strUID.equalsIgnoreCase(d.uid)) {
						device = d;
						break;
					}
				}
				for (CameraDevice c : cameraList) {
					if (strUUID.equalsIgnoreCase(c.getUuid())
							&& strUID.equalsIgnoreCase(c.getUid())) {
						mCamera = c;
						break;
					}
				}
				// If either list lacks the device, it is only logged and nothing is removed.
				if (device != null && mCamera != null) {
					removeCamera(mCamera, device);
				} else {
					Log.e(TAG, "Device = " + device + ", mCamera = " + mCamera);
					return;
				}
			}
		}
	};

	@Override
	public void onRefresh() {
	}



	private IntentFilter receiverFilter;
	/**
	 * Set on registration in onResume and cleared on unregistration in onDestroy.
	 */
	private boolean isReceiverRegistered = false;

	/**
	 * Created lazily in the drag callback's clearView.
	 */
	private DeviceDatabase deviceDb;

	/**
	 * Counts removal results. Only svr_result 2 is counted; other values change no counter and do
	 * not call updateRemoveProgress. An error code containing "200" counts as success, and any
	 * other code counts as failure.
	 */
	private TutkReceiver.MappingCallback deviceEventListener = new TutkReceiver.MappingCallback() {
		@Override
		public void onMappingResult(String svr_error_code, int svr_result, String svr_uid) {
			CameraDevice mCamera = null;
			DeviceInfo device = null;
			if (svr_result == 2) {
				// A substring test, so both "200" and "2001" count as success.
				if (svr_error_code.contains("200")) {
					removeSuccessCount++;

					for (DeviceInfo d : deviceInfos) {
						if (svr_uid.equalsIgnoreCase(d.uid)
								) {
							device = d;
							break;
						}
					}

					for (CameraDevice c : cameraList) {
						if (svr_uid.equalsIgnoreCase(c.getUid())) {
							mCamera = c;
							break;
						}
					}

					// Stored data is cleared only when both lists hold the uid. The success
					// counter has already been bumped either way.
					if (mCamera != null && device != null) {
						clearDeviceAuth(mCamera, device);
					}
				} else {
					removeFailCount ++;
				}
				updateRemoveProgress();
			}

		}

	};
}
