/*
 * Shows the total and free storage of one camera's card and lets the user format it. During
 * creation, the camera and its device record are looked up by the uuid and uid from the intent,
 * cameraListener is registered, and a storage query is sent with a 60 s timeout. Camera replies
 * arrive in cameraListener: a type 817 reply carries capacities and is applied on the UI thread
 * directly, while a type 897 reply carries the format result and goes through handler to
 * messageCallback. Tapping the format row opens a bottom dialog whose format button starts the
 * format, shows the progress overlay and arms its own 60 s timeout. onDestroy cancels both
 * timeouts and unregisters the listener.
 */
package com.tutk.kalay;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.clarecontrols.clarevisionplustutk.R;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.Packet;
import com.tutk.IOTC.camera.InterfaceCtrl;
import com.tutk.kalay.camera.CameraDevice;
import com.tutk.kalay.util.AnimationHelper;
import com.tutk.kalay.util.WeakHandler;
import com.tutk.kalay.view.MessageDialog;

import java.util.Iterator;

public class SDCardInfoActivity extends Activity implements View.OnClickListener {

    private final String tag = SDCardInfoActivity.class.getSimpleName();

    /**
     * Record matched by uuid and uid in initViews; it stays null when nothing matches. A
     * deviceType of 2 switches titles, buttons and toasts to their NVR wording.
     */
    private DeviceInfo deviceInfo;
    private TextView titleText, totalCapacityText, freeText,
            formatButtonText, formatTipsText,statusText;
    private CameraDevice camera;
    /**
     * Set only when a type 817 reply is handled, so it stays false until capacity arrives. Tapping
     * the format row before then shows the no-card toast instead of the dialog.
     */
    private boolean hasSdCard = false;
    private RelativeLayout loadingLayout;
    private ImageView progressBar;
    private AnimationDrawable loadingAnimation;
    private RelativeLayout formatLayout;

    /**
     * Created in onCreate before initViews runs, because requestSdCardInfo posts its timeout on
     * it; messageCallback and both timeout runnables depend on it too.
     */
    private Handler handler = null;
    /**
     * Message 1 hides the overlay, message 2 re-queries capacity, and message 897 handles a format
     * reply. Only 897 carries a data bundle, so only that case reads data; for 1 and 2 it is null
     * and unused.
     */
    private WeakHandler.MessageCallback messageCallback = new WeakHandler.MessageCallback() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            byte[] data = bundle.getByteArray("data");
            switch (msg.what) {
                case 1:
                    // The 1500 ms delay keeps the overlay on screen briefly after formatting ends,
                    // then hides it and stops its animation.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadingLayout.setVisibility(View.GONE);
                            AnimationHelper.stopAnimation(loadingAnimation);
                        }
                    }, 1500);
                    break;
                case 2:
                    requestSdCardInfo();
                    break;
                case 897:
                    // The reply has arrived, so the pending formatTimeout must not later hide the
                    // overlay and show a timeout toast.
                    cancelFormatTimeout();
                    // The byte at offset 4 of the reply is the format status: 0 is handled as
                    // success, and any other value as failure.
                    byte formatResult = data[4];
                    if (formatResult == 0) {
                        progressBar.setVisibility(View.GONE);
                        statusText.setVisibility(View.GONE);
                        // Sending both messages closes the overlay and re-queries capacity, so the
                        // shown sizes come from the freshly formatted card.
                        handler.sendEmptyMessage(1);
                        handler.sendEmptyMessage(2);
                        Toast.makeText(SDCardInfoActivity.this,
                                getResources().getString(R.string.tips_edit_camera_success), Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        progressBar.setVisibility(View.GONE);
                        statusText.setVisibility(View.VISIBLE);
                        showMessageDialog(getString(R.string.txt_formating_SDcard_failed), getString(R.string.ok));
                        handler.sendEmptyMessage(1);
                    }
                    Log.i(tag, "格式化SD卡：" + (formatResult == 0 ? "成功" : "失败"));
                    break;
            }
        }
    };

    /**
     * Posted for 60 s by requestSdCardInfo and cancelled when a type 817 reply is applied, so its
     * toast shows only if no capacity reply arrives in time. It leaves the processing text in both
     * fields.
     */
    private Runnable noSdCardTimeout = new Runnable() {
        @Override
        public void run() {
            if (deviceInfo.deviceType == 2) {
                Toast.makeText(SDCardInfoActivity.this,
                                getResources().getString(R.string.txt_Cannot_obtain_SDCard_nvr), Toast.LENGTH_SHORT)
                        .show();
            }else {
                Toast.makeText(SDCardInfoActivity.this,
                                getResources().getString(R.string.txt_Cannot_obtain_SDCard), Toast.LENGTH_SHORT)
                        .show();
            }
        }
    };

    /**
     * Armed for 60 s when formatting starts and cancelled by a type 897 reply. If it runs, it
     * hides the overlay, progress and status, then shows a timeout toast.
     */
    private Runnable formatTimeout = new Runnable() {
        @Override
        public void run() {
            loadingLayout.setVisibility(View.GONE);
            AnimationHelper.stopAnimation(loadingAnimation);
            progressBar.setVisibility(View.GONE);
            statusText.setVisibility(View.GONE);
            Toast.makeText(SDCardInfoActivity.this,
                    getResources().getString(R.string.txtTimeout), Toast.LENGTH_SHORT)
                    .show();
        }
    };
    /**
     * Rebuilt by each showFormatDialog call. onClick dismisses it for both dialog buttons, which
     * exist only once the dialog has been created.
     */
    private Dialog formatDialog;
    private InterfaceCtrl.SimpleIRegisterIOTCListener cameraListener = new InterfaceCtrl.SimpleIRegisterIOTCListener() {
        @Override
        public void receiveIOCtrlData(Camera camera, int avChannel, int type, byte[] data) {

            // Format replies from this screen's camera are copied into a Bundle and sent to
            // handler, so they are processed on the handler's thread rather than the caller's.
            if (897 == type) {
                if (SDCardInfoActivity.this.camera == camera) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("avChannel", avChannel);
                    bundle.putByteArray("data", data);
                    Message msg = handler.obtainMessage();
                    msg.what = type;
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                }
            } else if (817 == type) {
                // Replies shorter than 48 bytes are dropped, because two little-endian ints are
                // read at offsets 40 and 44 and need bytes up to index 47.
                if (data == null || data.length < 48)
                    return;
                final int totalCapacity = Packet.byteArrayToInt_Little(data, 40);
                final int freeCapacity = Packet.byteArrayToInt_Little(data, 44);
                Log.i(tag, "总容量：" + totalCapacity + "，可用：" + freeCapacity);
                // Views must be changed on the main thread, so the parsed values are applied in a
                // posted Runnable, which also cancels noSdCardTimeout.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cancelSdCardTimeout();
                        // A total of -1 or 0 both mean no card and show zeros. For example, total
                        // 30000 and free 12000 show "30000 MB" and "12000 MB" and allow
                        // formatting.
                        if (-1 == totalCapacity) {
                            hasSdCard = false;
                            totalCapacityText.setText("0 MB");
                            freeText.setText("0 MB");
                        } else if (0 == totalCapacity) {
                            hasSdCard = false;
                            totalCapacityText.setText("0 MB");
                            freeText.setText("0 MB");
                        } else {
                            hasSdCard = true;
                            totalCapacityText.setText(totalCapacity + " MB");
                            freeText.setText(freeCapacity + " MB");
                        }
                    }
                });
            }
        }
    };

    /**
     * Shows the processing text in both fields. Only when a camera was found does it send the
     * storage query and arm noSdCardTimeout. It is called from initViews and again through message
     * 2 after a successful format.
     */
    private void requestSdCardInfo() {
        totalCapacityText.setText(getText(R.string.txt_processing));
        freeText.setText(getText(R.string.txt_processing));
        // 请求插得SD存储卡容量
        if (null != camera) {
            camera.requestStorageInfo();
            handler.postDelayed(noSdCardTimeout, 60 * 1000);
        }
    }

    private void initViews() {
        loadingLayout = findViewById(R.id.layout_sdcard_loading);
        progressBar = findViewById(R.id.progress_bar_sdcard);
        statusText = findViewById(R.id.tv_status);
        loadingAnimation = AnimationHelper.setupConnectingAnimation(this, progressBar);

        totalCapacityText = findViewById(R.id.txtTotalCapacity);
        freeText = findViewById(R.id.txtFree);
        formatLayout = findViewById(R.id.layout_format_sdcard);
        formatLayout.setOnClickListener(this);
        formatButtonText = findViewById(R.id.tv_format_sdcard);
        formatTipsText = findViewById(R.id.tv_format_tips);
        String uuid = getIntent().getStringExtra("dev_uuid");
        String uid = getIntent().getStringExtra("dev_uid");

        // 1 在 CameraList 列表中 找到 与 uuid 和 uid 值 都匹配的 camera
        Iterator<CameraDevice> cameraList = InitCamActivity.cameraList.iterator();
        // The first camera whose uuid and uid both match, ignoring case, is used and gets
        // cameraListener registered. With no match, camera stays null and no query is ever sent.
        while (cameraList.hasNext()) {
            CameraDevice cam = cameraList.next();
            if (uuid.equalsIgnoreCase(cam.getUuid()) &&
                    uid.equalsIgnoreCase(cam.getUid())) {
                camera = cam;
                camera.TK_registerIOTCListener(cameraListener);
                break;
            }
        }

        Iterator<DeviceInfo> deviceInfos = InitCamActivity.deviceInfos.iterator();
        while (deviceInfos.hasNext()) {
            DeviceInfo deviceInfo = deviceInfos.next();
            if (uuid.equalsIgnoreCase(deviceInfo.uuid) &&
                    uid.equalsIgnoreCase(deviceInfo.uid)) {
                this.deviceInfo = deviceInfo;
                break;
            }
        }
        // Title, button and tip texts change only when a device record matched; a deviceType of 2
        // selects the NVR wording.
        if (deviceInfo != null) {
            if (deviceInfo.deviceType == 2) {
                titleText.setText(R.string.nvr_storage);
                formatButtonText.setText(R.string.txtFormatSDCardNvr);
                formatTipsText.setText(R.string.txt_erase_SDCard_data_nvr);
            } else {
                titleText.setText(R.string.txtSDCardInformation);
                formatButtonText.setText(R.string.txtFormatSDCard);
                formatTipsText.setText(R.string.txt_erase_SDCard_data);
            }
        }
        requestSdCardInfo();

    }

    /**
     * Removing a runnable that is not queued has no effect, so this and cancelSdCardTimeout can
     * run whether or not a timeout is pending.
     */
    private void cancelFormatTimeout() {
        if (null != formatTimeout)
            handler.removeCallbacks(formatTimeout);
    }

    private void cancelSdCardTimeout() {
        if (null != noSdCardTimeout)
            handler.removeCallbacks(noSdCardTimeout);
    }

    private void showMessageDialog(String message, String pBtn) {
        MessageDialog dialog = new MessageDialog(this, message, pBtn);
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                formatDialog.dismiss();
                break;
            // Dismisses the dialog, shows the overlay with the formatting status, and arms
            // formatTimeout before sending the format command, so a reply that never comes still
            // ends in a timeout toast.
            case R.id.btn_format:
                formatDialog.dismiss();
                loadingLayout.setVisibility(View.VISIBLE);
                AnimationHelper.startAnimation(loadingAnimation);
                progressBar.setVisibility(View.VISIBLE);
                statusText.setVisibility(View.VISIBLE);
                statusText.setText(getString(R.string.txt_formating_SDcard));
                handler.postDelayed(formatTimeout, 60 * 1000);
                camera.formatStorage();
                Log.i(tag, "格式化SD卡");
                break;
            case R.id.layout_format_sdcard:
                // Formatting is offered only after a capacity reply reported a card; otherwise a
                // no-card toast is shown, with NVR wording when deviceType is 2.
                if (hasSdCard) {
                    // 弹出格式化确认话框
                    showFormatDialog();
                } else {
                    if (deviceInfo.deviceType == 2) {
                        Toast.makeText(SDCardInfoActivity.this, getResources().getString(R.string.txtNoSDCardNvr)
                                , Toast.LENGTH_SHORT).show();
                    }else {
                        Toast.makeText(SDCardInfoActivity.this, getResources().getString(R.string.txtNoSDCard)
                                , Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayOptions(actionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.titlebar);
        // The title view comes from the custom action bar layout set just above, so it can be
        // found before setContentView.
        titleText = (TextView) findViewById(R.id.bar_text);
        setContentView(R.layout.sd_card_info);

        handler = new WeakHandler<>(messageCallback);
        initViews();
    }


    @Override
    protected void onDestroy() {
        // Cancels both pending timeouts so their toasts cannot run after the activity is gone,
        // then stops camera callbacks to this screen.
        cancelSdCardTimeout();
        cancelFormatTimeout();
        if (camera != null)
            camera.TK_unregisterIOTCListener(cameraListener);
        super.onDestroy();
    }

    public void showFormatDialog() {
        // Each call builds a new dialog from dialog_format_sdcard and routes both buttons to this
        // activity's onClick. It is docked at the bottom, full width, offset 20 px from the bottom
        // edge.
        formatDialog = new Dialog(this, R.style.ActionSheetDialogStyle);
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_format_sdcard, null);
        TextView btnFormat = v.findViewById(R.id.btn_format);
        btnFormat.setOnClickListener(this);
        if (deviceInfo != null) {
            if (deviceInfo.deviceType == 2) {
                btnFormat.setText(R.string.txtFormatSDCardNvr);
            } else {
                btnFormat.setText(R.string.txtFormatSDCard);
            }
        }
        v.findViewById(R.id.btn_cancel).setOnClickListener(this);

        formatDialog.setContentView(v);
        Window dialogWindow = formatDialog.getWindow();
        // Without a window the dialog is left unshown, and formatDialog still refers to it.
        if (dialogWindow == null) return;
        dialogWindow.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.y = 20;
        dialogWindow.setAttributes(lp);
        formatDialog.show();
    }
}
