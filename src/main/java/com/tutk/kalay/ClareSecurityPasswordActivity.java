/*
 * Lets the user change the password of one camera. onCreate finds the camera and its stored
 * DeviceInfo in the InitCamActivity lists, using the "dev_uuid" and "dev_uid" extras, and
 * registers for IOTC callbacks. Pressing the change button shows a loading overlay, arms a
 * 20-second timeout and runs changePassword. That method validates the three fields and, if every
 * check passes, sends the request and sets waitingForResponse. The camera's reply arrives in
 * receiveIOCtrlData and is passed to the Handler; a zero result saves the new password in
 * DeviceDatabase and returns it to the caller with RESULT_OK.
 */
package com.tutk.kalay;

import android.annotation.SuppressLint;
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

public class ClareSecurityPasswordActivity extends Activity implements IRegisterIOTCListener {
    private String TAG = "SPasswordActivity";

    private CameraDevice camera;
    private DeviceInfo deviceInfo;
    private RelativeLayout loadingLayout;
    private EditText oldPasswordField;
    private EditText newPasswordField;
    private EditText confirmPasswordField;
    private Button changeButton;

    /**
     * Gate for the set-password reply. It is cleared on each click, on timeout, on destroy and
     * when a reply is handled, and set true just before a request goes out, so a reply arriving
     * after the timeout is ignored.
     */
    private boolean waitingForResponse = false;
    /**
     * Text read from the fields on the last click. The reply handler reads newPassword again to
     * save and return it, so it holds the value that was sent.
     */
    private String oldPassword = "", newPassword = "", confirmPassword = "";
    /**
     * Runs 20 s after a click unless a reply or a failed check removes it first. Clearing the flag
     * here makes the handler drop a late reply.
     */
    private Runnable timeoutRunnable = new Runnable() {
        public void run() {
            waitingForResponse = false;
            loadingLayout.setVisibility(View.GONE);
            showDialog(getString(R.string.txtTimeout), getString(R.string.ok));
        }
    };

    private View.OnClickListener changeClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            InputMethodManager imm;
            imm = (InputMethodManager) ClareSecurityPasswordActivity.this.getSystemService(INPUT_METHOD_SERVICE);
            // Each field's window token is passed so the keyboard closes whichever field had
            // focus.
            imm.hideSoftInputFromWindow(oldPasswordField.getWindowToken(), 0);
            imm.hideSoftInputFromWindow(newPasswordField.getWindowToken(), 0);
            imm.hideSoftInputFromWindow(confirmPasswordField.getWindowToken(), 0);

            loadingLayout.setVisibility(View.VISIBLE);
            // Removing any pending timeout before posting keeps a single 20-second timer, measured
            // from the latest click.
            cancelTimeout();
            handler.postDelayed(timeoutRunnable, 20000);
            // The handler acts on a set-password reply only while this is true. It is set again
            // only once a request is sent.
            waitingForResponse = false;
            // Each failed check inside changePassword cancels the timeout and hides the overlay
            // itself.
            changePassword();
        }
    };

    /**
     * Checks run in this order: every field filled, old password matches the stored one, new
     * matches confirmation, new differs from old, then length and character rules. New and
     * confirmation must match exactly; the other comparisons ignore case. The request is sent only
     * after every check passes.
     */
    private void changePassword() {
        oldPassword = oldPasswordField.getText().toString();
        newPassword = newPasswordField.getText().toString();
        confirmPassword = confirmPasswordField.getText().toString();
        DebugLog.info(TAG, "==== oldPwd length =" + oldPassword.length() + "==== newPwd length =" + newPassword.length() + "==== confirmPwd length =" + confirmPassword.length());

        if (oldPassword.length() == 0 || newPassword.length() == 0 || confirmPassword.length() == 0) {
            showDialog(getString(R.string.tips_all_field_can_not_empty), getString(R.string.ok));
            cancelTimeout();
            loadingLayout.setVisibility(View.GONE);
            return;
        }

        // The comparison ignores case, so a stored "Admin123" accepts "admin123". When no
        // DeviceInfo was found, this check is skipped.
        if (deviceInfo != null && !oldPassword.equalsIgnoreCase(deviceInfo.viewPassword)) {
            showDialog(getString(R.string.tips_old_password_is_wrong), getString(R.string.ok));
            cancelTimeout();
            loadingLayout.setVisibility(View.GONE);
            return;
        }

        if (!newPassword.equals(confirmPassword)) {
            showDialog(getString(R.string.tips_new_passwords_do_not_match), getString(R.string.ok));
            cancelTimeout();
            loadingLayout.setVisibility(View.GONE);
            return;
        }

        if (oldPassword.equalsIgnoreCase(newPassword)) {
            showDialog(getString(R.string.tips_old_password_is_sametonewpwd), getString(R.string.ok));
            cancelTimeout();
            loadingLayout.setVisibility(View.GONE);
            return;
        }

        // Length must be 8 to 20 inclusive, and at least one AppUtils check must accept the text.
        // A 7- or 21-character password fails whatever it contains.
        if (newPassword.length() < 8 || newPassword.length() > 20 ||
                !((AppUtils.isAlphanumericMixed(newPassword) || AppUtils.containsSpecialChar(newPassword)))) {
            showDialog(getString(R.string.txt_Change_Password), getString(R.string.ok));
            cancelTimeout();
            loadingLayout.setVisibility(View.GONE);
            return;
        }

        // When the camera or DeviceInfo is null, nothing is sent and the flag stays false. The
        // overlay then stays until the 20-second timeout shows its dialog.
        if (camera != null && deviceInfo != null) {
            waitingForResponse = true;
            camera.changePassword(oldPassword, newPassword);
            DebugLog.info(TAG, "==== IOTYPE_USER_IPCAM_SETPASSWORD_REQ  ==== send");
        }
    }

    private void cancelTimeout() {
        if (timeoutRunnable != null)
            handler.removeCallbacks(timeoutRunnable);
    }

    /**
     * The frame, session, channel, JSON and debug callbacks are all empty; receiveIOCtrlData is
     * the only callback this screen acts on.
     */
    @Override
    public void receiveFrameData(Camera camera, int avChannel, int width, int height, boolean isIFrame) {

    }

    @Override
    public void receiveFrameDataForMediaCodec(Camera camera, int avChannel, byte[] buf, int length, int frameNo,
            byte[] frameInfo, boolean isIframe, int codecId) {

    }

    /**
     * Created with the no-argument constructor while the activity is built, so it runs on the
     * thread that created the activity, where the views and dialogs below are touched.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            // The payload was put under "data" by receiveIOCtrlData. Message types other than the
            // set-password reply fall through the switch untouched.
            byte[] data = bundle.getByteArray("data");

            switch (msg.what) {

                case 819: // IOTYPE_USER_IPCAM_SETPASSWORD_RESP
                    // Drops the reply when no request is pending, for example after the timeout
                    // has fired.
                    if (!waitingForResponse)
                        break;
                    waitingForResponse = false;
                    cancelTimeout();
                    byte[] nResult = new byte[4];
                    // The result is the first four payload bytes read little-endian, so the
                    // payload needs at least four bytes. For example, 00 00 00 00 gives 0
                    // (success) and 01 00 00 00 gives 1 (failure).
                    System.arraycopy(data, 0, nResult, 0, 4);
                    int result = Packet.byteArrayToInt_Little(nResult);
                    DebugLog.info(TAG, "==== IOTYPE_USER_IPCAM_SETPASSWORD_RESP ==== result =" + result);

                    if (result == 0) {
                        // On success the listener is removed so no further camera replies reach
                        // this screen. The stored password for the device's uid is then replaced
                        // with the new one.
                        camera.unregisterIOTCListener(ClareSecurityPasswordActivity.this);
                        DeviceDatabase deviceDB = new DeviceDatabase(ClareSecurityPasswordActivity.this);
                        deviceDB.updatePassword(deviceInfo.uid, newPassword);
                        loadingLayout.setVisibility(View.GONE);
                        final MessageDialog dialog = new MessageDialog(ClareSecurityPasswordActivity.this, getString(R.string.txt_Change_Password_Success), getString(R.string.ok), false);
                        dialog.show();

                        // The dialog's OK button gets this listener, so closing it returns the new
                        // password under the "new" extra with RESULT_OK and finishes the screen.
                        Button okButton = (Button) dialog.findViewById(R.id.btn_dialog_ok);
                        okButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                Intent result = new Intent();
                                result.putExtra("new", newPassword);
                                setResult(RESULT_OK, result);
                                finish();
                            }
                        });
                    } else {
                        // On a nonzero result the screen stays open with the listener still
                        // registered, so the user can try again.
                        loadingLayout.setVisibility(View.GONE);
                        Toast.makeText(ClareSecurityPasswordActivity.this, getText(R.string.tips_edit_camera_fail).toString(), Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    };

    @Override
    public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm,
            int frameCount, int incompleteFrameCount) {

    }

    @Override
    public void receiveSessionInfo(Camera camera, int resultCode) {

    }

    @Override
    public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {

    }

    @Override
    public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
        // This is a reference comparison, so callbacks from any other camera object are ignored.
        // The message type becomes msg.what and the payload goes in the bundle, which moves the
        // work onto the handler's thread.
        if (this.camera == camera) {
            Bundle bundle = new Bundle();
            bundle.putInt("sessionChannel", avChannel);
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
    public void retStartListen(Camera camera, int avChannel, Boolean isDecoding) {

    }

    @Override
    public void retStartChannel(Camera camera, int avChannel, int result) {

    }

    @Override
    public void debugIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, int result, byte[] data) {

    }

    @Override
    public void debugSessionInfo(Camera camera, int sid) {

    }

    @Override
    public void debugChannelInfo(Camera camera, int avChannel, int avIndex) {

    }

    private void showDialog(String msg, String buttonStr){
        // Shows a message with one button; this is used for every validation failure and for the
        // timeout.
        MessageDialog messageDialog = new MessageDialog(ClareSecurityPasswordActivity.this,msg,buttonStr);
        messageDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.titlebar);
        TextView titleBar = (TextView) findViewById(R.id.bar_text);
        titleBar.setText(getText(R.string.txtSecuritySetting));

        setContentView(R.layout.security_pwd);

        loadingLayout = (RelativeLayout) findViewById(R.id.layout_loading);
        // The overlay stays hidden until a change is attempted.
        loadingLayout.setVisibility(View.GONE);

        oldPasswordField = (EditText) findViewById(R.id.edtOldPwd);
        newPasswordField = (EditText) findViewById(R.id.edtNewPwd);
        confirmPasswordField = (EditText) findViewById(R.id.edtConfirmPwd);
        changeButton = (Button) findViewById(R.id.btn_change);
        changeButton.setOnClickListener(changeClickListener);

        // Both extras must be present, because the loops below call equalsIgnoreCase on them.
        String uuid = getIntent().getStringExtra("dev_uuid");
        String uid = getIntent().getStringExtra("dev_uid");

        // Takes the first camera whose uuid and uid both match, ignoring case. The listener
        // registered here is removed in onDestroy, or earlier after a successful change.
        for (CameraDevice cameraDevice : InitCamActivity.cameraList) {
            if (uuid.equalsIgnoreCase(cameraDevice.getUuid()) && uid.equalsIgnoreCase(cameraDevice.getUid())) {
                camera = cameraDevice;
                camera.registerIOTCListener(this);
                break;
            }
        }

        // If no stored device matches, deviceInfo stays null. The old-password check is then
        // skipped and no request is sent.
        for (DeviceInfo device : InitCamActivity.deviceInfos) {
            if (uuid.equalsIgnoreCase(device.uuid) && uid.equalsIgnoreCase(device.uid)) {
                deviceInfo = device;
                break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Clearing the flag and the timeout first stops a pending timeout from showing a dialog
        // after the screen is gone.
        waitingForResponse = false;
        cancelTimeout();

        if(camera != null) {
            DebugLog.debug(TAG, " ==== onDestroy ====");
            camera.unregisterIOTCListener(this);
        }

        super.onDestroy();
    }
}
