/*
 * Lets the user choose which channels of one multi-channel device are monitored, and in what
 * order. onCreate matches the intent's dev_uid against InitCamActivity.cameraList, registers a
 * camera listener, and points channels at that device's group in InitCamActivity.dvrChannelGroups.
 * If the group is empty, it asks the device for streams and channel names; the replies are relayed
 * through a handler to onMessage, which calls refreshChannels. The adapter and click listener
 * toggle ChannelInfo.selected, and a long-press drag reorders the list. Save writes every channel
 * to DeviceDatabase in list order and rebuilds ChannelViewActivity.monitorChannels before
 * finishing.
 */
package com.tutk.kalay;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.clarecontrols.clarevisionplustutk.R;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.camera.InterfaceCtrl;
import com.tutk.kalay.camera.CameraDevice;
import com.tutk.kalay.util.WeakHandler;
import com.tutk.utils.LogUtils;

import java.util.ArrayList;

/**
 * Also acts as the click listener for the Select all / Clear and Save buttons, which onClick tells
 * apart by view id.
 */
public class SelectChannelActivity extends Activity implements View.OnClickListener {

    private RecyclerView channelRecycler;
    private LinearLayoutManager layoutManager;
    private ChannelAdapter adapter;
    /**
     * Replaced by the shared list in InitCamActivity.dvrChannelGroups once the device is matched.
     * Toggling and reordering therefore change that shared list in place, not a copy.
     */
    private ArrayList<ChannelInfo> channels = new ArrayList<>();
    private String devNickname = "";
    private Button selectButton;
    private Button saveButton;
    /**
     * Tracks whether every channel is selected. onBindViewHolder sets it after each rescan, and
     * the Select all button reads it to decide between clearing all and selecting all.
     */
    private boolean allSelected = false;
    /**
     * Gates the channel-name reply: that reply triggers a refresh only while this is false.
     */
    private boolean channelNameReceived = false;
    private ItemTouchHelper itemTouchHelper;
    private ItemTouchHelper.Callback touchCallback;
    private boolean isDragging;
    private String devUid;
    private CameraDevice camera;
    /**
     * Comes from the MonitorIndex extra and defaults to 0. It is stamped on a channel each time
     * its row is tapped, until saveChannels renumbers the selected channels.
     */
    private int monitorIndex;
    private RelativeLayout loadingLayout;
    /**
     * Created in onCreate before the camera listener is registered, because cameraListener posts
     * to it.
     */
    private Handler handler = null;

    /**
     * Skips other cameras by reference comparison. It repackages the type, channel and payload as
     * a Message so that view changes happen in onMessage, not in this callback.
     */
    private InterfaceCtrl.SimpleIRegisterIOTCListener cameraListener = new InterfaceCtrl.SimpleIRegisterIOTCListener() {
        @Override
        public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
            DebugLog.debug("SelectChannelActivity", "==== receiveIOCtrlData ==== type = " + avIOCtrlMsgType);
            if (SelectChannelActivity.this.camera == camera) {
                Bundle bundle = new Bundle();
                bundle.putInt("avChannel", avChannel);
                bundle.putByteArray("data", data);
                Message msg = SelectChannelActivity.this.handler.obtainMessage();
                msg.what = avIOCtrlMsgType;
                msg.setData(bundle);
                SelectChannelActivity.this.handler.sendMessage(msg);
            }
        }
    };
    /**
     * Both handled reply types end in the same refreshChannels call, which re-reads the shared
     * group list; all other message types fall through unhandled.
     */
    private WeakHandler.MessageCallback messageListener = new WeakHandler.MessageCallback() {

        @Override
        public void onMessage(Message message) {
            Bundle b = message.getData();
            b.getInt("avChannel", 0);
            byte[] byteArray = b.getByteArray("data");
            switch (message.what) {
                case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETSUPPORTSTREAM_RESP:
                    Log.i("SelectChannelActivity", "0x0329======IOTYPE_USER_IPCAM_GETSUPPORTSTREAM_RESP============");
                    refreshChannels();
                    break;
                case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_CHANNEL_NAME_RESP:
                {
                    // 4-byte header followed by 28-byte channel name entries
                    int nameCount = (byteArray.length - 4) / 28;
                    Log.i("SelectChannelActivity", "0x5b1===IOTYPE_USER_IPCAM_GET_CHANNEL_NAME_RESP===num = " + nameCount + ", isGetChanName = " + channelNameReceived);
                    if (nameCount > 0 && !channelNameReceived) {
                        refreshChannels();
                    }
                    break;
                }
            }

        }
    };

    /**
     * Does nothing unless a camera was matched in onCreate. It re-binds channels to the group
     * whose name equals the camera UID, keeping the current list if none matches. It then marks as
     * selected each channel whose number appears in ChannelViewActivity.monitorChannels. It only
     * sets flags and never clears one.
     */
    private void refreshChannels() {
        if (camera != null) {
            // Hides the overlay shown since onCreate as soon as a refresh runs, even if no group
            // matched.
            loadingLayout.setVisibility(View.GONE);

            for (int i = 0; i < InitCamActivity.dvrChannelGroups.size(); i++) {
                if (InitCamActivity.dvrChannelGroups.get(i).name.equals(camera.getUid())) {
                    channels = InitCamActivity.dvrChannelGroups.get(i).channels;
                    Log.i("SelectChannelActivity", "mDeviceChannelList.size() = " + channels.size());
                    break;
                }
            }

            // Matching is by channel number, so it works whether or not monitorChannels holds the
            // same ChannelInfo objects as the group list.
            for (int i = 0; i < channels.size(); i++) {
                for (ChannelInfo mc : ChannelViewActivity.monitorChannels) {
                    if (channels.get(i).channel == mc.channel) {
                        channels.get(i).selected = true;
                        Log.i("SelectChannelActivity", "ChannelName = " + channels.get(i).name);
                        break;
                    }
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Rewrites the device's stored channel rows and the shared monitor list from the current list
     * order, after first deleting every row stored for devUid. Selected channels get consecutive
     * monitor indices from 0; unselected ones are stored with -1. For example, [A selected, B not,
     * C selected] stores A=0, B=-1, C=1, and monitorChannels becomes [A, C].
     */
    private void saveChannels() {
        DeviceDatabase database = new DeviceDatabase(this);
        database.deleteChannels(devUid);
        int selectedCount = 0;
        ChannelViewActivity.monitorChannels.clear();
        for (ChannelInfo ci : channels) {
            if (ci.selected) {
                database.addChannel(ci.getDevUid(), ci.getName(), ci.getChannel(), selectedCount);
                ci.setMonitorIndex(selectedCount);
                ChannelViewActivity.monitorChannels.add(ci);
                selectedCount++;
            } else {
                database.addChannel(ci.getDevUid(), ci.getName(), ci.getChannel(), -1);
            }
        }

        // Broadcasts the ChangeViewReceiver action only after monitorChannels has been rebuilt, so
        // a receiver for that action sees the new list.
        sendBroadcast(new Intent("ChangeViewReceiver"));
    }

    /**
     * Reads the activity's channels field on every call, so re-pointing that field in
     * refreshChannels shows up on the next notifyDataSetChanged.
     */
    private class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.ChannelViewHolder> {

        @Override
        public ChannelViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.channel_list, parent, false);
            return new ChannelViewHolder(itemView);
        }

        public class ChannelViewHolder extends RecyclerView.ViewHolder {
            public ImageView selectIcon;
            public ImageView thumbnail;
            public TextView nameText;
            public ConstraintLayout container;

            public ChannelViewHolder(final View itemView) {
                super(itemView);
                selectIcon = (ImageView) itemView.findViewById(R.id.channel_select);
                thumbnail = (ImageView) itemView.findViewById(R.id.img);
                nameText = (TextView) itemView.findViewById(R.id.channel_name);
                container = (ConstraintLayout) itemView.findViewById(R.id.channel_lyt);
            }
        }

        @Override
        public void onBindViewHolder(ChannelViewHolder holder, int position) {
            ChannelInfo channelInfo = channels.get(position);
            if (channelInfo != null) {
                holder.nameText.setText(channelInfo.getName());
                // The listener looks up the row's current adapter position when tapped, so it
                // still points at the right entry after the row is moved.
                holder.container.setOnClickListener(new ChannelClickListener(position, holder));
                if (channelInfo.selected) {
                    holder.selectIcon.setBackgroundResource(R.drawable.channel_selected);
                } else {
                    holder.selectIcon.setBackgroundResource(R.drawable.channel_unselect);
                }

                // Rescans the whole list on every bind to keep the button label and allSelected in
                // step with the selections. With an empty list no row binds, so both keep their
                // last values.
                boolean selectAll = true;
                for (ChannelInfo cha : channels) {
                    if (!cha.selected) {
                        selectAll = false;
                        break;
                    }
                }

                if (selectAll) {
                    selectButton.setText(getString(R.string.txt_Clear));
                    allSelected = true;
                } else {
                    selectButton.setText(getString(R.string.txt_Select_all));
                    allSelected = false;
                }
            }
        }

        @Override
        public int getItemCount() {
            return channels.size();
        }

        /**
         * Removes the entry and reinserts it, shifting the entries in between. For example, [A, B,
         * C] moved from 0 to 2 becomes [B, C, A]. Because channels is the shared group list,
         * saveChannels numbers monitor indices from this new order.
         */
        public void onItemMove(int fromPosition, int toPosition) {
            LogUtils.I("SelectChannelActivity", "更改前位置：" + fromPosition + ", 更改后位置：" + toPosition);
            ChannelInfo cha = channels.get(fromPosition);
            channels.remove(fromPosition);
            channels.add(toPosition, cha);
            notifyItemMoved(fromPosition, toPosition);
        }
    }

    private class ChannelClickListener implements View.OnClickListener {

        private int channelIndex;
        private ChannelAdapter.ChannelViewHolder holder;

        public ChannelClickListener(int index, ChannelAdapter.ChannelViewHolder holder) {
            this.channelIndex = index;
            this.holder = holder;
        }

        /**
         * Toggles the tapped channel and repaints only its icon without notifying the adapter, so
         * the Select all / Clear label is recomputed only at the next bind. NO_POSITION means the
         * row is no longer bound to a current position, and the tap is dropped.
         */
        @Override
        public void onClick(View v) {
            int index = holder.getAdapterPosition();
            if (index == RecyclerView.NO_POSITION) {
                return;
            }
            ChannelInfo info = channels.get(index);
            // Every tap, whether it selects or unselects, stamps the intent's monitor index;
            // saveChannels later overwrites it for selected channels.
            info.setMonitorIndex(monitorIndex);
            if (info.selected) {
                info.selected = false;
                holder.selectIcon.setBackgroundResource(R.drawable.channel_unselect);
            } else {
                info.selected = true;
                holder.selectIcon.setBackgroundResource(R.drawable.channel_selected);
            }
        }

    }

    /**
     * Select all / Clear relies on allSelected as last computed during binding. The flags flip
     * here, and notifyDataSetChanged rebinds every row, which recomputes allSelected and the
     * label.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_select:
                if (allSelected) {
                    selectButton.setText(getString(R.string.txt_Select_all));
                    for (ChannelInfo cha : channels) {
                        cha.selected = false;
                    }
                } else {
                    selectButton.setText(getString(R.string.txt_Clear));
                    for (ChannelInfo cha : channels) {
                        cha.selected = true;
                    }
                }
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                break;

            case R.id.btn_save:
                saveChannels();
                // 0 equals Activity.RESULT_CANCELED, and no result Intent is attached.
                setResult(0);
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.titlebar);
        // The title view belongs to the action bar's custom view set just above, so it is looked
        // up before setContentView.
        TextView title = (TextView) findViewById(R.id.bar_text);
        title.setVisibility(View.VISIBLE);
        setContentView(R.layout.selectchannel_activity);

        loadingLayout = (RelativeLayout) findViewById(R.id.layout_loading);
        loadingLayout.setVisibility(View.VISIBLE);

        handler = new WeakHandler<>(messageListener);

        devUid = getIntent().getStringExtra("dev_uid");

        monitorIndex = getIntent().getIntExtra("MonitorIndex", 0);

        devNickname = getIntent().getStringExtra("dev_nickname");
        title.setText(devNickname);

        selectButton = (Button) this.findViewById(R.id.btn_select);
        selectButton.setOnClickListener(this);
        saveButton = (Button) this.findViewById(R.id.btn_save);
        saveButton.setOnClickListener(this);

        // Compares the UID case-insensitively. Only the first matching camera is kept and gets the
        // listener, which onDestroy removes.
        for (CameraDevice cameraDevice : InitCamActivity.cameraList) {
            if (devUid.equalsIgnoreCase(cameraDevice.getUid())) {
                camera = cameraDevice;
                cameraDevice.TK_registerIOTCListener(cameraListener);
                break;
            }
        }

        // With no matched camera nothing is requested, and the loading overlay stays over an empty
        // list.
        if (camera != null) {
            channels.clear();
            Log.i("SelectChannelActivity", "AllChannelArrayList Size = " + InitCamActivity.dvrChannelGroups.size());
            for (int i = 0; i < InitCamActivity.dvrChannelGroups.size(); i++) {
                if (InitCamActivity.dvrChannelGroups.get(i).name.equals(camera.getUid())) {
                    // From here channels is the shared list, so the clear() above only emptied the
                    // activity's own initial list.
                    channels = InitCamActivity.dvrChannelGroups.get(i).channels;
                    Log.i("SelectChannelActivity", "--通道数量--" + channels.size() + ", uid = " + camera.getUid());
                    break;
                }
            }

            if (channels.size() > 0) {
                loadingLayout.setVisibility(View.GONE);
            } else {
                // An empty group means the channels are not known yet. The replies to these two
                // requests reach onMessage, which refreshes the list and hides the overlay.
                camera.requestSupportedStreams();
                camera.requestChannelInfo(0);
                Log.i("SelectChannelActivity", "---发送cmd获取通道---");
            }
        }

        channelRecycler = (RecyclerView) findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(SelectChannelActivity.this);
        channelRecycler.setLayoutManager(layoutManager);
        adapter = new ChannelAdapter();
        channelRecycler.setAdapter(adapter);
        // A long press starts a drag in any of the four directions. Swiping is off and its flags
        // are 0, so rows can only be reordered, never dismissed.
        touchCallback = new ItemTouchHelper.Callback() {
            @Override
            public boolean isLongPressDragEnabled() {
                return true;
            }

            @Override
            public boolean isItemViewSwipeEnabled() {
                return false;
            }

            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                int dragFlags = ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0);
                return dragFlags;
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // Each step of a drag moves the entry by one step through onItemMove. Returning
                // true lets ItemTouchHelper keep tracking the row at its new position.
                adapter.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
                return true;
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }

            @Override
            public void onChildDrawOver(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                super.onChildDrawOver(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

            }

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                // Any state other than idle is an active drag here, so the row gets the
                // highlighted background.
                if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
                    isDragging = true;
                    viewHolder.itemView.setBackgroundResource(R.drawable.channel_item_select_corners);
                }
                super.onSelectedChanged(viewHolder, actionState);
            }

            // Runs when the drag ends and restores the normal row background that
            // onSelectedChanged replaced.
            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                isDragging = false;
                viewHolder.itemView.setBackgroundResource(R.drawable.channel_item_corners);
                super.clearView(recyclerView, viewHolder);
            }

        };
        itemTouchHelper = new ItemTouchHelper(touchCallback);
        itemTouchHelper.attachToRecyclerView(channelRecycler);
    }

    /**
     * Removes the listener registered in onCreate so the camera stops posting to this activity's
     * handler.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (camera != null) {
            camera.TK_unregisterIOTCListener(cameraListener);
        }
    }

}
