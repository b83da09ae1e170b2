/*
 * Shows one device's monitored channels as swipeable pages of live-view grids, manages that
 * device's connection, and walks the user through password fixes. Camera callbacks arrive on
 * iotcHandler, which wraps each one in a Message for mHandler; messageCallback then switches on
 * msg.what, which carries either a connection result code or an IO-control type. The channel set
 * lives in the device's "channel" table. loadChannelList copies it into the static monitorChannels
 * and into the device's entry in InitCamActivity.dvrChannelGroups, and refreshChannelViews splits
 * monitorChannels into MultiViewFragment pages that ChannelPagerAdapter serves. initFromBundle
 * runs from onCreate and onNewIntent, and it must find the device and camera and call
 * setupPortraitView before refreshChannelViews, which needs the pager views.
 */
package com.tutk.kalay;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.melvirex.PushManager;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.Packet;
import com.tutk.IOTC.camera.InterfaceCtrl;
import com.tutk.kalay.camera.CameraDevice;
import com.tutk.kalay.util.AnimationHelper;
import com.tutk.kalay.util.WeakHandler;
import com.tutk.kalay.view.ConfirmDialog;
import com.tutk.kalay.view.MessageDialog;
import com.tutk.utils.LogUtils;

import java.util.ArrayList;

import me.relex.circleindicator.CircleIndicator;

/**
 * Acts as the click listener for the title-bar and grid buttons, as the confirm-dialog listener,
 * and as the listener handed to the last-built channel page. Most of its state is per instance,
 * but monitorChannels and channelReconnecting are static and outlive the screen.
 */
public class ChannelViewActivity extends FragmentActivity implements View.OnClickListener, ConfirmDialog.ConfirmDialogListener, MultiViewFragment.BusyListener {

    /**
     * saveViewMode stores the ordinal of one of these values, and initFromBundle turns the stored
     * int back with values()[...]. The view2 to view9 buttons save 0 to 3, so the buttons never
     * select VIEW_16, and a stored value above 4 would throw on that lookup.
     */
    public enum ViewMode {
        VIEW_2, VIEW_4, VIEW_6, VIEW_9, VIEW_16
    }

    /**
     * The channels picked for monitoring, each with a monitor index that decides its page and
     * slot. loadChannelList rebuilds it from the database, the supported-streams response may
     * rewrite it, and refreshChannelViews reads it. Any other class that reads the static field
     * sees the same list.
     */
    public static ArrayList<ChannelInfo> monitorChannels = new ArrayList<ChannelInfo>();
    /**
     * Set to true by message 101 before a reconnect starts. Nothing in this class sets it back to
     * false, so later sub-channel timeouts in this process trigger no further reconnects from
     * here.
     */
    public static boolean channelReconnecting = false;   // 下面的子通道是否在重新连接

    /**
     * The uuid and uid both have to match an entry of InitCamActivity.deviceInfos and of
     * InitCamActivity.cameraList. devUid also keys the channel rows, the preference entries and
     * the saved view mode.
     */
    String devUuid = null;
    String devUid = null;
    String devNickname = null;
    /**
     * The "viewmode" preferences file, with one int per device uid holding the ViewMode ordinal.
     */
    private SharedPreferences viewModePrefs;


    /**
     * The shared CameraDevice taken from InitCamActivity.cameraList. This screen only registers
     * and unregisters its listener on it and sends connect, start and stop commands through it.
     */
    private CameraDevice mCamera = null;
    /**
     * The entry of InitCamActivity.deviceInfos for this device. Renames and password changes are
     * written into it directly, and then stored through DeviceDatabase.
     */
    private DeviceInfo mDevice = null;

    /**
     * Loaded from the preference keyed by mPasswordCheckKey. It is set to true, and persisted,
     * when the change-password dialog opens and when cancel() is called.
     */
    private boolean mNotCheckPassword = false;

    /**
     * Public and read by setViewModeButtons and refreshChannelViews. Its starting value is
     * replaced by the saved mode in initFromBundle.
     */
    public ViewMode mViewMode = ViewMode.VIEW_4;

    // 检测密码标识
    private String mPasswordCheckKey;

    /**
     * True when the launching extras carry live == 1. While it is true, connectRunnable does
     * nothing, so a push-launched screen does not reconnect on that delayed run.
     */
    private boolean mIsPushing = false;
    private String mAuthKeyValue; // 认证密钥值
    /**
     * Loaded from the "<uid>_auth_key" preference. When true, connectDevice passes mAuthKeyValue
     * as an extra argument to TK_connect.
     */
    private boolean mAuthKeyEnabled;
    /**
     * Flipped by the edit-channel button. onClick resets it right away and opens the channel
     * picker, so it is only true for the span of one click.
     */
    private boolean mEditChannelMode;
    /**
     * Makes sure only the first supported-streams response gets through for this instance. Nothing
     * in this class resets it.
     */
    private boolean mGetSupportStreamResp = false;
    /**
     * Cleared when timeoutRunnable fires. Nothing in this class reads it.
     */
    private boolean mTimeoutPending;
    /**
     * Public adapter for the channel pager. It is created in setupPortraitView and refreshed by
     * refreshChannelViews.
     */
    public ChannelPagerAdapter pagerAdapter;
    /**
     * The page built last by refreshChannelViews. Only this page receives setState, setListener
     * and, in onDestroy, removeListener.
     */
    private MultiViewFragment channelFragment = null;
    private IntentFilter channelIntentFilter;
    private AnimationDrawable loadingAnimation;
    private TextView titleText;
    private ImageButton rightButton;
    private Button connStatusButton;
    private Button editChannelButton;
    private ImageButton view2Button = null;
    private ImageButton view4Button = null;
    private ImageButton view6Button = null;
    private ImageButton view9Button = null;
    private LinearLayout viewButtonLayout;
    private ViewPager viewPager;

    ImageButton retryButton;
    ImageButton errPwButton;
    private RelativeLayout loadingLayout;
    private RelativeLayout errorLayout;
    private RelativeLayout retryLayout;
    private ImageView loadingImage;

    private CircleIndicator pageIndicator;
    /**
     * Position of the page on screen, updated by onPageSelected. stopCurrentChannel, onResume and
     * refreshChannelViews bound-check it against channelFragments before use.
     */
    private int indexPage = 0;
    private boolean channelNamesApplied = false;
    private boolean channelsChanged = false;

    private Handler mHandler = null;
    /**
     * The pages backing ChannelPagerAdapter. refreshChannelViews empties it and rebuilds it.
     */
    private ArrayList<MultiViewFragment> channelFragments = new ArrayList<MultiViewFragment>();
    /**
     * Last connection state code taken from messages 1, 2 and 5. refreshChannelViews forwards it
     * to the newest page.
     */
    private int mConnectionState = 0;
    /**
     * Text last shown on connStatusButton. Each state case rewrites it before it updates the
     * button.
     */
    private String connStatusText = "";
    /**
     * mSavedPassword is the password before a change and is what the old-password field must
     * match. mNewSavedPassword holds the requested password until the device answers.
     * isModifyPassword tells message 819 that a change request is in flight.
     */
    private String mSavedPassword = "";
    private String mNewSavedPassword = "";
    private boolean isModifyPassword = false;

    /**
     * Registered in initFromBundle for "ChangeViewReceiver" only. On that action it reloads the
     * channel table and rebuilds the pages; any other action falls through unhandled.
     */
    private BroadcastReceiver changeViewReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // "pushReceiver" is checked first and skipped, but the filter does not register that
            // action.
            if (!action.equals("pushReceiver")) {
                if (action.equals("ChangeViewReceiver")) {
                    Log.i("ChannelViewActivity", "收到广播：" + action);
                    loadChannelList();
                    LogUtils.E("ChannelViewActivity", "[showChannelView 三]");
                    refreshChannelViews(true);
                }
            }
        }
    };

    /**
     * Title tap: opens a rename dialog for the device. It does nothing until mDevice is set.
     */
    private View.OnClickListener titleClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (mDevice == null) {
                return;
            }
            // The dialog uses the HoloAlertDialog theme and the modify_dev_name layout, and its
            // buttons are wired by hand instead of through AlertDialog buttons.
            final AlertDialog NicknameDialog = new AlertDialog.Builder(new ContextThemeWrapper(ChannelViewActivity.this, com.clarecontrols.clarevisionplustutk.R.style.HoloAlertDialog)).create();

            NicknameDialog.setIcon(android.R.drawable.ic_menu_more);

            LayoutInflater factory = NicknameDialog.getLayoutInflater();
            final View textEntryView = factory.inflate(com.clarecontrols.clarevisionplustutk.R.layout.modify_dev_name, null);

            NicknameDialog.setView(textEntryView);
            TextView txtTitleTip = (TextView) textEntryView.findViewById(com.clarecontrols.clarevisionplustutk.R.id.txt_titiletip);
            txtTitleTip.setText(getText(com.clarecontrols.clarevisionplustutk.R.string.txtName));
            final EditText edtInput = (EditText) textEntryView.findViewById(com.clarecontrols.clarevisionplustutk.R.id.edtText);
            Button btnOK = (Button) textEntryView.findViewById(com.clarecontrols.clarevisionplustutk.R.id.btnOK);
            Button btnCancel = (Button) textEntryView.findViewById(com.clarecontrols.clarevisionplustutk.R.id.btnCancel);
            btnOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String devNickName = edtInput.getText().toString();
                    // An empty name shows a message. The rename dialog is dismissed only when the
                    // input field did not already have focus, after focus is requested.
                    if (devNickName.length() == 0) {
                        showMessageDialog(getString(com.clarecontrols.clarevisionplustutk.R.string.tips_all_field_can_not_empty), getString(com.clarecontrols.clarevisionplustutk.R.string.ok));
                        if (!edtInput.isFocused()) {
                            edtInput.requestFocus();
                            NicknameDialog.dismiss();
                        }
                        return;
                    }
                    // The new name is compared, ignoring case, with every known device's nickname,
                    // this device included. Re-entering the current name in any casing is
                    // therefore reported as already taken and nothing is saved.
                    boolean isExist = false;
                    for (DeviceInfo dev : InitCamActivity.deviceInfos) {
                        if (devNickName.equalsIgnoreCase(dev.nickname)) {
                            isExist = true;
                            break;
                        }
                    }
                    if (isExist) {
                        Toast.makeText(ChannelViewActivity.this, getText(com.clarecontrols.clarevisionplustutk.R.string.txt_add_camera_name_already_exists), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Reached only when no device uses the name, so the name differs from the
                    // current one and the title, mDevice and the database row are all updated.
                    if (!devNickName.equalsIgnoreCase(mDevice.nickname)) {
                        titleText.setText(devNickName);
                        mDevice.nickname = devNickName;
                        DeviceDatabase deviceDatabase = new DeviceDatabase(ChannelViewActivity.this);
                        // The row is rewritten with the device's current fields, and the fourth
                        // and fifth values are passed as empty strings.
                        deviceDatabase.updateDevice(mDevice.dbId, mDevice.uid, mDevice.nickname, "", "", mDevice.viewAccount, mDevice.viewPassword, mDevice.eventNotification, mDevice.channel);
                        // Only devices with notificationMode 1 also have the new name sent through
                        // PushManager.
                        if (mDevice.notificationMode == 1) {
                            //命名
                            PushManager.updateDeviceName(mDevice.uid, mDevice.nickname);
                        }
                    }
                    NicknameDialog.dismiss();
                }
            });
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NicknameDialog.dismiss();
                }
            });
            NicknameDialog.show();
        }
    };


    // 连接
    private Runnable connectRunnable = new Runnable() {
        @Override
        public void run() {
            LogUtils.I("ChannelViewActivity", "mIsPushing = " + mIsPushing);
            // Posted 500 ms after start when the extras carry an event type. removeConnectRunnable
            // cancels it once channel 0 reports connected.
            if (!mIsPushing) {
                connectDevice();
            }
        }
    };
    /**
     * Extras from the intent that last started or reused this screen. handleEventToLive reads them
     * again after the first supported-streams response.
     */
    private Bundle extras = null;

    /**
     * Closes any open password dialog, then shows the reconnect prompt. The MessageDialog is built
     * once and reused, and each call replaces its callback, so only one retry is wired at a time.
     */
    private void showTimeoutDialog() {
        if (passwordDialog != null) {
            passwordDialog.dismiss();
        }
        if (timeoutDialog == null) {
            timeoutDialog = new MessageDialog(ChannelViewActivity.this, getString(com.clarecontrols.clarevisionplustutk.R.string.txtTimeout), getString(com.clarecontrols.clarevisionplustutk.R.string.add_device_reconnect));
        }
        timeoutDialog.setCallback(new MessageDialog.DialogCallback() {
            @Override
            public void onButtonClick() {
                timeoutDialog.dismiss();
                // The reconnect goes through retryConnect, which hides the retry layout and posts
                // connectDevice to mHandler.
                retryConnect();
            }
        });
        timeoutDialog.show();
    }

    /**
     * Every button first gets its normal background, then only the current mode's button gets the
     * highlighted one. VIEW_16 has no button, so in that mode none is highlighted.
     */
    private void setViewModeButtons() {
        view2Button.setBackgroundResource(com.clarecontrols.clarevisionplustutk.R.drawable.bg_btn_view2);
        view4Button.setBackgroundResource(com.clarecontrols.clarevisionplustutk.R.drawable.bg_btn_view4);
        view6Button.setBackgroundResource(com.clarecontrols.clarevisionplustutk.R.drawable.bg_btn_view6);
        view9Button.setBackgroundResource(com.clarecontrols.clarevisionplustutk.R.drawable.bg_btn_view9);
        switch (mViewMode) {
            case VIEW_2:
                view2Button.setBackgroundResource(com.clarecontrols.clarevisionplustutk.R.drawable.btn_dvr_screen2_h);
                break;
            case VIEW_4:
                view4Button.setBackgroundResource(com.clarecontrols.clarevisionplustutk.R.drawable.btn_dvr_screen4_h);
                break;
            case VIEW_6:
                view6Button.setBackgroundResource(com.clarecontrols.clarevisionplustutk.R.drawable.btn_dvr_screen6_h);
                break;
            case VIEW_9:
                view9Button.setBackgroundResource(com.clarecontrols.clarevisionplustutk.R.drawable.btn_dvr_screen9_h);
                break;
            case VIEW_16:
                break;

            default:
                break;
        }
    }

    /**
     * modifyPwdDialog is shared by the weak-password prompt, the wrong-password prompt from the
     * pages, and every showMessageDialog message. Each use dismisses whatever it held before.
     * timeoutDialog is reused, and errorPwDialog is rebuilt on each wrong-password message.
     */
    private MessageDialog modifyPwdDialog = null;
    private MessageDialog timeoutDialog = null;
    private MessageDialog errorPwDialog = null;

    /**
     * Handles every message on mHandler. msg.what is a session or channel result code, an
     * IO-control type, or 101 for a sub-channel timeout. avChannel, data and isChannelret come
     * from the Bundle that iotcHandler attached.
     */
    private WeakHandler.MessageCallback messageCallback = new WeakHandler.MessageCallback() {
        @Override
        public void onMessage(Message msg) {

            Bundle ext = msg.getData();
            int avChannel = ext.getInt("avChannel", 0);
            byte[] data = ext.getByteArray("data");
            // isChannelret is true only for channel-0 results from receiveChannelInfo. State codes
            // sent by receiveSessionInfo carry false.
            boolean isChannelret = ext.getBoolean("isChannelret", false);
            Log.i("ChannelViewActivity", "==== msg.what = " + msg.what);

            switch (msg.what) {
                // a sub channel timed out
                case 101:
                    // Only the first sub-channel timeout reconnects the whole device, because the
                    // static flag stays set after that.
                    if (!channelReconnecting) {
                        LogUtils.E("ChannelViewActivity", "\u5b50\u901a\u9053\u8fde\u7ebf\u8d85\u65f6\uff0c\u5173\u95ed\u4e3b\u901a\u9053\u91cd\u65b0\u8fde\u7ebf");
                        channelReconnecting = true;
                        connectDevice();
                    }
                    break;
                // set password response
                case 819:
                    // Any password-change reply cancels the 20 s timeout and hides the spinner,
                    // even when no change is pending.
                    removeTimeoutRunnable();
                    loadingLayout.setVisibility(View.GONE);
                    AnimationHelper.stopAnimation(loadingAnimation);
                    // Payloads that arrive while no change is in flight are ignored. The flag is
                    // cleared before parsing, so a later duplicate reply is ignored too.
                    if (isModifyPassword) {
                        isModifyPassword = false;
                        // The first four bytes of the payload become the result through
                        // Packet.byteArrayToInt_Little. Zero takes the success branch, and any
                        // other value takes the failure branch.
                        byte[] bytes = new byte[4];
                        System.arraycopy(data, 0, bytes, 0, 4);
                        int result = Packet.byteArrayToInt_Little(bytes);
                        Log.i("ChannelViewActivity", " IOTYPE_USER_IPCAM_SETPASSWORD_RESP = " + result);
                        if (result == 0) {
                            // On success the new password is stored in mDevice and in the database
                            // by uid. Channel 0 is then stopped and started again through
                            // TK_stopShow and TK_start.
                            mDevice.viewPassword = mNewSavedPassword;
                            DeviceDatabase deviceDatabase = new DeviceDatabase(ChannelViewActivity.this);
                            deviceDatabase.updatePassword(mDevice.uid, mNewSavedPassword);
                            mCamera.TK_stopShow(0);
                            String authTokenKey = mDevice.uid + "_auth_token";
                            Boolean isAuthToken = (Boolean) SharedPrefs.get(ChannelViewActivity.this, authTokenKey, false);
                            // The start mode is 1 when the "<uid>_auth_token" preference is true,
                            // and 0 otherwise. connectDevice uses the same rule.
                            int addMethod = isAuthToken ? 1 : 0;
                            LogUtils.E("ChannelViewActivity", "添加方式-5, isAuthToken = " + isAuthToken + ", key = " + authTokenKey);

                            mCamera.TK_start(0, addMethod);
                            showMessageDialog(getString(com.clarecontrols.clarevisionplustutk.R.string.txt_Change_Password_Success), getString(com.clarecontrols.clarevisionplustutk.R.string.ok));
                        } else {
                            // On failure the pending value goes back to the old password, and the
                            // saved password is left alone.
                            mNewSavedPassword = mSavedPassword;
                            showMessageDialog(getString(com.clarecontrols.clarevisionplustutk.R.string.tips_edit_camera_fail), getString(com.clarecontrols.clarevisionplustutk.R.string.ok));
                        }
                    }

                    break;
                // disconnected
                case 3: {
                    // Cases 3, 8, 6 and 4 share one outcome: spinner, error layout and settings
                    // button hidden, the reconnect prompt shown, and the status button set to the
                    // disconnected text and style.
                    LogUtils.E("ChannelViewActivity", "connect faile--Disconnected--avChannel:" + avChannel);
                    loadingLayout.setVisibility(View.GONE);
                    AnimationHelper.stopAnimation(loadingAnimation);
                    errorLayout.setVisibility(View.GONE);
                    rightButton.setVisibility(View.GONE);
                    showTimeoutDialog();
                    connStatusText = getText(com.clarecontrols.clarevisionplustutk.R.string.connstus_disconnect).toString();
                    if (connStatusButton != null) {
                        connStatusButton.setText(connStatusText);
                        connStatusButton.setBackgroundResource(com.clarecontrols.clarevisionplustutk.R.drawable.btn_corners_wrongpw);
                    }
                }
                break;

                // connect failed
                case 8: {
                    LogUtils.E("ChannelViewActivity", "connect faile--Connect Failed--avChannel:" + avChannel);
                    // Only this case sets connectFailed. Until case 2 clears it, later connecting
                    // messages (case 1) return early so the spinner does not come back.
                    // connectTimeoutRunnable also sends this code.
                    connectFailed = true;
                    loadingLayout.setVisibility(View.GONE);
                    AnimationHelper.stopAnimation(loadingAnimation);
                    errorLayout.setVisibility(View.GONE);
                    rightButton.setVisibility(View.GONE);
                    showTimeoutDialog();
                    connStatusText = getText(com.clarecontrols.clarevisionplustutk.R.string.connstus_disconnect).toString();
                    if (connStatusButton != null) {
                        connStatusButton.setText(connStatusText);
                        connStatusButton.setBackgroundResource(com.clarecontrols.clarevisionplustutk.R.drawable.btn_corners_wrongpw);
                    }
                }
                break;

                // timeout
                case 6: {
                    LogUtils.E("ChannelViewActivity", "connect faile--Timeout--avChannel:" + avChannel);
                    loadingLayout.setVisibility(View.GONE);
                    AnimationHelper.stopAnimation(loadingAnimation);
                    errorLayout.setVisibility(View.GONE);
                    rightButton.setVisibility(View.GONE);
                    showTimeoutDialog();
                    connStatusText = getText(com.clarecontrols.clarevisionplustutk.R.string.connstus_disconnect).toString();
                    if (connStatusButton != null) {
                        connStatusButton.setText(connStatusText);
                        connStatusButton.setBackgroundResource(com.clarecontrols.clarevisionplustutk.R.drawable.btn_corners_wrongpw);
                    }
                }
                break;

                // unknown device
                case 4: {
                    LogUtils.E("ChannelViewActivity", "connect faile--Unknow Device--avChannel:" + avChannel);
                    loadingLayout.setVisibility(View.GONE);
                    AnimationHelper.stopAnimation(loadingAnimation);
                    errorLayout.setVisibility(View.GONE);
                    rightButton.setVisibility(View.GONE);
                    showTimeoutDialog();
                    connStatusText = getText(com.clarecontrols.clarevisionplustutk.R.string.connstus_disconnect).toString();
                    if (connStatusButton != null) {
                        connStatusButton.setText(connStatusText);
                        connStatusButton.setBackgroundResource(com.clarecontrols.clarevisionplustutk.R.drawable.btn_corners_wrongpw);
                    }
                }
                break;

                // wrong password
                case 5: {
                    // The session is dropped before the prompt, so nothing keeps retrying with the
                    // wrong password. The prompt's button opens showPasswordDialog, which saves
                    // the new password and reconnects.
                    mConnectionState = 5;
                    mCamera.TK_disconnect();
                    loadingLayout.setVisibility(View.GONE);
                    AnimationHelper.stopAnimation(loadingAnimation);
                    retryLayout.setVisibility(View.GONE);
                    rightButton.setVisibility(View.GONE);
                    errorPwDialog = new MessageDialog(ChannelViewActivity.this, getString(com.clarecontrols.clarevisionplustutk.R.string.channel_pwd_error), getString(com.clarecontrols.clarevisionplustutk.R.string.ctxRetryPassword));
                    errorPwDialog.setCallback(new MessageDialog.DialogCallback() {
                        @Override
                        public void onButtonClick() {
                            if (errorPwDialog != null) {
                                errorPwDialog.dismiss();
                            }
                            showPasswordDialog();
                        }
                    });
                    errorPwDialog.show();
                    connStatusText = getText(com.clarecontrols.clarevisionplustutk.R.string.connstus_wrong_password).toString();
                    if (connStatusButton != null) {
                        connStatusButton.setText(connStatusText);
                        connStatusButton.setBackgroundResource(com.clarecontrols.clarevisionplustutk.R.drawable.btn_corners_wrongpw);
                    }
                }
                break;

                // channel names of the device
                case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_CHANNEL_NAME_RESP:
                    Log.i("ChannelViewActivity", "0x5b======thisChannelName============ChannelView");

                    // channelNamesApplied is set before the payload is checked and is not cleared
                    // anywhere in this class. Only the first channel-name response this instance
                    // sees is applied, even when it carries no records.
                    if (!channelNamesApplied) {
                        channelNamesApplied = true;
                        // Each record is 28 bytes after a 4-byte header. For a 60-byte payload,
                        // (60 - 4) / 28 = 2 records. A payload of 31 bytes, or one shorter than 4,
                        // gives 0 by integer division, so the handler returns.
                        int channelCount = (data.length - 4) / 28;
                        if (channelCount <= 0) {
                            return;
                        }
                        DeviceDatabase deviceDB = new DeviceDatabase(ChannelViewActivity.this);
                        SQLiteDatabase db = deviceDB.getDatabase();
                        // Only this device's rows are read. Each row is matched against the
                        // records, and only the name is rewritten; the monitor value is kept.
                        Cursor cursor = db.query("channel", new String[]{"_id", "dev_uid", "channel_name", "channel_index", "channel_monitor"}, "dev_uid = ?", new String[]{devUid}, null, null, null);
                        while (cursor.moveToNext()) {
                            long id = cursor.getLong(0);
                            String dev_uid = cursor.getString(1);
                            String channel_name = cursor.getString(2);
                            int channel_index = cursor.getInt(3);
                            int channel_monitor = cursor.getInt(4);
                            for (int j = 0; j < channelCount; j++) {
                                // Record j keeps its channel index byte at 4 + 28j and its 24-byte
                                // name at 8 + 28j, so bytes 5 to 7 of each record are skipped. For
                                // j = 1 the index sits at byte 32 and the name covers bytes 36 to
                                // 59.
                                int offsetWrite = j * 28;
                                byte _channelIndex = data[offsetWrite + 4];
                                byte[] _thisChannelName = new byte[24];
                                System.arraycopy(data, offsetWrite + 8, _thisChannelName, 0, 24);
                                if (channel_index == _channelIndex) {
                                    // The name is decoded with the platform default charset.
                                    // trim() strips leading and trailing characters up to a space,
                                    // which includes zero padding bytes.
                                    String thisChannelName = new String(_thisChannelName).trim();
                                    deviceDB.updateChannelName(mCamera.getUid(), _channelIndex, channel_monitor, thisChannelName);
                                    Log.i("ChannelViewActivity", "thisChannelName = " + thisChannelName + ", channelIndex = " + _channelIndex + ", channelMonitor = " + channel_monitor);
                                    break;
                                }
                            }
                        }
                        cursor.close();
                        db.close();
                        // After the renames, the list is reloaded from the database and the pages
                        // are rebuilt, so the grids show the new names.
                        loadChannelList();
                        LogUtils.E("ChannelViewActivity", "[showChannelView 六]");
                        refreshChannelViews(true);
                    }

                    break;

                // supported streams response
                case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETSUPPORTSTREAM_RESP:
                    Log.i("ChannelViewActivity", "======IOTYPE_USER_IPCAM_GETSUPPORTSTREAM_RESP============getSupportStreamResp = " + mGetSupportStreamResp);
                    // The spinner is hidden on every supported-streams response, even on repeats
                    // that the flag below lets through without handling.
                    loadingLayout.setVisibility(View.GONE);
                    AnimationHelper.stopAnimation(loadingAnimation);

                    if (!mGetSupportStreamResp) {
                        mGetSupportStreamResp = true;
                        channelsChanged = false;
                        ArrayList<ChannelInfo> channelArrayList = null;
                        // This device's entry of the DVR list is compared. Without one,
                        // channelArrayList stays null and channelsChanged stays false, so the rewrite
                        // below is skipped and never reads the null list.
                        for (ChannelGroup group : InitCamActivity.dvrChannelGroups) {
                            if (group.name.equals(devUid)) {
                                channelArrayList = group.channels;
                            }
                        }
                        if (channelArrayList != null) {
                            // channelsChanged turns true when the cached list and monitorChannels
                            // differ in size or in the channel index at any position. Every cached
                            // channel whose index appears in monitorChannels is marked monitored.
                            for (int i = 0; i < channelArrayList.size(); i++) {
                                // Example: if the cached list holds channels [1, 2, 3] and
                                // monitorChannels holds [1, 3], the sizes differ and
                                // channelsChanged becomes true. Channels 1 and 3 are also marked
                                // selected.
                                if (channelArrayList.size() == monitorChannels.size()
                                        && !channelsChanged) {

                                    if (channelArrayList.get(i).channel != monitorChannels.get(i).channel) {
                                        channelsChanged = true;
                                    }

                                } else {
                                    channelsChanged = true;
                                }


                                // A cached channel is marked selected if any monitored channel
                                // shares its index. A flag that is already set is never cleared
                                // here.
                                for (int j = 0; j < monitorChannels.size(); j++) {
                                    if (channelArrayList.get(i).channel == monitorChannels.get(j).channel) {
                                        channelArrayList.get(i).selected = true;
                                        break;
                                    }
                                }

                            }
                        }
                        // When anything differs, this device's rows are deleted and rewritten in
                        // cached-list order. Selected channels get monitor indexes 0, 1, 2 and so
                        // on in that order, and the rest get -1. With the example above, 1 gets 0,
                        // 2 gets -1 and 3 gets 1.
                        if (channelsChanged) {
                            DeviceDatabase deviceDatabase = new DeviceDatabase(ChannelViewActivity.this);
                            deviceDatabase.deleteChannels(devUid);
                            // monitorChannels is rebuilt alongside the rows, so the pages built
                            // next match the database without reloading it.
                            monitorChannels.clear();
                            int monitor = 0;
                            for (ChannelInfo info : channelArrayList) {


                                if (info.selected) {
                                    deviceDatabase.addChannel(info.getDevUid(), info.getName(), info.getChannel(), monitor);
                                    info.setMonitorIndex(monitor);
                                    monitorChannels.add(info);
                                    monitor++;
                                } else {
                                    deviceDatabase.addChannel(info.getDevUid(), info.getName(), info.getChannel(), -1);

                                }
                            }
                        }
                        LogUtils.E("ChannelViewActivity", "[showChannelView 五]");
                        // The pages are rebuilt on every first response, changed or not.
                        // handleEventToLive then opens the live view if the launch asked for it.
                        refreshChannelViews(true);
                        handleEventToLive(extras);
                    }
                    break;

                // connecting
                case 1: {
                    // The state is recorded even when the rest is skipped, so pages built later
                    // still receive it.
                    mConnectionState = 1;
                    if (connectFailed) {
                        LogUtils.E("ChannelViewActivity", "--Connecting return--");
                        return;
                    }
                    Log.i("ChannelViewActivity", "==== CONNECTION_STATE_CONNECTING run ==== ");
                    // The spinner and connecting status are shown only while the session is not
                    // yet connected.
                    if (!mCamera.isSessionConnected()) {
                        errorLayout.setVisibility(View.GONE);
                        retryLayout.setVisibility(View.GONE);
                        loadingLayout.setVisibility(View.VISIBLE);
                        AnimationHelper.startAnimation(loadingAnimation);
                        connStatusText = getText(com.clarecontrols.clarevisionplustutk.R.string.connstus_connecting).toString();
                        if (connStatusButton != null) {
                            connStatusButton.setText(connStatusText);
                            connStatusButton.setBackgroundResource(com.clarecontrols.clarevisionplustutk.R.drawable.btn_corners_connecting);
                        }
                    }
                }
                break;

                // connected
                case 2: {
                    Log.i("ChannelViewActivity", "==== CONNECTION_STATE_CONNECTED run ==== isChannelret = " + isChannelret);
                    // A connected result clears the failure latch and cancels the 20 s connect
                    // timeout, whether it comes from the session or from channel 0.
                    mConnectionState = 2;
                    connectFailed = false;
                    removeConnectTimeout();
                    // Only the channel-0 result (isChannelret) cancels the delayed connect, shows
                    // the settings button and sends the stream and channel-info requests. Their
                    // replies drive the cases above.
                    if (isChannelret) {
                        removeConnectRunnable();
                        errorLayout.setVisibility(View.GONE);
                        retryLayout.setVisibility(View.GONE);
                        rightButton.setVisibility(View.VISIBLE);
                        connStatusText = getText(com.clarecontrols.clarevisionplustutk.R.string.connstus_connected).toString();
                        if (connStatusButton != null) {
                            connStatusButton.setText(connStatusText);
                            connStatusButton.setBackgroundResource(com.clarecontrols.clarevisionplustutk.R.drawable.btn_corners_online);
                        }
                        Log.i("ChannelViewActivity", "==== CONNECTION_STATE_CONNECTED run ====  TK_getSupportedStreams--328");

                        mCamera.requestSupportedStreams();
                        mCamera.requestChannelInfo(0);
                        // A stored password passes when it is 8 to 20 characters long and either
                        // AppUtils.isAlphanumericMixed or AppUtils.containsSpecialChar accepts it.
                        // Example: a 4-character password fails on length and takes the else
                        // branch.
                        if ((AppUtils.isAlphanumericMixed(mDevice.viewPassword) || AppUtils.containsSpecialChar(mDevice.viewPassword))
                                && mDevice.viewPassword.length() >= 8 && mDevice.viewPassword.length() <= 20) {
                            mPasswordCheckPending = false;
                        } else {
                            // mPasswordCheckPending keeps onResume from starting video. The
                            // current page is stopped after 1 s, and the prompt leads to
                            // showModifyPasswordDialog.
                            mPasswordCheckPending = true;
                            loadingLayout.setVisibility(View.GONE);
                            AnimationHelper.stopAnimation(loadingAnimation);
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    stopCurrentChannel();
                                }
                            }, 1000);

                            // The current password is kept as the value the old-password field
                            // must match.
                            mSavedPassword = mDevice.viewPassword;
                            if (modifyPwdDialog != null) {
                                modifyPwdDialog.dismiss();
                            }
                            modifyPwdDialog = new MessageDialog(ChannelViewActivity.this, getText(com.clarecontrols.clarevisionplustutk.R.string.txt_modify_camera_password).toString(), getText(com.clarecontrols.clarevisionplustutk.R.string.txt_modify_camera_password_ok).toString(), false);
                            modifyPwdDialog.setCallback(new MessageDialog.DialogCallback() {
                                @Override
                                public void onButtonClick() {
                                    if (modifyPwdDialog != null) {
                                        modifyPwdDialog.dismiss();
                                    }
                                    showModifyPasswordDialog();
                                }
                            });
                            modifyPwdDialog.show();
                        }
                    }
                }
                break;
            }
        }

    };

    /**
     * Callback from the confirm dialog. It opens the same forced password change as the
     * weak-password prompt.
     */
    @Override
    public void onConfirm() {
        showModifyPasswordDialog();
    }

    /**
     * The dialog can't be cancelled by touch or Back, and its Cancel button closes the whole
     * screen. The current page is stopped after 1.5 s. Checks run in this order: all fields
     * filled, old password equals the saved one, new equals confirm, new differs from old, then 8
     * to 20 characters and strong or complex. All comparisons except new against confirm ignore
     * case.
     */
    private void showModifyPasswordDialog() {
        // Any earlier password dialog is closed first, because passwordDialog holds only one
        // dialog at a time.
        if (passwordDialog != null) {
            passwordDialog.dismiss();
        }
        // The flag is saved under devUid, the same key initFromBundle reads mNotCheckPassword
        // from.
        mNotCheckPassword = true;
        SharedPrefs.put(ChannelViewActivity.this, mPasswordCheckKey, true);
        // Cleared so that a password reply arriving while the dialog is open is ignored by message
        // 819.
        isModifyPassword = false;
        //关闭显示
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopCurrentChannel();
            }
        }, 1500);
        passwordDialog = new AlertDialog.Builder(new ContextThemeWrapper(ChannelViewActivity.this, com.clarecontrols.clarevisionplustutk.R.style.HoloAlertDialog)).create();
        passwordDialog.setIcon(android.R.drawable.ic_menu_more);

        LayoutInflater inflater = passwordDialog.getLayoutInflater();
        final View textEntryView = inflater.inflate(com.clarecontrols.clarevisionplustutk.R.layout.modify_security_code, null);
        passwordDialog.setView(textEntryView);
        passwordDialog.setCanceledOnTouchOutside(false);
        passwordDialog.setCancelable(false);
        final EditText edtOldPassword = (EditText) textEntryView.findViewById(com.clarecontrols.clarevisionplustutk.R.id.edtOldPassword);
        final EditText edtNewPassword = (EditText) textEntryView.findViewById(com.clarecontrols.clarevisionplustutk.R.id.edtNewPassword);
        final EditText edtConfirmPassword = (EditText) textEntryView.findViewById(com.clarecontrols.clarevisionplustutk.R.id.edtConfirmPassword);
        Button btnOK = (Button) textEntryView.findViewById(com.clarecontrols.clarevisionplustutk.R.id.btnOK);
        Button btnCancel = (Button) textEntryView.findViewById(com.clarecontrols.clarevisionplustutk.R.id.btnCancel);

        btnOK.setText(getString(com.clarecontrols.clarevisionplustutk.R.string.ok));
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The 20 s timeout is armed before the checks. Each failed check below cancels it
                // and hides the spinner again, so only a request that is really sent keeps it
                // running.
                loadingLayout.setVisibility(View.VISIBLE);
                AnimationHelper.startAnimation(loadingAnimation);
                removeTimeoutRunnable();
                mHandler.postDelayed(timeoutRunnable, 20*1000);
                String oldPwd = edtOldPassword.getText().toString();
                String newPwd = edtNewPassword.getText().toString();
                String confirmPwd = edtConfirmPassword.getText().toString();
                DebugLog.log("ChannelViewActivity", "==== CheckPw easy password ====");

                // Check 1: none of the three fields may be empty.
                if (oldPwd.length() == 0 || newPwd.length() == 0 || confirmPwd.length() == 0) {
                    removeTimeoutRunnable();
                    loadingLayout.setVisibility(View.GONE);
                    AnimationHelper.stopAnimation(loadingAnimation);
                    showMessageDialog(getString(com.clarecontrols.clarevisionplustutk.R.string.tips_all_field_can_not_empty), getString(com.clarecontrols.clarevisionplustutk.R.string.ok));
                    return;
                }

                // Check 2: the old password must match the one captured when the prompt appeared,
                // ignoring case.
                if (!oldPwd.equalsIgnoreCase(mSavedPassword)) {
                    removeTimeoutRunnable();
                    loadingLayout.setVisibility(View.GONE);
                    AnimationHelper.stopAnimation(loadingAnimation);
                    showMessageDialog(getString(com.clarecontrols.clarevisionplustutk.R.string.tips_old_password_is_wrong), getString(com.clarecontrols.clarevisionplustutk.R.string.ok));
                    return;
                }

                // Check 3: new and confirm must match exactly, including case.
                if (!newPwd.equals(confirmPwd)) {
                    removeTimeoutRunnable();
                    loadingLayout.setVisibility(View.GONE);
                    AnimationHelper.stopAnimation(loadingAnimation);
                    showMessageDialog(getString(com.clarecontrols.clarevisionplustutk.R.string.tips_new_passwords_do_not_match), getString(com.clarecontrols.clarevisionplustutk.R.string.ok));
                    return;
                }

                // Check 4: confirm already equals new here, so this rejects a new password that
                // equals the old one, ignoring case.
                if (oldPwd.equalsIgnoreCase(confirmPwd)) {
                    removeTimeoutRunnable();
                    loadingLayout.setVisibility(View.GONE);
                    AnimationHelper.stopAnimation(loadingAnimation);
                    showMessageDialog(getString(com.clarecontrols.clarevisionplustutk.R.string.tips_old_password_is_sametonewpwd), getString(com.clarecontrols.clarevisionplustutk.R.string.ok));
                    return;
                }

                // Check 5: the same 8-to-20 and AppUtils rule used when deciding to prompt.
                // Example: a 21-character password fails here even if it mixes letters and digits.
                if (newPwd.length() < 8 || newPwd.length() > 20 || !(AppUtils.isAlphanumericMixed(newPwd) || AppUtils.containsSpecialChar(newPwd))) {
                    removeTimeoutRunnable();
                    loadingLayout.setVisibility(View.GONE);
                    AnimationHelper.stopAnimation(loadingAnimation);
                    showMessageDialog(getString(com.clarecontrols.clarevisionplustutk.R.string.txt_Change_Password), getString(com.clarecontrols.clarevisionplustutk.R.string.ok));
                    return;
                }

                // The request is sent and isModifyPassword is set. Message 819 then saves
                // mNewSavedPassword, or timeoutRunnable reports a timeout after 20 s.
                if (mCamera != null) {
                    mCamera.changePassword(oldPwd, newPwd);
                    mNewSavedPassword = newPwd;
                    isModifyPassword = true;
                    DebugLog.log("ChannelViewActivity", "==== IOTYPE_USER_IPCAM_SETPASSWORD_REQ ====");
                }
                // The dialog closes while the spinner keeps running until the reply or the timeout
                // arrives.
                passwordDialog.dismiss();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declining the change disconnects the camera and closes the whole screen.
                closeAndExit();
                passwordDialog.dismiss();
            }
        });
        passwordDialog.show();
    }

    /**
     * Asks for a new view password after a wrong-password report. The error layout is hidden
     * first, and touching outside does not close the dialog.
     */
    private void showPasswordDialog() {
        errorLayout.setVisibility(View.GONE);
        final AlertDialog PasswordDialog = new AlertDialog.Builder(new ContextThemeWrapper(ChannelViewActivity.this, com.clarecontrols.clarevisionplustutk.R.style.HoloAlertDialog)).create();

        PasswordDialog.setIcon(android.R.drawable.ic_menu_more);
        PasswordDialog.setCanceledOnTouchOutside(false);
        // The key listener returns false, so Back is left to the dialog's default handling.
        PasswordDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    event.getAction();
                }
                return false;
            }
        });
        LayoutInflater factory = PasswordDialog.getLayoutInflater();
        final View textEntryView = factory.inflate(com.clarecontrols.clarevisionplustutk.R.layout.modify_dev_password, null);

        PasswordDialog.setView(textEntryView);
        TextView txtTitleTip = (TextView) textEntryView.findViewById(com.clarecontrols.clarevisionplustutk.R.id.txt_titiletip);
        txtTitleTip.setText(getText(com.clarecontrols.clarevisionplustutk.R.string.txt_input_password));
        final EditText edtInput = (EditText) textEntryView.findViewById(com.clarecontrols.clarevisionplustutk.R.id.edtText);
        Button btnOK = (Button) textEntryView.findViewById(com.clarecontrols.clarevisionplustutk.R.id.btnOK);
        Button btnCancel = (Button) textEntryView.findViewById(com.clarecontrols.clarevisionplustutk.R.id.btnCancel);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String devPassword = edtInput.getText().toString();
                // An empty entry shows a message. The dialog closes only if the field was not
                // already focused.
                if (devPassword.length() == 0) {
                    showMessageDialog(getString(com.clarecontrols.clarevisionplustutk.R.string.tips_all_field_can_not_empty), getString(com.clarecontrols.clarevisionplustutk.R.string.ok));
                    if (!edtInput.isFocused()) {
                        edtInput.requestFocus();
                        PasswordDialog.dismiss();
                    }
                    return;
                }
                // The typed password is stored in mDevice and in the database row before
                // reconnecting, so connectDevice uses it.
                mDevice.viewPassword = devPassword;
                DeviceDatabase deviceDB = new DeviceDatabase(ChannelViewActivity.this);
                deviceDB.updateDevice(mDevice.dbId, mDevice.uid, mDevice.nickname, "", "", mDevice.viewAccount, mDevice.viewPassword, mDevice.eventNotification, mDevice.channel);
                connectDevice();
                PasswordDialog.dismiss();
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PasswordDialog.dismiss();
            }
        });
        PasswordDialog.show();
    }

    /**
     * Restarts the connection: drop the session, connect with or without the auth key, start
     * channel 0, then arm a 20 s timeout. If nothing cancels the timeout, it sends message 8 and
     * the failure path runs.
     */
    private void connectDevice() {
        Log.i("ChannelViewActivity", "Tutk_Text  connectDevice---");
        // Disconnecting first means a retry never stacks a second session on the same camera.
        mCamera.TK_disconnect();
        if (mAuthKeyEnabled) {
            mCamera.TK_connect(devUid, mDevice.viewAccount, mDevice.viewPassword, mAuthKeyValue);
        } else {
            mCamera.TK_connect(devUid, mDevice.viewAccount, mDevice.viewPassword);
        }
        // A true "<uid>_auth_token" preference gives start mode 1; otherwise the mode is 0.
        Boolean isAuthToken = (Boolean) SharedPrefs.get(ChannelViewActivity.this, devUid + "_auth_token", false);
        int addMethod = isAuthToken ? 1 : 0;
        mCamera.TK_start(0, addMethod);
        // Any pending timeout is removed before the new one is posted, so at most one 20 s
        // countdown runs.
        removeConnectTimeout();
        mHandler.postDelayed(connectTimeoutRunnable, 20*1000);
    }

    /**
     * Opens the live view for a single channel when the extras carry live == 1, which the
     * push-launch path sets.
     */
    private void handleEventToLive(Bundle b) {
        int eventType = b.getInt("event_type", -1);
        int live = b.getInt("live", -1);
        Log.i("ChannelViewActivity", "event_to_live  eventType = " + eventType + ",  live:" + live);
        if (live != 1) {
            return;
        }
        // camera_channel defaults to 0. It is searched for in this device's cached list as that
        // list stands before the reload below.
        int camChannel = b.getInt("camera_channel", 0);
        Boolean isExistChannelME = false;
        DebugLog.log("ChannelViewActivity", " AllChannelArrayList.size() = " + InitCamActivity.dvrChannelGroups.size());
        for (int i = 0; i < InitCamActivity.dvrChannelGroups.size(); i++) {
            if (InitCamActivity.dvrChannelGroups.get(i).name.equals(devUid)) {
                ArrayList<ChannelInfo> mDeviceChannelList = InitCamActivity.dvrChannelGroups.get(i).channels;
                DebugLog.log("ChannelViewActivity", " mDeviceChannelList.size() = " + mDeviceChannelList.size());
                for (int j = 0; j < mDeviceChannelList.size(); j++) {
                    if (camChannel == mDeviceChannelList.get(j).channel) {
                        isExistChannelME = true;
                        DebugLog.log("ChannelViewActivity", "isExitChannel =: " + isExistChannelME + " mDeviceChannelList.size() = " + mDeviceChannelList.size());
                        break;
                    }
                }
                break;
            }
        }
        // The list is reloaded whether or not the channel was found, which also rebuilds the
        // cached list from the database.
        loadChannelList();
        if (isExistChannelME) {
            Log.i("TAG", "stopshowAllCh run");
            // Video here is stopped and the listener detached while the live view is open.
            // onActivityResult re-registers the listener when that screen returns RESULT_OK.
            stopCurrentChannel();
            if (mCamera != null) {
                mCamera.TK_unregisterIOTCListener(iotcHandler);
            }
            Bundle bundle = new Bundle();
            bundle.putString("dev_uid", mDevice.uid);
            bundle.putString("dev_uuid", mDevice.uuid);
            bundle.putString("dev_nickname", mDevice.nickname);
            bundle.putString("conn_status", getString(com.clarecontrols.clarevisionplustutk.R.string.connstus_connecting));
            bundle.putString("view_acc", mDevice.viewAccount);
            bundle.putString("view_pwd", mDevice.viewPassword);
            bundle.putInt("camera_channel", camChannel);
            // event_type is passed on as a string, although it was read here as an int.
            bundle.putString("event_type", eventType + "");
            Intent it = new Intent();
            it.putExtras(bundle);
            it.setClass(ChannelViewActivity.this, DvrLiveViewNewActivity.class);
            startActivityForResult(it, 1);
        }
    }

    /**
     * Falls back to 1 when nothing is saved, which maps to VIEW_4.
     */
    private int getSavedViewMode() {
        return viewModePrefs.getInt(devUid, 1);
    }


    /**
     * Sets up the screen from the launch extras; it runs again on each new intent. It finds the
     * device and camera, builds the UI and pages, and checks the password when channel 0 is
     * already connected.
     */
    private void initFromBundle(Bundle b) {
        LogUtils.E("ChannelViewActivity", "[initOnCreate]");
        devUuid = b.getString("dev_uuid", "");
        devUid = b.getString("dev_uid", "");
        devNickname = b.getString("dev_nickname", "");


        String accId = b.getString("view_acc", "");
        String accPwd = b.getString("view_pwd", "");
        int eventType = b.getInt("event_type", -1);
        int live = b.getInt("live", -1);
        Log.i("ChannelViewActivity", "eventType = " + eventType + ",  live:" + live);
        // A live request marks the screen as push-launched, so connectRunnable will not reconnect.
        if (live == 1) {
            mIsPushing = true;
        }

        // Replaces the action bar with a custom title bar. The settings button stays hidden until
        // channel 0 connects.
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(com.clarecontrols.clarevisionplustutk.R.layout.titlebar_channel_view);

        titleText = (TextView) findViewById(com.clarecontrols.clarevisionplustutk.R.id.bar_text);
        titleText.setText(devNickname);
        titleText.setOnClickListener(titleClickListener);
        ImageButton btnBack = (ImageButton) findViewById(com.clarecontrols.clarevisionplustutk.R.id.bar_btn);
        rightButton = (ImageButton) findViewById(com.clarecontrols.clarevisionplustutk.R.id.bar_right_imgBtn);
        rightButton.setBackgroundResource(com.clarecontrols.clarevisionplustutk.R.drawable.btn_seting_switch);
        rightButton.setVisibility(View.GONE);
        rightButton.setOnClickListener(this);

        viewModePrefs = getSharedPreferences("viewmode", Context.MODE_PRIVATE);
        // The saved ordinal picks the grid mode before any pages are built.
        mViewMode = ViewMode.values()[getSavedViewMode()];

        channelIntentFilter = new IntentFilter();
        channelIntentFilter.addAction("ChangeViewReceiver");
        // The handler is created only once, so a repeat call through onNewIntent keeps any
        // runnables already posted.
        if (mHandler == null) {
            mHandler = new WeakHandler<>(messageCallback);
        }


        // The receiver is registered on each call and unregistered once, in onDestroy.
        registerReceiver(changeViewReceiver, channelIntentFilter);


        // The password-check flag is stored per device under the bare uid.
        mPasswordCheckKey = devUid;
        mNotCheckPassword = (Boolean) SharedPrefs.get(ChannelViewActivity.this, mPasswordCheckKey, false);
        LogUtils.I("ChannelViewActivity", "检测密码key：" + mPasswordCheckKey + ", notCheckPassword = " + mNotCheckPassword);
        String keyAuthKey = devUid + "_auth_key";
        String keyAuthKeyValue = devUid + "_auth_key_value";
        // The auth-key flag and value use "<uid>_auth_key" and "<uid>_auth_key_value", with false
        // and "" as defaults.
        mAuthKeyEnabled = (Boolean) SharedPrefs.get(ChannelViewActivity.this, keyAuthKey, false);
        mAuthKeyValue = (String) SharedPrefs.get(ChannelViewActivity.this, keyAuthKeyValue, "");
        // Uid and uuid are both matched ignoring case, and the first match wins.
        for (DeviceInfo dev : InitCamActivity.deviceInfos) {
            if (devUuid.equalsIgnoreCase(dev.uuid) && devUid.equalsIgnoreCase(dev.uid)) {
                mDevice = dev;
                break;
            }
        }
        for (CameraDevice cam : InitCamActivity.cameraList) {
            if (devUuid.equalsIgnoreCase(cam.getUuid()) && devUid.equalsIgnoreCase(cam.getUid())) {
                mCamera = cam;
                // The listener is attached as soon as the camera is found, so callbacks may reach
                // mHandler before the layout exists.
                mCamera.TK_registerIOTCListener(iotcHandler);
                break;
            }
        }
        // Without both a device and a camera the screen closes before any view is set up. onResume
        // checks the same pair again.
        if (mCamera == null || mDevice == null) {
            finish();
            return;
        }
        // debugMode 1 turns DebugLog on, and any other value turns it off, for the whole process.
        if (mDevice.debugMode == 1) {
            DebugLog.enabled = true;
        } else {
            DebugLog.enabled = false;
        }
        // Order matters: the channel list must be loaded and setupPortraitView must create the
        // pager and adapter before refreshChannelViews uses them.
        this.loadChannelList();
        this.setupPortraitView();
        this.refreshChannelViews(true);

        // A launch with an event type schedules a connect 500 ms later, unless mIsPushing makes
        // that runnable skip it.
        if (eventType != -1) {
            mHandler.postDelayed(connectRunnable, 500);
        }

        // If channel 0 is already connected, the connected state is shown right away instead of
        // waiting for a callback.
        if (mCamera == null || (mCamera != null && !mCamera.TK_isChannelConnected(0))) {
            DebugLog.log("ChannelViewActivity", "Camera != null eventType = " + eventType);
        } else {
            errorLayout.setVisibility(View.GONE);
            retryLayout.setVisibility(View.GONE);
            rightButton.setVisibility(View.VISIBLE);
            loadingLayout.setVisibility(View.GONE);
            AnimationHelper.stopAnimation(loadingAnimation);
            connStatusText = getText(com.clarecontrols.clarevisionplustutk.R.string.connstus_connected).toString();
            if (connStatusButton != null) {
                connStatusButton.setText(connStatusText);
                connStatusButton.setBackgroundResource(com.clarecontrols.clarevisionplustutk.R.drawable.btn_corners_online);
            }
        }

        // Without a connected channel 0, the live-view jump and the password check wait for the
        // connected and supported-streams messages.
        if (!mCamera.TK_isChannelConnected(0)) {
            return;
        }

        handleEventToLive(extras);

        // Same rule as message 2, but the current page is stopped after 1.5 s instead of 1 s.
        if ((AppUtils.isAlphanumericMixed(mDevice.viewPassword) || AppUtils.containsSpecialChar(mDevice.viewPassword))
                && mDevice.viewPassword.length() >= 8 && mDevice.viewPassword.length() <= 20) {
            mPasswordCheckPending = false;
        } else {
            mPasswordCheckPending = true;
            loadingLayout.setVisibility(View.GONE);
            AnimationHelper.stopAnimation(loadingAnimation);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopCurrentChannel();
                }
            }, 1500);

            mSavedPassword = mDevice.viewPassword;
            if (modifyPwdDialog != null) {
                modifyPwdDialog.dismiss();
            }
            modifyPwdDialog = new MessageDialog(ChannelViewActivity.this, getText(com.clarecontrols.clarevisionplustutk.R.string.txt_modify_camera_password).toString(), getText(com.clarecontrols.clarevisionplustutk.R.string.txt_modify_camera_password_ok).toString(), false);
            modifyPwdDialog.setCallback(new MessageDialog.DialogCallback() {
                @Override
                public void onButtonClick() {
                    if (modifyPwdDialog != null) {
                        modifyPwdDialog.dismiss();
                    }
                    showModifyPasswordDialog();
                }
            });
            modifyPwdDialog.show();
        }
    }

    /**
     * Disconnects and detaches from the shared camera, then finishes with RESULT_OK. It is used
     * for Back and for declining the password change.
     */
    private void closeAndExit() {
        if (mCamera != null) {
            mCamera.TK_disconnect();
            mCamera.TK_unregisterIOTCListener(iotcHandler);
        }
        // System.gc() is only a request to the VM.
        System.gc();
        setResult(RESULT_OK);
        finish();
    }

    /**
     * The three remove helpers cancel a posted runnable on mHandler. Removing one that is not
     * queued does nothing.
     */
    private void removeConnectTimeout() {
        if (connectTimeoutRunnable != null) {
            mHandler.removeCallbacks(connectTimeoutRunnable);
        }
    }

    private void removeConnectRunnable() {
        if (connectRunnable != null) {
            DebugLog.log("ChannelViewActivity", "==== reMoveDelayRunConnect ====");
            mHandler.removeCallbacks(connectRunnable);
        }
    }

    private void removeTimeoutRunnable() {
        if (timeoutRunnable != null) {
            DebugLog.log("ChannelViewActivity", "==== reMoveDelayRunDlg ====");
            mHandler.removeCallbacks(timeoutRunnable);
        }
    }

    /**
     * Hides the retry layout and posts connectDevice to mHandler with no delay, instead of calling
     * it directly.
     */
    private void retryConnect() {
        retryLayout.setVisibility(View.GONE);
        if (mCamera != null) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    connectDevice();
                }
            }, 0);
        }
    }

    /**
     * commit() writes the preference synchronously before the mode changes. That happens even when
     * the same mode is tapped again.
     */
    private void saveViewMode(int newViewMode) {
        viewModePrefs.edit().putInt(devUid, newViewMode).commit();
    }

    /**
     * All four grid buttons are disabled for 1 s, which limits how fast the pages can be rebuilt
     * by rapid taps.
     */
    private void disableViewButtons() {
        view2Button.setEnabled(false);
        view4Button.setEnabled(false);
        view6Button.setEnabled(false);
        view9Button.setEnabled(false);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                view2Button.setEnabled(true);
                view4Button.setEnabled(true);
                view6Button.setEnabled(true);
                view9Button.setEnabled(true);
            }
        }, 1000);
    }

    /**
     * Any open prompt held in modifyPwdDialog, including the weak-password or wrong-password one,
     * is replaced by a plain message whose button only closes it.
     */
    private void showMessageDialog(String showMessage, String showButton) {
        if (modifyPwdDialog != null) {
            modifyPwdDialog.dismiss();
        }
        modifyPwdDialog = new MessageDialog(ChannelViewActivity.this, showMessage, showButton);
        modifyPwdDialog.setCallback(null);
        modifyPwdDialog.show();
    }

    /**
     * Stops video on the current page only. The size check covers an empty list or a page index
     * left over from an earlier, larger set of pages.
     */
    public void stopCurrentChannel() {
        Log.i("AAA", "stopshowAll: stopshowAllCh");
        if (channelFragments != null && channelFragments.size() > indexPage && channelFragments.get(indexPage) != null) {
            Log.i("ChannelViewActivity", "stopshowAll: channelFragment != null, indexPage = " + indexPage);
            // The delayed start is cancelled before stopping, so a show scheduled by onResume or
            // onPageSelected cannot restart the page afterwards.
            channelFragments.get(indexPage).cancelDelayedShow();
            channelFragments.get(indexPage).stopShowAll();
        }
    }

    /**
     * Fires 20 s after a password change is sent without a reply. It hides the spinner through
     * runOnUiThread and shows a timeout message; isModifyPassword stays set.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            mTimeoutPending = false;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadingLayout.setVisibility(View.GONE);
                    AnimationHelper.stopAnimation(loadingAnimation);
                }
            });

            showMessageDialog(getString(com.clarecontrols.clarevisionplustutk.R.string.txtTimeout), getString(com.clarecontrols.clarevisionplustutk.R.string.ok));
        }
    };


    /**
     * passwordDialog holds the change-password dialog. connectFailed makes connecting messages
     * return early after message 8. mPasswordCheckPending makes onResume skip starting video while
     * a weak password is unresolved.
     */
    private AlertDialog passwordDialog = null;
    private boolean connectFailed = false;
    private boolean mPasswordCheckPending = false;

    /**
     * Called back by a page when it reports a wrong password. It shows the retry-password prompt,
     * which leads to showPasswordDialog.
     */
    @Override
    public void onWrongPassword() {
        if (modifyPwdDialog != null) {
            modifyPwdDialog.dismiss();
        }
        modifyPwdDialog = new MessageDialog(ChannelViewActivity.this, getString(com.clarecontrols.clarevisionplustutk.R.string.channel_pwd_error), getString(com.clarecontrols.clarevisionplustutk.R.string.ctxRetryPassword));
        modifyPwdDialog.setCallback(new MessageDialog.DialogCallback() {
            @Override
            public void onButtonClick() {
                modifyPwdDialog.dismiss();
                showPasswordDialog();
            }
        });
        modifyPwdDialog.show();
    }

    /**
     * Cancel callback: records that the password check was declined for this device, under the
     * same key showModifyPasswordDialog uses.
     */
    @Override
    public void cancel() {
        mNotCheckPassword = true;
        SharedPrefs.put(ChannelViewActivity.this, mPasswordCheckKey, true);
    }

    /**
     * Connect timeout: it feeds code 8 into the same handler that real failures use.
     */
    private Runnable connectTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            mHandler.sendEmptyMessage(8);
        }
    };

    /**
     * Registered on the shared camera. It keeps only callbacks for mCamera and passes them to
     * mHandler as messages, so all UI work happens in messageCallback.
     */
    private InterfaceCtrl.SimpleIRegisterIOTCListener iotcHandler = new InterfaceCtrl.SimpleIRegisterIOTCListener() {

        @Override
        public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {

            DebugLog.log("ChannelViewActivity", "==== receiveChannelInfo ==== chanel = " + avChannel);
            // Channel 0 results go through with their code and isChannelret set. On any other
            // channel, only code 6 is forwarded, as message 101, and other codes are dropped.
            if (camera == mCamera && avChannel == 0) {
                Bundle bundle = new Bundle();
                bundle.putInt("avChannel", avChannel);
                bundle.putBoolean("isChannelret", true);
                Message msg = mHandler.obtainMessage();
                msg.what = resultCode;
                msg.setData(bundle);
                mHandler.sendMessage(msg);
            } else if (camera == mCamera && avChannel > 0 && resultCode == 6) {
                mHandler.sendEmptyMessage(101);
            }
        }

        @Override
        public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
            DebugLog.log("ChannelViewActivity", "==== receiveIOCtrlData ==== type = " + avIOCtrlMsgType);
            // The IO-control type becomes msg.what, so these types share one switch with the state
            // codes. The raw payload travels in the bundle as "data".
            if (mCamera == camera) {
                Bundle bundle = new Bundle();
                bundle.putInt("avChannel", avChannel);
                bundle.putByteArray("data", data);
                Message msg = mHandler.obtainMessage();
                msg.what = avIOCtrlMsgType;
                msg.setData(bundle);
                mHandler.sendMessage(msg);
            }
        }

        @Override
        public void receiveSessionInfo(Camera camera, int resultCode) {
            DebugLog.log("ChannelView", "==== receiveSessionInfo ==== stat = " + resultCode);
            // Session results carry isChannelret false, so case 2 only records the state and
            // cancels the timeout for them.
            if (mCamera == camera) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("isChannelret", false);
                Message msg = mHandler.obtainMessage();
                msg.what = resultCode;
                msg.setData(bundle);
                mHandler.sendMessage(msg);
            }
        }
    };


    /**
     * Rebuilds monitorChannels and this device's cached channel list from the "channel" table, in
     * the order the query returns rows.
     */
    public void loadChannelList() {
        monitorChannels.clear();
        ArrayList<ChannelInfo> mDeviceChannelList = null;
        for (int i = 0; i < InitCamActivity.dvrChannelGroups.size(); i++) {
            if (InitCamActivity.dvrChannelGroups.get(i).name.equals(devUid)) {
                mDeviceChannelList = InitCamActivity.dvrChannelGroups.get(i).channels;
                // The cached list is cleared in place, so code holding the same group list sees
                // the reload.
                if (mDeviceChannelList.size() > 0) {
                    mDeviceChannelList.clear();
                }
                break;
            }
        }
        DeviceDatabase deviceDB = new DeviceDatabase(ChannelViewActivity.this);
        SQLiteDatabase db = deviceDB.getDatabase();
        Cursor cursor = db.query("channel", new String[]{"_id", "dev_uid", "channel_name", "channel_index", "channel_monitor"}, "dev_uid = ?", new String[]{devUid}, null, null, null);
        while (cursor.moveToNext()) {
            long id = cursor.getLong(0);
            String dev_uid = cursor.getString(1);
            String channel_name = cursor.getString(2);
            int channel_index = cursor.getInt(3);
            int channel_monitor = cursor.getInt(4);
            ChannelInfo channel = new ChannelInfo(id, dev_uid, channel_name, channel_index, channel_monitor);
            // A monitor value of 0 or more marks a channel as monitored. -1, which the stream
            // handler writes for unselected channels, keeps it out of monitorChannels.
            if (channel_monitor >= 0) {
                channel.selected = true;
                monitorChannels.add(channel);
            } else {
                channel.selected = false;
            }
            // Without a group for this uid, only monitorChannels is filled.
            if (mDeviceChannelList != null) {

                mDeviceChannelList.add(channel);
            }
        }

        cursor.close();
        db.close();
    }


    /**
     * The listener is re-registered after any child screen returns RESULT_OK. A result of 1 from
     * the settings screen (request 2) closes this screen too.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            mCamera.TK_registerIOTCListener(iotcHandler);
        } else {
            if (requestCode == 2) {
                if (resultCode == 1) {
                    finish();
                }
            }
        }
    }

    /**
     * Handles the settings, edit-channel and grid-mode buttons. All paths except a repeated mode
     * tap stop the current page, rebuild the pages, refresh the mode buttons, and open the channel
     * picker if edit mode was just turned on.
     */
    @Override
    public void onClick(View v) {
        // The settings button sets this to false, so opening that screen does not reload the list
        // from the database.
        Boolean modifyChannels = true;
        switch (v.getId()) {
            case com.clarecontrols.clarevisionplustutk.R.id.bar_right_imgBtn: {
                Bundle bundle = new Bundle();
                bundle.putString("dev_uid", mDevice.uid);
                bundle.putString("dev_uuid", mDevice.uuid);
                bundle.putString("dev_nickname", mDevice.nickname);
                bundle.putString("conn_status", mDevice.connStatus);
                bundle.putString("view_acc", mDevice.viewAccount);
                bundle.putString("view_pwd", mDevice.viewPassword);
                bundle.putInt("camera_channel", mDevice.channel);
                Intent it = new Intent();
                it.putExtras(bundle);
                it.setClass(ChannelViewActivity.this, EditDeviceActivity.class);
                // The settings screen uses request code 2, which onActivityResult checks.
                startActivityForResult(it, 2);
                modifyChannels = false;
            }
            break;

            case com.clarecontrols.clarevisionplustutk.R.id.btn_edit_channel:
                // The flag starts false and is reset below, so each tap on this button opens the
                // channel picker once.
                mEditChannelMode = !mEditChannelMode;
                break;

            // The mode is saved and the buttons are locked before the check, but tapping the
            // active mode returns here without rebuilding.
            case com.clarecontrols.clarevisionplustutk.R.id.view2_btn: {
                disableViewButtons();
                saveViewMode(0);
                if (mViewMode == ViewMode.VIEW_2)
                    return;
                mViewMode = ViewMode.VIEW_2;
            }
            break;

            case com.clarecontrols.clarevisionplustutk.R.id.view4_btn: {
                disableViewButtons();
                saveViewMode(1);
                if (mViewMode == ViewMode.VIEW_4)
                    return;
                mViewMode = ViewMode.VIEW_4;
            }
            break;

            case com.clarecontrols.clarevisionplustutk.R.id.view6_btn: {
                disableViewButtons();
                saveViewMode(2);
                if (mViewMode == ViewMode.VIEW_6)
                    return;
                mViewMode = ViewMode.VIEW_6;
            }
            break;

            case com.clarecontrols.clarevisionplustutk.R.id.view9_btn: {
                disableViewButtons();
                saveViewMode(3);
                if (mViewMode == ViewMode.VIEW_9)
                    return;
                mViewMode = ViewMode.VIEW_9;
            }
            break;
        }
        // Video is stopped before the rebuild so the old page's streams end before its fragment is
        // removed.
        stopCurrentChannel();
        if (modifyChannels) {
            loadChannelList();
        }
        LogUtils.E("ChannelViewActivity", "[showChannelView 一]");
        refreshChannelViews(true);
        setViewModeButtons();
        if (mEditChannelMode) {
            mEditChannelMode = false;
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("dev_uid", mDevice.uid);
            // The picker receives the number of monitored channels as "MonitorIndex" and is
            // started with request code 0.
            bundle.putInt("MonitorIndex", monitorChannels.size());
            bundle.putString("dev_nickname", mDevice.nickname);
            intent.putExtras(bundle);
            intent.setClass(ChannelViewActivity.this, SelectChannelActivity.class);
            startActivityForResult(intent, 0);
        }
    }

    /**
     * The extras are kept in a field because handleEventToLive reads them again after the
     * supported-streams response.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.E("ChannelViewActivity", "[onCreate]");
        extras = getIntent().getExtras();
        initFromBundle(extras);
    }

    /**
     * Of the posted runnables, only the connect and password-change timeouts are removed. The
     * listener is detached from
     * the shared camera, and its connection is left as is.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        System.gc();
        removeConnectTimeout();
        removeTimeoutRunnable();
        unregisterReceiver(changeViewReceiver);
        if (mCamera != null) {
            Log.i("TAG", "onDestroy run");
            mCamera.TK_unregisterIOTCListener(iotcHandler);
        }
        if (modifyPwdDialog != null) {
            modifyPwdDialog.dismiss();
        }
        if (passwordDialog != null) {
            passwordDialog.dismiss();
        }
        if (channelFragment != null) {
            channelFragment.removeListener(this);
        }
    }

    /**
     * Back disconnects and closes through closeAndExit, then the key is still passed on to the
     * default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                Log.i("AAA", "onKeyDown");
                closeAndExit();
                break;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * A reused instance takes the new extras and runs the full set-up again, including listener
     * registration and the page rebuild.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        extras = intent.getExtras();
        LogUtils.E("ChannelViewActivity", "onNewIntent Run ");
        initFromBundle(extras);
    }

    /**
     * Only the current page is stopped; the connection is left open.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.i("TAG", "onPause run");
        stopCurrentChannel();
    }

    /**
     * Reconnects if neither the session nor channel 0 is connected. It then restarts the current
     * page after 1 s unless a password change is pending.
     */
    @Override
    protected void onResume() {
        super.onResume();
        LogUtils.E("ChannelViewActivity", "[onResume]-mCamera = " + mCamera + ", mDevice = " + mDevice + ", mIsPushing = " + mIsPushing);
        if (mCamera == null || mDevice == null) {
            finish();
        } else if (!mCamera.TK_isSessionConnected() && !mCamera.TK_isChannelConnected(0)) {
            connectDevice();
        }
        if (mPasswordCheckPending) {
            return;
        }

        if (indexPage < channelFragments.size()) {
            LogUtils.E("ChannelViewActivity", "[startshowCurrentView 1]-indexPage = " + indexPage);
            channelFragments.get(indexPage).scheduleShow(1000);
        }
    }

    /**
     * Inflates the portrait layout and wires every button, the pager and its adapter. The spinner
     * starts visible and running until a state message hides it.
     */
    public void setupPortraitView() {
        Log.i("ChannelViewActivity", "[setupViewPort]");
        setContentView(com.clarecontrols.clarevisionplustutk.R.layout.activity_channelview_port);

        connStatusButton = (Button) findViewById(com.clarecontrols.clarevisionplustutk.R.id.btn_ConnectionStatus);
        editChannelButton = (Button) findViewById(com.clarecontrols.clarevisionplustutk.R.id.btn_edit_channel);
        loadingLayout = (RelativeLayout) findViewById(com.clarecontrols.clarevisionplustutk.R.id.layout_loading);
        loadingImage = (ImageView) findViewById(com.clarecontrols.clarevisionplustutk.R.id.iv_loading);
        loadingLayout.setVisibility(View.VISIBLE);
        loadingAnimation =
                AnimationHelper.setupConnectingAnimation(this, loadingImage);
        AnimationHelper.startAnimation(loadingAnimation);
        errorLayout = (RelativeLayout) findViewById(com.clarecontrols.clarevisionplustutk.R.id.layout_err);
        retryLayout = (RelativeLayout) findViewById(com.clarecontrols.clarevisionplustutk.R.id.layout_retry);
        errorLayout.setVisibility(View.GONE);
        retryLayout.setVisibility(View.GONE);
        retryButton = (ImageButton) findViewById(com.clarecontrols.clarevisionplustutk.R.id.btn_retry);
        // The retry and wrong-password buttons use animated backgrounds, started here, which must
        // be AnimationDrawables for the cast to succeed.
        AnimationDrawable frameAnim = (AnimationDrawable) retryButton.getBackground();
        frameAnim.start();
        errPwButton = (ImageButton) findViewById(com.clarecontrols.clarevisionplustutk.R.id.btn_errPW);
        frameAnim = (AnimationDrawable) errPwButton.getBackground();
        frameAnim.start();
        view4Button = (ImageButton) findViewById(com.clarecontrols.clarevisionplustutk.R.id.view4_btn);
        view6Button = (ImageButton) findViewById(com.clarecontrols.clarevisionplustutk.R.id.view6_btn);
        view9Button = (ImageButton) findViewById(com.clarecontrols.clarevisionplustutk.R.id.view9_btn);
        view2Button = (ImageButton) findViewById(com.clarecontrols.clarevisionplustutk.R.id.view2_btn);
        viewButtonLayout = (LinearLayout) findViewById(com.clarecontrols.clarevisionplustutk.R.id.btn_view_lyt);
        view4Button.setOnClickListener(this);

        view6Button.setOnClickListener(this);
        view9Button.setOnClickListener(this);
        view2Button.setOnClickListener(this);
        editChannelButton.setOnClickListener(this);
        retryButton.setOnClickListener(retryClickListener);
        errPwButton.setOnClickListener(errPwClickListener);
        viewPager = (ViewPager) findViewById(com.clarecontrols.clarevisionplustutk.R.id.channelviewpager);
        pageIndicator = (CircleIndicator) findViewById(com.clarecontrols.clarevisionplustutk.R.id.indicator);
        pagerAdapter = new ChannelPagerAdapter(getSupportFragmentManager());
        // The adapter reads channelFragments directly, so it has to exist before
        // refreshChannelViews calls notifyDataSetChanged.
        viewPager.setAdapter(pagerAdapter);

        viewPager.setCurrentItem(0);
        // The listener is never removed, so the pager height is saved under "vp_height" on every
        // layout pass.
        viewPager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int vpHeight = viewPager.getHeight();
                SharedPrefs.put(ChannelViewActivity.this, "vp_height", vpHeight);
            }
        });
        setViewModeButtons();
    }

    /**
     * Removes the old page fragments, splits monitorChannels into pages by monitor index for the
     * current mode, and resets the pager to page 0. When add is true, rendering is enabled on the
     * page at indexPage.
     */
    public void refreshChannelViews(boolean add) {

        FragmentManager fragmentManager = getSupportFragmentManager();
        // commitAllowingStateLoss lets the removals go through even when the state has already
        // been saved, for example while a child screen is in front.
        for (Fragment fragment1 : channelFragments) {
            if (fragment1.isAdded()) {
                Log.i("ChannelViewActivity", "fragment = " + fragment1.getTag());
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.remove(fragment1);
                fragmentTransaction.commitAllowingStateLoss();
            }
        }
        System.gc();

        channelFragments.clear();
        Log.i("ChannelViewActivity", "Mode = " + mViewMode);
        ArrayList<ChannelInfo>[] channelInfos = null;
        switch (mViewMode) {
            case VIEW_2:
                // 17 buckets of 2 cover monitor indexes 0 to 33. A channel with a higher index
                // lands in no bucket and is not shown.
                channelInfos = new ArrayList[]{new ArrayList<>(),new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(),
                        new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), };

                for (ChannelInfo channelInfo : monitorChannels) {


                    // The bucket comes from the monitor index, not the position in the list. Gaps
                    // in the indexes therefore leave empty slots or empty pages.
                    if (channelInfo.getMonitorIndex() < 2) {
                        channelInfos[0].add(channelInfo);
                    } else if (channelInfo.getMonitorIndex() < 4) {
                        channelInfos[1].add(channelInfo);
                    } else if (channelInfo.getMonitorIndex() < 6) {
                        channelInfos[2].add(channelInfo);
                    } else if (channelInfo.getMonitorIndex() < 8) {
                        channelInfos[3].add(channelInfo);
                    } else if (channelInfo.getMonitorIndex() < 10) {
                        channelInfos[4].add(channelInfo);
                    } else if (channelInfo.getMonitorIndex() < 12) {
                        channelInfos[5].add(channelInfo);
                    } else if (channelInfo.getMonitorIndex() < 14) {
                        channelInfos[6].add(channelInfo);
                    } else if (channelInfo.getMonitorIndex() < 16) {
                        channelInfos[7].add(channelInfo);
                    } else if (channelInfo.getMonitorIndex() < 18) {
                        channelInfos[8].add(channelInfo);
                    } else if (channelInfo.getMonitorIndex() < 20) {
                        channelInfos[9].add(channelInfo);
                    } else if (channelInfo.getMonitorIndex() < 22) {
                        channelInfos[10].add(channelInfo);
                    } else if (channelInfo.getMonitorIndex() < 24) {
                        channelInfos[11].add(channelInfo);
                    } else if (channelInfo.getMonitorIndex() < 26) {
                        channelInfos[12].add(channelInfo);
                    } else if (channelInfo.getMonitorIndex() < 28) {
                        channelInfos[13].add(channelInfo);
                    } else if (channelInfo.getMonitorIndex() < 30) {
                        channelInfos[14].add(channelInfo);
                    } else if (channelInfo.getMonitorIndex() < 32) {
                        channelInfos[15].add(channelInfo);
                    } else if (channelInfo.getMonitorIndex() < 34) {
                        channelInfos[16].add(channelInfo);
                    }
                }


                // Page 0 is always created, even with no monitored channels. The numeric arguments
                // for each mode are passed to MultiViewFragment as they stand.
                channelFragment = MultiViewFragment.newInstance(mDevice, channelInfos[0], 0, 2, 2, 2, 1, true);
                channelFragments.add(channelFragment);

                // Page k+1 is added when page k is full or any later bucket has channels. Example:
                // indexes 0, 1 and 2 give pages {0,1} and {2}. Indexes 0 and 1 give a full page
                // plus an empty second page, and nothing more.
                if (channelInfos[0].size() == 2 || channelInfos[1].size() + channelInfos[2].size() + channelInfos[3].size() + channelInfos[4].size() + channelInfos[5].size() + channelInfos[6].size() + channelInfos[7].size() + channelInfos[8].size() + channelInfos[9].size() +  channelInfos[10].size() +  channelInfos[11].size() +  channelInfos[12].size() +  channelInfos[13].size() +  channelInfos[14].size() +  channelInfos[15].size() +  channelInfos[16].size() > 0) {
                    channelFragment = MultiViewFragment.newInstance(mDevice, channelInfos[1], 1, 2, 2, 2, 1, true);
                    channelFragments.add(channelFragment);
                }
                if (channelInfos[1].size() == 2 || channelInfos[2].size() + channelInfos[3].size() + channelInfos[4].size() + channelInfos[5].size() + channelInfos[6].size() + channelInfos[7].size() + channelInfos[8].size() + channelInfos[9].size() +  channelInfos[10].size() +  channelInfos[11].size() +  channelInfos[12].size() +  channelInfos[13].size() +  channelInfos[14].size() +  channelInfos[15].size() +  channelInfos[16].size() > 0){
                    channelFragment = MultiViewFragment.newInstance(mDevice, channelInfos[2], 2, 2, 2, 2, 1, true);
                    channelFragments.add(channelFragment);
                }
                if (channelInfos[2].size() == 2 || channelInfos[3].size() + channelInfos[4].size() + channelInfos[5].size() + channelInfos[6].size() + channelInfos[7].size() + channelInfos[8].size() + channelInfos[9].size() +  channelInfos[10].size() +  channelInfos[11].size() +  channelInfos[12].size() +  channelInfos[13].size() +  channelInfos[14].size() +  channelInfos[15].size() +  channelInfos[16].size() > 0){
                    channelFragment = MultiViewFragment.newInstance(mDevice, channelInfos[3], 3, 2, 2, 2, 1, true);
                    channelFragments.add(channelFragment);
                }
                if (channelInfos[3].size() == 2 || channelInfos[4].size() + channelInfos[5].size() + channelInfos[6].size() + channelInfos[7].size() + channelInfos[8].size() + channelInfos[9].size() +  channelInfos[10].size() +  channelInfos[11].size() +  channelInfos[12].size() +  channelInfos[13].size() +  channelInfos[14].size() +  channelInfos[15].size() +  channelInfos[16].size() > 0){
                    channelFragment = MultiViewFragment.newInstance(mDevice, channelInfos[4], 4, 2, 2, 2, 1, true);
                    channelFragments.add(channelFragment);
                }
                if (channelInfos[4].size() == 2 || channelInfos[5].size() + channelInfos[6].size() + channelInfos[7].size() + channelInfos[8].size() + channelInfos[9].size() +  channelInfos[10].size() +  channelInfos[11].size() +  channelInfos[12].size() +  channelInfos[13].size() +  channelInfos[14].size() +  channelInfos[15].size() +  channelInfos[16].size() > 0){
                channelFragment = MultiViewFragment.newInstance(mDevice, channelInfos[5], 5, 2, 2, 2, 1, true);
                channelFragments.add(channelFragment);
                }
                if (channelInfos[5].size() == 2 || channelInfos[6].size() + channelInfos[7].size() + channelInfos[8].size() + channelInfos[9].size() +  channelInfos[10].size() +  channelInfos[11].size() +  channelInfos[12].size() +  channelInfos[13].size() +  channelInfos[14].size() +  channelInfos[15].size() +  channelInfos[16].size() > 0){
                channelFragment = MultiViewFragment.newInstance(mDevice, channelInfos[6], 6, 2, 2, 2, 1, true);
                channelFragments.add(channelFragment);
                }
                if (channelInfos[6].size() == 2 || channelInfos[7].size() + channelInfos[8].size() + channelInfos[9].size() +  channelInfos[10].size() +  channelInfos[11].size() +  channelInfos[12].size() +  channelInfos[13].size() +  channelInfos[14].size() +  channelInfos[15].size() +  channelInfos[16].size() > 0){
                channelFragment = MultiViewFragment.newInstance(mDevice, channelInfos[7], 7, 2, 2, 2, 1, true);
                channelFragments.add(channelFragment);
                }
                if (channelInfos[7].size() == 2 || channelInfos[8].size() + channelInfos[9].size() +  channelInfos[10].size() +  channelInfos[11].size() +  channelInfos[12].size() +  channelInfos[13].size() +  channelInfos[14].size() +  channelInfos[15].size() +  channelInfos[16].size() > 0){
                channelFragment = MultiViewFragment.newInstance(mDevice, channelInfos[8], 8, 2, 2, 2, 1, true);
                channelFragments.add(channelFragment);
                }
                if (channelInfos[8].size() == 2 || channelInfos[9].size() +  channelInfos[10].size() +  channelInfos[11].size() +  channelInfos[12].size() +  channelInfos[13].size() +  channelInfos[14].size() +  channelInfos[15].size() +  channelInfos[16].size() > 0){
                channelFragment = MultiViewFragment.newInstance(mDevice, channelInfos[9], 9, 2, 2, 2, 1, true);
                channelFragments.add(channelFragment);
                }
                if (channelInfos[9].size() == 2 || channelInfos[10].size() +  channelInfos[11].size() +  channelInfos[12].size() +  channelInfos[13].size() +  channelInfos[14].size() +  channelInfos[15].size() +  channelInfos[16].size() > 0){
                channelFragment = MultiViewFragment.newInstance(mDevice, channelInfos[10], 10, 2, 2, 2, 1, true);
                channelFragments.add(channelFragment);
                }
                if (channelInfos[10].size() == 2 || channelInfos[11].size() +  channelInfos[12].size() +  channelInfos[13].size() +  channelInfos[14].size() +  channelInfos[15].size() +  channelInfos[16].size() > 0){
                channelFragment = MultiViewFragment.newInstance(mDevice, channelInfos[11], 11, 2, 2, 2, 1, true);
                channelFragments.add(channelFragment);
                }
                if (channelInfos[11].size() == 2 || channelInfos[12].size() +  channelInfos[13].size() +  channelInfos[14].size() +  channelInfos[15].size() +  channelInfos[16].size() > 0){
                channelFragment = MultiViewFragment.newInstance(mDevice, channelInfos[12], 12, 2, 2, 2, 1, true);
                channelFragments.add(channelFragment);
                }
                if (channelInfos[12].size() == 2 || channelInfos[13].size() +  channelInfos[14].size() +  channelInfos[15].size() +  channelInfos[16].size() > 0){
                channelFragment = MultiViewFragment.newInstance(mDevice, channelInfos[13], 13, 2, 2, 2, 1, true);
                channelFragments.add(channelFragment);
                }
                if (channelInfos[13].size() == 2 || channelInfos[14].size() +  channelInfos[15].size() +  channelInfos[16].size() > 0){
                channelFragment = MultiViewFragment.newInstance(mDevice, channelInfos[14], 14, 2, 2, 2, 1, true);
                channelFragments.add(channelFragment);
                }
                if (channelInfos[14].size() == 2 || channelInfos[15].size() +  channelInfos[16].size() > 0){
                channelFragment = MultiViewFragment.newInstance(mDevice, channelInfos[15], 15, 2, 2, 2, 1, true);
                channelFragments.add(channelFragment);
                }
                if (channelInfos[15].size() == 2 || channelInfos[16].size() > 0){
                channelFragment = MultiViewFragment.newInstance(mDevice, channelInfos[16], 16, 2, 2, 2, 1, true);
                channelFragments.add(channelFragment);
                }
                break;
            case VIEW_4:
                // 9 buckets of 4 cover monitor indexes 0 to 35. Example: indexes 0 and 9 give page
                // 0 {0}, an empty page 1 (because bucket 2 has a channel), and page 2 {9}.
                channelInfos = new ArrayList[]{new ArrayList<>(),new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(),};

                for (ChannelInfo channelInfo : monitorChannels) {


                    if (channelInfo.getMonitorIndex() < 4) {
                        channelInfos[0].add(channelInfo);
                    } else if (channelInfo.getMonitorIndex() < 8) {
                        channelInfos[1].add(channelInfo);
                    } else if (channelInfo.getMonitorIndex() < 12) {
                        channelInfos[2].add(channelInfo);
                    } else if (channelInfo.getMonitorIndex() < 16) {
                        channelInfos[3].add(channelInfo);
                    } else if (channelInfo.getMonitorIndex() < 20) {
                        channelInfos[4].add(channelInfo);
                    } else if (channelInfo.getMonitorIndex() < 24) {
                        channelInfos[5].add(channelInfo);
                    } else if (channelInfo.getMonitorIndex() < 28) {
                        channelInfos[6].add(channelInfo);
                    } else if (channelInfo.getMonitorIndex() < 32) {
                        channelInfos[7].add(channelInfo);
                    } else if (channelInfo.getMonitorIndex() < 36) {
                        channelInfos[8].add(channelInfo);
                    }
                }


                channelFragment = MultiViewFragment.newInstance(mDevice, channelInfos[0], 0, 4, 4, 4, 2, true);
                channelFragments.add(channelFragment);

                // Same rule as the two-up case: a full page 0, or any channel on pages 1 to 8,
                // adds page 1.
                if (channelInfos[0].size() == 4 || channelInfos[1].size() + channelInfos[2].size() + channelInfos[3].size() + channelInfos[4].size() + channelInfos[5].size() + channelInfos[6].size() + channelInfos[7].size() + channelInfos[8].size() > 0) {
                    channelFragment = MultiViewFragment.newInstance(mDevice, channelInfos[1], 1, 4, 4, 4, 2, true);
                    channelFragments.add(channelFragment);
                }
                if (channelInfos[1].size() == 4 || channelInfos[2].size() + channelInfos[3].size() + channelInfos[4].size() + channelInfos[5].size() + channelInfos[6].size() + channelInfos[7].size() + channelInfos[8].size() > 0){
                    channelFragment = MultiViewFragment.newInstance(mDevice, channelInfos[2], 2, 4, 4, 4, 2, true);
                    channelFragments.add(channelFragment);
                }
                if (channelInfos[2].size() == 4 || channelInfos[3].size() + channelInfos[4].size() + channelInfos[5].size() + channelInfos[6].size() + channelInfos[7].size() + channelInfos[8].size() > 0){
                    channelFragment = MultiViewFragment.newInstance(mDevice, channelInfos[3], 3, 4, 4, 4, 2, true);
                    channelFragments.add(channelFragment);
                }
                if (channelInfos[3].size() == 4 || channelInfos[4].size() + channelInfos[5].size() + channelInfos[6].size() + channelInfos[7].size() + channelInfos[8].size() > 0){
                    channelFragment = MultiViewFragment.newInstance(mDevice, channelInfos[4], 4, 4, 4, 4, 2, true);
                    channelFragments.add(channelFragment);
                }
                if (channelInfos[4].size() == 4 || channelInfos[5].size() + channelInfos[6].size() + channelInfos[7].size() + channelInfos[8].size() > 0){
                    channelFragment = MultiViewFragment.newInstance(mDevice, channelInfos[5], 5, 4, 4, 4, 2, true);
                    channelFragments.add(channelFragment);
                }
                if (channelInfos[5].size() == 4 || channelInfos[6].size() + channelInfos[7].size() + channelInfos[8].size() > 0){
                    channelFragment = MultiViewFragment.newInstance(mDevice, channelInfos[6], 6, 4, 4, 4, 2, true);
                    channelFragments.add(channelFragment);
                }
                if (channelInfos[6].size() == 4 || channelInfos[7].size() + channelInfos[8].size() > 0){
                    channelFragment = MultiViewFragment.newInstance(mDevice, channelInfos[7], 7, 4, 4, 4, 2, true);
                    channelFragments.add(channelFragment);
                }
                if (channelInfos[7].size() == 4 || channelInfos[8].size() > 0){
                    channelFragment = MultiViewFragment.newInstance(mDevice, channelInfos[8], 8, 4, 4, 4, 2, true);
                    channelFragments.add(channelFragment);
                }
                break;
            case VIEW_6:
                // 6 buckets of 6 cover monitor indexes 0 to 35.
                channelInfos = new ArrayList[]{new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(),};

                for (ChannelInfo channelInfo : monitorChannels) {
                    if (channelInfo.getMonitorIndex() < 6) {
                        channelInfos[0].add(channelInfo);
                    } else if (channelInfo.getMonitorIndex() < 12) {
                        channelInfos[1].add(channelInfo);
                    } else if (channelInfo.getMonitorIndex() < 18) {
                        channelInfos[2].add(channelInfo);
                    } else if (channelInfo.getMonitorIndex() < 24) {
                        channelInfos[3].add(channelInfo);
                    } else if (channelInfo.getMonitorIndex() < 30) {
                        channelInfos[4].add(channelInfo);
                    } else if (channelInfo.getMonitorIndex() < 36) {
                        channelInfos[5].add(channelInfo);
                    }
                }

                // The six-up pages are the only ones created with false as the last argument.
                channelFragment = MultiViewFragment.newInstance(mDevice, channelInfos[0], 0, 6, 6, 6, 3, false);
                channelFragments.add(channelFragment);
                if (channelInfos[0].size() == 6 || channelInfos[1].size() + channelInfos[2].size() + channelInfos[3].size() + channelInfos[4].size() + channelInfos[5].size() > 0
                        ) {
                    channelFragment = MultiViewFragment.newInstance(mDevice, channelInfos[1], 1, 6, 6, 6, 3, false);
                    channelFragments.add(channelFragment);
                }
                if (channelInfos[1].size() == 6 || channelInfos[2].size() + channelInfos[3].size() + channelInfos[4].size() + channelInfos[5].size() > 0){
                channelFragment = MultiViewFragment.newInstance(mDevice, channelInfos[2], 2, 6, 6, 6, 3, false);
                channelFragments.add(channelFragment);
                }
                if (channelInfos[2].size() == 6 || channelInfos[3].size() + channelInfos[4].size() + channelInfos[5].size() > 0){
                channelFragment = MultiViewFragment.newInstance(mDevice, channelInfos[3], 3, 6, 6, 6, 3, false);
                channelFragments.add(channelFragment);
                }
                if (channelInfos[3].size() == 6 || channelInfos[4].size() + channelInfos[5].size() > 0){
                channelFragment = MultiViewFragment.newInstance(mDevice, channelInfos[4], 4, 6, 6, 6, 3, false);
                channelFragments.add(channelFragment);
                }
                if (channelInfos[4].size() == 6 || channelInfos[5].size() > 0){
                channelFragment = MultiViewFragment.newInstance(mDevice, channelInfos[5], 5, 6, 6, 6, 3, false);
                channelFragments.add(channelFragment);
                }
                break;
            case VIEW_9:
                // 4 buckets of 9 cover monitor indexes 0 to 35.
                channelInfos = new ArrayList[]{new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(),};

                for (ChannelInfo channelInfo : monitorChannels) {
                    if (channelInfo.getMonitorIndex() < 9) {
                        channelInfos[0].add(channelInfo);
                    } else if (channelInfo.getMonitorIndex() < 18) {
                        channelInfos[1].add(channelInfo);
                    } else if (channelInfo.getMonitorIndex() < 27) {
                        channelInfos[2].add(channelInfo);
                    } else if (channelInfo.getMonitorIndex() < 36) {
                        channelInfos[3].add(channelInfo);
                    }
                }

                channelFragment = MultiViewFragment.newInstance(mDevice, channelInfos[0], 0, 9, 9, 9, 3, true);
                channelFragments.add(channelFragment);
                if (channelInfos[0].size() == 9 || channelInfos[1].size() + channelInfos[2].size() + channelInfos[3].size() > 0
                ) {
                    channelFragment = MultiViewFragment.newInstance(mDevice, channelInfos[1], 1, 9, 9, 9, 3, true);
                    channelFragments.add(channelFragment);
                }
                if (channelInfos[1].size() == 9 || channelInfos[2].size() + channelInfos[3].size() > 0){
                channelFragment = MultiViewFragment.newInstance(mDevice, channelInfos[2], 2, 9, 9, 9, 3, true);
                channelFragments.add(channelFragment);
                }
                if (channelInfos[2].size() == 9 || channelInfos[3].size() > 0){
                channelFragment = MultiViewFragment.newInstance(mDevice, channelInfos[3], 3, 9, 9, 9, 3, true);
                channelFragments.add(channelFragment);
                }
                break;
            // VIEW_16 builds no pages, so the pager ends up empty.
            case VIEW_16:
                break;
            default:
                break;
        }

        // Rendering is enabled only on the page at indexPage, even though the pager moves to page
        // 0 just below.
        if (indexPage < channelFragments.size() && add) {
            LogUtils.E("ChannelViewActivity", "[startshowCurrentView 2]-indexPage = " + indexPage);
            channelFragments.get(indexPage).setRenderEnabled(true);
        }

        // getItemPosition returns POSITION_NONE, so this call makes the pager drop every page and
        // ask for each one again from channelFragments.
        pagerAdapter.notifyDataSetChanged();

        viewPager.setCurrentItem(0);
        // The dot indicator and the page-change callback are attached only when there are at least
        // two pages. With one page, onPageSelected is not wired through the indicator.
        if (channelFragments.size() > 1) {
            pageIndicator.setViewPager(viewPager);
            pageIndicator.setOnPageChangeListener(pagerAdapter);
            pageIndicator.setVisibility(View.VISIBLE);
        } else {
            pageIndicator.setVisibility(View.GONE);
        }
        // Only the last page built gets the connection state and this activity as its listener.
        channelFragment.setState(mConnectionState);
        channelFragment.setListener(this);

    }

    /**
     * Serves channelFragments to the pager and, once attached through the indicator, starts and
     * stops video as pages change.
     */
    public class ChannelPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener {

        public ChannelPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Reporting every item as gone forces the pager to recreate all pages whenever the list is
         * rebuilt.
         */
        @Override
        public int getItemPosition(Object object)
        {
            return POSITION_NONE;
        }

        /**
         * The count is read live from channelFragments, so the pager must be notified after every
         * change to that list.
         */
        @Override
        public int getCount() {
            LogUtils.E("ChannelViewActivity", "获取数量：" + channelFragments.size());
            return channelFragments.size();
        }

        @Override
        public Fragment getItem(int i) {
            return channelFragments.get(i);
        }

        /**
         * destroyFragment runs first, so whatever was stored under this position's tag is removed
         * before super.instantiateItem handles the position.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            destroyFragment(container, position);
            return super.instantiateItem(container, position);
        }

        /**
         * After super.notifyDataSetChanged, getCount() is called only for its count log.
         */
        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            getCount();
        }

        /**
         * The neighbours on each side are stopped and the new page is started with no delay. Pages
         * further away are not touched here.
         */
        @Override
        public void onPageSelected(int position) {
            indexPage = position;
            LogUtils.E("ChannelViewActivity", "onPageSelected: position=" + position);
            // Both neighbour checks keep the indexes inside channelFragments: there is no left
            // neighbour at position 0, and no right neighbour on the last page.
            if (position >= 1) {
                channelFragments.get(position - 1).cancelDelayedShow();
                channelFragments.get(position - 1).stopShowAll();
            }
            if (position + 1 < channelFragments.size()) {
                channelFragments.get(position + 1).cancelDelayedShow();
                channelFragments.get(position + 1).stopShowAll();
            }
            // indexPage is updated first, so stopCurrentChannel and onResume act on this page
            // afterwards.
            if (indexPage < channelFragments.size()) {
                LogUtils.E("ChannelViewActivity", "[startshowCurrentView 3]-indexPage = " + indexPage);
                channelFragments.get(indexPage).scheduleShow(0);
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        // removes the fragment that the pager had stored under this position
        private void destroyFragment(ViewGroup container, int position) {
            FragmentManager fm = getSupportFragmentManager();
            String tag = getFragmentTag(container.getId(), position);
            Fragment fragment = fm.findFragmentByTag(tag);
            if (fragment == null) {
                return;
            }
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.remove(fragment);
            transaction.commit();
            // The removal runs at once, before super.instantiateItem continues.
            fm.executePendingTransactions();
        }

        // FragmentPagerAdapter's tag for the fragment at this position of this view. The
        // FragmentStatePagerAdapter base adds its pages with no tag, so no fragment has it.
        private String getFragmentTag(int viewId, int index) {
            return "android:switcher:" + viewId + ":" + index;
        }
    }


    /**
     * Retry button in the retry layout: reconnects through the same path as the timeout dialog.
     */
    private View.OnClickListener retryClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            retryConnect();
        }
    };

    /**
     * Wrong-password button: opens the password entry dialog directly.
     */
    private View.OnClickListener errPwClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            showPasswordDialog();
        }
    };


}
