/*
 * Drives the live views under Robolectric from the main screen's first tile, with a device
 * registered in StandInP2P that answers IOCTRLs and accepts fed video and audio. open stores the
 * device row, registers the device with a password that may differ from the stored one, runs the
 * test's answers hook and taps the tile. live builds on it to reach a connected screen with video.
 * Tests then tap controls, fill dialogs, rotate, touch views or move the main looper ahead, and
 * check the IOCTRLs received, the status text, toasts and the stored row. setUp grants the audio
 * and storage permissions, and tearDown restores the default time zone and AppUtils.sampleRate,
 * which two tests change.
 */
package com.tutk.kalay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.SurfaceTexture;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.clarecontrols.clarevisionplustutk.R;
import com.tutk.IOTC.AVFrame;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Packet;
import com.tutk.IOTC.StandInP2P;
import com.tutk.IOTC.VideoMonitor;
import com.tutk.kalay.camera.IdPairCodec;
import com.tutk.kalay.camera.IntegerCodec;
import com.tutk.kalay.dewarp.DewarpView;
import com.tutk.kalay.util.StoragePathUtils;
import com.tutk.module.kidewarp.KIDewarp;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The live views as a user reaches them (main screen, tap on the device's tile), with the stand-in
 * device answering and streaming: LiveViewNewActivity's jobs, and FisheyeLiveViewActivity's where
 * its path differs.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveViewTest extends ServerScreenTest {

    private static final String UID = "LIVE0000000000000001";
    private static final String PWD = "Passw0rd1";
    private static final byte[] I_FRAME = {0, 0, 0, 1, 0x65, 1, 2, 3};

    /**
     * The firmware test replaces this with a UID of its own; every other test uses UID.
     */
    private String uid = UID;
    private StandInP2P.Device device;
    private Activity screen;
    /** How the device answers, set before the screen connects to it. */
    private java.util.function.Consumer<StandInP2P.Device> answers = d -> { };
    /**
     * Both values are saved when the test object is built and put back in tearDown.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private final int sampleRate = AppUtils.sampleRate;

    @Before
    public void setUp() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
        AppUtils.sampleRate = sampleRate;
    }

    /**
     * Stores the device (type, view password `stored`, debug mode) as the add screens do, opens the
     * main screen, has the device (password `actual`) answer, and taps its tile.
     */
    private void open(String stored, String actual, int type, int debugMode) throws Exception {
        DeviceDatabase db = new DeviceDatabase(app);
        // The id returned by addDevice goes straight to updateDevice, which stores the debug mode.
        // The fisheye tests pass type 3.
        db.updateDevice(db.addDevice("Cam", uid, "", "", "admin", stored, 0, 0, type, 0), uid, debugMode, 0);
        NewMultiViewActivity main = AppStart.mainScreen();
        // When actual differs from stored, the screen reaches the wrong-password state.
        device = StandInP2P.addDevice(uid, "admin", actual);
        // The default 882 reply ends in 0. The flip test swaps it for one ending in 1.
        answers.accept(device.reply(882, 883, new byte[]{0, 0, 0, 0, 0}));
        screen = AppStart.open(AppStart.tapTile(main, 0));
    }

    /** The camera's live view, connected, with the device's video on the monitor. */
    private void live(int debugMode) throws Exception {
        open(PWD, PWD, 0, debugMode);
        // Waits for the connected status and the first 512, feeds one frame on channel 0, and
        // takes an enabled recording button as the sign that video reached the monitor.
        awaitStatus(R.string.connstus_connected);
        await(512);
        assertEquals(1, device.feedVideo(0, 78, true, I_FRAME));
        AppStart.waitFor(() -> view(R.id.buttonRecording).isEnabled(), 10000);
    }

    private View view(int id) {
        return screen.findViewById(id);
    }

    /** A user's tap: only on a control that is shown and enabled. */
    private void tap(int id) {
        View control = view(id);
        // Both checks fail the test before a click could reach a hidden or disabled control.
        assertTrue("not shown: " + control, control.isShown());
        assertTrue("not enabled: " + control, control.isEnabled());
        control.performClick();
        ShadowLooper.idleMainLooper();
    }

    private void awaitStatus(int text) throws InterruptedException {
        TextView status = (TextView) view(R.id.btn_ConnectionStatus);
        AppStart.waitFor(() -> app.getString(text).contentEquals(status.getText()), 10000);
    }

    private StandInP2P.IOCtrl await(int type) throws InterruptedException {
        // Waits up to 10 s. A null result fails with the missing type in the message.
        StandInP2P.IOCtrl sent = device.awaitIOCtrl(type, 10000);
        assertNotNull("no " + type, sent);
        return sent;
    }

    /** The IOCTRLs of that type the device has received. */
    private long count(int type) {
        return device.received().stream().filter(c -> c.type == type).count();
    }

    private void awaitCount(int type, long n) throws InterruptedException {
        // Passes at n or more, so later duplicates do not break the wait.
        AppStart.waitFor(() -> count(type) >= n, 10000);
    }

    private Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog must exist and still be showing.
        assertTrue(dialog != null && dialog.isShowing());
        return dialog;
    }

    private String dialogText() {
        return ((TextView) dialog().findViewById(R.id.tv_dialog_text)).getText().toString();
    }

    /** Types into the fields of the dialog shown (field ids, then texts) and taps its OK. */
    private void fill(int[] fields, String... texts) {
        Dialog dialog = dialog();
        for (int i = 0; i < fields.length; i++) {
            ((EditText) dialog.findViewById(fields[i])).setText(texts[i]);
        }
        // OK is tapped only after every field is filled, and idling the looper runs its handling.
        dialog.findViewById(R.id.btnOK).performClick();
        ShadowLooper.idleMainLooper();
    }

    private String stored(String column) {
        // Reads the column from the device row with this uid. A missing row fails the moveToFirst
        // assertion.
        try (SQLiteDatabase db = new DeviceDatabase(app).getDatabase();
             Cursor c = db.query("device", new String[]{column}, "dev_uid = ?", new String[]{uid}, null, null, null)) {
            assertTrue(c.moveToFirst());
            return c.getString(0);
        }
    }

    /** The phone turned to landscape (or back), as the host reports it to the screen. */
    private void rotate(String qualifier) {
        RuntimeEnvironment.setQualifiers(qualifier);
        // Changing the qualifiers does not reach the open activity by itself, so the new
        // configuration is passed to the screen directly.
        screen.onConfigurationChanged(screen.getResources().getConfiguration());
        ShadowLooper.idleMainLooper();
    }

    private void touch(int id, int action) {
        // A one-point event at (5, 5) in the view's own coordinates.
        view(id).dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 5, 5, 0));
        ShadowLooper.idleMainLooper();
    }

    /** The index-th IOCTRL of that type the device received. */
    private StandInP2P.IOCtrl sent(int type, long index) {
        // The index counts from 0, and get() throws when there are fewer matches.
        return device.received().stream().filter(c -> c.type == type).skip(index).findFirst().get();
    }

    private int ptzCommandAt(long index) {
        // The PTZ command is the first payload byte of the index-th 0x206.
        return sent(0x206, index).payload[0];
    }

    @Test
    public void connectsAndShowsOnline() throws Exception {
        open(PWD, PWD, 0, 0);
        awaitStatus(R.string.connstus_connected);
        // The first 512 carries 0 in its first little-endian int.
        assertEquals(0, Packet.byteArrayToInt_Little(await(512).payload, 0));
    }

    @Test
    public void videoReachesTheMonitorAndEnablesTheControls() throws Exception {
        live(0);
        // The rl_online overlay is hidden once video runs, and the audio buttons are on.
        assertFalse(view(R.id.rl_online).isShown());
        assertTrue(view(R.id.btnSpeaker).isEnabled() && view(R.id.btnSound).isEnabled());
        await(802);
    }

    @Test
    public void aDecoderThatFailsStartsTheVideoAgain() throws Exception {
        // Every decode call throws, so the first frame decoded in hardware fails.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> {
            throw new IllegalStateException("decoder error");
        }));
        open(PWD, PWD, 0, 0);
        awaitStatus(R.string.connstus_connected);
        await(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_START);
        // the monitor's surface is ready, which starts the hardware decoder on the next frame
        VideoMonitor monitor = (VideoMonitor) view(R.id.mVideoMonitor);
        SurfaceTexture texture = new SurfaceTexture(0);
        monitor.setSurfaceTexture(texture);
        monitor.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 640, 480);
        assertEquals(1, device.feedVideo(0, 78, true, I_FRAME));
        // After the failure the app sends a stop and then a second start.
        awaitCount(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_STOP, 1);
        awaitCount(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_START, 2);
    }

    @Test
    public void offlineDeviceShowsOffline() throws Exception {
        // The device is offline from the start: the status shows disconnect, the play overlay
        // shows, and no 512 is ever sent.
        answers = d -> d.online(false);
        open(PWD, PWD, 0, 0);
        awaitStatus(R.string.connstus_disconnect);
        assertTrue(view(R.id.play_img).isShown());
        assertEquals(0, count(512));
    }

    @Test
    public void wrongPasswordAsksForItSavesItAndConnects() throws Exception {
        // The stored password differs from the device's. Tapping the overlay asks for it, the
        // right one is saved to view_pwd, and the screen then connects.
        open("Old0password", PWD, 0, 0);
        awaitStatus(R.string.connstus_wrong_password);
        tap(R.id.rl_online);
        fill(new int[]{R.id.edtText}, PWD);
        assertEquals(PWD, stored("view_pwd"));
        awaitStatus(R.string.connstus_connected);
    }

    @Test
    public void listenStartsTheDeviceAudioAndPlaysIt() throws Exception {
        // AudioTrack accepts encoding 16, and the listener adds up the bytes the app writes to it.
        ShadowAudioTrack.addAllowedNonPcmEncoding(16);
        AtomicInteger played = new AtomicInteger();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length));
        live(0);
        tap(R.id.btnSound);
        assertEquals(0, Packet.byteArrayToInt_Little(await(768).payload, 0));
        // G.711 mu-law frames, as the device streams them
        AppStart.waitFor(() -> device.feedAudio(0, AVFrame.MEDIA_CODEC_AUDIO_G711, 2, new byte[160]) == 1 && played.get() > 0, 10000);
        tap(R.id.btnSound);
        await(769);
    }

    @Test
    public void talkSendsTheMicrophoneToTheDevice() throws Exception {
        // the phone's microphone: a rate whose buffer fits whole frames, read at its own pace
        AppUtils.sampleRate = 8000;
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                SystemClock.sleep(20);
                // Returns a full buffer every time, so the talk path always has whole frames to
                // send.
                return size;
            }
        });
        live(0);
        tap(R.id.btnSpeaker);
        // After 848, the device must receive talk audio; the second tap sends 849.
        await(848);
        AppStart.waitFor(() -> !device.talkAudio().isEmpty(), 10000);
        tap(R.id.btnSpeaker);
        await(849);
    }

    @Test
    public void recordingWritesTheVideoToAFile() throws Exception {
        // Registers free space for external storage, so the recording check passes; compare the
        // error test, which registers none.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 200000, 200000, 200000);
        live(0);
        tap(R.id.buttonRecording);
        AppStart.waitFor(() -> view(R.id.layoutRecording).isShown(), 10000);
        // The recording goes in the parent folder of the record path for UID on channel 0.
        File dir = new File(StoragePathUtils.getRecordFilePath(UID, 0)).getParentFile();
        // Frames are fed again on each poll until exactly one non-empty file exists.
        AppStart.waitFor(() -> device.feedVideo(0, 78, true, I_FRAME) == 1
                && dir.listFiles().length == 1 && dir.listFiles()[0].length() > 0, 10000);
        tap(R.id.buttonRecording);
        assertEquals(app.getString(R.string.live_record_end), ((TextView) view(R.id.recording_tip)).getText().toString());
    }

    @Test
    public void fullScreenTurnsToLandscapeAndBackReturns() throws Exception {
        live(0);
        tap(R.id.btnFullScreen);
        // Full screen only requests landscape. The layout changes once rotate reports the new
        // configuration.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.getRequestedOrientation());
        rotate("+land");
        assertTrue(view(R.id.toolbarLayout).isShown());
        assertFalse(view(R.id.btn_ConnectionStatus).isShown());
        // Back in landscape requests sensor portrait instead of finishing the screen.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, screen.getRequestedOrientation());
        assertFalse(screen.isFinishing());
        rotate("+port");
        assertTrue(view(R.id.btn_ConnectionStatus).isShown());
        assertFalse(view(R.id.toolbarLayout).isShown());
    }

    @Test
    public void flipAndMirrorToggleTheModeTheDeviceReports() throws Exception {
        // the device shows its picture flipped (mode 1) and takes every new mode
        answers = d -> d.reply(882, 883, new byte[]{0, 0, 0, 0, 1}).reply(880, 881, new byte[5]);
        live(0);
        tap(R.id.buttonVertical);
        // With the device reporting 1, the vertical tap sends IdPairCodec (0, 0), and the app asks
        // for 882 again.
        assertArrayEquals(IdPairCodec.encode(0, 0), await(880).payload);
        awaitCount(882, 2);
        tap(R.id.buttonHorizontal);
        awaitCount(880, 2);
        // The horizontal tap then sends (0, 3) as the second 880.
        assertArrayEquals(IdPairCodec.encode(0, 3), sent(880, 1).payload);
    }

    @Test
    public void ptzRoundMenuAndArrowsSendStepsHoldAndStop() throws Exception {
        live(0);
        tap(R.id.btn_ptz);
        View menu = view(R.id.dl_rmv);
        assertTrue(menu.isShown());
        // a tap on the upper sector of the round pad
        float x = menu.getWidth() / 2f;
        float y = menu.getHeight() / 2f - Math.min(menu.getWidth(), menu.getHeight()) / 3f;
        long t = SystemClock.uptimeMillis();
        // A down and up on the upper sector send one 0x206 with command 1.
        menu.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        menu.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        awaitCount(0x206, 1);
        assertEquals(1, ptzCommandAt(0));

        rotate("+land");
        assertTrue(view(R.id.iv_lv_ptz_right).isShown());
        // A short press on the right arrow in landscape sends command 6.
        touch(R.id.iv_lv_ptz_right, MotionEvent.ACTION_DOWN);
        touch(R.id.iv_lv_ptz_right, MotionEvent.ACTION_UP);
        awaitCount(0x206, 2);
        assertEquals(6, ptzCommandAt(1));
        // held longer than a step
        touch(R.id.iv_lv_ptz_left, MotionEvent.ACTION_DOWN);
        // The hold lasts 450 ms of real time while the looper moves 400 ms ahead, so the repeat
        // fires before the release.
        Thread.sleep(450);
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        awaitCount(0x206, 3);
        touch(R.id.iv_lv_ptz_left, MotionEvent.ACTION_UP);
        // The third command, sent while held, is 3, and the last one after the release is 0.
        assertEquals(3, ptzCommandAt(2));
        awaitCount(0x206, 4);
        assertEquals(0, ptzCommandAt(count(0x206) - 1));
    }

    @Test
    public void renameRefusesATakenNameAndSavesANewOne() throws Exception {
        live(0);
        tap(R.id.tvTitle);
        // "CAM" differs from the stored nickname "Cam" only in case, and the test expects it
        // refused as taken.
        fill(new int[]{R.id.edtText}, "CAM");
        assertEquals(app.getString(R.string.txt_add_camera_name_already_exists), ShadowToast.getTextOfLatestToast());
        fill(new int[]{R.id.edtText}, "Porch");
        // "Porch" must reach both the title and the dev_nickname column.
        assertEquals("Porch", ((TextView) view(R.id.tvTitle)).getText().toString());
        assertEquals("Porch", stored("dev_nickname"));
    }

    @Test
    public void settingsAndEventListOpenWithTheDeviceExtras() throws Exception {
        live(0);
        tap(R.id.bar_right_imgBtn);
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(EditDeviceActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(UID, settings.getStringExtra("dev_uid"));
        assertEquals(PWD, settings.getStringExtra("view_pwd"));
        tap(R.id.btn_eventlist);
        Intent events = shadowOf(screen).getNextStartedActivity();
        assertEquals(EventListNewActivity.class.getName(), events.getComponent().getClassName());
        // The event list gets the status text and channel 0 as extras.
        assertEquals(app.getString(R.string.connstus_connected), events.getStringExtra("conn_status"));
        assertEquals(0, events.getIntExtra("camera_channel", -1));
        // the device was deleted in the settings screen
        shadowOf(screen).receiveResult(settings, 1, null);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void weakPasswordIsChangedOnTheDeviceAndReconnects() throws Exception {
        // With "admin" both stored and on the device, connecting raises the change-password
        // prompt.
        open("admin", "admin", 0, 0);
        awaitStatus(R.string.connstus_connected);
        assertEquals(app.getString(R.string.txt_modify_camera_password), dialogText());
        dialog().findViewById(R.id.btn_dialog_ok).performClick();
        // On 818 the device registers UID again with the new password and replies 819 with four
        // zero bytes.
        device.answer(818, request -> {
            StandInP2P.addDevice(UID, "admin", "NewPassw0rd");
            return new StandInP2P.IOCtrl(request.channel, 819, new byte[4]);
        });
        fill(new int[]{R.id.edtOldPassword, R.id.edtNewPassword, R.id.edtConfirmPassword}, "admin", "NewPassw0rd", "NewPassw0rd");
        // The new password is read from offset 32 of the 818 payload, 11 bytes being its length.
        assertEquals("NewPassw0rd", new String(await(818).payload, 32, 11));
        // The new password is saved, a success dialog shows, and the screen connects again.
        AppStart.waitFor(() -> "NewPassw0rd".equals(stored("view_pwd")), 10000);
        assertEquals(app.getString(R.string.txt_Change_Password_Success), dialogText());
        awaitStatus(R.string.connstus_connected);
    }

    @Test
    public void newerFirmwareIsOfferedAndTheUpgradeFollowed() throws Exception {
        // a UID of its own: the screen's 3-minute reconnect countdown outlives the test
        uid = "LIVE0000000000000002";
        // The server entry is keyed by vendor, name and model, with version "200".
        JSONObject firmware = new JSONObject().put("version", "200").put("file_checksum", "0123456789abcdef0123456789abcdef")
                .put("file_size", 4096).put("url", servers.firmware.url() + "/fw.bin");
        servers.firmware.put("Vendor", "Name", "Model", firmware);
        // The device info reply puts the model at offset 0, the name at 32 and the vendor at 64,
        // matching the server key, and the int 100 at 96.
        byte[] info = new byte[112];
        System.arraycopy("Model".getBytes(), 0, info, 0, 5);
        System.arraycopy("Name".getBytes(), 0, info, 32, 4);
        System.arraycopy("Vendor".getBytes(), 0, info, 64, 6);
        System.arraycopy(Packet.intToByteArray_Little(100), 0, info, 96, 4);
        info[108] = 1;
        answers = d -> d.reply(0x800A, 32779, new byte[]{1, 0, 0, 0}).reply(0x8015, 32790, info);
        open(PWD, PWD, 0, 0);
        AppStart.waitFor(() -> view(R.id.layout_ota).isShown(), 10000);
        tap(R.id.layout_update_ota);
        // Tapping update sends 0x8001 with the firmware URL in its payload.
        assertTrue(new String(await(0x8001).payload).contains(servers.firmware.url() + "/fw.bin"));
        TextView progress = (TextView) view(R.id.tv_loading);
        // A pushed 32770 whose first byte is 50 shows 50 in the progress text. One with 100 and
        // byte 4 set shows the wait hint, and the device then drops.
        device.pushIOCtrl(0, 32770, new byte[]{50, 0, 0, 0, 0, 0, 0, 0});
        AppStart.waitFor(() -> progress.getText().toString().contains("50"), 10000);
        device.pushIOCtrl(0, 32770, new byte[]{100, 0, 0, 0, 1, 0, 0, 0});
        AppStart.waitFor(() -> app.getString(R.string.txt_upgrade_firmware_wait_hint3).contentEquals(progress.getText()), 10000);
        awaitStatus(R.string.connstus_disconnect);
    }

    @Test
    public void timeZoneWithDaylightSavingIsSentOnConnect() throws Exception {
        // UTC-5 with an hour of daylight saving that starts two months from now: none today
        int month = Calendar.getInstance().get(Calendar.MONTH);
        // The raw offset is -5 hours. Daylight saving runs from two months ahead to four months
        // ahead, modulo 12, so the current month lies outside it.
        TimeZone.setDefault(new SimpleTimeZone(-5 * 3600000, "UTC-5", (month + 2) % 12, 1, 0, 0, (month + 4) % 12, 1, 0, 0));
        open(PWD, PWD, 0, 0);
        // The 0x30000009 payload is -18000 seconds, the raw offset with no daylight-saving hour.
        assertArrayEquals(IntegerCodec.encode(-5 * 3600), await(0x30000009).payload);
    }

    @Test
    public void debugPanelShowsTheSessionFigures() throws Exception {
        // Debug mode 1 shows the info panel with a connection-mode text.
        live(1);
        AppStart.waitFor(() -> view(R.id.pnlCameraInfo).isShown(), 10000);
        assertTrue(((TextView) view(R.id.txtConnectionMode)).getText().length() > 0);
    }

    @Test
    public void thirtyMinutesOfViewingAskToGoOn() throws Exception {
        live(0);
        // Thirty minutes of looper time raise the continue dialog, and the app sends 513. OK then
        // sends a second 512.
        ShadowLooper.idleMainLooper(30, TimeUnit.MINUTES);
        assertEquals(app.getString(R.string.txtliveview), dialogText());
        await(513);
        dialog().findViewById(R.id.btn_dialog_ok).performClick();
        awaitCount(512, 2);
    }

    @Test
    public void thirtyMinutesAfterTheDeviceWentOfflineAskNothing() throws Exception {
        live(0);
        device.online(false);
        awaitStatus(R.string.connstus_disconnect);
        // After the device dropped, the same 30 minutes must not raise that dialog.
        ShadowLooper.idleMainLooper(30, TimeUnit.MINUTES);
        Dialog latest = ShadowDialog.getLatestDialog();
        assertFalse(latest != null && latest.isShowing()
                && app.getString(R.string.txtliveview).equals(((TextView) latest.findViewById(R.id.tv_dialog_text)).getText().toString()));
    }

    /** MAX/MID/MIN: with video running, a tap asks the device for that quality and restarts the video. */
    @Test
    public void qualityButtonAsksTheDeviceForThatQuality() throws Exception {
        live(0);
        device.reply(800, 801, new byte[4]);
        // With the 800 reply set, tapping QVGA and then MAX sends IdPairCodec (0, 1) and a second
        // 512. MAX then turns to the highlight color.
        tap(R.id.buttonQVGA);
        tap(R.id.btnMAX);
        assertArrayEquals(IdPairCodec.encode(0, 1), await(800).payload);
        awaitCount(512, 2);
        int highlight = app.getColor(R.color.color_custom_content_text_highlight);
        AppStart.waitFor(() -> ((Button) view(R.id.btnMAX)).getCurrentTextColor() == highlight, 10000);
    }

    @Test
    public void errorPathsLowStorageDeviceGoneAndEmptyPassword() throws Exception {
        live(0);
        // no free space registered: the phone reports 0 MB
        tap(R.id.buttonRecording);
        // With no free space registered, recording is refused with the size toast and its layout
        // never shows.
        assertEquals(app.getString(R.string.recording_tips_size), ShadowToast.getTextOfLatestToast());
        assertFalse(view(R.id.layoutRecording).isShown());

        device.online(false);
        awaitStatus(R.string.connstus_disconnect);

        // After the device drops, it is registered again with another password, so tapping the
        // overlay reconnects into the wrong-password state.
        StandInP2P.addDevice(UID, "admin", "Other0password");
        tap(R.id.rl_online);
        awaitStatus(R.string.connstus_wrong_password);
        tap(R.id.rl_online);
        // An empty entry gives the input-password toast, keeps the dialog open and leaves view_pwd
        // unchanged.
        fill(new int[]{R.id.edtText}, "");
        assertEquals(app.getString(R.string.txt_input_password), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog().findViewById(R.id.edtText).isShown());
        assertEquals(PWD, stored("view_pwd"));
    }

    @Test
    public void fisheyeStartsItsVideoWhenThePlayOverlayIsTapped() throws Exception {
        open(PWD, PWD, 3, 0);
        awaitStatus(R.string.connstus_connected);
        // Type 3 connects with the play overlay still shown and sends no 512 within 500 ms, until
        // the overlay is tapped.
        assertTrue(view(R.id.play_img).isShown());
        assertNull(device.awaitIOCtrl(512, 500));
        tap(R.id.rl_online);
        await(512);
    }

    @Test
    public void fisheyeSwitchesPanoAndSphereOnceItsSurfaceIsReady() throws Exception {
        open(PWD, PWD, 3, 0);
        awaitStatus(R.string.connstus_connected);
        DewarpView dewarp = (DewarpView) view(R.id.dewarpview);
        // the host creates the view's GL surface
        dewarp.surfaceCreated(dewarp.getHolder());
        tap(R.id.btn_DewarpMode);
        // The first tap gives Pano with its pano drawable, and the second tap gives Sphere.
        assertEquals(KIDewarp.KIDewarpMode.KIDewarp_Pano, dewarp.getmMode());
        assertEquals(R.drawable.btn_dewarp_fisheye_pano, shadowOf(((ImageButton) view(R.id.btn_DewarpMode)).getDrawable()).getCreatedFromResId());
        tap(R.id.btn_DewarpMode);
        assertEquals(KIDewarp.KIDewarpMode.KIDewarp_Sphere, dewarp.getmMode());
    }
}
