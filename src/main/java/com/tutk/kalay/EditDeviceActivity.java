/*
 * Settings screen for one camera or recorder, picked by the "dev_uuid" and "dev_uid" extras.
 * onCreate finds the matching DeviceInfo and CameraDevice in InitCamActivity's shared lists,
 * registers iotcListener on that camera and, when its session and channel 0 are connected, asks
 * for the recording mode and a settings refresh. Camera callbacks are packed into Messages on a
 * WeakHandler, and messageListener decodes each reply by its message type and stores the values in
 * fields or shows them. Row clicks open sub-screens, whose results come back by request code
 * through onActivityResult. Notification toggling and device removal both go through PushManager,
 * and their outcome arrives in onMappingResult once this activity is set as TutkReceiver's
 * listener.
 */
package com.tutk.kalay;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.clarecontrols.clarevisionplustutk.R;
import com.melvirex.PushManager;
import com.melvirex.TutkReceiver;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.Packet;
import com.tutk.IOTC.camera.InterfaceCtrl;
import com.tutk.kalay.camera.CameraDevice;
import com.tutk.kalay.util.WeakHandler;
import com.tutk.kalay.view.ConfirmDialog;
import com.tutk.utils.LogUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class EditDeviceActivity extends Activity implements ConfirmDialog.ConfirmDialogListener, TutkReceiver.MappingCallback {
    /**
     * Holds this activity for inner listeners that need it as a dialog context.
     */
    private EditDeviceActivity activity;
    /**
     * Both ids must match an entry, ignoring case, for the lookups in onCreate to pick it.
     */
    private String deviceUuid;
    private String deviceUid;
    /**
     * Stays null when no entry in InitCamActivity.cameraList matches both ids.
     */
    private CameraDevice camera = null;
    /**
     * Entry from InitCamActivity.deviceInfos matching both ids. Its fields are changed in place
     * and written through DeviceDatabase.updateDevice.
     */
    private DeviceInfo deviceInfo = null;
    private ImageView deviceImage;
    private TextView eventText;
    private TextView infoTitleText;
    private TextView recordingText;
    /**
     * String array indexed by the recording mode that request code 2 returns. Doorphone names are
     * used for deviceType 1 and camera names for all other types.
     */
    private String[] modeNames;
    private RelativeLayout loadingLayout;
    private TextView progressText;
    private LinearLayout reconnectLayout;
    private LinearLayout removeLayout;
    /**
     * Read from the SharedPrefs key uid + "_auth_key". When true, reconnectCamera passes
     * authKeyValue as a fourth argument to TK_connect.
     */
    private  boolean hasAuthKey;
    private  String authKeyValue;
    /**
     * Created in initViews. Every IOTC callback and every delayed task in this class is posted
     * through it.
     */
    private Handler handler = null;
    /**
     * Set by request codes 0, 1 and 3. reconnectCamera does nothing while it is false.
     */
    private boolean needReconnect = false;
    private RelativeLayout comboLayout;
    private LinearLayout ringtoneLayout;
    private LinearLayout setWifiLayout;
    private LinearLayout syncLayout;
    private LinearLayout formatLayout;
    private TextView formatText;
    /**
     * -1 means the mode is not known yet. It is passed to SetRecModeActivityNew as "mode" and
     * replaced by that screen's result.
     */
    private int recordingMode = -1;
    /**
     * Set from message 817. A negative value stops the time zone request that would follow.
     */
    private int storageTotal = -1;
    /**
     * Copied from bytes 4 to 7 of a 1057 reply.
     */
    private byte flagByte1;
    private byte flagByte2;
    private byte flagByte3;
    private byte flagByte4;
    /**
     * Little-endian int read at offset 8 of a 1057 reply.
     */
    private int responseValue;
    /**
     * Little-endian int read at offset 4 of an 807 reply.
     */
    private int motionValue;
    private LinearLayout touchLayout;
    private LinearLayout notificationLayout;
    private LinearLayout eventLayout;
    private LinearLayout infoLayout;
    private LinearLayout recordingLayout;
    private LinearLayout lightLayout;
    private LinearLayout pwdLayout;
    private LinearLayout debugLayout;
    private TextView changePwText;
    private TextView ringtoneTitleText;
    private TextView recordingModeText;
    private Switch debugSwitch;
    private Switch notifySwitch;
    /**
     * Set to true as soon as a password-change reconnect is scheduled, not when it succeeds.
     * finishWithResult then returns result code 5 and "PWDChange" true.
     */
    Boolean pwdChanged = false;
    /**
     * True from a notification-switch toggle until its reply arrives. This lets onMappingResult
     * tell a notification reply apart from a removal reply.
     */
    private boolean notifyPending = false;
    /**
     * Stays true from a toggle until 1500 ms after the reply. The setChecked calls in
     * onMappingResult fire the switch listener again, and this flag makes those calls do nothing
     * instead of sending a new mapping request.
     */
    private boolean notifyChanging;
    final static String TAG = "EditDeviceActivity";

    /**
     * Static, so it outlives this activity and can be read from other classes. It is cleared and
     * refilled on each LISTWIFIAP reply.
     */
    public static List<AVIOCTRLDEFs.SWifiAp> wifiApList = new ArrayList();

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        ActionBar actionBar= getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.titlebar);
        TextView barText = (TextView) findViewById(R.id.bar_text);
        setContentView(R.layout.edit_device);
        Bundle bundle = getIntent().getExtras();
        deviceUuid = bundle.getString("dev_uuid");
        deviceUid = bundle.getString("dev_uid");
        bundle.getString("view_pwd");
        bundle.getString("conn_status");
        String auth = deviceUid + "_auth_key";
        String authValue = deviceUid + "_auth_key_value";
        // The casts rely on the stored types. The defaults passed are false and an empty string.
        hasAuthKey = (boolean) SharedPrefs.get(this, auth, false);
        authKeyValue = (String) SharedPrefs.get(this, authValue, "");
        // The first entry matching both ids wins. If none matches, deviceInfo stays null.
        for (DeviceInfo device : InitCamActivity.deviceInfos) {
            if (deviceUuid.equalsIgnoreCase(device.uuid) && deviceUid.equalsIgnoreCase(device.uid)) {
                deviceInfo = device;
                break;
            }
        }
        for (CameraDevice mCamera : InitCamActivity.cameraList) {
            if (deviceUuid.equalsIgnoreCase(mCamera.getUuid()) && deviceUid.equalsIgnoreCase(mCamera.getUid())) {
                camera = mCamera;
                // The listener goes only on the matched camera. finishWithResult and
                // notifyDeviceDeleted take it off again.
                camera.TK_registerIOTCListener(iotcListener);
                break;
            }
        }
        // Must run after the lookups, because initViews reads deviceInfo.deviceType and
        // notificationMode.
        initViews();
        if (deviceInfo != null) {
            // deviceType 2 gets the recorder title and storage label. Every other type gets the
            // camera title and SD card label.
            if (deviceInfo.deviceType == 2) {
                barText.setText(getText(R.string.nvr_settings));
                formatText.setText(R.string.nvr_storage);
            } else {
                barText.setText(getText(R.string.camera_settings));
                formatText.setText(R.string.txtSDCardInformation);
            }
            // Thumbnail lookup at <external storage>/Thumbnail/<uid>.png. If the file exists but
            // cannot be decoded, neither the picture nor the grey logo is set.
            File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Thumbnail/" + deviceInfo.uid + ".png");
            if (file.exists()) {
                Bitmap jpg_bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                if (jpg_bitmap != null) {
                    DebugLog.log(TAG, "mCamera3.iState.getState(ATTACH_IMAGE, bitmap);");
                    deviceImage.setBackground(new BitmapDrawable(jpg_bitmap));
                }
            } else {
                deviceImage.setImageResource(R.drawable.ic_logo_gray);
            }
        }
        // Only with a live session and channel 0 connected are the rows enabled and fresh values
        // requested. Otherwise the rows keep the enabled state set in the layout.
        if (camera != null && camera.TK_isSessionConnected() && camera.TK_isChannelConnected(0)) {
            setSettingsEnabled(true);
            resetRecordingState();
            resetCameraState();
        }
        pwdLayout.setOnClickListener(pwdClickListener);
        recordingLayout.setOnClickListener(recordClickListener);
        eventLayout.setOnClickListener(eventClickListener);
        infoLayout.setOnClickListener(infoClickListener);
        lightLayout.setOnClickListener(lightClickListener);
        ringtoneLayout.setOnClickListener(ringtoneClickListener);
        removeLayout.setOnClickListener(removeClickListener);
        setWifiLayout.setOnClickListener(wifiClickListener);
        syncLayout.setOnClickListener(syncClickListener);
        formatLayout.setOnClickListener(formatClickListener);
        // Tapping the background hides the soft keyboard.
        touchLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(touchLayout.getWindowToken(), 0);
            }
        });
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    protected void onStart() {
        super.onStart();
    }

    protected void onResume() {
        super.onResume();
    }

    protected void onStop() {
        super.onStop();
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back takes the listener off the camera and sets the result before the default
                // handling runs.
                finishWithResult();
                break;
        }

        return super.onKeyDown(keyCode, event);
    }

    private View.OnClickListener removeClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Confirming calls this activity's onConfirm, which only asks for the push mapping to
            // be removed. The delete broadcast is sent later, from onMappingResult.
            ConfirmDialog dialog = new ConfirmDialog(activity, getString(R.string.tips_remove_camera_confirm));
            dialog.setListener(EditDeviceActivity.this);
            dialog.show();
        }
    };

    private View.OnClickListener pwdClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent editPwd = new Intent(EditDeviceActivity.this, ClareSecurityPasswordActivity.class);
            editPwd.putExtra("dev_uuid", deviceInfo.uuid);
            editPwd.putExtra("dev_uid", deviceInfo.uid);
            // Request code 1. A RESULT_OK result carries the new password in "new" and leads to a
            // reconnect.
            startActivityForResult(editPwd, 1);
        }
    };
    private View.OnClickListener recordClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent recMode = new Intent(EditDeviceActivity.this, SetRecModeActivityNew.class);
            recMode.putExtra("dev_uuid", deviceInfo.uuid);
            recMode.putExtra("dev_uid", deviceInfo.uid);
            recMode.putExtra("mode", recordingMode);
            // Request code 2. The current mode is passed in, or -1 if no mode is known yet.
            startActivityForResult(recMode, 2);
        }
    };
    private View.OnClickListener eventClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent(EditDeviceActivity.this, EventSettingsActivityNew.class);
            Bundle bundle = new Bundle();
            bundle.putString("dev_uuid", deviceInfo.uuid);
            bundle.putString("dev_uid", deviceInfo.uid);
            intent.putExtras(bundle);
            // Request code 3. A RESULT_OK result sets needReconnect and refreshes the settings.
            startActivityForResult(intent, 3);
        }
    };
    private View.OnClickListener infoClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent deviceInfo = new Intent(EditDeviceActivity.this, DeviceInformationActivity.class);
            deviceInfo.putExtra("dev_uuid", EditDeviceActivity.this.deviceInfo.uuid);
            deviceInfo.putExtra("dev_uid", EditDeviceActivity.this.deviceInfo.uid);
            startActivity(deviceInfo);
        }
    };
    private View.OnClickListener lightClickListener = new View.OnClickListener() {
        public void onClick(View v) {

            // The intent comes from LightSettingActivity's factory with the application context,
            // taking uid before uuid.
            startActivity(LightSettingActivity.Companion.createIntent(EditDeviceActivity.this.getApplicationContext(), EditDeviceActivity.this.deviceInfo.uid, EditDeviceActivity.this.deviceInfo.uuid));
        }
    };
    private View.OnClickListener ringtoneClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent ringtone = new Intent(EditDeviceActivity.this, ToneListActity.class);
            ringtone.putExtra("dev_uuid", deviceInfo.uuid);
            ringtone.putExtra("dev_uid", deviceInfo.uid);
            startActivity(ringtone);
        }
    };
    private View.OnClickListener wifiClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent wifiIntent = new Intent(EditDeviceActivity.this, WifiSettingActivity.class);
            wifiIntent.putExtra("dev_uuid", deviceInfo.uuid);
            wifiIntent.putExtra("dev_uid", deviceInfo.uid);
            startActivity(wifiIntent);
        }
    };

    private View.OnClickListener syncClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Log.i(TAG, "同步手机时间");
            final ConfirmDialog confirmDialog = new ConfirmDialog(activity, getString(R.string.txtSyncTime2), getString(R.string.btnNo), getString(R.string.btnYes));
            confirmDialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
                @Override
                public void onConfirm() {
                    confirmDialog.dismiss();
                    // The overlay is shown and a 20 s timeout is posted before the command goes
                    // out. A 2071 reply cancels the timeout; if no reply comes, timeoutRunnable
                    // hides the overlay.
                    loadingLayout.setVisibility(View.VISIBLE);
                    handler.postDelayed(timeoutRunnable, 20000L);
                    Calendar calendar = Calendar.getInstance();
                    int year = calendar.get(Calendar.YEAR);
                    // Calendar.MONTH counts from 0, so March gives 2 + 1 = 3.
                    int month = calendar.get(Calendar.MONTH) + 1;
                    int day = calendar.get(Calendar.DAY_OF_MONTH);
                    int hour = calendar.get(Calendar.HOUR_OF_DAY);
                    int minute = calendar.get(Calendar.MINUTE);
                    int second = calendar.get(Calendar.SECOND);
                    TimeZone tz = TimeZone.getDefault();
                    // Offset in seconds at the current instant, daylight saving included. For
                    // example, UTC+8 gives 28,800,000 ms / 1000 = 28800.
                    int offset = tz.getOffset(System.currentTimeMillis()) / 1000;
                    Log.i(TAG, "时间同步，年：" + year + "，月：" + month + "，日：" + day + "，时：" + hour + "，分：" + minute + "，秒：" + second + "，Offset：" + offset);
                    camera.syncTime(year, month, day, hour, minute, second, 1, offset);
                }

                /**
                 * 取消
                 */
                @Override
                public void cancel() {
                    confirmDialog.dismiss();
                    finishWithResult();
                }
            });
            confirmDialog.show();
        }
    };

    private View.OnClickListener formatClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent formatIntent = new Intent(EditDeviceActivity.this, SDCardInfoActivity.class);
            formatIntent.putExtra("dev_uuid", deviceInfo.uuid);
            formatIntent.putExtra("dev_uid", deviceInfo.uid);
            startActivity(formatIntent);
        }
    };

    private void initViews() {
        // Wraps messageListener, so decoded replies are handled on the thread that owns this
        // handler.
        handler = new WeakHandler<>(messageListener);
        deviceImage = (ImageView) findViewById(R.id.imgDev);
        touchLayout = (LinearLayout) findViewById(R.id.touch_layout);
        pwdLayout = (LinearLayout) findViewById(R.id.layoutPwd);
        recordingLayout = (LinearLayout) findViewById(R.id.layoutRecording);
        eventLayout = (LinearLayout) findViewById(R.id.layoutEvent);
        loadingLayout = (RelativeLayout) findViewById(R.id.layout_loading);
        progressText = (TextView) findViewById(R.id.progress_txt);
        reconnectLayout = (LinearLayout) findViewById(R.id.layoutReconnect);
        removeLayout = (LinearLayout) findViewById(R.id.layoutRemove);
        comboLayout = (RelativeLayout) findViewById(R.id.layoutCombo);
        ringtoneLayout = (LinearLayout) findViewById(R.id.layoutRingtone);
        setWifiLayout = (LinearLayout) findViewById(R.id.layout_set_wifi);
        syncLayout = (LinearLayout) findViewById(R.id.layout_sync);
        formatLayout = (LinearLayout) findViewById(R.id.layout_format);
        formatText = (TextView) findViewById(R.id.tv_format);
        // The ringtone row is shown only for deviceType 1.
        if (deviceInfo.deviceType == 1) {
            ringtoneLayout.setVisibility(View.VISIBLE);
        } else {
            ringtoneLayout.setVisibility(View.GONE);
        }
        notificationLayout = (LinearLayout) findViewById(R.id.layoutNotification);
        // Both branches show the notification row and hide the combo row. Only the event row
        // differs: it is hidden for deviceType 2.
        if (deviceInfo.deviceType == 2) {
            notificationLayout.setVisibility(View.VISIBLE);
            comboLayout.setVisibility(View.GONE);
            eventLayout.setVisibility(View.GONE);
        } else {
            notificationLayout.setVisibility(View.VISIBLE);
            comboLayout.setVisibility(View.GONE);
            eventLayout.setVisibility(View.VISIBLE);
        }
        boolean isAuthToken = (boolean) SharedPrefs.get(this, deviceUid + "_auth_token", false);
        // Devices stored with the uid + "_auth_token" flag hide the password row.
        pwdLayout.setVisibility(isAuthToken ? View.GONE : View.VISIBLE);
        infoLayout = (LinearLayout) findViewById(R.id.layoutInfo);
        lightLayout = (LinearLayout) findViewById(R.id.layout_light);
        debugLayout = (LinearLayout) findViewById(R.id.layoutDebug);
        recordingText = (TextView) findViewById(R.id.tvRecording);
        eventText = (TextView) findViewById(R.id.tvEvent);
        changePwText = (TextView) findViewById(R.id.tvChangePw);
        recordingModeText = (TextView) findViewById(R.id.tvRecordingMode);
        infoTitleText = (TextView) findViewById(R.id.tvInfoTitle);
        ringtoneTitleText = (TextView) findViewById(R.id.tvRingtoneTitle);
        debugSwitch = (Switch) findViewById(R.id.swDebugMode);
        notifySwitch = (Switch) findViewById(R.id.swNotificationMode);
        // The switch starts from the global DebugLog.enabled flag, not from deviceInfo.debugMode.
        debugSwitch.setChecked(com.tutk.kalay.DebugLog.enabled);
        debugSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                LogUtils.I(TAG, "onCheckedChanged debug isChecked = " + isChecked);
                if (isChecked) {
                    deviceInfo.debugMode = 1;
                } else {
                    deviceInfo.debugMode = 0;
                }
                DebugLog.enabled = isChecked;
                // Writes debugMode together with the current notificationMode, so both columns are
                // saved on every change.
                new DeviceDatabase(EditDeviceActivity.this).updateDevice(deviceInfo.dbId, deviceInfo.uid, deviceInfo.debugMode, deviceInfo.notificationMode);
            }
        });
        //初始化notification开关
        if (deviceInfo.notificationMode == 1) {
            // Set before the listener below is attached, so the starting state sends no mapping
            // request.
            notifySwitch.setChecked(true);
        } else {
            notifySwitch.setChecked(false);
        }
        notifySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                LogUtils.I(TAG, "onCheckedChanged notify isChecked = " + isChecked + ", setNotifyFlag = " + notifyChanging);
                // Only the first toggle is acted on while notifyChanging is set. Toggles made
                // during a pending request, including the ones made by onMappingResult, are
                // ignored.
                if (!notifyChanging) {
                    notifyChanging = true;
                    notifyPending = true;
                    // The overlay stays up until onMappingResult schedules it to be hidden.
                    loadingLayout.setVisibility(View.VISIBLE);
                    progressText.setText(getText(R.string.txt_processing));
                    // Makes onMappingResult receive the server's answer to the mapping change
                    // below.
                    TutkReceiver.setListener(EditDeviceActivity.this);
                    // notificationMode is flipped optimistically here. onMappingResult recomputes it
                    // from the switch once the server answers.
                    if (deviceInfo.notificationMode == 1) {
                        deviceInfo.notificationMode = 0;
                        PushManager.removeMapping(deviceInfo.uid);
                    } else {
                        deviceInfo.notificationMode = 1;
                        PushManager.addMapping(deviceInfo.uid, deviceInfo.nickname);
                    }
                }
            }
        });

        reconnectLayout.setEnabled(true);
        if (deviceInfo.deviceType == 1) {
            // Picks the mode labels used by onActivityResult for request code 2.
            modeNames = getResources().getStringArray(R.array.recording_mode_doorphone);
        } else {
            modeNames = getResources().getStringArray(R.array.recording_mode_cam);
        }
    }

    private void resetCameraState() {
        if (camera != null) {
            // Replies come back through iotcListener into messageListener.
            camera.refreshSettings();
        }
    }

    private void resetRecordingState() {
        // The label and mode are cleared before the request, so a stale mode is not shown while
        // waiting for the reply.
        recordingText.setText("");
        recordingMode = -1;
        if (camera != null) {
            camera.requestRecordMode();
        }
    }

    private void reconnectCamera(int reconnectType) {
        // Acts only for type 2 and only after needReconnect was set. The Runnable is posted with
        // zero delay, so it runs after onActivityResult has returned.
        if (reconnectType == 2 && needReconnect) {
            handler.postDelayed(new Runnable() {
                public void run() {
                    if (camera != null) {
                        // Order matters: the new password is set, channel 0 is stopped and the
                        // session dropped before connecting again with the new credentials.
                        camera.setPassword(deviceInfo.viewPassword);
                        camera.TK_stop(0);
                        camera.TK_disconnect();
                        if (hasAuthKey) {
                            camera.TK_connect(deviceInfo.uid, deviceInfo.viewAccount, deviceInfo.viewPassword, authKeyValue);
                        } else {
                            camera.TK_connect(deviceInfo.uid, deviceInfo.viewAccount, deviceInfo.viewPassword);
                        }
                        // The same uid + "_auth_token" flag that initViews reads becomes 1 or 0 as
                        // the second argument to TK_start.
                        int auth_token = ((boolean) SharedPrefs.get(EditDeviceActivity.this, deviceInfo.uid + "_" + "auth_token", false)) ? 1 : 0;
                        LogUtils.E(TAG, "添加方式, isAuthToken = " + (auth_token == 1) + ", key = " + deviceInfo.uid + "_" + "auth_token");
                        camera.TK_start(0, auth_token);
                    }
                }
            }, 0);
            // Set when the reconnect is scheduled, whatever its outcome.
            pwdChanged = true;
        }
    }

    private void finishWithResult() {
        if (camera != null) {
            // Taking the listener off first means later camera callbacks no longer post to this
            // activity's handler.
            camera.TK_unregisterIOTCListener(iotcListener);
        }
        Intent resultIntent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("dev_uuid", deviceUuid);
        bundle.putString("dev_uid", deviceUid);
        bundle.putBoolean("PWDChange", pwdChanged);
        resultIntent.putExtras(bundle);
        if (pwdChanged) {
            // 5 signals a password change.
            setResult(5, resultIntent);
        } else {
            // Without a password change, the caller still gets both ids and "PWDChange" false.
            setResult(RESULT_CANCELED, resultIntent);
        }
        finish();
    }

    @Override
    public void onConfirm() {
        // Runs when removal is confirmed. notifyPending stays false, so the reply is handled in
        // onMappingResult's type 2 branch.
        loadingLayout.setVisibility(View.VISIBLE);
        progressText.setText(getText(R.string.txt_processing));
        TutkReceiver.setListener(this);
        PushManager.removeMapping(deviceInfo.uid);
    }

    @Override
    public void cancel() {

    }

    @Override
    public void onMappingResult(String response, int type, String lineID) {
        // Handles two kinds of request. A pending notification toggle is checked first; otherwise
        // a type 2 reply is treated as device removal.
        LogUtils.I(TAG, "httpResponse response = " + response + ", type = " + type);
        if (notifyPending) {
            notifyPending = false;
            // Success needs a non-empty response that contains both "Success" and "200".
            if (!TextUtils.isEmpty(response) && response.contains("Success") && response.contains("200")) {
                progressText.setText(getText(R.string.tips_edit_camera_success));
                if (notifySwitch.isChecked()) {
                    deviceInfo.notificationMode = 1;
                } else {
                    deviceInfo.notificationMode = 0;
                }
            } else {
                progressText.setText(getText(R.string.tips_edit_camera_fail));
                // On failure, the mode is set opposite to the switch so the switch flips back. For
                // example, switching on gives isChecked true, a failure sets mode 0, and
                // setChecked(false) restores the old state.
                if (notifySwitch.isChecked()) {
                    deviceInfo.notificationMode = 0;
                } else {
                    deviceInfo.notificationMode = 1;
                }
            }

            //保持开关与设置一致
            if (deviceInfo.notificationMode == 1) {
                notifySwitch.setChecked(true);
            } else {
                notifySwitch.setChecked(false);
            }
            // Saved on success and on failure alike, together with the current debugMode.
            new DeviceDatabase(EditDeviceActivity.this).updateDevice(deviceInfo.dbId, deviceInfo.uid, deviceInfo.debugMode, deviceInfo.notificationMode);
            // The result text stays visible for 1.5 s. The guard is cleared only then, so any
            // switch events raised above are ignored.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadingLayout.setVisibility(View.GONE);
                    notifyChanging = false;
                }
            }, 1500);
        } else if (type == 2) {
            loadingLayout.setVisibility(View.GONE);
            // Only a response containing "200" deletes the device. Any other response leaves the
            // screen open and shows a failure toast.
            if (response.contains("200")) {
                notifyDeviceDeleted();
            } else {
                Toast.makeText(EditDeviceActivity.this, getText(R.string.tips_remove_camera_faile), Toast.LENGTH_SHORT).show();
            }
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0) {
            Bundle bundle = data.getExtras();
            if (resultCode == RESULT_OK) {
                // Request code 0 only reads the "need_reconnect" flag from the result extras.
                needReconnect = bundle.getBoolean("need_reconnect");
            }
        } else if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                String newPwd = data.getStringExtra("new");
                needReconnect = true;
                // The new password is kept in memory on deviceInfo and used by reconnectCamera. It
                // is not written to the database here.
                deviceInfo.viewPassword = newPwd;
                reconnectCamera(2);
            }
        } else if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                int recMode = data.getIntExtra("mode", 0);
                recordingMode = recMode;
                // The returned mode, 0 if the extra is missing, is used as an index into
                // modeNames.
                recordingText.setText(modeNames[recordingMode]);
            }
        } else if (requestCode == 3 && resultCode == RESULT_OK) {
            needReconnect = true;
            // The refresh is posted through the handler instead of being called directly.
            handler.postDelayed(new Runnable() {
                public void run() {
                    resetCameraState();
                }
            },  0);
        }
    }

    private void cancelTimeout() {
        // Drops the sync timeout so it cannot fire after a reply has arrived.
        if (timeoutRunnable != null) {
            handler.removeCallbacks(timeoutRunnable);
        }
    }

    private void notifyDeviceDeleted() {
        // Sends the "deleteReceiver" broadcast with both ids. The same intent is returned with
        // result code 1, and then the screen closes.
        Log.i("testlog", "发送删除广播，UID = " + deviceInfo.uid);
        Bundle bundle = new Bundle();
        bundle.putString("dev_uuid", deviceInfo.uuid);
        bundle.putString("dev_uid", deviceInfo.uid);
        Intent intent = new Intent("deleteReceiver");
        intent.putExtras(bundle);
        sendBroadcast(intent);
        setResult(1, intent);
        if (camera != null) {
            camera.TK_unregisterIOTCListener(iotcListener);
        }
        finish();
    }

    private void setSettingsEnabled(Boolean enabled) {
        DebugLog.log(TAG, "setEnabledSettingView = " + enabled);
        // Switches five rows and five labels together. The ringtone, Wi-Fi, sync, storage and
        // remove rows are left unchanged.
        if (enabled) {
            pwdLayout.setEnabled(true);
            recordingLayout.setEnabled(true);
            eventLayout.setEnabled(true);
            infoLayout.setEnabled(true);
            lightLayout.setEnabled(true);
            changePwText.setEnabled(true);
            recordingModeText.setEnabled(true);
            recordingText.setEnabled(true);
            eventText.setEnabled(true);
            infoTitleText.setEnabled(true);
        } else {
            pwdLayout.setEnabled(false);
            recordingLayout.setEnabled(false);
            eventLayout.setEnabled(false);
            infoLayout.setEnabled(false);
            lightLayout.setEnabled(false);
            changePwText.setEnabled(false);
            recordingModeText.setEnabled(false);
            recordingText.setEnabled(false);
            eventText.setEnabled(false);
            infoTitleText.setEnabled(false);
        }
    }

    private InterfaceCtrl.SimpleIRegisterIOTCListener iotcListener = new InterfaceCtrl.SimpleIRegisterIOTCListener() {
        // Replies from this activity's camera are forwarded with what set to the IO control type,
        // and the payload under "data".
        public void receiveIOCtrlData(Camera camera, int sessionChannel, int avIOCtrlMsgType, byte[] data) {
            if (EditDeviceActivity.this.camera == camera) {
                Bundle bundle = new Bundle();
                bundle.putInt("sessionChannel", sessionChannel);
                bundle.putByteArray("data", data);
                Message message = handler.obtainMessage();
                message.what = avIOCtrlMsgType;
                message.setData(bundle);
                handler.sendMessage(message);
            }
        }

        // For channel events, what holds the result code, so these share the same what values that
        // messageListener switches on.
        public void receiveChannelInfo(Camera camera, int sessionChannel, int resultCode) {
            if (EditDeviceActivity.this.camera == camera) {
                Bundle bundle = new Bundle();
                String requestDevice = ((CameraDevice) camera).getUuid();
                bundle.putString("requestDevice", requestDevice);
                bundle.putInt("sessionChannel", sessionChannel);
                Message message = handler.obtainMessage();
                message.what = resultCode;
                message.setData(bundle);
                handler.sendMessage(message);
            }
        }

        // Session events carry the sending device's uuid under "requestDevice" and no "data"
        // array.
        public void receiveSessionInfo(Camera camera, int resultCode) {
            Bundle bundle = new Bundle();
            String requestDevice = ((CameraDevice) camera).getUuid();
            bundle.putString("requestDevice", requestDevice);
            Message message = handler.obtainMessage();
            message.what = resultCode;
            message.setData(bundle);
            handler.sendMessage(message);
        }
    };

    // Returns the bytes before the first zero byte, or an empty array when there is none.
    public byte[] trimNullBytes(byte[] source) {
        int i = 0;
        while (true) {
            if (i >= source.length) {
                i = 0;
                break;
            }
            if (source[i] == 0) {
                break;
            }
            i++;
        }
        // With {0x41, 0x42, 0, 0x43} the loop stops at i = 2 and returns {0x41, 0x42}. With {0x41,
        // 0x42} the loop runs off the end, i is reset to 0, and the result is empty.
        byte[] result = new byte[i];
        System.arraycopy(source, 0, result, 0, i);
        return result;
    }

    private WeakHandler.MessageCallback messageListener = new WeakHandler.MessageCallback () {
        // Dispatches on msg.what. Most cases check a minimum payload length before reading fixed
        // offsets.
        public void onMessage(Message msg) {
            Bundle bundle = msg.getData();
            byte[] bytes = bundle.getByteArray("data");
            bundle.getInt("sessionChannel");
            switch (msg.what) {
                case 807:
                    if (bytes == null || bytes.length < 8) {
                        break;
                    }
                    // Eight bytes are needed for a 4-byte int at offset 4. For example, bytes 4 to
                    // 7 = {0x05, 0, 0, 0} gives 5.
                    motionValue = Packet.byteArrayToInt_Little(bytes, 4);
                    eventLayout.setEnabled(true);
                    break;
                case 1057:
                    if (bytes == null || bytes.length < 12) {
                        break;
                    }
                    // Bytes 0 to 3 of this reply are not read. The four bytes after them are kept
                    // raw.
                    flagByte1 = bytes[4];
                    flagByte2 = bytes[5];
                    flagByte3 = bytes[6];
                    flagByte4 = bytes[7];
                    byte[] bytesTemp = new byte[4];
                    System.arraycopy(bytes, 8, bytesTemp, 0, 4);
                    // Copying into a 4-byte array and reading at 0 gives the same value as reading
                    // at offset 8.
                    responseValue = Packet.byteArrayToInt_Little(bytesTemp, 0);
                    eventLayout.setEnabled(true);
                    break;
                case 929:
                    com.tutk.kalay.DebugLog.log(TAG, "回来命令IOTYPE_USER_IPCAM_GET_TIMEZONE_RESP");
                    if (bytes == null || bytes.length < 12) {
                        break;
                    }
                    // Three little-endian ints sit at offsets 0, 4 and 8, followed by text from
                    // offset 12. For example, a 100-byte reply copies 88 bytes and leaves the rest
                    // of the 256-byte buffer zero, so trimNullBytes ends the text there.
                    byte[] timezone = new byte[256];
                    byte[] firstBytes = new byte[4];
                    byte[] secondBytes = new byte[4];
                    byte[] thirdBytes = new byte[4];
                    System.arraycopy(bytes, 0, firstBytes, 0, 4);
                    int first = Packet.byteArrayToInt_Little(firstBytes);
                    System.arraycopy(bytes, 4, secondBytes, 0, 4);
                    int second = Packet.byteArrayToInt_Little(secondBytes);
                    System.arraycopy(bytes, 8, thirdBytes, 0, 4);
                    int third = Packet.byteArrayToInt_Little(thirdBytes);
                    System.arraycopy(bytes, 8 + 4, timezone, 0, Math.min(timezone.length, bytes.length - (8 + 4)));

                    try {
                        com.tutk.kalay.DebugLog.log(TAG, "回来命令IOTYPE_USER_IPCAM_GET_TIMEZONE_RESP第一个：" + first + "第二个：" + second + "第三个：" + third + "第四个：" + new String(trimNullBytes(timezone), 0, trimNullBytes(timezone).length, "utf-8") + "第五个：" + camera.getTimeZone(0));


                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    String str = null;
                    // The text is decoded only when the second int equals 1, and the result is
                    // only logged.
                    if (second == 1) {
                        try {
                            str = new String(trimNullBytes(timezone), 0, trimNullBytes(timezone).length, "utf-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        com.tutk.kalay.DebugLog.log(TAG, "-------------------------str = " + str);
                    }
                    break;
                case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_LISTWIFIAP_RESP:
                    // The count is at offset 0, and fixed-size records follow from offset 4. For
                    // example, with a record size of 36 and a 76-byte reply, maxCount is 2, so at
                    // most two entries are read even if the count is larger.
                    int wifiSum = Packet.byteArrayToInt_Little(bytes, 0);
                    int packageSize = AVIOCTRLDEFs.SWifiAp.getTotalSize();
                    wifiApList.clear();
                    if(wifiSum > 0) {
                        // Replies shorter than 40 bytes leave the list empty.
                        if (bytes.length >= 40) {
                            int maxCount = packageSize > 0 ? (bytes.length - 4) / packageSize : 0;
                            for (int i = 0; i < wifiSum && i < maxCount; i++) {
                                int pos = 4 + i * packageSize;
                                // Returns from onMessage rather than breaking, so the entries
                                // parsed so far stay in the list.
                                if (pos >= bytes.length || bytes.length - pos < 32 + 4) {
                                    return;
                                }
                                byte[] ssidArray = new byte[32];
                                // Each record holds a 32-byte SSID followed by four single bytes
                                // at record offsets 32 to 35.
                                System.arraycopy(bytes, pos, ssidArray, 0, 32);
                                AVIOCTRLDEFs.SWifiAp ap = new AVIOCTRLDEFs.SWifiAp(
                                        ssidArray,
                                        bytes[32 + pos],
                                        bytes[32 + 1 + pos],
                                        bytes[32 + 1 + 1 + pos],
                                        bytes[32 + 1 + 1 + 1 + pos ]
                                );
                                wifiApList.add(ap);
                            }
                        }
                    }
                    break;
                case 2071:
                    // The result is a little-endian int at offset 0, and 0 means success. Any
                    // reply cancels the timeout and hides the overlay.
                    int timeResult = Packet.byteArrayToInt_Little(bytes, 0);
                    Log.i(TAG, "时间同步结果：" + timeResult);
                    cancelTimeout();
                    loadingLayout.setVisibility(View.GONE);
                    if (timeResult == 0) {
                        Log.i(TAG, "设置成功");
                        Toast.makeText(EditDeviceActivity.this, getString(R.string.tips_edit_camera_success), Toast.LENGTH_SHORT).show();
                    } else {
                        Log.i(TAG, "设置失败");
                        Toast.makeText(EditDeviceActivity.this, getString(R.string.tips_edit_camera_fail),Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 817:
                    // Needs 44 bytes: the storage total is a little-endian int at offset 40.
                    if (bytes == null || bytes.length < 44) {
                        break;
                    }
                    storageTotal = Packet.byteArrayToInt_Little(bytes, 40);
                    // A negative total, or no camera, skips the time zone request.
                    if (storageTotal < 0 || camera == null) {
                        break;
                    }
                    // Asks channel 0 for its time zone, but only after a valid storage total.
                    camera.requestTimeZone(0);
                    break;
            }
        }
    };

    private Runnable timeoutRunnable = new Runnable() {
        // Posted with a 20 s delay by the sync dialog and removed by cancelTimeout when a 2071
        // reply arrives.
        public void run() {
            loadingLayout.setVisibility(View.GONE);
            Toast.makeText(EditDeviceActivity.this, getResources().getString(R.string.txtTimeout), Toast.LENGTH_SHORT).show();
        }
    };


}
