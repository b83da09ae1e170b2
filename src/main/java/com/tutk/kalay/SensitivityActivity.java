/*
 * Lets the user choose a motion-detection sensitivity for one camera and waits for the device to
 * confirm it. onCreate finds the CameraDevice and DeviceInfo whose UUID and UID both match the
 * intent extras, registers this activity as the camera's listener, and lists the
 * motion_detection_ignore strings with an arrow on the current choice. A tap sends the matching
 * level and starts a 20-second timeout. receiveIOCtrlData forwards replies to handler, which on
 * success returns the picked position to the caller and finishes, and on failure shows a message
 * and stays open.
 */
package com.tutk.kalay;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.clarecontrols.clarevisionplustutk.R;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;
import com.tutk.kalay.camera.CameraDevice;
import com.tutk.kalay.view.MessageDialog;

public class SensitivityActivity extends Activity implements IRegisterIOTCListener {

    private CameraDevice camera;
    private DeviceInfo deviceInfo;
    private String[] options;
    private ListView listView;
    /**
     * The row that shows the arrow. It starts from the sens extra and is overwritten with the
     * tapped position before setSensitivity runs.
     */
    private int selectedIndex ;
    /** Returned as the "sens" extra. */
    private int pickedPosition = -1;
    String devUuid = "";
    String devUid = "";
    /**
     * True from the moment a request starts until its reply, its timeout or onDestroy. The handler
     * ignores replies while it is false, so a reply that arrives after the timeout changes
     * nothing.
     */
    private boolean waitingResponse = false;
    private RelativeLayout loadingLayout;

    /**
     * Removes any pending timeoutTask. setSensitivity calls this before posting a new one, so only
     * one timeout is pending at a time.
     */
    private void cancelTimeout() {
        if (timeoutTask != null)
            handler.removeCallbacks(timeoutTask);
    }

    /**
     * Runs 20 seconds after a request unless a reply or onDestroy cancels it. It clears the wait,
     * hides the overlay and shows a timeout dialog, but leaves the activity open.
     */
    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            waitingResponse = false;
            loadingLayout.setVisibility(View.GONE);
            showDialog(SensitivityActivity.this.getString(R.string.txtTimeout), SensitivityActivity.this.getString(R.string.ok));
        }
    };

    /**
     * Maps a list position to a level: 0→25, 1→50, 2→75, 3→100. Any other position leaves sens at
     * -1 and sends nothing, but the overlay and timeout still start, so the timeout dialog appears
     * after 20 seconds. The same happens when no camera or DeviceInfo matched.
     */
    private void setSensitivity(int pos) {

        int sens = -1;
        pickedPosition = pos;

        loadingLayout.setVisibility(View.VISIBLE);
        waitingResponse = true;
        cancelTimeout();
        handler.postDelayed(timeoutTask, 20000);
        switch (pos) {
            case 0:
                sens = 25;
                break;
            case 1:
                sens = 50;
                break;
            case 2:
                sens = 75;
                break;
            case 3:
                sens = 100;
                break;
        }

        DebugLog.debug("SensitivityActivity", "pos = " + pos + " sens = " + sens);
        // selectedIndex already equals pos here, so this compares a level with a position. For
        // positions 0–3 the level (25 or more) never equals the position, so the request is sent;
        // for example, pos 1 gives 50, which is not 1.
        if (sens >= 0 && sens != selectedIndex) {
            if (camera != null && deviceInfo != null) {
                DebugLog.debug("SensitivityActivity", "sendIOCtrl IOTYPE_USER_IPCAM_SETMOTIONDETECT_REQ");
                // Sent on the matched DeviceInfo's channel. The reply arrives in handler as
                // message 805.
                camera.setMotionDetection(deviceInfo.channel, sens);
            }
        }
    }

    /**
     * Serves the options array by position. getItemId returns -1 for every row, so ids don't tell
     * rows apart.
     */
    public class OptionAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public OptionAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return options.length;
        }

        @Override
        public Object getItem(int position) {
            return options[position];
        }

        @Override
        public long getItemId(int position) {
            return -1L;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            OptionViewHolder holder = null;
            if (convertView == null) {
                // Inflated with no parent, so the inflater does not apply layout params from the
                // root of item_settings_wifi.
                convertView = inflater.inflate(R.layout.item_settings_wifi, null);
                holder = new OptionViewHolder();

                holder.nameText = (TextView) convertView.findViewById(R.id.txtName);
                holder.arrowIcon = (ImageView) convertView.findViewById(R.id.imgRight);
                holder.divider = (ImageView) convertView.findViewById(R.id.split);
                convertView.setTag(holder);
            } else {
                holder = (OptionViewHolder) convertView.getTag();
            }

            if (holder != null) {
                holder.nameText.setText(options[position]);
                if (position == selectedIndex) {
                    holder.arrowIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.arrowIcon.setVisibility(View.GONE);
                }
                if (position == this.getCount() - 1) {
                    RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) holder.divider.getLayoutParams();
                    param.setMargins(0, 0, 0, 0);
                    holder.divider.setLayoutParams(param);
                } else {
                    RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) holder.divider.getLayoutParams();
                    holder.divider.setLayoutParams(param);
                }
            }

            return convertView;
        }

        public class OptionViewHolder {
            public TextView nameText;
            public ImageView arrowIcon;
            public ImageView divider;
        }
    }

    private void showDialog(String message, String buttonText) {
        new MessageDialog(this, message, buttonText).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.titlebar);
        TextView title = (TextView) findViewById(R.id.bar_text);
        title.setText(getText(R.string.txtSens));

        setContentView(R.layout.time_zone_settings);

        loadingLayout = (RelativeLayout) findViewById(R.id.layout_loading);
        loadingLayout.setVisibility(View.GONE);

        Bundle bunde = this.getIntent().getExtras();
        devUid = bunde.getString("dev_uid");
        devUuid = bunde.getString("dev_uuid");
        // Read as a row position, matching the position this activity returns under the same key.
        selectedIndex = bunde.getInt("sens");
        DebugLog.debug("SensitivityActivity", "devUID = " + devUid + " devUUID =" + devUuid + "mSelect = " + selectedIndex);

        // A camera matches only when both its UUID and its UID agree, compared case-insensitively.
        // The first match is registered, and it is unregistered on success or in onDestroy.
        for (CameraDevice cameraDevice : InitCamActivity.cameraList) {
            if (devUuid.equalsIgnoreCase(cameraDevice.getUuid()) && devUid.equalsIgnoreCase(cameraDevice.getUid())) {
                camera = cameraDevice;
                camera.registerIOTCListener(this);
                DebugLog.debug("SensitivityActivity", "mCamera.registerIOTCListener(this);");
                break;
            }
        }

        for (DeviceInfo deviceInfo : InitCamActivity.deviceInfos) {
            if (devUuid.equalsIgnoreCase(deviceInfo.uuid)) {
                if (devUid.equalsIgnoreCase(deviceInfo.uid)) {
                    this.deviceInfo = deviceInfo;
                    break;
                }
            }
        }

        options = this.getResources().getStringArray(R.array.motion_detection_ignore);
        listView = (ListView) this.findViewById(R.id.lvTimeZone);
        final OptionAdapter adapter = new OptionAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The arrow moves before the device confirms, so it still marks the tapped row if
                // the request fails or times out.
                selectedIndex = position;
                adapter.notifyDataSetChanged();

                setSensitivity(position);
            }
        });
    }

    /**
     * Clears the wait and any pending timeout before unregistering, so neither a late timeout nor
     * an already queued reply acts on the finished activity.
     */
    @Override
    protected void onDestroy() {
        waitingResponse = false;
        cancelTimeout();
        if (camera != null) {
            DebugLog.info("SensitivityActivity", " ==== onDestroy ====");
            camera.unregisterIOTCListener(this);
        }

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                break;
            default:
                return super.onKeyDown(keyCode, event);
        }
        return false;
    }

    /**
     * Created with the no-argument constructor while the activity is being constructed, so it uses
     * that thread's looper. Only message 805 is handled.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            byte[] data = bundle.getByteArray("data");
            switch (msg.what) {
                case 805: // IOTYPE_USER_IPCAM_SETMOTIONDETECT_RESP
                    if (waitingResponse) {
                        cancelTimeout();
                        waitingResponse = false;
                        loadingLayout.setVisibility(View.GONE);
                        // The first four bytes hold the result code in little-endian order; for
                        // example, bytes 01 00 00 00 read as 1. Only 0 counts as success.
                        byte[] result = new byte[4];
                        System.arraycopy(data, 0, result, 0, 4);
                        int res = Packet.byteArrayToInt_Little(result);
                        DebugLog.debug("SensitivityActivity", "==== IOTYPE_USER_IPCAM_SETMOTIONDETECT_RESP ==== result =" + res);
                        if (res == 0) {
                            // On success the listener is removed here and again in onDestroy. The
                            // caller gets RESULT_OK with the picked row position under sens.
                            camera.unregisterIOTCListener(SensitivityActivity.this);
                            Intent resultData = new Intent();
                            resultData.putExtra("sens", pickedPosition);
                            setResult(RESULT_OK, resultData);
                            SensitivityActivity.this.finish();
                            Toast.makeText(SensitivityActivity.this, SensitivityActivity.this.getText(R.string.tips_edit_camera_success).toString(), Toast.LENGTH_SHORT).show();
                        } else {
                            // On failure the activity stays open with the overlay hidden, so
                            // another option can be tried.
                            Toast.makeText(SensitivityActivity.this, SensitivityActivity.this.getText(R.string.tips_edit_camera_fail).toString(), Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
            }
        }
    };

    /**
     * None of the remaining listener callbacks are used here; each does nothing.
     */
    @Override
    public void receiveFrameInfo(Camera camera, int channel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {
    }

    @Override
    public void receiveSessionInfo(Camera camera, int resultCode) {

    }

    @Override
    public void receiveChannelInfo(Camera camera, int channel, int resultCode) {
    }

    @Override
    public void receiveFrameDataForMediaCodec(Camera camera, int channel, byte[] buf, int length,
                                              int frameNumber, byte[] frameInfo, boolean isIFrame, int codecId) {
    }

    @Override
    public void receiveIOCtrlData(Camera camera, int avChannel, int type, byte[] buf) {
        if (this.camera == camera) {
            Bundle bundle = new Bundle();
            bundle.putInt("sessionChannel", avChannel);
            bundle.putByteArray("data", buf);

            Message msg = handler.obtainMessage();
            msg.what = type;
            msg.setData(bundle);
            handler.sendMessage(msg);
        }
    }

    @Override
    public void receiveFrameData(Camera camera, int avChannel, int width, int height,
                                 boolean isIFrame) {
    }

    @Override
    public void receiveJsonIOCtrlData(Camera camera, int sessionChannel, String request, String[] response, int timeoutSec, int result) {
    }


    @Override
    public void retStartChannel(Camera camera, int avChannel, int result) {

    }

    @Override
    public void retStartListen(Camera camera, int avChannel, Boolean isDecoding) {

    }

    @Override
    public void debugChannelInfo(Camera camera, int avChannel, int avIndex) {

    }

    @Override
    public void debugIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, int result, byte[] data) {

    }

    @Override
    public void debugSessionInfo(Camera camera, int sid) {

    }


}
