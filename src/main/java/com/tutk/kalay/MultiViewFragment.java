/*
 * Shows one page of a device's channels as a grid of video slots, where each slot either streams
 * its assigned channel or offers a button that opens a channel picker. onCreate reads the page
 * layout from its arguments, finds the device and camera by uid in InitCamActivity's shared lists,
 * registers a camera listener and maps each channel onto a slot. onResume then builds the grid,
 * and the adapter binds each slot from the per-slot arrays. Camera events arrive on mIOTCListener
 * and are re-sent as messages to mHandler; mHandlerCallback then records mState or stops, restarts
 * or reattaches channels. Video is attached when a slot is bound while mIsShown is true, or by the
 * runnable that scheduleShow runs after a delay.
 */
package com.tutk.kalay;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.clarecontrols.clarevisionplustutk.R;
import com.felipecsl.asymmetricgridview.AGVRecyclerViewAdapter;
import com.felipecsl.asymmetricgridview.AsymmetricItem;
import com.felipecsl.asymmetricgridview.AsymmetricRecyclerView;
import com.felipecsl.asymmetricgridview.AsymmetricRecyclerViewAdapter;
import com.felipecsl.asymmetricgridview.Utils;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.VideoMonitor;
import com.tutk.IOTC.camera.InterfaceCtrl;
import com.tutk.kalay.camera.CameraDevice;
import com.tutk.kalay.util.TaskExecutor;
import com.tutk.kalay.util.WeakHandler;
import com.tutk.utils.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;

/**
 * One page of a device's multi-channel grid. Slot i on this page shows the channel whose monitor
 * index minus mViewCount * mPage equals i. Per-slot arrays hold at most 32 slots.
 */
public class MultiViewFragment extends Fragment {

	/**
	 * Read from the "count" argument. It also bounds the loops in mStartShowRunnable and
	 * stopShowAll, so slots at or past it are never started or stopped by them.
	 */
	private int mViewCount = 0;
	/**
	 * Read from the "page" argument; addChannel adds mPage * mViewCount back to a slot to get the
	 * absolute monitor index.
	 */
	private int mPage = 0;

	/**
	 * Slot-indexed views filled by onBindViewHolder as each holder is bound; an entry stays null
	 * until its slot has been bound once.
	 */
	private TextView[] mChannelNameViews = new TextView[32];
	private VideoMonitor[] mMonitors = new VideoMonitor[32];
	private ImageView[] mThumbnailViews = new ImageView[32];
	private ImageButton[] mAddButtons = new ImageButton[32];

	/**
	 * A null entry marks an empty slot that shows the add button. mChannelIds runs parallel to it,
	 * and its value only counts where mChannels is non-null, because empty slots keep the default
	 * id 0.
	 */
	private ChannelInfo[] mChannels = new ChannelInfo[32];
	private int[] mChannelIds = new int[32];

	private AsymmetricRecyclerView mRecyclerView;
	private ChannelAdapter mAdapter;
	private View mRootView;

	/**
	 * The remaining layout values are passed straight to GridLayoutBuilder.buildItems, and
	 * mColumnCount also sets the grid's requested column count.
	 */
	private ArrayList<ChannelInfo> mChannelList;
	private int mViews;
	private int mSum;
	private int mColumnCount;
	private boolean mIsSame;

	private CameraDevice mCamera;
	private DeviceInfo mDevice;
	/**
	 * Executor used by stopShowAll. It is created at the end of onCreate, so a stopShowAll call
	 * made before that does nothing.
	 */
	private TaskExecutor mScheduler;

	/**
	 * Pending start from scheduleShow, kept so that cancelDelayedShow can cancel it before a new
	 * one is queued.
	 */
	private ScheduledFuture mDelayedFuture = null;
	private Handler mHandler = null;
	/**
	 * Gates video attachment in onBindViewHolder; setRenderEnabled sets it and onPause clears it.
	 */
	private boolean mIsShown = false;

	/**
	 * Last state code recorded by the handler or by setState. While it is 5, taps on a slot call
	 * mListener.onWrongPassword instead of opening the live view or the channel picker.
	 */
	int mState = 0;

	/**
	 * The single listener notified on taps. setListener only replaces it when the given listener
	 * is not already in mListeners.
	 */
	BusyListener mListener;

	private List<BusyListener> mListeners = new ArrayList<>();

	String mUid = null;

	/**
	 * Acts only on empty slots: it hides the monitor and name if they were bound, and sets the
	 * add-button image. It is run on the UI thread after each bind.
	 */
	final void resetSlot(int i) {
				if (mChannels[i] == null) {
					if (mMonitors[i] != null)
						mMonitors[i].setVisibility(View.GONE);
					if (mChannelNameViews[i] != null)
						mChannelNameViews[i].setVisibility(View.GONE);
					if (mAddButtons[i] != null)
						mAddButtons[i].setImageResource(R.drawable.btn_add_dvr_device_switch);
				}
	}

	/**
	 * Builds a new adapter on every call, so each onResume rebinds every slot from the current
	 * per-slot arrays. Positions in the builder's item list are used directly as slot indexes.
	 */
	private void initView(View v) {
		Log.i("MyFragment", "--[initView]--");
		mRecyclerView = (AsymmetricRecyclerView) v.findViewById(R.id.recyclerView);
		mAdapter = new ChannelAdapter(new GridLayoutBuilder().buildItems(mSum, mViews, mColumnCount - 1, mIsSame));
		mRecyclerView.setRequestedColumnCount(mColumnCount);
		mRecyclerView.setDebugging(true);
		mRecyclerView.setRequestedHorizontalSpacing(Utils.dpToPx(getActivity(), 3.0F));

		// Add the spacing decoration only if none is attached yet
		RecyclerView.ItemDecoration decoration = mRecyclerView.getItemDecorationCount() > 0
				? mRecyclerView.getItemDecorationAt(0)
				: null;
		// initView runs on every onResume, so without this check each resume would stack another
		// bottom gap under the items.
		if (decoration == null) {
			mRecyclerView.addItemDecoration(new BottomSpaceDecoration(getResources().getDimensionPixelSize(R.dimen.recycler_padding)));
		}

		// The grid adapter wraps ChannelAdapter and lets the asymmetric grid library place its
		// cells.
		mRecyclerView.setAdapter(new AsymmetricRecyclerViewAdapter<>(getActivity(), mRecyclerView, mAdapter));
	}

	/**
	 * Each adapter position is used as a slot index into the 32-entry arrays, so the item count
	 * must not exceed 32.
	 */
	class ChannelAdapter extends AGVRecyclerViewAdapter<ChannelViewHolder> {
		private final List<DemoItem> items;

		ChannelAdapter(List<DemoItem> items) {
			this.items = items;
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		@Override
		public AsymmetricItem getItem(int position) {
			return items.get(position);
		}

		@Override
		public ChannelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new ChannelViewHolder(parent, viewType);
		}

		@Override
		public void onBindViewHolder(ChannelViewHolder holder, final int position) {

				// A recycled holder may still be rendering the channel of its earlier slot, so the
				// monitor stored for this slot is detached before the holder's views replace it.
				if (mMonitors[position] != null)
					mMonitors[position].TK_deattachCamera();

			// Storing the holder's views by slot lets resetSlot, the start runnable and the
			// message handler reach them later.
			mThumbnailViews[position] = holder.thumbnailView;
			mChannelNameViews[position] = holder.nameView;
			mAddButtons[position]= holder.addButton;

			/*当前slot显示通道*/
			if (mChannels[position] != null) {
				if (mCamera != null) {
					holder.addButton.setVisibility(View.GONE);
					holder.monitorView.setVisibility(View.VISIBLE);
					holder.infoView.setVisibility(View.VISIBLE);
					holder.thumbnailView.setVisibility(View.VISIBLE);
					holder.nameView.setVisibility(View.VISIBLE);
					mChannelNameViews[position].setText(mChannels[position].getName());

					// The camera's last frame for this channel serves as a placeholder background
					// until live video is drawn.
					Bitmap readBm = mCamera.getLastBitmap(mChannels[position].channel);
					if (readBm != null)
						mThumbnailViews[position].setBackground(new BitmapDrawable(getResources(), readBm));

					// A channel that is not yet connected is started with an auth flag stored per
					// device under the key uid + "_auth_token". The flag defaults to false, and it
					// is passed as 1 when true and 0 when false.
					int channelId = mChannelIds[position];
					if (!mCamera.TK_isChannelConnected(channelId)) {
						String uid = mDevice.uid;
						String key = uid + "_auth_token";
						boolean isAuth = (boolean) SharedPrefs.get(getActivity(), key, false);
						LogUtils.E("MyFragment", "添加方式-1, isAuthToken = " + isAuth + ", key = " + key);
						mCamera.TK_start(channelId, isAuth ? 1 : 0);
					}

					mMonitors[position] = holder.monitorView;
					// Tapping the video opens the full-screen live view, unless mState is 5.
					holder.monitorView.TK_setMonitorListener(new InterfaceCtrl.SimpleMonitorListener() {
						@Override
						public void OnClick() {
							LogUtils.I("MyFragment", "状态：" + mState);
							if (mState == 5) {
								if (mListener != null)
									mListener.onWrongPassword();
							} else
								openLiveView(position);
						}

						@Override
						public void returnScaleLevel(float v) {

						}

						@Override
						public void monitorIsReady(int monitorId, boolean isReady) {

						}
					});

					// Video is attached only while rendering is enabled and the camera session is
					// connected; otherwise the slot keeps its thumbnail.
					if (mIsShown) {
						if (mCamera.TK_isSessionConnected()) {
							mMonitors[position].TK_attachCamera(mCamera, channelId);
							Log.e("MyFragment", "startShow: mnSelChannelID:" + channelId + ", isRunSoft：" + NewMultiViewActivity.isCodecUnavailable);
							mCamera.TK_startShow(channelId, true, true, true);
						}
					}
				} else
					Log.e("MyFragment", "---Camera为null，不显示画面, position = " + position);
			} else {
				holder.addButton.setVisibility(View.VISIBLE);
				holder.infoView.setVisibility(View.GONE);
				holder.monitorView.setVisibility(View.GONE);
				holder.thumbnailView.setVisibility(View.GONE);
				holder.nameView.setVisibility(View.GONE);
			}

			final ImageButton button = holder.addButton;
			// The click listener and resetSlot are posted to the UI thread for occupied and empty
			// slots alike. addChannel ignores slots that already hold a channel.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							LogUtils.I("MyFragment", "状态：" + mState);
							if (mState == 5) {
								if (mListener != null)
									mListener.onWrongPassword();
							} else
								addChannel(position);
						}
					});
					resetSlot(position);
				}
			});
		}
	}

	/**
	 * Inflates item_monitor and caches the five child views that the adapter toggles for each
	 * slot.
	 */
	class ChannelViewHolder extends RecyclerView.ViewHolder {
		private final VideoMonitor monitorView;
		private final ImageButton addButton;
		private final ImageView thumbnailView;
		private final TextView nameView;
		private final ImageView infoView;

		public ChannelViewHolder(ViewGroup parent, int viewType) {
			super(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_monitor, parent, false));
			monitorView = (VideoMonitor) itemView.findViewById(R.id.mVideoMonitor);
			addButton = (ImageButton) itemView.findViewById(R.id.btn_monitor_place);
			thumbnailView = (ImageView) itemView.findViewById(R.id.image);
			nameView = (TextView) itemView.findViewById(R.id.channel_name);
			infoView = (ImageView) itemView.findViewById(R.id.iv_has_info);
		}
	}

	/**
	 *
	 * @param position slot index on this page, starting from 0.
	 */
	final void addChannel(int position) {
		if (mChannels[position] == null && mDevice != null) {

			LogUtils.I("MyFragment", "addChannel: index=" + (position + mPage * mViewCount));

			Intent it = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("dev_uid", mDevice.uid);
			bundle.putInt("MonitorIndex", position + mPage * mViewCount);
			bundle.putString("dev_nickname", mDevice.nickname);
			it.putExtras(bundle);
			it.setClass(getActivity(), SelectChannelActivity.class);
			startActivityForResult(it, 0);
		}
	}

	/**
	 * The snapshot is taken while the stream is still running, and stopShowAll only queues its
	 * work. The live view is started from the activity with request code 1, and its MonitorIndex
	 * is the page slot, whereas addChannel sends the absolute index.
	 */
	private void openLiveView(int index) {

		Log.i("MyFragment", "跳转：" + "index = " + index + ", info = " + mChannels[index]);

		if (mChannels[index] == null) {
			return;
		}

		Log.i("MyFragment", "index = " + index + "，" + "SelChannelID = " + mChannelIds[index]);

		//存原先的图像
		saveSnapshot(mChannelIds[index]);
		//停掉所有
		stopShowAll();

		Bundle bundle = new Bundle();
		bundle.putString("dev_uid", mDevice.uid);
		bundle.putString("dev_uuid", mDevice.uuid);
		bundle.putString("dev_nickname", mDevice.nickname);
		bundle.putString("conn_status", getString(R.string.connstus_connected));
		bundle.putString("view_acc",  mDevice.viewAccount);
		bundle.putString("view_pwd", mDevice.viewPassword);
		bundle.putInt("camera_channel", mChannelIds[index]);
		bundle.putInt("MonitorIndex", index);
		bundle.putString("OriginallyUID", mDevice.uid);
		bundle.putInt("OriginallyChannelIndex", mChannelIds[index]);

		Intent intent = new Intent();
		intent.putExtras(bundle);
		intent.setClass(getActivity(), DvrLiveViewNewActivity.class);
		getActivity().startActivityForResult(intent, 1);
	}

	/**
	 * Only the uid of deviceInfo is stored; onCreate looks the device up again from
	 * InitCamActivity.deviceInfos.
	 */
	public static MultiViewFragment newInstance(DeviceInfo deviceInfo, ArrayList<ChannelInfo> channelInfos, int page, int viewCount, int views, int sum, int columnCount, boolean isSame) {
		MultiViewFragment fragmentFirst = new MultiViewFragment();
		Bundle args = new Bundle();
		args.putString("uid", deviceInfo.uid);
		args.putParcelableArrayList("list", channelInfos);
		args.putInt("page", page);
		args.putInt("count", viewCount);
		args.putInt("views", views);
		args.putInt("sum", sum);
		args.putInt("columnCount", columnCount);
		args.putBoolean("isSame", isSame);
		fragmentFirst.setArguments(args);
		return fragmentFirst;
	}

	/**
	 * notifyDataSetChanged rebinds every slot. When visible is false, each rebound slot has its
	 * monitor detached and not reattached.
	 */
	public void setRenderEnabled(boolean visible) {
		mIsShown = visible;
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Cancelling first means at most one delayed start is pending at a time.
	 */
	public void scheduleShow(long taskDelayForIframes) {
		cancelDelayedShow();

		mDelayedFuture = TaskExecutor.schedule(
				mStartShowRunnable, taskDelayForIframes);

	}

	/**
	 * Attaches and starts each occupied slot among the first mViewCount, if the session is
	 * connected. It does not check mIsShown and reads monitors from mMonitors, which
	 * onBindViewHolder fills.
	 */
	private Runnable mStartShowRunnable = new Runnable() {
		@Override
		public void run() {
			for (int i = 0; i < mViewCount; ++i)
				if (mCamera != null && mChannels[i] != null) {
					if (mCamera.TK_isSessionConnected()) {
						//开始
						int channelId = mChannelIds[i];
						mMonitors[i].TK_attachCamera(mCamera, channelId);
						Log.e("MyFragment", "startShow: mnSelChannelID:" + channelId + ", isRunSoft：" + NewMultiViewActivity.isCodecUnavailable);
						mCamera.TK_startShow(mChannelIds[i], true, true, true);
					}
				}
		}
	};

	/**
	 * The work runs asynchronously on mScheduler, so this returns before the streams stop. Each
	 * occupied slot's monitor is detached before its channel's show is stopped.
	 */
	public void stopShowAll() {

		if (mScheduler != null) {
			mScheduler.submit(new Runnable() {
				@Override
				public void run() {
					if (mCamera != null) {
						for (int j = 0; j < mViewCount; ++j) {
							if (mChannels[j] != null && mChannelIds != null) {
								if (mMonitors[j] != null) {
									mMonitors[j].TK_deattachCamera();
									Log.i("MyFragment", "[stopshowAll soft]-mnSelChannel=" + mChannelIds[j]);
								}
								LogUtils.I("IOTCamera_MyFragment", "stopshowAll    stopShow ");
								mCamera.TK_stopShow(mChannelIds[j]);
							}
						}
					} else Log.i("MyFragment", "stopshowAll: mCamera==null");

				}
			});
		}

	}

	/**
	 * This edits mListeners and clears mListener, which taps notify, when it is the given listener.
	 */
	public void removeListener(BusyListener listener) {

		if (mListener == listener)
			mListener = null;

		if (mListeners.contains(listener)) {
			mListeners.remove(listener);
			LogUtils.E("MyFragment", "移除Fragment监听");
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.i("MyFragment", "--[onCreate]--");

		setRetainInstance(true);
		mHandler = new WeakHandler<>(mHandlerCallback);

		Bundle bundle = getArguments();
		if (bundle != null) {
			mUid = bundle.getString("uid");
			mChannelList = bundle.getParcelableArrayList("list");
			mPage = bundle.getInt("page");
			mViewCount = bundle.getInt("count");
			mViews = bundle.getInt("views");
			mSum = bundle.getInt("sum");
			mColumnCount = bundle.getInt("columnCount");
			mIsSame = bundle.getBoolean("isSame");
		}

		for (DeviceInfo deviceInfo : InitCamActivity.deviceInfos) {
			if (mUid.equalsIgnoreCase(deviceInfo.uid)) {
				mDevice = deviceInfo;
				LogUtils.I("MyFragment", "mDevice = " + mDevice);
				break;
			}
		}

		for (CameraDevice cameraDevice : InitCamActivity.cameraList) {
			if (mUid.equalsIgnoreCase(cameraDevice.getUid())) {
				mCamera = cameraDevice;
				// Registered here and unregistered in onDestroy, so camera events reach this
				// fragment for its whole lifetime.
				cameraDevice.TK_registerIOTCListener(mIOTCListener);
				Log.i("MyFragment", "ChannelFragment: registerIOTCListener");
				break;
			}
		}

		int index;
		// Each channel writes its slot. If two channels map to the same slot, the later one in the
		// list wins.
		for (ChannelInfo channelInfo : mChannelList) {
			// monitorIndex is absolute. For example, monitor index 9 with 4 views per page on page 2
			// gives slot 9 - 8 = 1.
			index = channelInfo.monitorIndex - mViewCount * mPage;
			mChannels[index] = channelInfo;
			mChannelIds[index] = channelInfo.channel;

			Log.i("MyFragment", "Size = " + mChannelList.size() + "，" +
					"ChannelIndex = " + channelInfo.channel + ", ChannelName = " + channelInfo.name + "，" +
					"MonitorIndex = " + channelInfo.monitorIndex + "，" + "ViewCount = " + mViewCount + "，" + "page = " + mPage + "，" + "index = " + index);

		}

		mScheduler = new TaskExecutor(2,3,10000);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i("MyFragment", "--[onCreateView]--");
		mRootView = inflater.inflate(R.layout.my_fragment, container, false);
		return mRootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mCamera != null)
			mCamera.TK_unregisterIOTCListener(mIOTCListener);
	}

	@Override
	public void onPause() {
		// Rebinds made after this no longer attach video, but streams that are already running are
		// not stopped here.
		super.onPause();
		mIsShown = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebuild the grid each time the fragment is resumed.
		initView(mRootView);
	}

	/**
	 * Builds Thumbnail/<uid>/CH<channel+1>/Snapshot under external storage, so channel 0 goes to
	 * CH1. The directories are made one level at a time from parent to child, because mkdir does
	 * not create missing parents, and a SecurityException is ignored. The camera then writes its
	 * current frame to Snapshot.png there. mCamera must be non-null.
	 */
	public void saveSnapshot(int channel) {
        File fb = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Thumbnail/");
        File fUid = new File(fb.getAbsolutePath() + File.separator + mCamera.getUid());
        File fSnapshotUID = new File(fUid.getAbsolutePath() + File.separator + "Snapshot");
        File fCh = new File(fUid.getAbsolutePath() + File.separator + "CH" + (channel + 1));
        File fSnapshot = new File(fCh.getAbsolutePath() + File.separator + "Snapshot");
        if(!fb.exists())
            try {
                fb.mkdir();
            } catch (SecurityException e) {

            }
        if(!fUid.exists())
            try {
                fUid.mkdir();
            } catch (SecurityException e) {

            }
        if(!fCh.exists())
            try {
                fCh.mkdir();
            } catch (SecurityException e) {

            }
        if(!fSnapshotUID.exists())
            try {
                fSnapshotUID.mkdir();
            } catch (SecurityException e) {

            }
        if(!fSnapshot.exists())
            try {
                fSnapshot.mkdir();
            } catch (SecurityException e) {

            }
        String path = fSnapshot.getAbsoluteFile() + File.separator + "Snapshot.png";
        mCamera.TK_setSnapshotByCurrentBitmap(channel, path, 0);
        DebugLog.log("channelfrg", "==== StopShowSnapshot setSnapshot ==== mViewCount = " + mViewCount
                + "  mSelectedChannel = " + channel);
	}

	/**
	 * cancel(true) may interrupt the start runnable if it is already running.
	 */
	public void cancelDelayedShow() {
		if (mDelayedFuture != null) {
			DebugLog.log("MyFragment", "==== reMoveDelayRunIframe ====");
			mDelayedFuture.cancel(true);
			mDelayedFuture = null;
		}
	}

	/**
	 * Returns the first occupied slot whose channel id matches, or -1 if there is none. The
	 * mChannels check keeps empty slots, whose ids default to 0, from matching channel 0.
	 */
	private int findSlot(int channel) {
		for (int i = 0; i < mChannelIds.length; ++i)
			if (mChannels[i] != null && mChannelIds[i] == channel)
				return i;
		return -1;
	}

	private WeakHandler.MessageCallback mHandlerCallback = new WeakHandler.MessageCallback() {

		@Override
		public void handleMessage(Message msg) {
			// Session messages carry no "avChannel", so they are handled as channel 0. Session and
			// channel result codes share msg.what.
			Bundle data = msg.getData();
			int channel = data.getInt("avChannel", 0);
			final int channelId;
			// Codes come from the session and channel callbacks of the camera
			switch (msg.what) {
				case 10:
					// The slot position is the occupied slot showing the event's channel.
					final int position = findSlot(channel);
					if (position < 0)
						break;
					channelId = mChannelIds[position];
					if (getActivity() != null) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (mCamera != null && !mCamera.TK_isChannelConnected(channelId)) {
									if (mMonitors[position] != null) {
										mMonitors[position].TK_deattachCamera();
									}
									LogUtils.I("IOTCamera_MyFragment", "CHANNEL_NOT_CONNECT    stopShow ");
									mCamera.TK_stopShow(channelId);

								}
							}
						});
					}
					break;
				case 1:
					mState = 1;
					break;
				// Code 2: if both the session and the channel are connected, the first slot
				// holding the channel is reattached and its show restarted.
				case 2:
					mState = 2;
					if (mCamera.TK_isSessionConnected()) {
						if (mCamera.TK_isChannelConnected(channel)) {
							for (int index = 0; index < mChannelIds.length; ++index) {
								if (mChannels[index] != null && mChannelIds[index] == channel) {
									LogUtils.E("MyFragment", "子通道Start超时, channel = " + channel + ", position = " + index);
									if (mMonitors[index] != null) {
										mMonitors[index].TK_attachCamera(mCamera, channel);
									}
									mCamera.TK_startShow(channel, true, true, true);
									break;
								}
							}
						}
					}
					break;
				// Code 6: a disconnected channel is stopped, then started again 2 seconds later
				// with the stored auth flag, clearing ChannelViewActivity.channelReconnecting just
				// before the start.
				case 6:
					if (mCamera != null && !mCamera.TK_isChannelConnected(channel)) {

						mCamera.TK_stop(channel);
						String uid = mDevice.uid;
						String key = uid + "_auth_token";
						final boolean isAuth = (boolean) SharedPrefs.get(getActivity(), key, false);

						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								ChannelViewActivity.channelReconnecting = false;
								mCamera.TK_start(channel, isAuth ? 1 : 0);
							}
						}, 2 * 1000);
					}
					break;
				// Codes 1 and 5 only record mState; 5 makes later taps report a wrong password.
				case 5:
					mState = 5;
					break;
			}
		}
	};

	/**
	 * Forwards only events from this fragment's camera, copying the channel and result code into a
	 * message so that mHandlerCallback handles them through mHandler.
	 */
	private InterfaceCtrl.SimpleIRegisterIOTCListener mIOTCListener = new InterfaceCtrl.SimpleIRegisterIOTCListener() {

		@Override
		public void receiveChannelInfo(Camera camera, int channel, int resultCode) {
			LogUtils.I("MyFragment", "==== receiveChannelInfo ==== channel = " + channel + ", code = " + resultCode);
			if (camera == mCamera) {
				Bundle bundle = new Bundle();
				bundle.putInt("avChannel", channel);
				bundle.putBoolean("isChannelret", true);
				Message message = mHandler.obtainMessage();
				message.what = resultCode;
				message.setData(bundle);
				mHandler.sendMessage(message);
			}
		}

		@Override
		public void receiveSessionInfo(Camera camera, int resultCode) {
			LogUtils.I("MyFragment", "==== receiveSessionInfo ==== state = " + resultCode);
			if (mCamera == camera) {
				Bundle bundle = new Bundle();
				bundle.putBoolean("isChannelret", false);
				Message message = mHandler.obtainMessage();
				message.what = resultCode;
				message.setData(bundle);
				mHandler.sendMessage(message);
			}
		}

	};

	/**
	 * A listener already held in mListeners is ignored; otherwise it replaces mListener.
	 */
	public void setListener(BusyListener listener) {

		if (!mListeners.contains(listener)) {
			mListener = listener;
			LogUtils.E("MyFragment", "设置Fragment监听");
		}

	}

	/**
	 * Lets the host set the state directly; for example, 5 makes taps call onWrongPassword.
	 */
	public void setState(int state) {
		this.mState = state;
		LogUtils.I("MyFragment", "设置状态：" + this.mState);
	}

	/**
	 * Callback for slot taps made while mState is 5.
	 */
	interface BusyListener {

		void onWrongPassword();

	}

}
