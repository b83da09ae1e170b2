/*
 * Lets the user pick a Wi-Fi network for a camera and sends its SSID and password to the device
 * over the camera's control channel. On creation the activity connects a CameraDevice with the UID
 * and credentials from the intent and asks for the access-point list. Replies arrive through
 * receiveIOCtrlData, which forwards them to a Handler. The Handler parses the list, fills
 * wifiApList and ssidNames, and rebuilds the adapter. Tapping a row copies its name into the SSID
 * field, and the connect button or the confirm dialog's cancel callback then sends setWifi under a
 * 20-second timeout. A zero result from the set-Wi-Fi reply saves the device in DeviceDatabase,
 * returns its id, SSID and password as the activity result, and closes the screen 10 seconds
 * later.
 */
package com.tutk.kalay;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.clarecontrols.clarevisionplustutk.R;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.AVIOCTRLDEFs.SWifiAp;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;
import com.tutk.kalay.camera.CameraDevice;
import com.tutk.kalay.view.ConfirmDialog;
import com.tutk.kalay.view.ConfirmDialog.ConfirmDialogListener;
import com.tutk.kalay.view.MessageDialog;

import java.util.ArrayList;
import java.util.List;

public class SetWiFiActivity extends Activity implements IRegisterIOTCListener, ConfirmDialogListener {
    private static final String TAG = "SetWiFiActivity";
    /**
     * Static, so every instance and other classes share one list. It is cleared and refilled on
     * each list reply. Its positions match ssidNames and the list rows because only entries with a
     * non-empty name are added.
     */
    public static List<SWifiAp> wifiApList = new ArrayList<>();
    private ListView wifiListView;
    private EditText ssidInput, passwordInput;
    private Button connectButton;
    private ImageButton showPasswordButton, refreshButton;
    private RelativeLayout loadingLayout;
    /**
     * Names decoded from wifiApList in the same order. The adapter reads its count and row text
     * from this array, so it must be set before an adapter is attached.
     */
    private String[] ssidNames = null;
    /**
     * Position of the tapped row in wifiApList, or -1 when none is chosen. It is reset by every
     * list rebuild, so an old index never points into a new list.
     */
    private int selectedIndex = -1;
    private String devUid;
    private String devNickname;
    private String viewAccount;
    private String viewPassword;
    private int devType;
    /**
     * Kept in fields because the confirm dialog's cancel callback sends them later, and the
     * success reply puts them into the result bundle.
     */
    private String ssid, ssidPassword;
    private boolean hasEncryptedAp = false;
    private Boolean connecting;
    /**
     * refreshing marks a user-started refresh, so the list reply knows to cancel the timeout. The
     * list request sent from onCreate leaves it false.
     */
    private Boolean passwordVisible = false, refreshing = false;
    WifiListAdapter wifiAdapter;
    private CameraDevice camera;
    private int supportOta = 0;
    
    /**
     * Reads bytes up to the first zero or the array end and decodes them with the platform default
     * charset. For example, "Home" followed by 28 zero bytes gives "Home". An array whose first
     * byte is zero gives an empty string, which the list parser uses to skip the entry.
     */
    private static String bytesToSsid(byte[] ssidData) {
        int length = 0;
        while (length < ssidData.length && ssidData[length] != 0) {
            length++;
        }
        String ssid = new String(ssidData, 0, length);
        Log.i("SetWiFiActivity", "Wi-Fi名称：" + ssid);
        return ssid;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.titlebar);

        // The title view sits in the action bar's custom view set just above, so it can be found
        // before the content layout is set.
        TextView titleTextView = (TextView) findViewById(R.id.bar_text);
        titleTextView.setText(getText(R.string.txtWiFiNetwork));
        
        setContentView(R.layout.wifi_setting_activity);

        ssidInput = (EditText) findViewById(R.id.edtSSID);
        passwordInput = (EditText) findViewById(R.id.edtPW);
        connectButton = (Button) findViewById(R.id.btn_WifiCon);
        showPasswordButton = (ImageButton) findViewById(R.id.btnSeePW);
        refreshButton = (ImageButton) findViewById(R.id.btn_refreshWifi);
        loadingLayout = (RelativeLayout) findViewById(R.id.layout_loading);
        loadingLayout.setVisibility(View.GONE);
        wifiListView = (ListView) findViewById(R.id.lvWiFi);

        // passwordVisible starts false, so the field opens masked; the toggle listener repeats the
        // same branch.
        if (passwordVisible) {
            passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            showPasswordButton.setBackgroundResource(R.drawable.bt_see_n);
        } else {
            passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
            showPasswordButton.setBackgroundResource(R.drawable.bt_see_h);
        }
        showPasswordButton.setOnClickListener(showPasswordClickListener);
        refreshButton.setOnClickListener(refreshClickListener);
        connectButton.setOnClickListener(connectClickListener);
        // 从Intent中获取相机信息
        devUid = getIntent().getStringExtra("dev_uid");
        devNickname = getIntent().getStringExtra("dev_nickname");
        viewAccount = getIntent().getStringExtra("view_acc");
        viewPassword = getIntent().getStringExtra("view_pwd");
        devType = getIntent().getIntExtra("dev_type", 0);
        supportOta = getIntent().getIntExtra("isSupportOTA", 0);
        Log.i("SetWiFiActivity", " devUID = " + devUid + " dev_nickname = " + devNickname + " view_acc = "
                + viewAccount + " dev_type = " + devType);
        // 初始化向导设备
        camera = new CameraDevice(devNickname, devUid, viewAccount, viewPassword);
        // The listener is registered before connect and start, so replies to the list request
        // below reach this activity. The loading overlay stays up until the list reply hides it;
        // no timeout is posted for this first request.
        if (camera != null) {
            DebugLog.debug(TAG, "==== mCamera.registerIOTCListener(this) =====");
            camera.registerIOTCListener(this);    // 注册该摄像头的p2p回调
            camera.connect(devUid);
            camera.start(0, viewAccount, viewPassword);
            loadingLayout.setVisibility(View.VISIBLE);
            camera.requestWifiList();
            DebugLog.debug(TAG, "==== IOTYPE_USER_IPCAM_LISTWIFIAP_REQ send =====");
            refreshButton.setEnabled(false);
        }
    }

    private OnClickListener connectClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            InitCamActivity.isIotcReady = false;
            // Stored in fields rather than locals: an empty password stops below at a confirm
            // dialog, and the cancel callback later sends these same values.
            ssid = ssidInput.getText().toString().trim();
            ssidPassword = passwordInput.getText().toString().trim();
            if (ssid.length() == 0) {
                showAlert(getString(R.string.txt_select_Wifi), getString(R.string.ok));
                return;
            }
            // With an empty password nothing is sent here; the request goes out only from the
            // dialog's cancel callback.
            if (ssidPassword.length() == 0) {
                ConfirmDialog confirmDialog = new ConfirmDialog(SetWiFiActivity.this, getString(
                        R.string.txtWifiPasswordInNeed), getString(R.string.btnNo), getString(R.string.btnYes));
                confirmDialog.setListener(SetWiFiActivity.this);
                confirmDialog.show();
                return;
            }
            InputMethodManager imm = (InputMethodManager) SetWiFiActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(ssidInput.getWindowToken(), 0);//强制隐藏键盘
            imm.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);//强制隐藏键盘
            // The overlay stays up until a reply or the timeout. Cancelling first keeps a single
            // 20-second timeout pending when the button is pressed again.
            loadingLayout.setVisibility(View.VISIBLE);
            connecting = true;
            cancelTimeout();
            handler.postDelayed(timeoutRunnable, 20000);

            if (!camera.isSessionConnected()) {
                DebugLog.debug(TAG, "==== ! mCamera.isSessionConnected() ====");
                camera.connect(devUid);
                camera.start(0, viewAccount, viewPassword);
            }
            // With a row chosen, that AP's mode and enctype are sent, even if the SSID text was
            // edited after the tap. With no row chosen, the fixed bytes 0x01 and 0x06 are sent
            // instead. SSID and password are encoded with the platform default charset.
            if (selectedIndex > -1) {
                SWifiAp ap = wifiApList.get(selectedIndex);
                if (camera != null)
                    camera.setWifi(ssid.getBytes(), ssidPassword.getBytes(), ap.mode, ap.enctype);
            } else {
                if (camera != null)
                    camera.setWifi(ssid.getBytes(), ssidPassword.getBytes(), (byte) 0x01, (byte) 0x06);
            }
        }
    };

    private OnClickListener showPasswordClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // The selection start is saved before the transformation method changes and put back
            // afterwards, so the cursor stays where it was, for example after the third character.
            int iPos = passwordInput.getSelectionStart();
            passwordVisible = !passwordVisible;
            if (passwordVisible) {
                passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                showPasswordButton.setBackgroundResource(R.drawable.bt_see_n);
            } else {
                passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                showPasswordButton.setBackgroundResource(R.drawable.bt_see_h);
            }
            passwordInput.setSelection(iPos);
        }
    };

    private OnClickListener refreshClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Uses the same reconnect-then-request sequence as onCreate, but also sets refreshing
            // and posts the 20-second timeout so the list reply can cancel it. The refresh button
            // stays disabled until updateWifiList or the timeout enables it.
            if (camera != null) {
                if (!camera.isSessionConnected()) {
                    DebugLog.debug(TAG, "==== ! myCamera.isSessionConnected() ====");
                    camera.connect(devUid);
                    camera.start(0, viewAccount, viewPassword);
                }
                camera.requestWifiList();
                DebugLog.debug(TAG, "==== clickrefreshWifi IOTYPE_USER_IPCAM_LISTWIFIAP_REQ send =====");
                refreshing = true;
                refreshButton.setEnabled(false);
                loadingLayout.setVisibility(View.VISIBLE);
                connecting = true;
                cancelTimeout();
                handler.postDelayed(timeoutRunnable, 20000);
            }
        }
    };

    @Override
    public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {

    }

    @Override
    public void receiveSessionInfo(Camera camera, int resultCode) {

    }

    /**
     * Built with the activity on its thread, so parsing and all view updates run there. msg.what
     * carries the IOCTRL type, and the payload sits under "data" in the bundle.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            Bundle bundle = msg.getData();
            byte[] data = bundle.getByteArray("data");
            DebugLog.debug(TAG, "==== recvice handleMessage run ==== + msg.what" + msg.what);
            switch (msg.what) {
                case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_LISTWIFIAP_RESP:

                    // Payload layout as parsed below: a little-endian count in the first 4 bytes,
                    // then entries of SWifiAp.getTotalSize() bytes each. Each entry starts with a
                    // 32-byte SSID, followed by single bytes for mode, enctype, signal and status.
                    int icount = data.length >= 4 ? Packet.byteArrayToInt_Little(data, 0) : 0;
                    int StSize = SWifiAp.getTotalSize();
                    DebugLog.debug(TAG, "  recvice IOTYPE_USER_IPCAM_LISTWIFIAP_RESP");
                    wifiApList.clear();
                    // 40 bytes is the 4-byte count plus the 36 bytes read from one entry. A
                    // shorter payload, or a count of zero or less, leaves the list empty and shows
                    // the failure alert. Control still reaches updateWifiList, which shows the
                    // empty list and re-enables refresh.
                    if (icount <= 0 || data.length < 40) {
                        loadingLayout.setVisibility(View.GONE);
                        showAlert(getString(R.string.tips_failed_get_wifilist), getString(R.string.ok));
                    } else {

                        // 4字节数量之后，每个条目为32字节SSID及mode、enctype、signal、status
                        for (int i = 0; i < icount; i++) {
                            // Stops when entry i's 36 read bytes would pass the payload end. With
                            // an entry size of 36, entry 2 needs 2*36+4+36 = 112 bytes, so a
                            // 100-byte payload yields only entries 0 and 1 even if the count says
                            // more.
                            if ((i * StSize + 4 + 36) > data.length)
                                break;

                            byte[] ssid = new byte[32];
                            byte mode = 0;
                            byte enctype = 0;
                            byte signal = 0;
                            byte status = 0;

                            System.arraycopy(data, i * StSize + 4, ssid, 0, 32);
                            mode = data[i * StSize + 32 + 4];
                            enctype = data[i * StSize + 33 + 4];
                            signal = data[i * StSize + 34 + 4];
                            status = data[i * StSize + 35 + 4];

                            String ssid_name = bytesToSsid(ssid);
                            // Entries whose SSID decodes to an empty string are dropped, so there
                            // can be fewer rows than icount.
                            if (!TextUtils.isEmpty(ssid_name)) {
                                wifiApList.add(new SWifiAp(ssid, mode, enctype, signal, status));
                            }
                            // A status from 1 to 4 sets hasEncryptedAp. During a refresh the
                            // current adapter is redrawn, though it still shows the previous
                            // ssidNames until updateWifiList replaces it.
                            if (status >= 1 && status <= 4) {
                                hasEncryptedAp = true;
                                if (refreshing && wifiAdapter != null) {
                                    wifiAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                        if (hasEncryptedAp) {

                        }
                    }

                    // Only a user refresh posted a timeout, so only that path cancels it and
                    // clears the flags. The overlay is hidden in every case right after.
                    if (refreshing) {
                        loadingLayout.setVisibility(View.GONE);
                        refreshing = false;
                        connecting = false;
                        cancelTimeout();
                    }

                    loadingLayout.setVisibility(View.GONE);

                    updateWifiList();
                    break;
                case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETWIFI_RESP:
                    // Payloads shorter than the 4-byte result are ignored, leaving the pending
                    // timeout to report the failure.
                    if (data.length < 4) {
                        break;
                    }
                    byte[] resultBytes = new byte[4];
                    System.arraycopy(data, 0, resultBytes, 0, 4);
                    int result = Packet.byteArrayToInt_Little(resultBytes);
                    // Only a zero result counts as success. Any other value does nothing here, so
                    // the timeout alert appears after 20 seconds.
                    if (result == 0) {
                        cancelTimeout();

                        long id;
                        DeviceDatabase ddb = new DeviceDatabase(SetWiFiActivity.this);

                        // Stores the device with the nickname, UID and view password from the
                        // intent and the fixed account "admin". The returned row id goes back to
                        // the caller as "db_id", together with the SSID and password just sent.
                        id = ddb.addDevice(devNickname, devUid, "", "", "admin", viewPassword, 3, 0, devType, supportOta);
                        DebugLog.debug(TAG, "==== dev_nickname ==== " + devNickname);
                        Bundle b = new Bundle();
                        b.putLong("db_id", id);
                        b.putString("ssid", ssid);
                        b.putString("ssidpw", ssidPassword);
                        Intent intent = new Intent();
                        intent.putExtras(b);
                        setResult(RESULT_OK, intent);
                        refreshing = false;
                        connecting = false;
                        DebugLog.debug(TAG, "10s finish() start");
                        // The activity closes 10 seconds later through finishRunnable rather than
                        // at once, with the loading overlay still showing.
                        handler.postDelayed(finishRunnable, 10000);

                    }
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Removes a pending timeout so it cannot show a dialog after destruction. The listener is
        // unregistered before disconnect, so this activity gets no further replies.
        cancelTimeout();
        if (camera != null) {
            DebugLog.info(TAG, " ==== onDestroy ====");
            camera.unregisterIOTCListener(this);
            camera.disconnect();
        }
        super.onDestroy();
    }

    /**
     * Shows the added-camera toast, hides the overlay and finishes. It is posted only after a zero
     * set-Wi-Fi result.
     */
    private Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            Toast.makeText(SetWiFiActivity.this, getText(R.string.tips_add_camera_ok).toString(), Toast.LENGTH_SHORT).show();
            loadingLayout.setVisibility(View.GONE);
            DebugLog.debug(TAG, "10s finish() end");
            finish();
        }
    };

    /**
     * removeCallbacks drops every pending post of the runnable. Each postDelayed in this class is
     * preceded by this call, so at most one timeout is queued.
     */
    private void cancelTimeout() {
        if (timeoutRunnable != null) {
            handler.removeCallbacks(timeoutRunnable);
        }
    }

    /**
     * Fires 20 seconds after a refresh or a set-Wi-Fi request unless a reply cancelled it. It
     * resets the flags, hides the overlay, re-enables refresh and shows the timeout alert.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            connecting = false;
            loadingLayout.setVisibility(View.GONE);
            refreshing = false;
            refreshButton.setEnabled(true);
            showAlert(getString(R.string.txtTimeout), getString(R.string.ok));
        }
    };

    @Override
    public void retStartChannel(Camera camera, int avChannel, int result) {

    }

    @Override
    public void retStartListen(Camera camera, int avChannel, Boolean isDecoding) {

    }

    @Override
    public void receiveFrameInfo(Camera camera, int channelId, long bitRate, int frameRate, int onLineNm,
                                 int frameCount, int incompleteFrameCount) {

    }

    @Override
    public void receiveFrameData(Camera camera, int avChannel, int width, int height, boolean isIFrame) {

    }

    @Override
    public void receiveFrameDataForMediaCodec(Camera sourceCamera, int avChannel, byte[] rawData, int dataSize, int frameNumber, byte[] frameInfo, boolean isIFrame, int codecId) {

    }

    @Override
    public void receiveIOCtrlData(Camera myCamera, int sessionChannel, int avIOCtrlMsgType, byte[] data) {
        DebugLog.debug(TAG, "==== IOTYPE_USER_IPCAM_LISTWIFIAP_REQ send =====");
        // Only messages from this activity's own CameraDevice are passed on. The payload is placed
        // in a Bundle and sent to the handler, so parsing runs on the handler's thread.
        if (camera == myCamera) {
            Bundle bundle = new Bundle();
            bundle.putInt("sessionChannel", sessionChannel);
            bundle.putByteArray("data", data);
            Message msg = handler.obtainMessage();
            msg.what = avIOCtrlMsgType;
            msg.setData(bundle);
            handler.sendMessage(msg);
        }
    }

    @Override
    public void receiveJsonIOCtrlData(Camera camera, int avChannel, String request, String[] response, int timeoutSec, int result) {

    }

    @Override
    public void debugIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, int result, byte[] data) {

    }

    @Override
    public void debugChannelInfo(Camera camera, int avChannel, int avIndex) {

    }

    @Override
    public void debugSessionInfo(Camera camera, int resultCode) {

    }

    private void showAlert(String message, String buttonText) {
        MessageDialog dialog = new MessageDialog(this, message, buttonText);
        dialog.show();
    }

    /**
     * Rebuilds the names from wifiApList, resets the selection and attaches a new adapter each
     * time, so a row position indexes both ssidNames and wifiApList.
     */
    private void updateWifiList() {
        ssidNames = new String[wifiApList.size()];
        selectedIndex = -1;
        for (int i = 0; i < wifiApList.size(); i++) {
            ssidNames[i] = bytesToSsid(wifiApList.get(i).ssid);
        }

        wifiAdapter = new WifiListAdapter(this);
        wifiListView.setAdapter(wifiAdapter);
        wifiListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Fills the SSID field with the row's name; connect then uses this index to pick
                // that AP's mode and enctype.
                selectedIndex = position;
                ssidInput.setText(ssidNames[selectedIndex]);
                DebugLog.debug(TAG, "wifi mode = " + wifiApList.get(selectedIndex).mode + " enctype = " + wifiApList.get(selectedIndex).enctype + " signal = " + wifiApList.get(selectedIndex).signal);
            }
        });
        refreshButton.setEnabled(true);
    }

    public class WifiListAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public WifiListAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        /**
         * Row count and text come straight from ssidNames, so the array must stay in step with the
         * list set in updateWifiList.
         */
        public int getCount() {
            return ssidNames.length;
        }

        public Object getItem(int i) {
            return ssidNames[i];
        }

        /**
         * Every row reports the same id of -1, so rows are told apart by position only.
         */
        public long getItemId(int i) {
            return -1;
        }

        /**
         * Reuses a recycled row and its ViewHolder when given one, inflating item_wifi_list only
         * for new rows.
         */
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder view_holder;
            if (view == null) {
                view = this.inflater.inflate(R.layout.item_wifi_list, null);
                view_holder = new ViewHolder();
                view_holder.nameText = (TextView) view.findViewById(R.id.txtName);
                view.setTag(view_holder);
            } else {
                view_holder = (ViewHolder) view.getTag();
            }
            if (view_holder != null) {
                view_holder.nameText.setText(ssidNames[position]);
            }
            return view;
        }

        public class ViewHolder {
            public TextView nameText;
        }
    }

    @Override
    public void onConfirm() {

    }

    /**
     * Called by the confirm dialog shown for an empty password. From the keyboard hiding onward it
     * does the same work as the connect button, without the empty-field checks or the reconnect
     * step. It uses the ssid and ssidPassword saved by that click.
     */
    @Override
    public void cancel() {
        InputMethodManager imm = (InputMethodManager) SetWiFiActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(ssidInput.getWindowToken(), 0);//强制隐藏键盘
        imm.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);//强制隐藏键盘
        loadingLayout.setVisibility(View.VISIBLE);
        cancelTimeout();
        handler.postDelayed(timeoutRunnable, 20000);

        if (selectedIndex > -1) {
            SWifiAp ap = wifiApList.get(selectedIndex);
            if (camera != null)
                camera.setWifi(ssid.getBytes(), ssidPassword.getBytes(), ap.mode, ap.enctype);
        } else {
            if (camera != null)
                camera.setWifi(ssid.getBytes(), ssidPassword.getBytes(), (byte) 0x01, (byte) 0x06);
        }
    }
}
