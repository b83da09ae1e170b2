/*
 * Lets the user change a camera's password. onCreate finds the camera and the device record by the
 * uuid and uid from the intent and registers this activity as the camera's listener. Tapping
 * change hides the keyboard, shows the loading overlay, arms a 20 s timeout and calls
 * submitPasswordChange, which validates the fields and sends the request. Camera replies arrive in
 * receiveIOCtrlData and go to handler, where a type 819 reply ends the wait and, on success, saves
 * the new password and returns it to the caller. waitingForResponse ties these steps together: a
 * reply counts only while a request is outstanding.
 */
package com.tutk.kalay;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.clarecontrols.clarevisionplustutk.R;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;
import com.tutk.kalay.camera.CameraDevice;
import com.tutk.kalay.view.MessageDialog;

import java.util.Iterator;

public class SecurityPasswordActivity extends Activity implements IRegisterIOTCListener {

    private CameraDevice camera;
    private EditText oldPasswordInput, newPasswordInput, confirmPasswordInput;
    private DeviceInfo deviceInfo;
    /**
     * True only between sending a request and either its reply or its timeout; handler ignores
     * type 819 replies while it is false.
     */
    private boolean waitingForResponse = false;
    /**
     * Refilled from the inputs on each submit. newPassword is later written to the database and
     * returned in the result intent.
     */
    private String oldPassword = "", newPassword = "", confirmPassword = "";
    private RelativeLayout loadingLayout;
    private Button changeButton;

    /**
     * Posted 20 s after each submit. Because it clears waitingForResponse, a reply that arrives
     * after it runs is ignored.
     */
    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            waitingForResponse = false;
            loadingLayout.setVisibility(View.GONE);
            showMessageDialog(getString(R.string.txtTimeout), getString(R.string.ok));
        }
    };
    private View.OnClickListener submitListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(oldPasswordInput.getWindowToken(), 0);
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(newPasswordInput.getWindowToken(), 0);
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(confirmPasswordInput.getWindowToken(), 0);
            loadingLayout.setVisibility(View.VISIBLE);
            // Removing any earlier timeout first keeps at most one pending per attempt.
            cancelTimeout();
            handler.postDelayed(timeoutTask, 20 * 1000);
            // Cleared here and set again only when submitPasswordChange actually sends, so a
            // failed validation leaves no outstanding request.
            waitingForResponse = false;

            submitPasswordChange();
        }
    };
    /**
     * Built during field initialization on the main thread, so messages are handled there. The
     * bundle data is read before the switch.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            byte[] data = bundle.getByteArray("data");
            switch (msg.what) {
                case 819:
                    if (!waitingForResponse)
                        return;

                    waitingForResponse = false;
                    cancelTimeout();

                    // The first four bytes of the reply hold the result as a little-endian int; 0
                    // means success.
                    byte[] tmp = new byte[4];
                    System.arraycopy(data, 0, tmp, 0, 4);
                    int result = Packet.byteArrayToInt_Little(tmp);
                    DebugLog.debug("SPasswordActivity", "==== IOTYPE_USER_IPCAM_SETPASSWORD_RESP ==== result =" + result);
                    if (result == 0) {
                        // Unregisters at once so no further camera replies reach this screen while
                        // the success dialog is open.
                        camera.unregisterIOTCListener(SecurityPasswordActivity.this);
                        DeviceDatabase db = new DeviceDatabase(SecurityPasswordActivity.this);
                        // The stored password for this uid is updated before the dialog appears,
                        // whether or not the user later presses OK.
                        db.updatePassword(deviceInfo.uid, newPassword);
                        loadingLayout.setVisibility(View.GONE);
                        final MessageDialog dialog = new MessageDialog(SecurityPasswordActivity.this,
                                getString(R.string.txt_Change_Password_Success), getString(R.string.ok), false);
                        dialog.show();
                        Button btnOK = dialog.findViewById(R.id.btn_dialog_ok);
                        // OK returns RESULT_OK with the new password under "new" and closes the
                        // screen.
                        btnOK.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                Intent intent = new Intent();
                                intent.putExtra("new", newPassword);
                                setResult(RESULT_OK, intent);
                                finish();
                            }
                        });
                    } else {
                        loadingLayout.setVisibility(View.GONE);
                        Toast.makeText(SecurityPasswordActivity.this,
                                getText(R.string.tips_edit_camera_fail).toString(),
                                Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    };

    /**
     * Checks run in order: empty fields, old password against the stored one, confirmation match,
     * new differing from old, then length and make-up. New and confirmation must match exactly;
     * the other comparisons ignore case, so "Secret12" and "secret12" count as the same there.
     */
    private void submitPasswordChange() {
        oldPassword = oldPasswordInput.getText().toString();
        newPassword = newPasswordInput.getText().toString();
        confirmPassword = confirmPasswordInput.getText().toString();
        DebugLog.debug("SPasswordActivity", "==== oldPwd length =" + oldPassword.length() + "==== newPwd length =" + newPassword.length() + "==== confirmPwd length =" + confirmPassword.length());
        // Each failing check shows its own message, cancels the timeout armed by the click and
        // hides the overlay before returning, so the screen is ready for another try.
        if (oldPassword.length() == 0 || newPassword.length() == 0 || confirmPassword.length() == 0) {
            showMessageDialog(getString(R.string.tips_all_field_can_not_empty), getString(R.string.ok));
            cancelTimeout();
            loadingLayout.setVisibility(View.GONE);
            return;
        }

        // Skipped when no device record matched; in that case any old password passes this check.
        if (deviceInfo != null && !oldPassword.equalsIgnoreCase(deviceInfo.viewPassword)) {
            showMessageDialog(getString(R.string.tips_old_password_is_wrong), getString(R.string.ok));
            cancelTimeout();
            loadingLayout.setVisibility(View.GONE);
            return;
        }

        if (!newPassword.equals(confirmPassword)) {
            showMessageDialog(getString(R.string.tips_new_passwords_do_not_match), getString(R.string.ok));
            cancelTimeout();
            loadingLayout.setVisibility(View.GONE);
            return;
        }

        if (oldPassword.equalsIgnoreCase(newPassword)) {
            showMessageDialog(getString(R.string.tips_old_password_is_sametonewpwd), getString(R.string.ok));
            cancelTimeout();
            loadingLayout.setVisibility(View.GONE);
            return;
        }

        //如果新密码的长度小于8，密码的长度大于20或者是没有用数字字母或者是特殊字符的组合，则显示密码无效
        if (newPassword.length() < 8 || newPassword.length() > 20 ||
                !(AppUtils.isAlphanumericMixed(newPassword) || AppUtils.containsSpecialChar(newPassword))) {
            // An invalid new password shows the txt_Change_Password text. For example, "abc123"
            // fails here because its 6 characters are under the minimum of 8.
            showMessageDialog(getString(R.string.txt_Change_Password), getString(R.string.ok));
            cancelTimeout();
            loadingLayout.setVisibility(View.GONE);
            return;
        }

        // Without a camera or device record nothing is sent, and the overlay stays until
        // timeoutTask hides it after 20 s.
        if (camera == null || deviceInfo == null) {
            return;
        }
        // Marks a request as outstanding so handler accepts the matching 819 reply.
        waitingForResponse = true;
        camera.changePassword(oldPassword, newPassword);
        DebugLog.debug("SPasswordActivity", "==== IOTYPE_USER_IPCAM_SETPASSWORD_REQ  ==== send");
    }

    /**
     * Removing a runnable that is not queued has no effect, so this can run whether or not a
     * timeout is pending.
     */
    private void cancelTimeout() {
        if (timeoutTask != null)
            handler.removeCallbacks(timeoutTask);
    }

    private void showMessageDialog(String message, String pBtn) {
        MessageDialog dialog = new MessageDialog(this, message, pBtn);
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayOptions(actionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.titlebar);
        TextView titleText = (TextView) findViewById(R.id.bar_text);
        titleText.setText(getText(R.string.txtSecuritySetting));
        setContentView(R.layout.security_pwd);


        loadingLayout = findViewById(R.id.layout_loading);
        loadingLayout.setVisibility(View.GONE);
        oldPasswordInput = findViewById(R.id.edtOldPwd);
        newPasswordInput = findViewById(R.id.edtNewPwd);
        confirmPasswordInput = findViewById(R.id.edtConfirmPwd);
        changeButton = findViewById(R.id.btn_change);
        changeButton.setOnClickListener(submitListener);

        String uuid = getIntent().getStringExtra("dev_uuid");
        String uid = getIntent().getStringExtra("dev_uid");

        // 1 在 CameraList 列表中 找到 与 uuid 和 uid 值 都匹配的 camera
        Iterator<CameraDevice> cameraList = InitCamActivity.cameraList.iterator();
        // The first camera whose uuid and uid both match, ignoring case, becomes the camera and
        // gets this activity as its listener. With no match, camera stays null and submits send
        // nothing.
        while (cameraList.hasNext()) {
            CameraDevice cam = cameraList.next();
            if (uuid.equalsIgnoreCase(cam.getUuid()) &&
                    uid.equalsIgnoreCase(cam.getUid())) {
                camera = cam;
                camera.registerIOTCListener(this);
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

    }

    @Override
    protected void onDestroy() {
        // Clears the flag and the timeout so nothing reacts after the activity ends, then
        // unregisters the listener.
        waitingForResponse = false;
        cancelTimeout();
        if (camera != null) {
            DebugLog.trace("SPasswordActivity", " ==== onDestroy ====");
            camera.unregisterIOTCListener(this);
        }
        super.onDestroy();
    }

    @Override
    public void receiveIOCtrlData(Camera camera, int sessionChannel, int avIOCtrlMsgType, byte[] data) {
        // Only replies from this screen's camera are forwarded: the type becomes msg.what and the
        // payload travels in the bundle, so handler processes it on the main thread.
        if (this.camera == camera) {
            Bundle bundle = new Bundle();
            bundle.putInt("sessionChannel", sessionChannel);
            bundle.putByteArray("data", data);
            Message msg = handler.obtainMessage();
            msg.what = avIOCtrlMsgType;
            msg.setData(bundle);
            handler.sendMessage(msg);
        }
    }

    /**
     * This and the remaining callbacks are required by the listener interface and do nothing here.
     */
    @Override
    public void receiveSessionInfo(Camera camera, int resultCode) {
    }

    @Override
    public void receiveChannelInfo(Camera camera, int sessionChannel, int resultCode) {
    }

    @Override
    public void receiveFrameInfo(Camera camera, int sessionChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {
    }

    @Override
    public void receiveFrameDataForMediaCodec(Camera camera, int avChannel, byte[] buf, int length, int frameNumber, byte[] frameInfo, boolean isIFrame, int codecId) {

    }

    @Override
    public void receiveFrameData(Camera camera, int sessionChannel, int width, int height, boolean isIFrame) {

    }

    @Override
    public void receiveJsonIOCtrlData(Camera camera, int channelId, String request, String[] response, int timeoutSec, int result) {
    }

    @Override
    public void retStartChannel(Camera camera, int sessionChannel, int result) {
    }

    @Override
    public void retStartListen(Camera camera, int sessionChannel, Boolean isDecoding) {
    }

    @Override
    public void debugSessionInfo(Camera camera, int sid) {
    }

    @Override
    public void debugChannelInfo(Camera camera, int sessionChannel, int avIndex) {
    }

    @Override
    public void debugIOCtrlData(Camera camera, int sessionChannel, int avIOCtrlMsgType, int result, byte[] data) {
    }
}
