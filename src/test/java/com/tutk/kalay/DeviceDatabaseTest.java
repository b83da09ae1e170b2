/*
 * Checks DeviceDatabase's writes by reading the device and channel tables back with direct
 * queries, the way the app's screens read them. Each row is compared as one space-joined string.
 * Each test first writes through DeviceDatabase, then calls a reader helper. That helper opens a
 * database, collects the rows and closes both cursor and database, so every check sees what was
 * committed.
 */
package com.tutk.kalay;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceDatabaseTest {
    private final DeviceDatabase db = new DeviceDatabase(RuntimeEnvironment.getApplication());

    /** The rows as InitCamActivity.loadDeviceList reads them (the columns it uses, in its order). */
    private List<String> loadDeviceList() {
        SQLiteDatabase database = db.getDatabase();
        // The order argument also carries a LIMIT, so SQLite returns rows by ascending _id and at
        // most 16 of them.
        Cursor cursor = database.query("device",
                new String[]{"_id", "dev_nickname", "dev_uid", "dev_name", "dev_pwd", "view_acc", "view_pwd",
                        "event_notification", "camera_channel", "snapshot", "ask_format_sdcard", "audioformat", "dev_type",
                        "debug_mode", "notification_mode", "ota"},
                null, null, null, null, "_id LIMIT 16");
        List<String> rows = new ArrayList<>();
        while (cursor.moveToNext()) {
            // Columns 3, 4 and 10 are queried but left out of the string. A null snapshot blob
            // joins as the text null, which is why the expected rows hold null there.
            rows.add(cursor.getLong(0) + " " + cursor.getString(1) + " " + cursor.getString(2) + " " + cursor.getString(5)
                    + " " + cursor.getString(6) + " " + cursor.getInt(7) + " " + cursor.getInt(8) + " " + cursor.getBlob(9)
                    + " " + cursor.getInt(11) + " " + cursor.getInt(12) + " " + cursor.getInt(13) + " " + cursor.getInt(14)
                    + " " + cursor.getInt(15));
        }
        cursor.close();
        database.close();
        return rows;
    }

    /** The rows as ChannelViewActivity.loadChannelList reads them. */
    private List<String> loadChannelList(String uid) {
        SQLiteDatabase database = db.getDatabase();
        Cursor cursor = database.query("channel", new String[]{"_id", "dev_uid", "channel_name", "channel_index", "channel_monitor"},
                "dev_uid = ?", new String[]{uid}, null, null, null);
        List<String> rows = new ArrayList<>();
        while (cursor.moveToNext()) {
            rows.add(cursor.getString(2) + " " + cursor.getInt(3) + " " + cursor.getInt(4));
        }
        cursor.close();
        database.close();
        return rows;
    }

    @Test
    public void devicesAreAddedUpdatedAndRemoved() {
        // The two rows below show where addDevice's last two numbers land: dev_type and ota.
        // Door's 0, 1 reads back as dev_type 0 and ota 1, and Shop's 2, 0 as dev_type 2 and ota 0.
        // The returned id is expected to equal the row's _id.
        long cam = db.addDevice("Door", "UID0000000000000001", "", "", "admin", "pass1234", 3, 0, 0, 1);
        long dvr = db.addDevice("Shop", "UID0000000000000002", "", "", "admin", "pass5678", 3, 0, 2, 0);
        assertEquals(List.of(cam + " Door UID0000000000000001 admin pass1234 3 0 null 0 0 0 0 1",
                dvr + " Shop UID0000000000000002 admin pass5678 3 0 null 0 2 0 0 0"), loadDeviceList());

        // The long form rewrites the name, the password and the last number, which reads back as
        // camera_channel 1. The short form on the next line moves debug_mode and notification_mode
        // to 1 and keeps the other columns.
        db.updateDevice(cam, "UID0000000000000001", "Front door", "", "", "admin", "newpass1", 3, 1);
        db.updateDevice(dvr, "UID0000000000000002", 1, 1);
        db.updatePassword("UID0000000000000002", "newpass2");
        assertEquals(List.of(cam + " Front door UID0000000000000001 admin newpass1 3 1 null 0 0 0 0 1",
                dvr + " Shop UID0000000000000002 admin newpass2 3 0 null 0 2 1 1 0"), loadDeviceList());

        db.deleteDevice("UID0000000000000001");
        assertEquals(1, loadDeviceList().size());
        db.clearDevices(RuntimeEnvironment.getApplication());
        assertEquals(List.of(), loadDeviceList());
    }

    @Test
    public void channelsOfOneDvrAreRenamedAndClearedAlone() {
        // DVR2 reuses the name CH1 and index 0, so the checks below show that a rename or delete
        // keyed on one UID leaves the other UID's matching row alone.
        db.addChannel("DVR1", "CH1", 0, 0);
        db.addChannel("DVR1", "CH2", 1, -1);
        db.addChannel("DVR2", "CH1", 0, 0);

        // Only DVR1's index-1 row takes the new name and a monitor value of 1, where it was -1;
        // its index-0 row reads back unchanged.
        db.updateChannelName("DVR1", 1, 1, "Back yard");
        assertEquals(List.of("CH1 0 0", "Back yard 1 1"), loadChannelList("DVR1"));

        db.deleteChannels("DVR1");
        assertEquals(List.of(), loadChannelList("DVR1"));
        assertEquals(List.of("CH1 0 0"), loadChannelList("DVR2"));
    }
}
