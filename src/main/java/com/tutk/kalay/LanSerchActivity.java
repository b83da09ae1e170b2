/*
 * Lists the cameras found on the local network and lets the user pick one to add, or go to a QR
 * scan or to manual UID entry instead. A background thread calls Camera.SearchLAN, keeps entries
 * whose trimmed UID and IP are both non-empty, and posts them to the handler. The handler alone
 * changes the devices list and switches between the two layouts. The adapter reads that same list
 * and greys out rows whose UID already matches a camera in InitCamActivity.cameraList, ignoring
 * case. Every screen opened from here is started for a result, and onActivityResult passes that
 * result on to this screen's caller.
 */
package com.tutk.kalay;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.clarecontrols.clarevisionplustutk.R;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.st_LanSearchInfo;
import com.tutk.kalay.camera.CameraDevice;

import java.util.ArrayList;
import java.util.List;

public class LanSerchActivity extends Activity {

    private ImageButton backButton;
    private ImageButton qrCodeButton;
    private ImageButton manualButton;
    private ListView listView;

    private DeviceAdapter adapter;
    /**
     * Changed only in the handler on the main thread; the adapter and the row click listener index
     * into it by list position.
     */
    private List<LanDevice> devices = new ArrayList<>();
    /**
     * Set from the "not_network" extra. When true, no search runs, the refresh and row click
     * listeners are never bound, and the empty layout is shown at once.
     */
    private boolean notNetwork;

    private RelativeLayout noDeviceLayout;
    private LinearLayout hasDeviceLayout;
    private TextView noDeviceText;
    private boolean hideNoDevice;

    /**
     * Starts at -1, which matches no row; getView sets it and isEnabled reads it.
     */
    private int addedPosition = -1;
    private ImageButton refreshButton;

    /**
     * Message 100 puts the devices found (its obj) in the list and shows it, and 101 empties the
     * list and shows the empty layout. The search threads send these messages so that the list and
     * the views change on this Handler's thread, which is the main thread because the field is
     * created while the activity is constructed.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 100:{
                    devices.clear();
                    devices.addAll((List<LanDevice>) msg.obj);
                    hasDeviceLayout.setVisibility(View.VISIBLE);
                    noDeviceLayout.setVisibility(View.GONE);
                    adapter.notifyDataSetChanged();
                    break;
                }
                case 101:{
                    devices.clear();
                    adapter.notifyDataSetChanged();
                    hasDeviceLayout.setVisibility(View.GONE);
                    noDeviceLayout.setVisibility(View.VISIBLE);

                    break;
                }
            }
        }
    };

    /**
     * Below Android 6.0 (API 23) permissions are granted at install, so this returns true without
     * asking. Request code 100 must match the value onRequestPermissionsResult compares against.
     */
    private boolean checkCameraPermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int cameraCode = 100;
            return ensurePermission(activity, Manifest.permission.CAMERA, cameraCode);
        }
        return true;
    }

    /**
     * Returns true only when the permission is already granted. Otherwise it starts the system
     * request and returns false, so the caller's work has to be finished in
     * onRequestPermissionsResult. The context must be an Activity, or the cast in the request
     * throws ClassCastException.
     */
    public static boolean ensurePermission(Context context, String permission, int requestCode) {
        int permissionState = ContextCompat.checkSelfPermission(context, permission);
        if (permissionState == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions((Activity) context, new String[]{permission}, requestCode);
        return false;
    }

    /**
     * Called only when a network is available. Without it, taps on the refresh button and on list
     * rows do nothing.
     */
    private void bindListeners(){

        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button stays disabled for one second after each scan starts, which limits
                // repeated scans. The search itself waits for answers, so it runs off the main
                // thread like the first one.
                refreshButton.setEnabled(false);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        List<LanDevice> found = new ArrayList<>();
                        // SearchLAN waits for the search to end before returning, which is why
                        // this runs on a worker thread.
                        st_LanSearchInfo[] result = Camera.SearchLAN();

                        if(result != null && result.length > 0) {
                            for (st_LanSearchInfo st_client : result) {
                                // String.trim strips every character up to U+0020, NUL included,
                                // so a field made only of padding becomes empty and is dropped by
                                // the check below.
                                String uid = new String(st_client.UID).trim();
                                String ip = new String(st_client.IP).trim();
                                int port = st_client.port;

                                // Entries missing either value are skipped. For example, three
                                // results with one blank UID give a list of two. If every entry is
                                // skipped, message 100 still goes out with an empty list.
                                if(!TextUtils.isEmpty(uid) && !TextUtils.isEmpty(ip)){
                                    LanDevice device = new LanDevice(uid,ip,port);
                                    found.add(device);
                                }
                            }

                            // The list travels as the message's obj. The handler copies its items
                            // into devices, so this thread's list is not read again.
                            Message msg2 = handler.obtainMessage(100, found);
                            msg2.sendToTarget();
                        }else{
                            Message msg2 = handler.obtainMessage(101);
                            msg2.sendToTarget();
                        }
                    }
                }).start();

                // Posting through the handler runs the re-enable on the main thread, as view
                // changes require.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshButton.setEnabled(true);
                    }
                }, 1000);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, final int index, long id)
            {
                // The index is a position in devices, the same list the adapter draws, so it names
                // the row that was tapped.
                final LanDevice clickedDevice = devices.get(index);
                boolean already_has = false;
                // The match ignores case, so "abc1" equals "ABC1".
                for(CameraDevice camera : InitCamActivity.cameraList)
                {
                    if(clickedDevice.uid.equalsIgnoreCase(camera.getUid()))
                    {
                        already_has = true;
                        break;
                    }
                }


                if(already_has)
                {
                    //已经存在，只记录日志
                    DebugLog.log("AAA", "onItemOnclick, 已存在  uid:" + clickedDevice.uid);

                }else{
                    //还不存在，转到添加设备页面
                    Intent intent = new Intent();
                    // Forwards the UID and the incoming dev_tmptype, which defaults to 0 when
                    // absent.
                    Bundle bundle = new Bundle();
                    bundle.putString("uid", clickedDevice.uid);
                    bundle.putInt("dev_tmptype", getIntent().getIntExtra("dev_tmptype", 0));
                    DebugLog.log("AAA", "onItemOnclick" + clickedDevice.uid);
                    intent.putExtras(bundle);
                    intent.setClass(LanSerchActivity.this, AddDeviceActivity.class);

                    // onActivityResult does not look at the request code, so results from here,
                    // the QR screen (0) and manual entry (1) are all handled alike.
                    startActivityForResult(intent, 101);
                }
            }
        });
    }

    /**
     * Reached either straight after the permission check succeeds, or from
     * onRequestPermissionsResult once the user grants the camera.
     */
    private void openQrCodeScanner(){
        Intent intent = new Intent();
        intent.putExtra("dev_tmptype", getIntent().getIntExtra("dev_tmptype", 0));
        intent.setClass(LanSerchActivity.this, qr_codeActivity.class);
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 21 is passed back to the caller unchanged and this screen closes. For any
        // other code, returned extras are forwarded with RESULT_OK, and a null data leaves
        // this screen open.
        if (resultCode == 21) {
            setResult(21, new Intent());
            finish();

        }else{
            if(data != null) {
                Bundle bundle = data.getExtras();
                Intent intent = new Intent();
                intent.putExtras(bundle);
                setResult(RESULT_OK,intent);
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, or Android throws an AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.lan_serch_activity);

        Intent intent = getIntent();
        // Both flags default to false when the extras are absent.
        notNetwork = intent.getBooleanExtra("not_network", false);
        hideNoDevice = intent.getBooleanExtra("hide_no_device", false);

        hasDeviceLayout = (LinearLayout) findViewById(R.id.layout_has_device);
        noDeviceLayout = (RelativeLayout) findViewById(R.id.layout_no_device);

        listView=(ListView)findViewById(R.id.lv);
        backButton = (ImageButton) findViewById(R.id.btn_back);
        qrCodeButton = (ImageButton) findViewById(R.id.btn_QRCode);
        manualButton = (ImageButton) findViewById(R.id.btn_manual);
        noDeviceText = findViewById(R.id.tv_no_device_1);

        // The adapter is set before the first search starts. The handler's notifyDataSetChanged
        // calls need it, and messages sent during onCreate are handled only after onCreate
        // returns.
        adapter = new DeviceAdapter();

        listView.setAdapter(adapter);
        refreshButton = findViewById(R.id.btn_refresh);
        if(!notNetwork)
        {
            bindListeners();
        }

        if(hideNoDevice)
        {
            // INVISIBLE hides the text but keeps its space, so the empty layout's arrangement does
            // not shift.
            noDeviceText.setVisibility(View.INVISIBLE);
        }

        //关闭Activity
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        //打开二维码扫描页面
        qrCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (checkCameraPermission(LanSerchActivity.this)) {
                    openQrCodeScanner();
                }
            }
        });

        //跳转到手动输入UID页面
        manualButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("dev_tmptype", getIntent().getIntExtra("dev_tmptype", 0));
                intent.setClass(LanSerchActivity.this, AddDeviceActivity.class);
                startActivityForResult(intent, 1);
            }
        });


        if(!notNetwork) {
            // The first search runs off the main thread, and its results reach the list and the
            // views only through handler messages.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    List<LanDevice> found = new ArrayList<>();

                    st_LanSearchInfo[] result = Camera.SearchLAN();

                    if (result != null && result.length > 0) {
                        for (st_LanSearchInfo st_client : result) {
                            String uid = new String(st_client.UID).trim();
                            String ip = new String(st_client.IP).trim();
                            int port = st_client.port;

                            if (!TextUtils.isEmpty(uid) && !TextUtils.isEmpty(ip)) {
                                LanDevice device = new LanDevice(uid, ip, port);
                                found.add(device);
                            }
                        }

                        Message msg = handler.obtainMessage(100, found);
                        msg.sendToTarget();
                    } else {
                        Message msg2 = handler.obtainMessage(101);
                        msg2.sendToTarget();
                    }
                }

            }).start();

        }
        else{
            // Sends the same message as an empty search, so the offline case shows the empty
            // layout through the one path that changes the views.
            Message msg = handler.obtainMessage(101);
            msg.sendToTarget();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results with no entries are ignored.
        if (grantResults.length > 0) {
            int cameraCode = 100;
            if (requestCode == cameraCode) {
                // Only one permission was requested, so the first entry holds its answer.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openQrCodeScanner();
                } else {
                    //提示未授权
                    Toast.makeText(this, this.getText(R.string.txt_permission), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Draws one row per item in devices, using each position as its id.
     */
    private class DeviceAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int position) {
            return devices.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LanDevice device = (LanDevice) getItem(position);
            ViewHolder holder;
            if (convertView == null) {
                // Inflated with no parent, and the holder is stored in the tag so that recycled
                // rows skip the findViewById lookups.
                View view = View.inflate(LanSerchActivity.this.getApplicationContext(), R.layout.search_device_result, null);
                holder = new ViewHolder();
                holder.uidView = (TextView) view.findViewById(R.id.uid);
                holder.ipView = (TextView) view.findViewById(R.id.ip);

                view.setTag(holder);
                convertView = view;
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.uidView.setText(device.uid);
            holder.ipView.setText(device.ip);

            // Same case-insensitive lookup as the row click listener, so greyed rows are the ones
            // whose clicks only log.
            boolean already_has = false;
            for(CameraDevice camera : InitCamActivity.cameraList)
            {
                if(device.uid.equalsIgnoreCase(camera.getUid()))
                {
                    already_has = true;
                    break;
                }
            }

            if(already_has)
            {
                // remember the row so isEnabled() can disable it
                addedPosition = position;
                holder.uidView.setTextColor(ContextCompat.getColor(LanSerchActivity.this.getApplicationContext(),R.color.color_custom_device_already_add));
                holder.ipView.setTextColor(ContextCompat.getColor(LanSerchActivity.this.getApplicationContext(),R.color.color_custom_device_already_add));

                // The else branch resets both enabled state and color, because a recycled view may
                // still carry the grey, disabled look of a row drawn earlier.
                holder.uidView.setEnabled(false);
                holder.ipView.setEnabled(false);
            }else{
                holder.uidView.setEnabled(true);
                holder.ipView.setEnabled(true);
                holder.uidView.setTextColor(ContextCompat.getColor(LanSerchActivity.this.getApplicationContext(),R.color.white));
                holder.ipView.setTextColor(ContextCompat.getColor(LanSerchActivity.this.getApplicationContext(),R.color.white));
            }

            return convertView;
        }

        public final class ViewHolder {
            public TextView uidView;
            public TextView ipView;
        }

        /**
         * Returns false for the row stored in addedPosition, so the list does not deliver clicks
         * for it. Any other position falls back to BaseAdapter, which enables it.
         */
        @Override
        public boolean isEnabled(int position){
            if(position == addedPosition)
            {
                return false;
            }else
            {
                return super.isEnabled(position);
            }
        }
    }

    /**
     * Holds the UID and IP shown in a row; the UID is also what gets matched against cameraList
     * and passed on to AddDeviceActivity.
     */
    private class LanDevice {
        public String uid;
        public String ip;

        public LanDevice(String uid, String ip, int port) {
            this.uid = uid;
            this.ip = ip;
        }
    }
}
