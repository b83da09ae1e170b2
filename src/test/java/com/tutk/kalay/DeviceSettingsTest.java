/*
 * Walks the hub's rows and checks what each row sends the StandInP2P device, what it shows, and
 * what reaches the push server, the firmware server and the database. The rows are time sync,
 * notifications, removal, device information and upgrade, motion detection, recording mode and SD
 * card. hub stores a new device row with the given ota and notification values, opens main,
 * registers the device and reaches the hub through the connected live view. Along the way it sets
 * the shared device, main and live fields that the other helpers use. Replies are set up before
 * the screen that asks for them opens. reply gives fixed payloads, while settle lets the test
 * choose or withhold the result and read the payloads sent.
 */
package com.tutk.kalay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.clarecontrols.clarevisionplustutk.R;
import com.tutk.IOTC.Packet;
import com.tutk.IOTC.StandInP2P;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * The settings of one camera as a user reaches them: main screen, its tile, the live view's
 * settings icon (EditDeviceActivity, the hub), and the hub's rows. The other rows (Wi-Fi, light,
 * ringtone, password) and the door-phone call are in another class.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsTest extends ServerScreenTest {
    private static final String UID = "UID-PORCH";
    private static final String PWD = "Porch2024cam";
    /**
     * 32 characters, matching the first 32 bytes of the upgrade request.
     */
    private static final String CHECKSUM = "0123456789abcdef0123456789abcdef";
    /**
     * These three are the texts the screens show for a change that was done, refused, or not
     * answered.
     */
    private static final String SAVED = "Settings saved.";
    private static final String NOT_SAVED = "The change could not be saved";
    private static final String TIMEOUT = "The connection timed out";
    private StandInP2P.Device device;
    private NewMultiViewActivity main;
    private Activity live;

    /** Main screen, the camera's tile, live view once connected, its settings icon: the hub. */
    private EditDeviceActivity hub(int ota, int notification) throws Exception {
        disconnectCameras();
        DeviceDatabase db = new DeviceDatabase(RuntimeEnvironment.getApplication());
        // updateDevice with a UID and two numbers sets debug_mode to 0 and notification_mode to
        // the argument; ota is addDevice's last number.
        db.updateDevice(db.addDevice("Porch", UID, "", "", "admin", PWD, 3, 0, 0, ota), UID, 0, notification);
        main = AppStart.mainScreen();
        device = StandInP2P.addDevice(UID, "admin", PWD);
        live = AppStart.open(AppStart.tapTile(main, 0));
        AppStart.waitFor(() -> InitCamActivity.cameraList.get(0).TK_isChannelConnected(0), 10000);
        return (EditDeviceActivity) tap(live, R.id.bar_right_imgBtn);
    }

    /** Taps a row (or button) and opens the screen it starts. */
    private static Activity tap(Activity screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        return AppStart.open(shadowOf(screen).getNextStartedActivity());
    }

    /** Taps a row of the screen's list. */
    private static void tapRow(Activity screen, int position) {
        shadowOf((ListView) screen.findViewById(R.id.lvTimeZone)).performItemClick(position);
    }

    /** Hands the result a finished screen set to the screen that started it, as the system does. */
    private static void returnResult(Activity from, Activity to) {
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    private static byte[] ints(int... values) {
        // Each value fills 4 little-endian bytes from offset 4 × i, and the array is at least 8
        // bytes. ints(40) gives 40 followed by four zero bytes, and ints(1, 2, 3) gives 12 bytes.
        byte[] payload = new byte[Math.max(8, values.length * 4)];
        for (int i = 0; i < values.length; i++) {
            System.arraycopy(Packet.intToByteArray_Little(values[i]), 0, payload, i * 4, 4);
        }
        return payload;
    }

    /**
     * The device answers each request of that type with result (0: done) in reply type request + 1,
     * at int 0 and at byte 4 (where the format reply has it); with null it does not answer. Gives
     * the payloads of the requests it gets.
     */
    private List<byte[]> settle(int request, Integer result) {
        // The answer handler adds to this list while the test reads it; a copy-on-write list
        // allows both without locking.
        List<byte[]> sent = new CopyOnWriteArrayList<>();
        device.answer(request, r -> {
            sent.add(r.payload);
            // The reply type is the request's plus one, so 0x816 is answered as 0x817, and the
            // result sits in both the first and the second int. A later settle for the same type
            // must take the place of this handler, as refusedThenUnanswered relies on.
            return result == null ? null : new StandInP2P.IOCtrl(r.channel, request + 1, ints(result, result));
        });
        return sent;
    }

    /** The device's storage (817): total and free MB at 40 and 44. */
    private void storage(int total, int free) {
        byte[] info = new byte[48];
        // storage(30436, 12000) shows as 30436 MB total and 12000 MB free. storage(-1, 0) shows 0
        // MB and counts as no card.
        System.arraycopy(ints(total, free), 0, info, 40, 8);
        device.reply(0x330, 817, info);
    }

    /** The device's 32790 reply: model, name, vendor, firmware version, storage and region 0 (CN). */
    private void deviceInfo(int version) {
        byte[] info = new byte[112];
        String[] names = {"PC-100", "Porch Cam", "Clare"};
        for (int i = 0; i < 3; i++) {
            // Model, name and vendor take 32 bytes each from 0, 32 and 64, ended by the zeroed
            // array, and show as PC-100, Porch Cam and Clare.
            System.arraycopy(names[i].getBytes(), 0, info, i * 32, names[i].length());
        }
        // The version is an int at byte 96; 10 shows as 10.
        System.arraycopy(ints(version), 0, info, 96, 4);
        device.reply(0x8015, 32790, info);
    }

    /**
     * The hub's "Device information" for a camera on firmware 10 whose latest firmware is the given
     * version, once the screen shows that version.
     */
    private Activity deviceInformation(String latest) throws Exception {
        // The row is stored with ota 1, and the device reports firmware 10.
        EditDeviceActivity hub = hub(1, 0);
        deviceInfo(10);
        // The firmware server's entry is keyed by the same vendor, name and model the device
        // reports.
        servers.firmware.put("Clare", "Porch Cam", "PC-100", new JSONObject().put("version", latest)
                .put("file_checksum", CHECKSUM).put("file_size", 4096).put("url", servers.firmware.url() + "/fw.bin"));
        Activity info = tap(hub, R.id.layoutInfo);
        // Callers read the upgrade button only after this wait, once the latest version has
        // arrived.
        AppStart.waitFor(() -> latest.equals(text(info, R.id.txtDeviceLatestVersion)), 10000);
        return info;
    }

    private static void syncTime(Activity hub) {
        hub.findViewById(R.id.layout_sync).performClick();
        // Sync asks first, and only the OK sends the request.
        confirm();
    }

    /** The hub's event settings once they show what the device reads: detection on, medium. */
    private Activity eventSettings(Activity hub) throws Exception {
        // The second int, 50, is the level the screen shows as Medium. The motion test sends on
        // the same scale at byte 4: 0 for off and 100 for Highest.
        device.reply(0x326, 807, ints(0, 50));
        Activity events = tap(hub, R.id.layoutEvent);
        AppStart.waitFor(((Switch) events.findViewById(R.id.swMain))::isChecked, 10000);
        assertEquals("Medium", text(events, R.id.tvSens));
        return events;
    }

    /** The device refuses what the action asks, then does not answer it: the screen says so each time. */
    private void refusedThenUnanswered(int request, Runnable action, boolean timeoutDialog) throws Exception {
        // Result 1 is a refusal, which the screen reports as the NOT_SAVED toast.
        settle(request, 1);
        action.run();
        waitForToast(NOT_SAVED);
        // From here the device takes the request and never answers, so only the 20 s timeout ends
        // it. Some screens report that in a dialog, others in a toast.
        settle(request, null);
        action.run();
        noAnswerFor(20);
        if (timeoutDialog) {
            waitForDialog(TIMEOUT);
        } else {
            waitForToast(TIMEOUT);
        }
    }

    /** The hub's SD card screen once it shows the total the device reports. */
    private static Activity sdCard(Activity hub, String total) throws Exception {
        Activity card = tap(hub, R.id.layout_format);
        // The total arrives from the 817 reply after the screen opens, so this waits for it.
        AppStart.waitFor(() -> text(card, R.id.txtTotalCapacity).equals(total), 10000);
        return card;
    }

    /** Taps "format" and, in the action sheet, the format button. */
    private static void format(Activity card) {
        card.findViewById(R.id.layout_format_sdcard).performClick();
        // The format button sits in the action sheet the row opens, which is the latest dialog at
        // that moment.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_format).performClick();
    }

    /** Taps OK in the dialog on top. */
    private static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_ok).performClick();
    }

    private static void waitForToast(String text) throws InterruptedException {
        AppStart.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), 10000);
        // Reset so that the next wait for the same text needs a new toast.
        ShadowToast.reset();
    }

    /** Waits for a message dialog with that text and taps its OK. */
    private static void waitForDialog(String text) throws InterruptedException {
        AppStart.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && AppStart.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(text), 10000);
        confirm();
    }

    /** No answer comes: the screen's clock runs on (the timeouts are 20 and 60 s). */
    private static void noAnswerFor(int seconds) {
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The device row's notification_mode; -1 when there is no row. */
    private int storedNotificationMode() {
        SQLiteDatabase db = new DeviceDatabase(RuntimeEnvironment.getApplication()).getDatabase();
        try (Cursor c = db.rawQuery("SELECT notification_mode FROM device WHERE dev_uid = ?", new String[]{UID})) {
            // An empty cursor, as after a removal, gives -1. The database is closed after the
            // cursor.
            return c.moveToFirst() ? c.getInt(0) : -1;
        } finally {
            db.close();
        }
    }

    @Test
    public void syncTimeSendsThePhoneTimeAndShowsTheAnswer() throws Exception {
        EditDeviceActivity hub = hub(0, 0);
        // Request 0x816 is answered with result 0, and its payloads are kept to decode below.
        List<byte[]> sent = settle(0x816, 0);

        syncTime(hub);

        waitForToast(SAVED);
        Calendar now = Calendar.getInstance();
        byte[] time = sent.get(0);
        // The payload carries the year in bytes 0 and 1, little-endian, the 1-based month in byte
        // 2 and the day in byte 3. At byte 8 it carries the zone offset in seconds, for example
        // 7200 at UTC+2.
        assertEquals(now.get(Calendar.YEAR), Packet.byteArrayToInt_Little(new byte[]{time[0], time[1], 0, 0}));
        assertEquals(now.get(Calendar.MONTH) + 1, time[2]);
        assertEquals(now.get(Calendar.DAY_OF_MONTH), time[3]);
        assertEquals(TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000, Packet.byteArrayToInt_Little(time, 8));
    }

    @Test
    public void notificationSwitchMapsAndUnmapsTheDeviceAtThePushServer() throws Exception {
        EditDeviceActivity hub = hub(0, 0);
        Switch notify = hub.findViewById(R.id.swNotificationMode);
        assertFalse(notify.isChecked());

        notify.performClick();
        // Switching on maps the UID at the push server and stores notification_mode 1, while the
        // hub's progress text reads SAVED.
        AppStart.waitFor(() -> servers.push.mappedUids().contains(UID) && storedNotificationMode() == 1, 10000);
        assertEquals(SAVED, text(hub, R.id.progress_txt));
        assertTrue(notify.isChecked());

        // The second tap waits until the loading overlay of the first change is gone.
        AppStart.waitFor(() -> !hub.findViewById(R.id.layout_loading).isShown(), 5000);
        notify.performClick();
        AppStart.waitFor(() -> !servers.push.mappedUids().contains(UID) && storedNotificationMode() == 0, 10000);
        assertFalse(notify.isChecked());
    }

    @Test
    public void removingTheDeviceUnmapsItAndLeavesItOffTheMainScreen() throws Exception {
        // Notifications start on (mode 1), so the UID is mapped before the removal.
        EditDeviceActivity hub = hub(0, 1);
        AppStart.waitFor(() -> servers.push.mappedUids().contains(UID), 10000);

        hub.findViewById(R.id.layoutRemove).performClick();
        confirm();
        AppStart.waitFor(hub::isFinishing, 10000);
        assertFalse(servers.push.mappedUids().contains(UID));
        assertEquals(-1, storedNotificationMode());
        // Handed result code 1, the live view finishes, and the device leaves the app's list and
        // the main screen.
        assertEquals(1, shadowOf(hub).getResultCode());

        returnResult(hub, live);
        assertTrue(live.isFinishing());
        assertTrue(InitCamActivity.deviceInfos.isEmpty());
        assertFalse(AppStart.visibleTexts(main.getWindow().getDecorView()).contains("Porch"));
    }

    @Test
    public void deviceInformationShowsTheDeviceAndNoUpgradeForTheSameFirmware() throws Exception {
        Activity info = deviceInformation("10");
        assertEquals("PC-100", text(info, R.id.txtDeviceModel));
        assertEquals("Porch Cam", text(info, R.id.txtProductName));
        assertEquals("Clare", text(info, R.id.txtVenderName));
        assertEquals("10", text(info, R.id.txtDeviceNowVersion));
        // The latest version equals the device's 10, so upgrading is disabled.
        assertFalse(info.findViewById(R.id.buttonUpgrade).isEnabled());
    }

    @Test
    public void newerFirmwareIsOfferedAndTheUpgradeShowsTheDevicesProgress() throws Exception {
        Activity info = deviceInformation("11");
        assertTrue(info.findViewById(R.id.buttonUpgrade).isEnabled());
        info.findViewById(R.id.buttonUpgrade).performClick();
        confirm();
        Dialog progress = ShadowDialog.getLatestDialog();
        // The upgrade request holds the checksum at 0, the URL zero-terminated in 256 bytes from
        // 32, and the size, 4096, at 288.
        byte[] sent = device.awaitIOCtrl(0x8001, 5000).payload;
        assertEquals(CHECKSUM, new String(sent, 0, 32));
        assertTrue(new String(sent, 32, 256).startsWith(servers.firmware.url() + "/fw.bin\0"));
        assertEquals(4096, Packet.byteArrayToInt_Little(sent, 288));

        // A progress push whose first int is 40 shows as 40% in the progress dialog.
        device.pushIOCtrl(0, 32770, ints(40, 0));
        AppStart.waitFor(() -> AppStart.visibleTexts(progress.getWindow().getDecorView()).contains("Upgrading firmware: 40%"), 10000);
        // the system destroys the screen when the user leaves it: its progress timer stops
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(info);
    }

    @Test
    public void motionDetectionIsReadSwitchedAndGivenALevel() throws Exception {
        Activity events = eventSettings(hub(0, 0));
        Switch motion = events.findViewById(R.id.swMain);
        // Set up after the read, so that only the level requests that follow are kept.
        List<byte[]> sent = settle(0x324, 0);

        motion.performClick();
        waitForToast(SAVED);
        assertFalse(motion.isChecked());
        // Switched off, no level is shown; switched on again, Medium returns.
        assertEquals("", text(events, R.id.tvSens));
        motion.performClick();
        waitForToast(SAVED);
        assertTrue(motion.isChecked());
        assertEquals("Medium", text(events, R.id.tvSens));

        Activity levels = tap(events, R.id.layoutSens);
        // Row 3 of the levels list is Highest, which is sent as 100.
        tapRow(levels, 3);
        AppStart.waitFor(levels::isFinishing, 10000);
        returnResult(levels, events);
        assertEquals("Highest", text(events, R.id.tvSens));
        assertEquals(3, sent.size());
        int[] values = new int[3];
        for (int i = 0; i < 3; i++) {
            values[i] = Packet.byteArrayToInt_Little(sent.get(i), 4);
        }
        // Off sends 0, on restores 50 and Highest sends 100, each as the second int.
        assertArrayEquals(new int[]{0, 50, 100}, values);
    }

    @Test
    public void recordModeIsSetAndShownOnTheHubAndEventRecordingNamesTheDeviceAddress() throws Exception {
        EditDeviceActivity hub = hub(0, 0);
        byte[] ip = new byte[20];
        // The address sits from byte 4 of the 20-byte reply.
        System.arraycopy("127.0.0.1".getBytes(), 0, ip, 4, 9);
        device.reply(0x30000001, 0x30000002, ip);
        List<byte[]> sent = settle(0x310, 0);

        Activity recording = tap(hub, R.id.layoutRecording);
        // Row 1 opens a tip screen that names the device's address.
        tapRow(recording, 1);
        Activity tip = AppStart.open(shadowOf(recording).getNextStartedActivity());
        AppStart.waitFor(() -> text(tip, R.id.tv_event_configure).equals("Set this up in the device's web page at 127.0.0.1."), 10000);

        tapRow(recording, 0);
        AppStart.waitFor(recording::isFinishing, 10000);
        // Row 0 sends mode 0 in the second int and closes the screen. Once given the result, the
        // hub shows Full-time recording.
        assertEquals(0, Packet.byteArrayToInt_Little(sent.get(0), 4));
        returnResult(recording, hub);
        assertEquals("Full-time recording", text(hub, R.id.tvRecording));
    }

    @Test
    public void sdCardSizesAreShownTheCardFormattedAndNoCardRefusesFormatting() throws Exception {
        EditDeviceActivity hub = hub(0, 0);
        storage(30436, 12000);
        // Formatting is answered as done, and its requests are counted.
        List<byte[]> format = settle(0x380, 0);

        Activity card = sdCard(hub, "30436 MB");
        assertEquals("12000 MB", text(card, R.id.txtFree));

        // Free now equals the total; the wait below expects the screen to read the storage again
        // after the format succeeds.
        storage(30436, 30436);
        format(card);
        waitForToast(SAVED);
        assertEquals(1, format.size());
        AppStart.waitFor(() -> text(card, R.id.txtFree).equals("30436 MB"), 10000);

        // A total of -1 means no card. The total shows 0 MB, tapping format only toasts, no action
        // sheet opens and no request is sent.
        storage(-1, 0);
        Activity noCard = sdCard(hub, "0 MB");
        Dialog before = ShadowDialog.getLatestDialog();
        noCard.findViewById(R.id.layout_format_sdcard).performClick();
        assertEquals("No SD card in the device.", ShadowToast.getTextOfLatestToast());
        assertEquals(before, ShadowDialog.getLatestDialog());
        assertEquals(1, format.size());
    }

    @Test
    public void refusedOrUnansweredSettingsAreReported() throws Exception {
        EditDeviceActivity hub = hub(0, 0);
        // Sync reports both failures as toasts.
        refusedThenUnanswered(0x816, () -> syncTime(hub), false);

        // motion detection: the switch goes back each time
        Switch motion = eventSettings(hub).findViewById(R.id.swMain);
        // Motion detection reports the timeout as a dialog, and after both failures the switch is
        // back on.
        refusedThenUnanswered(0x324, motion::performClick, true);
        assertTrue(motion.isChecked());

        Activity recording = tap(hub, R.id.layoutRecording);
        // The recording screen stays open after both failures.
        refusedThenUnanswered(0x310, () -> tapRow(recording, 0), true);
        assertFalse(recording.isFinishing());

        // formatting
        storage(30436, 12000);
        settle(0x380, 1);
        Activity card = sdCard(hub, "30436 MB");
        format(card);
        // A refused format is reported in a dialog; the unanswered one times out after 60 s and
        // shows a toast.
        waitForDialog("Formatting failed.");
        settle(0x380, null);
        format(card);
        noAnswerFor(60);
        waitForToast(TIMEOUT);
    }
}
