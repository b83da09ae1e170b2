/*
 * Drives the doorbell's settings screens and its door-phone call through taps, as a user would.
 * Meanwhile a StandInP2P device registered for the same UID and password answers the app's IO
 * control requests with set replies, or with none. start stores the device row and opens the main
 * screen; hub walks from there to the settings screen, and row opens one of that screen's rows. So
 * each test sets its replies, opens its screen and acts, then checks the payloads the device
 * received, the toasts and dialogs, and the stored password. The main, device and live fields are
 * shared by these helpers, and only hub sets live.
 */
package com.tutk.kalay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.clarecontrols.clarevisionplustutk.R;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Packet;
import com.tutk.IOTC.StandInP2P;
import com.tutk.kalay.push.NotificationHelper;
import com.tutk.kalay.view.CustomSwitch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The device settings a user reaches from the live view's settings icon (Wi-Fi, light, ringtone,
 * password) and the door-phone call a doorbell event opens, against the stand-in doorbell.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsMoreTest extends ServerScreenTest {
    private static final String UID = "DOORBELL000000000001";
    private static final String PWD = "pw123456";
    private static final int GET_LIGHT_RESP = 0x30000038;
    private static final int SET_LIGHT_RESP = 0x30000036;
    private static final int ANSWER_RESP = 0x702;

    private NewMultiViewActivity main;
    private StandInP2P.Device device;
    private Activity live;

    @Before
    public void start() throws Exception {
        // ShadowMediaPlayer needs media info for every data source it is given. Each tone is
        // registered as one hour long with no preparation delay, so a ringing call keeps playing
        // for the length of any test.
        for (int tone : new int[]{R.raw.dingling, R.raw.ring01, R.raw.ring02, R.raw.ring03}) {
            ShadowMediaPlayer.addMediaInfo(tone(tone), new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
        }
        // The last number lands in ota and the 1 before it in dev_type. The row is stored before
        // the main screen opens, so that screen lists it as tile 0.
        new DeviceDatabase(app).addDevice("Front door", UID, "", "", "admin", PWD, 3, 0, 1, 0);
        main = AppStart.mainScreen();
        device = StandInP2P.addDevice(UID, "admin", PWD);
    }


    @Test
    public void wifiListShowsTheCurrentNetworkApartAndSetsTheChosenOne() throws Exception {
        // Home has status 1 and is the current network, so it appears in the selected area and not
        // in the list, which keeps reply order. The four zero bytes of the set reply count as
        // success.
        device.reply(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_LISTWIFIAP_REQ, 833,
                wifiList(ap("Cafe", 4, 80, 0), ap("Home", 4, 60, 1), ap("Garden", 1, 10, 0)));
        device.reply(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETWIFI_REQ, 835, new byte[4]);
        EditDeviceActivity hub = hub();
        Activity wifi = row(hub, R.id.layout_set_wifi);
        AppStart.waitFor(() -> wifi.findViewById(R.id.layout_selected).isShown(), 10000);
        assertEquals("Home", ((TextView) wifi.findViewById(R.id.tv_selected)).getText().toString());
        assertEquals(Arrays.asList("Cafe", "Garden"), AppStart.visibleTexts(wifi.findViewById(R.id.lv_wifi)));

        // Back, and the user comes again: the screen left must not answer for the new one.
        wifi.onBackPressed();
        closed(wifi);
        Activity again = row(hub, R.id.layout_set_wifi);
        AppStart.waitFor(() -> ((ListView) again.findViewById(R.id.lv_wifi)).getChildCount() == 2, 10000);
        // This count lets the check below prove that exactly one toast follows the send, so the
        // closed first screen does not report it too.
        int toasts = ShadowToast.shownToastCount();
        shadowOf((ListView) again.findViewById(R.id.lv_wifi)).performItemClick(0);
        Dialog password = ShadowDialog.getLatestDialog();
        // Cafe has encryption 4, so tapping it asks for a password in a dialog that names the
        // network.
        assertTrue(AppStart.visibleTexts(password.getWindow().getDecorView()).contains("Cafe"));
        ((EditText) password.findViewById(R.id.edtText)).setText("secret99");
        password.findViewById(R.id.btnOK).performClick();

        // The payload holds the SSID in 32 bytes from 0 and the password in 32 bytes from 32. Byte
        // 65 holds the chosen network's encryption type, 4 for Cafe.
        byte[] sent = device.awaitIOCtrl(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETWIFI_REQ, 10000).payload;
        assertEquals("Cafe", text(sent, 0));
        assertEquals("secret99", text(sent, 32));
        assertEquals(4, sent[65]);
        toast(app.getString(R.string.txtSendNetworkSuccess));
        assertTrue(again.isFinishing());
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
    }

    @Test
    public void wifiRefusals() throws Exception {
        device.reply(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_LISTWIFIAP_REQ, 833, wifiList(ap("Cafe", 4, 80, 0), ap("Garden", 1, 10, 0)));
        // A first int of -1 is a refusal, shown below as the edit-failed toast.
        device.reply(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETWIFI_REQ, 835, Packet.intToByteArray_Little(-1));
        Activity wifi = row(hub(), R.id.layout_set_wifi);
        ListView list = wifi.findViewById(R.id.lv_wifi);
        AppStart.waitFor(() -> list.getChildCount() == 2, 10000);

        // an empty password is not sent
        shadowOf(list).performItemClick(0);
        // Confirming with the field empty shows the input-password message and sends nothing,
        // which the count of one request below proves.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
        confirm(app.getString(R.string.txt_input_password));
        // the open network goes without a password; the device refuses it
        shadowOf(list).performItemClick(1);
        byte[] sent = device.awaitIOCtrl(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETWIFI_REQ, 10000).payload;
        assertEquals("Garden", text(sent, 0));
        assertEquals("", text(sent, 32));
        assertEquals(1, sent(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETWIFI_REQ).size());
        toast(app.getString(R.string.tips_edit_camera_fail));
        // no answer
        device.answer(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETWIFI_REQ, request -> null);
        shadowOf(list).performItemClick(1);
        AppStart.waitFor(() -> sent(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETWIFI_REQ).size() == 2, 10000);
        // Idling 20 s of looper time lets the screen's timeout fire. The screen then shows the
        // timeout toast and stays open for another try.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        toast(app.getString(R.string.txtTimeout));
        assertFalse(wifi.isFinishing());
    }

    @Test
    public void lightSettingShowsTheDeviceSettingAndSavesManualLevelAndAuto() throws Exception {
        // Byte 1 of the light reply is the mode and byte 2 the brightness. Mode 2 with 40 shows
        // manual on, auto off and 40, while the refusal test's 1 with 50 shows auto on. In the set
        // reply a zero byte 1 is success and a 1 is failure.
        device.reply(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_LIGHT_REQ, GET_LIGHT_RESP, new byte[]{0, 2, 40, 0});
        device.reply(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SET_LIGHT_REQ, SET_LIGHT_RESP, new byte[]{0, 0, 0, 0});
        Activity light = row(hub(), R.id.layout_light);
        CustomSwitch manual = light.findViewById(R.id.switch_manual);
        AppStart.waitFor(manual::isChecked, 10000);
        assertFalse(((CustomSwitch) light.findViewById(R.id.switch_auto)).isChecked());
        assertEquals("40", ((TextView) light.findViewById(R.id.tv_manual_brightness_value)).getText().toString());

        // A tap at 0.72 of the track shows 70, and the first save then sends 0, 2, 70 in its first
        // three bytes.
        touch(light.findViewById(R.id.seek_bar_manual_brightness), 0.72f);
        assertEquals("70", ((TextView) light.findViewById(R.id.tv_manual_brightness_value)).getText().toString());
        light.findViewById(R.id.btn_save).performClick();
        toast("Saving succeed!");
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        light.findViewById(R.id.switch_auto).performClick();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertFalse(manual.isChecked());
        assertFalse(light.findViewById(R.id.seek_bar_manual_brightness).isShown());
        // Reset so that the next wait needs a new toast. The latest toast already reads the same
        // success text and would satisfy it at once.
        ShadowToast.reset();
        light.findViewById(R.id.btn_save).performClick();
        toast("Saving succeed!");

        List<byte[]> saved = sent(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SET_LIGHT_REQ);
        assertEquals(2, saved.size());
        assertEquals(Arrays.asList(0, 2, 70), Arrays.asList((int) saved.get(0)[0], (int) saved.get(0)[1], (int) saved.get(0)[2]));
        // The save made with auto on sends mode 1 in byte 1.
        assertEquals(1, saved.get(1)[1]);
    }

    @Test
    public void lightSettingRefusals() throws Exception {
        device.reply(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_LIGHT_REQ, GET_LIGHT_RESP, new byte[]{0, 1, 50, 0});
        device.reply(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SET_LIGHT_REQ, SET_LIGHT_RESP, new byte[]{0, 1, 0, 0});
        Activity light = row(hub(), R.id.layout_light);
        AppStart.waitFor(() -> ((CustomSwitch) light.findViewById(R.id.switch_auto)).isChecked(), 10000);
        light.findViewById(R.id.btn_save).performClick();
        toast("Saving failed!");

        // From here the device takes the request and never answers, so only the 20 s timeout can
        // end the second save.
        device.answer(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SET_LIGHT_REQ, request -> null);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        light.findViewById(R.id.btn_save).performClick();
        AppStart.waitFor(() -> sent(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SET_LIGHT_REQ).size() == 2, 10000);
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        toast("Saving failed! response timeout.");
    }

    @Test
    public void chosenRingtoneIsKeptAndHandedToTheDoorPhoneCall() throws Exception {
        EditDeviceActivity hub = hub();
        Activity tones = row(hub, R.id.layoutRingtone);
        // Position 2 of the four-tone list is ring02, which the screen starts playing as soon as
        // it is tapped.
        shadowOf((ListView) tones.findViewById(R.id.lvTimeZone)).performItemClick(2);
        assertEquals(tone(R.raw.ring02), shadowOf(ToneListActity.mediaPlayer).getDataSource());
        // Leaving with the back key hands the choice back as the sound extra, as a file name
        // rather than a resource id.
        back(tones);
        assertEquals("ring02.mp3", shadowOf(tones).getResultIntent().getStringExtra("sound"));

        // the user looks again and leaves without changing it
        Activity again = row(hub, R.id.layoutRingtone);
        ListView list = again.findViewById(R.id.lvTimeZone);
        AppStart.waitFor(() -> list.getChildCount() == 4, 5000);
        // The check mark on row 2 shows the choice was kept between visits.
        assertTrue(list.getChildAt(2).findViewById(R.id.imgRight).isShown());
        // Backing out of settings and live view returns to the main screen, which is the screen
        // ringIntent expects to start the call.
        back(again);
        back(hub);
        back(live);

        Intent call = ringIntent();
        assertEquals("ring02.mp3", call.getStringExtra("push_sound"));
        AppStart.open(call);
        // The call screen plays the kept tone and loops it.
        assertEquals(tone(R.raw.ring02), shadowOf(ToneListActity.mediaPlayer).getDataSource());
        assertTrue(ToneListActity.mediaPlayer.isLooping());
    }

    @Test
    public void passwordChangeIsSavedAndUsedToReconnect() throws Exception {
        // A reply of four zero bytes marks the change as done.
        device.reply(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETPASSWORD_REQ, 819, new byte[4]);
        EditDeviceActivity hub = hub();
        Activity security = row(hub, R.id.layoutPwd);
        typePasswords(security, PWD, "newpass99", "newpass99");
        byte[] sent = device.awaitIOCtrl(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETPASSWORD_REQ, 10000).payload;
        // The request carries the old password in 32 bytes from 0 and the new one from byte 32.
        // The app stores the new one in view_pwd once the device agrees.
        assertEquals(PWD, text(sent, 0));
        assertEquals("newpass99", text(sent, 32));
        AppStart.waitFor(() -> "newpass99".equals(storedPassword()), 10000);

        // the device now takes only the new password
        StandInP2P.Device changed = StandInP2P.addDevice(UID, "admin", "newpass99");
        confirm(app.getString(R.string.txt_Change_Password_Success));
        assertTrue(security.isFinishing());
        // Robolectric does not deliver activity results by itself, so the settings screen is
        // handed the security screen's result here, as the system would on return.
        shadowOf(hub).receiveResult(security.getIntent(), shadowOf(security).getResultCode(), shadowOf(security).getResultIntent());
        // a channel opened with the new password: the camera's requests reach the device again
        AppStart.waitFor(() -> !changed.received().isEmpty(), 10000);
    }

    @Test
    public void passwordRefusals() throws Exception {
        // A first int of 1 is a refusal. Only the last two tries below meet it, after every local
        // check has passed.
        device.reply(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETPASSWORD_REQ, 819, Packet.intToByteArray_Little(1));
        Activity security = row(hub(), R.id.layoutPwd);
        // Each row gives the old password, the new one, the confirmation and the message the
        // screen shows. The rows cover an empty field, a wrong old password, a mismatch, a new
        // password equal to the old one, and a new password as short as new9; each is caught
        // before any request is sent.
        String[][] refused = {
                {"", "newpass99", "newpass99", app.getString(R.string.tips_all_field_can_not_empty)},
                {"wrong000", "newpass99", "newpass99", app.getString(R.string.tips_old_password_is_wrong)},
                {PWD, "newpass99", "newpass98", app.getString(R.string.tips_new_passwords_do_not_match)},
                {PWD, PWD, PWD, app.getString(R.string.tips_old_password_is_sametonewpwd)},
                {PWD, "new9", "new9", app.getString(R.string.txt_Change_Password)}};
        for (String[] entry : refused) {
            typePasswords(security, entry[0], entry[1], entry[2]);
            confirm(entry[3]);
        }
        assertTrue(sent(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETPASSWORD_REQ).isEmpty());

        typePasswords(security, PWD, "newpass99", "newpass99");
        // The device's refusal shows as a toast, while the timeout below comes as a dialog.
        toast(app.getString(R.string.tips_edit_camera_fail));
        device.answer(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETPASSWORD_REQ, request -> null);
        typePasswords(security, PWD, "newpass99", "newpass99");
        AppStart.waitFor(() -> sent(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETPASSWORD_REQ).size() == 2, 10000);
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        confirm(app.getString(R.string.txtTimeout));
        // Neither a refusal nor a timeout changes the stored password.
        assertEquals(PWD, storedPassword());
    }

    @Test
    public void aLateReplyAfterARefusedRetryKeepsTheStoredPassword() throws Exception {
        // The device takes the first request but never answers it; the test pushes the reply
        // itself below.
        device.answer(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETPASSWORD_REQ, request -> null);
        Activity security = row(hub(), R.id.layoutPwd);
        typePasswords(security, PWD, "newpass99", "newpass99");
        device.awaitIOCtrl(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETPASSWORD_REQ, 10000);
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        confirm(app.getString(R.string.txtTimeout));
        // The retry with new9 is refused before sending, so the only request the device has seen
        // is the first one.
        typePasswords(security, PWD, "new9", "new9");
        confirm(app.getString(R.string.txt_Change_Password));

        // the device's answer to the first request comes late
        assertEquals(1, device.pushIOCtrl(0, 819, new byte[4]));
        // Polls for up to 2 s of real time, running the looper each round, and stops early only if
        // the stored password changes. In that case the assert after it fails, since the late
        // success must store neither new password.
        long end = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < end && PWD.equals(storedPassword())) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(PWD, storedPassword());
    }

    @Test
    public void aConfirmationDifferingInCaseIsRefused() throws Exception {
        Activity security = row(hub(), R.id.layoutPwd);
        // Only the case of one letter differs, so the comparison must be case-sensitive for this
        // to be refused.
        typePasswords(security, PWD, "newpass99", "Newpass99");
        confirm(app.getString(R.string.tips_new_passwords_do_not_match));
        assertTrue(sent(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETPASSWORD_REQ).isEmpty());
    }

    @Test
    public void answeringTheDoorPhoneOpensTheLiveView() throws Exception {
        Activity call = ring();
        // Answering stops the ring at once: the static player is null before any reply arrives.
        call.findViewById(R.id.ibt_ringon).performClick();
        device.awaitIOCtrl(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DOORPHONE_ANSWER_REQ, 10000);
        assertNull(ToneListActity.mediaPlayer);
        // A first int of 0 in the answer reply is what opens live view and closes the call.
        device.pushIOCtrl(0, ANSWER_RESP, new byte[4]);
        AppStart.waitFor(() -> shadowOf(call).peekNextStartedActivity() != null, 10000);
        Intent liveView = shadowOf(call).getNextStartedActivity();
        assertEquals(LiveViewNewActivity.class.getName(), liveView.getComponent().getClassName());
        assertEquals(UID, liveView.getStringExtra("dev_uid"));
        assertTrue(liveView.getBooleanExtra("isAnswer", false));
        assertTrue(call.isFinishing());
    }

    @Test
    public void doorPhoneCallEndsWhenRejectedAnsweredElsewhereOrUnanswered() throws Exception {
        Activity rejected = ring();
        // Rejecting ends the call at once with RESULT_OK, with no request to wait for.
        rejected.findViewById(R.id.ibt_ringoff).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(rejected).getResultCode());
        assertNull(ToneListActity.mediaPlayer);
        // Each finished call is run through its teardown before the next ring opens a new call
        // screen.
        closed(rejected);

        Activity elsewhere = ring();
        elsewhere.findViewById(R.id.ibt_ringon).performClick();
        device.awaitIOCtrl(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DOORPHONE_ANSWER_REQ, 10000);
        // A 1 in byte 1 of the answer reply means someone else answered: the call shows a toast
        // and closes.
        device.pushIOCtrl(0, ANSWER_RESP, new byte[]{0, 1, 0, 0});
        toast(app.getString(R.string.txt_SomeoneResponded));
        closed(elsewhere);

        Activity noReply = ring();
        noReply.findViewById(R.id.ibt_ringon).performClick();
        // With no reply, the call times out within 30 s of looper time.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        toast(app.getString(R.string.txtTimeout));
        closed(noReply);

        Activity unanswered = ring();
        // Left untouched, the call closes on its own within 30 s.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        closed(unanswered);
        // None of these endings may start live view or any other screen.
        for (Activity call : new Activity[]{rejected, elsewhere, noReply, unanswered}) {
            assertNull(shadowOf(call).getNextStartedActivity());
        }
    }

    /** Main screen -> tile -> live view -> settings icon: the settings screen of the doorbell. */
    private EditDeviceActivity hub() throws Exception {
        // Sets the live field, which the ringtone test later backs out of. The settings icon is
        // tapped only once camera 0's channel 0 is connected.
        live = AppStart.open(AppStart.tapTile(main, 0));
        AppStart.waitFor(() -> InitCamActivity.cameraList.get(0).TK_isChannelConnected(0), 10000);
        live.findViewById(R.id.bar_right_imgBtn).performClick();
        return (EditDeviceActivity) AppStart.open(shadowOf(live).getNextStartedActivity());
    }

    /** Taps a row of the settings screen and opens the screen it starts. */
    private static Activity row(EditDeviceActivity hub, int id) throws Exception {
        hub.findViewById(id).performClick();
        return AppStart.open(shadowOf(hub).getNextStartedActivity());
    }

    /** The doorbell's event reaches the app: the call screen the main screen opens for it. */
    private Intent ringIntent() {
        // The doorbell notification path has main start the call screen; the looper is run so that
        // the start is recorded.
        NotificationHelper.showDoorbellNotification(app, UID, "Visitor", "2000", 0);
        ShadowLooper.idleMainLooper();
        Intent started;
        // Drains main's started intents until one for PhoneCallActivity, skipping intents with no
        // component or another class. Gives null if none is found.
        while ((started = shadowOf(main).getNextStartedActivity()) != null
                && (started.getComponent() == null || !started.getComponent().getClassName().equals(PhoneCallActivity.class.getName()))) {
            // the main screen's permission requests
        }
        return started;
    }

    private Activity ring() throws Exception {
        Activity call = AppStart.open(ringIntent());
        // Waits for the connection and asserts the ringtone is playing, the state every door-phone
        // test starts from.
        AppStart.waitFor(() -> InitCamActivity.cameraList.get(0).TK_isChannelConnected(0), 10000);
        ShadowLooper.idleMainLooper();
        assertTrue(ToneListActity.mediaPlayer.isPlaying());
        return call;
    }

    private static void back(Activity screen) {
        // The back key goes through onKeyDown rather than onBackPressed, so the screen's own key
        // handling runs and sets the result the ringtone test reads afterwards.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
    }

    /** A screen that finished: the system pauses, stops and destroys it. */
    private static void closed(Activity screen) {
        // Robolectric leaves a finished activity in its last state; these calls run its teardown
        // as the system would after it finishes.
        assertTrue(screen.isFinishing());
        Instrumentation system = InstrumentationRegistry.getInstrumentation();
        system.callActivityOnPause(screen);
        system.callActivityOnStop(screen);
        system.callActivityOnDestroy(screen);
        ShadowLooper.idleMainLooper();
    }

    private static void typePasswords(Activity screen, String old, String changed, String confirm) {
        ((EditText) screen.findViewById(R.id.edtOldPwd)).setText(old);
        ((EditText) screen.findViewById(R.id.edtNewPwd)).setText(changed);
        ((EditText) screen.findViewById(R.id.edtConfirmPwd)).setText(confirm);
        // Tapping change runs the screen's checks. The looper is then run so any dialog or request
        // it posts is in place for the caller.
        screen.findViewById(R.id.btn_change).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** A tap at that fraction of the bar's width. */
    private static void touch(SeekBar bar, float fraction) {
        // The x position is measured inside the track padding. On a 200-px bar with 10 px of
        // padding each side, 0.72 gives 10 + 0.72 × 180 = 139.6.
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        // A down then an up at the same point make a tap; 0 and 10 are the event times in ms.
        bar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
    }

    private String storedPassword() {
        // Opens a new DeviceDatabase and closes it together with the cursor. The UID's row is
        // expected to exist, because getString reads the first row.
        try (SQLiteDatabase db = new DeviceDatabase(app).getDatabase();
             Cursor cursor = db.rawQuery("SELECT view_pwd FROM device WHERE dev_uid = ?", new String[]{UID})) {
            cursor.moveToFirst();
            return cursor.getString(0);
        }
    }

    private List<byte[]> sent(int type) {
        List<byte[]> payloads = new ArrayList<>();
        // Keeps the order the device received the requests in, so index 0 is the first request of
        // that type.
        for (StandInP2P.IOCtrl ioCtrl : device.received()) {
            if (ioCtrl.type == type) {
                payloads.add(ioCtrl.payload);
            }
        }
        return payloads;
    }

    private static void toast(String text) throws InterruptedException {
        // Checks the latest toast's text without resetting it, so a toast already showing the text
        // passes at once.
        AppStart.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), 10000);
    }

    /** The message dialog on top shows that text; the user taps its OK. */
    private static void confirm(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The expected text doubles as the failure message.
        assertTrue(text, dialog.isShowing() && AppStart.visibleTexts(dialog.getWindow().getDecorView()).contains(text));
        dialog.findViewById(R.id.btn_dialog_ok).performClick();
        ShadowLooper.idleMainLooper();
    }

    private DataSource tone(int raw) {
        // Builds the android.resource URI from the resource id. The player's data source is
        // compared with this form.
        return DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/" + raw));
    }

    /** One access point of the 833 reply: ssid[32], mode, encryption (1 open), signal, status (1 current). */
    private static byte[] ap(String ssid, int enctype, int signal, int status) {
        // copyOf pads the SSID bytes with zeros to 36, so the name ends at its first zero within
        // 32 bytes. An SSID of 32 bytes or more would lose its end to truncation or to the four
        // fields.
        byte[] ap = Arrays.copyOf(ssid.getBytes(), 36);
        ap[32] = 1;
        ap[33] = (byte) enctype;
        ap[34] = (byte) signal;
        ap[35] = (byte) status;
        return ap;
    }

    private static byte[] wifiList(byte[]... aps) {
        // The first 4 bytes hold the count, little-endian, and copyOf zero-pads to the full size.
        // Three points make 4 + 3 × 36 = 112 bytes, with the second point at offset 40.
        byte[] list = Arrays.copyOf(Packet.intToByteArray_Little(aps.length), 4 + 36 * aps.length);
        for (int i = 0; i < aps.length; i++) {
            System.arraycopy(aps[i], 0, list, 4 + 36 * i, 36);
        }
        return list;
    }

    private static String text(byte[] data, int offset) {
        int end = offset;
        // Stops at the first zero or after 32 bytes. Cafe followed by zeros gives Cafe, and an
        // all-zero field gives the empty text.
        while (end < offset + 32 && data[end] != 0) {
            end++;
        }
        return new String(data, offset, end - offset);
    }
}
